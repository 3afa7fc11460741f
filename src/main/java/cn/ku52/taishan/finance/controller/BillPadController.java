/*
 * Serves the service-pad endpoints for bills: bills awaiting payment, checks on whether a hand-tag
 * or room number can open a bill or take more consumption, adding consumption, opening and
 * returning bills, print data and an edit-permission check. Read endpoints pass the operator's
 * user id from AuthContext straight to BillService, PrintService or GateService. The write
 * endpoints add-consume, create and back-v2 first take a lock whose key BillService derives from
 * the user id. Writes for one user therefore run one at a time, and a failed lock yields a retry
 * message.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.finance.dto.BillPadServeDto;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/bill")
public class BillPadController {

    @Autowired
    GateService gateService;

    @Autowired
    PrintService printService;

    @Autowired
    BillService billService;

    @Resource
    LockService lockService;

    @ApiOperation("等待结账的账单")
    @Authorize({"gateway", "operator"})
    @GetMapping(value = "/wait-pay")
    public JsonResult<List<BillPadServeDto>> billPadServe() {
        return new JsonResult<>(this.billService.padServe(AuthContext.getOperator().getUserId()));
    }

    @ApiOperation("检测手牌号或房间号是否可以开单")
    @Authorize({"gateway", "operator"})
    @PostMapping(value = "/can-create")
    public JsonResult<String> billPadCanCreate(@RequestParam String number) {
        // The result is ignored and nothing is caught, so any exception from padCanCreate
        // propagates; success is reported only when it returns normally.
        this.billService.padCanCreate(AuthContext.getOperator().getUserId(), number);
        return new JsonResult<>(true, "", "success");
    }

    @ApiOperation("手牌号或房间号是否可以添加消费")
    @Authorize({"gateway", "operator"})
    @PostMapping(value = "/can-add")
    public JsonResult<String> billPadCanAdd(@RequestParam String number) {
        // Unlike can-create, any exception is caught here and its message is returned as a failure
        // response instead of propagating.
        try {
            this.billService.padCanAdd(AuthContext.getOperator().getUserId(), number);
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage());
        }

        return new JsonResult<>(true, "", "可以添加消费");
    }

    @PostMapping(value = "/add-consume")
    @ApiOperation("添加消费")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> billPadAddConsume(@RequestParam String data) throws Exception {
        long lockId = 0;
        // Long.parseLong throws NumberFormatException for a non-numeric user id, and this happens
        // outside the try, before any lock is taken.
        String key = this.billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = this.lockService.acquire(key, 30, 5000);

            // The empty check runs while the lock is held. A ValidationException is not a
            // LockException, so it propagates to the caller, and finally still releases the lock.
            if (StringUtils.isEmpty(data)) {
                throw new ValidationException("数据不允许为空[data]");
            }

            return new JsonResult<>(true, "", this.billService.padAddConsume(AuthContext.getOperator(), data));
        } catch (LockException e) {
            e.printStackTrace();
        } finally {
            this.lockService.release(lockId);
        }
        return new JsonResult<>(false, "当前操作过于频繁，请重试");
    }


    @PostMapping(value = "/create")
    @ApiOperation("开单")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> billPadCreate(@RequestParam String data) throws Exception {
        long lockId = 0;
        String key = this.billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = this.lockService.acquire(key, 30, 5000);

            if (StringUtils.isEmpty(data)) {
                throw new ValidationException("数据不允许为空[data]");
            }


            // Opening a bill goes through the same padAddConsume call as add-consume, so both
            // endpoints process the data payload identically here.
            return new JsonResult<>(true, "", this.billService.padAddConsume(AuthContext.getOperator(), data));
        } catch (LockException e) {
            e.printStackTrace();
        } finally {
            this.lockService.release(lockId);
        }
        return new JsonResult<>(false, "当前操作过于频繁，请重试");
    }


    @PostMapping(value = "/back-v2")
    @ApiOperation(value = "退单", notes = "技师默认不打回原位")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> billPadBackV2(@RequestParam String id) {

        long lockId = 0;
        String key = this.billService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = this.lockService.acquire(key, 30, 5000);

            // 0 and null are passed as fixed values for the last two parameters of backV2.
            Map<String, Object> resMap = this.billService.backV2(AuthContext.getOperator(), id, 0, null);
            // Success is recognised only by this exact message text. Any other message, or none,
            // returns the service map unchanged as the response data.
            if (!"操作成功".equals(resMap.get("message"))) {
                return new JsonResult<>(resMap);
            }

            // The double-brace initializer builds an anonymous HashMap subclass. On success the
            // service map is replaced by action 1 and a fixed message.
            return new JsonResult<>(new HashMap<String, Object>() {{
                put("action", 1);
                put("message", "退单成功");
            }});
        } catch (LockException e) {
            e.printStackTrace();
        } finally {
            this.lockService.release(lockId);
        }
        return new JsonResult<>(false, "当前操作过于频繁，请重试");
    }


    @PostMapping(value = "/print-create-bill")
    @ApiOperation("开单打印数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> billPadPrintCreateBill(@RequestParam String consumeIds) {
        // The third argument alone separates the two print endpoints: true here for opening a
        // bill, false in print-add-consume below, both through padPrintCreateBill.
        return new JsonResult<>(this.printService.padPrintCreateBill(AuthContext.getOperator().getUserId(), consumeIds, true));
    }


    @PostMapping(value = "/print-add-consume")
    @ApiOperation("添加消费打印数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> billPadPrintAddConsume(@RequestParam String consumeIds) {
        return new JsonResult<>(this.printService.padPrintCreateBill(AuthContext.getOperator().getUserId(), consumeIds, false));
    }

    @PostMapping("/can-update-bill")
    @ApiOperation("是否可以修改账单")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> billPadCanUpdateBill() {
        // Permission is checked by GateService for the operator's employee id against the fixed
        // task code 140008; false returns a failure with null data.
        boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 140008L);
        if (!task) {
            return new JsonResult<>(false, "您没有修改账单的权限哦", null);
        }
        return new JsonResult<>(true, "", "可以修改");
    }
}
