/*
 * Snake-case JSON row for a room with its status flags.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ButteryRoomDto {
    private long id;
    private String number;
    private String name;
    /**
     * workStatus and isBooking are ints, written as work_status and is_booking.
     */
    private int workStatus;
    private int isBooking;
    /**
     * 1 when the room has a consume
     */
    private int busy;
}
