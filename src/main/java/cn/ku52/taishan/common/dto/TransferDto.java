/*
 * Caller-side form of one change record: the Transfer fields except id, businessType and
 * createdAt, which the insert omits or TransferCommonService sets.
 */
package cn.ku52.taishan.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TransferDto {

    private long userId;

    private String type;

    private String data;

    private String modifyData;

    private String conditionData;
}
