/*
 * Snake-case JSON row for an unfinished consume, naming its bill, hand, project, room and clock
 * type.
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
public class ConsumeNoEndDto {
    private String billId;
    private String handNumber;
    private long projectId;
    private String projectName;
    private long roomId;
    private String roomName;
    private String roomNumber;
    /**
     * Raw value; clockTypeStr is its text, serialized as clock_type_str.
     */
    private int clockType;
    private String clockTypeStr;
}
