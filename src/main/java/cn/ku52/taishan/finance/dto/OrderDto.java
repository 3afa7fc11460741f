/*
 * Holds one order row with its fee breakdown, member and card, discount, status codes and times,
 * exchanged with Jackson in snake_case.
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
public class OrderDto {
    private String id;
    private long userId;
    private String number;
    /**
     * All fee fields are strings, so their decimal text passes through exactly as given.
     */
    private String totalFee;
    private String projectFee;
    private String serviceFee;
    private String roomFee;
    private String tipFee;
    private String surchargeFee;
    /**
     * memberId is an int while cardId and employeeId are longs.
     */
    private int memberId;
    private long cardId;
    private int percentage;
    private String discount;
    private String smallChange;
    private long employeeId;
    /**
     * status, paymentStatus and splitBill are separate int codes whose values are not defined
     * here.
     */
    private int status;
    private int paymentStatus;
    private int splitBill;
    private String remark;
    private long createdAt;
    private long updatedAt;
    private long finishAt;
    private long clearTime;
}
