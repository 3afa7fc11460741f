/*
 * Carries an order payment request whose order id, percentage, discount, payment list and
 * surcharge are all required by bean validation.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderRequest {
    @NotBlank(message = "订单ID不允许为空[orderId]")
    private String orderId;
    @NotNull(message = "手动优惠折扣率不允许为空[percentage]")
    private String percentage;
    @NotNull(message = "手动优惠金额不允许为空[discountAmount]")
    private String discountAmount;
    /**
     * 支付方式, JSON 数组
     */
    @NotNull(message = "支付数据不允许为空[payTypeList]")
    private String payTypeList;
    @NotNull(message = "附加金额不允许为空[surcharge]")
    private String surcharge;
    /**
     * cardId is the only optional field, and as a primitive it reads 0 when absent.
     */
    private long cardId;
}
