/*
 * Data record for a text note on a room, with user, room and operator ids, a status and two
 * timestamps.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RoomRemark {

    /**
     * Status codes; an object from the no-args constructor has status 0, which is none of these
     * until set.
     */
    public static final int STATUS_DEFAULT = 10;
    public static final int STATUS_USE = 20;
    public static final int STATUS_INVALID = 30;


    private long id;
    private long userId;
    private long roomId;
    private String content;
    private long operator;
    private int status;
    private long createdAt;
    private long updatedAt;

}
