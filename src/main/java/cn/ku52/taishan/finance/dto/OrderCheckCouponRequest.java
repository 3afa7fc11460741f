/*
 * Carries a coupon check against an order, with optional payment, discount and remark fields
 * beside the required order, coupon and payment-type ids.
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
public class OrderCheckCouponRequest {
    @NotBlank(message = "订单ID不允许为空[orderId]")
    private String orderId;
    /**
     * 支付方式, JSON 数组
     */
    private String payTypeList;
    /**
     * cardId is a primitive, so an absent card reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    private long cardId;
    private String percentage;
    private String discountAmount;
    private String surcharge;
    private String remark;
    @NotNull(message = "卡券ID不允许为空[couponId]")
    private Long couponId;
    @NotNull(message = "支付方式ID不允许为空[payTypeId]")
    private Long payTypeId;
}
