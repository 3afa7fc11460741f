/*
 * Data record for one work entry linking a customer, bill, consumption, project and employee with
 * service, star-level and clock-type codes, a quantity and a status. Lombok generates accessors, a
 * builder and both constructors, and Jackson maps fields to snake_case names.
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
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@AllArgsConstructor
@NoArgsConstructor
public class Work {

    /**
     * Allowed values for status, matching its field comment: normal, voided, returned.
     */
    public static final int STATUS_NORMAL = 10;
    public static final int STATUS_INVALID = 20;
    public static final int STATUS_BACK = 30;

    private String id;

    //客户ID
    private long userId;

    //账单ID
    private String billId;

    //消费ID
    private String consumeId;

    //项目ID
    private long projectId;

    //服务类型
    private int serviceType;

    //项目星级
    private long starLevel;

    //钟数类型
    private int clockType;

    //员工ID
    private long employeeId;

    /**
     * Kept as text rather than a number.
     */
    private String quantity;

    //状态：10:正常，20:作废，30:退回
    private int status;

    private long createdAt;

    private long updatedAt;

    private long clearTime;
}
