/*
 * Form parameters for creating a bill; only handId is validated.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BillCreateRequest {
    @NotNull(message = "手牌ID不允许为空[handId]")
    private Long handId;
    private int serviceType;
    /**
     * Raw JSON text of the items, each readable as a BillCreateItemRequest.
     */
    private String consumeList;
    private long sellEmployeeId;
    private long billMemberId;
    /**
     * Underscore name, so it binds from a total_person parameter, unlike the camelCase fields.
     */
    private int total_person;
    private String batchId;
    private String remark;
}
