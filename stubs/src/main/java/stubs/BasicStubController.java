package stubs;

// Stand-in: the basic service (shops, rooms, projects and prices, hand numbers, employees, pay
// types, dictionary, discounts, devices, IoT), answering every BasicClient method from the seed.

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static stubs.Store.num;
import static stubs.Store.safe;
import static stubs.Store.str;

@RestController
public class BasicStubController implements BasicClient {

    @Autowired
    Store store;

    private static Predicate<Map<String, Object>> normal() {
        return r -> num(r, "status") == 10;
    }

    private static Predicate<Map<String, Object>> idIn(String key, List<Long> ids) {
        return r -> ids.contains(num(r, key));
    }

    // 门店

    @Override
    public JsonResult<List<Long>> userFindIds() {
        return new JsonResult<>(store.rows("shops").stream().map(r -> num(r, "user_id")).collect(Collectors.toList()));
    }

    @Override
    public JsonResult<List<UserInfoInnerDto>> userInfoFindListByUserIds(List<Long> userIds) {
        return new JsonResult<>(store.asList(store.find("shops", idIn("user_id", safe(userIds))), UserInfoInnerDto.class));
    }

    // 房间

    /**
     * A room is booked while a pending appointment order is set for it.
     */
    private Map<String, Object> room(Map<String, Object> row) {
        Map<String, Object> map = new HashMap<>(row);
        map.put("is_booking", store.one("appoint_orders", a -> num(a, "status") == 10 && num(a, "room_id") == num(row, "id")) == null ? 10 : 20);
        return map;
    }

    private List<Map<String, Object>> rooms(long userId, Predicate<Map<String, Object>> filter) {
        return store.shopRows("rooms", userId, filter).stream().map(this::room).collect(Collectors.toList());
    }

    @Override
    public JsonResult<List<RoomTrendsDto>> roomTrends(long userId) {
        return new JsonResult<>(store.asList(rooms(userId, normal()), RoomTrendsDto.class));
    }

    @Override
    public JsonResult<List<RoomInnerDto>> roomFindListByIds(long userId, List<Long> ids) {
        return new JsonResult<>(store.asList(rooms(userId, idIn("id", safe(ids))), RoomInnerDto.class));
    }

    @Override
    public JsonResult<List<RoomInnerDto>> roomFindNormalListByIdsAndUserId(long userId, List<Long> ids) {
        return new JsonResult<>(store.asList(rooms(userId, idIn("id", safe(ids)).and(normal())), RoomInnerDto.class));
    }

    @Override
    public JsonResult<List<RoomInnerDto>> roomFindListByHandIds(long userId, List<Long> handIds) {
        return new JsonResult<>(store.asList(rooms(userId, idIn("hand_id", safe(handIds))), RoomInnerDto.class));
    }

    @Override
    public JsonResult<List<RoomInnerDto>> roomFindNormalListByHandIds(long userId, List<Long> handIds) {
        return new JsonResult<>(store.asList(rooms(userId, idIn("hand_id", safe(handIds)).and(normal())), RoomInnerDto.class));
    }

    @Override
    public JsonResult<RoomDto> roomFindOneNormalByHandId(long userId, long handId) {
        return new JsonResult<>(store.as(store.shopRow("rooms", userId, normal().and(r -> num(r, "hand_id") == handId)), RoomDto.class));
    }

    @Override
    public JsonResult<RoomInnerDto> roomFindOneNormalByNumber(long userId, String number) {
        return new JsonResult<>(rooms(userId, normal().and(r -> str(r, "number").equals(number))).stream()
                .findFirst().map(r -> store.as(r, RoomInnerDto.class)).orElse(null));
    }

    @Override
    public JsonResult<Map<String, Object>> roomUpdateWorkStatusById(long userId, long id, int workStatus) {
        Map<String, Object> row = store.shopRow("rooms", userId, normal().and(r -> num(r, "id") == id));
        if (row == null) {
            throw new IllegalStateException("房间不存在");
        }
        if (!BasicConstant.ROOM_WORK_STATUS_NAME_ALIAS.containsKey(workStatus)) {
            throw new IllegalStateException("工作状态不合法");
        }
        if (num(row, "work_status") == workStatus) {
            return new JsonResult<>(new HashMap<>());
        }
        Map<String, Object> changes = new HashMap<>();
        changes.put("work_status", workStatus);
        changes.put("updated_at", Store.now());
        return new JsonResult<>(store.update(userId, "room:update", row, changes));
    }

    @Override
    public JsonResult<List<RoomListForInnerDto>> listRoomForInterior(RoomSearch roomSearch) {
        return new JsonResult<>(store.asList(rooms(roomSearch.getUserId(),
                r -> roomSearch.getStatus() <= 0 || num(r, "status") == roomSearch.getStatus()), RoomListForInnerDto.class));
    }

    // 项目

    private List<ProjectDto> projects(long userId, Predicate<Map<String, Object>> filter) {
        return store.asList(store.shopRows("projects", userId, filter), ProjectDto.class);
    }

    @Override
    public JsonResult<List<ProjectDto>> projectFindListByIds(long userId, List<Long> ids) {
        return new JsonResult<>(projects(userId, idIn("id", safe(ids))));
    }

    @Override
    public JsonResult<List<ProjectDto>> projectFindNormalListByIdsAndUserId(long userId, List<Long> ids) {
        return new JsonResult<>(projects(userId, idIn("id", safe(ids)).and(normal())));
    }

    @Override
    public JsonResult<List<ProjectDto>> projectFindNormalNotGoodsList(long userId) {
        return new JsonResult<>(projects(userId, normal().and(r -> num(r, "is_normal_goods") == 0)));
    }

    @Override
    public JsonResult<List<ProjectDto>> goodsList(long userId) {
        return new JsonResult<>(projects(userId, normal().and(r -> num(r, "is_normal_goods") == 1)));
    }

    @Override
    public JsonResult<List<Long>> projectFindIdsByTypeList(long userId, List<Long> types) {
        return new JsonResult<>(projects(userId, normal().and(idIn("type", safe(types)))).stream().map(ProjectDto::getId).collect(Collectors.toList()));
    }

    private Map<String, Object> project(long userId, long projectId) {
        Map<String, Object> row = store.shopRow("projects", userId, r -> num(r, "id") == projectId);
        if (row == null) {
            throw new IllegalStateException("项目不存在");
        }
        return row;
    }

    /**
     * The most specific price plan whose clock type, star level and service type (0 = any) all
     * match; without one, the project's base price (plan id 0).
     */
    @Override
    @SuppressWarnings("unchecked")
    public JsonResult<ProjectPriceDto> projectPrice(ProjectPriceRequest request) {
        Map<String, Object> row = project(request.getUserId(), request.getProjectId());
        List<Map<String, Object>> plans = (List<Map<String, Object>>) row.getOrDefault("prices", new ArrayList<>());
        return new JsonResult<>(plans.stream()
                .filter(p -> num(p, "clock_type") == 0 || num(p, "clock_type") == request.getClockType())
                .filter(p -> num(p, "star_level") == 0 || num(p, "star_level") == request.getStarLevel())
                .filter(p -> num(p, "service_type") == 0 || num(p, "service_type") == request.getServiceType())
                .max(Comparator.comparingLong(p -> (num(p, "clock_type") > 0 ? 1 : 0) + (num(p, "star_level") > 0 ? 1 : 0) + (num(p, "service_type") > 0 ? 1 : 0)))
                .map(p -> store.as(Map.of("id", num(p, "id"), "price", str(p, "price")), ProjectPriceDto.class))
                .orElse(store.as(Map.of("id", 0L, "price", str(row, "base_price")), ProjectPriceDto.class)));
    }

    @Override
    public JsonResult<ProjectPriceDto> projectBasicPrice(ProjectBasicPriceRequest request) {
        Map<String, Object> row = project(request.getUserId(), request.getProjectId());
        return new JsonResult<>(store.as(Map.of("id", 0L, "price", str(row, "base_price")), ProjectPriceDto.class));
    }

    @Override
    public JsonResult<List<ProjectBasicPriceByUserIdDto>> projectBasicPriceByUserId(long userId) {
        return new JsonResult<>(store.shopRows("projects", userId, normal()).stream()
                .map(r -> store.as(Map.of("id", num(r, "id"), "project_id", num(r, "id"), "name", str(r, "name"), "price", str(r, "base_price")), ProjectBasicPriceByUserIdDto.class))
                .collect(Collectors.toList()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public JsonResult<List<Map<String, String>>> projectBasicPriceByProjectId(long userId, long projectId) {
        Map<String, Object> row = project(userId, projectId);
        List<Map<String, Object>> plans = new ArrayList<>();
        Map<String, Object> base = new HashMap<>();
        base.put("id", 0);
        base.put("price", row.get("base_price"));
        plans.add(base);
        plans.addAll((List<Map<String, Object>>) row.getOrDefault("prices", new ArrayList<>()));
        return new JsonResult<>(plans.stream().map(p -> {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("id", str(p, "id"));
            map.put("project_id", String.valueOf(projectId));
            map.put("clock_type", String.valueOf(num(p, "clock_type")));
            map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault((int) num(p, "clock_type"), ""));
            map.put("star_level", String.valueOf(num(p, "star_level")));
            map.put("star_level_string", store.dictionaryValue(userId, num(p, "star_level")));
            map.put("service_type", String.valueOf(num(p, "service_type")));
            map.put("service_type_string", BasicConstant.SERVICE_TYPE_NAME_ALIAS.getOrDefault((int) num(p, "service_type"), ""));
            map.put("price", str(p, "price"));
            return map;
        }).collect(Collectors.toList()));
    }

    @Override
    public JsonResult<List<Long>> projectEmployeeFindByEmployeeId(long userId, long employeeId) {
        Map<String, Object> row = store.shopRow("employees", userId, r -> num(r, "id") == employeeId);
        return new JsonResult<>(row == null ? new ArrayList<>() : Store.longs(row.get("project_ids")));
    }

    @Override
    public JsonResult<List<TimingProjectDto>> timingProjectFindNormalListByUserId(long userId) {
        return new JsonResult<>(store.asList(store.shopRows("timing_projects", userId, normal()), TimingProjectDto.class));
    }

    // 手牌

    @Override
    public JsonResult<List<HandProjectDto>> handProjectFindListByHandId(long userId, long handId) {
        return new JsonResult<>(store.shopRows("hand_projects", userId, r -> num(r, "hand_id") == handId).stream()
                .map(r -> store.as(Map.of("project_id", num(r, "project_id"), "quantity", str(r, "quantity"),
                        "project_dto", project(userId, num(r, "project_id"))), HandProjectDto.class))
                .collect(Collectors.toList()));
    }

    /**
     * A free hand: the lowest-id normal hand that is bound to no room and not among the hands in use.
     */
    @Override
    public JsonResult<Long> handNumberFindOne(long userId, List<Long> handIds) {
        List<Long> used = safe(handIds);
        List<Long> roomHands = store.rows("rooms").stream().map(r -> num(r, "hand_id")).collect(Collectors.toList());
        return new JsonResult<>(store.shopRows("hands", userId, normal()).stream().map(r -> num(r, "id"))
                .filter(id -> !used.contains(id) && !roomHands.contains(id)).sorted().findFirst().orElse(null));
    }

    @Override
    public JsonResult<List<HandNumberDto>> handNumberFindListByIdsAndUserId(long userId, List<Long> ids) {
        return new JsonResult<>(store.asList(store.shopRows("hands", userId, idIn("id", safe(ids))), HandNumberDto.class));
    }

    @Override
    public JsonResult<HandNumberDto> handNumberFindOneByNumber(long userId, String number) {
        return new JsonResult<>(store.as(store.shopRow("hands", userId, normal().and(r -> str(r, "number").equals(number))), HandNumberDto.class));
    }

    @Override
    public JsonResult<HandNumberDto> handNumberFindOneByCode(long userId, String code, String employeeCode) {
        if (employeeCode != null && !employeeCode.isEmpty()
                && store.shopRow("employees", userId, normal().and(r -> str(r, "code").equals(employeeCode))) == null) {
            throw new IllegalStateException("员工卡无效");
        }
        return new JsonResult<>(store.as(store.shopRow("hands", userId, normal().and(r -> str(r, "code").equals(code))), HandNumberDto.class));
    }

    // 员工

    @Override
    public JsonResult<List<EmployeeInnerDto>> employeeFindListByIds(long userId, List<Long> ids) {
        return new JsonResult<>(store.shopRows("employees", userId, idIn("id", safe(ids))).stream()
                .map(r -> {
                    Map<String, Object> map = new HashMap<>(r);
                    map.put("password_hash", Store.md5(str(r, "password") + str(r, "password_salt")));
                    return store.as(map, EmployeeInnerDto.class);
                })
                .collect(Collectors.toList()));
    }

    private EmployeeInfoDto employeeInfo(long userId, Map<String, Object> row) {
        Map<String, Object> map = new HashMap<>(row);
        map.put("employee_id", num(row, "id"));
        map.put("star_level_string", store.dictionaryValue(userId, num(row, "star_level")));
        return store.as(map, EmployeeInfoDto.class);
    }

    @Override
    public JsonResult<List<EmployeeInfoDto>> employeeInfoFindListByEmployeeIdsAndUserId(long userId, List<Long> employeeIds) {
        return new JsonResult<>(store.shopRows("employees", userId, idIn("id", safe(employeeIds))).stream()
                .map(r -> employeeInfo(userId, r)).collect(Collectors.toList()));
    }

    @Override
    public JsonResult<EmployeeInfoDto> employeeInfoFindOneByCode(long userId, String code) {
        Map<String, Object> row = store.shopRow("employees", userId, normal().and(r -> str(r, "code").equals(code)));
        return new JsonResult<>(row == null ? null : employeeInfo(userId, row));
    }

    // 支付方式、字典、优惠

    @Override
    public JsonResult<List<PayTypeDto>> payTypeFindNormalListByIds(long userId, List<Long> ids) {
        return new JsonResult<>(store.asList(store.shopRows("pay_types", userId, normal().and(idIn("id", safe(ids)))), PayTypeDto.class));
    }

    @Override
    public JsonResult<String> dictionaryFindByTypeIdAndUserId(long userId, long typeId) {
        return new JsonResult<>(store.setting(userId, typeId));
    }

    /**
     * Not of the basic service: lets a test switch one shop setting; answers the previous value.
     */
    @PostMapping("/stub/setting")
    public JsonResult<String> setting(@RequestParam("type_id") long typeId, @RequestParam("value") String value) {
        return new JsonResult<>(store.putSetting(typeId, value));
    }

    @Override
    public JsonResult<Map<Long, String>> dictionaryFindValuesByIds(long userId, List<Long> ids) {
        Map<Long, String> map = new HashMap<>();
        store.shopRows("dictionary", userId, idIn("id", safe(ids))).forEach(r -> map.put(num(r, "id"), str(r, "value")));
        return new JsonResult<>(map);
    }

    @Override
    public JsonResult<DictionaryDto> dictionaryFindById(long userId, long id) {
        return new JsonResult<>(store.as(store.shopRow("dictionary", userId, r -> num(r, "id") == id), DictionaryDto.class));
    }

    @Override
    public JsonResult<List<DiscountDto>> discountFindNormalListByUserId(long userId) {
        return new JsonResult<>(store.asList(store.shopRows("discounts", userId, normal()), DiscountDto.class));
    }

    @Override
    public JsonResult<FrontDiscountDto> frontDiscountFindOneByEmployeeId(long employeeId) {
        Map<String, Object> row = store.one("employees", r -> num(r, "id") == employeeId);
        return new JsonResult<>(row == null ? null : store.as(row.get("front_discount"), FrontDiscountDto.class));
    }

    @Override
    public JsonResult<List<Map<String, Object>>> empowerCreate(EmpowerCreateRequest request) {
        if (store.shopRow("employees", request.getUserId(), r -> num(r, "id") == request.getEmployeeId()) == null && request.getEmployeeId() != 0) {
            throw new IllegalStateException("申请员工不存在");
        }
        Map<String, Object> row = new HashMap<>();
        row.put("id", store.rows("empowers").size() + 1);
        row.put("user_id", request.getUserId());
        row.put("employee_id", request.getEmployeeId());
        row.put("type", request.getType());
        row.put("business_type", request.getBusinessType());
        row.put("data", request.getData());
        row.put("status", 10);
        row.put("created_at", Store.now());
        store.rows("empowers").add(row);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(store.transfer(request.getUserId(), "empower:create", row, row, null));
        return new JsonResult<>(list);
    }

    @Override
    public JsonResult<Map<String, Object>> ticketDetailFindOneByCode(String code) {
        Map<String, Object> row = store.one("coupons", r -> str(r, "code").equals(code));
        return new JsonResult<>(row == null ? null : new HashMap<>(row));
    }

    // 设备

    @Override
    public JsonResult<DeviceRegisterDto> deviceRegisterFindNormalByDeviceTag(long userId, String deviceTag) {
        return new JsonResult<>(store.as(store.shopRow("devices", userId, normal().and(r -> str(r, "device_tag").equals(deviceTag))), DeviceRegisterDto.class));
    }

    @Override
    public JsonResult<List<IotDeviceDto>> activeIotDeviceListByRoom(long userId, long roomId) {
        return new JsonResult<>(store.asList(store.shopRows("iot_devices", userId, normal().and(r -> num(r, "room_id") == roomId)), IotDeviceDto.class));
    }

    @Override
    public JsonResult<List<IotSceneDto>> iotSceneListByIotDeviceAndMode(long userId, List<Long> iotDeviceIds, int mode) {
        return new JsonResult<>(store.asList(store.shopRows("iot_scenes", userId,
                idIn("iot_device_id", safe(iotDeviceIds)).and(r -> num(r, "mode") == mode)), IotSceneDto.class));
    }
}
