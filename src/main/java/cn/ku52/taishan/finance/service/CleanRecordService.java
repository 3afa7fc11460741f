/*
 * Records room cleaning sessions and reports each write as a change entry appended to a
 * caller-supplied list. create inserts a new record and finish marks an existing one done. Both
 * stamp one epoch-second instant, once as a number and once as a "yyyy-MM-dd HH:mm:ss" string.
 * Each entry is a map with userId, type, data, modifyData and conditionData, and the caller owns
 * the list and what happens to it next. The two lookup methods only delegate to the mapper.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.CleanRecordMapper;
import cn.ku52.taishan.finance.model.CleanRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CleanRecordService {

    @Resource
    CleanRecordMapper cleanRecordMapper;

    @Autowired
    CommonService commonService;

    /**
     * 获取房间列表下的进行中保洁记录
     *
     * @param userId
     * @param roomIds
     * @return
     */
    public List<CleanRecord> findIngListByRoomIds(long userId, List<Long> roomIds) {
        // An empty roomIds list returns a new empty list without calling the mapper; a null list
        // fails here with a NullPointerException.
        if (roomIds.size() == 0) {
            return new ArrayList<>();
        }
        return cleanRecordMapper.findIngListByRoomIds(userId, roomIds);
    }

    /**
     * 获取房间下的进行中保洁记录
     *
     * @param userId
     * @param roomId
     * @return
     */
    public CleanRecord findIngOneByRoomId(long userId, long roomId) {
        return cleanRecordMapper.findIngOneByRoomId(userId, roomId);
    }

    /**
     * 普通打扫
     *
     * @param userId
     * @param employeeId
     * @param roomId
     * @param tempList
     */
    public void create(long userId, long employeeId, long roomId, List<Map<String, Object>> tempList) {
        // One instant feeds both cleanAt in seconds and the formatted createdAt and updatedAt, so
        // the numeric and string times always agree.
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        // New records start at status 10, and finish moves them to 20.
        CleanRecord temp = CleanRecord.builder()
                .userId(userId)
                .roomId(roomId)
                .cleanEmployeeId(employeeId)
                .cleanAt(now)
                .status(10)
                .createdAt(nowDate)
                .updatedAt(nowDate)
                .build();
        int cleanRecordRes = cleanRecordMapper.create(temp);
        // A zero row count throws before any change entry is added, so the list never describes an
        // insert that did not happen.
        if (cleanRecordRes == 0) {
            throw new RuntimeException("打扫记录添加失败");
        }
        // A create entry carries the whole record as both data and modifyData, with an empty
        // conditionData because no earlier row exists.
        tempList.add(new HashMap<String, Object>() {{
            put("userId", userId);
            put("type", "clean_record:create");
            put("data", JsonUtil.objToStr(temp));
            put("modifyData", JsonUtil.objToStr(temp));
            put("conditionData", "");
        }});
    }

    /**
     * 普通打扫完成
     *
     * @param userId
     * @param actionEmployeeId
     * @param roomId
     * @param oldCleanRecord
     * @param tempList
     */
    public void finish(long userId, long actionEmployeeId, long roomId, CleanRecord oldCleanRecord, List<Map<String, Object>> tempList) {
        // Zero or negative employee ids are rejected before any write.
        if (actionEmployeeId <= 0) {
            throw new RuntimeException("当前操作员工为有误(" + actionEmployeeId + ")");
        }
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        cleanRecordMapper.finishById(oldCleanRecord.getId(), userId, roomId, actionEmployeeId, now, nowDate);
        Map<String, Object> transferMap = new HashMap<>();
        final Map<String, Object>[] modifyData = new Map[]{new HashMap<>()};
        transferMap.put("userId", userId);
        transferMap.put("type", "clean_record:update");
        // conditionData is serialized before the setters below, so it holds the record as it was
        // before finishing; moving this line after them would make it equal data.
        transferMap.put("conditionData", JsonUtil.objToStr(oldCleanRecord));
        // These setters copy onto the caller's object the columns that finishById wrote, so data
        // shows the finished state and the caller's object is changed too.
        oldCleanRecord.setStatus(20);
        oldCleanRecord.setFinishEmployeeId(actionEmployeeId);
        oldCleanRecord.setFinishAt(now);
        oldCleanRecord.setUpdatedAt(nowDate);
        transferMap.put("data", JsonUtil.objToStr(oldCleanRecord));
        // modifyData lists only the changed columns, under snake_case column names, while data
        // holds the whole object.
        modifyData[0] = new HashMap<String, Object>(){{
            put("status", oldCleanRecord.getStatus());
            put("finish_employee_id", oldCleanRecord.getFinishEmployeeId());
            put("finish_at", oldCleanRecord.getFinishAt());
            put("updated_at", oldCleanRecord.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData[0]));
        tempList.add(transferMap);
    }
}
