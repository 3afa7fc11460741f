/*
 * Keeps a history of payment attempts per order, where only the latest record counts: status 20
 * means paid, and status 10 blocks retries and cancellation for 60 seconds after creation.
 * insertForPay opens an attempt, update records its outcome, checkPaying decides whether the order
 * may be cancelled, and checkOrderCloudPayYes reports whether the latest attempt has status 20.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.SnowUtil;
import cn.ku52.taishan.finance.mapper.OrderExecutionMapper;
import cn.ku52.taishan.finance.model.OrderExecution;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderExecutionService {

    @Autowired
    CommonService commonService;

    @Resource
    OrderExecutionMapper orderExecutionMapper;

    /**
     * With no attempt at all it returns before asking the remote endpoint. Example: a status 10
     * attempt created 45 seconds ago throws saying to retry in 15 seconds; one 60 or more seconds
     * old falls through to the remote check.
     */
    public void checkPaying(long userId, String orderId) {
        OrderExecution orderExecution = orderExecutionMapper.findLastOneByOrderId(userId, orderId);
        if (orderExecution == null) {
            return;
        }
        if (orderExecution.getStatus() == 20) {
            // 如果支付成功
            throw new RuntimeException("订单已扣款,不能取消");
        } else if (orderExecution.getStatus() == 10) {
            // 如果是支付中状态的话,判断是否过了支付有效期
            long now = Instant.now().getEpochSecond();
            if (orderExecution.getCreatedAt() + 60 > now) {
                throw new RuntimeException("当前订单 ID: " + orderId + " 正在支付中,请" + (60 + orderExecution.getCreatedAt() - now) + "秒之后再试");
            }
        }
        // 请求是否可以取消订单的接口
        String url = "/transfer/pay/order-can-cancel";
        Map<String, Object> dataMap = commonService.doGet(url, new HashMap<String, Object>() {{
            put("order_id", orderId);
        }});
        // A can_cancel of 2 throws the endpoint's message; any other value lets the call return
        // normally.
        if ((int) dataMap.get("can_cancel") == 2) {
            throw new RuntimeException((String) dataMap.get("message"));
        }
    }

    public void update(long userId, long id, String data, int status) {
        long now = Instant.now().getEpochSecond();
        int res = orderExecutionMapper.updateStatusById(userId, id, data, status, now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
    }

    /**
     * Status 20 returns the existing record with no new insert, an unexpired status 10 throws, and
     * every other case inserts a fresh status 10 record.
     */
    public OrderExecution insertForPay(long userId, String orderId) {
        long now = Instant.now().getEpochSecond();
        OrderExecution orderExecutionExists = orderExecutionMapper.findLastOneByOrderId(userId, orderId);
        if (orderExecutionExists != null) {
            if (orderExecutionExists.getStatus() == 20) {
                // 如果支付成功
                return orderExecutionExists;
            } else if (orderExecutionExists.getStatus() == 10) {
                // 如果是支付中状态的话,判断是否过了支付有效期
                if (orderExecutionExists.getCreatedAt() + 60 > now) {
                    throw new RuntimeException("当前订单 ID: " + orderId + " 正在支付中,请" + (60 + orderExecutionExists.getCreatedAt() - now) + "秒之后再试");
                }
            }
        }
        OrderExecution orderExecutionCreate = OrderExecution.builder()
                .id(SnowUtil.snowId())
                .userId(userId)
                .orderId(orderId)
                .data("")
                .status(10)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int res = orderExecutionMapper.insert(orderExecutionCreate);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        return orderExecutionCreate;
    }

    public boolean checkOrderCloudPayYes(long userId, String orderId) {
        OrderExecution orderExecution = orderExecutionMapper.findLastOneByOrderId(userId, orderId);
        if (orderExecution == null) {
            return false;
        }
        return orderExecution.getStatus() == 20;
    }
}
