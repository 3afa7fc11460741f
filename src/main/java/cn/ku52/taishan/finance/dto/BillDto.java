/*
 * Snake-case JSON view of a bill row. Primitive fields serialize as 0 when unset.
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
public class BillDto {
    /**
     * Text id, unlike the numeric ids around it.
     */
    private String id;
    private String batchId;
    private long userId;
    private long employeeId;
    private long handId;
    private int serviceType;
    /**
     * Written as total_person in JSON.
     */
    private int totalPerson;
    private long typeId;
    private long memberId;
    private String remark;
    private int status;
    /**
     * clearTime, createdAt and updatedAt are raw longs with no display text.
     */
    private long clearTime;
    private long createdAt;
    private long updatedAt;
}
