/*
 * Answer of ScheduleClient.appointOrderRemarkFindOneByAppointOrderId, with a single content field
 * of JSON text that callers parse before reading keys from it.
 */
package cn.ku52.taishan.schedule.dto;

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
public class AppointOrderRemarkDto {
    /**
     * JSON, e.g. {"old_room_id": 5}
     */
    private String content;
}
