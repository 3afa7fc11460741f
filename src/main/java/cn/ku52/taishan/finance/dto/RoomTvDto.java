/*
 * Holds a room's view for a TV display: number, name, work status, booking flag, occupation info
 * and whether it is appointed, in snake_case.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoomTvDto {
    private long id;
    private String number;
    private String name;
    private int workStatus;
    private int isBooking;
    private Map<String, Object> occupyInfo;
    /**
     * Boxed, so unlike the int flags it can be null when never set.
     */
    private Boolean isAppoint;
}
