/*
 * Records the cancellation of a consume entry, keyed by consumeId, and appends a matching change
 * entry to the caller's list. When no info row exists yet, one is inserted that already carries
 * the cancel fields. Otherwise the existing row's cancel fields are updated.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.ConsumeInfoMapper;
import cn.ku52.taishan.finance.model.ConsumeInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ConsumeInfoService {

    @Resource
    ConsumeInfoMapper consumeInfoMapper;

    /**
     * 消费取消操作
     *
     * @param userId
     * @param loginEmployeeId
     * @param consumeId
     * @param tempList
     */
    public void cancelForConsume(long userId, long loginEmployeeId, String consumeId, List<Map<String, Object>> tempList) {
        // now is in epoch seconds and becomes cancelAt in both branches.
        long now = Instant.now().getEpochSecond();
        ConsumeInfo consumeInfo = consumeInfoMapper.findOneByConsumeId(consumeId);
        if (consumeInfo == null) {
            // The inserted row sets createEmployeeId to 0 and fills only the cancel fields besides
            // consumeId.
            ConsumeInfo createConsumeInfo = ConsumeInfo.builder()
                    .consumeId(consumeId)
                    .createEmployeeId(0L)
                    .cancelAt(now)
                    .cancelEmployeeId(loginEmployeeId)
                    .build();
            List<ConsumeInfo> createConsumeInfoList = new ArrayList<>();
            createConsumeInfoList.add(createConsumeInfo);
            consumeInfoMapper.insertList(createConsumeInfoList);
            tempList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "consume_info:create");
                put("data", JsonUtil.objToStr(createConsumeInfo));
                put("modifyData", JsonUtil.objToStr(createConsumeInfo));
                put("conditionData", "");
            }});
        } else {
            // 添加取消记录
            int row = consumeInfoMapper.updateCancel(loginEmployeeId, now, consumeId);
            // Exactly one row must change; zero or several rows throw before any change entry is
            // added.
            if (row != 1) {
                throw new RuntimeException("消费信息的取消信息记录失败");
            }
            Map<String, Object> transferMap = new HashMap<>();
            Map<String, Object> modifyData = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "consume_info:update");
            // Serialized before the setters, so conditionData holds the values before the cancel
            // while data holds the updated ones.
            transferMap.put("conditionData", JsonUtil.objToStr(consumeInfo));
            consumeInfo.setCancelEmployeeId(loginEmployeeId);
            consumeInfo.setCancelAt(now);
            transferMap.put("data", JsonUtil.objToStr(consumeInfo));
            // modifyData names just the two changed columns, in snake_case.
            modifyData = new HashMap<String, Object>(){{
                put("cancel_employee_id", loginEmployeeId);
                put("cancel_at", now);
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            tempList.add(transferMap);
        }
    }
}
