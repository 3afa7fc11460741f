/*
 * Extra data for a consumption record, keyed by a String consumeId like Consume's id; Lombok and
 * snake_case JSON naming behave as in Consume, and unset longs default to 0.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消费附属信息实体
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ConsumeInfo {

    private String consumeId;
    private long createEmployeeId;
    private long cancelEmployeeId;
    private long cancelAt;
}
