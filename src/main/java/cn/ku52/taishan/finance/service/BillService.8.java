package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmpowerCreateRequest;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.RoomDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.BillTransferMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.BillTransfer;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService {

    @Resource
    BillMapper billMapper;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Resource
    PrepayBillMapper prepayBillMapper;

    @Resource
    BasicClient basicClient;

    @Autowired
    ConsumeService consumeService;

    @Autowired
    RemarkRecordService remarkRecordService;

    @Autowired
    CommonService commonService;

    @Resource
    BillTransferMapper billTransferMapper;

    @Autowired
    EmployeeRemindService employeeRemindService;

    @Autowired
    RoomCleanService roomCleanService;

    /**
     * Rejects the call before any write if IDs are missing, non-positive or equal, the consume
     * list is empty or repeated, the send bill is not status 10 or 20 or is a prepaid bill, or a
     * consume is not status 10, not pay 10, or not on the send bill. Every change is appended to
     * the returned list.
     */
    private List<Map<String, Object>> transferInner(Operator operator, Long sendHandId, Long receiveHandId, String consumeIdsString, int billTransferType, boolean canTransferInsert) throws Exception {
        if (sendHandId == null) {
            throw new ValidationException("转移走的手牌ID不允许为空[sendHandId]");
        }

        if (sendHandId <= 0) {
            throw new ValidationException("转移走的手牌ID不合法[sendHandId]");
        }

        if (receiveHandId == null) {
            throw new ValidationException("接收的手牌ID不允许为空[receiveHandId]");
        }

        if (receiveHandId <= 0) {
            throw new ValidationException("接收的手牌ID不合法[receiveHandId]");
        }

        if (StringUtils.isEmpty(consumeIdsString)) {
            throw new ValidationException("消费IDS不允许为空[consumeIds]");
        }

        List<String> consumeIds;
        try {
            consumeIds = JsonUtil.strToObj(consumeIdsString, List.class);
        } catch (Exception e) {
            throw new ValidationException("消费IDS不合法[consumeIds]");
        }

        // Duplicates are rejected because every later step compares an update or insert count with
        // consumeIds.size(), and a repeated ID would make those counts differ.
        if (consumeIds.size() != new HashSet<String>(consumeIds).size()) {
            throw new ValidationException("消费ID不允许重复");
        }

        if (sendHandId.equals(receiveHandId)) {
            throw new ValidationException("接收手牌ID不允许和转移手牌ID相同");
        }

        Bill sendBill = billMapper.findServiceByHandId(operator.getUserId(), sendHandId);
        if (sendBill == null) {
            throw new DataNotExistException("账单不存在");
        }
        if (sendBill.getStatus() != 10 && sendBill.getStatus() != 20) {
            throw new RuntimeException("转移手牌的账单不是服务中的状态,不允许操作");
        }

        String prepayBillId = prepayBillMapper.findOneByBillId(sendBill.getId());
        // 如果是预结账单,不可以转移
        if (prepayBillId != null) {
            throw new ValidationException("预结账单不可转移消费");
        }

        // Stays 0 unless dictionary 2360 is "2"; 0 means consumes keep their room and no room_id
        // is written.
        long roomId = 0;

        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (dictionaryRes.equals("2")) {
            JsonResult<RoomDto> roomRes = basicClient.roomFindOneNormalByHandId(operator.getUserId(), receiveHandId);
            if (!roomRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
            }
            if (roomRes.getData() == null) {
                throw new DataNotExistException("手牌ID不存在");
            }
            roomId = roomRes.getData().getId();
        }

        List<Consume> sendConsumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIds);
        if (sendConsumeList.size() != consumeIds.size()) {
            List<String> sendConsumeExistsIds = sendConsumeList.stream().map(Consume::getId).collect(Collectors.toList());
            List<String> sendConsumeNotExistsIds = consumeIds.stream().filter(item -> !sendConsumeExistsIds.contains(item)).collect(Collectors.toList());
            if (sendConsumeNotExistsIds.size() > 0) {
                throw new ValidationException("消费单不存在 ID: " + sendConsumeNotExistsIds.get(0));
            }
        }

        List<Consume> consumeStatusError = sendConsumeList.stream().filter(item -> item.getStatus() != 10).collect(Collectors.toList());
        if (consumeStatusError.size() > 0) {
            throw new RuntimeException("消费不是正常状态，不允许操作");
        }

        List<Consume> consumePayError = sendConsumeList.stream().filter(item -> item.getPay() != 10).collect(Collectors.toList());
        if (consumePayError.size() > 0) {
            throw new RuntimeException("消费不是未支付状态，不允许操作");
        }

        List<String> notMatch = sendConsumeList.stream().filter(item -> !item.getBillId().equals(sendBill.getId())).map(Consume::getId).collect(Collectors.toList());
        if (notMatch.size() > 0) {
            throw new ValidationException("该手牌: " + sendHandId + " 下没有此消费: " + notMatch.get(0));
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        Bill receiveBillEnd;
        String billId;
        Bill receiveBill = billMapper.findServiceByHandId(operator.getUserId(), receiveHandId);
        if (receiveBill == null) {
            // Only its lookup matters; the result is unused and the message is passed for the case
            // where the receive hand is not found.
            commonService.findHandNumberDtoByHandId(operator.getUserId(), receiveHandId, "接收的手牌不存在");
            // 需要新开一个账单
            Bill billCreate = createBill(operator.getUserId(), receiveHandId, sendBill.getBatchId(), operator.getEmployeeId(), 10, transferList, "", false);
            receiveBillEnd = billCreate;
            billId = billCreate.getId();
        } else {
            if (receiveBill.getStatus() != 10 && receiveBill.getStatus() != 20) {
                throw new RuntimeException("接收手牌的账单不是服务中的状态,不允许操作");
            }
            receiveBillEnd = receiveBill;
            // 接收的手牌已经有账单了
            billId = receiveBill.getId();
        }

        long now = Instant.now().getEpochSecond();
        if (roomId == 0) {
            // 移动消费
            int consumeUpdateRes = consumeMapper.updateTransferByIds(billId, consumeIds, now);
            if (consumeUpdateRes != consumeIds.size()) {
                throw new RuntimeException("消费单转移失败");
            }
        } else {
            // 移动消费
            int consumeUpdateRes = consumeMapper.updateTransferByIdsAndRoomId(billId, roomId, consumeIds, now);
            if (consumeUpdateRes != consumeIds.size()) {
                throw new RuntimeException("消费单转移失败");
            }
        }

        // A copy is needed because the lambda below can only capture an effectively final value.
        long finalRoomId = roomId;
        // Rooms the consumes leave behind, skipping consumes with no room (0) and the receiving
        // room; for example rooms 5, 5, 0, 7 moving to room 7 give [5, 5], and repeats are kept.
        List<Long> cleanRoomIds = sendConsumeList.stream().map(Consume::getRoomId).filter(item -> item > 0 && finalRoomId != item).collect(Collectors.toList());

        // conditionData is serialized before the consume is changed and data after it, so each
        // entry holds both the old and the new row; moving the setters above the first objToStr
        // would lose the old state.
        for (Consume consume : sendConsumeList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consume));
            consume.setBillId(billId);
            consume.setUpdatedAt(now);
            if (roomId != 0) {
                consume.setRoomId(roomId);
            }
            transferMap.put("data", JsonUtil.objToStr(consume));
            if (roomId != 0) {
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("bill_id", consume.getBillId());
                    put("room_id", consume.getRoomId());
                    put("updated_at", consume.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            } else {
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("bill_id", consume.getBillId());
                    put("updated_at", consume.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            }
            transferList.add(transferMap);
        }

        // 移动小钟单
        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds);
        if (workList.size() > 0) {
            List<String> sendWorkIds = workList.stream().map(Work::getId).collect(Collectors.toList());
            int workUpdateRes = workMapper.updateBillIdByIds(billId, sendWorkIds, now);
            if (workUpdateRes != sendWorkIds.size()) {
                throw new RuntimeException("操作失败");
            }

            for (Work work : workList) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "work:update");
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                work.setBillId(billId);
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("bill_id", work.getBillId());
                    put("updated_at", work.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
            }
        }

        // One transfer record is written per consume ID, all sharing the same send bill, receive
        // bill and time.
        List<BillTransfer> billTransferCreateList = new ArrayList<>();
        for (String consumeId : consumeIds) {
            BillTransfer billTransferCreate = BillTransfer.builder()
                    .transferBillId(sendBill.getId())
                    .receiveBillId(billId)
                    .employeeId(operator.getEmployeeId())
                    .type(billTransferType)
                    .createdAt(now)
                    .updatedAt(now)
                    .consumeId(consumeId)
                    .userId(operator.getUserId())
                    .build();
            billTransferCreateList.add(billTransferCreate);
        }
        int transferRes = billTransferMapper.insertList(billTransferCreateList);
        if (transferRes != billTransferCreateList.size()) {
            throw new RuntimeException("操作失败");
        }

        for (BillTransfer billTransfer : billTransferCreateList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", operator.getUserId());
                put("type", "bill_transfer:create");
                put("data", JsonUtil.objToStr(billTransfer));
                put("modifyData", JsonUtil.objToStr(billTransfer));
                // A created row has no prior state, so conditionData is empty.
                put("conditionData", "");
            }});
        }

        // 关闭转移走的账单
        billToFree(operator.getUserId(), sendBill, transferList);

        // 如果这个帐单转移走的账单有备注的话
        if (StringUtils.isNotEmpty(sendBill.getRemark())) {
            // 并且接收账单的备注里还没有这段备注
            if (!StringUtils.contains(receiveBillEnd.getRemark(), sendBill.getRemark())) {
                String remarkEnd;
                if (StringUtils.isEmpty(receiveBillEnd.getRemark())) {
                    remarkEnd = sendBill.getRemark();
                } else {
                    remarkEnd = receiveBillEnd.getRemark() + ";" + sendBill.getRemark();
                }
                int billUpdateRemarkRes = billMapper.updateRemarkById(receiveBillEnd.getId(), remarkEnd, now);
                if (billUpdateRemarkRes == 0) {
                    throw new SQLException("操作失败");
                }
                // 记录修改日志
                transferList.add(remarkRecordService.create(receiveBillEnd.getUserId(), receiveBillEnd.getHandId(), receiveBillEnd.getId(), receiveBillEnd.getRemark(), remarkEnd, operator.getEmployeeId()));
            }
        }

        // 更新接收账单和转移账单的技师提醒
        employeeRemindService.update(operator.getUserId(), receiveBillEnd.getId(), transferList);

        // Reminders are refreshed on both bills because consumes left one and joined the other.
        employeeRemindService.update(operator.getUserId(), sendBill.getId(), transferList);

        // 消费离开的房间都需要创建清洁
        if (cleanRoomIds.size() > 0) {
            roomCleanService.createList(operator.getUserId(), cleanRoomIds, operator.getEmployeeId(), transferList, true);
        }

        createBillAfter(operator.getUserId(), transferList);

        // 修改关闭账单上的人数
        changeBillTotalPerson(operator.getUserId(), sendBill.getId(), transferList);
        // 修改接收的账单上人数
        changeBillTotalPerson(operator.getUserId(), billId, transferList);

        // When false, the caller is expected to write the returned list itself, together with its
        // own entries.
        if (canTransferInsert) {
            transferCommonService.insertList(transferList, "bill:transfer");
        }

        return transferList;
    }

    /**
     * rollbackFor covers checked exceptions too, so a failure in any step undoes the bill, consume
     * and transfer writes.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> backV2(Operator operator, String billId, int employeeBack, Integer cancelBillTime) {
        int EMPLOYEE_BACK_YES = 1;
        int EMPLOYEE_BACK_NO = 0;

        // Only 1 or 0 are accepted; the value is passed on to put technicians back and is recorded
        // in the audit request.
        if (employeeBack != EMPLOYEE_BACK_YES && employeeBack != EMPLOYEE_BACK_NO) {
            throw new ValidationException("employeeBack不合法");
        }

        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空[billId]");
        }

        Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }

        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是服务中状态,不允许操作");
        }

        long now = Instant.now().getEpochSecond();
        if (cancelBillTime != null) {
            if (cancelBillTime <= 0) {
                throw new RuntimeException("账单已超出限时退单时间，不能退单");
            } else if (now - bill.getCreatedAt() > cancelBillTime * 60) {
                throw new RuntimeException("账单已超出退单时间，不能退单");
            }
        }

        // Only gateway requests can be diverted to audit. A non-numeric dictionary 3370 value
        // makes parseInt throw.
        if (AuthContext.isGateway()) {
            String cancelAudit = commonService.dictionaryFindByTypeId(operator.getUserId(), 3370L);
            // 退单需要审核时，提交授权申请
            if (Integer.parseInt(cancelAudit) == 1) {
                // 如果是预结账单，不允许退单
                String prepayBill = prepayBillMapper.findOneByBillId(billId);
                if (prepayBill != null) {
                    throw new RuntimeException("预结账单不可退单");
                }

                String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
                String number;
                // Dictionary 2360 "1" uses the hand number; any other value uses the room number
                // on the hand.
                if (createBillType.equals("1")) {
                    HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");
                    number = handNumberDto.getNumber();
                } else {
                    RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌号失败");
                    number = roomInnerDto.getNumber();
                }
                final String numberFinal = number;

                // Each line is quantity times price cut down to 2 decimals, and the running sum is
                // cut down again; for example 3 × 19.999 = 59.997 becomes 59.99, and adding 10.50
                // gives 70.49. With no unpaid consumes the result stays "0".
                String money = consumeMapper
                        .findListNotPayByBillId(operator.getUserId(), billId)
                        .stream()
                        .map(item -> new BigDecimal(item.getQuantity())
                                .multiply(new BigDecimal(item.getPrice()))
                                .setScale(2, RoundingMode.DOWN)
                                .toString())
                        .reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());

                Map<String, Object> empowerData = new HashMap<>();
                Map<String, Object> empowerDataInfo = new HashMap<>();

                empowerDataInfo.put("employee_id", new HashMap<String, String>() {{
                    put("name", "操作员工ID");
                    put("value", String.valueOf(operator.getEmployeeId()));
                }});
                empowerDataInfo.put("bill_id", new HashMap<String, String>() {{
                    put("name", "账单ID");
                    put("value", billId);
                }});
                empowerDataInfo.put("employee_back", new HashMap<String, String>() {{
                    put("name", "是否将技师打回原位");
                    put("value", String.valueOf(employeeBack));
                }});
                // Both number fields are always sent, and the one that does not apply is left
                // empty.
                if (createBillType.equals("1")) {
                    empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
                        put("name", "手牌号");
                        put("value", numberFinal);
                    }});
                    empowerDataInfo.put("room_number", new HashMap<String, String>() {{
                        put("name", "房间号");
                        put("value", "");
                    }});
                } else {
                    empowerDataInfo.put("room_number", new HashMap<String, String>() {{
                        put("name", "房间号");
                        put("value", numberFinal);
                    }});
                    empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
                        put("name", "手牌号");
                        put("value", "");
                    }});
                }
                empowerDataInfo.put("money", new HashMap<String, String>() {{
                    put("name", "金额");
                    put("value", money);
                }});
                empowerData.put("info", empowerDataInfo);
                empowerData.put("desc", "");
                EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder()
                        .userId(operator.getUserId())
                        .type(40)
                        .employeeId(operator.getEmployeeId())
                        .data(JsonUtil.objToStr(empowerData))
                        .businessType("bill:back")
                        .build();

                JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
                if (!empowerRes.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + empowerRes.getMessage());
                }

                // Returns before any consume or bill is changed; action 0 tells the caller the
                // cancel is only pending approval.
                return new HashMap<String, Object>() {{
                    put("action", 0);
                    put("message", "已提交申请，需管理员审核才会生效!");
                }};
            }
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        // With normal consumes, each one is removed and its appointment checked; with none, the
        // bill itself is cancelled directly.
        List<Consume> consumeList = consumeMapper.findNormalListByBillId(operator.getUserId(), billId);
        if (consumeList.size() > 0) {
            for (Consume consume : consumeList) {
                // 退单不需要校验是否存在退单授权
                deleteOneConsume(operator, consume, bill, transferList, false);
                consumeService.checkAppointNoNormalConsumeAndBack(operator.getUserId(), consume.getId(), employeeBack, transferList);
            }
        } else {
            billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
        }

        // The same change list is written under a different label depending on where the request
        // came from.
        if (AuthContext.isGateway()) {
            transferCommonService.insertList(transferList, "bill:back");
        } else {
            transferCommonService.insertList(transferList, "transfer_add:bill_back");
        }

        return new HashMap<String, Object>() {{
            put("message", "操作成功");
        }};
    }

}
