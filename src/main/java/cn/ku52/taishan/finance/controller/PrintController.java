/*
 * Exposes the front desk's print actions as HTTP endpoints. Each one takes the caller from
 * AuthContext, passes it with the request parameters to PrintService, and wraps the returned
 * string in a JsonResult. Every endpoint requires the gateway or operator authorization, and the
 * controller holds no state beyond the injected service.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.service.PrintService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 打印
 */
@Api(tags = "打印")
@RestController
@RequestMapping("/app.php/front-api/print")
public class PrintController {

    @Autowired
    PrintService printService;

    /**
     * 消费和退单,打印
     */
    @PostMapping("/consume-cancel")
    @ApiOperation("删除消费和退单 打印")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> printConsumeCancel(@RequestParam String consumeIds, @RequestParam int type) {
        // consumeIds is passed on as one raw string and type as an int. Neither is checked here,
        // so any parsing or range rules sit with PrintService.
        return new JsonResult<>(printService.consumeCancel(AuthContext.getOperator(), consumeIds, type));
    }

    /**
     * 在场手牌打印
     */
    @GetMapping("/bill-present")
    @ApiOperation("在场手牌打印")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> printBillPresent() {
        return new JsonResult<>(printService.billPresent(AuthContext.getOperator()));
    }

    /**
     * 反结账打印
     */
    @PostMapping("/reserve")
    @ApiOperation("反结账 打印")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> printReserve(@RequestParam String consumeIds) {
        // Only the operator and consumeIds reach the service, with no type.
        return new JsonResult<>(printService.reserve(AuthContext.getOperator(), consumeIds));
    }

    /**
     * 预结转完成打印
     */
    @PostMapping("/bill-for-shoot")
    @ApiOperation("预结转完成 打印")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> printBillForShoot(@RequestParam String billId) {
        // Unlike the other print endpoints, this one receives only the operator's user id, not the
        // whole operator object.
        return new JsonResult<>(printService.billForShoot(AuthContext.getOperator().getUserId(), billId));
    }

    /**
     * 消费转移打印
     */
    @PostMapping("/bill-transfer")
    @ApiOperation("消费转移 打印")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> printBillTransfer(@RequestParam String ids) {
        // ids is forwarded unparsed, as a single string.
        return new JsonResult<>(printService.billTransfer(AuthContext.getOperator(), ids));
    }

}
