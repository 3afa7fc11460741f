/*
 * Offers a service-to-service lookup of a room's default booking. It returns the
 * RoomBookingService result as a RoomBookingDto inside a JsonResult.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.dto.RoomBookingDto;
import cn.ku52.taishan.finance.service.RoomBookingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 房间预约接口
 */
@Api(tags = "房间预约接口")
@RestController
@RequestMapping("/app.php/front-api/room-booking")
public class RoomBookingController {

    @Autowired
    RoomBookingService roomBookingService;

    @Autowired
    LockService lockService;

    /**
     * 获取一条数据
     */
    @ApiOperation("获取一条数据")
    @Authorize("any-service")
    @GetMapping("/findDefaultByRoomId")
    public JsonResult<RoomBookingDto> roomBookingFindDefaultByRoomId(@RequestParam long userId, @RequestParam long roomId) {
        // This endpoint is guarded by the any-service authorization instead of gateway/operator.
        // It takes userId from the request parameters rather than from AuthContext, so the caller
        // chooses which user's room is searched. Both ids are required longs, and a non-numeric
        // value is rejected during binding.
        return new JsonResult<>(roomBookingService.findDefaultByRoomId(userId, roomId));
    }


}
