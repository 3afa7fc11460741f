/*
 * Parameters for moving one consume to a new seller, with the acting user in a nested Operator.
 */
package cn.ku52.taishan.finance.dto;

import cn.ku52.taishan.common.auth.Operator;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsumeUpdateSellEmployeeRequest {
    private long userId;
    /**
     * Bound from operator.userId and operator.employeeId.
     */
    private Operator operator;
    private String consumeId;
    /**
     * A primitive, so an unsent value reads as 0.
     */
    private long newSellEmployeeId;
}
