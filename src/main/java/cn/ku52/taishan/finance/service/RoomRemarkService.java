/*
 * Replaces a room's default remark. save invalidates the current one (status 30) through invalid,
 * then inserts a new status-10 remark when the text is non-empty. It collects a change entry for
 * each step in one list and passes that list to TransferCommonService, so an empty remark only
 * clears the old one. info returns the current remark text or an empty string, and lockKey builds
 * a per-user key.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.RoomRemarkMapper;
import cn.ku52.taishan.finance.model.RoomRemark;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoomRemarkService {
    @Autowired
    TransferCommonService transferCommonService;
    @Resource
    RoomRemarkMapper roomRemarkMapper;

    public String lockKey(long userId) {
        return "room_remark:" + userId;
    }

    /**
     * Null means there is no current remark, so nothing is updated or recorded.
     */
    private void invalid(RoomRemark roomRemark, List<Map<String, Object>> transferList) {
        if (roomRemark == null) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        int res = roomRemarkMapper.invalidById(roomRemark.getUserId(), roomRemark.getId(), now);
        // 0 affected rows means the remark was not invalidated; the exception ends save, and its
        // transaction rolls back.
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", roomRemark.getUserId());
        transferMap.put("type", "room_remark:update");
        // Serialized before the status change, so conditionData keeps the remark as read, while
        // data below carries status 30 and the new time.
        transferMap.put("conditionData", JsonUtil.objToStr(roomRemark));
        // status 30: invalidated remark
        roomRemark.setStatus(30);
        roomRemark.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(roomRemark));
        // Only the two changed columns go into modifyData, keyed status and updated_at.
        Map<String, Object> modifyData = new HashMap<String, Object>(){{
            this.put("status", roomRemark.getStatus());
            this.put("updated_at", roomRemark.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean save(Operator operator, long roomId, String remark) {
        // Zero or negative ids are rejected before any read or write.
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        RoomRemark roomRemark = roomRemarkMapper.findDefaultByRoomId(operator.getUserId(), roomId);
        List<Map<String, Object>> transferList = new ArrayList<>();
        invalid(roomRemark, transferList);
        // StringUtils.isEmpty treats null and "" as empty, so either one skips the insert; a
        // remark made only of spaces is not empty and is stored.
        if (!StringUtils.isEmpty(remark)) {
            long now = Instant.now().getEpochSecond();
            RoomRemark roomRemarkCreate = RoomRemark.builder()
                    .userId(operator.getUserId())
                    .roomId(roomId)
                    .status(10)
                    .content(remark)
                    .operator(operator.getEmployeeId())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            int res = roomRemarkMapper.insert(roomRemarkCreate);
            if (res == 0) {
                throw new RuntimeException("操作失败");
            }
            transferList.add(new HashMap<String, Object>(){{
                this.put("userId", operator.getUserId());
                this.put("type", "room_remark:create");
                this.put("data", JsonUtil.objToStr(roomRemarkCreate));
                this.put("modifyData", JsonUtil.objToStr(roomRemarkCreate));
                this.put("conditionData", "");
            }});
        }

        // Called even when transferList is empty, e.g. no current remark and an empty remark; the
        // type passed is room_remark:create even when the list holds only an update entry.
        transferCommonService.insertList(transferList, "room_remark:create");

        return true;
    }

    public String info(long userId, long roomId) {
        String remark = roomRemarkMapper.findRemarkByRoomId(userId, roomId);
        // A null from the mapper (no remark found) becomes "", so callers always get a non-null
        // string.
        if (remark == null) {
            return "";
        }
        return remark;
    }
}
