/*
 * Records one remark change on a bill, keeping the new remark beside the previous one. Lombok and
 * Jackson set it up as in ProjectInfo, with keys such as bill_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 备注记录
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RemarkRecord {
    public static final String TABLE_NAME = "remark_record";

    private long id;
    private long userId;
    private String billId;
    private long employeeId;
    private long handId;
    private String remark;
    private String preRemark;
    /**
     * Timestamps are stored as long numbers here, unlike the String timestamps in ProjectInfo.
     */
    private long createdAt;
    private long updatedAt;
}
