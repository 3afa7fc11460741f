/*
 * Carries one consumption line of a bill with its pricing, service period, clock and star level,
 * the nested project data and display strings. Jackson maps every field, the nested ProjectDto
 * included, to snake_case names, so projectInfo is read and written as a project_info object.
 * Money and quantity fields are strings, while ids, times and codes are numbers.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import cn.ku52.taishan.basic.dto.ProjectDto;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmployeeUpdateConsumeDto {
    private String id;
    private long userId;
    private String billId;
    /**
     * basePrice, price, discountMoney and modifyMoney are separate strings; nothing here derives
     * one from another.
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
    private int status;
    private int pay;
    private int remark;
    private long sellEmployeeId;
    private long createdAt;
    private long updatedAt;
    private long finishAt;
    private long clearTime;
    /**
     * Nested object rather than an id; projectId above is kept as a separate field.
     */
    private ProjectDto projectInfo;
    private String projectName;
    private String projectName2;
    private String clockTypeString;
    private String starLevelString;
}
