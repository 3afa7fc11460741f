package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.inner.ConsumeRecordCreateInner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.inner.AppointSkipCreateInnerRequest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every change is also appended as a map to transferList, with userId, type, conditionData, data
 * and modifyData. Callers pass the same list through all steps and insert it at the end.
 */
@Service
public class BillService {
    @Resource
    BillMapper billMapper;

    @Autowired
    ProjectInfoMapper projectInfoMapper;

    @Autowired
    BackBillService backBillService;

    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Resource
    PrepayBillMapper prepayBillMapper;

    @Autowired
    ConsumeService consumeService;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Autowired
    ScheduleClient scheduleClient;

    @Autowired
    SellConsumeService sellConsumeService;

    @Autowired
    CommonService commonService;

    @Autowired
    EmployeeRemindService employeeRemindService;

    @Autowired
    ConsumeInfoService consumeInfoService;

    @Autowired
    ProjectInfoService projectInfoService;

    /**
     * 内部删除接口
     */
    public List<Map<String, Object>> deleteConsumeInner(Operator operator, String consumeId, String billId, Integer employeeBack, boolean canOperatorEmployeeId, boolean canInsertTransfer) {
        // The consume and bill come from the check result map under the keys "consume" and "bill".
        Map<String, Object> checkResult = checkForDeleteConsume(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
        Consume consume = (Consume)checkResult.get("consume");
        Bill bill = (Bill)checkResult.get("bill");

        List<Map<String, Object>> transferList = new ArrayList<>();
        // checkConfig is true here, so the dictionary settings decide whether the bill is
        // cancelled.
        deleteOneConsume(operator, consume, bill, transferList, true);

        // This runs after the deletion, so it sees the consume already marked status 20.
        timeoutAddConsumeService.createByBillId(operator.getUserId(), consume.getBillId(), transferList);

        // 校验是不是只剩约钟消费
        consumeService.checkAppointNoNormalConsumeAndBack(operator.getUserId(), consume.getId(), employeeBack, transferList);

        // When canInsertTransfer is false, nothing is stored here; the caller gets the list back
        // and inserts it itself.
        if (canInsertTransfer) {
            transferCommonService.insertList(transferList, "consume:delete");
        }
        return transferList;
    }

    /**
     * checkConfig 表示 使用新的配置检测
     */
    public void deleteOneConsume(Operator operator, Consume consume, Bill bill, List<Map<String, Object>> transferList, boolean checkConfig) {
        if (consume == null) {
            throw new DataNotExistException("\u8be5\u6d88\u8d39\u4e0d\u5b58\u5728");
        }

        // ************ 消费表 ************
        if (consume.getPay() != 10) {
            throw new ValidationException("\u8be5\u6d88\u8d39\u4e0d\u662f\u672a\u652f\u4ed8\u72b6\u6001,\u4e0d\u5141\u8bb8\u5220\u9664");
        }
        if (consume.getStatus() != 10) {
            throw new ValidationException("\u8be5\u6d88\u8d39\u4e0d\u662f\u6b63\u5e38\u72b6\u6001,\u4e0d\u5141\u8bb8\u5220\u9664");
        }
        if (!consume.getBillId().equals(bill.getId())) {
            throw new ValidationException("\u8d26\u5355ID\u4e0d\u5408\u6cd5");
        }
        // One timestamp is shared by the consume, the works, the skip requests and nowDate, so
        // every record of this deletion carries the same second.
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        // Zero updated rows aborts the deletion here, before any transfer entry for it is added.
        int consumeRes = consumeMapper.invalidById(consume.getId(), now);
        if (consumeRes == 0) {
            throw new RuntimeException("\u64cd\u4f5c\u5931\u8d25");
        }

        // The dictionary value must parse as an integer, or parseInt throws. Only 1 turns on the
        // remaining-quantity adjustment.
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 5300L));
        if (limitSaleSetting == 1) {
            ProjectInfo projectInfo = null;
            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(operator.getUserId(), new ArrayList<Long>(){
                {
                    add(consume.getProjectId());
                }
            });
            // projectInfo stays null unless exactly one row matches. The null is then passed on to
            // checkAndAddRemainQuantity.
            if (projectInfoList.size() == 1) {
                projectInfo = projectInfoList.get(0);
            }
            transferList.addAll(projectInfoService.checkAndAddRemainQuantity(operator.getUserId(), limitSaleSetting, projectInfo, consume.getQuantity(), nowDate));
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "consume:update");
        // conditionData is serialised before the status change and data after it, so the entry
        // holds the row both before and after the update. Moving setStatus above this line would
        // make the two identical.
        transferMap.put("conditionData", JsonUtil.objToStr(consume));
        consume.setStatus(20);
        consume.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(consume));
        Map<String, Object> modifyData = new HashMap<String, Object>(){
            {
                put("status", consume.getStatus());
                put("updated_at", consume.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        consumeInfoService.cancelForConsume(operator.getUserId(), operator.getEmployeeId(), consume.getId(), transferList);

        // ************ 技师服务表 ************
        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consume.getId());
        if (workList.size() > 0) {
            int workRes = workMapper.invalidByIds(workList.stream().map(Work::getId).collect(Collectors.toList()), now);
            // The number of updated rows must equal the number of works read. Any mismatch aborts
            // the deletion.
            if (workRes != workList.size()) {
                throw new RuntimeException("\u6280\u5e08\u670d\u52a1\u8868\u64cd\u4f5c\u5931\u8d25");
            }

            for (Work work : workList) {
                Map<String, Object> map = new HashMap<>();
                map.put("userId", operator.getUserId());
                map.put("type", "work:update");
                // This uses the same before/after order as the consume entry. conditionData must
                // be serialised while the work still has its old status.
                map.put("conditionData", JsonUtil.objToStr(work));
                work.setStatus(20);
                work.setUpdatedAt(now);
                map.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyDataWork = new HashMap<String, Object>(){
                    {
                        put("status", work.getStatus());
                        put("updated_at", work.getUpdatedAt());
                    }
                };
                map.put("modifyData", JsonUtil.objToStr(modifyDataWork));
                transferList.add(map);
            }

            // Skip entries are created only for a positive room id. The room lookup further down
            // runs for any non-zero id.
            if (consume.getRoomId() > 0) {
                String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3010L);
                // An empty or non-positive value disables skipping. Otherwise the value is the
                // duration sent for each work, so three works on one room give three requests.
                if (!StringUtils.isEmpty(dictionaryRes) && Integer.parseInt(dictionaryRes) > 0) {
                    for (Work work : workList) {
                        // 预约跳钟
                        AppointSkipCreateInnerRequest appointSkipCreateRequest = AppointSkipCreateInnerRequest.builder()
                                .duration(Integer.parseInt(dictionaryRes))
                                .employeeId(work.getEmployeeId())
                                .roomId(consume.getRoomId())
                                .userId(operator.getUserId())
                                .now(now)
                                .build();
                        JsonResult<Map<String, Object>> appointSkipRes = scheduleClient.appointSkipCreate(appointSkipCreateRequest);
                        if (!appointSkipRes.isSuccess()) {
                            throw new RuntimeException("schedule\u6a21\u5757\u63a5\u53e3\u9519\u8bef: " + appointSkipRes.getMessage());
                        }
                        // Only a non-empty result map is added to the transfer list; null or empty
                        // data adds nothing.
                        if (appointSkipRes.getData() != null && appointSkipRes.getData().size() > 0) {
                            transferList.add(appointSkipRes.getData());
                        }
                    }
                }
            }

            // 技师转为空闲
            employeeStatusService.toFree(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), transferList);
        }

        // 修改给技师的记录状态
        employeeRemindService.update(operator.getUserId(), bill.getId(), transferList);

        // 账单总人数更新
        changeBillTotalPerson(operator.getUserId(), bill.getId(), transferList);

        ProjectDto projectDto = commonService.findNormalProjectDtoById(operator.getUserId(), consume.getProjectId(), "\u83b7\u53d6\u9879\u76ee\u6570\u636e\u5931\u8d25");
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "\u83b7\u53d6\u624b\u724c\u6570\u636e\u5931\u8d25");
        List<Long> employeeIds = workList.stream().map(Work::getEmployeeId).collect(Collectors.toList());
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "\u83b7\u53d6\u6280\u5e08\u6570\u636e\u5931\u8d25");

        // 记录消费改动
        ConsumeRecordCreateInner consumeRecordCreateInner = ConsumeRecordCreateInner.builder()
                .employee("")
                .employeeIds("")
                .project(projectDto.getName())
                .room("")
                .hand(handNumberDto.getNumber())
                .quantity("0.0")
                .beforeQuantity(consume.getQuantity())
                .type(20)
                .build();
        if (consume.getRoomId() != 0) {
            consumeRecordCreateInner.setRoom(commonService.findNormalRoomDtoById(operator.getUserId(), consume.getRoomId(), "\u83b7\u53d6\u623f\u95f4\u6570\u636e\u5931\u8d25").getNumber());
        }
        if (workList.size() > 0) {
            // Numbers and ids are joined in workList order, so position n in both strings refers
            // to the same employee.
            consumeRecordCreateInner.setEmployee(workList.stream().map(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber()).collect(Collectors.joining(",")));
            consumeRecordCreateInner.setEmployeeIds(workList.stream().map(item -> String.valueOf(item.getEmployeeId())).collect(Collectors.joining(",")));
        }
        consumeRecordInsert(consume, bill, operator.getEmployeeId(), consumeRecordCreateInner, transferList);

        // 销售消费表更新，删除销售消费
        sellConsumeService.delete(operator.getUserId(), consume.getId(), transferList);

        // 账单状态更新
        if (!checkConfig) {
            billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
        } else {
            // 判断是不是手牌的状态要转为空闲
            String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
            if (dictionaryRes.equals("1")) {
                // 取消账单后，手牌是否自动变为可接待状态
                String handFreeConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4470L);
                if (Integer.parseInt(handFreeConfig) == 1) {
                    billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
                }
            } else {
                billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
            }
        }
    }

    /**
     * The bill moves to status 30 only when no unpaid consume id is found for it; otherwise
     * nothing changes.
     */
    public void billToFree(long userId, Bill bill, List<Map<String, Object>> transferList) {
        // 校验是不是还有待付款消费
        String consumeIdNotPay = consumeMapper.findIdNotPayByBillId(userId, bill.getId());
        if (consumeIdNotPay != null) {
            return;
        }

        updateStatus(bill, 30, transferList);
    }

    /**
     * Only bills with status 10 or 20 are accepted; anything else throws. The method returns
     * without changes if a prepay bill exists or any normal consume on the bill has pay other than
     * 20.
     */
    public void billToCancel(long userId, Bill bill, List<Map<String, Object>> transferList, long employeeId) {
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("\u8be5\u8d26\u5355\u4e0d\u662f\u670d\u52a1\u4e2d\u72b6\u6001,\u4e0d\u5141\u8bb8\u64cd\u4f5c");
        }

        // 校验是不是还有预付账单
        String prepayBill = prepayBillMapper.findOneByBillId(bill.getId());
        if (prepayBill != null) {
            return;
        }

        // 校验是不是还有待付款消费
        boolean consumeIdsNotPay = consumeMapper.findNormalListByBillId(userId, bill.getId()).stream().anyMatch(item -> item.getPay() != 20);
        if (consumeIdsNotPay) {
            return;
        }

        updateStatus(bill, 50, transferList);

        // 增加一条撤销的记录
        backBillService.create(userId, employeeId, bill, "", transferList);
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions too. By default Spring rolls
     * back only on unchecked ones, and this method declares throws Exception.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> transfer(Operator operator, Long sendHandId, Long receiveHandId, String consumeIdsString, int billTransferType) throws Exception {
        transferInner(operator, sendHandId, receiveHandId, consumeIdsString, billTransferType, true);

        // door_print is "no" by default. It becomes "yes" only when setting 5130 is 1 and the
        // sending hand has no service bill after the transfer.
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("door_print", "no");
        String setting = commonService.dictionaryFindByTypeId(operator.getUserId(), 5130L);
        // Parsing throws if the setting is not an integer.
        if (Integer.parseInt(setting) == 1) {
            Bill sendBill = billMapper.findServiceByHandId(operator.getUserId(), sendHandId);
            if (sendBill == null) {
                resultData.put("door_print", "yes");
            }
        }

        return resultData;
    }

}
