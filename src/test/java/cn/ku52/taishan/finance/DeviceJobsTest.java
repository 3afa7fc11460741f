/*
 * Exercises the room-side device endpoints against the running application and its database:
 * opening and closing rooms for hands, cleaning, occupying, ordering goods, LED status and
 * end-of-service notices, the buttery's call lists and printed slips. Device requests go through
 * device, which adds the room header to a call made as an employee; gateway requests go through
 * service. Each test checks both the JSON answer and the rows left behind, read through jdbc.
 * serve and setWorkStatus use front-desk endpoints to put a room into a state before a device call
 * is checked. The tests share the seeded rooms and hands, so several put their state back before
 * returning (closing the hand, cancelling the occupation, setting calls to status 90), and other
 * tests then see the starting values.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The room front device, init, buttery and print devices. Uses hands 039–043,
 * rooms 118–119 (ids 18, 19), technicians 19 (029) and 20 (030) and employee 1 (type 10).
 */
class DeviceJobsTest extends ApiTest {

    /**
     * Prefix of the room front device endpoints; every front device request in this class is built
     * from it.
     */
    static final String FRONT = "/app.php/device-api/front/";

    /**
     * Sends a device request as the given employee, with X-Room-Id naming the room; params are
     * passed on as alternating names and values, as in "handIds", "[40]".
     */
    JsonNode device(String method, String path, long room, long employee, Object... params) throws Exception {
        return call(method, path, employee).header("X-Room-Id", room).params(params).send();
    }

    /**
     * Asserts that the call failed, printing the whole answer if it did not, and returns the
     * message so callers can compare the exact refusal text.
     */
    static String failure(JsonNode result) {
        assertFalse(result.path("success").asBoolean(), result.toString());
        return result.path("message").asText();
    }

    /** Opens a bill with one 足疗 (128.00) for the hand, in the room, by the technician; returns the consume id. */
    String serve(int hand, long technician, int room, LocalDateTime begin) throws Exception {
        // Builds a consume list with a single service item: quantity 1.0, service type 10, a start
        // time formatted to the minute as yyyy-MM-dd HH:mm, and the technician working with clock
        // type 10.
        String item = String.format("[{\"project_id\":1,\"quantity\":\"1.0\",\"service_type\":10,\"room_id\":%d,"
                + "\"service_begin\":\"%s\",\"work\":[{\"employee_id\":%d,\"clock_type\":10}]}]",
                room, begin.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), technician);
        // The bill is created at the front desk as employee 1, not through the device.
        ok(post("/app.php/front-api/bill/create", 1).params("handId", hand, "serviceType", 10, "consumeList", item).send());
        // The id is read back from the database as the newest consume in this room on a bill of
        // this hand with bill status 10 or 20. ORDER BY id DESC picks this call's row even when
        // earlier tests left older ones.
        return jdbc.queryForObject("SELECT c.id FROM pre_consume c JOIN pre_bill b ON b.id = c.bill_id WHERE b.hand_id = ? "
                + "AND b.status IN (10,20) AND c.room_id = ? ORDER BY c.id DESC LIMIT 1", String.class, hand, room);
    }

    /**
     * Reads the room list through the room's own device as technician 19 and returns work_status
     * of the matching entry. A missing room fails the test with an AssertionError rather than
     * yielding a default.
     */
    int workStatus(int room) throws Exception {
        for (JsonNode r : ok(device("GET", FRONT + "room", room, 19))) {
            if (r.path("id").asInt() == room) {
                return r.path("work_status").asInt();
            }
        }
        throw new AssertionError("room " + room + " not listed");
    }

    /**
     * Changes the work status from the front desk as employee 1. The cleaning tests use status 20,
     * and cleanEndsTheRoomsCleaning shows that this also leaves exactly one waiting pre_room_clean
     * row for the room.
     */
    void setWorkStatus(int room, int status) throws Exception {
        ok(post("/app.php/front-api/room/update-work-status", 1).params("roomId", room, "workStatus", status).send());
    }

    /**
     * Asks for the room's LED code through the gateway for shop SHOP;
     * ledStatusFollowsCallsOccupationAndIdleness shows that the same request sent as an operator
     * is refused.
     */
    JsonNode ledStatus(int room) throws Exception {
        return service("GET", "/app.php/device-api/init/led-status").params("userId", SHOP, "roomId", room).send();
    }

    @Test
    void roomOpenOpensTheHandAndRoomCloseClosesIt() throws Exception {
        // handIds is a JSON array, so one call may open several hands; after this call hand 40 is
        // the only open hand listed for room 18.
        assertEquals("开房成功", ok(device("POST", FRONT + "room-open", 18, 19, "handIds", "[40]")).asText());
        JsonNode hands = ok(device("GET", FRONT + "room-open-ing", 18, 19));
        assertEquals(1, hands.size());
        assertEquals(40, hands.get(0).path("hand_id").asLong());
        assertEquals("040", hands.get(0).path("hand_number").asText());
        // The open record is found through the hand's bill. Its status goes from 10 on opening to
        // 20 on closing, and the closer is recorded as the calling employee 19.
        String sql = "SELECT o.status, o.close_employee_id FROM pre_room_open o JOIN pre_bill b ON b.id = o.bill_id "
                + "WHERE b.hand_id = 40 AND o.room_id = 18";
        assertEquals(10, jdbc.queryForMap(sql).get("status"));

        assertEquals("关房成功", ok(device("POST", FRONT + "room-close", 18, 19, "handIds", "[40]")).asText());
        Map<String, Object> row = jdbc.queryForMap(sql);
        assertEquals(20, row.get("status"));
        assertEquals(19L, row.get("close_employee_id"));
        // After closing, the room's open list is empty again, which also leaves room 18 free for
        // the other tests.
        assertEquals(0, ok(device("GET", FRONT + "room-open-ing", 18, 19)).size());
        // the emptied room waits for cleaning, numbered within the business date
        Map<String, Object> clean = jdbc.queryForMap("SELECT * FROM pre_room_clean WHERE room_id = 18 AND status = 10");
        assertFalse(clean.get("date").toString().isEmpty());
        assertTrue(((Number) clean.get("num")).longValue() >= 1);
        // Closing the last hand puts the room in work status 20, the same status that
        // setWorkStatus(18, 20) sets before the cleaning tests.
        assertEquals(20, workStatus(18));
    }

    @Test
    void roomOpenRefusesRepeatedUnknownAndDuplicateHands() throws Exception {
        // A duplicate id is refused even though hand 43 exists. An unknown id is refused, and so
        // is a hand that is already open; that message names the three-digit hand number 043.
        assertEquals("手牌ID不允许重复[handIds]", failure(device("POST", FRONT + "room-open", 18, 19, "handIds", "[43,43]")));
        assertEquals("手牌不存在", failure(device("POST", FRONT + "room-open", 18, 19, "handIds", "[9999]")));
        ok(device("POST", FRONT + "room-open", 18, 19, "handIds", "[43]"));
        assertEquals("您的手牌:043 已开房，请勿重复操作", failure(device("POST", FRONT + "room-open", 18, 19, "handIds", "[43]")));
        // Closing needs a non-empty array. The final close of hand 43 returns room 18 to having no
        // open hands.
        assertEquals("手牌ID不允许为空[handIds]", failure(device("POST", FRONT + "room-close", 18, 19, "handIds", "[]")));
        ok(device("POST", FRONT + "room-close", 18, 19, "handIds", "[43]"));
    }

    @Test
    void cleanEndsTheRoomsCleaning() throws Exception {
        // Starting from work status 20 leaves exactly one waiting cleaning row (status 10) for
        // room 18.
        setWorkStatus(18, 20);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_clean WHERE room_id = 18 AND status = 10", Integer.class));
        // The plain clean call finishes that row, records technician 19 as cleaner and puts the
        // room back to work status 10.
        assertEquals("操作成功", ok(device("POST", FRONT + "clean", 18, 19)).asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_clean WHERE room_id = 18 AND status = 10", Integer.class));
        assertEquals(19L, jdbc.queryForObject("SELECT clean_employee_id FROM pre_room_clean WHERE room_id = 18 ORDER BY id DESC LIMIT 1", Long.class));
        assertEquals(10, workStatus(18));
    }

    @Test
    void cleanV2StartsWithTheCleanSceneThenFinishesWithTheStandardScene() throws Exception {
        // clean-v2 works in two calls on the same room: the first starts the cleaning and the
        // second finishes it.
        setWorkStatus(18, 20);
        // The first answer has action 1 and one scene list per Bluetooth tag of the room (BT-118
        // for room 118, id 18) carrying the value clean. A pre_clean_record with status 10 is
        // opened while the room stays at work status 20.
        JsonNode begin = ok(device("POST", FRONT + "clean-v2", 18, 19));
        assertEquals(1, begin.path("action").asInt());
        assertEquals("BT-118", begin.path("action_list").get(0).path("blue_tooth_tag").asText());
        assertEquals("clean", begin.path("action_list").get(0).path("action_list").get(0).path("value").asText());
        assertEquals(10, jdbc.queryForObject("SELECT status FROM pre_clean_record WHERE room_id = 18 ORDER BY id DESC LIMIT 1", Integer.class));
        assertEquals(20, workStatus(18));

        // The second call finds the open record, answers action 3 with the value on, closes the
        // record with status 20 and sets the room to 10. A third call is refused because the room
        // now needs no cleaning.
        JsonNode finish = ok(device("POST", FRONT + "clean-v2", 18, 19));
        assertEquals(3, finish.path("action").asInt());
        assertEquals("on", finish.path("action_list").get(0).path("action_list").get(0).path("value").asText());
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_clean_record WHERE room_id = 18 ORDER BY id DESC LIMIT 1", Integer.class));
        assertEquals(10, workStatus(18));
        assertEquals("此房间无需清洁", failure(device("POST", FRONT + "clean-v2", 18, 19)));
    }

    @Test
    void occupyRoomAndCancelFromTheDevice() throws Exception {
        // Occupation is keyed on the room header 19 and made by employee 1, the type-10 employee
        // of the class comment. The answers are the strings yes and no.
        assertEquals("no", ok(device("GET", FRONT + "room-is-occupy", 19, 1)).asText());
        ok(device("POST", FRONT + "occupy-room", 19, 1));
        assertEquals("yes", ok(device("GET", FRONT + "room-is-occupy", 19, 1)).asText());
        // Occupying writes a pre_room_occupy row with status 10 naming the employee; cancelling
        // leaves no row with status 10 for the room.
        assertEquals(1L, jdbc.queryForObject("SELECT employee_id FROM pre_room_occupy WHERE room_id = 19 AND status = 10", Long.class));
        ok(device("POST", FRONT + "cancel-occupy-room", 19, 1));
        assertEquals("no", ok(device("GET", FRONT + "room-is-occupy", 19, 1)).asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_room_occupy WHERE room_id = 19 AND status = 10", Integer.class));
    }

    @Test
    void occupyOnlyBySalesStaffOnceAndCancelOnlyWhenOccupied() throws Exception {
        // Technician 19 may neither occupy nor cancel. Cancelling a free room and occupying an
        // occupied one are refused, and the final cancel returns room 19 to free for the other
        // tests.
        assertEquals("只有营销员工才可以占房哦", failure(device("POST", FRONT + "occupy-room", 19, 19)));
        assertEquals("房间未被占用", failure(device("POST", FRONT + "cancel-occupy-room", 19, 1)));
        ok(device("POST", FRONT + "occupy-room", 19, 1));
        assertEquals("房间已被占用", failure(device("POST", FRONT + "occupy-room", 19, 1)));
        assertEquals("只有营销员工才可以取消占房哦", failure(device("POST", FRONT + "cancel-occupy-room", 19, 19)));
        ok(device("POST", FRONT + "cancel-occupy-room", 19, 1));
    }

    @Test
    void goodsOrderedFromTheDeviceBecomeConsumes() throws Exception {
        // Goods are ordered for the guest card H039, which resolves to hand 39. For project 4 the
        // answer has need_print 1, and the consume gets price 38.00 and quantity 1.0.
        JsonNode goods = ok(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":4,\"quantity\":1}]"));
        assertEquals(1, goods.path("need_print").asInt());
        Map<String, Object> row = jdbc.queryForMap("SELECT c.project_id, c.quantity, c.price, b.hand_id FROM pre_consume c "
                + "JOIN pre_bill b ON b.id = c.bill_id WHERE c.id = ?", goods.path("consume_ids").get(0).asText());
        assertEquals(4L, row.get("project_id"));
        assertEquals("1.0", row.get("quantity").toString());
        // compareTo ignores scale, so 38.00 matches however many decimals the price column
        // returns.
        assertEquals(0, new BigDecimal("38.00").compareTo(new BigDecimal(row.get("price").toString())));
        assertEquals(39L, row.get("hand_id"));

        // goods-for-home also takes code, which must be an empty string (an employee card such as
        // E029 is refused in the refusal test), and stores quantity 2 as 2.0.
        JsonNode home = ok(device("POST", FRONT + "goods-for-home", 18, 19, "code", "", "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":3,\"quantity\":2}]"));
        assertEquals("2.0", jdbc.queryForObject("SELECT quantity FROM pre_consume WHERE id = ?", String.class,
                home.path("consume_ids").get(0).asText()));

        // For service project 1 the price list gives the standard price 128.00 first and an entry
        // with clock type string 点钟 second.
        JsonNode prices = ok(device("POST", FRONT + "price-info-by-project", 18, 19, "projectId", 1));
        assertEquals("128.00", prices.get(0).path("price").asText());
        assertEquals("点钟", prices.get(1).path("clock_type_string").asText());

        // shelf data of the goods comes from the mall settings, stored beside the finance tables
        jdbc.update("INSERT IGNORE INTO pre_project_info (project_id, user_id, shelf_status, is_limit, remain_quantity) VALUES (4, 1, 'on', 'no', 0)");
        JsonNode info = ok(device("GET", FRONT + "goods-info", 18, 19));
        // findValuesAsText collects project_id at any depth, so the check does not depend on how
        // goods-info groups its entries.
        assertTrue(info.findValuesAsText("project_id").contains("4"), info.toString());
    }

    @Test
    void goodsWithoutCallServeCreateNoCall() throws Exception {
        // Project 3 ordered from the device creates a consume but no pre_call_serve row, unlike
        // project 4, which gets a call in butteryListsRoomsAndCallServes.
        JsonNode water = ok(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":3,\"quantity\":1}]"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_call_serve WHERE consume_id = ?", Integer.class,
                water.path("consume_ids").get(0).asText()));
    }

    @Test
    void goodsRefuseUnknownCardsClockProjectsAndOddQuantities() throws Exception {
        // The refusals are, in turn: an unknown card H999; project 1, a service rather than plain
        // goods; and quantity 15, which is above 10, so it is read in hundredths, and is not a
        // multiple of 50.
        assertEquals("客人卡无效", failure(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H999",
                "projectInfo", "[{\"project_id\":4,\"quantity\":1}]")));
        assertEquals("非普通商品,不允许添加", failure(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":1,\"quantity\":1}]")));
        assertEquals("数量只能是50的倍数", failure(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":4,\"quantity\":15}]")));
        assertEquals("当前操作员工卡，只能是空字符串", failure(device("POST", FRONT + "goods-for-home", 18, 19, "code", "E029",
                "handNumberCode", "H039", "projectInfo", "[{\"project_id\":3,\"quantity\":1}]")));
        // above 10 the quantity is in hundredths: 150 is 1.5
        JsonNode half = ok(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":4,\"quantity\":150}]"));
        // 150 is a multiple of 50 and is stored as 150 / 100 = 1.5.
        assertEquals("1.5", jdbc.queryForObject("SELECT quantity FROM pre_consume WHERE id = ?", String.class,
                half.path("consume_ids").get(0).asText()));
    }

    @Test
    void roomConsumptionShowsTheRoomsUnfinishedConsumes() throws Exception {
        // The room's home total is taken before serving, so the test measures only its own 128.00
        // and not consumes left by other tests.
        BigDecimal before = new BigDecimal(ok(device("GET", FRONT + "consume-money-for-home", 18, 19)).asText());
        // Hand 41 is served in room 18 by technician 19, starting now.
        String consumeId = serve(41, 19, 18, LocalDateTime.now());

        JsonNode noEnd = ok(device("GET", FRONT + "room-no-end-consume", 18, 19));
        JsonNode mine = null;
        // The loop keeps the matching entry. If the consume is not listed, mine stays null and the
        // following path calls throw, failing the test.
        for (JsonNode c : noEnd) {
            mine = consumeId.equals(c.path("id").asText()) ? c : mine;
        }
        assertEquals("041", mine.path("hand_number").asText());
        assertEquals("足疗", mine.path("project_name").asText());
        // The same technician is shown as 029 here and as 0029 in consume-for-home, so each list
        // is checked with its own padding.
        assertEquals("029", mine.path("employee_str").asText());
        assertEquals("初级技师", mine.path("star_level_string").asText());

        BigDecimal after = new BigDecimal(ok(device("GET", FRONT + "consume-money-for-home", 18, 19)).asText());
        assertEquals(0, new BigDecimal("128.00").compareTo(after.subtract(before)));
        assertTrue(ok(device("GET", FRONT + "consume-for-home", 18, 19)).findValuesAsText("employee_str").contains("0029"));
        // With a service running, room 18 is marked busy 1 in the device room list.
        for (JsonNode r : ok(device("GET", FRONT + "room", 18, 19))) {
            if (r.path("id").asInt() == 18) {
                assertEquals(1, r.path("busy").asInt());
            }
        }
    }

    @Test
    void ledStatusAndServiceEndNoticeOfTheRoom() throws Exception {
        // Technician 20 (030) began serving hand 42 in room 18 58 minutes ago; with that service
        // the LED status of the room reads 10.
        serve(42, 20, 18, LocalDateTime.now().minusMinutes(58));
        assertEquals(10, ok(ledStatus(18)).asInt());

        // The first notice lists the technician's number 030, its message starts with that number,
        // and a pre_employee_remind row with status 10 records a positive remind_time.
        JsonNode notice = ok(device("GET", "/app.php/device-api/init/service-end-v2", 18, 19));
        assertEquals("030", notice.path("employeeNumberList").asText());
        assertTrue(notice.path("message").asText().startsWith("养生师，030号，"), notice.toString());
        assertTrue(jdbc.queryForObject("SELECT remind_time FROM pre_employee_remind WHERE employee_id = 20 AND room_id = 18 AND status = 10", Long.class) > 0);
        // a notice is given once
        assertEquals("", ok(device("GET", "/app.php/device-api/init/service-end-v2", 18, 19)).path("message").asText());
    }

    @Test
    void ledStatusFollowsCallsOccupationAndIdleness() throws Exception {
        // Room 19 reads 70 while nothing is going on, 30 while it is occupied, and 11 while a call
        // of type 10 with status 20 is open on it.
        assertEquals(70, ok(ledStatus(19)).asInt());
        ok(device("POST", FRONT + "occupy-room", 19, 1));
        assertEquals(30, ok(ledStatus(19)).asInt());
        ok(device("POST", FRONT + "cancel-occupy-room", 19, 1));
        // The call row is written directly with a fixed id and removed in finally, so a failed
        // assertion does not leave an open call on room 19 for other tests.
        jdbc.update("INSERT INTO pre_call_serve (id, user_id, type, room_id, status) VALUES (1901, 1, 10, 19, 20)");
        try {
            assertEquals(11, ok(ledStatus(19)).asInt());
        } finally {
            jdbc.update("DELETE FROM pre_call_serve WHERE id = 1901");
        }
        // The same LED request sent as an operator instead of through the gateway is refused.
        assertEquals("没有访问权限", failure(call("GET", "/app.php/device-api/init/led-status", 19).params("userId", 1, "roomId", 19).send()));
    }

    @Test
    void butteryListsRoomsAndCallServes() throws Exception {
        // The buttery endpoints take the buttery from X-Buttery-Id; room 19 is listed with number
        // 119 and busy 0.
        JsonNode room = MiscJobsTest.byId(ok(call("GET", "/app.php/device-api/buttery/room", 1).header("X-Buttery-Id", 19).send()), "id", 19);
        assertEquals("119", room.path("number").asText());
        assertEquals(0, room.path("busy").asInt());
        // the buttery is told of the goods calls of project 4 in every room (-1); goods carry no room
        jdbc.update("INSERT INTO pre_buttery_notice (id, user_id, room_id, notice_type, type_value, buttery_id) VALUES (1901, 1, -1, 20, 4, 19)");
        String fruit = "[{\"project_id\":4,\"quantity\":1}]";
        // Two identical orders produce two calls. One is left pending and the other is set to
        // status 30 below, so each list can be checked against both states.
        String pendingConsume = ok(device("POST", FRONT + "goods", 19, 19, "handNumberCode", "H039", "projectInfo", fruit)).path("consume_ids").get(0).asText();
        String handledConsume = ok(device("POST", FRONT + "goods", 19, 19, "handNumberCode", "H039", "projectInfo", fruit)).path("consume_ids").get(0).asText();
        String callOf = "SELECT id FROM pre_call_serve WHERE consume_id = ?";
        long pending = jdbc.queryForObject(callOf, Long.class, pendingConsume);
        long handled = jdbc.queryForObject(callOf, Long.class, handledConsume);
        // no job of this service handles a call (handleStatus), so the buttery's confirmation is written here
        jdbc.update("UPDATE pre_call_serve SET status = 30 WHERE id = ?", handled);
        try {
            // no-handle shows only the pending call, with its project name, hand 039 and project
            // 4. yes-handle shows the confirmed call as 已确认. no-handle-by-room gives the pending
            // call with its quantity, and an unknown buttery 9999 gets an empty list.
            JsonNode noHandle = ok(call("GET", "/app.php/device-api/buttery/no-handle", 1).header("X-Buttery-Id", 19).send());
            JsonNode mine = MiscJobsTest.byId(noHandle, "id", pending);
            assertEquals("待处理", mine.path("status_string").asText());
            assertEquals("水果拼盘", mine.path("service_value").asText());
            assertEquals("039", mine.path("hand_number").asText());
            assertEquals(4, mine.path("project_id").asInt());
            assertEquals(null, MiscJobsTest.byId(noHandle, "id", handled));
            JsonNode yesHandle = ok(call("GET", "/app.php/device-api/buttery/yes-handle", 1).header("X-Buttery-Id", 19).send());
            assertEquals("已确认", MiscJobsTest.byId(yesHandle, "id", handled).path("status_string").asText());
            JsonNode byRoom = ok(call("GET", "/app.php/device-api/buttery/no-handle-by-room", 1).header("X-Buttery-Id", 19).send());
            assertEquals(1, MiscJobsTest.byId(byRoom, "id", pending).path("quantity").asInt());
            assertEquals(null, MiscJobsTest.byId(byRoom, "id", handled));
            assertEquals(0, ok(call("GET", "/app.php/device-api/buttery/no-handle-by-room", 1).header("X-Buttery-Id", 9999).send()).size());
        } finally {
            // Both calls are set to status 90 whatever the outcome, the value MiscJobsTest uses to
            // mark its calls deleted, and the notice row is removed.
            jdbc.update("UPDATE pre_call_serve SET status = 90 WHERE id IN (?, ?)", pending, handled);
            jdbc.update("DELETE FROM pre_buttery_notice WHERE id = 1901");
        }
    }

    @Test
    void printConsumeGivesTheDeviceSlip() throws Exception {
        JsonNode goods = ok(device("POST", FRONT + "goods", 18, 19, "handNumberCode", "H039",
                "projectInfo", "[{\"project_id\":4,\"quantity\":2}]"));
        // The consume ids are passed on as the JSON array text that the goods call returned.
        String ids = goods.path("consume_ids").toString();
        // The slip is a JSON string inside the answer, so it is parsed a second time. Its first
        // row holds the shop name and its last row holds the hand and the items.
        JsonNode slip = JSON.readTree(ok(post("/app.php/device-api/print/consume", 19).params("consumeIds", ids).send()).asText());
        assertEquals("示例足道店", slip.get(0).path("text").asText());
        String text = slip.get(slip.size() - 1).path("text").asText();
        assertTrue(text.contains("手牌号:039"), text);
        // names are cut to the slip's column
        assertTrue(text.matches("(?s).*水果拼 .*2\\.0.*"), text);
    }

    @Test
    void printConsumeRefusesUnknownAndRepeatedIds() throws Exception {
        // Id 1 alone fails the data lookup, but the same id twice is refused as a duplicate, so
        // duplicates are checked before the consumes are looked up.
        assertEquals("获取消费单数据失败", failure(post("/app.php/device-api/print/consume", 19).params("consumeIds", "[\"1\"]").send()));
        assertEquals("消费单ID不允许重复", failure(post("/app.php/device-api/print/consume", 19).params("consumeIds", "[\"1\",\"1\"]").send()));
    }

    @Test
    void deviceCallsNeedTheGatewayOrAnOperator() throws Exception {
        // A request built by hand with only the user and room headers, sent neither through the
        // gateway nor as an operator, is refused.
        JsonNode result = new Call(MockMvcRequestBuilders.get(FRONT + "room-open-ing").header("X-User-Id", SHOP).header("X-Room-Id", 18)).send();
        assertEquals("没有访问权限", failure(result));
    }
}
