/*
 * Records a reversal row for a bill and appends a "back_bill:create" entry to the caller's
 * transfer list. The row's type comes from comparing the bill's age with a per-store time limit
 * read from the dictionary. The caller owns the transfer list and whatever transaction wraps the
 * call, so nothing is persisted beyond the single insert here.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BackBillMapper;
import cn.ku52.taishan.finance.model.BackBill;
import cn.ku52.taishan.finance.model.Bill;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 撤账表
 *
 **/
@Service
public class BackBillService {

    @Autowired
    CommonService commonService;

    @Resource
    BackBillMapper backBillMapper;

    /**
     * 新增订单时新增撤账表信息
     *
     * @param userId
     * @param employeeId
     * @param bill
     * @param remark
     * @param transferList
     */
    public void create(long userId, long employeeId, Bill bill, String remark, List<Map<String, Object>> transferList) {
        long now = Instant.now().getEpochSecond();
        BackBill backBill = BackBill.builder()
                .billId(bill.getId())
                .employeeId(employeeId)
                .createdAt(now)
                .remark(remark)
                .updatedAt(now)
                .userId(userId)
                .type(10)
                .build();
        // Dictionary entry 4370 is read as minutes and converted to seconds, so "5" gives a limit
        // of 300. A non-numeric value makes Integer.parseInt throw. Zero or a negative value
        // leaves the limit at 0.
        String cancelBillTimeConfig = commonService.dictionaryFindByTypeId(userId, 4370L);
        int cancelBillTime = 0;
        if (Integer.parseInt(cancelBillTimeConfig) > 0) {
            cancelBillTime = Integer.parseInt(cancelBillTimeConfig) * 60;
        }
        // Type stays 10 only while the bill is younger than the limit. With a limit of 300, a bill
        // created 120 s ago keeps 10, while one created 300 s or more ago gets 20. With a limit of
        // 0, any bill not dated in the future gets 20.
        if (now - bill.getCreatedAt() >= cancelBillTime) {
            backBill.setType(20);
        }
        int backBillRes = backBillMapper.insert(backBill);
        // A zero row count throws before the transfer entry is added, so the list never describes
        // a row that was not written.
        if (backBillRes == 0) {
            throw new RuntimeException("操作失败");
        }
        transferList.add(
                new HashMap<String, Object>() {{
                    put("userId", userId);
                    put("type", "back_bill:create");
                    put("data", JsonUtil.objToStr(backBill));
                    // data and modifyData carry the same JSON snapshot, and conditionData stays
                    // empty because this is a create.
                    put("modifyData", JsonUtil.objToStr(backBill));
                    put("conditionData", "");
                }}
        );
    }
}
