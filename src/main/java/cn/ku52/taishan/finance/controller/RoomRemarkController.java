/*
 * Serves reading and saving a per-room remark for the signed-in operator and leaves storage to
 * RoomRemarkService. Both endpoints require the gateway or operator role and take the account's
 * user id from AuthContext. The save runs under a distributed lock whose key RoomRemarkService
 * builds from the user id, so concurrent saves from one account run one at a time.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.service.RoomRemarkService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "房间接口")
@RestController
@RequestMapping("/app.php/front-api/room-remark")
public class RoomRemarkController {

    @Autowired
    RoomRemarkService roomRemarkService;
    @Autowired
    LockService lockService;

    @GetMapping("/info")
    @ApiOperation(value = "获取房间备注")
    @Authorize({ "gateway", "operator" })
    public JsonResult<String> roomRemarkInfo(@RequestParam long roomId) {
        // A missing roomId already fails parameter binding before this method runs, so this check
        // only catches values such as 0 or -5.
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        return new JsonResult<>(roomRemarkService.info(AuthContext.getOperator().getUserId(), roomId));
    }

    @PostMapping("/save")
    @ApiOperation(value = "房间备注保存")
    @Authorize({ "gateway", "operator" })
    public JsonResult<String> roomBookingSave(@RequestParam long roomId, @RequestParam String remark) {
        long lockId = 0;
        // The key is built before the try block, so a non-numeric user id throws
        // NumberFormatException here, before any lock is acquired.
        String key = roomRemarkService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // 设置30秒未释放当作异常，自动释放
            lockId = lockService.acquire(key, 30, 5000);// 支持5秒获取锁
            return new JsonResult<>(roomRemarkService.save(AuthContext.getOperator(), roomId, remark), "", "保存成功");
        } catch (LockException e) { // 当无法获取到锁时，捕获异常
            e.printStackTrace();
            // When the lock cannot be taken within the wait, the caller gets a false result with a
            // "try again" message instead of an error response.
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

}
