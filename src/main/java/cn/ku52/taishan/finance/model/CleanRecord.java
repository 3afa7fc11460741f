/*
 * Holds one room cleaning record, with JSON names in snake_case through Jackson, while Lombok
 * generates accessors, a builder and constructors. The two constants give the status codes.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// 房间清洁记录
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class CleanRecord {
    /**
     * Status code while cleaning is under way, the 10 value of status.
     */
    public static final int STATUS_ING = 10;
    /**
     * Status code once cleaning is finished, the 20 value of status.
     */
    public static final int STATUS_FINISH = 20;
    // 房间记录的主键id
    private long id;
    // 用户 ID
    private long userId;
    // 房间主键id
    private long roomId;
    // 清洁工ID,主键id
    private long cleanEmployeeId;
    // 清洁开始时间
    private long cleanAt;
    // 清洁结束员工ID
    private long finishEmployeeId;
    // 清洁结束时间
    private long finishAt;
    // 状态
    // 10清洁中/20清洁完成
    private int status;
    // 创建时间
    private String createdAt;
    // 更新时间
    private String updatedAt;
}
