/*
 * Holds one room booking row: the guest's name and mobile, party size, booking time, remark, the
 * employees who booked and handled it, and status and times, in snake_case.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoomBookingDto {
    private long id;
    private long userId;
    private long roomId;
    private String name;
    private String mobile;
    private int person;
    /**
     * bookingTime is text, while handleAt, createdAt and updatedAt are long numbers.
     */
    private String bookingTime;
    private String remark;
    private long bookingEmployeeId;
    private int status;
    private long handleAt;
    private long handleEmployeeId;
    private long employeeId;
    private long createdAt;
    private long updatedAt;
}
