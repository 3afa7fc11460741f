/*
 * Records one bill transfer as a snake_case JSON data object with Lombok-generated accessors,
 * constructors and builder, linking a transferring bill and a receiving bill by their string ids.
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
public class BillTransfer {
    public final static int TYPE_PC = 10;
    public final static int TYPE_SERVICE_PAD = 20;
    public final static int TYPE_DEVICE = 30;
    public final static int TYPE_MOBILE_APP = 40;

    private long id;
    private long userId;
    /**
     * Holds one of the TYPE_* values; left unset it stays 0, which matches none of them.
     */
    private int type;
    private long employeeId;
    private String transferBillId;
    private String receiveBillId;
    private String consumeId;
    private long createdAt;
    private long updatedAt;
}
