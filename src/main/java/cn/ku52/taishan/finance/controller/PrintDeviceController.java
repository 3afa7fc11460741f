/*
 * Serves the device-side consume print. It is a single POST under the device-api path that passes
 * the authenticated operator and the consumeIds string to the same PrintService the front-desk
 * print endpoints use, and returns its string inside a JsonResult.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 打印-上钟器
 */
@Api(tags = "打印-上钟器")
@RestController
@RequestMapping("/app.php/device-api/print")
public class PrintDeviceController {

    @Autowired
    PrintService printService;

    @PostMapping("/consume")
    @ApiOperation("消费打印")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> printDeviceConsume(@RequestParam String consumeIds) {
        // consumeIds is forwarded as one unparsed string, and the operator comes from AuthContext
        // rather than from the request.
        return new JsonResult<>(printService.printDeviceConsume(AuthContext.getOperator(), consumeIds));
    }

}
