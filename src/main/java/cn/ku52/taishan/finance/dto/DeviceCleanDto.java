/*
 * Carries a cleaning action code and a list of free-form maps for one device; Jackson reads and
 * writes the fields in snake_case, so actionList appears as action_list.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceCleanDto {
    /**
     * 0: 无需处理, 1: 开始清洁, 2: 清洁完成, 3: 清洁完成并执行场景
     */
    private int action;
    /**
     * Each entry is an untyped map, so its keys and value types are not checked here.
     */
    private List<Map<String, Object>> actionList;
}
