/*
 * Creates room-cleaning records and sets rooms to work status 20. Each database change and each
 * basic-module change is recorded as an entry in a transfer list owned by the caller. createForPay
 * decides after checkout which consumed rooms need cleaning. createList filters ids and checks
 * dictionary switches. Both lead to createListInner, which updates each room's status and calls
 * createInner. createInner finishes any clean record already open for the room, then inserts a new
 * one numbered within the business date.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.RoomCleanMapper;
import cn.ku52.taishan.finance.mapper.RoomOpenMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.RoomClean;
import cn.ku52.taishan.finance.model.RoomOpen;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoomCleanService {

    @Autowired
    BasicClient basicClient;
    @Autowired
    CommonService commonService;

    @Resource
    RoomOpenMapper roomOpenMapper;
    @Resource
    RoomCleanMapper roomCleanMapper;

    /**
     * 结算操作
     */
    public void createForPay(long userId, List<Consume> consumeList,
                             long employeeId, List<Map<String, Object>> transferList
    ) {
        // Nothing is created when there are no consumes.
        if (consumeList == null || consumeList.size() == 0) {
            return;
        }
        String dictionary = commonService.dictionaryFindByTypeId(userId, 2370L);
        // Dictionary type 2370 must equal 2, otherwise checkout triggers no cleaning.
        if (Integer.parseInt(dictionary) != 2) {
            return;
        }

        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2360L);
        String handNumberEnableRoomOpen = commonService.dictionaryFindByTypeId(userId, 4410L);
        // When dictionary 2360 is "1" and 4410 is 1, each room is checked individually. Otherwise
        // every distinct positive room id gets a clean record. Unlike createList, this method
        // itself reads neither dictionary 4420 nor 4140 on either path.
        if (dictionaryRes.equals("1") && Integer.parseInt(handNumberEnableRoomOpen) == 1) {
            // This list holds rooms already given a clean record, so several consumes in one room
            // produce only one record.
            List<Long> roomIds = new ArrayList<>();

            for (Consume consume : consumeList) {
                // A room id of zero or less means the consume has no room.
                if (consume.getRoomId() <= 0 || roomIds.contains(consume.getRoomId())) {
                    continue;
                }
                RoomOpen roomOpen = roomOpenMapper.findLastOneByBillIdAndRoomId(userId, consume.getBillId(), consume.getRoomId());
                // With no open record for this bill and room, the room is cleaned unconditionally.
                if (roomOpen == null) {
                    // 找不到开台记录
                    this.createListInner(userId, new ArrayList<Long>() {{
                        add(consume.getRoomId());
                    }}, employeeId, transferList);
                    roomIds.add(consume.getRoomId());
                    continue;
                }

                // 是否需要清洁
                RoomClean roomClean = roomCleanMapper.findFinishOneByRoomId(userId, consume.getRoomId(), roomOpen.getCloseTime());
                // If no finished clean record is found for the room using the open record's close
                // time, the room is also cleaned.
                if (roomClean == null) {
                    // 找不到已完成的清洁记录
                    this.createListInner(userId, new ArrayList<Long>() {{
                        add(consume.getRoomId());
                    }}, employeeId, transferList);
                    roomIds.add(consume.getRoomId());
                    continue;
                }

                // 查找在清洁后，消费的项目
                List<Consume> consumeAfter = consumeList.stream()
                        .filter(item -> item.getRoomId() == consume.getRoomId())
                        .filter(item -> item.getCreatedAt() > roomClean.getCleanAt())
                        .collect(Collectors.toList());

                if (consumeAfter.size() > 0) {
                    this.createListInner(userId, new ArrayList<Long>() {{
                        add(consume.getRoomId());
                    }}, employeeId, transferList);
                    roomIds.add(consume.getRoomId());
                }
            }
        } else {
            this.createListInner(
                    userId,
                    consumeList.stream().map(Consume::getRoomId).filter(item -> item > 0).distinct().collect(Collectors.toList()),
                    employeeId,
                    transferList
            );
        }
    }

    /**
     * 批量创建清洁记录，并更新房间状态
     */
    public void createList(long userId, Collection<Long> roomIdList,
                           long employeeId, List<Map<String, Object>> transferList,
                           boolean checkTransferConfig) {
        // A null or empty collection does nothing.
        if (roomIdList == null || roomIdList.size() == 0) {
            return;
        }

        // Ids of zero or less are dropped and duplicates removed, so [3, 0, 3, 5] becomes [3, 5].
        // If none remain, the method returns.
        List<Long> roomIds = roomIdList.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (roomIds.size() == 0) {
            return;
        }

        String dictionaryClean = commonService.dictionaryFindByTypeId(userId, 4420L);
        // The cleaning switch, dictionary type 4420, must be 1.
        if (Integer.parseInt(dictionaryClean) != 1) {
            return;
        }

        // 是否传递
        if (checkTransferConfig) {
            // When checkTransferConfig is true, dictionary type 4140 must also be 1 before
            // anything is created.
            String dictionaryResult = commonService.dictionaryFindByTypeId(userId, 4140L);
            if (Integer.parseInt(dictionaryResult) != 1) {
                return;
            }
        }

        this.createListInner(userId, roomIds, employeeId, transferList);
    }

    public void createListInner(
            long userId, List<Long> roomIds,
            long employeeId, List<Map<String, Object>> transferList) {
        // No dictionary switch is read here, so callers decide beforehand whether cleaning
        // applies.
        if (roomIds == null || roomIds.size() == 0) {
            return;
        }

        // Each id must resolve to a room in this map, because roomDto is dereferenced without a
        // null check.
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findNormalRoomDtoMapByIds(userId, roomIds, "获取房间数据失败");
        for (Long roomId : roomIds) {
            RoomInnerDto roomDto = roomDtoMap.get(roomId);

            // The status update is sent only when the room is not already at 20. A non-empty
            // response map from the basic module is appended as its own transfer entry.
            if (roomDto.getWorkStatus() != 20) {
                JsonResult<Map<String, Object>> roomUpdateRes = basicClient.roomUpdateWorkStatusById(userId, roomId, 20);
                if (!roomUpdateRes.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + roomUpdateRes.getMessage());
                }

                if (roomUpdateRes.getData() != null && roomUpdateRes.getData().size() != 0) {
                    transferList.add(roomUpdateRes.getData());
                }
            }

            // A clean record is created even when the room already had status 20.
            this.createInner(userId, roomId, employeeId, transferList);
        }
    }

    public void create(long userId, long roomId, long employeeId, List<Map<String, Object>> transferList) {
        // 清洁开关
        String dictionaryClean = commonService.dictionaryFindByTypeId(userId, 4420L);
        // Only the 4420 switch is checked here; the room id is used exactly as given.
        if (Integer.parseInt(dictionaryClean) != 1) {
            return;
        }
        this.createInner(userId, roomId, employeeId, transferList);
    }

    private void createInner(long userId, long roomId, long employeeId, List<Map<String, Object>> transferList) {
        long now = Instant.now().getEpochSecond();

        // Any clean record found for the room is finished first. That way, each call leaves one
        // new record with status 10 for the room.
        RoomClean roomCleanExists = roomCleanMapper.findOneByRoomId(userId, roomId);
        if (roomCleanExists != null) {
            // 结束已有的清洁记录
            int roomCleanRes = roomCleanMapper.finishById(
                    roomCleanExists.getUserId(),
                    roomCleanExists.getId(),
                    employeeId,
                    now
            );
            if (roomCleanRes == 0) {
                throw new RuntimeException("操作失败");
            }

            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "room_clean:update");
            // conditionData is serialized before the local copy is changed, so it holds the old
            // row.
            transferMap.put("conditionData", JsonUtil.objToStr(roomCleanExists));

            // The local copy is set to match what finishById wrote: status 20, the finishing
            // employee and the current time.
            roomCleanExists.setStatus(20);
            roomCleanExists.setCleanEmployeeId(employeeId);
            roomCleanExists.setCleanAt(now);
            roomCleanExists.setUpdatedAt(now);

            transferMap.put("data", JsonUtil.objToStr(roomCleanExists));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("status", roomCleanExists.getStatus());
                put("clean_employee_id", roomCleanExists.getCleanEmployeeId());
                put("clean_at", roomCleanExists.getCleanAt());
                put("updated_at", roomCleanExists.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        String businessDate = commonService.getBusinessDate(userId);
        // num is one more than the count for the business date. For example, four records already
        // that day give num 5.
        long num = roomCleanMapper.count(userId, businessDate);

        // 创建新的清洁记录
        RoomClean roomClean = RoomClean.builder()
                .userId(userId)
                .date(businessDate)
                .num(num + 1)
                .roomId(roomId)
                .status(10)
                .createEmployeeId(employeeId)
                .createdAt(now)
                .updatedAt(now)
                .build();

        int roomCleanRes = roomCleanMapper.insert(roomClean);
        // If the insert affects zero rows, it throws before the create entry is added.
        if (roomCleanRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // The create entry carries the new record in both data and modifyData, with an empty
        // conditionData.
        transferList.add(new HashMap<String, Object>() {{
            put("userId", userId);
            put("type", "room_clean:create");
            put("data", JsonUtil.objToStr(roomClean));
            put("modifyData", JsonUtil.objToStr(roomClean));
            put("conditionData", "");
        }});
    }

}
