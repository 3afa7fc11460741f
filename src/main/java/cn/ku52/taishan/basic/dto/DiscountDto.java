/*
 * Discount rule from discountFindNormalListByUserId, with its type codes, target projects and an
 * amount.
 */
package cn.ku52.taishan.basic.dto;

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
public class DiscountDto {
    private int type;
    private int discountType;
    private int moneyType;
    private long projectId;
    /**
     * Holds several project ids alongside the single projectId, and both bind from their
     * snake_case keys.
     */
    private List<Long> projectIds;
    /**
     * The amount stays as decimal text, so callers convert it themselves.
     */
    private String money;
}
