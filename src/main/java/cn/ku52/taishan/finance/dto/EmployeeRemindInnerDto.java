/*
 * Holds one employee reminder row, linking user, bill, employee and room to its end, remind and
 * call times and a status, exchanged with Jackson in snake_case.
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
public class EmployeeRemindInnerDto {
    private long id;
    private long userId;
    private String billId;
    private long employeeId;
    private String employeeNumber;
    private String employeeName;
    private long roomId;
    private String clockNumber;
    private String roomNumber;
    private String roomName;
    /**
     * endTime, remindTime and callTime are primitives, so an unset one reads as 0 rather than
     * null.
     */
    private long endTime;
    private long remindTime;
    private long callTime;
    private int status;
    private long createdAt;
    private long updatedAt;
}
