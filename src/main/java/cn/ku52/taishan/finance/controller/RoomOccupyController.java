/*
 * Provides two service-to-service room-occupation endpoints under the any-service authorization:
 * fetching a room's normal occupation record, and cancelling occupations for a batch of rooms.
 * Both take userId from the request instead of AuthContext and delegate to RoomOccupyService.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.RoomOccupyDto;
import cn.ku52.taishan.finance.service.RoomOccupyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 房间占用 接口
 */
@Api(tags = "房间占用接口")
@RestController
@RequestMapping("/app.php/front-api/room-occupy")
public class RoomOccupyController {

    @Autowired
    RoomOccupyService roomOccupyService;

    /**
     * 获取一条数据
     */
    @ApiOperation("获取一条数据")
    @Authorize("any-service")
    @GetMapping("/findNormalByRoomId")
    public JsonResult<RoomOccupyDto> roomOccupyFindNormalByRoomId(@RequestParam long userId, @RequestParam long roomId) {
        return new JsonResult<>(roomOccupyService.findNormalByRoomId(userId, roomId));
    }

    /**
     * 取消占房数据
     */
    @ApiOperation("取消占房数据")
    @Authorize("any-service")
    @GetMapping("/cancelByRoomIds")
    public JsonResult<List<Map<String, Object>>> roomOccupyCancelByRoomIds(@RequestParam long userId, @RequestParam List<Long> roomIds) {
        // The list is bounded to between 1 and 100 ids before the service sees it. An empty or
        // null list fails with the first message, 101 ids fail with the second, and exactly 100
        // ids pass.
        if (roomIds == null || roomIds.size() == 0) {
            throw new ValidationException("ids不允许为空");
        }
        if (roomIds.size() > 100) {
            throw new ValidationException("ids个数需要在1到100之间");
        }
        // The list of maps the service returns is passed through unchanged inside the JsonResult.
        return new JsonResult<>(roomOccupyService.cancelByRoomIds(userId, roomIds));
    }

}
