/*
 * Serves the device-side clock endpoints for technicians, each allowed for gateway or operator
 * callers and each passing the operator from AuthContext to BillService or ConsumeService.
 * Endpoints that change state wrap their call in a per-user lock. The key comes from
 * BillService.lockKey and the caller's user id, LockService.acquire returns an id, and the finally
 * block releases that id on every exit. A LockException becomes a failure result asking the caller
 * to retry. The three service-end endpoints share a two-step flow. A first service call returns a
 * result map, and only when that map signals success is its consumeList handed to
 * ConsumeService.deviceServiceEndAfter.
 */
package cn.ku52.taishan.finance.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.dto.EmployeeProjectForUpdateDto;
import cn.ku52.taishan.finance.dto.EmployeeUpdateConsumeDto;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.finance.service.ConsumeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-上钟器")
@RestController
@RequestMapping("/app.php/device-api/employee")
public class EmployeeDeviceController {

    @Autowired
    ConsumeService consumeService;

    @Autowired
    BillService billService;
    
    @Resource
    LockService lockService;

    @PostMapping("/add")
    @ApiOperation("加钟")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceAdd(@RequestParam(required = false) String code,
                                                    @RequestParam(required = false) Long handId,
                                                    @RequestParam String handNumberCode,
                                                    @RequestParam String projectInfo,
                                                    @RequestParam(required = false, defaultValue = "20") Integer handSource) throws Exception {
        // Starts at 0 so the finally block has a value to release even when acquire throws before
        // assigning it.
        long lockId=0L;
        // Requests from the same user share one lock key. parseLong runs before the try, so a
        // non-numeric user id throws without reaching acquire or the finally block.
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	// A LockException thrown here, or by the delegated call inside this try, is turned
        	// into the retry message below.
        	lockId = lockService.acquire(key, 30, 5000);
	    	return new JsonResult<>(billService.deviceAdd(AuthContext.getOperator(), code, handId,
	                handNumberCode, projectInfo, handSource));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<Map<String, Object>>(false,"当前操作过于频繁，请重试");
        } finally { 
			// Runs on every exit from the try: a normal return, the retry failure, or any other
			// exception that propagates.
			lockService.release(lockId);
		}
    }

    /**
     * Checks a technician's card swipe. When the init step answers my-ok, it continues into the
     * same post-end processing as auto-service-end, with the flag false.
     */
    @PostMapping("/code-init")
    @ApiOperation("技师刷卡检测")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceCodeInit(@RequestParam(required = false) Integer endAction, @RequestParam(required = false) Integer changeRoomNotice) throws Exception {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	List<Consume> consumeList;
	        try {
	            Map<String, Object> resMap = billService.deviceCodeInit(AuthContext.getOperator(), endAction, changeRoomNotice);
	            // Any action other than my-ok is returned to the device unchanged, and the
	            // post-end step is skipped.
	            if (!resMap.get("action").equals("my-ok")) {
	                return new JsonResult<Map<String, Object>>(resMap);
	            }
	            //noinspection unchecked
	            consumeList = (List<Consume>) resMap.get("consumeList");
	        } catch (Exception e) {
	            // Exceptions from the init step become a failure result carrying only the
	            // exception message. The lock is still released by finally.
	            return new JsonResult<Map<String, Object>>(false, e.getMessage(), null);
	        }
	        // Sits outside the inner try, so its exceptions are not turned into a failure result
	        // here and propagate out after finally runs.
	        return new JsonResult<Map<String, Object>>(consumeService.deviceServiceEndAfter(AuthContext.getOperator(), consumeList, false));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<Map<String, Object>>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    /**
     * Same two-step flow as code-init, but the first step is ConsumeService.deviceAutoServiceEnd
     * and no request parameters are read.
     */
    @PostMapping("/auto-service-end")
    @ApiOperation("技师落钟")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceAutoServiceEnd() {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	List<Consume> consumeList;
	        try {
	            Map<String, Object> resMap = consumeService.deviceAutoServiceEnd(AuthContext.getOperator());
	            if (!resMap.get("action").equals("my-ok")) {
	                return new JsonResult<Map<String, Object>>(resMap);
	            }
	            //noinspection unchecked
	            consumeList = (List<Consume>) resMap.get("consumeList");
	        } catch (Exception e) {
	            return new JsonResult<Map<String, Object>>(false, e.getMessage(), null);
	        }
	        // Passes false as code-init does. Only the manual service-end endpoint passes true.
	        return new JsonResult<Map<String, Object>>(consumeService.deviceServiceEndAfter(AuthContext.getOperator(), consumeList, false));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<Map<String, Object>>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @PostMapping("/begin")
    @ApiOperation("起钟")
    @Authorize({"gateway","operator"})
    public JsonResult<List<Map<String, String>>> employeeDeviceBegin(@RequestParam(required = false) String code,
                                                      @RequestParam(required = false) Long handId,
                                                      @RequestParam(required = false) String handNumberCode,
                                                      @RequestParam(required = false) String projectIds,
                                                      @RequestParam(required = false) Long roomId,
                                                      @RequestParam(required = false, defaultValue = "20") Integer handSource) throws Exception {
    	long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	// Unlike the other locked endpoints, this one also passes the room id from
	    	// AuthContext. It is parsed inside the try, so a NumberFormatException propagates
	    	// after finally releases the lock.
	    	return new JsonResult<>(billService.deviceBegin(AuthContext.getOperator(), Long.parseLong(AuthContext.getRoomId()), code, handId,
	                handNumberCode, projectIds, roomId, handSource));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<List<Map<String, String>>>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    /**
     * Manual end. Unlike the other two service-end flows, a result map containing a message key
     * stops processing, and its code and message are copied into the response as strings.
     */
    @PostMapping("/service-end")
    @ApiOperation("手动落钟")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceServiceEnd(@RequestParam(required = false) String grantCode) {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	        // Starts empty, but every path that reaches the post-end step has overwritten it with
	        // the map's consumeList.
	        List<Consume> consumeList = new ArrayList<>();
	        try {
	            Map<String, Object> resMap = consumeService.deviceServiceEnd(AuthContext.getOperator(), grantCode);
	            if (resMap.containsKey("message")) {
	                return new JsonResult<Map<String, Object>>(String.valueOf(resMap.get("code")), String.valueOf(resMap.get("message")), null);
	            }
	            //noinspection unchecked
	            consumeList = (List<Consume>) resMap.get("consumeList");
	        } catch (Exception e) {
	            return new JsonResult<Map<String, Object>>(false, e.getMessage(), null);
	        }
	        // true marks the manual path. The automatic paths pass false.
	        return new JsonResult<Map<String, Object>>(consumeService.deviceServiceEndAfter(AuthContext.getOperator(), consumeList, true));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<Map<String, Object>>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @GetMapping("/my")
    @ApiOperation("技师未结账的消费数据")
    @Authorize({"gateway","operator"})
    public JsonResult<List<Map<String, Object>>> employeeDeviceMy() {
        // Runs without the per-user lock, as do room-data, project-for-update and check-appoint.
        return new JsonResult<>(consumeService.deviceFindNotPayListByEmployeeId(AuthContext.getOperator()));
    }

    @PostMapping ("/no-appoint-begin")
    @ApiOperation("无排钟起钟")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceNoAppointBegin(@RequestParam(required = false) String code,
                                                              @RequestParam(required = false) Long handId,
                                                              @RequestParam String handNumberCode,
                                                              @RequestParam String projectList,
                                                              @RequestParam(required = false, defaultValue = "20") Integer handSource) throws Exception {
    	long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);        	
	    	return new JsonResult<>(billService.deviceNoAppointBegin(AuthContext.getOperator(), code, handId, handNumberCode, projectList, handSource));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<Map<String, Object>>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @GetMapping("/room-data")
    @ApiOperation("原房间的消费数据")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceRoomData(@RequestParam String number,
                                                        @RequestParam(required = false) Integer replaceAppoint) {
        // number and replaceAppoint are passed through unchanged, so a missing replaceAppoint
        // reaches the service as null.
        return new JsonResult<>(billService.deviceRoomData(AuthContext.getOperator(), number, replaceAppoint));
    }

    @PostMapping ("/replace-room")
    @ApiOperation("换房")
    @Authorize({"gateway","operator"})
    public JsonResult<String> employeeDeviceReplaceRoom(@RequestParam(required = false) Long preRoomId,
                                              @RequestParam(required = false) String code,
                                              @RequestParam(required = false) String handNumberCode,
                                              @RequestParam(required = false) Integer replaceAppoint) throws Exception {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	// The service's string becomes the response data, with an empty code and a fixed
	    	// room-change success message. Failures other than LockException propagate after the
	    	// lock is released.
	    	return new JsonResult<>(billService.deviceReplaceRoom(AuthContext.getOperator(), preRoomId, code, handNumberCode, replaceAppoint), "", "换房成功");
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<String>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @PostMapping ("/delete-consume")
    @ApiOperation("删除消费")
    @Authorize({"gateway","operator"})
    public JsonResult<String> employeeDeviceDeleteConsume(@RequestParam String consumeId) {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	// Same response shape as replace-room: the service's string, an empty code and a fixed
	    	// delete success message.
	    	return new JsonResult<>(billService.deviceDeleteConsume(AuthContext.getOperator(), consumeId), "", "删除成功");
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<String>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @PostMapping ("/update-clock-type")
    @ApiOperation("修改钟类型")
    @Authorize({"gateway","operator"})
    public JsonResult<String> employeeDeviceUpdateClockType(@RequestParam String consumeId,
                                              @RequestParam Integer clockType) {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	// clockType is forwarded as given. A missing value is rejected by the required request
	    	// parameter before this method runs.
	    	return new JsonResult<>(billService.deviceUpdateClockType(AuthContext.getOperator(), consumeId, clockType), "", "修改成功");
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<String>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @PostMapping ("/project-for-update")
    @ApiOperation("为换项目准备的项目数据(带价格)")
    @Authorize({"gateway","operator"})
    public JsonResult<List<EmployeeProjectForUpdateDto>> employeeDeviceProjectForUpdate(@RequestParam String consumeId) {
        // Supplies the priced project list offered before update-consume, without taking the lock.
        return new JsonResult<>(billService.deviceProjectForUpdate(AuthContext.getOperator(), consumeId));
    }

    @PostMapping ("/update-consume")
    @ApiOperation("换项目")
    @Authorize({"gateway","operator"})
    public JsonResult<EmployeeUpdateConsumeDto> employeeDeviceUpdateConsume(@RequestParam String consumeId,
                                                                             @RequestParam Long projectId) {
        long lockId=0L;
        String key = billService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
        	lockId = lockService.acquire(key, 30, 5000);
	    	// Changes the project on the given consume while holding the lock, and returns the
	    	// service's DTO as the data.
	    	return new JsonResult<>(billService.deviceUpdateConsume(AuthContext.getOperator(), consumeId, projectId));
	    }catch (LockException e) {
	        e.printStackTrace();
	        return new JsonResult<EmployeeUpdateConsumeDto>(false,"当前操作过于频繁，请重试");
        } finally {
			lockService.release(lockId);
		}
    }

    @PostMapping ("/check-appoint")
    @ApiOperation("技师起钟检测")
    @Authorize({"gateway","operator"})
    public JsonResult<Map<String, Object>> employeeDeviceCheckAppoint() throws Exception {
        // Start-of-clock check for the operator. It runs unlocked, and any exception propagates.
        return new JsonResult<>(billService.deviceCheckAppoint(AuthContext.getOperator()));
    }
}
