/*
 * JSON body of ScheduleClient.appointSkipCreate: the shop, technician and room ids, an int
 * duration and a now value supplied by the caller, all with snake_case keys.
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
public class AppointSkipCreateInnerRequest {
    private long userId;
    private long employeeId;
    private long roomId;
    private int duration;
    private long now;
}
