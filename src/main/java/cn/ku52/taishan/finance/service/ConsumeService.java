/*
 * Spring service for consume records. It moves unpaid consumes between rooms, ends services for an
 * employee, locks or changes a consume's unit price (or files an approval request instead),
 * reassigns the sell employee, and builds read models for pads, in-room devices and home screens.
 * Write methods check state codes first, change rows through the mappers, and then describe each
 * change as a map with userId, type, conditionData, data and modifyData. They pass the collected
 * list to TransferCommonService.insertList under a business type string. Read methods load consume
 * rows and enrich them through CommonService, BasicClient and ScheduleClient lookups keyed by
 * project, room, employee and hand ids, often branching on dictionary values fetched by type id
 * and on the room id held in AuthContext.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmpowerCreateRequest;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.RoomTrendsDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.constant.Asset;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.ConsumeForHomeDto;
import cn.ku52.taishan.finance.dto.ConsumeNoEndDto;
import cn.ku52.taishan.finance.dto.ConsumePadNoPayByBillDto;
import cn.ku52.taishan.finance.dto.ConsumeRoomNoEndDto;
import cn.ku52.taishan.finance.dto.ConsumeUpdateSellEmployeeRequest;
import cn.ku52.taishan.finance.dto.RoomOccupyDto;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeLockMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ConsumePriceMapper;
import cn.ku52.taishan.finance.mapper.RoomOccupyMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ConsumeLock;
import cn.ku52.taishan.finance.model.ConsumePrice;
import cn.ku52.taishan.finance.model.SellConsume;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state apart from the injected collaborators, so one instance serves all requests and
 * every per-call value is a local.
 */
@Service
public class ConsumeService {

    @Resource
    ConsumeLockMapper consumeLockMapper;
    @Resource
    ConsumePriceMapper consumePriceMapper;
    @Resource
    BillMapper billMapper;
    @Resource
    SellConsumeMapper sellConsumeMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    RoomCleanService roomCleanService;
    @Resource
    RoomOccupyMapper roomOccupyMapper;

    @Resource
    ConsumeMapper consumeMapper;
    @Autowired
    EmployeeStatusService employeeStatusService;
    @Autowired
    EmployeeRemindService employeeRemindService;
    @Autowired
    ModelMapper modelMapper;
    @Autowired
    WorkService workService;
    @Autowired
    CommonService commonService;
    @Autowired
    BasicClient basicClient;
    @Autowired
    ScheduleClient scheduleClient;
    /**
     * Receives the change-record lists that the write methods build; each call passes the whole
     * list together with a business type string such as consume:transfer_by_room.
     */
    @Autowired
    TransferCommonService transferCommonService;
    /**
     * Called with a bill id and the caller's transfer list in transferByRoom and updatePriceV2,
     * after the consume rows of that bill have been changed.
     */
    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;

    @Autowired
    SellConsumeService sellConsumeService;

    /**
     * Each entity is mapped to ConsumeDto with ModelMapper; ids that have no row under userId are
     * simply absent, so the result can be shorter than ids.
     */
    public List<ConsumeDto> findListByIds(long userId, List<String> ids) {
        return consumeMapper.findListByIds(userId, ids).stream()
                .map(item -> modelMapper.map(item, ConsumeDto.class))
                .collect(Collectors.toList());
    }


    /**
     * Moves unpaid consumes to another room in hand-number mode and marks the vacated rooms dirty.
     * Returns true, including the early exit when none of the chosen consumes has a room. Any rule
     * failure throws, and rollbackFor = Exception.class then undoes the room update as well.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean transferByRoom(Operator operator, long roomId, int newRoomId, String consumeIdsStr) {

        if (roomId == newRoomId) {
            throw new ValidationException("新房间ID与旧房间ID相等,请重试");
        }

        //判断是不是手牌模式创建
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // Only the dictionary value "1" for type 2360, which the comment above ties to hand-number
        // bill creation, allows a transfer; any other value stops the call before anything is
        // read.
        if (!dictionaryRes.equals("1")) {
            //不是手牌模式下
            throw new ValidationException("只有手牌开单模式下，才可以消费转移");
        }

        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();

        List<String> consumeIds;
        try {
            // Any parse failure is rethrown as a validation error with a fixed message, and the
            // original cause is dropped.
            consumeIds = JsonUtil.strToObj(consumeIdsStr, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费单IDS不合法");
        }
        if (consumeIds.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        // Duplicates are rejected before the lookup because the count check below compares the row
        // count with the id count; ["a","a"] would otherwise find one row and fail with the
        // not-exist message.
        if (consumeIds.size() != (new HashSet<String>(consumeIds)).size()) {
            throw new ValidationException("消费ID不允许重复");
        }

        // Only rows with status 10 are fetched, so an id that exists with any other status counts
        // as missing and fails the size check.
        List<Consume> consumeList = consumeMapper.findListByIdsAndStatus(operator.getUserId(), 10, consumeIds);
        if (consumeList.size() != consumeIds.size()) {
            throw new ValidationException("消费不存在,不允许操作");
        }
        // Pay 30 is refused with a payment-in-progress message and pay 20 with an already-paid
        // message; both throw RuntimeException rather than ValidationException.
        List<Consume> consumeLockList = consumeList.stream().filter(item -> item.getPay() == 30).collect(Collectors.toList());
        if (consumeLockList.size() > 0) {
            throw new RuntimeException("消费正在支付中，不允许操作");
        }
        List<Consume> consumePayList = consumeList.stream().filter(item -> item.getPay() == 20).collect(Collectors.toList());
        if (consumePayList.size() > 0) {
            throw new RuntimeException("消费已支付，不允许操作");
        }

        // Consumes with a room id of 0 or below are dropped and stay where they are; if all of
        // them are dropped, nothing changes and no transfer record is written.
        List<Consume> consumeListNeedRoom = consumeList.stream().filter(item -> item.getRoomId() > 0).collect(Collectors.toList());
        if (consumeListNeedRoom.size() == 0) {
            //无此房间的消费单，暂时不用转移
            return true;
        }

        //账单分组
        Map<String, List<Consume>> map = consumeListNeedRoom.stream().collect(Collectors.groupingBy(Consume::getBillId));
        // Each bill among the chosen consumes must hold at least one consume in roomId. Other
        // chosen consumes with a positive room id are still moved, even from a third room. For
        // example, bill B with consumes in rooms 5 and 7, moved from 5 to 9, ends with both in
        // room 9 and with rooms 5 and 7 marked dirty.
        for (Map.Entry<String, List<Consume>> entry : map.entrySet()) {
            List<Consume> consumes = entry.getValue().stream().filter(consume -> consume.getRoomId() == roomId).collect(Collectors.toList());
            if (consumes.size() == 0) {
                throw new ValidationException("账单ID :" + entry.getKey() + " 没有消费单可转移");
            }
        }



        // Both lookups are called only for their throw on a bad id, and their results are
        // discarded; only the new room must pass the stricter normal-room lookup.
        commonService.findRoomDtoById(operator.getUserId(), roomId, "原房间ID不合法");
        commonService.findNormalRoomDtoById(operator.getUserId(), newRoomId, "新房间ID不合法");

        // Bulk update of room_id and updated_at. A returned count that differs from the number of
        // consumes aborts the whole move.
        int updateRes = consumeMapper.updateRoomIdByIdsForPayNo(newRoomId, now
                , consumeListNeedRoom.stream().map(Consume::getId).collect(Collectors.toList()));
        if (updateRes != consumeListNeedRoom.size()) {
            throw new RuntimeException("操作失败");
        }
        // Collected before the loop below overwrites each consume's room id. Computed afterwards,
        // it would hold only newRoomId, which the filter removes, so no room would be marked
        // dirty.
        List<Long> roomCleanIds = consumeListNeedRoom.stream().map(Consume::getRoomId)
                .filter(item -> item != newRoomId)
                .distinct()
                .collect(Collectors.toList());

        List<Map<String, Object>> transferListAfter = new ArrayList<>();
        // For each consume, conditionData keeps the row as it was, data holds the changed row and
        // modifyData holds only the changed columns. Serializing conditionData before the setters
        // is what keeps the old values.
        for (Consume consume : consumeListNeedRoom) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consume));
            consume.setRoomId(newRoomId);
            consume.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("room_id", consume.getRoomId());
                put("updated_at", consume.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        //提成 进行转移
        List<String> billIds = consumeListNeedRoom.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());

        // For each distinct bill, reminder changes go into transferListAfter while timeout-add
        // changes go straight into transferList. Appending transferListAfter afterwards places the
        // reminder records after every consume and timeout record.
        for (String billId : billIds) {
            employeeRemindService.update(operator.getUserId(), billId, transferListAfter);
            timeoutAddConsumeService.createByBillId(operator.getUserId(), billId, transferList);
        }

        transferList.addAll(transferListAfter);

        //将原房间设置为脏房
        roomCleanService.createList(operator.getUserId(), roomCleanIds, operator.getEmployeeId(), transferList, true);
        transferCommonService.insertList(transferList, "consume:transfer_by_room");
        return true;
    }

    /**
     * Ends every unfinished consume of one employee and returns the change records without
     * inserting them; the caller owns the list and must pass it to TransferCommonService itself.
     * An employee with nothing open gets an empty list and no database writes.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, Object>> finish(long userId, long employeeId) {
        List<Map<String, Object>> transferList = new ArrayList<>();
        List<Consume> consumeList = consumeMapper.findNotFinishListByEmployeeId(userId, employeeId);
        if (consumeList.size() == 0) {
            return transferList;
        }
        this.finishInner(userId, consumeList, transferList);
        return transferList;
    }

    /**
     * Sets service_end and updated_at to the same current second on all given consumes in one
     * update, and changes the passed Consume objects to match. It appends one consume:update
     * record per consume, plus whatever employeeRemindService.updateList adds for their bills. It
     * has no transaction of its own, so after a count mismatch the caller's transaction must undo
     * the writes. Null or empty input returns without touching transferList.
     */
    public void finishInner(long userId, List<Consume> consumeList, List<Map<String, Object>> transferList) {

        if (consumeList == null || consumeList.size() == 0) {
            return;
        }

        long now = Instant.now().getEpochSecond();

        int res = consumeMapper.updateServiceEndByIds(now, now, consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        if (res != consumeList.size()) {
            throw new RuntimeException("操作失败");
        }
        for (Consume consume : consumeList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consume));
            consume.setServiceEnd(now);
            consume.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("service_end", consume.getServiceEnd());
                put("updated_at", consume.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        // Bill ids are made distinct, so three consumes spread over two bills lead to one
        // updateList call that covers both bills.
        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        employeeRemindService.updateList(userId, billIds, transferList);
    }


    /**
     * Records a price lock for one normal, unpaid consume whose bill has status 10 or 20, and
     * emits a consume_lock:create record with empty conditionData because there is no earlier row.
     * The consume row itself is left unchanged. Returns true or throws.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean lockPrice(Operator operator, String consumeId) {

        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);

        if (consume == null) {
            throw new DataNotExistException("消费单不存在 ID: " + consumeId);
        }
        if (consume.getStatus() != 10) {
            throw new ValidationException("当前消费单不是正常状态,不允许操作");
        }

        if (consume.getPay() != 10) {
            throw new ValidationException("当前消费单不是未支付状态,不允许操作");
        }
        Bill bill = billMapper.findOneById(operator.getUserId(), consume.getBillId());
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }
        if (bill.getStatus() != 10
                && bill.getStatus() != 20) {
            throw new ValidationException("当前账单不是正在使用的账单,不允许操作");
        }

        long now = Instant.now().getEpochSecond();

        ConsumeLock consumeLockCreate = ConsumeLock.builder()
                .consumeId(consumeId)
                .createdAt(now)
                .updatedAt(now)
                .employeeId(operator.getEmployeeId())
                .build();
        int consumeRes = consumeLockMapper.insert(consumeLockCreate);
        if (consumeRes == 0) {
            throw new RuntimeException("操作失败");
        }

        List<Map<String, Object>> tempTransferList = new ArrayList<>();

        tempTransferList.add(new HashMap<String, Object>() {{
            put("userId", operator.getUserId());
            put("type", "consume_lock:create");
            put("data", JsonUtil.objToStr(consumeLockCreate));
            put("modifyData", JsonUtil.objToStr(consumeLockCreate));
            put("conditionData", "");
        }});

        transferCommonService.insertList(tempTransferList, "consume:lock_price");

        return true;
    }


    /**
     * Changes a consume's unit price. For gateway callers whose store requires approval, it
     * instead files an approval request and leaves the consume untouched. The returned map's
     * action is 0 for a filed request and 1 for an applied change. checkProject adds the rule that
     * the project's isPrice must not be 20.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> updatePriceV2(Operator operator, String consumeId, String price, boolean checkProject) {

        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }

        if (StringUtils.isEmpty(price)) {
            throw new ValidationException("价格不允许为空[price]");
        }
        // The format is checked before parseFloat below, which would otherwise throw
        // NumberFormatException on text that is not a number.
        commonService.verifyPrice(price, "价格不合法[price]");

        // Negative values are rejected; 0 passes this check, so a price of zero can be set.
        if (Float.parseFloat(price) < 0) {
            throw new ValidationException("价格必须大于0");
        }


        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);

        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        if (consume.getStatus() != 10) {
            throw new ValidationException("当前消费单不是正常状态,不允许操作");
        }
        if (consume.getPay() != 10) {
            throw new ValidationException("当前消费单不是未支付状态,不允许操作[已支付或支付中]");
        }

        if (checkProject) {
            //检测   消费项目
            ProjectDto projectDto = commonService.findProjectDtoById(operator.getUserId(), consume.getProjectId(), "获取项目失败");
            if ( projectDto.getIsPrice() == 20 ) {
                throw new RuntimeException("该项目非限定修改单价项目，不可修改单价");
            }
        }

        // Prices are compared as doubles, so "10" and "10.00" count as unchanged and throw, while
        // any numeric difference continues.
        if (Double.parseDouble(price) == Double.parseDouble(consume.getPrice())) {
            throw new ValidationException("单价未发生改变");
        }

        Bill bill = billMapper.findOneById(operator.getUserId(), consume.getBillId());

        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }

        // Bill status 10 or 20 both count as in use; any other status, or a missing bill, stops
        // the call before any write.
        if (bill.getStatus() != 10
                && bill.getStatus() != 20) {
            throw new ValidationException("当前账单不是正在使用的账单,不允许操作");
        }

        long now = Instant.now().getEpochSecond();


        // priceEnd is the value that gets stored, shown in the approval request and used for
        // modifyMoney; the raw price string serves only for validation and the unchanged check.
        String priceEnd = commonService.moneySetDecimal(price, 2);

        // Approval applies only to gateway calls where dictionary 3380 parses to 1; backend calls
        // and other values fall through to the direct update. A dictionary value that is not a
        // number makes parseInt throw NumberFormatException.
        if (AuthContext.isGateway()) {
            String priceAudit = commonService.dictionaryFindByTypeId(operator.getUserId(), 3380L);
            if (Integer.parseInt(priceAudit) == 1) {

                //需要审核
                String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
                String number;
                // In mode "1" the number comes from the bill's hand; otherwise it comes from the
                // room found by the same hand id. Either way it fills one of hand_number or
                // room_number, and the other is sent empty.
                if (createBillType.equals("1")) {
                    //手牌模式下
                    HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");
                    number = handNumberDto.getNumber();
                } else {
                    RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌号失败");
                    number = roomInnerDto.getNumber();
                }

                //计算出所有未支付的钱
                String money = consumeMapper.findListNotPayByBillId(operator.getUserId(), consume.getBillId())
                        .stream().map(item -> {
                            return (new BigDecimal(item.getQuantity()).multiply(new BigDecimal(item.getPrice())).setScale(2, RoundingMode.DOWN)).toString();
                        }).reduce("0", (original, item) -> new BigDecimal(original)
                                .add(new BigDecimal(item))
                                .setScale(2, RoundingMode.DOWN)
                                .toString()
                        );

                //插入授权
                Map<String, Object> empowerData = new HashMap<>();
                Map<String, Object> empowerDataInfo = new HashMap<>();
                empowerDataInfo.put("employee_id", new HashMap<String, String>() {{
                    put("name", "操作员工ID");
                    put("value", String.valueOf(operator.getEmployeeId()));
                }});

                empowerDataInfo.put("consume_id", new HashMap<String, String>() {{
                    put("name", "消费ID");
                    put("value", consumeId);
                }});
                empowerDataInfo.put("new_price", new HashMap<String, String>() {{
                    put("name", "修改后单价");
                    put("value", priceEnd);
                }});
                empowerDataInfo.put("pre_price", new HashMap<String, String>() {{
                    put("name", "项目原价");
                    put("value", consume.getPrice());
                }});
                if (createBillType.equals("1")) {
                    empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
                        put("name", "手牌号");
                        put("value", number);
                    }});
                    empowerDataInfo.put("room_number", new HashMap<String, String>() {{
                        put("name", "房间号");
                        put("value", "");
                    }});
                } else {
                    empowerDataInfo.put("room_number", new HashMap<String, String>() {{
                        put("name", "房间号");
                        put("value", number);
                    }});
                    empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
                        put("name", "手牌号");
                        put("value", "");
                    }});
                }
                empowerDataInfo.put("bill_money", new HashMap<String, String>() {{
                    put("name", "账单金额");
                    put("value", money);
                }});
                empowerData.put("info", empowerDataInfo);
                empowerData.put("desc", "");

                // Type 50 with business type consume:update_price is sent to the basic module. A
                // failed JsonResult throws, and on this path no row has been written yet.
                EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder().userId(operator.getUserId())
                        .type(50)
                        .employeeId(operator.getEmployeeId())
                        .data(JsonUtil.objToStr(empowerData))
                        .businessType("consume:update_price")
                        .build();
                JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
                if (!empowerRes.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + empowerRes.getMessage());
                }

                // The consume keeps its old price on this path, and no ConsumePrice row is
                // written.
                return new HashMap<String, Object>() {{
                    put("action", 0);
                    put("message", "已提交申请，需管理员审核才会生效!");
                }};
            }
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        ConsumePrice consumePrice = ConsumePrice.builder()
                .consumeId(consumeId)
                .createdAt(now)
                .price(priceEnd)
                .prePrice(consume.getPrice())
                .updatedAt(now)
                .employeeId(operator.getEmployeeId())
                .build();

        // modifyMoney is the old price minus the new one: lowering 100.00 to 80.00 gives 20.00,
        // while raising 80.00 to 100.00 gives -20.00. This value is passed to the update as it is.
        String modifyMoney = (new BigDecimal(consume.getPrice())).subtract((new BigDecimal(priceEnd))).toString();

        // The consume update and the ConsumePrice insert must each affect a row. If the second
        // fails after the first succeeded, the throw rolls both back.
        int updateRes = consumeMapper.updatePriceById(consumeId, modifyMoney, priceEnd, now);
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }

        int consumePriceRes = consumePriceMapper.insert(consumePrice);
        if (consumePriceRes == 0) {
            throw new RuntimeException("操作失败");
        }
        //插入单价修改表
        Map<String, Object> transferMap2 = new HashMap<String, Object>() {{
            put("userId", operator.getUserId());
            put("type", "consume_price:create");
            put("data", JsonUtil.objToStr(consumePrice));
            put("modifyData", JsonUtil.objToStr(consumePrice));
            put("conditionData", "");
        }};

        //更新消费单
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "consume:update");
        // conditionData is serialized before the three setters, so it holds the old price and the
        // old modify money.
        transferMap.put("conditionData", JsonUtil.objToStr(consume));
        consume.setModifyMoney(modifyMoney);
        consume.setPrice(priceEnd);
        consume.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(consume));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("modify_money", consume.getModifyMoney());
            put("price", consume.getPrice());
            put("updated_at", consume.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

        // The consume update is listed before the price history record, and createByBillId may
        // then append more records before insertion.
        transferList.add(transferMap);
        transferList.add(transferMap2);
        timeoutAddConsumeService.createByBillId(operator.getUserId(), consume.getBillId(), transferList);
        if (AuthContext.isGateway()) {
            //gateway 服务访问此接口，需要进行加入TransferCommon任务
            transferCommonService.insertList(transferList, "consume:update_price");
        } else {
            //后台服务访问此接口，需要进行加入TransferAdd任务
            transferCommonService.insertList(transferList, "transfer_add:consume_update_price");
        }

        return new HashMap<String, Object>() {{
            put("action", 1);
            put("message", "修改价格成功");
        }};
    }


    /**
     * Returns {check: 1} when the schedule module links any of the consumes to an appointment and
     * {check: 0} when it links none; a failed call throws.
     */
    public Map<String, Integer> checkAppointConsume(List<String> consumeIds) {
        JsonResult<List<String>> appointConsumeRes = scheduleClient.appointConsumeFindAppointIdsByConsumeIds(consumeIds);
        if (!appointConsumeRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + appointConsumeRes.getMessage());
        }
        if (appointConsumeRes.getData().size() > 0) {
            return new HashMap<String, Integer>() {{
                put("check", 1);
            }};
        }
        return new HashMap<String, Integer>() {{
            put("check", 0);
        }};
    }

    //获取pad端 消费单信息
    public List<ConsumePadNoPayByBillDto> padNoPayByBill(long userId, String billId) {

        // Unpaid consumes of one bill, for the pad. Consumes with no normal work are listed bare,
        // those with exactly one are listed with that work's employee, and those with two or more
        // are left out. For consumes A (no work), B (one work) and C (two works), the result is A
        // and B.
        List<ConsumePadNoPayByBillDto> consumeList = consumeMapper.findListNotPayByBillId(userId, billId).stream()
                .map(item -> modelMapper.map(item, ConsumePadNoPayByBillDto.class))
                .collect(Collectors.toList());
        if (consumeList.size() == 0) {
            return consumeList;
        }
        Map<String, List<Work>> workListMap = workMapper.findNormalListByBillId(userId, billId)
                .stream().collect(Collectors.groupingBy(Work::getConsumeId));
        List<ConsumePadNoPayByBillDto> resList = new ArrayList<>();
        Map<String, Work> workMap = new HashMap<>();
        for (ConsumePadNoPayByBillDto item : consumeList) {
            if (!workListMap.containsKey(item.getId())) {
                resList.add(item);
                continue;
            }
            if (workListMap.get(item.getId()).size() == 1) {
                //添加新的到 work
                resList.add(item);
                workMap.put(item.getId(), workListMap.get(item.getId()).get(0));
            }
        }

        // The multi-work rule can filter out every consume, so the method exits here before the
        // lookups.
        if (resList.size() == 0) {
            return resList;
        }

        Map<Long, RoomInnerDto> roomInnerDtoMap = commonService.findRoomDtoMapByIds(userId, resList.stream().map(ConsumePadNoPayByBillDto::getRoomId).collect(Collectors.toList()), "获取房间数据失败");
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId, resList.stream().map(ConsumePadNoPayByBillDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        // Only the employees of single-work consumes are looked up, because workMap holds nothing
        // else.
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, workMap.values().stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

        resList.forEach(item -> {
            item.setProjectName(projectDtoMap.get(item.getProjectId()).getName());
            if (roomInnerDtoMap.containsKey(item.getRoomId())) {
                item.setRoomStr(roomInnerDtoMap.get(item.getRoomId()).getNumber());
            }
            if (workMap.containsKey(item.getId())) {
                Work work = workMap.get(item.getId());
                item.setEmployeeId(work.getEmployeeId());
                if (employeeInfoDtoMap.containsKey(work.getEmployeeId())) {
                    // The employee text is the employee number followed by the clock-type alias in
                    // parentheses; it is set only when the employee lookup returned that employee.
                    item.setEmployeeStr(employeeInfoDtoMap.get(work.getEmployeeId()).getNumber() + "(" + BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(work.getClockType()) + ")");
                }
            }

        });

        return resList;
    }

    /**
     * Unpaid consumes of the operator, narrowed to the device's room when any match it and
     * otherwise returned in full. Each becomes a map with project, star level, clock-type and
     * hand-number fields added.
     */
    public List<Map<String, Object>> deviceFindNotPayListByEmployeeId(Operator operator) {

        List<Consume> list = consumeMapper.findNotPayByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        if (list.size() == 0) {
            return new ArrayList<>();
        }

        // The AuthContext room id is parsed once per consume; a value that is not a number throws
        // NumberFormatException.
        List<Consume> roomList = list.stream()
                .filter(item -> item.getRoomId() == Long.parseLong(AuthContext.getRoomId()))
                .collect(Collectors.toList());
        List<Consume> consumeList = new ArrayList<>();
        if (roomList.size() > 0) {
            consumeList.addAll(roomList);
        } else {
            consumeList.addAll(list);
        }

        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId()
                , consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(operator.getUserId()
                , consumeList.stream().map(Consume::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");

        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        Map<String, String> handNumberMap = new HashMap<>();
        // Hand numbers are fetched only in mode "1"; in other modes every row gets an empty
        // hand_number.
        if (beginBill.equals("1") && consumeList.size() > 0) {
            //获取账单
            List<Bill> billList = billMapper.findListByIds(operator.getUserId()
                    , consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList()));
            handNumberMap = commonService.getHandNumberMapByBillList(operator.getUserId(), billList);
        }

        // Copied into an effectively final local because handNumberMap is reassigned, and the
        // lambda below cannot capture a variable that is reassigned.
        Map<String, String> finalHandNumberMap = handNumberMap;
        return consumeList.stream().map(item -> {
            // The entity is round-tripped through JSON into a HashMap, so that extra keys can sit
            // next to its serialized fields.
            Map<String, Object> consume = JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);
            ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
            consume.put("projectInfo", projectDto);
            // create_by_hand carries the mode as an integer; a dictionary value that is not a
            // number throws here on the first consume.
            consume.put("create_by_hand", Integer.parseInt(beginBill));
            if (beginBill.equals("1")) {
                consume.put("hand_number", finalHandNumberMap.getOrDefault(item.getBillId(), ""));
            } else {
                consume.put("hand_number", "");
            }
            consume.put("project_name", projectDto.getName());
            consume.put("project_name2", projectDto.getName());
            consume.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            consume.put("star_level_string", starLevelMap.getOrDefault(item.getStarLevel(), ""));
            return consume;
        }).collect(Collectors.toList());
    }

    /**
     * Ends the operator's consumes automatically only when none of them is still before its
     * computed end; a single running consume makes the whole call return action no with nothing
     * changed. On success it writes under consume:auto_service_end and returns the same Consume
     * objects, which now carry the new service_end set by finishInner.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceAutoServiceEnd(Operator operator) {

        //查询所有未完成服务
        List<Consume> consumeList = consumeMapper.findNotFinishByEmployeeIdAndNoServiceTime(operator.getUserId(), operator.getEmployeeId());
        if (consumeList.size() == 0) {
            return new HashMap<String, Object>() {{
                put("action", "no");
            }};
        }

        long now = Instant.now().getEpochSecond();
        List<Consume> consumeListNotEnd = consumeList.stream().filter(consume -> {
            // The end second is serviceTime × quantity × 60 + serviceBegin, rounded up. For
            // example, serviceTime 45, quantity 1.5 and serviceBegin 1000 give 45 × 1.5 × 60 =
            // 4050, so 5050. A consume counts as running while that value exceeds now, so one
            // ending exactly now is treated as finished.
            long endTime = new BigDecimal(consume.getServiceTime())
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING).longValue();
            return endTime > now;
        }).collect(Collectors.toList());
        if (consumeListNotEnd.size() > 0) {
            //存在未到服务钟
            return new HashMap<String, Object>() {{
                put("action", "no");
            }};
        }

        // Passes the operator as the only employee to set free, and true so that the records are
        // inserted inside this transaction.
        serviceEndByEmployeeIds(
                operator.getUserId()
                , new ArrayList<Long>() {{
                    add(operator.getEmployeeId());
                }}
                , consumeList
                , true,
                "consume:auto_service_end");

        return new HashMap<String, Object>() {{
            put("action", "my-ok");
            put("consumeList", consumeList);
        }};
    }

    //组装 下钟后 返回消费单列表数据
    public Map<String, Object> deviceAssemblyReturnConsumeDataInner(Operator operator, List<Consume> consumeList, String action) {

        // Builds the response after service ends. It holds the consume list from
        // deviceAssemblyReturnConsumeData, the projects of the operator's appointment order if the
        // schedule module returns one, and the given action. Without an appointment,
        // appointOrderProjects is an empty list.
        Map<String, Object> resMap = new HashMap<>();

        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + appointRes.getMessage());
        }
        List<Map<String, Object>> contentList = new ArrayList<>();
        if (appointRes.getData() != null) {
            // projectContent is a JSON array of maps; its project_name and quantity keys feed the
            // entries below.
            contentList.addAll(JsonUtil.strToObj(appointRes.getData().getProjectContent(), ArrayList.class));
        }

        resMap.put("consumeList", deviceAssemblyReturnConsumeData(operator, consumeList));
        if (contentList.size() > 0) {
            List<Map<String, Object>> appointOrderProjects = contentList.stream().map(item -> {
                Map<String, Object> map = new HashMap<>();
                map.put("project", item.get("project_name"));
                // quantity is formatted with one decimal. Clock type and room come from the order,
                // so every entry repeats them. Room numbers are left-padded to three digits: "7"
                // becomes "007", while "1234" stays as it is because leftPad never truncates.
                map.put("quantity", commonService.moneySetDecimal(String.valueOf(item.get("quantity")), 1));
                map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointRes.getData().getClockType()));
                map.put("room", StringUtils.leftPad(appointRes.getData().getRoomNumber(), 3, "0"));
                return map;
            }).collect(Collectors.toList());
            resMap.put("appointOrderProjects", appointOrderProjects);
        } else {
            resMap.put("appointOrderProjects", new ArrayList<>());
        }
        resMap.put("action", action);
        return resMap;
    }

    //组装 下钟后 返回消费单列表数据
    public List<Map<String, Object>> deviceAssemblyReturnConsumeData(Operator operator, List<Consume> consumeList) {

        // Builds one map per consume from its serialized fields plus project names, star level and
        // clock-type text. employee_str comes from the operator rather than from the consume, so
        // it is the same three-digit-padded number on every row.
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId()
                , consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");

        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId()
                , "获取技师数据失败");

        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(operator.getUserId()
                , consumeList.stream().map(Consume::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");


        return consumeList.stream().map(item -> {
            Map<String, Object> map = JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);
            map.put("project_name", projectDtoMap.get(item.getProjectId()).getName());
            map.put("project_name2", projectDtoMap.get(item.getProjectId()).getName());
            map.put("star_level_string", starLevelMap.getOrDefault(item.getStarLevel(), ""));
            map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            map.put("employee_str", StringUtils.leftPad(employeeInfoDto.getNumber(), 3, "0"));
            return map;
        }).collect(Collectors.toList());
    }


    /**
     * Ends the given consumes, then sets the listed employees free, collecting both sets of
     * records in one new list. With canTransferInsert false nothing is inserted and the caller
     * must insert the returned list; with true the list is inserted under businessType and also
     * returned. It has no transaction of its own and relies on its caller's.
     */
    public List<Map<String, Object>> serviceEndByEmployeeIds(long userId
            , List<Long> employeeIds
            , List<Consume> consumeList
            , boolean canTransferInsert, String businessType) {

        List<Map<String, Object>> transferList = new ArrayList<>();
        this.finishInner(userId, consumeList, transferList);
        //更改员工状态
        employeeStatusService.toFree(userId, employeeIds, transferList);
        if (canTransferInsert) {
            transferCommonService.insertList(transferList, businessType);
        }
        return transferList;
    }

    /**
     * Ends all open consumes of the operator from the device. Dictionary 4700 gives, in minutes,
     * how early a service may end. Zero or less means no early end unless a grant card with the
     * right permission is given; a positive value allows ending up to that many minutes early.
     * Rule failures return a map with a code, except in the positive-window case, which throws.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceServiceEnd(Operator operator, String grantCode) {

        //查询所有未完成服务
        List<Consume> consumeList = consumeMapper.findNotFinishByEmployeeId(operator.getUserId(), operator.getEmployeeId());

        if (consumeList.size() == 0) {
            return new HashMap<String, Object>() {{
                put("message", "您没有可以落钟的数据");
                put("code", "no");
            }};
        }

        long now = Instant.now().getEpochSecond();


        //获取项目
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoListByIds(operator.getUserId()
                , consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败")
                .stream().collect(Collectors.toMap(
                        ProjectDto::getId
                        , Function.identity()
                ));


        String deviceCanServiceEnd = commonService.dictionaryFindByTypeId(operator.getUserId()
                , 4700L);
        // Converts minutes to seconds: a value of 5 gives 300, while "0" or a negative value gives
        // 0 or less and selects the strict branch below.
        long deviceCanServiceEndTime = Integer.parseInt(deviceCanServiceEnd) * 60L;

        if (deviceCanServiceEndTime <= 0) {
            //不能提前落钟
            if (StringUtils.isEmpty(grantCode)) {
                //检测是否有未到时间
                List<Consume> consumeListNotEnd = consumeList.stream().filter(consume -> {

                    if (projectDtoMap.containsKey(consume.getProjectId())) {
                        if (projectDtoMap.get(consume.getProjectId()).getForceEnd() == 10) {
                            //不可提前落钟的项目，不验证是否到钟
                            return false;
                        }
                    }

                    long endTime = new BigDecimal(consume.getServiceTime())
                            .multiply(new BigDecimal(consume.getQuantity()))
                            .multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin()))
                            .setScale(0, RoundingMode.CEILING).longValue();
                    return endTime > now;
                }).collect(Collectors.toList());
                if (consumeListNotEnd.size() > 0) {
                    return new HashMap<String, Object>() {{
                        put("message", "您有未到钟服务，不可在上钟器进行提前落钟");
                        put("code", "no_advance_end");
                    }};
                }
            } else {
                //可以传递授权卡
                //授权卡 提前落钟
                EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoByCode(operator.getUserId(), grantCode, "授权卡不存在");
                if (employeeInfoDto.getHasGrantEnd() == 10) {
                    return new HashMap<String, Object>() {{
                        put("message", "该管理卡没有授权提前落钟的权限");
                        put("code", "ERROR");
                    }};
                }
            }
        }


        // Consumes already past their end time, or whose project has forceEnd 10, always pass.
        // With a positive window, others fail when more than the window remains. With a 300-second
        // window, a consume ending in 301 seconds throws and one ending in 300 passes.
        List<Consume> listNo = consumeList.stream().filter(item -> {

            if (projectDtoMap.containsKey(item.getProjectId())) {
                if (projectDtoMap.get(item.getProjectId()).getForceEnd() == 10) {
                    //不可提前落钟的项目，不验证是否到钟
                    return false;
                }
            }

            long serviceEnd = (new BigDecimal(item.getServiceTime()))
                    .multiply((new BigDecimal(item.getQuantity())))
                    .multiply(new BigDecimal(60))
                    .add(new BigDecimal(item.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
            if (serviceEnd <= now) {
                return false;
            }
            return (serviceEnd - now) > deviceCanServiceEndTime;
        }).collect(Collectors.toList());
        // listNo is built in every case but blocks only when a positive window is set; in the
        // strict branch any block has already returned above.
        if (deviceCanServiceEndTime > 0 && listNo.size() > 0) {
            throw new RuntimeException("上钟器上只能提前" + Integer.parseInt(deviceCanServiceEnd) + "分钟落钟");
        }

        // The records are inserted under consume:service_end, and the returned consumeList objects
        // carry the updated service_end.
        serviceEndByEmployeeIds(
                operator.getUserId()
                , new ArrayList<Long>() {{
                    add(operator.getEmployeeId());
                }}
                , consumeList
                , true,
                "consume:service_end");

        return new HashMap<String, Object>() {{
            put("code", "my-ok");
            put("consumeList", consumeList);
        }};
    }


    /**
     * Follow-up after service ends. It first calls scheduleClient.assignRun for the store, without
     * checking any result, and then builds the response. With canCheckEmployeeId false the given
     * consumes are shown with action end; otherwise the operator's finished consumes on the same
     * bills are reloaded and shown, and the action key is removed.
     */
    public Map<String, Object> deviceServiceEndAfter(Operator operator, List<Consume> consumeList, boolean canCheckEmployeeId) {
        if (consumeList == null || consumeList.size() == 0) {
            throw new RuntimeException("操作失败");
        }
        scheduleClient.assignRun(operator.getUserId());

        if (canCheckEmployeeId == false) {
            return deviceAssemblyReturnConsumeDataInner(operator, consumeList, "end");
        }

        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        List<Consume> consumeFinishList = consumeMapper.findFinishListByEmployeeIdAndBillIds(operator.getUserId(), operator.getEmployeeId()
                , billIds);
        Map<String, Object> resMap = deviceAssemblyReturnConsumeDataInner(operator, consumeFinishList, "");
        resMap.remove("action");
        return resMap;
    }


    //获取消费单信息-输出消费单实体
    public List<ConsumeDto> noEndListByEmployeeId(long userId, long employeeId) {
        // Maps the employee's unfinished consumes to ConsumeDto with no further lookups.
        return consumeMapper.findNotFinishByEmployeeId(userId, employeeId).stream().map(item -> modelMapper.map(item, ConsumeDto.class))
                .collect(Collectors.toList());
    }


    /**
     * Same as above, but passes now minus 172800 seconds (48 hours) to the mapper as the time
     * bound.
     */
    public List<ConsumeDto> noEndListByEmployeeIdAndTime(long userId, long employeeId) {
        long time = Instant.now().getEpochSecond() - 172800;
        return consumeMapper.findNotFinishByEmployeeIdAndTime(userId, employeeId, time).stream().map(item -> modelMapper.map(item, ConsumeDto.class))
                .collect(Collectors.toList());
    }


    //获取未完成的消费
    public List<ConsumeNoEndDto> noEndByEmployeeId(long userId, long employeeId) {
        // Open consumes of one employee, with project name, room name and number, clock-type text
        // and, in mode "1", the hand number of each consume's bill.
        List<ConsumeNoEndDto> list = consumeMapper.findNotFinishByEmployeeId(userId, employeeId)
                .stream().map(item -> modelMapper.map(item, ConsumeNoEndDto.class))
                .collect(Collectors.toList());
        if (list.size() == 0) {
            return list;
        }
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId
                , list.stream().map(ConsumeNoEndDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(userId
                , list.stream().map(ConsumeNoEndDto::getRoomId).collect(Collectors.toList()), "获取房间数据失败");

        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);

        if (beginBill.equals("1")) {
            //手牌模式下
            Map<String, Long> billMap = billMapper.findListByIds(userId
                    , list.stream().map(ConsumeNoEndDto::getBillId).distinct().collect(Collectors.toList()))
                    .stream().collect(Collectors.toMap(Bill::getId, Bill::getHandId));
            List<Long> handIds = billMap.values().stream().distinct().collect(Collectors.toList());
            Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(userId
                    , handIds, "获取手牌数据失败");

            list.forEach(item -> {
                long handId = billMap.get(item.getBillId());
                item.setHandNumber(handNumberDtoMap.get(handId).getNumber());
            });
        }

        list.forEach(item -> {
            item.setProjectName(projectDtoMap.get(item.getProjectId()).getName());
            if (roomDtoMap.containsKey(item.getRoomId())) {
                item.setRoomName(roomDtoMap.get(item.getRoomId()).getName());
                item.setRoomNumber(roomDtoMap.get(item.getRoomId()).getNumber());
            }
            item.setClockTypeStr(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
        });

        return list;
    }

    //技师是否有未完成的消费
    public boolean noFinishByEmployeeId(long userId, long employeeId) {
        // Ids of zero or below are rejected; otherwise the result is true when the mapper finds at
        // least one unfinished consume id for the employee.
        if (userId <= 0) {
            throw new RuntimeException("门店ID不允许为空");
        }
        if (employeeId <= 0) {
            throw new RuntimeException("技师ID不允许为空");
        }

        String consumeId = consumeMapper.findNotFinishIdByEmployeeId(userId, employeeId);

        return (consumeId != null);
    }


    //技师是否有未完成的消费
    public Map<Long, Boolean> noEndByEmployeeIds(long userId, List<Long> employeeIds) {

        // The 1 to 100 limit counts the raw list, before zero, negative and repeated ids are
        // removed: [5, 5, -1] passes the limit and queries only employee 5.
        if (employeeIds.size() == 0) {
            throw new ValidationException("技师ID不允许为空[employeeIds]");
        }
        if (employeeIds.size() > 100) {
            throw new ValidationException("技师ID个数只能在1~100之间");
        }

        List<Long> employeeIdList = employeeIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIdList.size() == 0) {
            throw new ValidationException("技师ID不合法");
        }

        //小于两天,认为当前数据,前端可根据时间进行判断是否有效
        long time = Instant.now().getEpochSecond() - 172800;

        Map<Long, Boolean> resMap = new HashMap<>();
        // Runs one query per distinct employee. Every remaining id gets a key, set to false when
        // no unfinished consume newer than the bound exists.
        for (Long employeeId : employeeIdList) {
            String consumeId = consumeMapper.findNotFinishIdByEmployeeIdAndTime(userId, employeeId, time);
            if (consumeId == null) {
                resMap.put(employeeId, false);
            } else {
                resMap.put(employeeId, true);
            }
        }

        return resMap;
    }


    //首页 消费信息
    public List<ConsumeForHomeDto> deviceConsumeForHome(long userId) {

        // Returns nothing when dictionary 4020 is 2. In mode "2", the room's hand id selects the
        // in-service bills and their unfinished consumes; in any other mode, the room's unfinished
        // consumes from the last 259200 seconds (3 days) are used. Only consumes with a starLevel
        // above 0 are kept.
        String showBill = commonService.dictionaryFindByTypeId(userId, 4020L);
        if (Integer.parseInt(showBill) == 2) {
            return new ArrayList<>();
        }

        List<Consume> consumeList;
        //判断开单模式
        String billCreateType = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (billCreateType.equals("2")) {

            long handId = commonService.findRoomDtoById(userId, Long.parseLong(AuthContext.getRoomId()), "该房间不存在")
                    .getHandId();

            List<String> billIds = billMapper.findServiceIdsByHandId(userId, handId);
            if (billIds.size() == 0) {
                return new ArrayList<>();
            }
            consumeList = consumeMapper.findNotFinishListByBillIds(userId, billIds)
                    .stream().filter(item -> item.getStarLevel() > 0)
                    .collect(Collectors.toList());
        } else {
            //获取所有正在服务的消费单 3天内
            long now = Instant.now().getEpochSecond();
            consumeList = consumeMapper.findNotFinishListByRoomId(userId, Long.parseLong(AuthContext.getRoomId()), now - 3 * 24 * 3600)
                    .stream().filter(item -> item.getStarLevel() > 0)
                    .collect(Collectors.toList());
        }

        if (consumeList.size() == 0) {
            return new ArrayList<>();
        }

        List<Work> workList = workMapper.findNormalListByConsumeIds(userId
                , consumeList.stream().map(Consume::getId).collect(Collectors.toList()));

        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId
                , workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

        // Employee numbers per consume, each left-padded to four digits and comma-joined in work
        // order: numbers 7 and 12 give "0007,0012".
        Map<String, String> consumeEmployeeMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId
                , Collectors.mapping(item -> {
                            return StringUtils.leftPad(employeeInfoDtoMap.get(item.getEmployeeId()).getNumber(), 4, "0");
                        }
                        , Collectors.joining(","))));

        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId
                , consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");

        return consumeList.stream().map(item -> {
            ConsumeForHomeDto dto = modelMapper.map(item, ConsumeForHomeDto.class);
            // Only the first character of the clock-type alias is kept for the home display.
            dto.setClockTypeStr(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()).substring(0, 1));
            dto.setProjectName(projectDtoMap.get(item.getProjectId()).getName());
            dto.setEmployeeStr(consumeEmployeeMap.getOrDefault(item.getId(), ""));
            // The same rounded-up end second as in deviceAutoServiceEnd, here sent to the device
            // instead of compared with now.
            long endTime = (new BigDecimal(item.getServiceTime()))
                    .multiply((new BigDecimal(item.getQuantity())))
                    .multiply(new BigDecimal(60))
                    .add(new BigDecimal(item.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING).longValue();
            dto.setEndTime(endTime);
            return dto;
        }).collect(Collectors.toList());
    }


    //首页 消费信息  消费金额列表
    public String deviceConsumeMoneyForHome(long userId) {

        // Total of price × quantity for the current room, as a two-decimal string; "0.00" when
        // dictionary 4090 is 2 or nothing matches. Mode "2" sums all normal consumes on in-service
        // bills whose hand is the room's hand. Other modes take the consumes in this room and,
        // unless dictionary 3940 is 2, widen to every consume on the bills those consumes belong
        // to.
        String showMoney = commonService.dictionaryFindByTypeId(userId, 4090L);
        if (Integer.parseInt(showMoney) == 2) {
            //不展示
            return "0.00";
        }

        List<Bill> billList = billMapper.findServiceByUserId(userId);
        if (billList.size() == 0) {
            return "0.00";
        }
        List<Consume> consumeList = consumeMapper.findNormalListByBillIds(userId, billList.stream().map(Bill::getId).collect(Collectors.toList()));
        if (consumeList.size() == 0) {
            return "0.00";
        }

        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (dictionaryRes.equals("2")) {
            //房牌模式下
            //账单分组
            long handId = commonService.findRoomDtoById(userId, Long.parseLong(AuthContext.getRoomId()), "该房间不存在")
                    .getHandId();
            List<String> billIds = billList.stream()
                    .filter(item -> item.getHandId() == handId)
                    .map(Bill::getId)
                    .collect(Collectors.toList());

            if (billIds.size() == 0) {
                return "0.00";
            }
            //筛选出此房间的账单
            return consumeList.stream()
                    .filter(item -> billIds.contains(item.getBillId()))
                    .map(item -> {
                        // Each line is truncated to cents before summing, and the running sum is
                        // truncated again. For example, 2 × 12.345 = 24.690 gives 24.69, and 1 ×
                        // 0.999 cut to 0.99 brings the total to 25.68. If the filter leaves
                        // nothing, the seed "0" is returned.
                        return (new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity()))).setScale(2, RoundingMode.DOWN).toString();
                    }).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());

        }
        //筛选出此房间的账单
        List<Consume> consumeListRoom = consumeList.stream().filter(item -> item.getRoomId() == Long.parseLong(AuthContext.getRoomId()))
                .collect(Collectors.toList());
        if (consumeListRoom.size() == 0) {
            return "0.00";
        }
        // Dictionary 3940 = 2 limits the sum to this room's own consumes.
        String showConsume = commonService.dictionaryFindByTypeId(userId, 3940L);
        if (Integer.parseInt(showConsume) == 2) {
            //不展示同房账单的其他消费
            return consumeListRoom.stream().map(item -> {
                return (new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity()))).setScale(2, RoundingMode.DOWN).toString();
            }).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());
        }
        //展示同房账单的其他消费
        List<String> billIdsRoom = consumeListRoom.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());

        return consumeList.stream()
                .filter(item -> billIdsRoom.contains(item.getBillId()))
                .map(item -> {
                    return (new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity()))).setScale(2, RoundingMode.DOWN).toString();
                }).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());
    }

    /**
     * Checks the project id, then returns the basic module's price list for it unchanged. A null
     * or non-positive id and a failed call all throw.
     */
    public List<Map<String, String>> devicePriceInfoByProject(long userId, Long projectId) {
        if (projectId == null) {
            throw new ValidationException("项目ID不允许为空");
        }
        if (projectId <= 0) {
            throw new ValidationException("项目ID不合法");
        }

        JsonResult<List<Map<String, String>>> jsonResult = basicClient.projectBasicPriceByProjectId(userId, projectId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }

        return jsonResult.getData();
    }


    /**
     * 房态管理
     */
    public List<Map<String, Object>> deviceRoom(long userId) {
        // Room list for the device: each room from basic's roomTrends, sorted by number through
        // CommonService.sortString with 1 and serialized to a map. Each map gains busy (1 if an
        // unfinished consume exists in the room, else 0) and occupy_info (the room's first normal
        // occupy record, or null).
        JsonResult<List<RoomTrendsDto>> jsonResult = basicClient.roomTrends(userId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() == 0) {
            return new ArrayList<>();
        }

        List<RoomTrendsDto> list = jsonResult.getData();
        List<Long> roomIds = list.stream().map(RoomTrendsDto::getId)
                .distinct()
                .collect(Collectors.toList());
        // The merge keeps the first occupy record when a room has several, so extra records do not
        // make toMap throw.
        Map<Long, RoomOccupyDto> roomOccupyDtoMap = roomOccupyMapper.findNormalListByRoomIds(userId, roomIds)
                .stream().map(item -> modelMapper.map(item, RoomOccupyDto.class))
                .collect(Collectors.toMap(RoomOccupyDto::getRoomId, Function.identity(), (f1, f2) -> f1));
        //查询每个房间是否有未完成的消费
        Map<Long, Integer> roomStatusMap = new HashMap<>();
        // Makes one mapper call per returned room, including repeated entries, which simply
        // overwrite the same key.
        for (RoomTrendsDto roomDto : list) {
            String consumeId = consumeMapper.findNotFinishIdByRoomId(userId, roomDto.getId());
            if (consumeId == null) {
                //这个房间没有未结束的消费单
                roomStatusMap.put(roomDto.getId(), 0);
            } else {
                roomStatusMap.put(roomDto.getId(), 1);
            }
        }

        //处理成前台界面显示数据
        return list.stream()
                .sorted((o1, o2) -> commonService.sortString(o1.getNumber(), o2.getNumber(), 1))
                .map(item -> {
                    Map<String, Object> map = JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);
                    map.put("busy", roomStatusMap.get(item.getId()));
                    map.put("occupy_info", roomOccupyDtoMap.getOrDefault(item.getId(), null));
                    return map;
                })
                .collect(Collectors.toList());

    }

    public List<ConsumeRoomNoEndDto> roomNoEnd(long userId) {
        // Unpaid consumes on the in-service bills of the device's room. Each gets its bill's hand
        // number, the comma-joined employee numbers of its normal works, star level, clock-type
        // text and project names. No bills or no unpaid consumes give an empty list.
        List<Bill> billList = billMapper.findServiceListByRoomId(userId, Long.parseLong(AuthContext.getRoomId()));
        if (billList.size() == 0) {
            return new ArrayList<>();
        }
        List<String> billIds = billList.stream().map(Bill::getId).distinct().collect(Collectors.toList());

        List<ConsumeRoomNoEndDto> list = consumeMapper.findNotPayListByBillIds(userId, billIds)
                .stream().map(item -> modelMapper.map(item, ConsumeRoomNoEndDto.class))
                .collect(Collectors.toList());
        if (list.size() == 0) {
            return list;
        }
        List<Long> handIds = billList.stream().map(Bill::getHandId).collect(Collectors.toList());
        Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(userId, handIds, "获取手牌数据失败");
        // Maps each bill id to its hand number; the merge keeps the first entry if a bill id
        // repeats.
        Map<String, String> billMap = billList.stream().collect(Collectors.toMap(Bill::getId
                , item -> handNumberDtoMap.get(item.getHandId()).getNumber()
                , (f1, f2) -> f1));

        List<Work> workList = workMapper.findNormalListByConsumeIds(userId, list.stream().map(ConsumeRoomNoEndDto::getId).collect(Collectors.toList()));
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
        // Unlike the home view, employee numbers here are joined without padding: 7 and 12 give
        // "7,12".
        Map<String, String> workEmployeeMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId
                , Collectors.mapping(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber()
                        , Collectors.joining(","))));

        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId
                , list.stream().map(ConsumeRoomNoEndDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(userId
                , list.stream().map(ConsumeRoomNoEndDto::getStarLevel).collect(Collectors.toList())
                , "获取技师星级数据失败");


        // peek changes each DTO in place, and the same objects are collected, so the result is the
        // list built above after enrichment.
        return list.stream().peek(item -> {
            item.setHandNumber(billMap.get(item.getBillId()));
            item.setEmployeeStr(workEmployeeMap.getOrDefault(item.getId(), ""));
            item.setStarLevelString(starLevelMap.getOrDefault(item.getStarLevel(), ""));
            item.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(item.getClockType(), ""));
            item.setProjectName(projectDtoMap.get(item.getProjectId()).getName());
            item.setProjectName2(projectDtoMap.get(item.getProjectId()).getName());
        }).collect(Collectors.toList());
    }

    /**
     * 获取所有未完成服务单
     */
    public List<ConsumeDto> noEnd(long userId) {

        // All open consumes of the store within the last 172800 seconds, enriched with work rows,
        // star-level text, room number, sell employee, formatted start time, project names and
        // cover URL.
        long now = Instant.now().getEpochSecond();
        List<ConsumeDto> consumeDtoList = consumeMapper.findListForNotEnd(userId, now - 172800L)
                .stream()
                .map(consume -> modelMapper.map(consume, ConsumeDto.class))
                .collect(Collectors.toList());
        if (consumeDtoList.size() == 0) {
            return new ArrayList<>();
        }

        List<String> consumeIds = consumeDtoList.stream().map(ConsumeDto::getId).collect(Collectors.toList());

        //找到对应工单
        Map<String, List<WorkDto>> workDtoMap = workService.findByConsumeIds(userId, consumeIds).stream()
                .collect(Collectors.groupingBy(WorkDto::getConsumeId));
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(userId
                , consumeDtoList.stream().map(ConsumeDto::getStarLevel).collect(Collectors.toList())
                , "获取星级数据失败");

        List<Long> projectIds = consumeDtoList.stream().map(ConsumeDto::getProjectId).distinct().collect(Collectors.toList());
        JsonResult<List<ProjectDto>> projectJsonResult = basicClient.projectFindListByIds(userId, projectIds);
        if (!projectJsonResult.isSuccess()) {
            throw new RuntimeException("basicClient服务的projectFindListByIds接口错误"
                    + projectJsonResult.getMessage());
        }

        // Project ids are distinct, so the basic module must return exactly one project per id, or
        // the call fails.
        if (projectJsonResult.getData().size() != projectIds.size()) {
            throw new RuntimeException("获取项目数据失败");
        }

        //获取所有项目
        Map<Long, ProjectDto> projectDtoMap = projectJsonResult
                .getData().stream()
                .collect(Collectors.toMap(ProjectDto::getId, projectDto1 -> projectDto1));

        //封装返回内容
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");


        List<Long> roomIds = consumeDtoList.stream().map(ConsumeDto::getRoomId).distinct().collect(Collectors.toList());
        JsonResult<List<RoomInnerDto>> roomRes = basicClient.roomFindListByIds(userId, roomIds);
        if (!roomRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
        }
        // toMap has no merge function: a room id returned twice would throw IllegalStateException.
        // Consumes whose room is absent get no roomStr.
        Map<Long, String> roomDtoMap = roomRes.getData().stream().collect(Collectors.toMap(RoomInnerDto::getId, RoomInnerDto::getNumber));
        // Maps consume id to sell employee; consumes without a normal sell record get 0 below. Two
        // records for one consume would make toMap throw IllegalStateException.
        Map<String, Long> sellConsumeMap = sellConsumeMapper.findNormalListByConsumeIds(userId, consumeIds)
                .stream().collect(Collectors.toMap(SellConsume::getConsumeId, SellConsume::getSellEmployeeId));

        for (ConsumeDto dto : consumeDtoList) {

            dto.setSellEmployeeId(sellConsumeMap.getOrDefault(dto.getId(), 0L));
            if (roomDtoMap.containsKey(dto.getRoomId())) {
                dto.setRoomStr(roomDtoMap.get(dto.getRoomId()));
            }
            if (workDtoMap.containsKey(dto.getId())) {
                dto.setWork(workDtoMap.get(dto.getId()));
            }
            if (starLevelMap.containsKey(dto.getStarLevel())) {
                dto.setStarLevelString(starLevelMap.get(dto.getStarLevel()));
            }
            // serviceBegin is in epoch seconds
            dto.setServiceBeginString(sdf.format(dto.getServiceBegin() * 1000L));
            if (projectDtoMap.containsKey(dto.getProjectId())) {
                ProjectDto projectDto = projectDtoMap.get(dto.getProjectId());
                dto.setProjectName(projectDto.getName());
                dto.setProjectName2(projectDto.getName());
                // A null or empty cover uses Asset.NO_PIC; otherwise the project's coverUrl is
                // used rather than the raw cover.
                if (projectDto.getCover() == null || projectDto.getCover().length() == 0) {
                    dto.setProjectCoverUrl(Asset.NO_PIC);
                } else {
                    dto.setProjectCoverUrl(projectDto.getCoverUrl());
                }
            }
            dto.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(dto.getClockType(), ""));

        }


        return consumeDtoList;
    }

    /**
     * When employeeBack is 1 and the consume belongs to appointment orders, cancels those orders
     * back once none of their consumes is still in status 10, and appends the schedule module's
     * change records to transferList. Any other employeeBack, a consume not tied to an
     * appointment, or a remaining status-10 consume leaves everything as it is.
     */
    public void checkAppointNoNormalConsumeAndBack(long userId, String consumeId, int employeeBack, List<Map<String, Object>> transferList) {


        if (employeeBack != 1) {
            return;
        }

        //判断是否预约单，的唯一一个服务单，并且也是此服务单技师
        JsonResult<List<String>> scheduleRes = scheduleClient.appointConsumeFindAppointIdsByConsumeIds(
                new ArrayList<String>() {{
                    add(consumeId);
                }}
        );
        if (!scheduleRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
        }
        if (scheduleRes.getData().size() == 0) {
            //不是预约消费单，不操作
            return;
        }

        //调用schedule模块，判断预约单有无其他消费单
        List<String> appointOrderIds = scheduleRes.getData();
        JsonResult<List<String>> scheduleRes2 = scheduleClient.appointConsumeFindConsumeIdsByAppointIds(appointOrderIds);
        if (!scheduleRes2.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + scheduleRes2.getMessage());
        }
        List<String> consumeIds = scheduleRes2.getData();
        // An appointment known to the schedule module must list at least one consume, including
        // the one passed in, so an empty answer is treated as an error.
        if (consumeIds.size() == 0) {
            throw new RuntimeException("获取消费单ID失败");
        }

        String consumeIdExists = consumeMapper.findIdByIdsAndStatus(userId, 10, consumeIds);
        if (consumeIdExists != null) {
            //存在正常状态消费单，不操作
            return;
        }
        // Every appointment order linked to the consume is cancelled back, and each call's
        // returned records join transferList in order.
        for (String appointOrderId : scheduleRes.getData()) {
            JsonResult<List<Map<String, Object>>> jsonResult = scheduleClient.appointOrderBackByCancel(appointOrderId);
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + jsonResult.getMessage());
            }
            transferList.addAll(jsonResult.getData());
        }
    }


    /**
     * Applies a sell-employee change for one consume, taking the store, consume and new seller
     * from the request. A consume whose status is not 10, or whose pay is 20, is skipped with
     * true. Otherwise SellConsumeService.update fills the records, which are inserted under
     * consume:update_sell_for_empower. Only a missing consume throws.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean consumeUpdateSellEmployeeForEmpower(ConsumeUpdateSellEmployeeRequest consumeUpdateSellEmployeeRequest) {

        long userId = consumeUpdateSellEmployeeRequest.getUserId();
        Operator operator = consumeUpdateSellEmployeeRequest.getOperator();

        String consumeId = consumeUpdateSellEmployeeRequest.getConsumeId();
        long newSellEmployeeId = consumeUpdateSellEmployeeRequest.getNewSellEmployeeId();

        Consume consume = consumeMapper.findOneById(userId, consumeId);

        if (consume == null) {
            throw new DataNotExistException("消费单不存在 ID: " + consumeId);
        }


        if (consume.getStatus() != 10) {
            return true;
        }
        // Only pay 20 short-circuits here; other pay values go on to the update.
        if (consume.getPay() == 20) {
            //已支付不允许操作
            return true;
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        sellConsumeService.update(consume, newSellEmployeeId, transferList);

        transferCommonService.insertList(transferList, "consume:update_sell_for_empower");

        return true;
    }
}
