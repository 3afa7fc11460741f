/*
 * Snake-case JSON view of a bill with display strings and its consumes.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BillServeDto {
    private String id;
    private String batchId;
    private long handId;
    private int serviceType;
    private int totalPerson;
    private long memberId;
    private String remark;
    private int status;
    private long typeId;
    /**
     * typeString and createdAtString are display text beside the raw typeId and createdAt.
     */
    private String typeString;
    private long createdAt;
    private String createdAtString;
    private int isPrepay;
    /**
     * 关房数据, keyed by room id
     */
    private Map<Long, RoomOpenDto> closeRoomOpenInfo;
    /**
     * Serialized as consume.
     */
    private List<ConsumeServeDto> consume;
}
