/*
 * Carries only the order id for a code payment, which @NotBlank requires to be non-empty.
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
public class OrderCodePayRequest {
    @NotBlank(message = "订单ID不允许为空[orderId]")
    private String orderId;
}
