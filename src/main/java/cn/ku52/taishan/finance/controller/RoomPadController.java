/*
 * Serves the pad client's room actions: marking a room cleaned, showing work detail, listing rooms
 * with status, and occupying or cancelling an occupation. The three changing actions share one
 * pattern: derive a lock key from the caller's user id, acquire it through LockService, call
 * RoomService while holding it, and release it in finally. Only a LockException is turned into a
 * failed JsonResult with a retry message. Cleaning locks on BillService's key, while occupy and
 * cancel use RoomOccupyService's key, matching the front-desk RoomController.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.dto.RoomPadV3Dto;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.RoomBookingService;
import cn.ku52.taishan.finance.service.RoomOccupyService;
import cn.ku52.taishan.finance.service.RoomService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 房间接口-智客
 */
@Api(tags = "房间接口-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/room")
public class RoomPadController {

    @Autowired
    RoomService roomService;

    @Resource
    LockService lockService;

    @Resource
    BillService billService;

    @Resource
    RoomOccupyService roomOccupyService;

    @Autowired
    RoomBookingService roomBookingService;

    /**
     * 打扫完成
     */
    @PostMapping("/clean")
    @ApiOperation("打扫完成")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomPadUpdateWorkStatus(@RequestParam long roomId) {

        // lockId stays 0 if acquire throws, so in that case finally releases 0.
        long lockId = 0L;
        // The user id string is parsed before the try. A non-numeric id throws before any lock is
        // taken, so nothing is released.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The id check runs only after the lock is taken. For example, roomId 0 acquires the
            // lock and then throws ValidationException. The LockException catch does not handle
            // it, so finally releases the lock as the exception propagates.
            if (roomId <= 0) {
                throw new ValidationException("房间ID不合法");
            }

            return new JsonResult<>(roomService.padClean(AuthContext.getOperator(), roomId), "", "打扫完成");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 技师的工作详情
     */
    @ApiOperation("技师的工作详情")
    @Authorize({"gateway", "operator"})
    @GetMapping("/work-detail")
    public JsonResult<Map<String, Object>> roomPadWorkDetail(@RequestParam Long roomId) {
        // roomId is a boxed Long here, unlike the long used elsewhere, and it is forwarded
        // unchecked with the caller's user id.
        return new JsonResult<>(roomService.padWorkDetail(AuthContext.getOperator().getUserId(), roomId));
    }

    /**
     * 房间(待状态)
     */
    @ApiOperation("房间(待状态)")
    @Authorize({"gateway", "operator"})
    @GetMapping("/v3")
    public JsonResult<List<RoomPadV3Dto>> roomPadV3() {
        return new JsonResult<>(roomService.padV3(AuthContext.getOperator().getUserId()));
    }

    /**
     * 占房
     */
    @PostMapping("/occupy")
    @ApiOperation("占房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomPadOccupy(@RequestParam long roomId) {

        long lockId = 0L;
        String key = roomOccupyService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // This is the same call and lock key as RoomController.roomOccupy, so front-desk and
            // pad occupy requests for one user serialize on the same key.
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
    public JsonResult<String> roomPadCancelOccupy(@RequestParam long roomId) {
        long lockId = 0L;
        String key = roomOccupyService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Only the user id, not the full operator, goes to cancelOccupy.
            return new JsonResult<>(roomService.cancelOccupy(AuthContext.getOperator().getUserId(), roomId), "", "取消占用成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

}
