/*
 * Holds one payment record as a plain data object. Lombok generates accessors, equals/hashCode,
 * toString, a builder and both constructors, and Jackson reads and writes every field under
 * snake_case names, so userId appears as user_id.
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
public class Payment {
    /**
     * The status codes are spaced in steps of ten, and so are the type codes below.
     */
    public static final int STATUS_NO = 10;
    public static final int STATUS_YES = 20;
    public static final int STATUS_DELETE = 90;

    public static final int TYPE_CONSUME = 10;
    public static final int TYPE_CARD_RECHARGE = 20;
    public static final int TYPE_CARD_REFUND = 30;
    public static final int TYPE_FINANCE = 40;
    public static final int TYPE_EXPEND = 50;
    public static final int TYPE_CARD_BUY_CARD = 60;

    private String id;
    private long userId;
    private int type;
    private String orderId;
    private int rechargeId;
    private String expendRecordId;
    private int ticketUseId;
    private long employeeId;
    private long payTypeId;
    private int status;
    /**
     * Money amounts are kept as strings rather than numbers, so this class does no rounding or
     * arithmetic on them.
     */
    private String money;
    private String realMoney;
    private String changeMoney;
    private String remark;
    private String deductTimes;
    private String projectContent;
    private long createdAt;
    private long updatedAt;
    private long clearTime;
}
