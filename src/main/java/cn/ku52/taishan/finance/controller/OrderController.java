/*
 * Serves the front-desk checkout endpoints under one request prefix: quoting a checkout, creating
 * an order, paying it, verifying and redeeming coupons, code payment and printing a receipt after
 * payment. Every handler reads the caller from AuthContext, hands the work to BillService,
 * OrderService or PrintService, and wraps the result in JsonResult. Handlers that change state
 * first take a lock from LockService on a key built by billService.lockKey from the caller's user
 * id, and they release it in finally. Order creation and payment also need GateService.task to
 * approve the operator's employee id before any service call is made.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.OrderCheckCouponRequest;
import cn.ku52.taishan.finance.dto.OrderCodePayRequest;
import cn.ku52.taishan.finance.dto.OrderDto;
import cn.ku52.taishan.finance.dto.OrderRequest;
import cn.ku52.taishan.finance.dto.OrderWriteCodeRequest;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.OrderService;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 订单控制器
 */
@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/front-api/order")
public class OrderController {

    @Autowired
    BillService billService;

    @Autowired
    OrderService orderService;

    @Autowired
    GateService gateService;

    @Resource
    LockService lockService;

    @Autowired
    PrintService printService;

    /**
     * 获取结账信息
     */
    @ApiOperation("获取结账信息")
    @Authorize({"gateway", "operator"})
    @PostMapping("")
    public JsonResult<Map<String, Object>> order(@Valid OrderRequest request) throws Exception {
        // The service map carries an orderData entry, which this endpoint strips before
        // responding. The other entries are returned unchanged.
        Map<String, Object> map = billService.getOrderMoney(AuthContext.getOperator(), request);
        map.remove("orderData");
        return new JsonResult<>(map);
    }


    /**
     * 创建订单
     */
    @ApiOperation("创建订单")
    @Authorize({"gateway", "operator"})
    @PostMapping("/create-v3")
    public JsonResult<Map<String, Object>> orderCreateV3(@RequestParam String billIds, @RequestParam String consumeIds, @RequestParam int splitBill, @RequestParam String prepayConsumeIds) {
        // lockId stays 0 if acquire throws, and the finally block still passes that value to
        // release. The key is built before the try, so a user id that does not parse as a long
        // fails with NumberFormatException before the lock is touched.
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key, 30, 5000);

            // Task code 123008L gates checkout for the operator's employee id. A false result
            // throws a RuntimeException, which the LockException catch does not handle, so it
            // leaves the method while finally still releases the lock.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123008L);
            if (!task) {
                throw new RuntimeException("您没有结账的权限");
            }

            OrderDto orderDto = orderService.createV3(AuthContext.getOperator(), billIds, consumeIds, splitBill, prepayConsumeIds);

            // The response always pairs the new order with an empty payments list.
            return new JsonResult<>(new HashMap<String, Object>() {{
                put("order", orderDto);
                put("payments", new ArrayList<>());
            }});
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Tries orderService.newCreate first and falls back to the createV3 path only when it returns
     * null. A non-null map is returned to the client as is.
     */
    @ApiOperation("创建订单-新版")
    @Authorize({"gateway", "operator"})
    @PostMapping("/new-create")
    public JsonResult<Map<String, Object>> orderNewCreate(@RequestParam String billIds, @RequestParam String consumeIds, @RequestParam int splitBill, @RequestParam String prepayConsumeIds) throws Exception {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key, 30, 5000);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123008L);
            if (!task) {
                throw new RuntimeException("您没有结账的权限");
            }

            // The inner catch turns any exception from newCreate or createV3 into a failed
            // JsonResult carrying the exception message. The permission check above sits outside
            // this try, so its exception still propagates.
            try {
                Map<String, Object> resMap = orderService.newCreate(AuthContext.getOperator().getUserId(), consumeIds);
                if (resMap == null) {
                    OrderDto orderDto = orderService.createV3(AuthContext.getOperator(), billIds, consumeIds, splitBill, prepayConsumeIds);
                    return new JsonResult<>(new HashMap<String, Object>() {{
                        put("order", orderDto);
                        put("payments", new ArrayList<>());
                    }});
                } else {
                    return new JsonResult<Map<String, Object>>(resMap);
                }
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage());
            }
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 获取结账信息
     */
    @ApiOperation("获取结账信息")
    @Authorize({"gateway", "operator"})
    @PostMapping("/info-v2")
    public JsonResult<Map<String, Object>> infoV2(@Valid OrderRequest request) {
        return new JsonResult<>(billService.getOrderMoneyV2(AuthContext.getOperator(), request, "PC"));
    }

    /**
     * Pays an order after two permission checks, holding the lock across both checks and the
     * billService.orderPay call.
     */
    @ApiOperation("结账-新版")
    @Authorize({"gateway", "operator"})
    @PostMapping("/pay")
    public JsonResult<String> pay(@Valid BillPayV3Request request) throws Exception {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123008L);
            if (!task) {
                throw new RuntimeException("您没有结账的权限");
            }

            // Rounding off small change needs the extra task code 121003L. A smallChange of "0.50"
            // parses to 0.5 and triggers the check, while "0" skips it. A null or non-numeric
            // value throws here, after the lock has been taken.
            if (Double.parseDouble(request.getSmallChange()) > 0) {
                boolean taskPaySmallChange = gateService.task(AuthContext.getOperator().getEmployeeId(), 121003L);
                if (!taskPaySmallChange) {
                    throw new RuntimeException("您没有抹零的权限");
                }
            }

            // setParams runs only after both checks pass and before orderPay receives the request.
            request.setParams();
            return new JsonResult<>(billService.orderPay(AuthContext.getOperator(), request, "PC"), "", "结账成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Coupon verification and redemption take the same per-user lock as order creation and
     * payment, but they skip the GateService check.
     */
    @ApiOperation("验证卡券")
    @Authorize({"gateway", "operator"})
    @PostMapping("/check-coupon")
    public JsonResult<Object> orderCheckCoupon(@Valid OrderCheckCouponRequest request) {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(billService.orderCheckCoupon(AuthContext.getOperator(), request));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation("核销卡券")
    @Authorize({"gateway", "operator"})
    @PostMapping("/write-code")
    public JsonResult<Object> orderWriteCode(@Valid OrderWriteCodeRequest request) {
        long lockId = 0;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(billService.orderWriteCode(AuthContext.getOperator(), request));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Code payment and receipt printing run without the per-user lock and without a GateService
     * check.
     */
    @ApiOperation("移动扣款")
    @Authorize({"gateway", "operator"})
    @PostMapping("/code-pay")
    public JsonResult<String> codePay(@Valid OrderCodePayRequest request) {
        return new JsonResult<>(true, "", billService.codePayForOrder(AuthContext.getOperator(), request));
    }

    @ApiOperation("结账后，打印小票 新版支付")
    @Authorize({"gateway", "operator"})
    @GetMapping("/print-after-pay")
    public JsonResult<Map<String, Object>> billPrintAfterPay(@RequestParam String orderId) {
        return new JsonResult<>(printService.printAfterPayForNewPay(AuthContext.getOperator(), orderId));
    }
}
