/*
 * Plain record with an id, the owning userId, a name and created and updated stamps. Lombok
 * supplies the accessors, the builder and both constructors, and Jackson maps the fields with
 * snake_case keys such as user_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// 出品点
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Buttery {
    private long id;
    private long userId;
    private String name;
    private long createdAt;
    private long updatedAt;
}
