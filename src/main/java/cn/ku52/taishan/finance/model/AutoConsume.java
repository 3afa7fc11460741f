/*
 * Holds one automatic consumption record: the user, consume ID and project it concerns, a quantity
 * kept as text, and long timestamps. Lombok generates the accessors, both constructors and a
 * builder, and Jackson reads and writes fields in snake_case, so consumeId appears as consume_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type field is meant to take TYPE_TIMING (10) or TYPE_OVERTIME (20), but a plain int accepts
 * any value.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AutoConsume {
    /**
     * 定时任务生成
     */
    public static final int TYPE_TIMING = 10;

    /**
     * 延时生成
     */
    public static final int TYPE_OVERTIME = 20;

    /**
     * 主键ID
     */
    private long id;
    /**
     * 用户ID
     */
    private long userId;
    /**
     * 类型
     */
    private int type;
    /**
     * 消费ID
     */
    private String consumeId;
    /**
     * 项目ID
     */
    private long projectId;
    /**
     * 数量
     */
    private String quantity;
    /**
     * 创建时间
     */
    private long createdAt;
    /**
     * 更新时间
     */
    private long updatedAt;
    /**
     * 清理时间
     */
    private long clearTime;
}
