/*
 * Form parameters for paying an order. Bean Validation requires five text fields, and setParams
 * defaults the four optional ones.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang.StringUtils;

import javax.validation.constraints.NotBlank;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BillPayV3Request {
    @NotBlank(message = "订单ID不允许为空[orderId]")
    private String orderId;
    /**
     * 支付方式, JSON 数组
     */
    @NotBlank(message = "支付数据不允许为空[payTypeList]")
    private String payTypeList;
    @NotBlank(message = "手动优惠折扣率不允许为空[percentage]")
    private String percentage;
    @NotBlank(message = "手动优惠金额不允许为空[discountAmount]")
    private String discountAmount;
    @NotBlank(message = "抹零金额不允许为空[smallChange]")
    private String smallChange;
    private String surcharge;
    private String remark;
    private String frontDiscountKey;
    /**
     * A wrapper, so an absent card id stays null until setParams runs.
     */
    private Long cardId;

    /**
     * Gives the optional form parameters the values the pay code expects when they were not sent,
     * as the requests built inside the service always carry them.
     */
    public void setParams() {
        // isEmpty treats both null and "" as missing, unlike the null-only checks below, so an
        // empty surcharge also becomes 0.00.
        if (StringUtils.isEmpty(surcharge)) {
            surcharge = "0.00";
        }
        if (remark == null) {
            remark = "";
        }
        if (frontDiscountKey == null) {
            frontDiscountKey = "";
        }
        if (cardId == null) {
            cardId = 0L;
        }
    }
}
