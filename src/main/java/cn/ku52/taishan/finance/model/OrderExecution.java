/*
 * Record that ties one order id to a user, with a free-text data field, a status code and created
 * and updated stamps. Lombok supplies the accessors, the builder and the constructors, and JSON
 * keys are snake_case.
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
public class OrderExecution {
    private long id;
    private long userId;
    private String orderId;
    private String data;
    // 10 支付中, 20 支付成功, 30 支付失败
    private int status;
    private long createdAt;
    private long updatedAt;
}
