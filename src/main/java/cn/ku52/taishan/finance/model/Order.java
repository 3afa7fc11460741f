/*
 * Holds one order record as a plain data holder. Lombok generates the getters, setters,
 * equals/hashCode, a builder and both constructors. Jackson reads and writes the fields under
 * snake_case names, for example totalFee as total_fee.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Order {

    /**
     * Codes for status. They step by ten, and status is a plain int, so any other value is stored
     * unchanged.
     */
    public static final int STATUS_NORMAL = 10;
    public static final int STATUS_INVALID = 20;
    public static final int STATUS_BACK = 30;
    public static final int STATUS_UPDATE = 40;
    public static final int STATUS_RESERVE = 50;

    /**
     * Codes for paymentStatus. REFUND shares the value 30 with STATUS_BACK but belongs to the
     * other field.
     */
    public static final int PAYMENT_STATUS_NO = 10;
    public static final int PAYMENT_STATUS_YES = 20;
    public static final int PAYMENT_STATUS_REFUND = 30;

    /**
     * The two split-bill pairs use opposite numbers: here 10 means yes, while in SPLIT_BILL_*
     * below 10 means no, so never mix them.
     */
    public static final int ORDER_ACTION_SPLIT_BILL_YES = 10;
    public static final int ORDER_ACTION_SPLIT_BILL_NO = 20;

    public static final int SPLIT_BILL_NO = 10;
    public static final int SPLIT_BILL_YES = 20;

    /**
     * The money amounts below are held as strings, so parse them before doing arithmetic.
     */
    private String id;
    private long userId;
    private String number;
    //应收
    private String totalFee;
    //项目
    private String projectFee;
    //服务费
    private String serviceFee;
    //场地费
    private String roomFee;
    //技师打赏
    private String tipFee;
    //其他附加费用
    private String surchargeFee;
    //会员收银
    private int memberId;
    //是否使用次卡
    private long cardId;
    //抵扣所占百分比
    private int percentage;
    //会员卡优惠额度
    private String discount;
    private String smallChange;
    //收银员
    private long employeeId;
    //订单状态:10 正常；20 作废；30.反结账
    private int status;
    //支付状态:10.未支付;20.支付;30.反结账
    private int paymentStatus;
    // 10. 未拆账；20，已拆账
    private int splitBill;
    //反结账，作废备注
    private String remark;
    /**
     * These times are longs, so any one left unset by the builder or the no-arg constructor stays
     * 0.
     */
    private long createdAt;
    private long updatedAt;
    private long finishAt;
    private long clearTime;


}
