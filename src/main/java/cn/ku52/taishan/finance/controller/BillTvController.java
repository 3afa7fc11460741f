/*
 * Provides a read-only TV-display endpoint that returns the bills in use for the authenticated
 * operator's user id, as listed by BillService.tvServe, wrapped unchanged in a JsonResult.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.BillServeDto;
import cn.ku52.taishan.finance.service.BillService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/tv/bill")
public class BillTvController {

    @Autowired
    BillService billService;

    @ApiOperation("使用中的账单")
    @Authorize({"gateway","operator"})
    @GetMapping("")
    public JsonResult<List<BillServeDto>> billTvServe() {
        return new JsonResult<>( billService.tvServe(AuthContext.getOperator().getUserId()));
    }
}
