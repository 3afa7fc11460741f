/*
 * Holds one ButteryDto row: id, owning user, a name and created and updated times, exchanged with
 * Jackson in snake_case.
 */
package cn.ku52.taishan.finance.dto.inner;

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
public class ButteryDto {
    private long id;
    private long userId;
    private String name;
    private long createdAt;
    private long updatedAt;
}
