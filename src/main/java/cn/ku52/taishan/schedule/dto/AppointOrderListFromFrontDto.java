/*
 * One row of ScheduleClient.appointOrderListFromFront: the room, the creating employee, the
 * technician and the projects, plus an optional nested ExpectEmployeeInfo. Both classes use
 * snake_case, so the nested object arrives under expect_employee_info with the keys
 * employee_number and end_time. projectList stays a list of untyped maps, so callers read
 * project_name by key.
 */
package cn.ku52.taishan.schedule.dto;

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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AppointOrderListFromFrontDto {
    private long roomId;
    /**
     * 创建员工ID
     */
    private long operator;
    /**
     * Each item holds at least project_name.
     */
    private List<Map<String, Object>> projectList;
    private long employeeId;
    private String employeeNumber;
    private long employeeTime;
    /**
     * 预排技师, null when none
     */
    private ExpectEmployeeInfo expectEmployeeInfo;
    private String employeeTagString;

    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ExpectEmployeeInfo {
        private String employeeNumber;
        private long endTime;
    }
}
