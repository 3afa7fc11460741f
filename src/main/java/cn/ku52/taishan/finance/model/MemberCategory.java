/*
 * Holds a member category: a name, a checkType code, minValue and maxValue bounds kept as strings,
 * and a status code; Lombok generates accessors and a builder, and Jackson maps fields to
 * snake_case, so checkType appears as check_type.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MemberCategory {

    public static final int STATUS_YES = 10;
    public static final int STATUS_DELETE = 90;

    /**
     * Codes for checkType; the bounds are strings, so any numeric parsing must happen wherever
     * they are read.
     */
    public static final int CHECK_TYPE_CONSUME = 10;
    public static final int CHECK_TYPE_RECHARGE = 20;
    public static final int CHECK_TYPE_FREQUENCY = 30;

    /**
     * 主键
     */
    private long id;

    /**
     * 用户id
     */
    private long userId;

    /**
     * 分类名称
     */
    private String name;

    /**
     * 判断类型
     */
    private int checkType;

    /**
     * 最小值
     */
    private String minValue;

    /**
     * 最大值
     */
    private String maxValue;

    /**
     * 状态
     */
    private int status;

    /**
     * 创建时间
     */
    private long createdAt;

    /**
     * 更新时间
     */
    private long updatedAt;
}
