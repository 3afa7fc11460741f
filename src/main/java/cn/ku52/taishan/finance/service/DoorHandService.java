/*
 * Sets the status of a per-hand-tag door record to 20 through on or 10 through off, and lists the
 * records waiting to be closed. on and off follow one pattern. Each confirms the hand tag exists
 * and loads its row. It inserts a row at the target status if there is none, or updates the row if
 * its status differs. It then passes the change entries to transferCommonService.insertList under
 * an action name. Each call runs in its own transaction. waitOff reads rows from the mapper,
 * attaches each tag's number and sorts by it.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.DoorHandDto;
import cn.ku52.taishan.finance.mapper.DoorHandMapper;
import cn.ku52.taishan.finance.model.DoorHand;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DoorHandService {

    @Resource
    DoorHandMapper doorHandMapper;
    @Resource
    CommonService commonService;

    @Resource
    TransferCommonService transferCommonService;

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back as well, so a failure in
     * insertList also undoes the status write.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean on(long userId, long handId) {
        // The message is handed to the lookup; if the lookup returns null instead, the check below
        // throws the same message.
        HandNumberDto handNumberDtoInfo = commonService.findHandNumberDtoByHandId(userId, handId, "手牌数据不存在");
        if (handNumberDtoInfo == null) {
            throw new RuntimeException("手牌数据不存在");
        }
        List<Map<String, Object>> tempList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        DoorHand oldDoorHand = doorHandMapper.findOneByHandId(userId, handId);
        // With no row yet, one is created directly at status 20 and reported as a create entry
        // with an empty conditionData.
        if (oldDoorHand == null) {
            DoorHand nDoorHand = DoorHand.builder()
                    .userId(userId)
                    .handId(handId)
                    .status(20)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            doorHandMapper.insert(nDoorHand);
            tempList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "door_hand:create");
                put("data", JsonUtil.objToStr(nDoorHand));
                put("modifyData", JsonUtil.objToStr(nDoorHand));
                put("conditionData", "");
            }});
        } else if (oldDoorHand.getStatus() != 20) {
            // Exactly one row must be updated; otherwise the exception rolls back the transaction.
            int row = doorHandMapper.updateStatusById(oldDoorHand.getId(), 20, now);
            if (row != 1) {
                throw new RuntimeException("开启门柜锁失败");
            }
            Map<String, Object> transferMap = new HashMap<>();
            Map<String, Object> modifyData = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "door_hand:update");
            // conditionData captures the row before the setters, and data captures it after them.
            transferMap.put("conditionData", JsonUtil.objToStr(oldDoorHand));
            oldDoorHand.setStatus(20);
            oldDoorHand.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(oldDoorHand));
            // modifyData holds only status and updated_at.
            modifyData = new HashMap<String, Object>() {{
                put("status", oldDoorHand.getStatus());
                put("updated_at", oldDoorHand.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            tempList.add(transferMap);
        }
        if (tempList.size() > 0) {
            transferCommonService.insertList(tempList, "door_hand:on");
        }
        return true;
    }

    /**
     * Mirror of on with target status 10; the same insert, update and no-change cases apply, under
     * the action name door_hand:off.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean off(long userId, long handId) {
        HandNumberDto handNumberDtoInfo = commonService.findHandNumberDtoByHandId(userId, handId, "手牌数据不存在");
        if (handNumberDtoInfo == null) {
            throw new RuntimeException("手牌数据不存在");
        }
        List<Map<String, Object>> tempList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        DoorHand oldDoorHand = doorHandMapper.findOneByHandId(userId, handId);
        if (oldDoorHand == null) {
            DoorHand nDoorHand = DoorHand.builder()
                    .userId(userId)
                    .handId(handId)
                    .status(10)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            doorHandMapper.insert(nDoorHand);
            tempList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "door_hand:create");
                put("data", JsonUtil.objToStr(nDoorHand));
                put("modifyData", JsonUtil.objToStr(nDoorHand));
                put("conditionData", "");
            }});
        } else if (oldDoorHand.getStatus() != 10) {
            int row = doorHandMapper.updateStatusById(oldDoorHand.getId(), 10, now);
            if (row != 1) {
                throw new RuntimeException("关闭门柜锁失败");
            }
            Map<String, Object> transferMap = new HashMap<>();
            Map<String, Object> modifyData = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "door_hand:update");
            transferMap.put("conditionData", JsonUtil.objToStr(oldDoorHand));
            oldDoorHand.setStatus(10);
            oldDoorHand.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(oldDoorHand));
            modifyData = new HashMap<String, Object>() {{
                put("status", oldDoorHand.getStatus());
                put("updated_at", oldDoorHand.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            tempList.add(transferMap);
        }
        if (tempList.size() > 0) {
            transferCommonService.insertList(tempList, "door_hand:off");
        }
        return true;
    }

    /**
     * 获取等待关闭的手牌
     *
     * @param userId
     * @return
     */
    public List<DoorHandDto> waitOff(long userId) {
        // When no rows wait to be closed, res is returned empty and the hand-number lookup is
        // skipped.
        List<DoorHandDto> res = new ArrayList<>();
        List<DoorHand> doorHandList = doorHandMapper.findWaitOff(userId);
        // 没有关闭中柜子
        if (doorHandList.size() == 0) {
            return res;
        }
        // 获取手牌
        Map<Long, HandNumberDto> mapHand = commonService.findHandNumberDtoMapByHandIds(userId
                , doorHandList.stream().map(DoorHand::getHandId).collect(Collectors.toList())
                , "获取手牌数据失败");
        for (int i = 0; i < doorHandList.size(); i++) {
            DoorHand item = doorHandList.get(i);
            DoorHandDto temp = DoorHandDto
                    .builder()
                    .handId(item.getHandId())
                    .userId(item.getUserId())
                    .status(item.getStatus())
                    .number("")
                    .build();
            // Tags missing from the map keep the default number "". For example, rows for hand ids
            // 5 and 7 where only 5 is found give 5 its number and leave 7 with "".
            if (mapHand.containsKey(item.getHandId())) {
                temp.setNumber(mapHand.get(item.getHandId()).getNumber());
            }
            res.add(temp);
        }
        // The sort compares the numbers parsed by commonService.parseNumber and hands the ordering
        // to commonService.sort with flag 1. The final order, and where "" numbers land, therefore
        // depends on those two methods.
        res = res.stream().sorted((o1, o2) -> {
            int n1 = commonService.parseNumber(o1.getNumber());
            int n2 = commonService.parseNumber(o2.getNumber());
            return commonService.sort(n1, n2, 1);
        }).collect(Collectors.toList());
        return res;
    }
}
