/*
 * Request for empowerCreate, sent as query parameters through @SpringQueryMap.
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
public class EmpowerCreateRequest {
    private long userId;
    private long employeeId;
    private int type;
    private String businessType;
    /**
     * data is a plain String; any structure inside it is for the service to parse.
     */
    private String data;
    // false: the basic service does not write this approval to its transfer log
    @Builder.Default
    private boolean transferInsert = true;
}
