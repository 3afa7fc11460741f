/*
 * Serves the pad client's project data: a price lookup, a project list with prices, and goods
 * info. Each is keyed by the caller's user id from AuthContext and delegated to ProjectService.
 * Only the price endpoint checks its input here; the other two take no parameters.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.basic.dto.ProjectBasicPriceByUserIdDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.service.ProjectService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目智客
 */
@Api(tags = "项目接口-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/project")
public class ProjectPadController {

    @Autowired
    ProjectService projectService;

    /**
     * 获取项目价格
     */
    @PostMapping("/price")
    @ApiOperation("获取项目价格")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> projectPadPrice(@RequestParam(required = false) String number, @RequestParam String data) {
        // A required request parameter can still arrive as an empty string, which Spring binds
        // without error. StringUtils.isEmpty catches both null and "", so data="" fails here with
        // a RuntimeException instead of reaching the service.
        if (StringUtils.isEmpty(data)) {
            throw new RuntimeException("data不允许为空");
        }
        // number is optional and is null when absent. It is passed on unchecked, alongside the raw
        // data string.
        return new JsonResult<>(projectService.padProjectPrice(AuthContext.getOperator().getUserId(), number, data));
    }

    /**
     * 项目(带价格)
     */
    @GetMapping("")
    @ApiOperation("项目(带价格)")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ProjectBasicPriceByUserIdDto>> projectPadProject() {
        return new JsonResult<>(projectService.padProjectBasicPrice(AuthContext.getOperator().getUserId()));
    }

    /**
     * 商品信息数据
     */
    @PostMapping("/goods-info")
    @ApiOperation("商品信息数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ProjectInfo>> goodsInfo() {
        // The goods list is returned as the service builds it, with no filtering here.
        return new JsonResult<>(projectService.goodsInfoForDevice(AuthContext.getOperator().getUserId()));
    }

}
