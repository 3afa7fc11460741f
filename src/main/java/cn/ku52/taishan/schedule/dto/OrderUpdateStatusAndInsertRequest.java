/*
 * JSON body of ScheduleClient.appointOrderUpdateStatusAndInsert: the shop, one appointment id, the
 * consume ids sent with it and a service time. It is written with snake_case keys such as
 * consume_ids and service_time.
 */
package cn.ku52.taishan.schedule.dto;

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
public class OrderUpdateStatusAndInsertRequest {
    private long userId;
    /**
     * 排钟ID
     */
    private String id;
    private List<String> consumeIds;
    private long serviceTime;
}
