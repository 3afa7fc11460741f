/*
 * Carries one project's editable settings and its display strings, exchanged with Jackson in
 * snake_case.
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
public class EmployeeProjectForUpdateDto {
    private long id;
    /**
     * Price and defaultQuantity are held as text, so the decimal digits pass through exactly as
     * given.
     */
    private String price;
    private String name;
    private String number;
    private String defaultQuantity;
    private int needRoom;
    private int clock;
    private int totalPerson;
    private int type;
    private int serviceTime;
    /**
     * The three *String fields are display text, kept beside the numeric codes rather than
     * replacing them.
     */
    private String typeString;
    private String unitString;
    private String bedTypeString;
}
