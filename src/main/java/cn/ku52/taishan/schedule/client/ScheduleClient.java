/*
 * Declares the HTTP calls this service makes to the schedule service; Spring Cloud OpenFeign
 * builds the implementation, takes the base URL from the schedule.url property and sends each
 * method to the interior-api path in its mapping. Most calls carry the shop as userId plus the ids
 * being looked up. @SpringQueryMap spreads a search object over the query string, and @RequestBody
 * objects go out as JSON. Every answer comes wrapped in JsonResult, which callers unwrap
 * themselves, and the untyped Map results leave key lookups to the caller.
 */
package cn.ku52.taishan.schedule.client;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.schedule.dto.AppointConsumeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderRemarkDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;
import cn.ku52.taishan.schedule.dto.inner.AppointSkipCreateInnerRequest;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;
import java.util.Map;

/**
 * 排钟模块接口
 */
@FeignClient(name = "schedule", url = "${schedule.url}")
public interface ScheduleClient {

    /* 排钟单 */

    @GetMapping("/app.php/interior-api/appoint-order/find-one-by-employee-id")
    JsonResult<AppointOrderInnerDto> appointOrderFindOneByEmployeeId(@RequestParam("userId") long userId,
                                                                     @RequestParam("employeeId") long employeeId);

    /**
     * Looks up one appointment by its String id within the shop given by userId.
     */
    @GetMapping("/app.php/interior-api/appoint-order/find-by-id")
    JsonResult<AppointOrderInnerDto> appointOrderFindById(@RequestParam("userId") long userId,
                                                          @RequestParam("id") String id);

    /**
     * Batch form of appointOrderFindById; ids may be left out because the parameter is not
     * required. The answer is a list rather than a map, so callers match entries by their id
     * field.
     */
    @GetMapping("/app.php/interior-api/appoint-order/find-by-ids")
    JsonResult<List<AppointOrderInnerDto>> appointOrderFindByIds(@RequestParam("userId") long userId,
                                                                 @RequestParam(value = "ids", required = false) List<String> ids);

    @GetMapping("/app.php/interior-api/appoint-order/find-list-by-room-id")
    JsonResult<List<AppointOrderInnerDto>> appointOrderFindListByRoomId(@RequestParam("userId") long userId,
                                                                        @RequestParam("roomId") long roomId);

    /**
     * Answers one Boolean per room, keyed by the Long room id, so a whole room list is checked in
     * one call instead of one call per room.
     */
    @GetMapping("/app.php/interior-api/appoint-order/find-map-by-room-ids")
    JsonResult<Map<Long, Boolean>> appointOrderFindMapByRoomIds(@RequestParam("userId") long userId,
                                                                @RequestParam(value = "roomIds", required = false) List<Long> roomIds);

    /**
     * Returns only the appointment id as a String, found from the technician and the clock type;
     * callers needing the record follow up with appointOrderFindById.
     */
    @GetMapping("/app.php/interior-api/appoint-order/find-id-by-employee-id-and-clock-type")
    JsonResult<String> appointOrderFindIdByEmployeeIdAndClockType(@RequestParam("userId") long userId,
                                                                  @RequestParam("employeeId") long employeeId,
                                                                  @RequestParam("clockType") int clockType);

    @GetMapping("/app.php/interior-api/appoint-order/list")
    JsonResult<List<AppointOrderInnerDto>> appointOrderList(@SpringQueryMap AppointOrderInnerSearch search);

    @GetMapping("/app.php/interior-api/appoint-order/list-from-front")
    JsonResult<List<AppointOrderListFromFrontDto>> appointOrderListFromFront(@SpringQueryMap AppointOrderListFromFrontSearch search);

    /**
     * One of the two calls here that send a JSON body. The request links consume ids to one
     * appointment, and the answer is a list of untyped maps.
     */
    @PostMapping("/app.php/interior-api/appoint-order/update-status-and-insert")
    JsonResult<List<Map<String, Object>>> appointOrderUpdateStatusAndInsert(@RequestBody OrderUpdateStatusAndInsertRequest request);

    /**
     * Takes the appointment id alone and, unlike most calls here, no userId.
     */
    @PostMapping("/app.php/interior-api/appoint-order/back-by-cancel")
    JsonResult<List<Map<String, Object>>> appointOrderBackByCancel(@RequestParam("id") String id);

    /**
     * Sends the employee, the previous room and the new room as request parameters on a POST; the
     * answer is a list of untyped maps.
     */
    @PostMapping("/app.php/interior-api/appoint-order/change-room-interior")
    JsonResult<List<Map<String, Object>>> appointOrderChangeRoomInterior(@RequestParam("userId") long userId,
                                                                         @RequestParam("employeeId") long employeeId,
                                                                         @RequestParam("preRoomId") long preRoomId,
                                                                         @RequestParam("roomId") long roomId);

    /**
     * The remark's content comes back as JSON text, so callers parse it after unwrapping the
     * result.
     */
    @GetMapping("/app.php/interior-api/appoint-order-remark/find-one-by-appoint-order-id")
    JsonResult<AppointOrderRemarkDto> appointOrderRemarkFindOneByAppointOrderId(@RequestParam("userId") long userId,
                                                                                @RequestParam("appointOrderId") String appointOrderId);

    /* 排钟单与消费单 */

    @GetMapping("/app.php/interior-api/appoint-consume/find-appoint-ids-by-consume-ids")
    JsonResult<List<String>> appointConsumeFindAppointIdsByConsumeIds(@RequestParam(value = "consumeIds", required = false) List<String> consumeIds);

    /**
     * The reverse of the consume-ids lookup above: appointment ids go in and consume ids come out,
     * as a flat list that does not say which output came from which input.
     */
    @GetMapping("/app.php/interior-api/appoint-consume/find-consume-ids-by-appoint-ids")
    JsonResult<List<String>> appointConsumeFindConsumeIdsByAppointIds(@RequestParam(value = "appointIds", required = false) List<String> appointIds);

    /**
     * Unlike the two flat lookups, this returns AppointConsumeDto pairs, so each consume id stays
     * matched to its appointment id.
     */
    @GetMapping("/app.php/interior-api/appoint-consume/find-list-by-consume-ids")
    JsonResult<List<AppointConsumeDto>> appointConsumeFindListByConsumeIds(@RequestParam(value = "consumeIds", required = false) List<String> consumeIds);

    /* 跳钟、预排、派钟 */

    @PostMapping("/app.php/interior-api/appoint-skip/create")
    JsonResult<Map<String, Object>> appointSkipCreate(@RequestBody AppointSkipCreateInnerRequest request);

    /**
     * Returns the id as a Long, where the appointment lookups above use String ids.
     */
    @GetMapping("/app.php/interior-api/expect-appoint/find-id-by-employee-id")
    JsonResult<Long> expectAppointFindIdByEmployeeId(@RequestParam("userId") long userId,
                                                     @RequestParam("employeeId") long employeeId);

    /**
     * Posts only the shop id; the answer's data is typed as Object.
     */
    @PostMapping("/app.php/interior-api/assign/run")
    JsonResult<Object> assignRun(@RequestParam("userId") long userId);

    /* 技师状态 */

    @GetMapping("/app.php/interior-api/employee-status/find-list-by-employee-ids")
    JsonResult<List<EmployeeStatusDto>> employeeStatusFindListByEmployeeIds(@RequestParam("userId") long userId,
                                                                            @RequestParam(value = "employeeIds", required = false) List<Long> employeeIds);

    @GetMapping("/app.php/interior-api/employee-status/find-busy-list")
    JsonResult<List<EmployeeStatusDto>> employeeStatusFindBusyList(@RequestParam("userId") long userId);

    /**
     * businessType is sent as a free string; the answer is a single Boolean.
     */
    @PostMapping("/app.php/interior-api/employee-status/free")
    JsonResult<Boolean> employeeStatusFree(@RequestParam("userId") long userId,
                                           @RequestParam("employeeId") long employeeId,
                                           @RequestParam("businessType") String businessType);

    /**
     * Like employeeStatusFree but without businessType, and it answers with a list of untyped maps
     * instead of a Boolean.
     */
    @PostMapping("/app.php/interior-api/employee-status/update-free-by-employee-id")
    JsonResult<List<Map<String, Object>>> employeeStatusUpdateFreeByEmployeeId(@RequestParam("userId") long userId,
                                                                               @RequestParam("employeeId") long employeeId);

    /**
     * The busy counterpart of the free calls for one technician; the answer is a single untyped
     * map.
     */
    @PostMapping("/app.php/interior-api/employee-status/update-busy")
    JsonResult<Map<String, Object>> employeeStatusUpdateBusy(@RequestParam("userId") long userId,
                                                             @RequestParam("employeeId") long employeeId);
}
