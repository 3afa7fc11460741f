/*
 * Declares the calls this program makes to the basic service; Spring Cloud OpenFeign builds the
 * implementation at runtime and points it at the base URL in the basic.url property. Every path
 * starts with PREFIX, nearly every call names the shop through a user_id query parameter, and each
 * reply is read as a JsonResult whose data holds the typed payload, so callers check success
 * before using data.
 */
package cn.ku52.taishan.basic.client;

import cn.ku52.taishan.basic.dto.DeviceRegisterDto;
import cn.ku52.taishan.basic.dto.DictionaryDto;
import cn.ku52.taishan.basic.dto.DiscountDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.EmpowerCreateRequest;
import cn.ku52.taishan.basic.dto.FrontDiscountDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.HandProjectDto;
import cn.ku52.taishan.basic.dto.IotDeviceDto;
import cn.ku52.taishan.basic.dto.IotSceneDto;
import cn.ku52.taishan.basic.dto.PayTypeDto;
import cn.ku52.taishan.basic.dto.ProjectBasicPriceByUserIdDto;
import cn.ku52.taishan.basic.dto.ProjectBasicPriceRequest;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.ProjectPriceDto;
import cn.ku52.taishan.basic.dto.ProjectPriceRequest;
import cn.ku52.taishan.basic.dto.RoomDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.RoomListForInnerDto;
import cn.ku52.taishan.basic.dto.RoomSearch;
import cn.ku52.taishan.basic.dto.RoomTrendsDto;
import cn.ku52.taishan.basic.dto.TimingProjectDto;
import cn.ku52.taishan.basic.dto.UserInfoInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;
import java.util.Map;

/**
 * The basic service: shops, rooms, projects and prices, hand numbers, employees, pay types,
 * dictionary, discounts, devices and IoT. Lists go as repeated query parameters.
 */
@FeignClient(name = "basic", url = "${basic.url}")
public interface BasicClient {

    /**
     * Interface fields are implicitly static final, so this constant can be concatenated inside
     * the mapping annotations below.
     */
    String PREFIX = "/app.php/interior-api";

    // 门店
    @GetMapping(PREFIX + "/user/find-ids")
    JsonResult<List<Long>> userFindIds();

    /**
     * required = false lets a null list through: Feign then sends no user_ids parameter, and what
     * comes back in that case is up to the service.
     */
    @GetMapping(PREFIX + "/user-info/find-list-by-user-ids")
    JsonResult<List<UserInfoInnerDto>> userInfoFindListByUserIds(@RequestParam(value = "user_ids", required = false) List<Long> userIds);

    // 房间
    @GetMapping(PREFIX + "/room/trends")
    JsonResult<List<RoomTrendsDto>> roomTrends(@RequestParam("user_id") long userId);

    @GetMapping(PREFIX + "/room/find-list-by-ids")
    JsonResult<List<RoomInnerDto>> roomFindListByIds(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    /**
     * Takes the same arguments as roomFindListByIds at a different endpoint; which rooms count as
     * normal is decided by the service, not here.
     */
    @GetMapping(PREFIX + "/room/find-normal-list-by-ids-and-user-id")
    JsonResult<List<RoomInnerDto>> roomFindNormalListByIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    @GetMapping(PREFIX + "/room/find-list-by-hand-ids")
    JsonResult<List<RoomInnerDto>> roomFindListByHandIds(@RequestParam("user_id") long userId, @RequestParam(value = "hand_ids", required = false) List<Long> handIds);

    @GetMapping(PREFIX + "/room/find-normal-list-by-hand-ids")
    JsonResult<List<RoomInnerDto>> roomFindNormalListByHandIds(@RequestParam("user_id") long userId, @RequestParam(value = "hand_ids", required = false) List<Long> handIds);

    /**
     * RoomDto binds only id, so the matched room reaches the caller as its id alone.
     */
    @GetMapping(PREFIX + "/room/find-one-normal-by-hand-id")
    JsonResult<RoomDto> roomFindOneNormalByHandId(@RequestParam("user_id") long userId, @RequestParam("hand_id") long handId);

    /**
     * The room number goes as text, so leading zeros or letters in it are kept.
     */
    @GetMapping(PREFIX + "/room/find-one-normal-by-number")
    JsonResult<RoomInnerDto> roomFindOneNormalByNumber(@RequestParam("user_id") long userId, @RequestParam("number") String number);

    @PostMapping(PREFIX + "/room/update-work-status-by-id")
    JsonResult<Map<String, Object>> roomUpdateWorkStatusById(@RequestParam("user_id") long userId, @RequestParam("id") long id, @RequestParam("work_status") int workStatus);

    @GetMapping(PREFIX + "/room/list-for-interior")
    JsonResult<List<RoomListForInnerDto>> listRoomForInterior(@SpringQueryMap RoomSearch roomSearch);

    // 项目
    @GetMapping(PREFIX + "/project/find-list-by-ids")
    JsonResult<List<ProjectDto>> projectFindListByIds(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    @GetMapping(PREFIX + "/project/find-normal-list-by-ids-and-user-id")
    JsonResult<List<ProjectDto>> projectFindNormalListByIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    /**
     * Both this call and goodsList take only user_id; the split between goods and non-goods
     * projects is made by the service.
     */
    @GetMapping(PREFIX + "/project/find-normal-not-goods-list")
    JsonResult<List<ProjectDto>> projectFindNormalNotGoodsList(@RequestParam("user_id") long userId);

    @GetMapping(PREFIX + "/project/goods-list")
    JsonResult<List<ProjectDto>> goodsList(@RequestParam("user_id") long userId);

    /**
     * Takes type values, not project ids, and returns only ids; a null types list is left out of
     * the query.
     */
    @GetMapping(PREFIX + "/project/find-ids-by-type-list")
    JsonResult<List<Long>> projectFindIdsByTypeList(@RequestParam("user_id") long userId, @RequestParam(value = "types", required = false) List<Long> types);

    @GetMapping(PREFIX + "/project/price")
    JsonResult<ProjectPriceDto> projectPrice(@SpringQueryMap ProjectPriceRequest request);

    /**
     * Same reply type as projectPrice, but ProjectBasicPriceRequest has no checkConfig or
     * billCreatedAt to send.
     */
    @GetMapping(PREFIX + "/project/basic-price")
    JsonResult<ProjectPriceDto> projectBasicPrice(@SpringQueryMap ProjectBasicPriceRequest request);

    @GetMapping(PREFIX + "/project/basic-price-by-user-id")
    JsonResult<List<ProjectBasicPriceByUserIdDto>> projectBasicPriceByUserId(@RequestParam("user_id") long userId);

    /**
     * Reply rows are string-to-string maps with no DTO, so callers read values by key.
     */
    @GetMapping(PREFIX + "/project/basic-price-by-project-id")
    JsonResult<List<Map<String, String>>> projectBasicPriceByProjectId(@RequestParam("user_id") long userId, @RequestParam("project_id") long projectId);

    @GetMapping(PREFIX + "/project-employee/find-by-employee-id")
    JsonResult<List<Long>> projectEmployeeFindByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    @GetMapping(PREFIX + "/timing-project/find-normal-list-by-user-id")
    JsonResult<List<TimingProjectDto>> timingProjectFindNormalListByUserId(@RequestParam("user_id") long userId);

    // 手牌
    @GetMapping(PREFIX + "/hand-project/find-list-by-hand-id")
    JsonResult<List<HandProjectDto>> handProjectFindListByHandId(@RequestParam("user_id") long userId, @RequestParam("hand_id") long handId);

    /**
     * Sends a list of hand ids yet receives one Long; how that value is chosen is left to the
     * service.
     */
    @GetMapping(PREFIX + "/hand-number/find-one")
    JsonResult<Long> handNumberFindOne(@RequestParam("user_id") long userId, @RequestParam(value = "hand_ids", required = false) List<Long> handIds);

    @GetMapping(PREFIX + "/hand-number/find-list-by-ids-and-user-id")
    JsonResult<List<HandNumberDto>> handNumberFindListByIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    @GetMapping(PREFIX + "/hand-number/find-one-by-number")
    JsonResult<HandNumberDto> handNumberFindOneByNumber(@RequestParam("user_id") long userId, @RequestParam("number") String number);

    /**
     * employee_code may be null, in which case Feign omits it and only user_id and code are sent.
     */
    @GetMapping(PREFIX + "/hand-number/find-one-by-code")
    JsonResult<HandNumberDto> handNumberFindOneByCode(@RequestParam("user_id") long userId, @RequestParam("code") String code, @RequestParam(value = "employee_code", required = false) String employeeCode);

    // 员工
    @GetMapping(PREFIX + "/employee/find-list-by-ids")
    JsonResult<List<EmployeeInnerDto>> employeeFindListByIds(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    @GetMapping(PREFIX + "/employee-info/find-list-by-employee-ids-and-user-id")
    JsonResult<List<EmployeeInfoDto>> employeeInfoFindListByEmployeeIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam(value = "employee_ids", required = false) List<Long> employeeIds);

    /**
     * Looks up one employee by code within the shop and returns the same EmployeeInfoDto shape as
     * the list call above.
     */
    @GetMapping(PREFIX + "/employee-info/find-one-by-code")
    JsonResult<EmployeeInfoDto> employeeInfoFindOneByCode(@RequestParam("user_id") long userId, @RequestParam("code") String code);

    // 支付方式、字典、优惠
    @GetMapping(PREFIX + "/pay-type/find-normal-list-by-ids")
    JsonResult<List<PayTypeDto>> payTypeFindNormalListByIds(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    /**
     * The dictionary entry comes back as a single String, unlike dictionaryFindById, which returns
     * both id and value.
     */
    @GetMapping(PREFIX + "/dictionary/find-by-type-id-and-user-id")
    JsonResult<String> dictionaryFindByTypeIdAndUserId(@RequestParam("user_id") long userId, @RequestParam("type_id") long typeId);

    /**
     * JSON object keys are text; Jackson converts them to Long keys, so a key that is not a number
     * fails the read.
     */
    @GetMapping(PREFIX + "/dictionary/find-values-by-ids")
    JsonResult<Map<Long, String>> dictionaryFindValuesByIds(@RequestParam("user_id") long userId, @RequestParam(value = "ids", required = false) List<Long> ids);

    @GetMapping(PREFIX + "/dictionary/find-by-id")
    JsonResult<DictionaryDto> dictionaryFindById(@RequestParam("user_id") long userId, @RequestParam("id") long id);

    @GetMapping(PREFIX + "/discount/find-normal-list-by-user-id")
    JsonResult<List<DiscountDto>> discountFindNormalListByUserId(@RequestParam("user_id") long userId);

    /**
     * One of the few calls without user_id: the employee id alone selects the front discount.
     */
    @GetMapping(PREFIX + "/front-discount/find-one-by-employee-id")
    JsonResult<FrontDiscountDto> frontDiscountFindOneByEmployeeId(@RequestParam("employee_id") long employeeId);

    @PostMapping(PREFIX + "/empower/create")
    JsonResult<List<Map<String, Object>>> empowerCreate(@SpringQueryMap EmpowerCreateRequest request);

    /**
     * Looked up by code alone, with no user_id, and returned as an untyped map.
     */
    @GetMapping(PREFIX + "/ticket-detail/find-one-by-code")
    JsonResult<Map<String, Object>> ticketDetailFindOneByCode(@RequestParam("code") String code);

    // 设备
    @GetMapping(PREFIX + "/device-register/find-normal-by-device-tag")
    JsonResult<DeviceRegisterDto> deviceRegisterFindNormalByDeviceTag(@RequestParam("user_id") long userId, @RequestParam("device_tag") String deviceTag);

    /**
     * Returns the devices of one room; their ids can feed iot_device_ids in
     * iotSceneListByIotDeviceAndMode.
     */
    @GetMapping(PREFIX + "/iot-device/active-list-by-room")
    JsonResult<List<IotDeviceDto>> activeIotDeviceListByRoom(@RequestParam("user_id") long userId, @RequestParam("room_id") long roomId);

    /**
     * mode is a required int sent with every call, while a null iot_device_ids list is omitted.
     */
    @GetMapping(PREFIX + "/iot-scene/list-by-iot-device-and-mode")
    JsonResult<List<IotSceneDto>> iotSceneListByIotDeviceAndMode(@RequestParam("user_id") long userId, @RequestParam(value = "iot_device_ids", required = false) List<Long> iotDeviceIds, @RequestParam("mode") int mode);
}
