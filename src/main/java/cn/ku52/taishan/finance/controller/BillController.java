/*
 * Exposes the cashier's bill operations over HTTP, handing each one to BillService or PrintService
 * and wrapping the result in a JsonResult. Read-only lookups and the service-to-service sync call
 * go straight to the service. Each locked endpoint follows one pattern: build a lock key from the
 * caller's user id, acquire it through LockService, check the employee's permission codes with
 * GateService where required, call BillService, and release the lock in finally. Because all of
 * them lock on billService.lockKey for the same user id, they run one at a time per user. A
 * LockException becomes a failed JsonResult with a retry message, while permission failures are
 * thrown as RuntimeException and leave the method, except in billGroup.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.BillDto;
import cn.ku52.taishan.finance.dto.BillGetConsumePriceRequest;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.BillServeDto;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.BillUpdateRequest;
import cn.ku52.taishan.finance.dto.DeleteConsumeDto;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.CommonService;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/front-api/bill")
public class BillController {

    @Autowired
    PrintService printService;

    @Autowired
    BillService billService;

    @Autowired
    CommonService commonService;

    /**
     * Answers whether an employee holds a numbered permission; when task(employeeId, code) returns
     * false, the calling endpoint throws a RuntimeException with a permission message.
     */
    @Autowired
    GateService gateService;

    @Resource
    LockService lockService;

    @ApiOperation(value = "根据ID 查询出服务中、服务完成的的账单(即正常未结账的账单)")
    @Authorize(value = "any-service")
    @GetMapping(value = "/findServiceById")
    public JsonResult<BillDto> billFindOneById(@RequestParam long userId, @RequestParam String id) {

        // userId comes from the query string rather than AuthContext, because only service callers
        // reach this endpoint and they say whose bills to search.
        return new JsonResult<>(billService.findOneById(userId, id));
    }

    @ApiOperation(value = "使用中的账单")
    @Authorize(value = {"gateway", "operator"})
    @GetMapping(value = "/serve")
    public JsonResult<List<BillServeDto>> billServe() {
        // Same service call as billServeList below, but the user id comes from the authenticated
        // operator instead of a request parameter.
        return new JsonResult<>(billService.serve(AuthContext.getOperator().getUserId()));
    }

    @ApiOperation(value = "使用中的账单")
    @Authorize(value = "any-service")
    @GetMapping(value = "/findService")
    public JsonResult<List<BillServeDto>> billServeList(@RequestParam long userId) {
        return new JsonResult<>(billService.serve(userId));
    }


    @ApiOperation(value = "结账后，打印小票")
    @Authorize(value = {"gateway", "operator"})
    @GetMapping(value = "/print-after-pay")
    public JsonResult<Map<String, Object>> billPrintAfterPay(@RequestParam String orderId) {
        // Receives the whole operator rather than just its user id, unlike the lookup calls above.
        return new JsonResult<>(printService.printAfterPay(AuthContext.getOperator(), orderId));
    }

    @ApiOperation(value = "获取消费的价格")
    @Authorize(value = {"gateway", "operator"})
    @PostMapping(value = "/get-consume-price-v2")
    public JsonResult<String> billGetConsumePrice(
            @Valid @SpringQueryMap BillGetConsumePriceRequest request) {
        // A read path with no lock and no GateService check; only @Valid binding and @Authorize
        // guard it.
        return new JsonResult<>(billService.getConsumePrice(AuthContext.getOperator().getUserId(), request));
    }

    @PostMapping(value = "/update")
    @ApiOperation(value = "整单修改")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billUpdate(@Valid @SpringQueryMap BillUpdateRequest request) {
        // Starts at 0 so the finally block has a value to pass to release even when acquire throws
        // before assigning it; every locked endpoint below repeats this.
        long lockId = 0L;
        // Parsed before the try, so a non-numeric user id throws NumberFormatException before any
        // lock is taken and the finally block never runs.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // Holding this key blocks every other locked bill endpoint for the same user. The
            // arguments 30 and 5000 are identical on every endpoint in this class, and a failure
            // to acquire lands in the LockException handler.
            lockId = lockService.acquire(key, 30, 5000);
            // The permission check runs inside the lock. Its RuntimeException is not caught by the
            // LockException handler, so it propagates to the caller while finally still releases
            // the lock.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123009L);
            if (!task) {
                throw new RuntimeException("您没有整单修改的权限");
            }
            return new JsonResult<>(billService.update(AuthContext.getOperator(), request), "", "操作成功");
        } catch (LockException e) {
            // Only lock failures are handled here: the stack trace is printed and the caller gets
            // a JsonResult built with false and a retry message.
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试", "");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/update-consume-v2")
    @ApiOperation(value = "修改消费")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billUpdateConsume(@Valid @SpringQueryMap BillUpdateConsumeRequest request) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Either permission is enough. For example, with 123007 false and 123014 true the
            // condition below is false and the update goes ahead. Only when both are false is the
            // request refused, and both lookups always run before the test.
            boolean taskNotQuantity = gateService.task(AuthContext.getOperator().getEmployeeId(), 123014L);
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123007L);
            if (!task && !taskNotQuantity) {
                throw new RuntimeException("您没有编辑消费或编辑消费(不含数量)的权限");
            }
            // Receives the user id and employee id as separate values rather than the operator
            // object.
            return new JsonResult<>(billService.updateConsumeForPc(AuthContext.getOperator().getUserId(),
                    AuthContext.getOperator().getEmployeeId(),
                    request));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/pay-v3")
    @ApiOperation(value = "结账")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billPayV3(@Valid @SpringQueryMap BillPayV3Request request) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Checkout permission comes first; billToFinish checks the same code 123008.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123008L);
            if (!task) {
                throw new RuntimeException("您没有结账的权限");
            }
            // smallChange arrives as a string. "0.5" parses above zero and triggers the extra
            // permission check, while "0" or a negative value skips it. A null or non-numeric
            // value throws from parseDouble inside the lock, and finally still releases it.
            if (Double.parseDouble(request.getSmallChange()) > 0) {
                boolean taskPaySmallChange = gateService.task(AuthContext.getOperator().getEmployeeId(), 121003L);
                if (!taskPaySmallChange) {
                    throw new RuntimeException("您没有抹零的权限");
                }
            }
            // Runs only after both permission checks have passed, right before the prepared
            // request goes to payV3.
            request.setParams();
            return new JsonResult<>(billService.payV3(AuthContext.getOperator(), request, true), "", "结账成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation(value = "增量同步结账")
    @Authorize(value = "any-service")
    @PostMapping(value = "/transfer-pay")
    public JsonResult<String> billTransferPay(@RequestBody String financePayMap) {
        // The body is read as a raw string and parsed here into an untyped Map instead of being
        // bound to a DTO, so transferPay receives exactly the keys the sender supplied. No lock
        // and no GateService check are involved.
        Map<String, Object> newMap = JsonUtil.strToObj(financePayMap, Map.class);
        return new JsonResult<>(billService.transferPay(newMap), "", "操作成功");
    }

    @PostMapping(value = "/cancel")
    @ApiOperation(value = "取消订单")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billCancel(@RequestParam String orderId) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Apart from @Authorize, cancelling needs only the lock; no GateService permission is
            // checked.
            return new JsonResult<>(billService.cancel(AuthContext.getOperator().getUserId(), orderId), "", "订单取消成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/unbind-pay-lock")
    @ApiOperation(value = "取消锁定")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billUnbindPayLock(@RequestParam String billId) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // billId is forwarded as received, and no GateService check runs before the payment
            // lock is removed.
            return new JsonResult<>(billService.unbindPayLock(AuthContext.getOperator().getUserId(), billId), "", "解除支付锁定成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/to-finish")
    @ApiOperation(value = "预结转已结")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billToFinish(@RequestParam String billId) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Reuses the checkout permission from billPayV3, so an employee who may check out may
            // also finish a pre-settled bill.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123008L);
            if (!task) {
                throw new RuntimeException("您没有结账的权限");
            }
            return new JsonResult<>(billService.toFinish(AuthContext.getOperator(), billId), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/check-before-create")
    @ApiOperation(value = "开单前的检测")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<Map<String, Object>> billCheckBeforeCreate() {
        // 不做检测，固定返回默认值
        Map<String, Object> retMap = new HashMap<String, Object>() {
            {
                {
                    // Double-brace initialisation builds an anonymous HashMap subclass whose
                    // instance initialiser fills the two keys. The innermost braces are an
                    // ordinary block that changes nothing.
                    put("check_confirm", false);
                    put("message", "");
                }
            }
        };
        return new JsonResult<>(retMap);
    }


    @PostMapping(value = "/group")
    @ApiOperation(value = "拼为团体手牌")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billGroup(@RequestParam long handId, @RequestParam String handIdsList) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Same permission code that billLeftOut requires when a batchId is given.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121024L);
            if (!task) {
                throw new RuntimeException("您没有拼为团体的权限");
            }
            return new JsonResult<>(billService.group(AuthContext.getOperator(), handId, handIdsList), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            // Unlike the other locked endpoints, any other exception, including the permission
            // RuntimeException above, is caught here and its message returned in a failed result
            // instead of propagating. This handler follows the LockException one so that lock
            // failures keep their retry message.
            e.printStackTrace();
            return new JsonResult<>(false, e.getMessage());
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/save-remark")
    @ApiOperation(value = "修改账单备注")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billSaveRemark(@RequestParam String billId, @RequestParam String remark) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(billService.saveRemark(AuthContext.getOperator(), billId, remark), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/add")
    @ApiOperation(value = "加钟")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billAdd(@RequestParam String consumeList) throws Exception {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Any exception other than LockException from add leaves through the declared throws
            // Exception after finally has released the lock.
            return new JsonResult<>(billService.add(AuthContext.getOperator(), consumeList), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/transfer")
    @ApiOperation(value = "消费转移")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<Map<String, Object>> billTransfer(
            @RequestParam Long sendHandId,
            @RequestParam Long receiveHandId,
            @RequestParam String consumeIds) throws Exception {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // consumeIds is forwarded as the raw request string, and transfer receives the fixed
            // value 10 as its last argument. The returned map becomes the data of the JsonResult.
            return new JsonResult<>(billService.transfer(AuthContext.getOperator(), sendHandId, receiveHandId, consumeIds, 10));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation(value = "退单")
    @Authorize(value = {"gateway", "operator", "any-service"})
    @PostMapping(value = "/back-v2")
    public JsonResult<Map<String, Object>> billBackV2(@RequestParam String billId, @RequestParam int employeeBack) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Stays null when the employee holds the unrestricted refund permission, so backV2
            // then gets no time limit. It is set only on the time-limited path below.
            Integer cancelBillTime = null;
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123010L);
            if (!task) {
                // Fallback path: an employee without 123010 needs 123015. The allowed window is
                // then read from dictionary type 4370 for this user.
                boolean taskTimeLimit = gateService.task(AuthContext.getOperator().getEmployeeId(), 123015L);
                if (!taskTimeLimit) {
                    throw new RuntimeException("您没有退单的权限");
                }
                String cancelBillTimeString = commonService.dictionaryFindByTypeId(AuthContext.getOperator().getUserId(), 4370L);
                // The dictionary value is parsed as an integer. "30" yields 30 and is passed to
                // backV2, while "0" or a negative value is refused below. A null or non-numeric
                // string throws NumberFormatException, and the lock is still released.
                cancelBillTime = Integer.valueOf(cancelBillTimeString);
                if (cancelBillTime <= 0) {
                    throw new RuntimeException("账单已超出限时退单时间，不能退单");
                }
            }

            // employeeBack is forwarded unchanged as an int, together with the possibly null time
            // limit.
            return new JsonResult<>(billService.backV2(AuthContext.getOperator(), billId, employeeBack, cancelBillTime));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/change-type")
    @ApiOperation(value = "修改账单类型")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billChangeType(
            @RequestParam String bill_ids,
            @RequestParam Integer service_type) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Changing the bill type needs its own permission. bill_ids is forwarded as one raw
            // string, and any splitting is left to changeType.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123013L);
            if (!task) {
                throw new RuntimeException("您没有结账时更改账单类型的权限");
            }
            return new JsonResult<>(billService.changeType(AuthContext.getOperator(), bill_ids, service_type), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/updated-quantity")
    @ApiOperation(value = "更新消费的数量")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billUpdatedQuantity(
            @RequestParam String consumeId,
            @RequestParam String billId,
            @RequestParam String quantity) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Both permissions are required and checked in order. An employee lacking 123007 gets
            // the general edit message even if 123012 is also missing.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123007L);
            if (!task) {
                throw new RuntimeException("您没有编辑消费的权限");
            }
            boolean task2 = gateService.task(AuthContext.getOperator().getEmployeeId(), 123012L);
            if (!task2) {
                throw new RuntimeException("您没有PC首页通过加减号编辑数量的权限");
            }
            return new JsonResult<>(billService.updatedQuantity(AuthContext.getOperator(), consumeId, billId, quantity), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/delete-consume")
    @ApiOperation(value = "删除消费")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<DeleteConsumeDto> billDeleteConsume(
            @RequestParam String consumeId,
            @RequestParam String billId,
            @RequestParam Integer employeeBack) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The emptiness test runs after the lock is acquired, so an empty or null billId still
            // takes and releases the lock. The ValidationException propagates like the permission
            // errors do.
            if (StringUtils.isEmpty(billId)) {
                throw new ValidationException("账单ID不允许为空[billId]");
            }
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123006L);
            if (!task) {
                throw new RuntimeException("您没有删除消费的权限");
            }
            return new JsonResult(billService.deleteConsumeForPc(AuthContext.getOperator(), consumeId, billId, employeeBack, false));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/create")
    @ApiOperation(value = "添加消费")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billCreate(@Valid @SpringQueryMap BillCreateRequest request) throws Exception {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Unlike the other endpoints, this form passes true and an empty string before the
            // service result, so the value from create sits in the third position.
            return new JsonResult<>(true, "", billService.create(AuthContext.getOperator(), request));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/unbind-group")
    @ApiOperation(value = "解绑团体手牌")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billUnbindGroup(@RequestParam int handId, @RequestParam String batchId) {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Unbinding a group needs only the lock; handId and batchId go to unbindGroup without
            // a GateService check.
            return new JsonResult<>(billService.unbindGroup(AuthContext.getOperator(), handId, batchId), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/left-out")
    @ApiOperation(value = "开空单")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billLeftOut(@RequestParam int handId, @RequestParam int serviceType,
                                          @RequestParam(required = false) String batchId) throws Exception {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Fully qualified because the simple name StringUtils already refers to Spring's
            // import. isNotEmpty is false for both null and "", so only a supplied batchId
            // triggers the group permission check.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(batchId)) {
                boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121024L);
                if (!task) {
                    throw new RuntimeException("您没有拼为团体的权限");
                }
            }
            // Opening permission is always required. With a batchId both checks must pass, and the
            // group check runs first, so its message is the one returned when both are missing.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123004L);
            if (!task) {
                throw new RuntimeException("您没有开单的权限");
            }
            return new JsonResult<>(billService.leftOut(AuthContext.getOperator(), handId, serviceType, batchId), "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }


    @PostMapping("/left-out-group")
    @ApiOperation(value = "团体 开空单")
    @Authorize(value = {"gateway", "operator"})
    public JsonResult<String> billLeftOutGroup(@RequestParam String handIdList, @RequestParam int serviceType) throws Exception {
        long lockId = 0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Only the opening permission is checked here. handIdList goes to leftOutGroup as a
            // raw string, with no group-permission check like the one in billLeftOut.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123004L);
            if (!task) {
                throw new RuntimeException("您没有开单的权限");
            }
            return new JsonResult<>(billService.leftOutGroup(AuthContext.getOperator(), handIdList, serviceType), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }
}
