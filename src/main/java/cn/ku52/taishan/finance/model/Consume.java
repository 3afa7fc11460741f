/*
 * Plain data entity for a consumption record: Lombok generates getters, setters, equals/hashCode,
 * a builder and both constructors, and Jackson reads and writes each field under a snake_case
 * name, so userId becomes user_id. The int constants give the codes for status and pay, and
 * getPayString turns a pay code into its display text.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消费实体
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Consume {

    /**
     * 状态-正常
     */
    public static final int STATUS_NORMAL = 10;

    /**
     * 状态-已作废
     */
    public static final int STATUS_INVALID = 20;

    /**
     * 支付状态-未支付
     */
    public static final int PAY_NO = 10;

    /**
     * 支付状态-已支付
     */
    public static final int PAY_YES = 20;

    /**
     * 支付状态-支付中
     */
    public static final int PAY_LOCK = 30;

    /**
     * 支付状态
     *
     * @param pay 支付值
     * @return 支付状态文字
     */
    public static String getPayString(int pay) {
        // Each case returns, so no case falls through: 10 gives 未支付, 20 gives 已支付 and 30 gives
        // 支付中.
        switch (pay) {
            case PAY_NO:
                return "未支付";
            case PAY_YES:
                return "已支付";
            case PAY_LOCK:
                return "支付中";
        }
        // Any other code, including the 0 an unset pay field holds, yields an empty string rather
        // than an error.
        return "";
    }

    private String id;
    private long userId;
    private String billId;
    /**
     * basePrice, price, discountMoney, modifyMoney and quantity are Strings, so this class does no
     * numeric parsing or rounding.
     */
    private String basePrice;
    private int allowDiscount;
    private long pricePlanId;
    private String price;
    private String discountMoney;
    private long projectId;
    private long roomId;
    private int serviceType;
    private String quantity;
    private long starLevel;
    private int clockType;
    private long serviceBegin;
    private long serviceEnd;
    private int serviceTime;
    private String modifyMoney;
    /**
     * Unset int fields stay 0, which matches none of the STATUS_ or PAY_ constants.
     */
    private int status;
    private int pay;
    private int remark;
    private long sellEmployeeId;
    private long createdAt;
    private long updatedAt;
    private long finishAt;
    private long clearTime;
}
