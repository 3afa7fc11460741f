/*
 * Carries a pad card payment: the payment details packed as one JSON string, plus a card id and
 * deduction data.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderPadCardPayMoneyV2Request {
    /**
     * JSON: orderId, payTypeList, percentage, discountAmount
     */
    @NotBlank(message = "data不允许为空")
    private String data;
    /**
     * Primitive, so an absent card reads as 0; deductData is optional and unchecked.
     */
    private long cardId;
    private String deductData;
}
