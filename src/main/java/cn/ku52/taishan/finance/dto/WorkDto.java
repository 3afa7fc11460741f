/*
 * Holds one work row linking a consumption on a bill to an employee, with project, service type,
 * star level, clock type, quantity and status, in snake_case.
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
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkDto {
    private String id;
    private long userId;
    private String billId;
    private String consumeId;
    private long projectId;
    private int serviceType;
    private long starLevel;
    private int clockType;
    private long employeeId;
    /**
     * quantity is text, so its decimal digits pass through as given.
     */
    private String quantity;
    private int status;
    private long createdAt;
    private long updatedAt;
    private long clearTime;
}
