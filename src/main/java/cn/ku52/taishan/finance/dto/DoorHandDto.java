/*
 * Holds one door hand record: its id, owning user, numeric status and number string, exchanged
 * with Jackson under snake_case names such as hand_id and user_id.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoorHandDto {
    private long handId;
    private long userId;
    private int status;
    private String number;
}
