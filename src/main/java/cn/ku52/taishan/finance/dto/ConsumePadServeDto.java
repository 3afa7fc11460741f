/*
 * Snake-case JSON view of one consume on the pad, with room details, price and its workers.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsumePadServeDto {
    private String id;
    private String billId;
    private long projectId;
    private String projectName;
    private long roomId;
    /**
     * Room details as a map of strings.
     */
    private Map<String, String> roomInfo;
    private int clockType;
    private String clockTypeString;
    /**
     * price, quantity and totalMoney are text, not numbers.
     */
    private String price;
    private String quantity;
    private String totalMoney;
    @Builder.Default
    private List<Map<String, String>> workList = new ArrayList<>();
}
