/*
 * Carries the inputs for creating a bill: room, hand number, the consumptions as a JSON string,
 * the seller and a set of switches.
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
public class BillCreateInner {
    private long billRoomId;
    private String handNumber;
    private boolean haveServiceBegin;
    /**
     * 消费数据, JSON 数组
     */
    private String consumeList;
    private long sellEmployeeId;
    private boolean canAuto;
    private boolean canCreateByAppointOrder;
    /**
     * Lombok names the accessors of a boolean isPad field isPad() and setPad(), not isIsPad().
     */
    private boolean isPad;
    private boolean canOvertime;
    private boolean canCreateSourceDeviceEmployee;
}
