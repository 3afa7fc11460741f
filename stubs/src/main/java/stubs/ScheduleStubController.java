package stubs;

// Stand-in: the schedule service (appointment orders, their consumes, skips, technician status),
// answering every ScheduleClient method from the seed.

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.AppointConsumeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderRemarkDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;
import cn.ku52.taishan.schedule.dto.inner.AppointSkipCreateInnerRequest;
import org.springframework.beans.factory.annotation.Autowired;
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
public class ScheduleStubController implements ScheduleClient {

    private static final int PENDING = 10;
    private static final int STARTED = 20;

    @Autowired
    Store store;

    private static Predicate<Map<String, Object>> pending() {
        return r -> num(r, "status") == PENDING;
    }

    /**
     * The order with its room's number and name and its technician's number, name and sex.
     */
    private Map<String, Object> withNames(Map<String, Object> row) {
        Map<String, Object> map = new HashMap<>(row);
        Map<String, Object> room = store.one("rooms", r -> num(r, "id") == num(row, "room_id"));
        Map<String, Object> employee = store.one("employees", r -> num(r, "id") == num(row, "employee_id"));
        map.put("room_number", str(room, "number"));
        map.put("room_name", str(room, "name"));
        map.put("employee_number", str(employee, "number"));
        map.put("employee_name", str(employee, "name"));
        map.put("employee_sex", num(employee, "sex"));
        return map;
    }

    private AppointOrderInnerDto dto(Map<String, Object> row) {
        return row == null ? null : store.as(withNames(row), AppointOrderInnerDto.class);
    }

    private List<Map<String, Object>> orders(long userId, Predicate<Map<String, Object>> filter) {
        return store.shopRows("appoint_orders", userId, filter).stream()
                .sorted(Comparator.comparingLong(r -> num(r, "created_at"))).collect(Collectors.toList());
    }

    private Map<String, Object> order(String id) {
        Map<String, Object> row = store.one("appoint_orders", r -> str(r, "id").equals(id));
        if (row == null) {
            throw new IllegalStateException("排钟数据不存在");
        }
        return row;
    }

    /* 排钟单 */

    @Override
    public JsonResult<AppointOrderInnerDto> appointOrderFindOneByEmployeeId(long userId, long employeeId) {
        return new JsonResult<>(orders(userId, pending().and(r -> num(r, "employee_id") == employeeId)).stream().findFirst().map(this::dto).orElse(null));
    }

    @Override
    public JsonResult<AppointOrderInnerDto> appointOrderFindById(long userId, String id) {
        return new JsonResult<>(dto(store.shopRow("appoint_orders", userId, r -> str(r, "id").equals(id))));
    }

    @Override
    public JsonResult<List<AppointOrderInnerDto>> appointOrderFindByIds(long userId, List<String> ids) {
        List<String> list = safe(ids);
        return new JsonResult<>(orders(userId, r -> list.contains(str(r, "id"))).stream().map(this::dto).collect(Collectors.toList()));
    }

    @Override
    public JsonResult<List<AppointOrderInnerDto>> appointOrderFindListByRoomId(long userId, long roomId) {
        return new JsonResult<>(orders(userId, pending().and(r -> num(r, "room_id") == roomId)).stream().map(this::dto).collect(Collectors.toList()));
    }

    @Override
    public JsonResult<Map<Long, Boolean>> appointOrderFindMapByRoomIds(long userId, List<Long> roomIds) {
        Map<Long, Boolean> map = new LinkedHashMap<>();
        safe(roomIds).forEach(roomId -> map.put(roomId, !orders(userId, pending().and(r -> num(r, "room_id") == roomId)).isEmpty()));
        return new JsonResult<>(map);
    }

    @Override
    public JsonResult<String> appointOrderFindIdByEmployeeIdAndClockType(long userId, long employeeId, int clockType) {
        return new JsonResult<>(orders(userId, pending().and(r -> num(r, "employee_id") == employeeId && num(r, "clock_type") == clockType))
                .stream().findFirst().map(r -> str(r, "id")).orElse(null));
    }

    @Override
    public JsonResult<List<AppointOrderInnerDto>> appointOrderList(AppointOrderInnerSearch search) {
        int size = search.getPageSize() > 0 ? search.getPageSize() : 100;
        int page = Math.max(search.getPage(), 1);
        return new JsonResult<>(orders(search.getUserId(), r -> true).stream().skip((long) (page - 1) * size).limit(size)
                .map(this::dto).collect(Collectors.toList()));
    }

    @Override
    public JsonResult<List<AppointOrderListFromFrontDto>> appointOrderListFromFront(AppointOrderListFromFrontSearch search) {
        long userId = search.getUser_id();
        return new JsonResult<>(orders(userId, pending()).stream().map(r -> {
            Map<String, Object> map = withNames(r);
            map.put("project_list", store.read(str(r, "project_content"), List.class));
            map.put("expect_employee_info", null);
            map.put("employee_tag_string", store.dictionaryValue(userId, num(r, "employee_tag_id")));
            return store.as(map, AppointOrderListFromFrontDto.class);
        }).collect(Collectors.toList()));
    }

    /**
     * The order starts: it leaves the pending state and is linked to the consumes created for it.
     */
    @Override
    public JsonResult<List<Map<String, Object>>> appointOrderUpdateStatusAndInsert(OrderUpdateStatusAndInsertRequest request) {
        Map<String, Object> row = store.shopRow("appoint_orders", request.getUserId(), r -> str(r, "id").equals(request.getId()));
        if (row == null) {
            throw new IllegalStateException("排钟数据不存在");
        }
        if (num(row, "status") != PENDING) {
            throw new IllegalStateException("排钟单不是待处理状态");
        }
        long now = Store.now();
        Map<String, Object> changes = new HashMap<>();
        changes.put("status", STARTED);
        changes.put("service_time", request.getServiceTime());
        changes.put("updated_at", now);
        List<Map<String, Object>> transferList = new ArrayList<>();
        transferList.add(store.update(request.getUserId(), "appoint_order:update", row, changes));
        for (String consumeId : safe(request.getConsumeIds())) {
            Map<String, Object> link = new HashMap<>();
            link.put("user_id", request.getUserId());
            link.put("appoint_id", request.getId());
            link.put("consume_id", consumeId);
            link.put("created_at", now);
            store.rows("appoint_consumes").add(link);
            transferList.add(store.transfer(request.getUserId(), "appoint_consume:create", link, link, null));
        }
        return new JsonResult<>(transferList);
    }

    /**
     * The consumes of a started order were cancelled: the order is pending again.
     */
    @Override
    public JsonResult<List<Map<String, Object>>> appointOrderBackByCancel(String id) {
        Map<String, Object> row = order(id);
        if (num(row, "status") != STARTED) {
            throw new IllegalStateException("排钟单不是已上钟状态");
        }
        long userId = num(row, "user_id");
        List<Map<String, Object>> transferList = new ArrayList<>();
        Map<String, Object> changes = new HashMap<>();
        changes.put("status", PENDING);
        changes.put("updated_at", Store.now());
        transferList.add(store.update(userId, "appoint_order:update", row, changes));
        List<Map<String, Object>> links = store.find("appoint_consumes", r -> str(r, "appoint_id").equals(id));
        store.rows("appoint_consumes").removeAll(links);
        links.forEach(link -> transferList.add(store.transfer(userId, "appoint_consume:delete", null, null, link)));
        return new JsonResult<>(transferList);
    }

    @Override
    public JsonResult<List<Map<String, Object>>> appointOrderChangeRoomInterior(long userId, long employeeId, long preRoomId, long roomId) {
        if (store.shopRow("rooms", userId, r -> num(r, "id") == roomId && num(r, "status") == 10) == null) {
            throw new IllegalStateException("房间不存在");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        for (Map<String, Object> row : orders(userId, r -> num(r, "employee_id") == employeeId && num(r, "room_id") == preRoomId
                && (num(r, "status") == PENDING || num(r, "status") == STARTED))) {
            Map<String, Object> changes = new HashMap<>();
            changes.put("room_id", roomId);
            changes.put("updated_at", Store.now());
            transferList.add(store.update(userId, "appoint_order:update", row, changes));
            Map<String, Object> remark = new HashMap<>();
            remark.put("user_id", userId);
            remark.put("appoint_order_id", str(row, "id"));
            remark.put("content", store.json(Map.of("old_room_id", preRoomId)));
            remark.put("created_at", Store.now());
            store.rows("appoint_remarks").add(remark);
            transferList.add(store.transfer(userId, "appoint_order_remark:create", remark, remark, null));
        }
        return new JsonResult<>(transferList);
    }

    @Override
    public JsonResult<AppointOrderRemarkDto> appointOrderRemarkFindOneByAppointOrderId(long userId, String appointOrderId) {
        List<Map<String, Object>> list = store.shopRows("appoint_remarks", userId, r -> str(r, "appoint_order_id").equals(appointOrderId));
        return new JsonResult<>(list.isEmpty() ? null : store.as(list.get(list.size() - 1), AppointOrderRemarkDto.class));
    }

    /* 排钟单与消费单 */

    @Override
    public JsonResult<List<String>> appointConsumeFindAppointIdsByConsumeIds(List<String> consumeIds) {
        List<String> list = safe(consumeIds);
        return new JsonResult<>(store.find("appoint_consumes", r -> list.contains(str(r, "consume_id"))).stream()
                .map(r -> str(r, "appoint_id")).distinct().collect(Collectors.toList()));
    }

    @Override
    public JsonResult<List<String>> appointConsumeFindConsumeIdsByAppointIds(List<String> appointIds) {
        List<String> list = safe(appointIds);
        return new JsonResult<>(store.find("appoint_consumes", r -> list.contains(str(r, "appoint_id"))).stream()
                .map(r -> str(r, "consume_id")).distinct().collect(Collectors.toList()));
    }

    @Override
    public JsonResult<List<AppointConsumeDto>> appointConsumeFindListByConsumeIds(List<String> consumeIds) {
        List<String> list = safe(consumeIds);
        return new JsonResult<>(store.asList(store.find("appoint_consumes", r -> list.contains(str(r, "consume_id"))), AppointConsumeDto.class));
    }

    /* 跳钟、预排、派钟 */

    @Override
    public JsonResult<Map<String, Object>> appointSkipCreate(AppointSkipCreateInnerRequest request) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", store.rows("appoint_skips").size() + 1);
        row.put("user_id", request.getUserId());
        row.put("employee_id", request.getEmployeeId());
        row.put("room_id", request.getRoomId());
        row.put("duration", request.getDuration());
        row.put("begin", request.getNow());
        row.put("end", request.getNow() + request.getDuration() * 60L);
        row.put("created_at", Store.now());
        store.rows("appoint_skips").add(row);
        return new JsonResult<>(store.transfer(request.getUserId(), "appoint_skip:create", row, row, null));
    }

    @Override
    public JsonResult<Long> expectAppointFindIdByEmployeeId(long userId, long employeeId) {
        Map<String, Object> row = store.shopRow("expect_appoints", userId, r -> num(r, "employee_id") == employeeId);
        return new JsonResult<>(row == null ? null : num(row, "id"));
    }

    /**
     * Assigns pending orders without a technician to free, unbooked technicians that have no
     * pending order; answers how many were assigned.
     */
    @Override
    public JsonResult<Object> assignRun(long userId) {
        int total = 0;
        for (Map<String, Object> row : orders(userId, pending().and(r -> num(r, "employee_id") == 0))) {
            Map<String, Object> free = store.shopRows("employee_status", userId, s -> num(s, "operation_status") == 10 && num(s, "booking_status") != 20).stream()
                    .filter(s -> orders(userId, pending().and(r -> num(r, "employee_id") == num(s, "employee_id"))).isEmpty())
                    .findFirst().orElse(null);
            if (free == null) {
                break;
            }
            row.put("employee_id", num(free, "employee_id"));
            row.put("employee_time", Store.now());
            total++;
        }
        return new JsonResult<>(total);
    }

    /* 技师状态 */

    private Map<String, Object> status(long userId, long employeeId) {
        Map<String, Object> row = store.shopRow("employee_status", userId, r -> num(r, "employee_id") == employeeId);
        if (row == null) {
            throw new IllegalStateException("技师工作状态不存在");
        }
        return row;
    }

    private Map<String, Object> setOperation(long userId, long employeeId, int operationStatus) {
        Map<String, Object> changes = new HashMap<>();
        changes.put("operation_status", operationStatus);
        changes.put("updated_at", Store.now());
        return store.update(userId, "employee_status:update", status(userId, employeeId), changes);
    }

    @Override
    public JsonResult<List<EmployeeStatusDto>> employeeStatusFindListByEmployeeIds(long userId, List<Long> employeeIds) {
        List<Long> list = safe(employeeIds);
        return new JsonResult<>(store.asList(store.shopRows("employee_status", userId, r -> list.contains(num(r, "employee_id"))), EmployeeStatusDto.class));
    }

    @Override
    public JsonResult<List<EmployeeStatusDto>> employeeStatusFindBusyList(long userId) {
        return new JsonResult<>(store.asList(store.shopRows("employee_status", userId, r -> num(r, "operation_status") == 20), EmployeeStatusDto.class));
    }

    @Override
    public JsonResult<Boolean> employeeStatusFree(long userId, long employeeId, String businessType) {
        setOperation(userId, employeeId, 10);
        return new JsonResult<>(true);
    }

    @Override
    public JsonResult<List<Map<String, Object>>> employeeStatusUpdateFreeByEmployeeId(long userId, long employeeId) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(setOperation(userId, employeeId, 10));
        return new JsonResult<>(list);
    }

    @Override
    public JsonResult<Map<String, Object>> employeeStatusUpdateBusy(long userId, long employeeId) {
        return new JsonResult<>(setOperation(userId, employeeId, 20));
    }
}
