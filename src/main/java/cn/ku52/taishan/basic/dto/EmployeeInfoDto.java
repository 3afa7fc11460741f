/*
 * Employee details returned by the employee-info list and code lookups, with star level, sell
 * count and photo URL.
 */
package cn.ku52.taishan.basic.dto;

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
public class EmployeeInfoDto {
    private long employeeId;
    private String number;
    private String name;
    private int type;
    private int sex;
    /**
     * This long has the same type as starLevel in ProjectPriceRequest and
     * ProjectBasicPriceRequest; starLevelString sits beside it as display text.
     */
    private long starLevel;
    private String starLevelString;
    private long sell;
    private int hasGrantEnd;
    private String idPhotoUrl;
    private String shiftString;
}
