/*
 * Holds one parsed bill-creation item.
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

/**
 * One item of a bill's consumeList JSON, read with snake_case keys (project_id, room_id, ...).
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BillCreateItemRequest {
    /**
     * Wrapper types leave an absent key null rather than 0.
     */
    private Long projectId;
    /**
     * Kept as text; no number format is checked here.
     */
    private String quantity;
    private Integer serviceType;
    /**
     * A primitive, so a missing room_id reads as 0.
     */
    private long roomId;
    private String serviceBegin;
    /**
     * Each work entry stays a loose map with no fixed fields.
     */
    private List<Map<String, Object>> work;
}
