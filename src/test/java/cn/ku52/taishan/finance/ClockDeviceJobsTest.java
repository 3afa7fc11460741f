/*
 * Drives the technician clock device endpoints through MockMvc and checks what they leave in
 * pre_consume, pre_work and pre_bill and in the technician status kept by the stub server. Each
 * device call carries the technician as employee and the device's room in X-Room-Id. start begins
 * a foot clock without appointment, and open then reads back that technician's newest running
 * consume, which most tests use as their subject. Most tests that start a clock end it in a
 * finally block so technician and hand are free again, and tests that change a shop setting
 * restore the value read before.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The technician clock device. Seed items: technicians 17 and 18, rooms 16 and 17,
 * hands 34–38, appointment AP-G1 (technician 17, room 16).
 */
class ClockDeviceJobsTest extends ApiTest {

    /**
     * Technician and room ids of the seed; the tests expect ROOM1 to show as room 116 and ROOM2 to
     * be addressed by room number 117.
     */
    static final long T1 = 17, T2 = 18, ROOM1 = 16, ROOM2 = 17;
    static final String PATH = "/app.php/device-api/employee/";
    /**
     * One project line for no-appoint-begin: project 1, quantity 1.0, clock type 10, the type that
     * update-clock-type later refuses as unchanged.
     */
    static final String FOOT = "[{\"project_id\":1,\"quantity\":\"1.0\",\"clock_type\":10}]";

    /**
     * Every device request also names the device's room in X-Room-Id; the employee id is the
     * technician using the device.
     */
    Call dev(String method, String path, long employeeId, long roomId) {
        return call(method, PATH + path, employeeId).header("X-Room-Id", roomId);
    }

    /** Starts a foot clock without appointment and answers its consume id. */
    String start(long employeeId, long roomId, long handId) throws Exception {
        // The begin answer is only checked for success; the consume id is then read from the
        // database rather than from the answer.
        ok(dev("POST", "no-appoint-begin", employeeId, roomId).params("handId", handId, "handNumberCode", "", "projectList", FOOT).send());
        return open(employeeId);
    }

    /**
     * Picks the highest consume id still running for the technician: work and consume both in
     * status 10 and no service end yet. queryForObject throws when no row matches, so callers fail
     * here if nothing was started.
     */
    String open(long employeeId) {
        return jdbc.queryForObject("SELECT c.id FROM pre_consume c JOIN pre_work w ON w.consume_id = c.id WHERE w.employee_id = ?"
                + " AND w.status = 10 AND c.status = 10 AND c.service_end = 0 ORDER BY c.id DESC LIMIT 1", String.class, employeeId);
    }

    /**
     * The answer is not checked, so this can run in finally blocks even when the clock was already
     * ended or never started.
     */
    void end(long employeeId, long roomId) throws Exception {
        dev("POST", "service-end", employeeId, roomId).send();
    }

    /**
     * Joins the consume to its bill so the row also carries the bill's hand_id; the id is passed
     * as the string open returns.
     */
    Map<String, Object> consume(String id) {
        return jdbc.queryForMap("SELECT c.*, b.hand_id FROM pre_consume c JOIN pre_bill b ON b.id = c.bill_id WHERE c.id = ?", id);
    }

    /**
     * The driver may return different Number types per column, so values are compared as long.
     */
    long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /** The technician's operation status at the schedule stand-in. */
    long status(long employeeId) throws Exception {
        // The tests expect 20 here while a clock runs and 10 once it has ended.
        String text = rest.getForObject(stub + "/app.php/interior-api/employee-status/find-list-by-employee-ids?userId=1&employeeIds=" + employeeId, String.class);
        // get(0) takes the first entry of the data list; without a list it returns null and the
        // chained call throws.
        return JSON.readTree(text).path("data").get(0).path("operation_status").asLong();
    }

    /**
     * Linear search on the field's text; when nothing matches it fails with an AssertionError
     * showing the whole list.
     */
    static JsonNode find(JsonNode list, String key, String value) {
        for (JsonNode item : list) {
            if (value.equals(item.path(key).asText())) {
                return item;
            }
        }
        throw new AssertionError(value + " not in " + list);
    }

    /**
     * Asserts the call failed and returns its message, so tests compare the exact refusal text.
     */
    static String message(JsonNode result) {
        assertFalse(result.path("success").asBoolean(), result.toString());
        return result.path("message").asText();
    }

    @Test
    void checkAppointThenBeginStartsTheAppointedClock() throws Exception {
        // check-appoint is expected to find appointment AP-G1 of T1 and answer begin-wait-hand;
        // begin then starts it on hand 34 with hand source 20.
        assertEquals("begin-wait-hand", ok(dev("POST", "check-appoint", T1, ROOM1).send()).path("action").asText());
        JsonNode begun = ok(dev("POST", "begin", T1, ROOM1).params("handId", 34, "handSource", 20).send());
        try {
            assertEquals("足疗", begun.get(0).path("project_name").asText());
            assertEquals("116", begun.get(0).path("room_str").asText());
            // The appointed clock is expected on hand 34 in ROOM1 with clock type 20, T1's status
            // 20, and a second check-appoint finding nothing left to start.
            Map<String, Object> row = consume(open(T1));
            assertEquals(34, num(row, "hand_id"));
            assertEquals(ROOM1, num(row, "room_id"));
            assertEquals(20, num(row, "clock_type"));
            assertEquals(20, status(T1));
            assertEquals("您没有待起钟数据", message(dev("POST", "check-appoint", T1, ROOM1).send()));
        } finally {
            end(T1, ROOM1);
        }
    }

    @Test
    void addPutsAnAddedClockOnTheHand() throws Exception {
        // A clock must already run on hand 35 before add puts a second consume, expected with
        // clock type 30, on the same hand for the same technician.
        start(T2, ROOM2, 35);
        try {
            JsonNode added = ok(dev("POST", "add", T2, ROOM2).params("handId", 35, "handNumberCode", "H035",
                    "projectInfo", "[{\"project_id\":1,\"quantity\":\"1\"}]").send());
            // add answers the new ids in consume_ids; the first is checked.
            Map<String, Object> row = consume(added.path("consume_ids").get(0).asText());
            assertEquals(30, num(row, "clock_type"));
            assertEquals(35, num(row, "hand_id"));
            assertEquals(T2, jdbc.queryForObject("SELECT employee_id FROM pre_work WHERE consume_id = ?", Long.class, row.get("id")));
        } finally {
            end(T2, ROOM2);
        }
    }

    @Test
    void serviceEndFinishesTheClocksAndFreesTheTechnician() throws Exception {
        // Started outside try because the test ends the clock itself through the checked
        // service-end call.
        String id = start(T2, ROOM2, 36);
        assertEquals(20, status(T2));
        JsonNode ended = ok(dev("POST", "service-end", T2, ROOM2).send());
        assertEquals("足疗", find(ended.path("consumeList"), "id", id).path("project_name").asText());
        // service_end is expected to hold a positive value and the technician's status to go back
        // to 10.
        assertTrue(num(consume(id), "service_end") > 0);
        assertEquals(10, status(T2));
    }

    @Test
    void withoutAnEarlyWindowOnlyAGrantCardEndsARunningClock() throws Exception {
        // With setting 4700 at 0 the test expects a plain service-end to answer code
        // no_advance_end, card E008 to be refused and card E001 to end the clock; the previous
        // value is kept in before.
        String before = setting(4700, "0");
        String id = start(T2, ROOM2, 36);
        try {
            assertEquals("no_advance_end", dev("POST", "service-end", T2, ROOM2).send().path("code").asText());
            assertEquals("该管理卡没有授权提前落钟的权限", message(dev("POST", "service-end", T2, ROOM2).params("grantCode", "E008").send()));
            ok(dev("POST", "service-end", T2, ROOM2).params("grantCode", "E001").send());
            assertTrue(num(consume(id), "service_end") > 0);
        } finally {
            // Restoring first lets the closing end run under the previous setting when the test
            // fails before E001 ends the clock.
            setting(4700, before);
            end(T2, ROOM2);
        }
    }

    @Test
    void myListsTheTechniciansUnpaidConsumes() throws Exception {
        String id = start(T1, ROOM1, 37);
        try {
            // The list from my must hold the new consume, with hand 37 shown as 037.
            JsonNode item = find(ok(dev("GET", "my", T1, ROOM1).send()), "id", id);
            assertEquals("037", item.path("hand_number").asText());
            assertEquals("足疗", item.path("project_name").asText());
        } finally {
            end(T1, ROOM1);
        }
    }

    @Test
    void roomDataAndReplaceRoomMoveAnotherRoomsConsumes() throws Exception {
        // Setting 2360 at 2 is expected to turn on room mode, without which room-data is refused,
        // as roomDataOnlyInRoomModeAndForAnotherRoom shows.
        String before = setting(2360, "2");
        try {
            // Hand 0 starts the clock in ROOM2 without a hand; after replace-room the consume is
            // expected in ROOM1 with hand_id 116.
            String id = start(T2, ROOM2, 0);
            // The device is in ROOM1 and asks by room number 117 for ROOM2's consumes; totalMoney
            // is the single foot clock, 128.00.
            JsonNode data = ok(dev("GET", "room-data", T2, ROOM1).params("number", "117").send());
            assertEquals(id, data.path("consumeList").get(0).path("id").asText());
            assertEquals("128.00", data.path("totalMoney").asText());
            assertEquals("换房成功", ok(dev("POST", "replace-room", T2, ROOM1).params("preRoomId", ROOM2).send()).asText());
            Map<String, Object> row = consume(id);
            assertEquals(ROOM1, num(row, "room_id"));
            assertEquals(116, num(row, "hand_id"));
        } finally {
            // After the move the clock belongs to ROOM1, so it is ended there, then the setting is
            // restored.
            end(T2, ROOM1);
            setting(2360, before);
        }
    }

    @Test
    void projectForUpdateThenChangeProjectClockTypeAndDelete() throws Exception {
        // Project 2 is expected at 198.00 in the list; after update-consume and a clock type
        // change to 20 the stored price is 218.00, 20.00 above the listed price.
        String id = start(T1, ROOM1, 38);
        try {
            JsonNode projects = ok(dev("POST", "project-for-update", T1, ROOM1).params("consumeId", id).send());
            assertEquals("198.00", find(projects, "id", "2").path("price").asText());
            assertEquals("精油开背", ok(dev("POST", "update-consume", T1, ROOM1).params("consumeId", id, "projectId", 2).send()).path("project_name").asText());
            ok(dev("POST", "update-clock-type", T1, ROOM1).params("consumeId", id, "clockType", 20).send());
            Map<String, Object> row = consume(id);
            assertEquals(2, num(row, "project_id"));
            assertEquals(20, num(row, "clock_type"));
            assertEquals("218.00", String.valueOf(row.get("price")));
            // delete-consume is expected to keep the row and set its status to 20.
            ok(dev("POST", "delete-consume", T1, ROOM1).params("consumeId", id).send());
            assertEquals(20, num(consume(id), "status"));
        } finally {
            end(T1, ROOM1);
        }
    }

    @Test
    void badHandOrInputIsRefused() throws Exception {
        // Hand 999 is absent from the seed, an empty projectInfo list is refused for add, and
        // endAction 2 is refused by code-init.
        assertEquals("手牌号不存在", message(dev("POST", "no-appoint-begin", T2, ROOM2).params("handId", 999, "handNumberCode", "", "projectList", FOOT).send()));
        assertEquals("商品信息不允许为空[projectInfo]", message(dev("POST", "add", T2, ROOM2).params("handId", 35, "handNumberCode", "", "projectInfo", "[]").send()));
        assertEquals("落钟执行信号错误", message(dev("POST", "code-init", T2, ROOM2).params("endAction", 2).send()));
    }

    @Test
    void withoutAppointmentOrOpenClockNothingStartsOrEnds() throws Exception {
        // T2 has no appointment and no running clock here: service-end fails with code no, while
        // auto-service-end and code-init succeed with action no.
        assertEquals("您没有待起钟数据", message(dev("POST", "check-appoint", T2, ROOM2).send()));
        JsonNode ended = dev("POST", "service-end", T2, ROOM2).send();
        assertEquals("您没有可以落钟的数据", message(ended));
        assertEquals("no", ended.path("code").asText());
        assertEquals("no", ok(dev("POST", "auto-service-end", T2, ROOM2).send()).path("action").asText());
        assertEquals("no", ok(dev("POST", "code-init", T2, ROOM2).send()).path("action").asText());
    }

    @Test
    void autoEndWaitsUntilEveryClockIsOver() throws Exception {
        // While the clock runs, auto-service-end does nothing and code-init answers service with
        // minutes remaining.
        String id = start(T2, ROOM2, 36);
        try {
            assertEquals("no", ok(dev("POST", "auto-service-end", T2, ROOM2).send()).path("action").asText());
            JsonNode running = ok(dev("POST", "code-init", T2, ROOM2).send());
            assertEquals("service", running.path("action").asText());
            assertTrue(running.path("consumeList").get(0).path("remaining_minutes").asLong() > 0);
            // Moves service_begin back by 3700 so the clock counts as past its length; code-init
            // then answers wait-end, and auto-service-end ends it and frees T2.
            jdbc.update("UPDATE pre_consume SET service_begin = service_begin - 3700 WHERE id = ?", id);
            assertEquals("wait-end", ok(dev("POST", "code-init", T2, ROOM2).send()).path("action").asText());
            assertEquals("end", ok(dev("POST", "auto-service-end", T2, ROOM2).send()).path("action").asText());
            assertTrue(num(consume(id), "service_end") > 0);
            assertEquals(10, status(T2));
        } finally {
            end(T2, ROOM2);
        }
    }

    @Test
    void roomDataOnlyInRoomModeAndForAnotherRoom() throws Exception {
        // Before setting 2360 changes, room-data is refused; in room mode, asking for number 116,
        // the device's own room, is refused too.
        assertEquals("非房间开单模式", message(dev("GET", "room-data", T2, ROOM1).params("number", "117").send()));
        String before = setting(2360, "2");
        try {
            assertEquals("房间和当前设备对应房间相同", message(dev("GET", "room-data", T2, ROOM1).params("number", "116").send()));
        } finally {
            setting(2360, before);
        }
    }

    @Test
    void replaceRoomByHandMovesTheHandsConsumesToTheDeviceRoom() throws Exception {
        // replace-room with hand code H034 instead of preRoomId moves that hand's consume from
        // ROOM1 to the device's ROOM2, so the end is sent from ROOM2.
        String id = start(T1, ROOM1, 34);
        try {
            ok(dev("POST", "replace-room", T1, ROOM2).params("handNumberCode", "H034").send());
            assertEquals(ROOM2, num(consume(id), "room_id"));
        } finally {
            end(T1, ROOM2);
        }
    }

    @Test
    void clockTypeChangeOnlyForOwnConsumeAndAnotherType() throws Exception {
        String id = start(T1, ROOM1, 37);
        try {
            // Only the technician serving the consume may change its clock type, and only to a
            // type other than its current 10.
            assertEquals("操作有误，非当前技师服务的项目", message(dev("POST", "update-clock-type", T2, ROOM1).params("consumeId", id, "clockType", 20).send()));
            assertEquals("钟类型与项目的原钟类型相同", message(dev("POST", "update-clock-type", T1, ROOM1).params("consumeId", id, "clockType", 10).send()));
        } finally {
            end(T1, ROOM1);
        }
    }
}
