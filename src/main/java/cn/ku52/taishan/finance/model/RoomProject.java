/*
 * Data record tying user, room and project ids to a status, a quantity and two timestamps; Lombok
 * generates constructors, builder, accessors, equality and toString.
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
public class RoomProject {

    public static final int STATUS_NORMAL = 10;
    public static final int STATUS_DELETE = 90;

    private long id;
    private long userId;
    private long roomId;
    private long projectId;
    private int status;
    /**
     * Kept as a String, so JSON carries quantity as text rather than a number.
     */
    private String quantity;
    private long createdAt;
    private long updatedAt;

}
