/*
 * Parameters for replacing one consume: its id, the consume and works as JSON text, and the
 * seller.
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
public class BillUpdateConsumeRequest {
    @NotBlank(message = "消费ID不允许为空[consumeId]")
    private String consumeId;
    /**
     * 消费数据, JSON 对象: quantity, service_type, project_id, clock_type, service_begin, room_id
     */
    @NotBlank(message = "消费数据不允许为空[consume]")
    private String consume;
    /**
     * 技师数据, JSON 数组: [{"employee_id": 1}]
     */
    @NotBlank(message = "技师数据不允许为空[works]")
    private String works;
    @NotNull(message = "销售员工不允许为空[sellEmployeeId]")
    private Long sellEmployeeId;
}
