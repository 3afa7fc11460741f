/*
 * Creates a batch row for the operator's store and employee, inserts it, appends a "batch:create"
 * entry to the caller's transfer list, and returns the batch. Later steps can use the returned
 * batch's ID, which is fixed before the insert.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BatchMapper;
import cn.ku52.taishan.finance.model.Batch;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 批次
 *
 **/

@Service
public class BatchService {
    @Autowired
    CommonService commonService;

    @Resource
    BatchMapper batchMapper;

    /**
     * 新增批次信息
     *
     * @param operator
     * @param transferList
     * @return
     */
    public Batch create(Operator operator, List<Map<String, Object>> transferList) {
        long now = Instant.now().getEpochSecond();
        Batch batchCreate = Batch.builder().createdAt(now)
                .employeeId(operator.getEmployeeId())
                .id(commonService.getUniqueId(operator.getUserId()))
                .updatedAt(now)
                .userId(operator.getUserId())
                .build();
        int batchRes = batchMapper.insert(batchCreate);
        // Zero affected rows throws before anything is added to transferList, so the caller's list
        // stays consistent with the database.
        if (batchRes == 0) {
            throw new RuntimeException("新增批次失败");
        }
        transferList.add(
                new HashMap<String, Object>() {{
                    put("userId", operator.getUserId());
                    put("type", "batch:create");
                    put("data", JsonUtil.objToStr(batchCreate));
                    put("modifyData", JsonUtil.objToStr(batchCreate));
                    put("conditionData", "");
                }}
        );
        return batchCreate;
    }
}
