/*
 * Groups the data for one room's clock and its end of service: the minutes left, the employees
 * involved and the reminder ids; it has no snake_case naming, so Jackson uses the camelCase field
 * names.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmployeeEndServiceDto {
    private long roomId;
    private String clockNumber;
    /**
     * 距离到钟的分钟数, 负数为已超时
     */
    private int minute;
    /**
     * 员工编号
     */
    private List<String> employeeData;
    /**
     * Kept apart from employeeData; nothing here ties the two lists to the same order or length.
     */
    private List<Long> employeeIds;
    private List<Long> remindIds;
}
