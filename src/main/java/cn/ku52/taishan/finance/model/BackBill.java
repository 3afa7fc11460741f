/*
 * Records an action on a bill: the user, the bill ID, the operating employee, a type, a remark and
 * long timestamps. Lombok supplies the accessors, constructors and builder, and Jackson maps
 * fields to snake_case names such as bill_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type field uses TYPE_NORMAL (10) or TYPE_INVALID (20). billId is a String, while this
 * record's own id is a long.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class BackBill {
    /**
     * 正常
     */
    public static final int TYPE_NORMAL = 10;

    /**
     * 已作废
     */
    public static final int TYPE_INVALID = 20;

    /**
     * 主键
     */
    private long id;
    /**
     * 用户ID
     */
    private long userId;
    /**
     * 账单ID
     */
    private String billId;
    /**
     * 操作员工ID
     */
    private long employeeId;
    /**
     * 类型
     */
    private int type;
    /**
     * 备注
     */
    private String remark;
    /**
     * 清理时间
     */
    private long clearTime;
    /**
     * 创建时间
     */
    private long createdAt;
    /**
     * 更新时间
     */
    private long updatedAt;
}
