/*
 * Exposes front-desk read endpoints for call-service messages, each scoped to the operator's user
 * id and answered by CallServeService: unhandled calls, calls looked up from a given id, and
 * recently handled calls.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.dto.CallServeDto;
import cn.ku52.taishan.finance.service.CallServeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/front-api/call-serve")
public class CallServeController {

    @Autowired
    CallServeService callServeService;

    @Resource
    LockService lockService;


    @GetMapping("/no-handle-info")
    @ApiOperation("未处理的呼叫信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeDto>> callServeNoHandleInfo() {
        return new JsonResult<>(callServeService.noHandleInfo(AuthContext.getOperator().getUserId()));
    }


    @GetMapping("")
    @ApiOperation("呼叫信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeDto>> callServeFindByMinId(@RequestParam long minId) {
        return new JsonResult<>(callServeService.findByMinId(AuthContext.getOperator().getUserId(), minId));
    }


    @GetMapping("/update-info")
    @ApiOperation("3分钟已处理的呼叫信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<CallServeDto>> callServeUpdateInfo() {
        // No time window is passed from here; getHandleList receives only the user id.
        return new JsonResult<>(callServeService.getHandleList(AuthContext.getOperator().getUserId()));
    }
}
