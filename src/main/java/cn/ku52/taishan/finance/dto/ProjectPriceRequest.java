/*
 * Carries a price lookup for a project by service type, clock type and star level, with an
 * optional bill id for the time to price at.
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
public class ProjectPriceRequest {
    @NotNull(message = "项目ID不允许为空[projectId]")
    private Long projectId;
    @NotNull(message = "服务方式不允许为空[serviceType]")
    private Integer serviceType;
    @NotNull(message = "钟类型不允许为空[clockType]")
    private Integer clockType;
    @NotNull(message = "技师星级不允许为空[starLevel]")
    private Long starLevel;
    /**
     * 可选, 按账单开单时间取价
     */
    private String billId;
}
