/*
 * Locks an unpaid order by inserting one OrderLock row after checking the store id, the order id
 * and the order's state.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.finance.mapper.OrderLockMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderLock;

import java.time.Instant;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class OrderLockService {

    @Resource
    OrderMapper orderMapper;
    @Resource
    OrderLockMapper orderLockMapper;

    public boolean create(long userId, String orderId) {
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (StringUtils.isEmpty(orderId)) {
            throw new ValidationException("订单ID不允许为空");
        }
        Order order = orderMapper.findOneById(userId, orderId);
        if (order == null) {
            throw new DataNotExistException("订单不存在");
        }
        // Only an order with status and paymentStatus both 10 can be locked; these checks run
        // before the lock lookup, so an already locked order whose state has changed still throws.
        if (order.getStatus() != 10) {
            throw new RuntimeException("该订单不是正常状态,不允许锁定");
        }
        if (order.getPaymentStatus() != 10) {
            throw new RuntimeException("该订单不是未支付状态,不允许锁定");
        }
        // An existing lock returns true without a second insert; otherwise the result is whether
        // the insert affected exactly one row.
        Long orderLockId = orderLockMapper.findIdByOrderId(userId, orderId);
        if (orderLockId != null) {
            return true;
        }
        long now = Instant.now().getEpochSecond();
        int res = orderLockMapper.insert(OrderLock.builder()
                .orderId(orderId)
                .userId(userId)
                .createdAt(now)
                .updatedAt(now)
                .build());
        return res == 1;
    }
}
