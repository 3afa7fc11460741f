package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeRecordCreateInner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ConsumeRecordMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ConsumeRecord;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * Builds consumes, works and consume records for bills and moves consumes and appointments between
 * rooms. Every change is collected as a transfer entry.
 */
@Service
public class BillService {

    @Resource
    ConsumeRecordMapper consumeRecordMapper;

    @Resource
    BillMapper billMapper;

    @Autowired
    CallServeService callServeService;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    ConsumeMapper consumeMapper;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Autowired
    ScheduleClient scheduleClient;

    @Autowired
    SellConsumeService sellConsumeService;

    @Autowired
    CommonService commonService;

    /**
     * 消费信息组装
     */
    public void consumeAssemble(ConsumeAssembleInnerDto params,
                                List<Consume> consumeCreateList,
                                List<Work> workCreateList,
                                List<ConsumeRecord> consumeRecordList,
                                List<Map<String, Object>> transferList) {
        // One timestamp is shared by the consume, its works and its record, so their created and
        // updated times match. These objects are only added to the caller's lists and are not
        // inserted here.
        long now = Instant.now().getEpochSecond();
        Consume consume = Consume.builder()
                .billId(params.getBillId())
                .userId(params.getUserId())
                .id(commonService.getUniqueId(params.getUserId()))
                .projectId(params.getProjectId())
                .roomId(params.getRoomId())
                .serviceType(params.getServiceType())
                .quantity(commonService.moneySetDecimal(params.getQuantity(), 1))
                .starLevel(0L)
                .clockType(0)
                .serviceEnd(0L)
                .status(10)
                .pay(10)
                .serviceBegin(params.getServiceBegin())
                .serviceTime(params.getServiceTime())
                .allowDiscount(params.getAllowDiscount())
                .createdAt(now)
                .updatedAt(now)
                .discountMoney("0.00")
                .modifyMoney("0.00")
                .build();

        List<Work> workList = new ArrayList<>();
        List<Map<String, Object>> workTransferList = new ArrayList<>();
        // A normal goods item must come with no work records. It starts now and gets clock type
        // and service type 10, overriding the values from params.
        if (params.getIsNormalGoods() == 1) {
            if (params.getWorkDtoList().size() > 0) {
                throw new RuntimeException(params.getProjectName() + " 是普通商品,不允许添加技师工作记录");
            }
            consume.setServiceBegin(now);
            consume.setStarLevel(0L);
            consume.setClockType(10);
            consume.setServiceType(10);
        } else {
            // Any other project needs at least one work record.
            if (params.getWorkDtoList().size() == 0) {
                throw new RuntimeException("该项目: " + params.getProjectName() + " 需要传递技师工作记录数据");
            }
            for (WorkDto workDto : params.getWorkDtoList()) {
                Work work = Work.builder()
                        .id(commonService.getUniqueId(params.getUserId()))
                        .userId(params.getUserId())
                        .billId(consume.getBillId())
                        .consumeId(consume.getId())
                        .projectId(params.getProjectId())
                        .serviceType(params.getServiceType())
                        .starLevel(workDto.getStarLevel())
                        .clockType(workDto.getClockType())
                        .employeeId(workDto.getEmployeeId())
                        .quantity(commonService.moneySetDecimal(params.getQuantity(), 1))
                        .status(10)
                        .createdAt(now)
                        .updatedAt(now)
                        .build();

                // The consume starts with star level and clock type 0. Works keep copying their
                // values only while both are still 0, so the first work with a nonzero value fixes
                // them.
                if (consume.getStarLevel() == 0 && consume.getClockType() == 0) {
                    consume.setStarLevel(work.getStarLevel());
                    consume.setClockType(work.getClockType());
                }

                workList.add(work);
                workTransferList.add(new HashMap<String, Object>() {
                    {
                        put("userId", work.getUserId());
                        put("type", "work:create");
                        put("data", JsonUtil.objToStr(work));
                        put("modifyData", JsonUtil.objToStr(work));
                        put("conditionData", "");
                    }
                });

                //员工状态置为忙碌
                employeeStatusService.updateStatusToBusy(
                        params.getUserId(),
                        consume.getServiceTime(),
                        work.getEmployeeId(),
                        workTransferList);
            }
        }
        // needRoom 1 clears the room to 0, which also leaves the consume record's room text empty
        // below.
        if (params.getNeedRoom() == 1) {
            consume.setRoomId(0L);
        }

        //消费未计时 消费结束时间等于消费开始时间
        if (consume.getServiceTime() == 0) {
            // An untimed consume ends the moment it begins, so the end-time fallback below is
            // skipped unless serviceBegin is itself 0 or less.
            consume.setServiceEnd(consume.getServiceBegin());
        }

        //项目金额处理
        commonService.projectPrice(
                consume,
                true);

        commonService.projectBasicPrice(consume);

        consumeCreateList.add(consume);
        transferList.add(new HashMap<String, Object>() {
            {
                put("userId", consume.getUserId());
                put("type", "consume:create");
                put("data", JsonUtil.objToStr(consume));
                put("modifyData", JsonUtil.objToStr(consume));
                put("conditionData", "");
            }
        });
        callServeService.createByConsumeCreate(
                params,
                consume.getId(),
                transferList);

        //消费确定卖家
        sellConsumeService.addList(
                params.getUserId(),
                new ArrayList<Consume>() {{
                    add(consume);
                }},
                params.getSellEmployeeId(),
                transferList,
                params.isPad(),
                params.isCanCreateSourceDeviceEmployee());

        // Work entries are appended last, after the consume, call-serve and seller entries. Each
        // work:create therefore follows its consume in transferList, together with whatever
        // updateStatusToBusy put into workTransferList.
        transferList.addAll(workTransferList);

        workCreateList.addAll(workList);

        long consumeRecordEndTime = consume.getServiceEnd();
        if (consumeRecordEndTime <= 0) {
            // With no stored end, the end is serviceBegin plus serviceTime times quantity times
            // 60, rounded up to whole seconds. With begin 1000, serviceTime 45 and quantity 1.5
            // this gives 1000 + 4050 = 5050.
            consumeRecordEndTime = new BigDecimal(consume.getServiceTime())
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .multiply(new BigDecimal(60))
                    .add(new BigDecimal(consume.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING)
                    .longValue();
        }

        ConsumeRecord consumeRecord = ConsumeRecord.builder()
                .userId(params.getUserId())
                .consumeId(consume.getId())
                .type(10)
                .hand(params.getHandNumber())
                .handId(params.getHandId())
                .roomId(consume.getRoomId())
                .room("")
                .employee("")
                .employeeIds("")
                .project(params.getProjectName())
                .projectId(consume.getProjectId())
                .beforeQuantity(commonService.moneySetDecimal(params.getBeforeQuantity(), 1))
                .quantity(commonService.moneySetDecimal(params.getAfterQuantity(), 1))
                .clockType(consume.getClockType())
                .clockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(consume.getClockType()))
                .beginTime(consume.getServiceBegin())
                .endTime(consumeRecordEndTime)
                .billTime(params.getBillCreatedAt())
                .billEmployee(params.getBillEmployeeId())
                .remark("")
                .operateType(params.getOperateType())
                .operator(params.getOperator())
                .createdAt(now)
                .updatedAt(now)
                .build();

        // Room text is filled only when the record has a room; a room id of 0 leaves it empty.
        if (consumeRecord.getRoomId() != 0) {
            consumeRecord.setRoom(params.getRoomNumber());
        }

        // Employee numbers come from params and are deduplicated, while employee ids come from the
        // built works in order without deduplication. The two lists can therefore differ in
        // length.
        if (workList.size() > 0) {
            consumeRecord.setEmployee(
                    params.getEmployeeNumberList()
                            .stream()
                            .distinct()
                            .collect(Collectors.joining(",")));
            consumeRecord.setEmployeeIds(
                    workList
                            .stream()
                            .map(work -> String.valueOf(work.getEmployeeId()))
                            .collect(Collectors.joining(","))
            );
        }

        consumeRecordList.add(consumeRecord);
    }

    /**
     * 消费记录单条插入
     */
    public void consumeRecordInsert(Consume consume, Bill bill, long employeeId, ConsumeRecordCreateInner createSingle, List<Map<String, Object>> transferList) {
        //类型不存在,不插入消费记录
        if (createSingle.getType() <= 0) {
            // A type of 0 or less means no record is wanted, so nothing is inserted or queued.
            return;
        }

        long now = Instant.now().getEpochSecond();
        long endTime = consume.getServiceEnd();
        if (endTime <= 0) {
            endTime = new BigDecimal(consume.getServiceTime())
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .multiply(new BigDecimal(60))
                    .add(new BigDecimal(consume.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING)
                    .longValue();
        }
        ConsumeRecord consumeRecord = ConsumeRecord.builder()
                .userId(consume.getUserId())
                .consumeId(consume.getId())
                .type(createSingle.getType())
                .hand(createSingle.getHand())
                .roomId(consume.getRoomId())
                .room(createSingle.getRoom())
                .handId(bill.getHandId())
                .employee(createSingle.getEmployee())
                .employeeIds(createSingle.getEmployeeIds())
                .project(createSingle.getProject())
                .projectId(consume.getProjectId())
                .beforeQuantity(createSingle.getBeforeQuantity())
                .quantity(createSingle.getQuantity())
                .clockType(consume.getClockType())
                .clockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(consume.getClockType()))
                .beginTime(consume.getServiceBegin())
                .endTime(endTime)
                .billTime(bill.getCreatedAt())
                .billEmployee(bill.getEmployeeId())
                .remark("")
                .operateType(10)
                .operator(employeeId)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // Zero affected rows aborts with an exception before anything is queued in transferList.
        int consumeRecordRes = consumeRecordMapper.insert(consumeRecord);
        if (consumeRecordRes == 0) {
            throw new RuntimeException("操作失败");
        }
        // data and modifyData both hold the full record and conditionData is empty, as for every
        // create entry in this class.
        transferList.add(new HashMap<String, Object>() {
            {
                put("userId", consume.getUserId());
                put("type", "consume_record:create");
                put("data", JsonUtil.objToStr(consumeRecord));
                put("modifyData", JsonUtil.objToStr(consumeRecord));
                put("conditionData", "");
            }
        });
    }

    /**
     * 获取员工的消费项目结束时间
     */
    public long getOthersNotFinished(long userId, long employeeId, Integer addConsumeBeginTime, String billId) {
        long now = Instant.now().getEpochSecond();
        final List<Consume> consumeNotFinishList;
        String billCreateType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // Dictionary type 2360 sets the scope. "1" looks at the employee's unfinished consumes on
        // every bill; any other value looks only at the given bill, which must then be non-empty.
        if (billCreateType.equals("1")) {
            consumeNotFinishList = consumeMapper.findNotFinishListByEmployeeId(userId, employeeId);
        } else {
            if (StringUtils.isEmpty(billId)) {
                throw new RuntimeException("账单ID不允许为空,计算起钟时间失败");
            }
            consumeNotFinishList = consumeMapper.findNotFinishListByEmployeeIdAndBillId(userId, employeeId, billId);
        }

        // With no unfinished consume, the employee is free now.
        if (consumeNotFinishList.size() == 0) {
            return now;
        }

        // Each unfinished consume's end is recomputed from begin, time and quantity, and any
        // stored serviceEnd is ignored. The latest end wins, so ends of 4600 and 5200 give 5200.
        long serviceEndLast = consumeNotFinishList.stream()
                .map(consume -> new BigDecimal(consume.getServiceTime())
                        .multiply(new BigDecimal(consume.getQuantity()))
                        .multiply(new BigDecimal(60))
                        .add(new BigDecimal(consume.getServiceBegin()))
                        .setScale(0, RoundingMode.CEILING)
                        .longValue())
                .reduce(Long::max).get();
        // With addConsumeBeginTime 1, an end already in the past is replaced by now, so a new
        // clock never starts before the current second. Any other value returns the past end
        // unchanged.
        if ((serviceEndLast < now) && (addConsumeBeginTime == 1)) {
            return now;
        }
        return serviceEndLast;
    }

    /**
     * 根据手牌编号替换房间
     */
    private List<Map<String, Object>> deviceReplaceRoomByHandInner(Operator operator, String code, String handNumberCode) {
        //根据手牌编号获取手牌ID
        long handId = this.findHandIdByHandNumberCode(
                operator.getUserId(),
                handNumberCode,
                code,
                "1");

        //获取账单
        String billId = billMapper.findServiceIdByHandId(
                operator.getUserId(),
                handId
        );
        // A hand without an open bill cannot change room.
        if (billId == null) {
            throw new RuntimeException("手牌无账单");
        }

        //获取目标房间信息
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(
                operator.getUserId(),
                Long.parseLong(AuthContext.getRoomId()),
                "房间状态异常"
        );

        //获取手牌下所有消费
        List<Consume> consumeList = consumeMapper.findListByBillId(
                operator.getUserId(),
                billId
        );
        if (consumeList.size() == 0) {
            throw new RuntimeException("手牌下无消费数据");
        }

        //更新列表
        List<Consume> consumeUpdateList = consumeList.stream()
                .filter(item ->
                        (item.getRoomId() > 0) &&
                                (roomInnerDto.getId() != item.getRoomId())
                ).collect(Collectors.toList());
        // Consumes with room 0 and those already in the target room are left out. If none remain,
        // nothing is updated and an empty list is returned rather than an error.
        if (consumeUpdateList.size() == 0) {
            return new ArrayList<>();
        }

        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();

        //执行更新
        int res = consumeMapper.updateRoomIdByIds(
                roomInnerDto.getId(),
                now,
                consumeUpdateList.stream()
                        .map(Consume::getId)
                        .collect(Collectors.toList())
        );
        // Every selected id must be updated; a smaller count throws, and the calling transaction
        // rolls the update back.
        if (res != consumeUpdateList.size()) {
            throw new RuntimeException("换房失败");
        }

        for (Consume consume : consumeUpdateList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            // conditionData must be serialized before the room is changed below, so it keeps the
            // old row while data holds the new one. Moving these lines would make both identical.
            transferMap.put("conditionData", JsonUtil.objToStr(consume));

            consume.setRoomId(roomInnerDto.getId());
            consume.setUpdatedAt(now);

            transferMap.put("data", JsonUtil.objToStr(consume));
            // modifyData carries only the two changed columns, keyed by their snake_case column
            // names.
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("room_id", consume.getRoomId());
                put("updated_at", consume.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
        return transferList;
    }

    /**
     * 设备换房,可同时转移预约订单
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceReplaceRoom(Operator operator, Long preRoomId, String code, String handNumberCode, Integer replaceAppoint) throws Exception {
        // A null replaceAppoint means 0; only 0 and 1 are accepted.
        if (replaceAppoint != null) {
            if ((replaceAppoint != 0) && (replaceAppoint != 1)) {
                throw new RuntimeException("参数replaceAppoint不合法");
            }
        } else {
            replaceAppoint = 0;
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // Dictionary type 2360 value "2" moves consumes by the original room and needs preRoomId
        // above 0. Any other value moves them by hand number into the request's room.
        if (beginBill.equals("2")) {
            if (preRoomId == null) {
                throw new ValidationException("原房间ID不允许为空");
            }
            if (preRoomId <= 0) {
                throw new ValidationException("原房间ID不允许为空");
            }

            //基础的操作信息
            RoomInnerDto roomInnerDtoOriginal = commonService.findRoomDtoById(
                    operator.getUserId(),
                    preRoomId,
                    "房间不存在"
            );
            // The target room is the one in the request context, and its id must parse as a long.
            RoomInnerDto roomInnerDtoNew = commonService.findNormalRoomDtoById(
                    operator.getUserId(),
                    Long.parseLong(AuthContext.getRoomId()),
                    "房间状态不合法"
            );
            String billId = billMapper.findServiceIdByHandId(
                    operator.getUserId(),
                    roomInnerDtoOriginal.getHandId()
            );

            // Without appointment transfer, a serving bill with unpaid consumes is required. With
            // it, both are optional, since appointments alone may be moved.
            if (replaceAppoint == 0) {
                if (billId == null) {
                    throw new RuntimeException("该房间下没有正在服务的账单");
                }
                List<String> consumeIds = consumeMapper.findIdListPayNoByBillId(operator.getUserId(), billId);
                if (consumeIds.size() == 0) {
                    throw new RuntimeException("该房间下没有可转移的消费");
                }
                transferList.addAll(
                        transferInner(
                                operator,
                                roomInnerDtoOriginal.getHandId(),
                                roomInnerDtoNew.getHandId(),
                                JsonUtil.objToStr(consumeIds),
                                30,
                                false
                        ));
            } else {
                if (billId != null) {
                    List<String> consumeIds = consumeMapper.findIdListPayNoByBillId(operator.getUserId(), billId);
                    if (consumeIds.size() > 0) {
                        transferList.addAll(
                                transferInner(
                                        operator,
                                        roomInnerDtoOriginal.getHandId(),
                                        roomInnerDtoNew.getHandId(),
                                        JsonUtil.objToStr(consumeIds),
                                        30,
                                        false
                                ));
                    }
                }
            }
        } else {
            transferList.addAll(
                    this.deviceReplaceRoomByHandInner(
                            operator,
                            code,
                            handNumberCode
                    )
            );
        }

        // preRoomId is required here on either path, because it is passed to the schedule service.
        if (replaceAppoint == 1) {
            if (preRoomId == null) {
                throw new ValidationException("原房间ID不允许为空");
            }
            if (preRoomId <= 0) {
                throw new ValidationException("原房间ID不允许为空");
            }

            //转移预约订单给新房间
            JsonResult<List<Map<String, Object>>> jsonResult = scheduleClient.appointOrderChangeRoomInterior(
                    operator.getUserId(),
                    operator.getEmployeeId(),
                    preRoomId,
                    Long.parseLong(AuthContext.getRoomId()));
            // A failed schedule call throws, which rolls back the local transaction, including any
            // consume moves made above.
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误:" + jsonResult.getMessage());
            }
            transferList.addAll(jsonResult.getData());

            // The check counts consume and appointment entries together, so it fails only when
            // neither produced anything.
            if (transferList.size() == 0) {
                throw new RuntimeException("该房间下没有正在服务的账单");
            }
        }

        // When replaceAppoint is 0 and the hand path returned nothing, insertList receives an
        // empty list.
        transferCommonService.insertList(transferList, "consume:replace_room");
        return true;
    }

    /**
     * 根据账单ID列表获取账单对应的手牌编号
     */
    public Map<String, String> getHandNumberMapByBillIds(long userId, List<String> billIds) {
        // Null or empty input returns an empty map without querying.
        if (billIds == null || billIds.size() == 0) {
            return new HashMap<>();
        }

        // Blank ids are dropped and duplicates removed. If all ids are blank, the mapper still
        // gets an empty list.
        List<String> ids = billIds.stream()
                .filter(item -> !StringUtils.isEmpty(item))
                .distinct()
                .collect(Collectors.toList());

        List<Bill> billList = billMapper.findListByIds(userId, ids);

        Map<Long, HandNumberDto> handNumberDtoMap =
                commonService.findHandNumberDtoMapByHandIds(
                        userId,
                        billList.stream()
                                .map(Bill::getHandId)
                                .collect(Collectors.toList()),
                        "获取手牌数据失败");
        Map<String, String> resultMap = new HashMap<>();
        // Bills not found are absent from the result, and a bill whose hand has no number maps to
        // an empty string.
        for (Bill bill : billList) {
            resultMap.put(
                    bill.getId(),
                    handNumberDtoMap.containsKey(bill.getHandId()) ?
                            handNumberDtoMap.get(bill.getHandId()).getNumber() :
                            "");
        }
        return resultMap;
    }

}
