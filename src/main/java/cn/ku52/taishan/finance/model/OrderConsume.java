/*
 * Records, for a user, which consume item an order used and whether it was a prepaid card, with
 * snake_case JSON names.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class OrderConsume {
    //销卡
    public static final int IS_PREPAY_YES = 10;
    /**
     * isPrepay is a plain int, so an unset object holds 0, which matches neither code.
     */
    public static final int IS_PREPAY_NO = 20;

    private String orderId;
    private long userId;
    //是否是预售卡: 10 是；20 否
    private int isPrepay;
    //预售卡id
    private String consumeId;

}
