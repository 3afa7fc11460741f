/*
 * Links a buttery to a related item of the kind named by type, serialized as snake_case JSON with
 * Lombok-generated accessors, constructors and builder.
 */
package cn.ku52.taishan.finance.model;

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
public class ButteryManage {
    public final static int TYPE_GOODS = 10;
    public final static int TYPE_SERVE = 20;
    public final static int TYPE_ROOM = 30;

    private long id;
    private long userId;
    private long butteryId;
    private int type;
    /**
     * Id of the related item whose kind the type field selects.
     */
    private long relationId;
    private long createdAt;
    private long updatedAt;
}
