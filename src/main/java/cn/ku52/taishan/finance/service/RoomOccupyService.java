/*
 * Records and cancels room occupancies as change records. create inserts one status-10 row and
 * returns a TransferDto. cancelByRoomIds moves all status-10 rows of the given rooms to status 20
 * in one transaction and returns one map per row, with the keys userId, type, data, modifyData and
 * conditionData. findNormalByRoomId reads the status-10 row as a DTO, and lockKey builds a
 * per-user key string.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.RoomOccupyDto;
import cn.ku52.taishan.finance.mapper.RoomOccupyMapper;
import cn.ku52.taishan.finance.model.RoomOccupy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoomOccupyService {
    @Resource
    RoomOccupyMapper roomOccupyMapper;
    @Autowired
    ModelMapper modelMapper;

    public TransferDto create(Operator operator, long roomId) {
        // Epoch seconds; the same value fills createdAt and updatedAt, so a new row starts with
        // both equal.
        long now = Instant.now().getEpochSecond();
        // status 10: normal occupancy
        RoomOccupy roomOccupy = RoomOccupy.builder()
                .userId(operator.getUserId())
                .roomId(roomId)
                .employeeId(operator.getEmployeeId())
                .status(10)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int roomOccupyInsertRes = roomOccupyMapper.insert(roomOccupy);
        // The mapper reports the affected row count; 0 means nothing was stored, and the call
        // fails with an unchecked exception.
        if (roomOccupyInsertRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // Both data and modifyData hold the full new row, and conditionData is empty because a
        // created row has no earlier state to match.
        return TransferDto.builder()
                .userId(roomOccupy.getUserId())
                .type("room_occupy:create")
                .data(JsonUtil.objToStr(roomOccupy))
                .modifyData(JsonUtil.objToStr(roomOccupy))
                .conditionData("")
                .build();
    }

    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, Object>> cancelByRoomIds(long userId, List<Long> roomIds) {
        List<RoomOccupy> roomOccupyList = roomOccupyMapper.findNormalListByRoomIds(userId, roomIds);
        // When no status-10 row exists for these rooms, the method returns an empty list and runs
        // no update.
        if (roomOccupyList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        // move normal (10) occupancies to cancelled (20)
        int res = roomOccupyMapper.updateStatusByIds(
                userId,
                roomOccupyList.stream().map(RoomOccupy::getId).collect(Collectors.toList()),
                10,
                20,
                now
        );
        // Every found row must be updated; e.g. 3 rows found but 2 updated (one left status 10
        // meanwhile) throws, and rollbackFor = Exception.class undoes those 2 updates.
        if (res != roomOccupyList.size()) {
            throw new RuntimeException("操作失败");
        }
        for (RoomOccupy roomOccupy : roomOccupyList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", roomOccupy.getUserId());
            transferMap.put("type", "room_occupy:update");
            // Serialized before the status change below, so conditionData keeps the row as read
            // (status 10) while data gets status 20 and the new time.
            transferMap.put("conditionData", JsonUtil.objToStr(roomOccupy));
            roomOccupy.setStatus(20);
            roomOccupy.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(roomOccupy));
            // modifyData names only the two columns the update changed, using the column-style key
            // updated_at.
            Map<String, Object> modifyData = new HashMap<String, Object>(){{
                this.put("status", roomOccupy.getStatus());
                this.put("updated_at", roomOccupy.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
        return transferList;
    }

    public RoomOccupyDto findNormalByRoomId(long userId, long roomId) {
        RoomOccupy roomOccupy = roomOccupyMapper.findNormalByRoomId(userId, roomId);
        // No status-10 occupancy yields null rather than an empty DTO.
        if (roomOccupy == null) {
            return null;
        }
        return modelMapper.map(roomOccupy, RoomOccupyDto.class);
    }

    public String lockKey(long userId) {
        return "room_occupy:" + userId;
    }
}
