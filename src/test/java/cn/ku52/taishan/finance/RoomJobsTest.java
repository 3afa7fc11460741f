/*
 * Drives the room endpoints over HTTP and checks both the JSON answers and the rows they leave in
 * the database. It covers work status and its cleaning queue, device cleaning, occupying and
 * cancelling, opening and closing rooms on hands, remarks, bookings and the TV list. The helpers
 * room, workStatus and fails wrap the calls most tests repeat, and takeBack returns the bills
 * opened on hands. Rooms 14 and 15, the hands and technician 15 are shared by all tests, so many
 * tests end by setting the room back to work status 10 or cancelling what they made, leaving the
 * next test an idle room.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rooms, on rooms 14 and 15 (numbers 114, 115), hands 29–33 and technician 15, operator 1.
 */
class RoomJobsTest extends ApiTest {

    /**
     * Base path of the room endpoints; its trends list carries each room's work status, clean
     * record, occupation and booking, which most tests read back.
     */
    static final String ROOM = "/app.php/front-api/room";
    static final String OPEN = "/app.php/front-api/room-open";

    /**
     * Lists the rooms as operator 1 and scans every item for the id. A missing room fails the test
     * rather than returning null, so callers can chain path() calls on the result.
     */
    JsonNode room(String path, long roomId) throws Exception {
        for (JsonNode item : ok(get(path, 1).send())) {
            if (item.path("id").asLong() == roomId) {
                return item;
            }
        }
        throw new AssertionError("room " + roomId + " missing");
    }

    /**
     * Posts a work-status change as operator 1 and returns the raw answer, so callers can check
     * either success with ok or a refusal with fails.
     */
    JsonNode workStatus(long roomId, int status) throws Exception {
        return post(ROOM + "/update-work-status", 1).params("roomId", roomId, "workStatus", status).send();
    }

    /**
     * Asserts a refused call: success must be false, with the whole answer shown when it is not,
     * and the message must match exactly.
     */
    void fails(String message, JsonNode result) {
        assertFalse(result.path("success").asBoolean(), result.toString());
        assertEquals(message, result.path("message").asText());
    }

    /** Takes back the open bills of the hands, so that no bill of this class stays open. */
    void takeBack(long... handIds) throws Exception {
        for (long handId : handIds) {
            // Only bills at status 10 on each hand are taken back, each through bill back-v2 as
            // operator 1.
            for (String billId : jdbc.queryForList("SELECT id FROM pre_bill WHERE hand_id = ? AND status = 10", String.class, handId)) {
                ok(post("/app.php/front-api/bill/back-v2", 1).params("billId", billId, "employeeBack", 1).send());
            }
        }
    }

    @Test
    void workStatusChangeShowsInTrendsAndQueuesCleaning() throws Exception {
        // Setting 10 first makes the change to 20 a real transition whatever state an earlier test
        // left; the change to 20 is what queues the cleaning row.
        ok(workStatus(14, 10));
        ok(workStatus(14, 20));
        assertEquals(20, room(ROOM + "/trends", 14).path("work_status").asInt());
        // queryForMap needs exactly one open cleaning row for the room, so a second queued row
        // would also fail here.
        Map<String, Object> clean = jdbc.queryForMap("SELECT * FROM pre_room_clean WHERE room_id = 14 AND status = 10");
        assertFalse(String.valueOf(clean.get("date")).isEmpty());
        assertTrue(((Number) clean.get("num")).longValue() > 0);

        // Going back to 10 closes the queued cleaning: the same row, found by id, is expected at
        // status 20 rather than deleted.
        ok(workStatus(14, 10));
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_room_clean WHERE id = ?", Integer.class, clean.get("id")));
        assertEquals(10, room(ROOM + "/trends", 14).path("work_status").asInt());
    }

    @Test
    void workStatusRefusesUnknownStatusAndRoom() throws Exception {
        // Three refusals in turn: an unknown status value, a room id no room has, and room id 0,
        // which the server treats as empty.
        fails("工作状态不合法", workStatus(14, 99));
        fails("房间不存在", workStatus(999, 30));
        fails("房间ID不允许为空", workStatus(0, 30));
    }

    @Test
    void cleaningByDeviceShowsCleanerInTrends() throws Exception {
        ok(workStatus(15, 10));
        ok(workStatus(15, 20));
        // The device call is sent as user 15 with the room in the X-Room-Id header; with the room
        // waiting for cleaning it answers action 1 and records technician 15 as the cleaner.
        JsonNode device = ok(post("/app.php/device-api/front/clean-v2", 15).header("X-Room-Id", 15).send());
        assertEquals(1, device.path("action").asInt());
        JsonNode record = room(ROOM + "/trends", 15).path("clean_record");
        assertEquals(15, record.path("clean_employee_id").asLong());
        assertEquals("F组技师1", record.path("clean_employee_str").asText());

        // Making the room idle again ends the clean record, so no row at status 10 remains and
        // trends shows null.
        ok(workStatus(15, 10));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_clean_record WHERE room_id = 15 AND status = 10", Integer.class));
        assertTrue(room(ROOM + "/trends", 15).path("clean_record").isNull());
    }

    @Test
    void occupyShowsInTrendsAndCancelFreesRoom() throws Exception {
        ok(workStatus(15, 10));
        // Occupy is posted as technician 15, who becomes the occupying employee; the trends label
        // joins the employee's number and name.
        ok(post(ROOM + "/occupy", 15).params("roomId", 15).send());
        assertEquals(15L, jdbc.queryForObject("SELECT employee_id FROM pre_room_occupy WHERE room_id = 15 AND status = 10", Long.class));
        JsonNode occupy = room(ROOM + "/trends", 15).path("occupy_info");
        assertEquals("025 F组技师1", occupy.path("employee_str").asText());
        // A second occupy on the same room, by operator 1, is refused while the first stands.
        fails("房间已被占用", post(ROOM + "/occupy", 1).params("roomId", 15).send());

        // The service lookup by room must find the same occupation that trends shows.
        JsonNode found = ok(service("GET", "/app.php/front-api/room-occupy/findNormalByRoomId").params("userId", SHOP, "roomId", 15).send());
        assertEquals(occupy.path("id").asLong(), found.path("id").asLong());

        // Cancelling marks the occupation row 20 rather than deleting it; a second cancel is then
        // refused and the service lookup answers with null data.
        ok(post(ROOM + "/cancel-occupy", 1).params("roomId", 15).send());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_occupy WHERE room_id = 15 AND status = 10", Integer.class));
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_room_occupy WHERE id = ?", Integer.class, found.path("id").asLong()));
        assertTrue(room(ROOM + "/trends", 15).path("occupy_info").isNull());
        fails("房间未被占用", post(ROOM + "/cancel-occupy", 1).params("roomId", 15).send());
        assertTrue(service("GET", "/app.php/front-api/room-occupy/findNormalByRoomId").params("userId", SHOP, "roomId", 15).send().path("data").isNull());
    }

    @Test
    void occupyRefusesBusyOrUnknownRoom() throws Exception {
        // Status 30 makes the room non-idle so occupy is refused; the room is set back to 10
        // before the unknown-room check, and no open occupation may remain for either room.
        ok(workStatus(14, 30));
        fails("房间非空闲状态", post(ROOM + "/occupy", 1).params("roomId", 14).send());
        ok(workStatus(14, 10));
        fails("房间不存在", post(ROOM + "/occupy", 1).params("roomId", 999).send());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_occupy WHERE room_id IN (14, 999) AND status = 10", Integer.class));
    }

    @Test
    void cancelByRoomIdsCancelsAndReturnsChanges() throws Exception {
        ok(workStatus(14, 10));
        // Only room 14 is occupied, so cancelling rooms 14 and 15 yields exactly one change entry,
        // of type room_occupy:update.
        ok(post(ROOM + "/occupy", 1).params("roomId", 14).send());
        JsonNode changes = ok(service("GET", "/app.php/front-api/room-occupy/cancelByRoomIds").params("userId", SHOP, "roomIds", "14,15").send());
        assertEquals(1, changes.size());
        assertEquals("room_occupy:update", changes.get(0).path("type").asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_occupy WHERE room_id = 14 AND status = 10", Integer.class));
        // An empty id list is refused, and the same endpoint called as a plain front request with
        // userId in the query is refused for lack of access.
        fails("ids不允许为空", service("GET", "/app.php/front-api/room-occupy/cancelByRoomIds").params("userId", SHOP, "roomIds", "").send());
        fails("没有访问权限", get("/app.php/front-api/room-occupy/cancelByRoomIds?userId=1&roomIds=14", 1).send());
    }

    @Test
    void openListsHandsAndCloseClosesRoom() throws Exception {
        // Hands go as a JSON array; opening makes one bill per hand and one open record linking
        // each bill to the room, which the join checks in hand order.
        ok(post(OPEN + "/open", 1).params("roomId", 14, "handIds", "[29,30]").send());
        List<Map<String, Object>> opens = jdbc.queryForList("SELECT o.status, b.hand_id FROM pre_room_open o JOIN pre_bill b ON b.id = o.bill_id WHERE o.room_id = 14 AND o.status = 10 ORDER BY b.hand_id");
        assertEquals(2, opens.size());
        assertEquals(29L, ((Number) opens.get(0).get("hand_id")).longValue());
        // The in-progress list shows hand numbers padded to three digits, so hand 29 appears as
        // 029, in hand order.
        JsonNode hands = ok(get(OPEN + "/ing?roomId=14", 1).send());
        assertEquals("029", hands.get(0).path("hand_number").asText());
        assertEquals("030", hands.get(1).path("hand_number").asText());
        // The general open list covers every room, so only entries for room 14 are counted; both
        // hands must appear.
        long listed = 0;
        for (JsonNode open : ok(get(OPEN, 1).send())) {
            listed += open.path("room_id").asLong() == 14 ? 1 : 0;
        }
        assertEquals(2, listed);
        // Opening hand 29 again while it is open is refused with a message naming the hand number.
        fails("您的手牌:029 已开房，请勿重复操作", post(OPEN + "/open", 1).params("roomId", 14, "handIds", "[29]").send());

        // setting 4670 = 2: closing one hand closes every open record of the room and queues cleaning
        ok(post(OPEN + "/close", 1).params("roomId", 14, "handIds", "[29]").send());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_open WHERE room_id = 14 AND status = 10", Integer.class));
        assertEquals(0, ok(get(OPEN + "/ing?roomId=14", 1).send()).size());
        // After the close the room stands at work status 20 with exactly one cleaning queued.
        assertEquals(20, room(ROOM + "/trends", 14).path("work_status").asInt());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_clean WHERE room_id = 14 AND status = 10", Integer.class));
        // The room is reset to idle and both hands' bills taken back, so later tests can open
        // these hands again.
        ok(workStatus(14, 10));
        takeBack(29, 30);
    }

    @Test
    void allCloseClosesEveryHandOfRoom() throws Exception {
        // All-close on a room with nothing open is refused, checked before anything is opened.
        fails("房间中无开房数据,不可关房", post(OPEN + "/all-close", 1).params("roomId", 15).send());
        ok(post(OPEN + "/open", 1).params("roomId", 15, "handIds", "[31]").send());
        // The open record's id is kept so the row can be found after all-close marks it 20 and
        // stores operator 1 as the closer.
        String openId = jdbc.queryForObject("SELECT id FROM pre_room_open WHERE room_id = 15 AND status = 10", String.class);
        ok(post(OPEN + "/all-close", 1).params("roomId", 15).send());
        Map<String, Object> closed = jdbc.queryForMap("SELECT * FROM pre_room_open WHERE id = ?", openId);
        assertEquals(20, closed.get("status"));
        assertEquals(1L, ((Number) closed.get("close_employee_id")).longValue());
        ok(workStatus(15, 10));
        takeBack(31);
    }

    @Test
    void closeOfHandOpenElsewhereRecordsClosedVisit() throws Exception {
        // Hand 33 opens room 14 and is then closed in room 15, where it was never open: a closed
        // record for room 15 is written while the open record in room 14 keeps status 10.
        ok(post(OPEN + "/open", 1).params("roomId", 14, "handIds", "[33]").send());
        String billId = jdbc.queryForObject("SELECT id FROM pre_bill WHERE hand_id = 33 AND status = 10", String.class);
        ok(post(OPEN + "/close", 1).params("roomId", 15, "handIds", "[33]").send());
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_room_open WHERE bill_id = ? AND room_id = 15", Integer.class, billId));
        assertEquals(10, jdbc.queryForObject("SELECT status FROM pre_room_open WHERE bill_id = ? AND room_id = 14", Integer.class, billId));
        ok(workStatus(15, 10));
        takeBack(33);
    }

    @Test
    void openRefusesBadHandsAndRollsBack() throws Exception {
        // A list with one unknown hand is refused as a whole, and no bill for hand 32 may remain,
        // so the valid hand's bill is rolled back too.
        fails("手牌不存在", post(OPEN + "/open", 1).params("roomId", 14, "handIds", "[32,9999]").send());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_bill WHERE hand_id = 32", Integer.class));
        // Duplicate ids and a string that is not a JSON array are refused with different messages;
        // close applies the same duplicate check.
        fails("手牌ID不允许重复[handIds]", post(OPEN + "/open", 1).params("roomId", 14, "handIds", "[32,32]").send());
        fails("手牌ID不合法[handIds]", post(OPEN + "/open", 1).params("roomId", 14, "handIds", "32;33").send());
        fails("当前房间不存在", post(OPEN + "/open", 1).params("roomId", 999, "handIds", "[32]").send());
        fails("手牌ID不允许重复[handIds]", post(OPEN + "/close", 1).params("roomId", 14, "handIds", "[32,32]").send());
    }

    @Test
    void remarkSaveReplacesAndEmptyClears() throws Exception {
        ok(post("/app.php/front-api/room-remark/save", 1).params("roomId", 14, "remark", "空调待修").send());
        assertEquals("空调待修", ok(get("/app.php/front-api/room-remark/info?roomId=14", 1).send()).asText());
        // Saving a new remark replaces the current one; the older remark's row is kept at status
        // 30 rather than deleted.
        ok(post("/app.php/front-api/room-remark/save", 1).params("roomId", 14, "remark", "已修好").send());
        assertEquals("已修好", ok(get("/app.php/front-api/room-remark/info?roomId=14", 1).send()).asText());
        assertEquals(30, jdbc.queryForObject("SELECT status FROM pre_room_remark WHERE room_id = 14 AND content = '空调待修' ORDER BY id DESC LIMIT 1", Integer.class));

        // An empty remark clears it: info answers empty text and no row for the room stays at
        // status 10.
        ok(post("/app.php/front-api/room-remark/save", 1).params("roomId", 14, "remark", "").send());
        assertEquals("", ok(get("/app.php/front-api/room-remark/info?roomId=14", 1).send()).asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_remark WHERE room_id = 14 AND status = 10", Integer.class));
        // Room id 0 counts as empty for both reading and saving a remark.
        fails("房间ID不允许为空", get("/app.php/front-api/room-remark/info?roomId=0", 1).send());
        fails("房间ID不允许为空", post("/app.php/front-api/room-remark/save", 1).params("roomId", 0, "remark", "x").send());
    }

    @Test
    void defaultBookingIsFoundAndShownInTrends() throws Exception {
        // No job of this service writes bookings; the row stands for one the booking side stored.
        jdbc.update("INSERT INTO pre_room_booking (user_id, room_id, name, mobile, person, booking_time, status) "
                + "VALUES (1, 15, '王先生', '13800000000', 2, '2026-01-02 18:30:00', 10)");
        // The finally block deletes the inserted booking even when an assertion fails, so the row
        // cannot reach other tests.
        try {
            JsonNode booking = ok(service("GET", "/app.php/front-api/room-booking/findDefaultByRoomId").params("userId", SHOP, "roomId", 15).send());
            assertEquals("王先生", booking.path("name").asText());
            assertEquals(2, booking.path("person").asInt());
            JsonNode info = room(ROOM + "/trends", 15).path("booking_info");
            assertEquals("13800000000", info.path("mobile").asText());
            // Trends shows only the time of day of the booking; trim tolerates surrounding spaces.
            assertEquals("18:30", info.path("booking_time_show").asText().trim());
            // Room 14 has no booking, so the lookup answers with null data.
            assertTrue(service("GET", "/app.php/front-api/room-booking/findDefaultByRoomId").params("userId", SHOP, "roomId", 14).send().path("data").isNull());
        } finally {
            jdbc.update("DELETE FROM pre_room_booking WHERE room_id = 15");
        }
    }

    @Test
    void tvRoomsShowOccupier() throws Exception {
        ok(workStatus(14, 10));
        // Occupied by technician 15, the TV list shows the room number and occupier's name;
        // cancelling at the end frees room 14 again.
        ok(post(ROOM + "/occupy", 15).params("roomId", 14).send());
        JsonNode tv = room("/app.php/tv/room", 14);
        assertEquals("114", tv.path("number").asText());
        assertEquals("F组技师1", tv.path("occupy_info").path("employee_name").asText());
        assertFalse(tv.path("is_appoint").asBoolean());
        ok(post(ROOM + "/cancel-occupy", 1).params("roomId", 14).send());
        assertTrue(room("/app.php/tv/room", 14).path("occupy_info").isNull());
    }
}
