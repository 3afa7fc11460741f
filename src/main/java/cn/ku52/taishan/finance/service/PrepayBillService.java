/*
 * Inserts prepay bill records only for ids not already stored. It then appends one
 * "prepay_bill:create" entry per inserted record to a transfer list owned by the caller. The
 * caller's id list is pruned in place of ids that already exist, so the list passed in is changed.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.model.PrepayBill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PrepayBillService {

    @Resource
    PrepayBillMapper prepayBillMapper;

    public void insertList(
            long userId, List<String> prepayBillIds,
            long createdAt, List<Map<String, Object>> transferList
    ) {
        // A null or empty id list inserts nothing and leaves transferList untouched.
        if (prepayBillIds == null || prepayBillIds.size() == 0) {
            return;
        }
        List<String> billIdsExists = prepayBillMapper.findBillIdsByIds(prepayBillIds);
        // removeAll changes the caller's list, so it must be modifiable. For example, ids [a, b,
        // c] with [b] already stored leave [a, c]. If every id exists, the method returns below.
        prepayBillIds.removeAll(billIdsExists);
        if (prepayBillIds.size() == 0) {
            return;
        }
        List<PrepayBill> prepayBillList = prepayBillIds.stream()
                .map(billId -> PrepayBill.builder()
                        .billId(billId)
                        .createdAt(createdAt)
                        .updatedAt(createdAt)
                        .build()
                ).collect(Collectors.toList());

        final int prepayBillRes = prepayBillMapper.insertList(prepayBillList);
        // Every built record must be inserted. Any shortfall throws before a transfer entry is
        // added.
        if (prepayBillRes != prepayBillList.size()) {
            throw new RuntimeException("操作失败");
        }
        for (PrepayBill prepayBill : prepayBillList) {
            // For a create, data and modifyData carry the same JSON and conditionData is empty.
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "prepay_bill:create");
                put("data", JsonUtil.objToStr(prepayBill));
                put("modifyData", JsonUtil.objToStr(prepayBill));
                put("conditionData", "");
            }});
        }

    }

}
