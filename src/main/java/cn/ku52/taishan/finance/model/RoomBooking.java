/*
 * Holds one room booking as a plain data record: Lombok generates accessors, equals, hashCode, a
 * builder and both constructors, and Jackson names each JSON property in snake_case, so
 * bookingEmployeeId becomes booking_employee_id.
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
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class) // 自动转下划线
public class RoomBooking {
    public static final int STATUS_DEFAULT = 10;
    public static final int STATUS_YES = 20;
    public static final int STATUS_NO = 30;

    private long id;
    private long userId;
    private long roomId;
    private String name;
    private String mobile;
    private int person;
    private String bookingTime;
    private String remark;
    private long bookingEmployeeId;
    /**
     * Takes one of the STATUS_ codes above; a no-arg or builder instance that never sets it leaves
     * 0, which matches none.
     */
    private int status;
    private long handleAt;
    private long handleEmployeeId;
    private long employeeId;
    private long createdAt;
    private long updatedAt;
}
