/*
 * Carries the payment options for a bill: card, member, front discount key, payment list,
 * transfers, surcharge, remark and discount. Two of its flags have builder defaults of false.
 */
package cn.ku52.taishan.finance.dto.inner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BillPayV3Inner {
    private long cardId;
    private String frontDiscountKey;
    private int memberId;
    /**
     * Unset flags read as false, e.g. when only the order money is computed.
     */
    @Builder.Default
    private Boolean needConsumeOriginal = false;
    private Boolean needUpdateDataBase;
    @Builder.Default
    private Boolean canPayType = false;
    /**
     * 支付方式, JSON 数组
     */
    private String payTypeList;
    private String smallChange;
    /**
     * Untyped maps; their keys are not checked here.
     */
    private List<Map<String, Object>> transferList;
    private String surcharge;
    private String remark;
    private String discountAmount;
    private String percentage;
}
