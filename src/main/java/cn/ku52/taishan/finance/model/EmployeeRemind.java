/*
 * Holds one reminder record that links a bill, an employee and a room, with end, remind and call
 * times and a status code; Lombok generates the accessors, builder and constructors, and Jackson
 * reads and writes every field in snake_case, so employeeNumber appears as employee_number.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeRemind {

    /**
     * Codes for the status field, which is a plain int, so any other value can still be set and
     * serialized.
     */
    public static final int STATUS_YES = 10;
    public static final int STATUS_NO = 20;

    /**
     * 主键
     */
    private long id;

    /**
     * 租户ID
     */
    private long userId;

    /**
     * 单据id
     */
    private String billId;

    /**
     * 员工ID
     */
    private long employeeId;
    /**
     * 员工编号
     */
    private String employeeNumber;

    /**
     * 员工名称
     */
    private String employeeName;

    /**
     * 房间ID
     */
    private long roomId;

    /**
     * 钟号
     */
    private String clockNumber;

    /**
     * 房间编号
     */
    private String roomNumber;

    /**
     * 房间名称
     */
    private String roomName;

    /**
     * 預計離開时间
     */
    private long endTime;

    /**
     * 提醒時間
     */
    private long remindTime;

    /**
     * 執行時間
     */
    private long callTime;

    private int status;

    private long createdAt;

    private long updatedAt;
}
