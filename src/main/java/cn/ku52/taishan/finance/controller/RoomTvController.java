/*
 * Exposes one parameterless endpoint, open to gateway or operator callers, that returns the room
 * list in the RoomTvDto shape.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.RoomTvDto;
import cn.ku52.taishan.finance.service.RoomService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "房间接口")
@RestController
@RequestMapping("/app.php/tv/room")
public class RoomTvController {

    @Autowired
    RoomService roomService;

    @GetMapping("")
    @ApiOperation(value = "房间数据")
    @Authorize({ "gateway", "operator" })
    public JsonResult<List<RoomTvDto>> roomTvList() {
        // The request carries no parameters, so the operator's user id from AuthContext is the
        // only input passed to RoomService.tvList.
        return new JsonResult<>(roomService.tvList(AuthContext.getOperator().getUserId()));
    }

}
