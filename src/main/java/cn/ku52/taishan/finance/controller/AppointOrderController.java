/*
 * Exposes one front-desk endpoint that opens a bill from appointment data, with the work done by
 * BillService.createBillFromFront. Each call first takes a lock keyed by the current user id, so
 * concurrent bill creation for the same user runs one at a time. If the lock cannot be obtained,
 * the caller gets a failure asking them to retry.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.service.BillService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块")
@RestController
@RequestMapping("/app.php/front-api/appoint-order")
public class AppointOrderController {

    @Autowired
    BillService billService;

    @Resource
    LockService lockService;


    @PostMapping("/create-bill-from-front")
    @ApiOperation("根据排钟数据开单")
    @Authorize({"gateway","operator"})
    public JsonResult<String> billCreateFromFront(@RequestParam String id,@RequestParam(required = false) Long handId)throws Exception {

        long lockId = 0L;
        String key = "appoint_order:"+ AuthContext.getUserId();
        try
        {
            // A LockException thrown here skips the service call and falls through to the retry
            // response after the finally block.
            lockId = lockService.acquire(key, 30, 5000);

            return  new JsonResult<String>(  billService.createBillFromFront(AuthContext.getOperator(),id,handId)   , "","操作成功");
        }
        catch (LockException e)
        {
            e.printStackTrace();
        }
        finally {
            // Runs on every path, including when acquire threw, in which case lockId still holds
            // its initial 0.
            lockService.release(lockId);

        }
        return  new JsonResult<String>(false , "当前操作过于频繁，请重试","");
    }

}
