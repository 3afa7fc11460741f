/*
 * Data holder pairing a consume id with two price strings and an employee id; Lombok supplies
 * accessors, constructors, a builder and equality over all seven fields, and Jackson maps them in
 * snake_case.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsumePrice {
    private long id;
    private String consumeId;
    /**
     * Declared as a String, so Jackson writes it as a pre_price JSON string, not a number.
     */
    private String prePrice;
    private String price;
    private long employeeId;
    private long createdAt;
    private long updatedAt;
}
