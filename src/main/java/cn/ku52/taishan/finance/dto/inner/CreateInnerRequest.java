/*
 * Bundles the switches that steer an internal create request; all are primitive booleans, so each
 * is false unless set.
 */
package cn.ku52.taishan.finance.dto.inner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateInnerRequest {
    private boolean billCanExists;
    private boolean canInsertTransfer;
    private boolean canDeviceCreateConsume;
    private boolean canDeviceCreateByAppoint;
    private boolean haveServiceBegin;
    private boolean canCheckTask;
    /**
     * Lombok generates isPad() and setPad() for this field.
     */
    private boolean isPad;
    private boolean canAuto;
    private boolean canOvertime;
    private boolean canCreateByAppointOrder;
    private boolean canCreateSourceDeviceEmployee;
}
