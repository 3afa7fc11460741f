/*
 * Handles the front desk's room dynamic data and three room-changing actions: setting work status,
 * occupying a room, and cancelling an occupation. Each changing action follows the same pattern:
 * build a lock key from the caller's user id, acquire it through LockService, call RoomService
 * while holding it, and release it in finally. Work-status changes lock on BillService's key,
 * while occupy and cancel share RoomOccupyService's key, so occupy and cancel for one user are
 * serialized against each other.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.RoomOccupyService;
import cn.ku52.taishan.finance.service.RoomService;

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

/**
 * 房间接口
 */
@Api(tags = "房间接口")
@RestController
@RequestMapping("/app.php/front-api/room")
public class RoomController {

    @Autowired
    RoomService roomService;

    @Resource
    LockService lockService;

    @Resource
    BillService billService;

    @Resource
    RoomOccupyService roomOccupyService;

    /**
     * 房间动态数据
     */
    @GetMapping("/trends")
    @ApiOperation("房间动态数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> roomTrends() {
        return new JsonResult<>(roomService.trends(AuthContext.getOperator().getUserId()));
    }

    /**
     * 修改房间状态
     */
    @PostMapping("/update-work-status")
    @ApiOperation("修改房间状态")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomUpdateWorkStatus(@RequestParam long roomId, @RequestParam int workStatus) {

        // lockId starts at 0 so the finally block always has a value to release. If acquire
        // throws, release is called with 0.
        long lockId = 0L;
        // AuthContext.getUserId() returns a string that is parsed here, outside the try. A
        // non-numeric id throws NumberFormatException before any lock is taken, and the finally
        // block is never reached.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            return new JsonResult<>(roomService.updateWorkStatus(AuthContext.getOperator(), roomId, workStatus), "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 占房
     */
    @PostMapping("/occupy")
    @ApiOperation("占房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomOccupy(@RequestParam long roomId) {

        long lockId = 0L;
        String key = roomOccupyService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The success message is fixed, and the service's string becomes the data field of the
            // result.
            return new JsonResult<>(roomService.occupy(AuthContext.getOperator(), roomId), "", "占用成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 取消占房
     */
    @PostMapping("/cancel-occupy")
    @ApiOperation("取消占房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomCancelOccupy(@RequestParam long roomId) {
        long lockId = 0L;
        String key = roomOccupyService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Cancel builds the same occupy lock key as occupy, so the two cannot run at the same
            // time for one user. Only the user id is passed here, not the whole operator.
            return new JsonResult<>(roomService.cancelOccupy(AuthContext.getOperator().getUserId(), roomId), "", "取消占用成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

}
