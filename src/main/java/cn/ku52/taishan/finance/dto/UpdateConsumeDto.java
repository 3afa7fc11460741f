/*
 * Bundles the user, operator and update request for changing a consumption, together with the
 * checks to apply, the action source and the success message to report.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateConsumeDto {
    private long userId;
    private long operatorEmployeeId;
    private BillUpdateConsumeRequest request;
    /**
     * Three primitive switches, each false unless set.
     */
    private boolean canCheckServiceBegin;
    private boolean canCheckTask;
    private boolean canTransferInsert;
    /**
     * 操作来源, 如 pc
     */
    private String actionFrom;
    private String successMessage;
}
