/*
 * Holds one room occupancy row tying a user, room and employee id to a status and timestamps;
 * Lombok generates accessors, equality and a builder, and Jackson maps fields in snake_case, e.g.
 * roomId as room_id.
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
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RoomOccupy {
    /**
     * Codes for status; the int field itself accepts any value, so nothing here enforces these
     * three.
     */
    public static final int STATUS_YES = 10;
    public static final int STATUS_NO = 20;
    public static final int STATUS_DELETE = 90;

    private long id;
    private long userId;
    private long roomId;
    private long employeeId;
    private int status;
    private long createdAt;
    private long updatedAt;
}
