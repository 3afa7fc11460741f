/*
 * Exposes five room-opening actions: opening a room for a set of handIds, listing a room's open
 * hand data, listing all open records, closing selected handIds, and closing a whole room. Every
 * endpoint reads the caller from AuthContext and delegates to RoomOpenService. The three changing
 * actions attach a fixed success message to the JsonResult.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.RoomOpenDto;
import cn.ku52.taishan.finance.service.RoomOpenService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 开房接口
 */
@Api(tags = "开房接口")
@RestController
@RequestMapping("/app.php/front-api/room-open")
public class RoomOpenController {

    @Autowired
    RoomOpenService roomOpenService;

    /**
     * 开房
     */
    @PostMapping("/open")
    @ApiOperation("开房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomOpen(@RequestParam long roomId, @RequestParam String handIds) throws Exception {
        // The trailing false is a fixed flag passed to RoomOpenService.open on this route. handIds
        // goes through as one unparsed string, and any exception the service throws is declared
        // and left to propagate.
        return new JsonResult<>(roomOpenService.open(AuthContext.getOperator(), roomId, handIds, false), "", "开房成功");
    }

    /**
     * 房间开房的手牌数据
     */
    @GetMapping("/ing")
    @ApiOperation("房间开房的手牌数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> roomOpenIng(@RequestParam long roomId) {
        // Only the user id and roomId reach the service; the result list of maps is returned as
        // is.
        return new JsonResult<>(roomOpenService.handNumber(AuthContext.getOperator().getUserId(), roomId));
    }

    /**
     * 出参是门店下所有状态为开房中的记录
     */
    @GetMapping("")
    @ApiOperation("出参是门店下所有状态为开房中的记录")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<RoomOpenDto>> roomOpenList() {
        return new JsonResult<>(roomOpenService.list(AuthContext.getOperator().getUserId()));
    }

    /**
     * 关房
     */
    @PostMapping("/close")
    @ApiOperation("关房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomClose(@RequestParam long roomId, @RequestParam String handIds) {
        // The service takes handIds before roomId, the reverse of the request parameter order.
        return new JsonResult<>(roomOpenService.close(AuthContext.getOperator(), handIds, roomId), "", "关房成功");
    }

    /**
     * 房间直接关房
     */
    @PostMapping("/all-close")
    @ApiOperation("房间直接关房")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> roomAllClose(@RequestParam long roomId) {
        // Only roomId is sent here, with no handIds, unlike /close.
        return new JsonResult<>(roomOpenService.allClose(AuthContext.getOperator(), roomId), "", "关房成功");
    }

}
