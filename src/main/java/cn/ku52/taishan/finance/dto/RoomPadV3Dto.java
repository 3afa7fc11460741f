/*
 * Builds the pad's view of one room: identity and type, times, booking and occupation info, status
 * and busy flags, consumed money and lists of consumptions and hand numbers. Jackson exchanges it
 * in snake_case. The four lists start empty through @Builder.Default, so a builder that never sets
 * them yields an empty list rather than null.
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
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoomPadV3Dto {
    private long id;
    private long handId;
    private String name;
    private String number;
    private int virtualRoom;
    private int type;
    private int bedNum;
    private String typeString;
    private String coverUrl;
    /**
     * 未结束消费的最晚服务结束时间
     */
    private long serviceEnd;
    /**
     * 消费的最晚结束时间
     */
    private long endTime;
    private long occupyTime;
    /**
     * bookingInfo holds values of any type, while occupyInfo holds only strings.
     */
    private Map<String, Object> bookingInfo;
    private Map<String, String> occupyInfo;
    /**
     * status and isBusy are separate int codes; nothing here ties one to the other.
     */
    private int status;
    private int isBusy;
    private String consumeMoney;
    @Builder.Default
    private List<Map<String, Object>> appointOrderConsumeList = new ArrayList<>();
    @Builder.Default
    private List<String> openHandNumberList = new ArrayList<>();
    @Builder.Default
    private List<String> handNumberList = new ArrayList<>();
    @Builder.Default
    private List<Map<String, Object>> noPayConsumes = new ArrayList<>();
}
