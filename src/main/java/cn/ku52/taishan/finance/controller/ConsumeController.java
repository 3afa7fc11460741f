/*
 * Exposes front-desk and inter-service HTTP endpoints for a store's consumption records. Each
 * endpoint checks input and permissions, then hands off to ConsumeService, PrintService or
 * BillService. Read endpoints take the store id either from the authenticated operator or, for
 * any-service callers, from a userId parameter. Endpoints that change prices or move records first
 * take a lock from LockService on a key built by billService.lockKey from the store id, so these
 * writes for one store run one at a time. The lock is released in finally whatever the outcome. A
 * LockException becomes a failed result asking the caller to retry, while other exceptions
 * propagate.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.ConsumeNoEndDto;
import cn.ku52.taishan.finance.dto.ConsumeUpdateSellEmployeeRequest;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.ConsumeService;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/front-api/consume")
public class ConsumeController {

    @Autowired
    ConsumeService consumeService;

    @Autowired
    PrintService printService;

    @Autowired
    GateService gateService;

    @Resource
    LockService lockService;

    @Autowired
    BillService billService;


    @GetMapping(value = "/no-end")
    @ApiOperation("查询出门店2天内未落钟的消费数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ConsumeDto>> listNoEndConsume() {
        // The store id comes from the logged-in operator, not from a request parameter.
        return new JsonResult<List<ConsumeDto>>(consumeService.noEnd(AuthContext.getOperator().getUserId()));
    }

    /**
     * 消费转移打印小票
     */
    @PostMapping(value = "/print-for-transfer")
    @ApiOperation("消费转移打印小票")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> consumePrintForTransfer(@RequestParam String transferIds) {
        return new JsonResult<String>(printService.printForTransfer(AuthContext.getOperator().getUserId(), transferIds));
    }

    /**
     * 查询出技师是否有2天内未落钟的消费
     * 将需要查询的技师放在list中
     * 返回一个对象，key为技师id，value为false，代表没有未落钟的消费，value为true，代表有未落钟的消费
     */
    @ApiOperation("查询出技师是否有2天内未落钟的消费")
    @Authorize("any-service")
    @GetMapping(value = "/no-end-by-employee-ids")
    public JsonResult<Map<Long, Boolean>> listNoEndConsumeByEmployeeIds(@RequestParam List<Long> employeeIds) {
        // This endpoint is open to any-service callers, yet it still reads the store id from the
        // operator in AuthContext, while the endpoints below take it as the userId parameter.
        return new JsonResult<>(consumeService.noEndByEmployeeIds(AuthContext.getOperator().getUserId(), employeeIds));
    }

    /**
     * 查询出技师是否有未落钟的消费
     */
    @ApiOperation("查询出技师是否有未落钟的消费")
    @Authorize("any-service")
    @GetMapping(value = "/noFinishByEmployeeId")
    public JsonResult<Boolean> noFinishConsumeByEmployeeId(@RequestParam long userId, @RequestParam long employeeId) {
        // userId is the store id supplied by the calling service and is passed through without the
        // positive check that finish-inner applies.
        return new JsonResult<>(consumeService.noFinishByEmployeeId(userId, employeeId));
    }

    @ApiOperation("查询出技师未落钟的消费(组装好的数据)")
    @Authorize("any-service")
    @GetMapping(value = "/no-end-by-employee")
    public JsonResult<List<ConsumeNoEndDto>> listNoEndConsumeByEmployeeId(@RequestParam long userId, @RequestParam long employeeId) {
        return new JsonResult<>(consumeService.noEndByEmployeeId(userId, employeeId));
    }

    @ApiOperation("查询出技师未落钟的消费(只有消费表数据)")
    @Authorize("any-service")
    @GetMapping(value = "/noEndByEmployeeId")
    public JsonResult<List<ConsumeDto>> listNoEndByEmployeeId(@RequestParam long userId, @RequestParam long employeeId) {
        return new JsonResult<>(consumeService.noEndListByEmployeeId(userId, employeeId));
    }

    @ApiOperation("查询出技师2天内未落钟的消费(只有消费表数据)")
    @Authorize("any-service")
    @GetMapping(value = "/noEndByEmployeeIdAndTime")
    public JsonResult<List<ConsumeDto>> listNoEndByEmployeeIdAndTime(@RequestParam long userId, @RequestParam long employeeId) {
        return new JsonResult<>(consumeService.noEndListByEmployeeIdAndTime(userId, employeeId));
    }

    /**
     * 检测消费中是否存在安排开单的消费
     */
    @PostMapping(value = "/check-appoint-consume")
    @ApiOperation("检测消费中是否存在安排开单的消费")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Integer>> consumeCheckAppointConsume(@RequestParam String consumeIds) {
        // A missing or empty string is rejected before parsing; consumeIds is read as JSON array
        // text such as ["a","b"].
        if (StringUtils.isEmpty(consumeIds)) {
            throw new ValidationException("消费IDS不允许为空");
        }
        List<String> consumeIdList = new ArrayList<>();
        // Any parse failure, including text that is not a JSON array, is reported as an
        // invalid-ids validation error instead of the raw exception.
        try {
            consumeIdList.addAll((Collection) JsonUtil.strToObj(consumeIds, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("消费IDS不合法");
        }
        // An empty array such as [] parses without error, so emptiness has to be checked again
        // after parsing.
        if (consumeIdList.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        // Duplicates are found by comparing sizes: ["a","b","a"] has 3 entries but its set has 2,
        // so it is rejected.
        if (consumeIdList.size() != new HashSet<>(consumeIdList).size()) {
            throw new ValidationException("消费IDS不允许重复");
        }
        return new JsonResult<>(consumeService.checkAppointConsume(consumeIdList));
    }

    @ApiOperation("修改消费单价")
    @Authorize({"gateway", "operator", "any-service"})
    @PostMapping("/update-price-v2")
    public JsonResult<Map<String, Object>> consumeUpdatePriceV2(@RequestParam String consumeId, @RequestParam String price) {
        // lockId starts at 0 and keeps that value if acquire throws; release in finally is still
        // called with it.
        long lockId = 0l;
        // The key depends only on the store id, so every locked write endpoint here and in
        // ConsumePadController for the same store contends for one lock.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // acquire either returns the id later passed to release or throws LockException, which
            // the catch below handles; the permission checks run while the lock is held.
            lockId = lockService.acquire(key, 30, 5000);

            // Two gate tasks grant access: with task 121009 checkProject stays false; without it
            // but with 121023, checkProject becomes true and is passed on to updatePriceV2; with
            // neither, a RuntimeException propagates after finally releases the lock.
            boolean checkProject = false;
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121009);
            if (!task) {
                boolean taskForProject = gateService.task(AuthContext.getOperator().getEmployeeId(), 121023);
                if (!taskForProject) {
                    throw new RuntimeException("您没有修改单价的权限");
                }
                checkProject = true;
            }

            return new JsonResult<>(consumeService.updatePriceV2(AuthContext.getOperator(), consumeId, price, checkProject));
        } catch (LockException e) {
            // Lock contention is returned as a failed JsonResult with a retry message instead of
            // being rethrown.
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/lock-price")
    @ApiOperation("锁定消费单价")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> consumeLockPrice(@RequestParam String consumeId) {
        long lockId = 0l;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            // The empty check runs after the lock is taken, so an empty id still acquires and
            // releases the lock before failing.
            if (StringUtils.isEmpty(consumeId)) {
                throw new ValidationException("消费ID不允许为空[consumeId]");
            }

            // Gate task 123011 is required; without it a RuntimeException propagates, and finally
            // still releases the lock.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 123011);
            if (!task) {
                throw new RuntimeException("您没有锁定单价的权限");
            }

            return new JsonResult<String>(consumeService.lockPrice(AuthContext.getOperator(), consumeId), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation("将技师名下 未落钟的消费数据落钟")
    @Authorize("any-service")
    @PostMapping("/finish-inner")
    public JsonResult<List<Map<String, Object>>> consumeFinishByEmployeeId(@RequestParam long userId, @RequestParam long employeeId) {
        // Both ids come from the calling service rather than AuthContext, so zero or negative
        // values are rejected before finish is called.
        if (userId <= 0) {
            throw new ValidationException("门店ID不合法[userId]");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空[employeeId]");
        }
        return new JsonResult<>(consumeService.finish(userId, employeeId));
    }

    @PostMapping(value = "/transfer-by-room")
    @ApiOperation("消费转移以房间为维度")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> consumeTransferByRoom(@RequestParam Integer roomId, @RequestParam Integer newRoomId, @RequestParam String consumeIds) {
        long lockId = 0l;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Validation happens inside the locked section; roomId and newRoomId are required
            // Integer parameters, unboxed for these comparisons.
            if (StringUtils.isEmpty(consumeIds)) {
                throw new ValidationException("消费IDS不允许为空[consumeIds]");
            }
            if (roomId <= 0) {
                throw new ValidationException("房间ID不合法[roomId]");
            }
            if (newRoomId <= 0) {
                throw new ValidationException("新的房间ID不合法[newRoomId]");
            }

            // consumeIds is passed on as raw text; unlike check-appoint-consume, it is not parsed
            // or checked for duplicates here.
            return new JsonResult<>(consumeService.transferByRoom(AuthContext.getOperator(), roomId, newRoomId, consumeIds), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation("根据ID获取数据")
    @Authorize("any-service")
    @GetMapping("/findListByIds")
    public JsonResult<List<ConsumeDto>> consumeFindListByIds(@RequestParam long userId, @RequestParam List<String> ids) {
        // ids must hold 1 to 100 entries; for example, 101 ids pass the first check and fail the
        // second.
        if (ids ==null || ids.size() == 0) {
            throw new ValidationException("ids不允许为空");
        }
        if (ids.size() > 100) {
            throw new ValidationException("ids个数需要在1到100之间");
        }
        return new JsonResult<>(consumeService.findListByIds(userId, ids));
    }

    @ApiOperation("修改未结账的消费的营销人员")
    @Authorize("any-service")
    @PostMapping("/update-sell-employee")
    public JsonResult<String> updateSellEmployee(@SpringQueryMap ConsumeUpdateSellEmployeeRequest consumeUpdateSellEmployeeRequest) {
        // The request object is filled from request parameters, and the result carries the
        // service's return value with empty message fields.
        return new JsonResult<>(consumeService.consumeUpdateSellEmployeeForEmpower(consumeUpdateSellEmployeeRequest), "", "");
    }
}
