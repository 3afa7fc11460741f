/*
 * Snake-case JSON view of one consume in full: project, star level, clock type, service timing,
 * money, status, customer details and its work entries.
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
public class ConsumeServeDto {
    private String id;
    private String billId;
    private long projectId;
    private String projectName;
    private String projectName2;
    private String projectCoverUrl;
    private long starLevel;
    private String starLevelString;
    private int clockType;
    private String clockTypeString;
    /**
     * Raw value; serviceBeginString and serviceBeginDate are two text forms of it.
     */
    private long serviceBegin;
    private String serviceBeginString;
    private String serviceBeginDate;
    private long sellEmployeeId;
    private long roomId;
    private int serviceType;
    /**
     * quantity and price are text, not numbers.
     */
    private String quantity;
    private String price;
    private long serviceEnd;
    private int serviceTime;
    /**
     * status and pay are ints, 0 when unset.
     */
    private int status;
    private int pay;
    private String userName;
    private String userAddress;
    private String transferHandNumber;
    private List<WorkDto> work;
}
