/*
 * Exposes the pad cashier's consume endpoints: deleting a consume, listing a bill's unpaid
 * consumes, changing a consume's unit price and rewriting a bill from submitted consume data. Each
 * writing endpoint builds a lock key from the caller's user id through billService.lockKey,
 * acquires it from LockService, runs any permission check through gateService.task, delegates to
 * BillService or ConsumeService, and releases the lock in finally. A LockException becomes a
 * failed JsonResult asking the caller to retry.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.finance.dto.ConsumePadNoPayByBillDto;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.ConsumeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/consume")
public class ConsumePadController {

    @Autowired
    BillService billService;

    @Autowired
    ConsumeService consumeService;

    @Resource
    LockService lockService;

    @Autowired
    GateService gateService;


    @PostMapping(value = "/delete")
    @ApiOperation(value = "删除消费", notes = "技师不打回原位")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> consumePadDelete(@RequestParam String id) {
        long lockId = 0l;
        // Long.parseLong runs before the try, so a non-numeric user id throws
        // NumberFormatException before any lock handling starts.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // All three writing endpoints pass the same user id to lockKey, so one user's delete,
            // price and bill edits contend for the key it returns.
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<String>(billService.deleteConsume(AuthContext.getOperator(), id, null, 0, false), "", "删除成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @GetMapping("/no-pay-by-bill")
    @ApiOperation("获取账单的未结账的消费")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ConsumePadNoPayByBillDto>> consumePadNoPayByBill(@RequestParam String billId) {
        // This endpoint only reads, so it takes no lock, and the unpaid consumes are looked up
        // under the operator's user id.
        return new JsonResult<List<ConsumePadNoPayByBillDto>>(consumeService.padNoPayByBill(AuthContext.getOperator().getUserId(), billId));
    }

    @PostMapping(value = "/update-price")
    @ApiOperation("修改消费单价")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> consumePadUpdatePrice(@RequestParam String id, @RequestParam String price) {
        long lockId = 0l;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            // The flag stays false when the employee holds task 121009. It becomes true only when
            // that check fails and task 121023 passes, and it is then handed to updatePriceV2.
            boolean checkProject = false;
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121009);
            if (!task) {
                boolean taskForProject = gateService.task(AuthContext.getOperator().getEmployeeId(), 121023);
                if (!taskForProject) {
                    // The LockException handler does not catch this RuntimeException, so it
                    // propagates to the caller, while finally still releases the lock.
                    throw new RuntimeException("您没有修改单价的权限");
                }
                checkProject = true;
            }

            return new JsonResult<Map<String, Object>>(consumeService.updatePriceV2(AuthContext.getOperator(), id, price, checkProject));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @PostMapping(value = "/update-v2")
    @ApiOperation("修改账单")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> consumePadUpdateV2(@RequestParam String billId, @RequestParam String consumeData) {
        long lockId = 0l;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // 判断任务Id
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 140008);
            // The permission check runs while the lock is held, and the early return still
            // releases the lock through finally.
            if (!task) {
                return new JsonResult<>(false, "您没有修改账单的权限哦", null);
            }
            return new JsonResult<>(billService.padUpdateV2(AuthContext.getOperator(), billId, consumeData), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }
}
