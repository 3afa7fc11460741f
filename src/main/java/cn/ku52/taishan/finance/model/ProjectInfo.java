/*
 * Holds one project's listing state for a user. Lombok supplies accessors, a builder and both
 * constructors. Jackson maps the camelCase fields to snake_case keys, so projectId reads and
 * writes as project_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 项目信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ProjectInfo {
    /**
     * These are the allowed values for shelfStatus and isLimit. Those fields are plain Strings, so
     * nothing here enforces the values.
     */
    public static final String SHELF_STATUS_ON = "on";
    public static final String SHELF_STATUS_OFF = "off";
    public static final String IS_LIMIT_YES = "yes";
    public static final String IS_LIMIT_NO = "no";

    private long projectId;                  // 项目id
    private long userId;                         // 用户id
    private String shelfStatus;             // 上架状态 on: 已上架, off: 未上架
    private String isLimit;                 // 是否设置配额, yes: 设置了配额, no: 未设置配额
    private String remainQuantity;          // 剩余额度
    private String createdAt;
    private String updatedAt;
}
