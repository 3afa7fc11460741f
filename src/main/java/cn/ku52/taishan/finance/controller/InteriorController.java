/*
 * Gives other services lookup endpoints under /app.php/interior-api. Each handler takes an
 * explicit store id and ids as request parameters rather than reading AuthContext. The two list
 * lookups reject bad input with ValidationException before reaching WorkService or
 * CallServeService, and return the result wrapped in a JsonResult. The single buttery lookup
 * passes its parameters straight through and also allows gateway callers.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.dto.inner.ButteryDto;
import cn.ku52.taishan.finance.dto.inner.CallServeDto;
import cn.ku52.taishan.finance.service.ButteryService;
import cn.ku52.taishan.finance.service.CallServeService;
import cn.ku52.taishan.finance.service.WorkService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 收银模块-内部调用接口
 */
@Api(tags = "收银模块-内部调用接口")
@RestController
@RequestMapping("/app.php/interior-api")
public class InteriorController {

    /**
     * Used only by the findById lookup.
     */
    @Autowired
    ButteryService butteryService;

    /**
     * Used only by the call-serve list lookup.
     */
    @Autowired
    CallServeService callServeService;

    /**
     * Used only by the consume-id work lookup.
     */
    @Autowired
    WorkService workService;

    /**
     * 根据消费ID获取数据
     * @param userId 门店ID
     * @param consumeIds 消费ID
     * @return
     */
    @ApiOperation("根据ID获取数据")
    @Authorize("any-service")
    @GetMapping("/work/findListByConsumeIds")
    public JsonResult<List<WorkDto>> workFindListByConsumeIds(@RequestParam long userId,
                                                              @RequestParam List<String> consumeIds) {
        // The empty-list check runs before the store id check, so a request with no ids and userId
        // 0 reports the ids message.
        if (consumeIds == null || consumeIds.size() == 0) throw new ValidationException("ids不允许为空");
        if (userId <= 0) throw new ValidationException("门店ID不允许为空");
        // Allows 1 to 100 ids: a list of 100 passes and 101 is rejected.
        if (consumeIds.size() > 100) throw new ValidationException("ids个数需要在1到100之间");
        return new JsonResult<>(
                workService.findNormalByConsumeIds(
                        userId,
                        consumeIds));
    }

    /**
     * 根据ID获取信息
     * @param id
     * @return
     */
    @GetMapping("/buttery/findById")
    @ApiOperation("根据ID获取信息")
    @Authorize({"gateway", "any-service"})
    public JsonResult<ButteryDto> butteryFindById(@RequestParam("userId") long userId,
                                                  @RequestParam("id") long id) {
        // Neither id is range-checked here, unlike the list lookups, so zero or negative values
        // reach findById as they are.
        return new JsonResult<>(
                butteryService.findById(
                        userId,
                        id));
    }

    /**
     * 查询呼叫服务
     * 根据CALL服务ID查询
     * @return
     */
    @ApiOperation("查询呼叫服务")
    @Authorize("any-service")
    @GetMapping("/call-serve/findListByIds")
    public JsonResult<List<CallServeDto>> callServeFindListByIds(@RequestParam long userId,
                                                                 @RequestParam List<Long> ids) {
        // The checks here run in the reverse order from the work lookup, so userId 0 with an empty
        // list reports the store id message.
        if (userId <= 0) throw new ValidationException("门店ID不允许为空");
        if (ids == null || ids.size() == 0) throw new ValidationException("ID不允许为空");
        // The same 100-id cap as the work lookup; 101 ids throws ValidationException.
        if (ids.size() > 100) throw new ValidationException("ids个数需要在1到100之间");
        return new JsonResult<>(
                callServeService.findListByIds(
                        userId,
                        ids));
    }

}
