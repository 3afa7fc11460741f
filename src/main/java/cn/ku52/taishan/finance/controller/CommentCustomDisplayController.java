/*
 * Lets a customer-display client submit an employee comment for an order, passing the operator's
 * user id, the order id and the comment data to EmployeeCommentService.create.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.CommentCreateRequest;
import cn.ku52.taishan.finance.service.EmployeeCommentService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "评论-客显")
@RestController
@RequestMapping("/app.php/custom-display-api/comment")
public class CommentCustomDisplayController {


    @Resource
    EmployeeCommentService employeeCommentService;

    @PostMapping("/create")
    @ApiOperation("评论")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> create(@Valid @SpringQueryMap CommentCreateRequest request) {
        return new JsonResult<>(employeeCommentService.create(AuthContext.getOperator().getUserId(), request.getOrder_id(), request.getComment_data()), "", "评论成功");
    }

}
