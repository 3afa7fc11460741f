/*
 * Serves two read endpoints over technician reminder data, both limited to the any-service
 * authorization. Each endpoint passes its query parameters unchanged to EmployeeRemindService and
 * wraps the result in a JsonResult.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.EmployeeRemindInnerDto;
import cn.ku52.taishan.finance.service.EmployeeRemindService;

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
@RequestMapping("/app.php/front-api/employee-remind")
public class EmployeeRemindController {

    @Autowired
    EmployeeRemindService employeeRemindService;

    @ApiOperation("查询当前门店下所有未到时间的提醒数据")
    @Authorize("any-service")
    @GetMapping("/findNotFinishListByUserId")
    public JsonResult<List<EmployeeRemindInnerDto>> employeeRemindFindNotFinishListByUserId(@RequestParam long userId) {
        // userId comes from the request, not from AuthContext, so the caller chooses which user's
        // reminders are listed.
        return new JsonResult<>(employeeRemindService.findNotFinishListByUserId(userId));
    }

    @ApiOperation("技师的最后一个预计落钟的时间")
    @Authorize("any-service")
    @GetMapping("/findLastByEmployeeId")
    public JsonResult<EmployeeRemindInnerDto> employeeRemindFindLastByEmployeeId(@RequestParam long userId, @RequestParam long employeeId) {
        // Both ids come from the request, and the single DTO the service returns is the response
        // data.
        return new JsonResult<>(employeeRemindService.findLastByEmployeeId(userId, employeeId));
    }

}
