/*
 * Full appointment record returned by the appointment lookups and the paged list of
 * ScheduleClient. It carries room, technician and seller details, the clock type, the creator and
 * the create source. projectContent arrives as a JSON string that callers parse themselves, and
 * all keys are snake_case.
 */
package cn.ku52.taishan.schedule.dto.inner;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AppointOrderInnerDto {
    private String id;
    /**
     * 10 待处理
     */
    private int status;
    private long roomId;
    private String roomNumber;
    private String roomName;
    /**
     * 0 when no technician is assigned yet.
     */
    private long employeeId;
    private String employeeNumber;
    private String employeeName;
    private int employeeSex;
    private long employeeTagId;
    private long employeeTime;
    /**
     * Same code as the clockType parameter of appointOrderFindIdByEmployeeIdAndClockType.
     */
    private int clockType;
    /**
     * JSON array of {project_id, project_number, project_name, quantity}
     */
    private String projectContent;
    private long sellEmployeeId;
    /**
     * 创建员工ID
     */
    private long operator;
    private int createSource;
    private long createdAt;
}
