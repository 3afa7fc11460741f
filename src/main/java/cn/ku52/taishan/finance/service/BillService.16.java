package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.HandProjectDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.mapper.BatchMapper;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.RoomRemarkMapper;
import cn.ku52.taishan.finance.model.Batch;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.RoomRemark;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Opens bills and changes their remarks. Every database write is matched by an entry appended to a
 * transfer list: a map of userId, type, data, modifyData and conditionData. conditionData holds
 * the row before the change, or "" for creates.
 */
@Service
public class BillService {
    @Resource
    BillMapper billMapper;

    @Autowired
    TaskService taskService;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    RoomRemarkMapper roomRemarkMapper;

    @Resource
    BasicClient basicClient;

    @Autowired
    ScheduleClient scheduleClient;

    @Autowired
    RemarkRecordService remarkRecordService;

    @Autowired
    CommonService commonService;

    @Resource
    BatchMapper batchMapper;

    /**
     * 更新备注
     *
     * @param operator
     * @param billId
     * @param remark
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean saveRemark(Operator operator, String billId, String remark) {
        if (org.springframework.util.StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空[billId]");
        }

        if (remark == null) {
            throw new ValidationException("备注不允许为空[remark]");
        }

        // 账单是否存在
        Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if (bill == null) {
            throw new DataNotExistException("账单不存在 ID: " + billId);
        }
        // Only bills with status 10 or 20 may have their remark changed.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("非使用中的账单,不允许操作");
        }

        // An unchanged remark returns early, so no update, remark record or transfer entry is
        // written.
        if (remark.equals(bill.getRemark())) {
            return true;
        }

        long now = Instant.now().getEpochSecond();
        // 更新备注
        int updateRes = billMapper.updateRemarkById(billId, remark, now);
        // Zero updated rows raises a runtime exception, which rolls back this transaction because
        // of rollbackFor.
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }

        //备注操作记录
        List<Map<String,Object>> tempTransferList = new ArrayList<>();
        // The remark record must be built before setRemark below, because it reads the old remark
        // from bill.
        tempTransferList.add(
                remarkRecordService.create(bill.getUserId(), bill.getHandId(), bill.getId(), bill.getRemark(), remark, operator.getEmployeeId())
        );
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "bill:update");
        // conditionData is serialized before the bill is changed, so it keeps the old remark and
        // timestamp; moving the setters above this line would make it equal to data.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setRemark(remark);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String,Object>(){{
            put("remark", bill.getRemark());
            put("updated_at", bill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        tempTransferList.add(transferMap);
        // The remark record and the bill:update entry are passed together in one call.
        transferCommonService.insertList(tempTransferList, "bill:update_remark");
        return true;
    }

    /**
     * 手牌开单
     *
     * @param userId
     * @param handId
     * @param batchId
     * @param employeeId
     * @param serviceType
     * @param transferList
     * @param remark
     * @param needDefaultConsume
     * @return
     */
    public Bill createBill(long userId, long handId, String batchId, long employeeId, int serviceType, List<Map<String, Object>> transferList, String remark, boolean needDefaultConsume) {
        // One timestamp in epoch seconds is shared by the batch and the bill, so their createdAt
        // and updatedAt match.
        long now = Instant.now().getEpochSecond();

        String batchEnd;
        // A given batch id must exist for this user. Without one, a new batch is inserted and the
        // bill joins it.
        if (!StringUtils.isEmpty(batchId)) {
            Batch batch = batchMapper.findOneById(userId, batchId);
            if (batch == null) {
                throw new DataNotExistException("批次ID不存在 ID: " + batchId);
            }
            batchEnd = batchId;
        } else {
            // 去掉部分字段 不传默认值 从数据库字段默认值读取
            Batch batchCreate = Batch.builder()
                    .id(commonService.getUniqueId(userId))
                    .userId(userId)
                    .employeeId(employeeId)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            int batchRes = batchMapper.insert(batchCreate);
            if (batchRes == 0) {
                throw new RuntimeException("新增帐单失败");
            }
            // The batch:create entry is appended before bill:create, so the batch comes ahead of
            // the bill that refers to it.
            transferList.add(
                    new  HashMap<String, Object>() {{
                        put("userId", userId);
                        put("type", "batch:create");
                        put("data", JsonUtil.objToStr(batchCreate));
                        put("modifyData", JsonUtil.objToStr(batchCreate));
                        put("conditionData", "");
                    }
                    }
            );
            batchEnd = batchCreate.getId();
        }



        // 去掉部分字段 不传默认值 从数据库字段默认值读取
        Bill billCreate = Bill.builder()
                .id(commonService.getUniqueId(userId))
                .batchId(batchEnd)
                .employeeId(employeeId)
                .handId(handId)
                .serviceType(serviceType)
                .status(10)
                .createdAt(now)
                .updatedAt(now)
                .userId(userId)
                .totalPerson(1)
                .remark(remark)
                .typeId(0L)
                .memberId(0L)
                .build();
        int billRes = billMapper.insertForLeftOut(billCreate);
        if (billRes == 0) {
            throw new RuntimeException("新增帐单失败");
        }
        transferList.add(
                new  HashMap<String, Object>() {{
                    put("userId", userId);
                    put("type", "bill:create");
                    put("data", JsonUtil.objToStr(billCreate));
                    put("modifyData", JsonUtil.objToStr(billCreate));
                    put("conditionData", "");
                }
                }
        );

        // A remark given at opening is recorded as a change from an empty remark.
        if (StringUtils.isNotEmpty(remark)) {
            //备注操作记录
            transferList.add(
                    remarkRecordService.create(billCreate.getUserId(), billCreate.getHandId(), billCreate.getId(), "", remark, employeeId)
            );
        }

        // 默认手牌项目开单
        if (needDefaultConsume) {
            // Runs after bill:create has been appended, so the consume entries follow the bill in
            // transferList.
            this.handProjectAddConsume(userId, billCreate, transferList);
        }

        return billCreate;
    }

    //开单使用房间默认备注
    private void billUpdateRemarkForBillCreate (long employeeId, List<Consume> list, List<Map<String, Object>> transferList) {
        // 账单更新备注
        if (transferList == null || transferList.size() == 0) {
            return;
        }
        Bill bill = null;
        // Only the bill from the last bill:create entry is kept. Its id and user_id are read back
        // from the serialized JSON, not from a Bill object.
        for (Map<String, Object> map : transferList) {
            String type = String.valueOf(map.get("type"));
            if ("bill:create".equals(type)) {
                Map<String, Object> data = (Map<String, Object>) JsonUtil.strToObj(map.get("data").toString(), HashMap.class);
                String billId = (String) data.get("id");
                long userId = commonService.objectToLong(data.get("user_id"));
                bill = billMapper.findOneById(userId, billId);
            }
        }
        // No bill:create entry, or a bill that can no longer be found, leaves nothing to add a
        // remark to.
        if (bill == null) {
            return;
        }
        String beginBillType = commonService.dictionaryFindByTypeId(bill.getUserId(), 2360L);
        String remark = null;
        List<RoomRemark> roomRemarkListForUpdate = new ArrayList<>();
        // With dictionary value "1", rooms come from the given consumes; any other value uses the
        // room bound to the bill's hand.
        if (beginBillType.equals("1")) {
            // 逐个项目开单
            if (list == null || list.size() == 0) {
                return;
            }
            // Room id 0 means no room, so only positive ids are kept, each once.
            List<Long> roomIds = list.stream().map(Consume::getRoomId).filter(item -> item > 0).distinct().collect(Collectors.toList());
            if (roomIds.size() == 0) {
                // 没用到相关项目 直接退出
                return;
            }
            List<RoomRemark> roomRemarkList = roomRemarkMapper.findDefaultListByRoomIds(bill.getUserId(), roomIds);
            if (roomRemarkList.size() == 0) {
                return;
            }
            roomRemarkListForUpdate.addAll(roomRemarkList);

            // Null contents are dropped and duplicates merged. For example, an existing remark "A"
            // with room remarks "B", "B" and "C" gives "A;B;C".
            String roomRemark = roomRemarkList.stream().map(RoomRemark::getContent).filter(Objects::nonNull).distinct().collect(Collectors.joining(";"));
            if (StringUtils.isEmpty(bill.getRemark())) {
                remark = roomRemark;
            } else {
                remark = bill.getRemark() + ";" + roomRemark;
            }
        } else {
            // 整单去开单
            // 查询手牌对应的房间
            RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(bill.getUserId(), bill.getHandId(), "获取房间数据失败");
            RoomRemark roomRemark = roomRemarkMapper.findDefaultByRoomId(bill.getUserId(), roomInnerDto.getId());

            if (roomRemark == null) {
                return;
            }

            roomRemarkListForUpdate.add(roomRemark);

            if (StringUtils.isEmpty(bill.getRemark())) {
                remark = roomRemark.getContent();
            } else {
                remark = bill.getRemark() + ";" + roomRemark.getContent();
            }
        }

        if (roomRemarkListForUpdate.size() == 0) {
            // 没有默认备注的房间
            return;
        }
        long now = Instant.now().getEpochSecond();
        int res = billMapper.updateRemarkById(bill.getId(), remark, now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        transferList.add(
                remarkRecordService.create(bill.getUserId(), bill.getHandId(), bill.getId(), bill.getRemark(), remark, employeeId)
        );
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", bill.getUserId());
        transferMap.put("type", "bill:update");
        // conditionData is taken before the remark is merged in, for the same reason as in
        // saveRemark.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setRemark(remark);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Bill finalBill = bill;
        Map<String, Object> modifyData = new HashMap<String,Object>(){{
            put("remark", finalBill.getRemark());
            put("updated_at", finalBill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // 将房间默认备注修改为使用
        int roomRemarkUpdateRes = roomRemarkMapper.useByIds(bill.getUserId(), roomRemarkListForUpdate.stream().map(RoomRemark::getId).collect(Collectors.toList()), now);
        // Every selected room remark must be updated; a smaller count means at least one was not
        // switched, and the step fails.
        if (roomRemarkUpdateRes != roomRemarkListForUpdate.size()) {
            throw new RuntimeException("操作失败");
        }
        for(RoomRemark roomRemark : roomRemarkListForUpdate) {
            Map<String, Object> transferMapForRoomReamrk = new HashMap<>();
            transferMapForRoomReamrk.put("userId", roomRemark.getUserId());
            transferMapForRoomReamrk.put("type", "room_remark:update");
            transferMapForRoomReamrk.put("conditionData", JsonUtil.objToStr(roomRemark));
            // The status becomes 20 only after conditionData is serialized, so the entry carries
            // both the old and the new state.
            roomRemark.setStatus(20);
            roomRemark.setUpdatedAt(now);
            transferMapForRoomReamrk.put("data", JsonUtil.objToStr(roomRemark));
            Map<String, Object> modifyDataForRoomRemark = new HashMap<String,Object>(){{
                put("status", roomRemark.getStatus());
                put("updated_at", roomRemark.getUpdatedAt());
            }};
            transferMapForRoomReamrk.put("modifyData", JsonUtil.objToStr(modifyDataForRoomRemark));
            transferList.add(transferMapForRoomReamrk);
        }
    }


    /**
     * For each bill:create entry, reloads the bill and creates its automatic consume tasks. New
     * entries are gathered in a separate list and appended at the end, because adding to
     * transferList while iterating it would throw ConcurrentModificationException. A bill whose
     * status is not 10 or 20 ends the method at once, and nothing gathered so far is appended.
     */
    public void createBillAfter(long userId, List<Map<String, Object>> transferList) throws Exception {
        //注意：transferList 只能 add 不能修改之前的数据，否者会有问题

        List<Map<String, Object>> transferListAfter = new ArrayList<>();

        for (Map<String, Object> map : transferList) {
            String type = String.valueOf(map.get("type"));
            if ("bill:create".equals(type)) {
                Map<String, Object> data = (Map<String, Object>) JsonUtil.strToObj(map.get("data").toString(), HashMap.class);
                String billId = (String) data.get("id");
                Bill billCreate = billMapper.findOneById(userId, billId);
                if (billCreate.getStatus() != 10 && billCreate.getStatus() != 20) {
                    return;
                }

                // 创建自动扣减使用次项目
                // 创建任务
                // 创建任务相关的操作记录
                taskService.createAutoConsumeForBusiness(userId, billCreate, billCreate.getId(), transferListAfter);
            }
        }

        transferList.addAll(transferListAfter);
    }

    /**
     * 创建账单与使用项目默认开单
     * @param userId
     * @param bill
     * @param transferList
     */
    private void handProjectAddConsume(long userId, Bill bill, List<Map<String, Object>> transferList) {
        // 需要创建默认手牌对应的项目使用记录
        AuthContext.setUserId(String.valueOf(userId));
        // The user id and employee id "0" are placed in AuthContext only for the basic-module call
        // and removed right after it.
        AuthContext.setEmployeeId("0");
        JsonResult<List<HandProjectDto>> jsonResult = basicClient.handProjectFindListByHandId(userId, bill.getHandId());
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // A hand with no default projects leaves the bill without consumes.
        if (jsonResult.getData().size() == 0) {
            return;
        }
        String handNumber = commonService.findHandNumberDtoByHandId(userId, bill.getHandId(), "获取手牌数据失败").getNumber();
        List<ConsumeAssembleInnerDto> list = new ArrayList<>();
        for(HandProjectDto item : jsonResult.getData()) {
            ProjectDto projectDto = item.getProjectDto();

            // Each default project becomes a consume that starts at the bill's creation time, with
            // no room and no seller. beforeQuantity is "0.0" and afterQuantity equals the hand
            // project's quantity.
            ConsumeAssembleInnerDto dto = ConsumeAssembleInnerDto.builder()
                    .billId(bill.getId())
                    .billCreatedAt(bill.getCreatedAt())
                    .billEmployeeId(bill.getEmployeeId())
                    .afterQuantity(item.getQuantity())
                    .beforeQuantity("0.0")
                    .handId(bill.getHandId())
                    .projectId(item.getProjectId())
                    .projectName(projectDto.getName())
                    .allowDiscount(projectDto.getAllowDiscount())

                    .isNormalGoods(projectDto.getIsNormalGoods())
                    .projectType(projectDto.getType())
                    .callServe(projectDto.getCallServe())
                    .needRoom(projectDto.getNeedRoom())
                    .serviceTime(projectDto.getServiceTime())
                    .handNumber(handNumber)

                    .operator(bill.getEmployeeId())
                    .serviceBegin(bill.getCreatedAt())
                    .quantity(item.getQuantity())
                    .roomNumber("")
                    .roomName("")
                    .roomId(0L)
                    .sellEmployeeId(0L)

                    .serviceType(10)
                    .operateType(10)

                    .userId(userId)
                    .build();
            list.add(dto);
        }
        this.consumeInsertList(0L, list, transferList);
    }

    /**
     * 前台排钟开账单
     *
     * @param operator
     * @param id
     * @param handId
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean createBillFromFront(Operator operator, String id, Long handId) throws Exception {
        // A failed schedule call and a missing order raise different exceptions.
        if (org.springframework.util.StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }

        JsonResult<AppointOrderInnerDto> appointOrderRes = scheduleClient.appointOrderFindById(operator.getUserId(), id);

        if (!appointOrderRes.isSuccess()) {
            throw new ValidationException("schedule模块接口错误: " + appointOrderRes.getMessage());
        }
        if (appointOrderRes.getData() == null) {
            throw new DataNotExistException("排钟数据不存在");
        }

        AppointOrderInnerDto appointOrderInnerDto = appointOrderRes.getData();

        // The bill is opened for the given hand and the order's own room.
        this.createBillForAppointOrder(
                operator,
                appointOrderInnerDto,
                handId,
                appointOrderInnerDto.getRoomId(),
                false,
                true,
                false,
                "bill:create_from_appoint"
        );
        return true;
    }
}
