/*
 * Returns a project price for the caller. The query parameters are bound into a
 * ProjectPriceRequest and validated, then passed with the operator's user id to ProjectService,
 * whose string result is wrapped in a JsonResult.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.ProjectPriceRequest;
import cn.ku52.taishan.finance.service.ProjectService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目
 */
@Api(tags = "项目接口")
@RestController
@RequestMapping("/app.php/front-api/project")
public class ProjectController {

    @Autowired
    ProjectService projectService;

    /**
     * 获取项目价格
     */
    @ApiOperation("获取项目价格")
    @Authorize({"gateway", "operator"})
    @GetMapping("/price")
    public JsonResult<String> projectPrice(@Valid @SpringQueryMap ProjectPriceRequest request) {
        // @Valid makes Spring reject a request whose fields break ProjectPriceRequest's
        // constraints before this line runs. The user id always comes from AuthContext, never from
        // the query.
        return new JsonResult<>(projectService.getProjectPrice(AuthContext.getOperator().getUserId(), request));
    }

}
