/*
 * Stores one detail row per consume item of a room opening and appends a matching
 * room_open_detail:create entry to the caller's transferList. All rows share one timestamp and the
 * given type, and each gets its own id from SnowUtil. They are written by one bulk insert whose
 * row count must match the list size.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.common.util.SnowUtil;
import cn.ku52.taishan.finance.mapper.RoomOpenDetailMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.RoomOpenDetail;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class RoomOpenDetailService {
    @Resource
    RoomOpenDetailMapper roomOpenDetailMapper;

    public void createList(long userId, String roomOpenId, List<Consume> consumeList, int type, List<Map<String,Object>> transferList) {
        // Null or empty input adds nothing to transferList and inserts nothing.
        if (consumeList == null || consumeList.size() == 0) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        List<RoomOpenDetail> roomOpenDetailList = consumeList.stream().map(item -> {
            RoomOpenDetail roomOpenDetail = RoomOpenDetail.builder()
                    .id(SnowUtil.snowId())
                    .userId(userId)
                    .roomOpenId(roomOpenId)
                    .type(type)
                    .consumeId(item.getId())
                    .projectId(item.getProjectId())
                    .quantity(item.getQuantity())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            // The entry is added while mapping, before the insert runs, so if the insert fails the
            // caller's list already holds these entries when the exception propagates.
            transferList.add(new HashMap<String, Object>(){{
                this.put("userId", userId);
                this.put("type", "room_open_detail:create");
                this.put("data", JsonUtil.objToStr(roomOpenDetail));
                this.put("modifyData", JsonUtil.objToStr(roomOpenDetail));
                this.put("conditionData", "");
            }});
            return roomOpenDetail;
        }).collect(Collectors.toList());
        int roomOpenDetailRes = roomOpenDetailMapper.insertList(roomOpenDetailList);
        // E.g. 4 details but 3 rows reported inserted throws; no transaction is declared here, so
        // any rollback depends on a transaction opened by the caller.
        if (roomOpenDetailRes != roomOpenDetailList.size()) {
            throw new RuntimeException("操作失败");
        }
    }
}
