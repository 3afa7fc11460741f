/*
 * Holds one room opening row linked to a bill: open and close times, the opening and closing
 * employees and a status, in snake_case.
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
public class RoomOpenDto {
    private String id;
    private long userId;
    private String billId;
    private long roomId;
    private long openTime;
    /**
     * Primitive, so a room that has not been closed reads closeTime as 0 unless it is set.
     */
    private long closeTime;
    private long openEmployeeId;
    private long closeEmployeeId;
    private int status;
    private long createdAt;
    private long updatedAt;
}
