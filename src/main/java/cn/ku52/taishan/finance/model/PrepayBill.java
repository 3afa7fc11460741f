/*
 * Carries a bill id and its two timestamps. Lombok supplies accessors, a builder and constructors,
 * and Jackson maps billId to bill_id.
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
public class PrepayBill {
    private String billId;
    private long createdAt;
    private long updatedAt;
}
