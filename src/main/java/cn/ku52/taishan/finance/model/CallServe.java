/*
 * Holds one call or request record from a room, with a type, a status and the staff involved.
 * Jackson reads and writes the fields in snake_case. Lombok supplies the accessors, equals,
 * hashCode, toString and a builder. The static getStatusString turns a stored status code into its
 * Chinese display label.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class CallServe {
    /**
     * Status codes step by ten from 20; getStatusString has a label for each of these five and for
     * no other value.
     */
    public static final int STATUS_PENDING = 20;
    public static final int STATUS_CONFIRM = 30;
    public static final int STATUS_CANCEL = 40;
    public static final int STATUS_INVALID = 50;
    public static final int STATUS_DELETE = 90;

    /**
     * The pay argument is matched against the STATUS_ codes, so getStatusString(30) returns the
     * STATUS_CONFIRM label. Any other value, such as 0 or 10, falls to default and yields an empty
     * string, never null.
     */
    public static String getStatusString(int pay){
        switch (pay){
            case STATUS_PENDING:
                return "待处理";
            case STATUS_CONFIRM:
                return "已确认";
            case STATUS_CANCEL:
                return "已取消";
            case STATUS_INVALID:
                return "已作废";
            case STATUS_DELETE:
                return "已删除";
            default:
                return "";
        }
    }

    /**
     * Ends in a slash, so a file name can be appended straight after it.
     */
    public static final String COVER_URL_PREFIX = "callServe/";

    /**
     * These codes differ from ButteryNotice's, where goods is also 20 but voice is 40, so a type
     * from one class cannot be copied into the other as is.
     */
    public static final int TYPE_CALL = 10;
    public static final int TYPE_GOODS = 20;
    public static final int TYPE_VOICE = 30;

    @Getter
    @Setter
    private long id;
    @Getter
    @Setter
    private long userId;
    @Getter
    @Setter
    private int type;//10呼叫，20商品，30语音
    @Getter
    @Setter
    private String consumeId;
    @Getter
    @Setter
    private long projectId;
    @Getter
    @Setter
    private long handId;
    @Getter
    @Setter
    private String handNumber;
    @Getter
    @Setter
    private long roomId;
    @Getter
    @Setter
    private String roomNumber;
    @Getter
    @Setter
    private String roomName;
    @Getter
    @Setter
    private long serviceId; // 服务ID或商品ID
    @Getter
    @Setter
    private String serviceValue;
    @Getter
    @Setter
    private int quantity;
    @Getter
    @Setter
    private long employeeId;//提交服务的员工
    @Getter
    @Setter
    private long handleEmployeeId;//处理服务的员工
    /**
     * Holds a STATUS_ code, but the setter accepts any int; a value outside the five codes has an
     * empty label.
     */
    @Getter
    @Setter
    private int status;
    @Getter
    @Setter
    private String source;//服务来源
    @Getter
    @Setter
    private long printAt;
    @Getter
    @Setter
    private long createdAt;
    @Getter
    @Setter
    private long updatedAt;

    /**
     * Unset builder fields come through as 0 for the numbers and null for the four String fields,
     * consumeId, handNumber, roomNumber, roomName, serviceValue and source included.
     */
    @Builder
    public CallServe(final long id, final long userId, final int type, final String consumeId, final long projectId,
                     final long handId, final String handNumber, final long roomId, final String roomNumber, final String roomName,
                     final long serviceId, final String serviceValue, final int quantity, final long employeeId, final long handleEmployeeId,
                     final int status, final String source, final long printAt, final long createdAt, final long updatedAt) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.consumeId = consumeId;
        this.projectId = projectId;
        this.handId = handId;
        this.handNumber = handNumber;
        this.roomId = roomId;
        this.roomNumber = roomNumber;
        this.roomName = roomName;
        this.serviceId = serviceId;
        this.serviceValue = serviceValue;
        this.quantity = quantity;
        this.employeeId = employeeId;
        this.handleEmployeeId = handleEmployeeId;
        this.status = status;
        this.source = source;
        this.printAt = printAt;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Leaves every number at 0 and every String at null until the setters fill them, which is the
     * form Jackson needs to build an instance before setting fields.
     */
    public CallServe() {

    }
}
