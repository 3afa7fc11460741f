/*
 * Paging query for ScheduleClient.appointOrderList, which @SpringQueryMap spreads into query
 * parameters: the shop plus the page number and the page size.
 */
package cn.ku52.taishan.schedule.dto.inner;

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
public class AppointOrderInnerSearch {
    private long userId;
    /**
     * Starts at 1.
     */
    private int page;
    private int pageSize;
}
