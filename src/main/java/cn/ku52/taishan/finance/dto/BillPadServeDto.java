/*
 * Snake-case JSON payload for a bill as shown on the pad, nesting its consumes.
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
public class BillPadServeDto {
    private String id;
    private long handId;
    private String number;
    private String roomName;
    /**
     * Money is text, not a number.
     */
    private String totalMoney;
    /**
     * Serialized as consume_list, each item a ConsumePadServeDto.
     */
    private List<ConsumePadServeDto> consumeList;
}
