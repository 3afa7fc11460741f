/*
 * Plain record tying a user's order to a consume entry and project; Lombok supplies accessors,
 * builder and constructors, and Jackson maps fields as snake_case, so userId serializes as
 * user_id.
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
public class OrderFreeConsume {
    private long id;
    private long userId;
    private String orderId;
    private String consumeId;
    private long projectId;
    private String price;
    private String quantity;

    private long createdAt;
    private long updatedAt;
    private long clearTime;
}
