/*
 * Backs a buttery device with read-only lists fetched from ButteryService. Every endpoint scopes
 * its query by the operator's user id from AuthContext. The room list, pending calls and handled
 * calls are fetched without a narrower scope, while no-handle-by-room also passes the buttery id
 * held in AuthContext.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.ButteryRoomDto;
import cn.ku52.taishan.finance.dto.CallServeDto;
import cn.ku52.taishan.finance.dto.CallServeNoHandleDto;
import cn.ku52.taishan.finance.service.ButteryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-上钟器")
@RestController
@RequestMapping("/app.php/device-api/buttery")
public class ButteryDeviceController {

    @Autowired
    ButteryService butteryService;

    @GetMapping("/room")
    @ApiOperation("门店下房间数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ButteryRoomDto>> butteryRoom(){
        return new JsonResult<>(butteryService.roomList(AuthContext.getOperator().getUserId()));
    }

    @GetMapping("/no-handle")
    @ApiOperation("将门店的待处理的 类型为呼叫、商品、语音的  呼叫服务信息都返回")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeNoHandleDto>> butteryNoHandle(){
        return new JsonResult<>(butteryService.noHandle(AuthContext.getOperator().getUserId()));
    }

    @GetMapping("/yes-handle")
    @ApiOperation("已处理的呼叫服务")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeNoHandleDto>> butteryYesHandle(){
        // Handled calls use the same CallServeNoHandleDto element type as the pending list, so
        // both responses share one shape.
        return new JsonResult<>(butteryService.yesHandle(AuthContext.getOperator().getUserId()));
    }

    @GetMapping("/no-handle-by-room")
    @ApiOperation("根据当前水吧获取水吧的未处理的呼叫服务信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeDto>> butteryNoHandleByRoom(){
        // This is the only endpoint that reads AuthContext.getButteryId, and it returns
        // CallServeDto rather than CallServeNoHandleDto.
        return new JsonResult<>(butteryService.noHandleByRoom(AuthContext.getOperator().getUserId(),AuthContext.getButteryId()));
    }

}
