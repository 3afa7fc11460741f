/*
 * Opens and closes rooms for hand tokens and their service bills, writing open records and adding
 * or refunding the room's auto-added consumptions. The public operations (open, close, allClose)
 * read store dictionary settings to decide what is allowed. They then work through the private
 * per-hand and per-record helpers, which all append change entries to one shared transferList.
 * That list is sent once through transferCommonService.insertList at the end of each operation.
 * Because the operations are transactional with rollbackFor Exception, any exception thrown by a
 * helper undoes every database write made earlier in the same call.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.RoomOpenDto;
import cn.ku52.taishan.finance.dto.UpdateConsumeDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.RoomOpenMapper;
import cn.ku52.taishan.finance.mapper.RoomProjectMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.RoomOpen;
import cn.ku52.taishan.finance.model.RoomProject;
import cn.ku52.taishan.finance.model.SellConsume;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Holds no per-request state: each operation builds its own transferList and passes it down, and
 * every helper appends its change entries to it rather than sending them itself.
 */
@Service
public class RoomOpenService {
    @Resource
    RoomProjectMapper roomProjectMapper;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    SellConsumeMapper sellConsumeMapper;

    @Resource
    BillMapper billMapper;

    @Resource
    RoomOpenMapper roomOpenMapper;

    @Autowired
    RoomCleanService roomCleanService;

    @Autowired
    BillService billService;

    @Autowired
    TransferCommonService transferCommonService;

    @Autowired
    RoomOpenDetailService roomOpenDetailService;

    @Autowired
    ModelMapper modelMapper;

    @Autowired
    CommonService commonService;

    // 全闭房间
    @Transactional(rollbackFor = Exception.class)
    public boolean allClose(Operator operator, long roomId) {
        // The dictionary value for type 4670 must parse to 2 for a whole-room close; any other
        // number stops the call before anything is written, and a non-numeric value throws
        // NumberFormatException.
        String roomCloseCanOneHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4670L);
        if (Integer.parseInt(roomCloseCanOneHand) != 2) {
            throw new RuntimeException("门店不可直接关房");
        }
        // 获取该房间所有的开房记录
        List<RoomOpen> list = roomOpenMapper.findListByRoomId(operator.getUserId(), roomId);
        if (list.size() == 0) {
            throw new RuntimeException("房间中无开房数据,不可关房");
        }
        // The empty map is a throwaway: closing only needs the filtered room project list, not the
        // project details that getRoomProjectData also collects.
        List<RoomProject> roomProjectList = getRoomProjectData(operator.getUserId(), roomId, new HashMap<>());

        // The value for type 4400 is read as a number of minutes and handed to closeByRoomOpen,
        // which converts it to seconds to decide whether auto-added consumptions are refunded.
        int roomTime = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4400L));
        List<Map<String, Object>> transferList = new ArrayList<>();
        // Each record is closed in turn, and a failed update throws, so the transaction rolls back
        // the records already closed in this loop.
        for (RoomOpen roomOpen : list) {
            // 关闭某一条开房记录
            closeByRoomOpen(operator, transferList, roomOpen, roomId, roomTime,roomProjectList);
        }
        // 若房间已无开房记录,则生成清扫记录
        String roomOpenId = roomOpenMapper.findIdByRoomId(operator.getUserId(), roomId);

        // A cleaning record is created only when no open record remains for the room after the
        // closes above; the single-element list holds just this room.
        if (roomOpenId == null) {
            roomCleanService.createListInner(operator.getUserId(), new ArrayList<Long>() {
                {
                    add(roomId);
                }
            }, operator.getEmployeeId(), transferList);
        }
        // All change entries collected by the helpers and by the cleaning service are sent in one
        // batch under this operation tag.
        transferCommonService.insertList(transferList, "room_open:all_close");
        return true;
    }

    /**
     * Closes a room for a comma-style list of hand ids. Input is rejected when it is empty,
     * unparsable or has duplicates; for example "3,3" fails because the set size 1 differs from
     * the list size 2. The order of the setting checks matters: the bill-type check (2360) and the
     * room-feature check (4410) run before any write.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean close(Operator operator, String handIdsString, long roomId) {
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (StringUtils.isEmpty(handIdsString)) {
            throw new ValidationException("手牌ID不允许为空");
        }

        List<Long> handIds;
        try {
            handIds = commonService.arrStrToArrayList(handIdsString);
        } catch (Exception e) {
            throw new ValidationException("手牌ID不合法[handIds]");
        }
        if (handIds.size() == 0) {
            throw new ValidationException("手牌ID不允许为空[handIds]");
        }
        // Duplicate detection compares the list size with the size of a HashSet built from it.
        if (handIds.size() != new HashSet<>(handIds).size()) {
            throw new ValidationException("手牌ID不允许重复[handIds]");
        }
        // 查询开单方式
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // The bill-type value is compared as the string "2", while the 4410 value below is parsed
        // as an integer, so a value such as "02" would pass this check but match there.
        if (createBillType.equals("2")) {
            throw new RuntimeException("开单方式为房间,不允许退房");
        }
        // 房间功能是否启用
        String handNumberEnableRoomOpen = commonService.dictionaryFindByTypeId(operator.getUserId(), 4410L);
        if (Integer.parseInt(handNumberEnableRoomOpen) == 2) {
            throw new RuntimeException("手牌模式不启用退房功能");
        }

        // 获取开房自动添加的消费
        List<RoomProject> roomProjectList = getRoomProjectData(operator.getUserId(), roomId, new HashMap<>());
        String roomTimeStr = commonService.dictionaryFindByTypeId(operator.getUserId(), 4400L);

        List<Map<String, Object>> transferList = new ArrayList<>();
        // 是否可以开房1手牌关联房间,可以关闭同一台房间下的所有手牌
        String roomCloseCanOneHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4670L);
        // When setting 4670 is 2, every open record of the room is closed, not only those
        // belonging to the given hands. The given hands are then used only to find bills that
        // never had an open record here.
        if (Integer.parseInt(roomCloseCanOneHand) == 2) {
            // 获取该房间所有的开房记录
            List<RoomOpen> list = roomOpenMapper.findListByRoomId(operator.getUserId(), roomId);

            for (RoomOpen roomOpen : list) {
                // 关闭某一条开房记录
                closeByRoomOpen(operator, transferList, roomOpen, roomId, Integer.parseInt(roomTimeStr), roomProjectList);
            }

            // 获取手牌的服务单
            List<String> billList = billMapper.findServiceIdsByHandIds(operator.getUserId(), handIds);

            // 获取当前房间的账单id
            List<String> roomOpenBillIds = list.stream().map(RoomOpen::getBillId).collect(Collectors.toList());

            // 找出未开房的账单
            List<String> noRoomOpenBillIds = billList.stream().filter(item -> !roomOpenBillIds.contains(item)).collect(Collectors.toList());
            // 存在未开房的手牌时,检测是否允许关房
            if (noRoomOpenBillIds.size() > 0) {
                // Setting 4680 equal to 2 forbids closing hands whose bills were never opened in
                // this room; the check runs only when at least one such bill exists.
                String openHandCanClose = commonService.dictionaryFindByTypeId(operator.getUserId(), 4680L);
                if (Integer.parseInt(openHandCanClose) == 2) {
                    throw new RuntimeException("则未开房的手牌不可关房");
                }
            }
            // 未开过房
            for (String noRoomOpenBillId : noRoomOpenBillIds) {
                // Each bill without an open record still gets a record, created already closed, so
                // the room's history covers every hand that was closed.
                closeNoRoomOpen(operator, transferList, noRoomOpenBillId, roomId);
            }
        } else {
            // 则依次关闭
            for (long handId : handIds) {
                // Otherwise each hand is closed on its own, and the first failing hand aborts the
                // whole call through the transaction rollback.
                closeByHandId(operator, transferList, handId, roomId, Integer.parseInt(roomTimeStr),roomProjectList);
            }
        }

        // 若房间已无开房记录,则生成清扫记录
        String roomOpenId = roomOpenMapper.findIdByRoomId(operator.getUserId(), roomId);
        // Same rule as in allClose: the room gets a cleaning record only once it has no open
        // record left.
        if (roomOpenId == null) {
            roomCleanService.createListInner(operator.getUserId(), new ArrayList<Long>() {
                {
                    add(roomId);
                }
            }, operator.getEmployeeId(), transferList);
        }

        // The batch tag differs from allClose so the two operations can be told apart in the
        // transfer records.
        transferCommonService.insertList(transferList, "room_open:close");
        return true;
    }

    /**
     * 没有开房的账单单独关房
     */
    private void closeNoRoomOpen(Operator operator, List<Map<String, Object>> transferList, String billId, long roomId) {
        long now = Instant.now().getEpochSecond();
        // The record is built with status 20 and both open and close times set to the same moment,
        // with the operator as both opener and closer. No consumption refund is done for it,
        // because no auto-added consumption was recorded at open.
        RoomOpen roomOpenCreate = RoomOpen.builder()
                .id(commonService.getUniqueId(operator.getUserId()))
                .userId(operator.getUserId())
                .billId(billId)
                .roomId(roomId)
                .openTime(now)
                .closeTime(0L)
                .openEmployeeId(operator.getEmployeeId())
                .closeEmployeeId(0L)
                .status(20)
                .createdAt(now)
                .updatedAt(now)
                .closeTime(now)
                .closeEmployeeId(operator.getEmployeeId())
                .build();
        // A zero insert count is treated as failure and thrown, which rolls back the surrounding
        // transaction.
        int res = roomOpenMapper.insert(roomOpenCreate);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        // Entries for inserts carry the full record as both data and modifyData and leave
        // conditionData empty, unlike the update entries built in closeByRoomOpen.
        transferList.add(new HashMap<String, Object>() {
            {
                put("userId", operator.getUserId());
                put("type", "room_open:create");
                put("data", JsonUtil.objToStr(roomOpenCreate));
                put("modifyData", JsonUtil.objToStr(roomOpenCreate));
                put("conditionData", "");
            }
        });
    }

    /**
     * Resolves one hand to its service bill and then to that bill's open record in this room. If
     * there is no record, the bill gets a pre-closed record when setting 4680 allows it; otherwise
     * the record is closed and the refund logic runs.
     */
    private void closeByHandId(Operator operator, List<Map<String, Object>> transferList, long handId, long roomId, int roomTime,List<RoomProject> roomProjectList) {
        if (handId <= 0) {
            throw new RuntimeException("手牌号不允许为空");
        }

        // A hand with no service bill cannot be closed at all, whatever the settings say.
        Bill bill = billMapper.findServiceByHandId(operator.getUserId(), handId);
        if (bill == null) {
            throw new RuntimeException("该房间下没有账单,不允许操作");
        }

        RoomOpen roomOpen = roomOpenMapper.findOneByBillIdAndRoomId(operator.getUserId(), bill.getId(), roomId);
        // A missing record means this bill was never opened in this room, even if it is open in
        // another room.
        if (roomOpen == null) {
            // 未开房的手牌是否可关房
            String openHandCanClose = commonService.dictionaryFindByTypeId(operator.getUserId(), 4680L);
            if (Integer.parseInt(openHandCanClose) == 2) {
                throw new RuntimeException("则未开房的手牌不可关房");
            }
            closeNoRoomOpen(operator, transferList, bill.getId(), roomId);
        } else {
            closeByRoomOpen(operator, transferList, roomOpen, roomId, roomTime,roomProjectList);
        }
    }

    /**
     * Marks one open record closed and then refunds part of the auto-added consumptions when the
     * room was closed before the configured time. The refund removes or reduces the bill's unpaid
     * consumptions for this room, project by project, up to the quantity the room adds at open. It
     * also records what was refunded through roomOpenDetailService with flag 20.
     */
    private void closeByRoomOpen(Operator operator, List<Map<String, Object>> transferList, RoomOpen roomOpen, long roomId, int roomTime,List<RoomProject> roomProjectList) {
        long now = Instant.now().getEpochSecond();

        if (operator.getEmployeeId() <= 0) {
            throw new RuntimeException("操作人ID不允许为空");
        }

        // The mapper receives the record id, status 10 and status 20, plus the closing employee
        // and time; a zero row count aborts the whole operation.
        int roomOpenRes = roomOpenMapper.updateStatusByIdAndCloseEmployeeId(roomOpen.getId(), 10, 20, operator.getEmployeeId(), now);
        if (roomOpenRes == 0) {
            throw new RuntimeException("操作失败");
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "room_open:update");
        // conditionData is serialized before the record is changed, so it holds the state before
        // the close, while data below holds the state after it.
        transferMap.put("conditionData", JsonUtil.objToStr(roomOpen));
        roomOpen.setStatus(20);
        roomOpen.setCloseTime(now);
        roomOpen.setUpdatedAt(now);
        roomOpen.setCloseEmployeeId(operator.getEmployeeId());
        transferMap.put("data", JsonUtil.objToStr(roomOpen));
        // modifyData lists only the columns changed by the close, keyed by their column names.
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("status", roomOpen.getStatus());
                put("close_time", roomOpen.getCloseTime());
                put("close_employee_id", roomOpen.getCloseEmployeeId());
                put("updated_at", roomOpen.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // roomTime is in minutes. For example, 30 becomes 1800 seconds; a record opened 1000
        // seconds ago then falls under the limit and gets a refund. A roomTime of zero or less
        // leaves the limit at 0, so any non-negative elapsed time returns early and nothing is
        // refunded.
        long roomCloseTime = 0L;
        if (roomTime > 0) {
            roomCloseTime = roomTime * 60L;
        }
        long time = now - roomOpen.getOpenTime();
        // 若开房时长达到配置时长,则不需要退回开房消费
        if (time >= roomCloseTime) {
            return;
        }
        // 开始退回真实消费数量
        if (roomProjectList == null || roomProjectList.size() <= 0) {
            // Nothing can be refunded when the room has no valid auto-added projects.
            return;
        }
        // Only unpaid consumptions of this bill are considered, and only those tied to this room
        // are kept, grouped by project id.
        List<Consume> consumeList = consumeMapper.findListNotPayByBillId(operator.getUserId(), roomOpen.getBillId());
        Map<Long, List<Consume>> consumeMap = consumeList.stream().filter(item -> item.getRoomId() == roomId).collect(Collectors.groupingBy(Consume::getProjectId));
        if (consumeMap.size() == 0) {
            return;
        }
        List<Consume> consumes = new ArrayList<>();
        // quantity starts at each room project's configured amount and shrinks as consumptions are
        // refunded against it. Once it reaches zero or less, the remaining consumptions of that
        // project are skipped.
        for (RoomProject roomProject : roomProjectList) {
            if (!consumeMap.containsKey(roomProject.getProjectId())) {
                continue;
            }
            String quantity = roomProject.getQuantity();
            for (Consume consume : consumeMap.get(roomProject.getProjectId())) {
                if (Double.parseDouble(quantity) <= 0) {
                    continue;
                }
                // 若消费数量小于剩余可退回的时候使用
                if (Double.parseDouble(consume.getQuantity()) <= Double.parseDouble(quantity)) {
                    // A consumption that fits entirely within the remaining amount is deleted
                    // through billService. Its entries are added to the shared list, and its full
                    // quantity is recorded as refunded.
                    transferList.addAll(billService.deleteConsumeInner(operator, consume.getId(), consume.getBillId(), 1, false, false));
                    consumes.add(Consume.builder().id(consume.getId()).projectId(consume.getProjectId()).quantity(consume.getQuantity()).build());
                    // The remaining amount is cut to one decimal, rounding down. For example,
                    // "2.0" minus a consumption of "1.0" leaves "1.0".
                    quantity = new BigDecimal(quantity).subtract(new BigDecimal(consume.getQuantity())).setScale(1, RoundingMode.DOWN).toString();
                } else {
                    // 消费数量大于剩余可退回数量,则只扣减剩余数量
                    consumes.add(Consume.builder().id(consume.getId()).projectId(consume.getProjectId()).quantity(quantity).build());
                    // A larger consumption is reduced by the remaining amount instead. For
                    // example, with "1.0" left and a consumption of "1.5", it is updated to "0.5"
                    // and "1.0" is recorded as refunded.
                    String consumeQuantity = new BigDecimal(consume.getQuantity()).subtract(new BigDecimal(quantity)).setScale(1, RoundingMode.DOWN).toString();
                    // 更新消费数量
                    Map<String, Object> consumeRequestMap = new HashMap<>();
                    consumeRequestMap.put("quantity", consumeQuantity);
                    consumeRequestMap.put("service_type", consume.getServiceType());
                    consumeRequestMap.put("project_id", consume.getProjectId());
                    consumeRequestMap.put("clock_type", consume.getClockType());
                    consumeRequestMap.put("service_begin", "");
                    consumeRequestMap.put("room_id", consume.getRoomId());
                    // 获取消费的关联业绩
                    SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consume.getId());
                    // The update request keeps the consumption's project, service type, clock type
                    // and room, and carries over the seller from its default sell link, using 0
                    // when it has none. It passes an empty works list.
                    BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                            .consumeId(consume.getId())
                            .consume(JsonUtil.objToStr(consumeRequestMap))
                            .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                            .works("[]")
                            .build();
                    // The checks and the transfer insert inside updateConsumeInner are switched
                    // off; its entries are returned and added to this operation's list instead.
                    UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                            .userId(operator.getUserId())
                            .operatorEmployeeId(operator.getEmployeeId())
                            .request(billUpdateConsumeRequest)
                            .canCheckServiceBegin(false)
                            .canCheckTask(false)
                            .canTransferInsert(false)
                            .build();
                    transferList.addAll(billService.updateConsumeInner(updateConsumeDto));
                    // After a partial reduction nothing is left to refund, so later consumptions
                    // of the same project are skipped by the check at the top of the loop.
                    quantity = "0.0";
                }
            }
        }

        // Refund details are written only when something was actually deleted or reduced.
        if (consumes.size() > 0) {
            roomOpenDetailService.createList(operator.getUserId(), roomOpen.getId(), consumes, 20, transferList);
        }
    }

    /**
     * Returns an empty list instead of throwing when the bill type is "2" or when setting 4410 is
     * 2, so callers see no records rather than an error.
     */
    public List<RoomOpenDto> list(long userId) {
        // 开单方式为房间,不允许开房
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (createBillType.equals("2")) {
            return new ArrayList<>();
        }
        // 开房功能是否启用
        String roomOpenConfig = commonService.dictionaryFindByTypeId(userId, 4410L);
        if (Integer.parseInt(roomOpenConfig) == 2) {
            return new ArrayList<>();
        }
        // Each open record returned by the mapper is copied field by field into a RoomOpenDto
        // through ModelMapper.
        return roomOpenMapper.findListByUserId(userId).stream()
                .map(item -> modelMapper.map(item, RoomOpenDto.class))
                .collect(Collectors.toList());
    }

    /**
     * Lists the hands whose bills have open records in the given room, as maps with hand_id and a
     * hand number left-padded with zeros to three characters.
     */
    public List<Map<String, Object>> handNumber(long userId, long roomId) {
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        // distinct removes repeated bill ids before the bill lookup.
        List<String> billIds = roomOpenMapper.findBillIdListByUserIdAndRoomId(userId, roomId).stream()
                .distinct().collect(Collectors.toList());
        if (billIds.size() == 0) {
            return new ArrayList<>();
        }
        // A hand shared by several of these bills appears only once.
        List<Long> handIds = billMapper.findServiceByIds(userId, billIds).stream()
                .map(Bill::getHandId)
                .distinct()
                .collect(Collectors.toList());

        if (handIds.size() == 0) {
            return new ArrayList<>();
        }
        return commonService.findHandNumberDtoListByHandIds(userId, handIds, "获取手牌数据失败").stream()
                .map(item -> new HashMap<String, Object>() {
                    {
                        put("hand_id", item.getId());
                        // Padding affects only short numbers: "7" becomes "007", while "1234" is
                        // left unchanged.
                        put("hand_number", StringUtils.leftPad(item.getNumber(), 3, "0"));
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Opens a room for each given hand. It checks the input, the room, and settings 2360 and 4410
     * first. It then collects the room's auto-added projects once and reuses them for every hand.
     * When canDevice is true, hands without a bill are also subject to setting 4640.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean open(Operator operator, long roomId, String handIdsString, boolean canDevice) throws Exception {
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (StringUtils.isEmpty(handIdsString)) {
            throw new ValidationException("手牌不允许为空");
        }
        List<Long> handIds;
        try {
            handIds = commonService.arrStrToArrayList(handIdsString);
        } catch (Exception e) {
            throw new ValidationException("手牌ID不合法[handIds]");
        }
        if (handIds.size() == 0) {
            throw new ValidationException("手牌ID不允许为空[handIds]");
        }

        // The duplicate check runs before the room lookup so a bad list fails without any database
        // reads.
        if (handIds.size() != new HashSet<>(handIds).size()) {
            throw new ValidationException("手牌ID不允许重复[handIds]");
        }
        // 开房前置条件
        // 查询开单方式
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // 检测房间是否存在且正常
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), roomId, "当前房间不存在");
        // The room existence check runs before this setting check, so a missing room is reported
        // even when the bill type would also forbid opening.
        if (createBillType.equals("2")) {
            throw new RuntimeException("开单方式为房间,不允许开房");
        }
        // 房间功能是否启用
        String handNumberEnableRoomOpen = commonService.dictionaryFindByTypeId(operator.getUserId(), 4410L);
        if (Integer.parseInt(handNumberEnableRoomOpen) == 2) {
            throw new RuntimeException("手牌模式不启用开房功能");
        }
        Map<Long, ProjectDto> projectDtoMap = new HashMap<>();

        // projectDtoMap is filled by getRoomProjectData and later supplies the project details
        // each auto-added consumption needs.
        List<RoomProject> roomProjectList = getRoomProjectData(operator.getUserId(), roomId, projectDtoMap);
        List<Map<String, Object>> transferList = new ArrayList<>();

        // billIds is shared across all hands in this call, collecting every bill opened so far so
        // that group handling in later hands skips them.
        List<String> billIds = new ArrayList<>();
        // 依次为每个手牌开房
        for (long handId : handIds) {
            // Hands are processed in list order, and each one may also open group members that are
            // not in the list.
            openByHandId(operator, roomProjectList, transferList, projectDtoMap, roomInnerDto, handId, canDevice,handIds,billIds);
        }
        // One batch holds the entries for every hand, including bill creation, consumptions and
        // open records.
        transferCommonService.insertList(transferList, "room_open:open");
        return true;
    }

    // 获取开房自动添加的商品
    public List<RoomProject> getRoomProjectData(long userId, long roomId, Map<Long, ProjectDto> projectDtoMap) {

        // Returns the room's project links whose projects have status 10 and are normal goods,
        // keeping only those with a positive quantity. It also fills projectDtoMap with those
        // projects keyed by id. When the room has no links, or none of the linked projects pass
        // the filter, an empty list is returned and the map is left unchanged.
        List<RoomProject> roomProjectList = roomProjectMapper.findListByRoomId(userId, roomId);

        if (roomProjectList.size() == 0) {
            return roomProjectList;
        }

        List<Long> projectIds = roomProjectList
                .stream()
                .map(RoomProject::getProjectId)
                .collect(Collectors.toList());

        // The lookup is given an error message, which commonService uses when products are
        // missing.
        List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(userId, projectIds, "商品不存在");
        List<ProjectDto> projectDtoNormalList = projectDtoList.stream()
                .filter(item -> item.getStatus() == 10 && item.getIsNormalGoods() == 1)
                .collect(Collectors.toList());
        if (projectDtoNormalList.size() == 0) {
            return new ArrayList<>();
        }
        // 检测关联的商品是不是都需要房间
        List<ProjectDto> projectDtoListNotNeedRoom = projectDtoList.stream().filter(item -> item.getNeedRoom() == 1).collect(Collectors.toList());
        if (projectDtoListNotNeedRoom.size() > 0) {
            throw new RuntimeException("开房自动添加的消费只能是需要房间的商品");
        }

        // Only the filtered projects go into the map, so the final filter keeps exactly the links
        // backed by a project that passed.
        projectDtoMap.putAll(projectDtoNormalList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity())));

        // A quantity of "0" or a negative value drops the link; a non-numeric quantity throws
        // NumberFormatException.
        return roomProjectList.stream().filter(item -> projectDtoMap.containsKey(item.getProjectId())).filter(item -> Double.parseDouble(item.getQuantity()) > 0).collect(Collectors.toList());
    }

    /**
     * 将账单下开房中的记录状态更新为30
     */
    public void updateStatusForBill(long userId, String billId, List<Map<String, Object>> transferList) {
        // Every open record of the bill is moved to status 30, and a bill with no records is a
        // no-op. The caller supplies the transfer list and is responsible for sending it.
        List<RoomOpen> roomOpenList = roomOpenMapper.findListByBillId(userId, billId);
        if (roomOpenList.size() == 0) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        for (RoomOpen roomOpen : roomOpenList) {
            // The mapper is given status 10 and status 30; a zero row count throws, so one record
            // that cannot be updated fails the whole batch.
            int roomOpenRes = roomOpenMapper.updateStatusById(roomOpen.getId(), 10, 30, now);
            if (roomOpenRes == 0) {
                throw new RuntimeException("操作失败");
            }

            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "room_open:update");
            // As in closeByRoomOpen, the pre-change state goes into conditionData before the
            // status and time are changed.
            transferMap.put("conditionData", JsonUtil.objToStr(roomOpen));
            roomOpen.setStatus(30);
            roomOpen.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(roomOpen));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("status", roomOpen.getStatus());
                    put("updated_at", roomOpen.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
    }

    /**
     * Opens the room for one hand and optionally for the rest of its group. It finds or creates
     * the hand's bill and adds the room's auto-added consumptions to the relevant hands. Then it
     * inserts all new open records at once and records which consumptions belong to which record.
     * It ends by calling billService.createBillAfter with the shared list.
     */
    private void openByHandId(Operator operator, List<RoomProject> roomProjectList, List<Map<String, Object>> transferList, Map<Long, ProjectDto> projectDtoMap, RoomInnerDto roomDto, long handId, boolean canDevice, List<Long> handIds, List<String> billIds) throws Exception {
        if (handId <= 0) {
            throw new RuntimeException("手牌号不允许为空");
        }
        // 检测手牌是否存在
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), handId, "手牌不存在");

        // 开房的手牌号
        String handNumber = handNumberDto.getNumber();

        long now = Instant.now().getEpochSecond();

        // roomOpenList gathers the records to insert for group members first, then for this hand.
        // handIdsByGroup and groupHandMap track the group members added here.
        List<RoomOpen> roomOpenList = new ArrayList<>();
        // 同组的手牌
        List<Long> handIdsByGroup = new ArrayList<>();
        // 分组手牌关联账单
        Map<Long, Bill> groupHandMap = new HashMap<>();

        // 获取账单
        Bill bill = billMapper.findServiceByHandId(operator.getUserId(), handId);
        if (bill == null) {
            // Setting 4640 is consulted only when canDevice is true and the hand has no bill;
            // otherwise a hand without a bill always gets a new bill created here.
            if (canDevice) {
                String deviceFreeRoomOpen = commonService.dictionaryFindByTypeId(operator.getUserId(), 4640L);
                // 空手牌是否可以开房
                if (Integer.parseInt(deviceFreeRoomOpen) == 2) {
                    throw new RuntimeException("上钟器空手牌不可以开房");
                }
            }
            // 该手牌未开单直接开房,则需要给他生成一个账单
            bill = billService.createBill(operator.getUserId(), handId, null, operator.getEmployeeId(), 10, transferList, "", true);
        } else {
            // 检测是否已开过房
            String roomUseId = roomOpenMapper.findIdByBillIdAndRoomId(operator.getUserId(), bill.getId(), roomDto.getId());
            // Only a hand that already had a bill can already be open in this room, so the
            // duplicate-open check is skipped for newly created bills.
            if (roomUseId != null) {
                throw new RuntimeException("您的手牌:" + handNumber + " 已开房，请勿重复操作");
            }
            // When setting 4650 is 1, the other bills in the same batch are opened too. Bills
            // already opened in this call, and bills of hands that the caller listed, are excluded
            // because those hands get their own loop iteration.
            String roomOpenGroupHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4650L);
            // 开房后是否配置以组手牌开房
            if (Integer.parseInt(roomOpenGroupHand) == 1) {
                // 获取同一个组的手牌
                List<Bill> billList = billMapper.findHandIdByBatchId(bill.getUserId(), bill.getBatchId());
                // 取出未开房的手牌
                Map<String, Long> groupHandMapAll = billList.stream()
                        .filter(item -> !billIds.contains(item.getId()))
                        .filter(item -> !handIds.contains(item.getHandId()))
                        .collect(Collectors.toMap(Bill::getId, Bill::getHandId));

                Map<String, Bill> billMap = billList.stream().collect(Collectors.toMap(Bill::getId, Function.identity()));
                // Each remaining group bill is checked against the database and skipped if it is
                // already open in this room; otherwise a status 10 record is queued for it.
                for (Map.Entry<String, Long> entry : groupHandMapAll.entrySet()) {
                    String billIdByGroup = entry.getKey();
                    long handIdByGroup = entry.getValue();

                    // 检测是否已开过房
                    if (billIds.contains(billIdByGroup)) {
                        continue;
                    }
                    String roomUseIdByGroup = roomOpenMapper.findIdByBillIdAndRoomId(operator.getUserId(), billIdByGroup, roomDto.getId());
                    if (roomUseIdByGroup != null) {
                        continue;
                    }

                    RoomOpen roomOpenCreate = RoomOpen.builder().id(commonService.getUniqueId(operator.getUserId()))
                            .userId(operator.getUserId())
                            .billId(billIdByGroup)
                            .roomId(roomDto.getId())
                            .openTime(now)
                            .closeTime(0L)
                            .openEmployeeId(operator.getEmployeeId())
                            .closeEmployeeId(0L)
                            .status(10)
                            .createdAt(now)
                            .updatedAt(now)
                            .build();
                    roomOpenList.add(roomOpenCreate);
                    handIdsByGroup.add(handIdByGroup);
                    billIds.add(billIdByGroup);
                    // groupHandMap lets the consumption step below charge a group hand to its own
                    // bill instead of the current hand's bill.
                    groupHandMap.put(handIdByGroup, billMap.get(billIdByGroup));
                }
            }
        }

        // finalBill is an effectively final copy of bill, so the lambdas and anonymous classes
        // below can use it.
        Bill finalBill = bill;
        Map<String, List<Consume>> consumeMap = new HashMap<>();
        // 则要开始新增开房自动添加的消费
        if (roomProjectList != null && roomProjectList.size() > 0) {
            // The store and operator ids are checked only when consumptions will actually be
            // created.
            if (operator.getUserId() <= 0) {
                throw new RuntimeException("门店ID不允许为空");
            }
            if (operator.getEmployeeId() <= 0) {
                throw new RuntimeException("操作人ID不允许为空");
            }
            // 支持一组手牌
            Set<Long> handIdsAddConsume = new HashSet<Long>() {
                {
                    add(handId);
                }
            };
            // 开房后是否以组手牌添加消费
            String roomOpenCreateConsumeHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4660L);
            // Group hands receive auto-added consumptions only when setting 4660 is 2; otherwise
            // only the current hand does, even if group records were opened.
            if (Integer.parseInt(roomOpenCreateConsumeHand) == 2) {
                // 若存在同组手牌,则可直接关联其他手牌
                if (handIdsByGroup.size() > 0) {
                    handIdsAddConsume.addAll(handIdsByGroup);
                }
            }

            List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = new ArrayList<>();
            // One consumption is built for each pair of project and hand. For example, two
            // projects with the hand and one group hand give four consumptions, each with quantity
            // going from "0.0" to the configured amount.
            Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(operator.getUserId(), handIdsAddConsume, "获取手牌数据失败");
            for (RoomProject item : roomProjectList) {
                // 获取商品
                ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
                // 以关联的手牌创建消费
                for (long handIdAddConsume : handIdsAddConsume) {
                    // 构建每一个消费
                    ConsumeAssembleInnerDto consumeAssembleInnerDto = ConsumeAssembleInnerDto.builder()
                            .billId(finalBill.getId())
                            .userId(operator.getUserId())
                            .projectId(item.getProjectId())
                            .serviceType(10)
                            .quantity(item.getQuantity())
                            .serviceBegin(now)
                            .serviceTime(projectDto.getServiceTime())
                            .allowDiscount(projectDto.getAllowDiscount())
                            .isNormalGoods(projectDto.getIsNormalGoods())
                            .projectType(projectDto.getType())
                            .callServe(projectDto.getCallServe())
                            .roomId(roomDto.getId())
                            .roomName(roomDto.getName())
                            .roomNumber(roomDto.getNumber())
                            .needRoom(projectDto.getNeedRoom())
                            .handId(handIdAddConsume)
                            .handNumber(handNumberDtoMap.get(handIdAddConsume).getNumber())
                            .beforeQuantity("0.0")
                            .afterQuantity(item.getQuantity())
                            .billCreatedAt(finalBill.getCreatedAt())
                            .billEmployeeId(finalBill.getEmployeeId())
                            .operateType(10)
                            .operator(operator.getEmployeeId())
                            .projectName(projectDto.getName())
                            .build();
                    // By default each consumption is charged to the current hand's bill; for a
                    // group hand the bill id, creation time and employee are replaced with those
                    // of that hand's own bill.
                    if (groupHandMap.containsKey(handIdAddConsume)) {
                        // 同组手牌使用其自身的账单
                        Bill billByGroup = groupHandMap.get(handIdAddConsume);
                        consumeAssembleInnerDto.setBillId(billByGroup.getId());
                        consumeAssembleInnerDto.setBillCreatedAt(billByGroup.getCreatedAt());
                        consumeAssembleInnerDto.setBillEmployeeId(billByGroup.getEmployeeId());
                    }
                    consumeAssembleInnerDtoList.add(consumeAssembleInnerDto);
                }
            }

            // The inserted consumptions are grouped by bill id, so each open record below can find
            // the consumptions made for its bill.
            consumeMap = billService.consumeInsertList(operator.getEmployeeId(), consumeAssembleInnerDtoList, transferList).stream().collect(Collectors.groupingBy(Consume::getBillId));

        }
        // 生成开房记录
        RoomOpen roomOpenCreate = RoomOpen.builder()
                .id(commonService.getUniqueId(operator.getUserId()))
                .userId(operator.getUserId())
                .billId(finalBill.getId())
                .roomId(roomDto.getId())
                .openTime(now)
                .closeTime(0L)
                .openEmployeeId(operator.getEmployeeId())
                .closeEmployeeId(0L)
                .status(10)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // This hand's record is added last and its bill joins billIds, so later hands in the same
        // call treat it as already opened.
        roomOpenList.add(roomOpenCreate);
        billIds.add(finalBill.getId());
        // All queued records are written in one insert, and a zero count aborts the call.
        int roomOpenRes = roomOpenMapper.insertList(roomOpenList);
        if (roomOpenRes == 0) {
            throw new RuntimeException("开房失败");
        }
        for (RoomOpen roomOpen : roomOpenList) {
            transferList.add(new HashMap<String, Object>() {
                {
                    put("userId", operator.getUserId());
                    put("type", "room_open:create");
                    put("data", JsonUtil.objToStr(roomOpen));
                    put("modifyData", JsonUtil.objToStr(roomOpen));
                    put("conditionData", "");
                }
            });
        }
        // Detail rows with flag 10 link each record to the consumptions created for its bill.
        // closeByRoomOpen refunds against these, and writes its own rows with flag 20. Records
        // whose bill received no consumptions, such as group bills when setting 4660 is not 2, get
        // no detail rows.
        if (consumeMap.size() > 0) {
            for (RoomOpen roomOpen : roomOpenList) {
                if (!consumeMap.containsKey(roomOpen.getBillId())) {
                    continue;
                }
                // 记录开房添加的消费,关房退回时使用
                roomOpenDetailService.createList(operator.getUserId(), roomOpen.getId(), consumeMap.get(roomOpen.getBillId()), 10, transferList);
            }
        }
        // 开单后续处理
        billService.createBillAfter(operator.getUserId(), transferList);
    }
}
