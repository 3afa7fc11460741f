/*
 * Holds one bill record as a plain data object; Lombok generates accessors, equals/hashCode,
 * constructors and a builder, and Jackson reads and writes the fields in snake_case, so batchId
 * appears as batch_id in JSON.
 */
package cn.ku52.taishan.finance.model;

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
public class Bill {
    /**
     * 账单状态
     */
    public final static int STATUS_ACTIVE = 10;
    public final static int STATUS_FINISH = 20;
    public final static int STATUS_FREE = 30;
    public final static int STATUS_CANCEL = 50;

    /**
     * 用户账单状态
     */
    public final static int BILL_STATUS_PRESENCE = 10;
    public final static int BILL_STATUS_DEPARTURE = 20;

    /**
     * 会员账单特殊对待
     */
    public final static int TYPE_MEMBER = -1;
    public final static int TYPE_UNKNOWN = 0;

    private String id;
    private String batchId;
    private long userId;
    private long employeeId;
    private long handId;
    private int serviceType;
    private int totalPerson;
    private long typeId;
    private long memberId;
    private String remark;
    /**
     * Holds one of the STATUS_* values; a Bill built without setting it keeps the primitive
     * default 0, which matches none of them.
     */
    private int status;
    private long clearTime;
    private long createdAt;
    private long updatedAt;
}
