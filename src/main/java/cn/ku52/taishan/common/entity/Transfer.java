/*
 * Row entity written by TransferMapper.insertList.
 */
package cn.ku52.taishan.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stored change record: the changed row (data), the changed fields (modifyData) and the prior
 * state (conditionData), all as JSON.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Transfer {

    /**
     * Not in the insert's column list, so it stays 0 on rows built for insertion.
     */
    private long id;

    private long userId;

    private String type;

    private String businessType;

    private String data;

    private String modifyData;

    private String conditionData;

    /**
     * Epoch seconds, set by TransferCommonService.insert to one value shared by the whole batch.
     */
    private long createdAt;
}
