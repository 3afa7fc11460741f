/*
 * Data record tying a user and a consume ID to a timeout moment, with created, updated and clear
 * times, serialized by Jackson under snake_case names such as timeout_at.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@AllArgsConstructor
@NoArgsConstructor
public class TimeoutAddConsume {
    private long id;

    private long userId;

    private String consumeId;

    /**
     * A primitive long, so a record built without it holds 0 rather than null.
     */
    private long timeoutAt;

    private long createdAt;

    private long updatedAt;

    private long clearTime;
}
