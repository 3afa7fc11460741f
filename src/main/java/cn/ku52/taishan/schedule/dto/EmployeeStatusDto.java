/*
 * One technician's status within a shop, returned by the employee-status lookups of
 * ScheduleClient. It keeps the operation status and the booking status as two separate int codes,
 * plus the time of the last update.
 */
package cn.ku52.taishan.schedule.dto;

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
public class EmployeeStatusDto {
    private long userId;
    private long employeeId;
    /**
     * 10 free, 20 busy
     */
    private int operationStatus;
    /**
     * 20 booked
     */
    private int bookingStatus;
    private long updatedAt;
}
