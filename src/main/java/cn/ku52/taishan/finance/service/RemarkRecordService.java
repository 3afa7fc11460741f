/*
 * Stores one remark record and returns a "remark_record:create" transfer entry for it. The record
 * holds the previous and new remark text along with hand, bill and employee ids. It is stamped
 * with the current epoch second. An insert that affects zero rows throws, and no entry is
 * returned.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.RemarkRecordMapper;
import cn.ku52.taishan.finance.model.RemarkRecord;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemarkRecordService {

    @Autowired
    private RemarkRecordMapper remarkRecordMapper;

    public Map<String, Object> create(
            long userId, long handId, String billId,
            String preRemark, String remark, long employeeId
    ) {
        // Timestamps are in seconds, not milliseconds. createdAt and updatedAt share the same
        // value.
        long now = Instant.now().getEpochSecond();

        RemarkRecord remarkRecord = RemarkRecord.builder()
                .userId(userId)
                .billId(billId)
                .preRemark(preRemark)
                .remark(remark)
                .employeeId(employeeId)
                .handId(handId)
                .createdAt(now)
                .updatedAt(now)
                .build();

        int res = remarkRecordMapper.insert(remarkRecord);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        // The entry is returned rather than appended, so the caller adds it to its own transfer
        // list. data and modifyData both hold the full record, and conditionData is empty as for
        // any create.
        return new HashMap<String, Object>() {{
            put("userId", remarkRecord.getUserId());
            put("type", "remark_record:create");
            put("data", JsonUtil.objToStr(remarkRecord));
            put("modifyData", JsonUtil.objToStr(remarkRecord));
            put("conditionData", "");
        }};
    }

}
