/*
 * Snake-case JSON view of one consume with project, room, star level and clock type as text, plus
 * its work entries.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsumeDto {
    private String id;
    private long projectId;
    private String projectName;
    /**
     * Serialized as project_name2, since the snake-case strategy adds no underscore before a
     * digit.
     */
    private String projectName2;
    private String projectCoverUrl;
    private long roomId;
    private String roomStr;
    private long starLevel;
    private String starLevelString;
    private int clockType;
    private String clockTypeString;
    /**
     * Raw value; serviceBeginString carries its display text.
     */
    private long serviceBegin;
    private String serviceBeginString;
    private long sellEmployeeId;
    private List<WorkDto> work;
}
