/*
 * Holds one detail line of a room opening, keyed by a String roomOpenId, with a type code, consume
 * and project ids and a quantity. Lombok generates accessors and a builder; Jackson names fields
 * in snake_case.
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
public class RoomOpenDetail {

    /**
     * Codes meant for type; no check here limits it to them.
     */
    public static final int TYPE_OPEN = 10;
    public static final int TYPE_CLOSE = 20;

    private long id;
    private long userId;
    private String roomOpenId;
    private int type;
    private String consumeId;
    private long projectId;
    /**
     * Kept as a String, so any numeric parsing of quantity happens outside this class.
     */
    private String quantity;
    private long createdAt;
    private long updatedAt;

}
