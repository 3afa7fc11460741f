/*
 * Serves device initialisation data under /app.php/device-api/init through InitService. led-status
 * is authorised for any-service and takes the store and room ids as explicit request parameters.
 * service-end-v2 is authorised for gateway or operator and reads both ids from AuthContext
 * instead.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.service.InitService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 初始化界面接口-上钟器
 */
@Api(tags = "初始化界面接口-上钟器")
@RestController
@RequestMapping("/app.php/device-api/init")
public class InitDeviceController {

    /**
     * Both handlers delegate to this service.
     */
    @Autowired
    InitService initService;

    /**
     * 房态灯状态
     * @param userId
     * @param roomId
     * @return
     */
    @ApiOperation("房态灯状态")
    @Authorize("any-service")
    @GetMapping("/led-status")
    public JsonResult<Integer> initDeviceLedStatus(@RequestParam long userId,
                                                   @RequestParam long roomId) {
        // userId and roomId are primitive long parameters, so a missing or non-numeric value is
        // rejected by Spring before deviceLedStatus is called.
        return new JsonResult<>(
                initService.deviceLedStatus(
                        userId,
                        roomId));
    }

    /**
     * 获取落钟提醒数据
     * @return
     */
    @GetMapping("/service-end-v2")
    @ApiOperation("落钟提醒")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> serviceEndV2() {
        // The room id is parsed from AuthContext with Long.parseLong, which throws
        // NumberFormatException if it is missing or not numeric.
        return new JsonResult<>(
                initService.serviceEndV2ForDevice(
                        AuthContext.getOperator().getUserId(),
                        Long.parseLong(AuthContext.getRoomId())));
    }
}
