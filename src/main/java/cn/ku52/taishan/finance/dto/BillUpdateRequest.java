/*
 * Text parameters for a partial bill update keyed by billId.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;

/**
 * Only the parameters that are sent are changed; they arrive as text and the service parses them.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BillUpdateRequest {
    @NotBlank(message = "账单ID不允许为空[billId]")
    private String billId;
    /**
     * All optional fields are Strings, so an unsent one stays null and a sent one still needs
     * parsing; no number format is checked here.
     */
    private String projectId;
    private String roomId;
    private String quantity;
    private String employeeId;
    private String clockType;
    private String serviceBegin;
    private String billTypeId;
    private String billMemberId;
    private String remark;
    private String totalPerson;
}
