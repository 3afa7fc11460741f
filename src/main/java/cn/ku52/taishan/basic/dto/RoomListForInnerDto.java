/*
 * Room row from listRoomForInterior, carrying owner, hand, type and bed details beside the work
 * status and booking flag.
 */
package cn.ku52.taishan.basic.dto;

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
public class RoomListForInnerDto {
    private long id;
    private long userId;
    private long handId;
    private String number;
    private String name;
    /**
     * An int flag bound from virtual_room, not a boolean.
     */
    private int virtualRoom;
    private int type;
    private String typeString;
    private int bedNum;
    private String coverUrl;
    private int workStatus;
    private int isBooking;
}
