/*
 * Turns a hand tag's door lock on or off and lists tags waiting to be turned off, always for the
 * logged-in operator's store and through DoorHandService. The on and off endpoints share the same
 * input checks before converting the tag id to a number.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.DoorHandDto;
import cn.ku52.taishan.finance.service.DoorHandService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "门柜锁")
@RestController
@RequestMapping("/app.php/front-api/door-hand")
public class DoorHandController {

    @Resource
    DoorHandService doorHandService;

    @PostMapping("/on")
    @ApiOperation("开启")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> on(@RequestParam String handId) {
        // A null or empty handId fails with the same message; the two checks together act as one
        // empty-string test.
        if (handId == null) {
            throw new RuntimeException("请传入手牌");
        }
        if ("".equals(handId)) {
            throw new RuntimeException("请传入手牌");
        }

        // Long.parseLong throws NumberFormatException for non-numeric text such as "A12", so
        // handId must be digits even though it arrives as a String.
        return new JsonResult<String>(doorHandService.on(AuthContext.getOperator().getUserId(), Long.parseLong(handId)), "", "开启成功");
    }

    @PostMapping("/off")
    @ApiOperation("关闭")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> off(@RequestParam String handId) {
        if (handId == null) {
            throw new RuntimeException("请传入手牌");
        }
        if ("".equals(handId)) {
            throw new RuntimeException("请传入手牌");
        }

        // This uses the same conversion as on, so off fails the same way on non-numeric ids.
        return new JsonResult<String>(doorHandService.off(AuthContext.getOperator().getUserId(), Long.parseLong(handId)), "", "关闭成功");
    }

    @GetMapping("/wait-off")
    @ApiOperation("等待关闭")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<DoorHandDto>> waitOff() {

        // No input is needed; the list is scoped by the operator's store id.
        return new JsonResult<List<DoorHandDto>>(doorHandService.waitOff(AuthContext.getOperator().getUserId()));
    }
}
