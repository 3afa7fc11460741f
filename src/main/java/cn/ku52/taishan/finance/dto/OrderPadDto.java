/*
 * Holds the order view for a pad: fee breakdown, percentage, discount, bill number and the
 * consumption lines, exchanged with Jackson in snake_case.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderPadDto {
    private String id;
    private String totalFee;
    private String projectFee;
    private String serviceFee;
    private String roomFee;
    private String tipFee;
    private String surchargeFee;
    private int percentage;
    private String discount;
    private String billNumber;
    /**
     * Untyped maps, read and written as consume_list; their keys are not checked here.
     */
    private List<Map<String, Object>> consumeList;
}
