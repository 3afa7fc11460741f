/*
 * Gives the technician-room screen one endpoint that lists the logged-in store's consumption
 * records not yet ended, through the same ConsumeService.noEnd call the front-desk controller
 * uses.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.service.ConsumeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "技师房")
@RestController
@RequestMapping("/app.php/tv/consume")
public class ConsumeTvController {

    @Autowired
    ConsumeService consumeService;

    @GetMapping(value = "/no-end")
    @ApiOperation("查询出门店2天内未落钟的消费数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<ConsumeDto>> consumeTvListNoEnd() {
        // The store id is taken from the operator in AuthContext, so no request parameters are
        // read.
        return new JsonResult<List<ConsumeDto>>(consumeService.noEnd(AuthContext.getOperator().getUserId()));
    }
}
