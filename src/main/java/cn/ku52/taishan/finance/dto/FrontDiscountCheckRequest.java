/*
 * Carries a front-desk discount request: an authorising employee and password, a discount amount,
 * a percentage and the order id, each with a bean-validation check.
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
public class FrontDiscountCheckRequest {
    @NotNull(message = "授权员工ID不允许为空[employeeId]")
    private Long employeeId;
    @NotBlank(message = "授权员工密码不允许为空[pwd]")
    private String pwd;
    @NotNull(message = "优惠金额不允许为空[money]")
    private String money;
    @NotNull(message = "优惠比例不允许为空[percentage]")
    private Integer percentage;
    @NotBlank(message = "订单ID不允许为空[orderId]")
    private String orderId;
}
