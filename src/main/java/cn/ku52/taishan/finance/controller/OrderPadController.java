/*
 * Serves the service-pad checkout flow: creating an order from one bill id, paying it, cancelling
 * it, reading unpaid order details and card payment amounts, and printing after payment, several
 * in both an original and a v2 form. Handlers that create, pay or cancel take the per-user lock
 * from LockService, keyed by billService.lockKey on the caller's user id, and release it in
 * finally. Reads and prints run without the lock. Unlike the front-desk controller, none of these
 * handlers asks GateService for permission, and the pay and info handlers pass the raw data string
 * straight to BillService to interpret.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.dto.OrderPadCardPayMoneyV2Request;
import cn.ku52.taishan.finance.dto.OrderPadDto;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.OrderService;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/order")
public class OrderPadController {

    @Autowired
    PrintService printService;

    @Autowired
    BillService billService;

    @Autowired
    OrderService orderService;

    @Resource
    LockService lockService;

    /**
     * Both print endpoints forward the order id and device tag to PrintService unchanged and take
     * no lock. print-order-v2 goes to the new-pay printing path.
     */
    @ApiOperation("支付后的打印")
    @Authorize({"gateway", "operator"})
    @PostMapping("/print-order")
    public JsonResult<Map<String, Object>> orderPadPrint(@RequestParam String orderId, @RequestParam String deviceTag) {
        return new JsonResult<>(printService.padPrintOrder(AuthContext.getOperator(), orderId, deviceTag));
    }

    @ApiOperation("支付后的打印-新版支付")
    @Authorize({"gateway", "operator"})
    @PostMapping("/print-order-v2")
    public JsonResult<Map<String, Object>> orderPadPrintAfterPay(@RequestParam String orderId, @RequestParam String deviceTag) {
        return new JsonResult<>(printService.printAfterPayPadForNewPay(AuthContext.getOperator(), orderId, deviceTag));
    }

    @ApiOperation("创建订单")
    @Authorize({"gateway", "operator"})
    @PostMapping("/create")
    public JsonResult<Map<String, OrderPadDto>> orderPadCreate(@RequestParam String billId) {
        // lockId stays 0 if acquire throws. A LockException becomes a failed result with a retry
        // message, and any other exception from padCreate propagates after finally releases the
        // lock.
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(orderService.padCreate(AuthContext.getOperator(), billId));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Uses the same locking as create, but the order is built by padCreateNew.
     */
    @ApiOperation("创建订单-新版")
    @Authorize({"gateway", "operator"})
    @PostMapping("/create-v2")
    public JsonResult<Map<String, OrderPadDto>> orderPadCreateV2(@RequestParam String billId) {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(orderService.padCreateNew(AuthContext.getOperator(), billId));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * The whole payment request arrives as one data string, which padPay parses. The lock is held
     * for the full payment call, and a success always carries the fixed checkout-success message.
     */
    @ApiOperation("订单支付")
    @Authorize({"gateway", "operator"})
    @PostMapping("/pay")
    public JsonResult<String> orderPadPay(@RequestParam String data) {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(billService.padPay(AuthContext.getOperator(), data), "", "结账成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Same as pay, but delegates to padPayV2.
     */
    @ApiOperation("订单支付 新版")
    @Authorize({"gateway", "operator"})
    @PostMapping("/pay-v2")
    public JsonResult<String> orderPadPayV2(@RequestParam String data) {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(billService.padPayV2(AuthContext.getOperator(), data), "", "结账成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * A read-only amount lookup, so it runs without the per-user lock.
     */
    @ApiOperation("智客获取会员卡支付金额")
    @Authorize({"gateway", "operator"})
    @PostMapping("/card-pay-money-v2")
    public JsonResult<Object> orderPadCardPayMoneyV2(@Valid OrderPadCardPayMoneyV2Request request) {
        return new JsonResult<>(billService.padCardPayMoneyV2(AuthContext.getOperator(), request));
    }

    /**
     * Cancelling uses the same lock key as creation and payment for the same user id, and the
     * service receives the user id taken from getOperator.
     */
    @ApiOperation("取消订单")
    @Authorize({"gateway", "operator"})
    @PostMapping("/cancel")
    public JsonResult<String> orderPadCancel(@RequestParam String orderId) {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(billService.cancel(AuthContext.getOperator().getUserId(), orderId), "", "订单取消成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation("获取未结账的订单信息")
    @Authorize({"gateway", "operator"})
    @PostMapping("/info")
    public JsonResult<Map<String, Object>> orderPadInfo(@RequestParam String data) {
        // Only the order entry of the padInfo result is returned. It is cast unchecked to a map,
        // so a missing entry gives null data and a non-map value throws ClassCastException.
        Map<String, Object> resultMap = (Map<String, Object>) billService.padInfo(AuthContext.getOperator(), data).get("order");
        return new JsonResult<>(resultMap);
    }

    @ApiOperation("获取未结账的订单信息 新版")
    @Authorize({"gateway", "operator"})
    @PostMapping("/info-v2")
    public JsonResult<Map<String, Object>> orderPadInfoV2(@RequestParam String data) {
        // Does the same extraction as info, but from padInfoV2.
        Map<String, Object> resultMap = (Map<String, Object>) billService.padInfoV2(AuthContext.getOperator(), data).get("order");
        return new JsonResult<>(resultMap);
    }
}
