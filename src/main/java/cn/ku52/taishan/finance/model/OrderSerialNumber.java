/*
 * Record pairing a user with a date string and an int number, plus timestamps; Lombok builds
 * accessors and constructors, and Jackson uses snake_case.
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
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class OrderSerialNumber {
    private long id;
    private long userId;
    private String date;
    /**
     * As a primitive int, number reads as 0 when built without it.
     */
    private int number;

    private long createdAt;
    private long updatedAt;
}
