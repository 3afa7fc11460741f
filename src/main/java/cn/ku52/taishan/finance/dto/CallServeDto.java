/*
 * Snake-case JSON view of one service call record, with the hand and room given both as ids and as
 * numbers or names.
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
public class CallServeDto {
    private long id;
    private int type;
    private String consumeId;
    private long projectId;
    private long handId;
    private String handNumber;
    private long roomId;
    private String roomNumber;
    private String roomName;
    /**
     * serviceId and serviceValue pair an id with its text.
     */
    private long serviceId;
    private String serviceValue;
    private int quantity;
    private long employeeId;
    /**
     * Kept apart from employeeId; both are 0 when unset.
     */
    private long handleEmployeeId;
    private int status;
    private String source;
    private long printAt;
    private long createdAt;
    private long updatedAt;
    /**
     * Display text beside the numeric status.
     */
    private String statusString;
}
