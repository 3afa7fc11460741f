/*
 * Holds one room opening record with its bill id, open and close times and the employees involved,
 * plus a status. Lombok supplies accessors and a builder, and Jackson uses snake_case names such
 * as open_employee_id.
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
public class RoomOpen {
    /**
     * Codes meant for status; the field is a plain int and stays unchecked.
     */
    public static final int STATUS_OPEN = 10;
    public static final int STATUS_CLOSE = 20;
    public static final int STATUS_CANCEL = 30;

    private String id;
    private long userId;
    private String billId;
    private long roomId;
    /**
     * Primitive longs default to 0, so an unset close time reads as 0 rather than null.
     */
    private long openTime;
    private long closeTime;
    private long openEmployeeId;
    private long closeEmployeeId;
    private int status;
    private long createdAt;
    private long updatedAt;
}
