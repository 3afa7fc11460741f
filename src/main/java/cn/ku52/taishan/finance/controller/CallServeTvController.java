/*
 * Gives the TV display a call-service endpoint that delegates to CallServeService.findByMinId with
 * the operator's user id, the same query the front-desk controller uses.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.CallServeDto;
import cn.ku52.taishan.finance.service.CallServeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/tv/call-serve")
public class CallServeTvController {

    @Autowired
    CallServeService callServeService;

    @GetMapping(value = "/no-handle")
    @ApiOperation("呼叫信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeDto>> callServeTvFindByMinId(@RequestParam(required = false, defaultValue = "0") long minId) {
        return new JsonResult<>(callServeService.findByMinId(AuthContext.getOperator().getUserId(), minId));
    }
}
