/*
 * Gives service-pad clients the same order-lock endpoint as the front-desk controller, under the
 * service-pad-api prefix. The caller's per-user lock is acquired, OrderLockService.create locks
 * the order, and the lock is released in finally.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.OrderLockService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/service-pad-api/order-lock")
public class OrderLockPadController {

    @Autowired
    OrderLockService orderLockService;

    @Resource
    LockService lockService;

    @Resource
    BillService billService;

    @ApiOperation("订单锁定")
    @Authorize({"gateway", "operator"})
    @PostMapping("/create")
    public JsonResult<String> orderLockPadCreate(@RequestParam String orderId) {
        long lockId = 0;
        // The key comes from the same lockKey call on the same user id as the other order
        // handlers, so this request contends with checkout calls for that user. When acquire
        // throws LockException, the catch branch returns a failed result asking the user to retry,
        // and finally still calls release with lockId, which is still 0.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(orderLockService.create(AuthContext.getOperator().getUserId(), orderId), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }
}
