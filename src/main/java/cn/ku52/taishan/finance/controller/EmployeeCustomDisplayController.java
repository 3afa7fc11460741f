/*
 * Gives the customer display the list of technicians awaiting evaluation for one order, scoped to
 * the logged-in store.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.service.OrderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "技师-客显")
@RestController
@RequestMapping("/app.php/custom-display-api/employee")
public class EmployeeCustomDisplayController {

    @Resource
    OrderService orderService;

    @GetMapping("")
    @ApiOperation("待评价的技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> index(@RequestParam String order_id) {
        // order_id must be non-empty; it is passed on as text, not converted to a number.
        if (order_id == null || "".equals(order_id)) {
            throw new RuntimeException("请传入订单数据");
        }

        // The store id is parsed from AuthContext.getUserId(), which is a String, so a non-numeric
        // value there throws NumberFormatException.
        return new JsonResult<List<Map<String, Object>>>(orderService.employeeForCustomDisplay(Long.parseLong(AuthContext.getUserId()), order_id));
    }
}
