/*
 * Snake-case JSON row of a consume for the pad, each id paired with display text.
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
public class ConsumePadNoPayByBillDto {
    private String id;
    private long projectId;
    private String projectName;
    private long roomId;
    private String roomStr;
    /**
     * One employee id and one employee string, unlike the work lists of the other consume views.
     */
    private long employeeId;
    private String employeeStr;
}
