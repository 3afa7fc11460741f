/*
 * Creates the payment rows for an order, one per pay type entry, and queues a payment:create
 * transfer record for each in the caller's list.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.PaymentMapper;
import cn.ku52.taishan.finance.model.Payment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PaymentService {
    @Autowired
    CommonService commonService;

    @Resource
    PaymentMapper paymentMapper;

    /**
     * Null or empty input returns an empty list without touching the database. Each entry's money
     * and change_money go through moneySetDecimal with scale 2; realMoney copies money, and type,
     * status, deduct and clearing fields get fixed defaults. Transfer entries are appended while
     * building, before the batch insert, and an insert count different from the list size throws.
     */
    public List<Payment> createList(Operator operator, List<Map<String, Object>> payTypeList, String orderId, List<Map<String, Object>> transferList) {
        List<Payment> paymentList = new ArrayList<>();
        if (payTypeList == null || payTypeList.size() == 0) {
            return paymentList;
        }
        long now = Instant.now().getEpochSecond();
        for (Map<String, Object> map : payTypeList) {
            // 支付方式的金额
            String money = commonService.moneySetDecimal((String) map.get("money"), 2);
            // 支付方式找零金额
            String changeMoney = commonService.moneySetDecimal((String) map.get("change_money"), 2);
            Payment payment = Payment.builder()
                    .id(commonService.getUniqueId(operator.getUserId()))
                    .userId(operator.getUserId())
                    .type(10)
                    .orderId(orderId)
                    .employeeId(operator.getEmployeeId())
                    .payTypeId(commonService.objectToLong(map.get("id")))
                    .status(20)
                    .money(money)
                    .realMoney(money)
                    .changeMoney(changeMoney)
                    .remark((String) map.get("remark"))
                    .createdAt(now)
                    .updatedAt(now)
                    .expendRecordId("")
                    .deductTimes("0.0")
                    .projectContent("")
                    .clearTime(0L)
                    .build();
            paymentList.add(payment);
            transferList.add(new HashMap<String, Object>() {{
                put("userId", payment.getUserId());
                put("type", "payment:create");
                put("data", JsonUtil.objToStr(payment));
                put("modifyData", JsonUtil.objToStr(payment));
                put("conditionData", "");
            }});
        }
        int paymentRes = paymentMapper.insertList(paymentList);
        if (paymentRes != paymentList.size()) {
            throw new RuntimeException("操作失败");
        }
        return paymentList;
    }

}
