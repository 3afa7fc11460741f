/*
 * Checks checkout discounts for the cashier front end. Both endpoints pass the AuthContext
 * operator, plus the request values, to FrontDiscountService and wrap its String result in a
 * JsonResult. check-login takes money, percentage and order id as separate parameters, while check
 * binds them into a validated request object.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.FrontDiscountCheckRequest;
import cn.ku52.taishan.finance.service.FrontDiscountService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 收银模块
 */
@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/front-api/front-discount")
public class FrontDiscountController {

    /**
     * The only collaborator; both handlers delegate to it without locking.
     */
    @Autowired
    FrontDiscountService frontDiscountService;

    /**
     * 结账优惠校验
     * @param money 金额
     * @param percentage
     * @param orderId 订单ID
     * @return
     */
    @PostMapping("/check-login")
    @ApiOperation("结账优惠校验")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> frontDiscountCheckLogin(@RequestParam String money,
                                                      @RequestParam Integer percentage,
                                                      @RequestParam String orderId) {
        // money is passed on as a String and is not parsed here. percentage and orderId are
        // required, so a missing one is rejected by Spring before the service runs.
        return new JsonResult<>(
                frontDiscountService.checkLogin(
                        AuthContext.getOperator(),
                        money,
                        percentage,
                        orderId));
    }

    /**
     * 结账优惠员工校验
     * @return
     */
    @PostMapping("/check")
    @ApiOperation("结账优惠员工校验")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> frontDiscountCheck(@Valid @SpringQueryMap FrontDiscountCheckRequest request) {
        // @Valid makes Spring run bean validation on the bound request object first, so a request
        // that breaks its constraints never reaches check.
        return new JsonResult<>(
                frontDiscountService.check(
                        AuthContext.getOperator(),
                        request));
    }
}
