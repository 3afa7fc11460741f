/*
 * Parameters for pricing one consume; the three annotated fields are required and the technician
 * list is optional.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BillGetConsumePriceRequest {
    @NotBlank(message = "消费ID不允许为空[consumeId]")
    private String consumeId;
    @NotNull(message = "项目ID不允许为空[projectId]")
    private Long projectId;
    @NotNull(message = "钟类型不允许为空[clockType]")
    private Integer clockType;
    /**
     * JSON array of technician ids, e.g. "[3,5]".
     */
    private String employeeIdsList;
}
