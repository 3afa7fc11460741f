/*
 * Holds one room-cleaning record as a plain data object: Lombok generates accessors, equality, a
 * builder and constructors, and Jackson writes each field under its snake_case name, such as
 * clean_employee_id.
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
public class RoomClean {
    public static final int STATUS_STAY_CLEAN = 10;
    public static final int STATUS_FINISH = 20;

    private long id;
    private long userId;
    private String date;
    private long num;
    private long roomId;
    /**
     * Takes one of the two STATUS_ codes; left unset it stays 0.
     */
    private int status;
    private long createEmployeeId;
    private long cleanEmployeeId;
    private long cleanAt;
    private long createdAt;
    private long updatedAt;
}
