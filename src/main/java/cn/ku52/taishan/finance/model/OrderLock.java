/*
 * Holds a user's order id with timestamps; lacking JsonNaming, Jackson keeps camelCase names such
 * as orderId.
 */
package cn.ku52.taishan.finance.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OrderLock {
    private long id;
    private long userId;
    private String orderId;

    private long createdAt;
    private long updatedAt;
}
