/*
 * A batch record with a String key, tied to a user and an employee, with long creation and update
 * times. Lombok builds the accessors, constructors and builder.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson writes employeeId as employee_id and createdAt as created_at.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Batch {

    /**
     * 主键
     */
    private String id;
    /**
     * 用户ID
     */
    private long userId;
    /**
     * 员工ID
     */
    private long employeeId;
    /**
     * 创建时间
     */
    private long createdAt;
    /**
     * 更新时间
     */
    private long updatedAt;
}
