/*
 * Covers front-desk and cross-service endpoints: call-serve lists, interior lookups for other
 * services, front prints, door hands, the customer display's comments and employee reminders. The
 * test instance is created once per class, so openBills runs once before all tests. It builds the
 * shared bills through the front endpoints and keeps in fields the ids the tests need. Calls made
 * by the class go through orderCall or insertCall, which record their ids so that deleteCalls can
 * set them to status 90 after the last test. byId and text are static, so DeviceJobsTest searches
 * lists with the same helper.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Call-serve, lookups for other services, front prints, door hands, the customer display and
 * reminders. Seed items: hands 44–48, rooms 20–21, technicians 21–22, projects 1, 3 and 6,
 * employee 1. Bills: hand 44 (goods deleted, service moved to hand 45, left open with an unpaid
 * order), hand 46 (prepaid order).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MiscJobsTest extends ApiTest {

    /**
     * Ids kept from openBills: the goods consume deleted from hand 44's bill, the service consume
     * moved to hand 45, hand 46's bill, its paid order, the order left unpaid on hand 45, and the
     * transfer row of the move.
     */
    String deletedGoodsId;
    String movedConsumeId;
    String prepaidBillId;
    String paidOrderId;
    String openOrderId;
    long transferId;
    /**
     * Every call made by this class, in order of creation; deleteCalls walks this list.
     */
    final List<Long> callIds = new ArrayList<>();

    @BeforeAll
    void openBills() throws Exception {
        // Hand 44 gets a service of project 1 in room 20 by technician 21, plus two of project 3
        // with no room and no worker.
        createBill(44, "[" + item(1, 20, 21) + ",{\"project_id\":3,\"quantity\":\"2\",\"service_type\":10,\"room_id\":0,"
                + "\"service_begin\":\"" + now() + "\",\"work\":[]}]");
        String bill44 = billOf(44);
        // The goods are deleted with employeeBack 0 and the service is moved to hand 45, so hand
        // 44's bill keeps no consume; the transfer row is then found through the moved consume.
        deletedGoodsId = consumeOf(bill44, 3);
        movedConsumeId = consumeOf(bill44, 1);
        ok(post("/app.php/front-api/bill/delete-consume", 1)
                .params("consumeId", deletedGoodsId, "billId", bill44, "employeeBack", 0).send());
        ok(post("/app.php/front-api/bill/transfer", 1).params("sendHandId", 44, "receiveHandId", 45,
                "consumeIds", "[\"" + movedConsumeId + "\"]").send());
        transferId = jdbc.queryForObject("SELECT id FROM pre_bill_transfer WHERE consume_id = ?", Long.class, movedConsumeId);
        // The order on hand 45 prepays nothing and is never paid; the comment tests use it as an
        // order whose only technician is 21.
        openOrderId = createOrder(billOf(45), movedConsumeId, "[]");

        // Hand 46 gets the same service in room 21 by technician 22. Its order prepays that
        // consume and is paid in full with a single payment of 128.00, percentage 100, and no
        // discount or small change.
        createBill(46, "[" + item(1, 21, 22) + "]");
        prepaidBillId = billOf(46);
        String consume46 = consumeOf(prepaidBillId, 1);
        paidOrderId = createOrder(prepaidBillId, consume46, "[\"" + consume46 + "\"]");
        ok(post("/app.php/front-api/bill/pay-v3", 1).params("orderId", paidOrderId,
                "payTypeList", "[{\"id\":1,\"money\":\"128.00\",\"change_money\":\"0.00\",\"remark\":\"\",\"payment_id\":\"\"}]",
                "percentage", 100, "discountAmount", "0.00", "smallChange", "0.00").send());
    }

    /** The calls this class made are marked deleted, so that other classes' call lists stay theirs. */
    @AfterAll
    void deleteCalls() {
        callIds.forEach(id -> jdbc.update("UPDATE pre_call_serve SET status = 90 WHERE id = ?", id));
    }

    /**
     * Current time as hours and minutes, the form service_begin takes in these items.
     */
    static String now() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * A single service item: quantity 1, service type 10, and one worker with clock type 10.
     */
    static String item(long projectId, long roomId, long employeeId) {
        return "{\"project_id\":" + projectId + ",\"quantity\":\"1\",\"service_type\":10,\"room_id\":" + roomId
                + ",\"service_begin\":\"" + now() + "\",\"work\":[{\"employee_id\":" + employeeId + ",\"clock_type\":10}]}";
    }

    void createBill(long handId, String consumeList) throws Exception {
        ok(post("/app.php/front-api/bill/create", 1)
                .params("handId", handId, "serviceType", 10, "consumeList", consumeList).send());
    }

    /**
     * Finds the hand's bill with status 10 in shop 1. queryForObject throws when there is no such
     * row or more than one, so the hand must have exactly one.
     */
    String billOf(long handId) {
        return jdbc.queryForObject("SELECT id FROM pre_bill WHERE user_id = 1 AND hand_id = ? AND status = 10", String.class, handId);
    }

    /**
     * Likewise needs exactly one consume of the project on the bill.
     */
    String consumeOf(String billId, long projectId) {
        return jdbc.queryForObject("SELECT id FROM pre_consume WHERE bill_id = ? AND project_id = ?", String.class, billId, projectId);
    }

    /**
     * Creates an order for one consume of one bill with splitBill 10. prepay is a JSON array of
     * consume ids to prepay ("[]" for none), and the order id is read from order.id in the answer.
     */
    String createOrder(String billId, String consumeId, String prepay) throws Exception {
        return ok(post("/app.php/front-api/order/create-v3", 1).params("billIds", "[\"" + billId + "\"]",
                "consumeIds", "[\"" + consumeId + "\"]", "splitBill", 10, "prepayConsumeIds", prepay).send())
                .path("order").path("id").asText();
    }

    /** A hot towel (project 6, served in the room) ordered on room 20's device for hand 047; returns its call. */
    long orderCall() throws Exception {
        // Orders through room 20's device as technician 21 for guest card H047, then reads back
        // the call the order created. The id is recorded before it is returned, so deleteCalls
        // covers it.
        String consumeId = ok(post("/app.php/device-api/front/goods", 21).header("X-Room-Id", 20).params("handNumberCode", "H047",
                "projectInfo", "[{\"project_id\":6,\"quantity\":1}]").send()).path("consume_ids").get(0).asText();
        callIds.add(jdbc.queryForObject("SELECT id FROM pre_call_serve WHERE consume_id = ?", Long.class, consumeId));
        return callIds.get(callIds.size() - 1);
    }

    /** A voice call, which the room's voice button leaves and no job of this service writes. */
    long insertCall(int type, int status, String value) {
        // created_at and updated_at are stored as Unix seconds.
        long now = System.currentTimeMillis() / 1000;
        jdbc.update("INSERT INTO pre_call_serve (user_id, type, room_id, room_number, service_value, quantity, status, created_at, updated_at)"
                + " VALUES (1, ?, 20, '120', ?, 1, ?, ?, ?)", type, value, status, now, now);
        // The new id is taken as MAX(id), which is right only if no other call row is written
        // between the insert and this query.
        callIds.add(jdbc.queryForObject("SELECT MAX(id) FROM pre_call_serve", Long.class));
        return callIds.get(callIds.size() - 1);
    }

    /**
     * Returns the first node whose field, read as text, equals String.valueOf(id), so numeric and
     * string ids compare alike (47 matches "47"). It returns null when nothing matches, which
     * tests assert to show that an entry is absent.
     */
    static JsonNode byId(JsonNode list, String field, Object id) {
        for (JsonNode node : list) {
            if (node.path(field).asText().equals(String.valueOf(id))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Print data arrives as a JSON string of rows; the text of each row is joined with newlines,
     * so a test can search the whole slip.
     */
    static String text(JsonNode printData) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JsonNode row : JSON.readTree(printData.asText())) {
            text.append(row.path("text").asText()).append('\n');
        }
        return text.toString();
    }

    @Test
    void callServeListsShowPendingAndRecentlyHandledCalls() throws Exception {
        // Two device-order calls, one set to status 30 (confirmed), and a voice call of type 30
        // with status 20 written directly.
        long pending = orderCall();
        long handled = orderCall();
        // no job of this service handles a call (handleStatus), so the buttery's confirmation is written here
        jdbc.update("UPDATE pre_call_serve SET status = 30 WHERE id = ?", handled);
        long voice = insertCall(30, 20, "voice/a.mp3");

        // no-handle-info lists only the pending device call, neither the confirmed one nor the
        // voice call.
        JsonNode info = ok(get("/app.php/front-api/call-serve/no-handle-info", 1).send());
        assertEquals("待处理", byId(info, "id", pending).path("status_string").asText());
        assertEquals(20, byId(info, "id", pending).path("room_id").asInt());
        assertEquals(6, byId(info, "id", pending).path("project_id").asInt());
        assertEquals("047", byId(info, "id", pending).path("hand_number").asText());
        assertEquals(null, byId(info, "id", handled));
        assertEquals(null, byId(info, "id", voice));
        // minId excludes itself: pending - 1 lists the pending call, while minId pending leaves it
        // out.
        JsonNode newer = ok(get("/app.php/front-api/call-serve", 1).params("minId", pending - 1).send());
        assertTrue(byId(newer, "id", pending) != null);
        assertEquals(null, byId(ok(get("/app.php/front-api/call-serve", 1).params("minId", pending).send()), "id", pending));
        // update-info shows the confirmed call and not the pending one; the tv list shows the
        // pending call.
        JsonNode updated = ok(get("/app.php/front-api/call-serve/update-info", 1).send());
        assertEquals("已确认", byId(updated, "id", handled).path("status_string").asText());
        assertEquals(null, byId(updated, "id", pending));
        assertTrue(byId(ok(get("/app.php/tv/call-serve/no-handle", 1).send()), "id", pending) != null);
    }

    @Test
    void interiorLookupsAnswerOtherServices() throws Exception {
        // After the move, the transferred consume still reports its worker, technician 21.
        JsonNode works = ok(service("GET", "/app.php/interior-api/work/findListByConsumeIds")
                .params("userId", 1, "consumeIds", movedConsumeId).send());
        assertEquals(1, works.size());
        assertEquals(21, works.get(0).path("employee_id").asLong());

        // A buttery is written directly and then found by its new id through the gateway.
        jdbc.update("INSERT INTO pre_buttery (user_id, name, created_at, updated_at) VALUES (1, 'I组出品点', 1, 1)");
        long butteryId = jdbc.queryForObject("SELECT MAX(id) FROM pre_buttery", Long.class);
        JsonNode buttery = ok(service("GET", "/app.php/interior-api/buttery/findById").params("userId", 1, "id", butteryId).send());
        assertEquals("I组出品点", buttery.path("name").asText());

        long call = orderCall();
        // One real call id and an unknown 99999999 give back only the real call, still at status
        // 20 as created.
        JsonNode calls = ok(service("GET", "/app.php/interior-api/call-serve/findListByIds")
                .params("userId", 1, "ids", call + ",99999999").send());
        assertEquals(1, calls.size());
        assertEquals("热毛巾", calls.get(0).path("service_value").asText());
        assertEquals(20, calls.get(0).path("status").asInt());
    }

    @Test
    void interiorLookupsRejectBadCallsAndOtherCallers() throws Exception {
        String work = "/app.php/interior-api/work/findListByConsumeIds";
        // An empty id list is refused even when the shop is also missing (userId 0), so the ids
        // are checked first. At most 100 ids are allowed, so 101 copies are refused.
        assertEquals("ids不允许为空", service("GET", work).params("userId", 0, "consumeIds", "").send().path("message").asText());
        assertEquals("门店ID不允许为空", service("GET", work).params("userId", 0, "consumeIds", "a").send().path("message").asText());
        assertEquals("ids个数需要在1到100之间", service("GET", work).params("userId", 1,
                "consumeIds", String.join(",", Collections.nCopies(101, "a"))).send().path("message").asText());
        String calls = "/app.php/interior-api/call-serve/findListByIds";
        assertEquals("门店ID不允许为空", service("GET", calls).params("userId", 0, "ids", "").send().path("message").asText());
        // The call lookup sent as an operator fails. findById with id 0 answers that the id is
        // missing, and an unknown id gives a null data node.
        assertFalse(get(calls, 1).params("userId", 1, "ids", 1).send().path("success").asBoolean());
        assertEquals("ID不允许为空", get("/app.php/interior-api/buttery/findById", 1)
                .params("userId", 1, "id", 0).send().path("message").asText());
        assertTrue(ok(service("GET", "/app.php/interior-api/buttery/findById").params("userId", 1, "id", 99999999).send()).isNull());
    }

    @Test
    void frontPrintsSlipsForCancelledMovedAndPrepaidConsumes() throws Exception {
        // Type 20 prints the deleted goods; the slip is marked as a deleted consume and shows hand
        // 044 and 16.00.
        String cancel = text(ok(post("/app.php/front-api/print/consume-cancel", 1)
                .params("consumeIds", "[\"" + deletedGoodsId + "\"]", "type", 20).send()));
        assertTrue(cancel.contains("(删除消费)") && cancel.contains("手牌号:044") && cancel.contains("16.00"), cancel);

        // The present-bill slip lists hands 45 and 46 as five-digit numbers, but not hand 44,
        // which was left with no consumes.
        String present = text(ok(get("/app.php/front-api/print/bill-present", 1).send()));
        assertTrue(present.contains("00045") && present.contains("00046") && present.contains("收银员:张经理"), present);
        assertFalse(present.contains("00044"), present);

        // reserve prints the moved consume under its new hand 045 with its price 128.00.
        String reserve = text(ok(post("/app.php/front-api/print/reserve", 1)
                .params("consumeIds", "[\"" + movedConsumeId + "\"]").send()));
        assertTrue(reserve.contains("(反结账)") && reserve.contains("手牌号:045") && reserve.contains("128.00"), reserve);

        // bill-for-shoot prints hand 46's prepaid bill with its room 121.
        String shoot = text(ok(post("/app.php/front-api/print/bill-for-shoot", 1).params("billId", prepaidBillId).send()));
        assertTrue(shoot.contains("预结离场") && shoot.contains("手牌号:046") && shoot.contains("房间号:121"), shoot);

        // The transfer slip names the move from 044 to 045 and the moved amount.
        String moved = text(ok(post("/app.php/front-api/print/bill-transfer", 1).params("ids", "[" + transferId + "]").send()));
        assertTrue(moved.contains("手牌号:044消费转移至045") && moved.contains("128.00"), moved);
    }

    @Test
    void frontPrintsRefuseWrongConsumesAndBills() throws Exception {
        String cancel = "/app.php/front-api/print/consume-cancel";
        // consume-cancel refuses a consume that is not deleted. Type 30 is refused as invalid,
        // while type 20 succeeds in the print test above.
        assertEquals("消费不是作废状态,不允许操作", post(cancel, 1)
                .params("consumeIds", "[\"" + movedConsumeId + "\"]", "type", 10).send().path("message").asText());
        assertEquals("类型不合法[type]", post(cancel, 1)
                .params("consumeIds", "[\"" + deletedGoodsId + "\"]", "type", 30).send().path("message").asText());
        assertEquals("消费单ID不允许重复", post("/app.php/front-api/print/reserve", 1)
                .params("consumeIds", "[\"" + movedConsumeId + "\",\"" + movedConsumeId + "\"]").send().path("message").asText());
        assertEquals("消费数据不存在", post("/app.php/front-api/print/reserve", 1)
                .params("consumeIds", "[\"404\"]").send().path("message").asText());
        // Hand 45's bill has an unpaid order with nothing prepaid, and bill-for-shoot refuses it.
        assertEquals("该账单不在预结账单中", post("/app.php/front-api/print/bill-for-shoot", 1)
                .params("billId", billOf(45)).send().path("message").asText());
        assertEquals("消费转移数据不存在", post("/app.php/front-api/print/bill-transfer", 1)
                .params("ids", "[99999999]").send().path("message").asText());
    }

    @Test
    void doorHandsOpenCloseAndWaitToClose() throws Exception {
        // Hand 47 is switched on and stays at status 20; hand 48 is switched on and then off,
        // ending at 10. Only hand 47 is listed as waiting to close.
        assertEquals("开启成功", ok(post("/app.php/front-api/door-hand/on", 1).params("handId", 47).send()).asText());
        ok(post("/app.php/front-api/door-hand/on", 1).params("handId", 48).send());
        assertEquals("关闭成功", ok(post("/app.php/front-api/door-hand/off", 1).params("handId", 48).send()).asText());
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_door_hand WHERE hand_id = 47", Integer.class));
        assertEquals(10, jdbc.queryForObject("SELECT status FROM pre_door_hand WHERE hand_id = 48", Integer.class));

        JsonNode waiting = ok(get("/app.php/front-api/door-hand/wait-off", 1).send());
        assertEquals("047", byId(waiting, "hand_id", 47).path("number").asText());
        assertEquals(null, byId(waiting, "hand_id", 48));

        // Switching on hand 47 while it is already on adds no door_hand transfer row. Switching it
        // off then returns it to status 10.
        int transfers = jdbc.queryForObject("SELECT COUNT(*) FROM transfer WHERE business_type LIKE 'door_hand:%'", Integer.class);
        ok(post("/app.php/front-api/door-hand/on", 1).params("handId", 47).send());
        assertEquals(transfers, jdbc.queryForObject("SELECT COUNT(*) FROM transfer WHERE business_type LIKE 'door_hand:%'", Integer.class));
        ok(post("/app.php/front-api/door-hand/off", 1).params("handId", 47).send());
        assertEquals(10, jdbc.queryForObject("SELECT status FROM pre_door_hand WHERE hand_id = 47", Integer.class));
    }

    @Test
    void doorHandsRefuseMissingAndUnknownHands() throws Exception {
        // An empty handId and an unknown hand are both refused, and no door hand row is written
        // for the unknown one.
        assertEquals("请传入手牌", post("/app.php/front-api/door-hand/on", 1).params("handId", "").send().path("message").asText());
        assertEquals("手牌数据不存在", post("/app.php/front-api/door-hand/off", 1).params("handId", 9999).send().path("message").asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_door_hand WHERE hand_id = 9999", Integer.class));
    }

    @Test
    void customerDisplayListsTechniciansAndTakesOneComment() throws Exception {
        // For hand 46's paid order the display lists one technician, 22, together with the served
        // project.
        JsonNode employees = ok(get("/app.php/custom-display-api/employee", 1).params("order_id", paidOrderId).send());
        assertEquals(1, employees.size());
        assertEquals(22, employees.get(0).path("employee_id").asLong());
        assertEquals("足疗", employees.get(0).path("consume_list").get(0).path("project_name").asText());

        // Ids and scores are sent as strings. After one comment, both a second comment and the
        // technician list for that order are refused.
        String comment = "[{\"employee_id\":\"22\",\"score\":\"5\"}]";
        assertEquals("评论成功", ok(post("/app.php/custom-display-api/comment/create", 1)
                .params("order_id", paidOrderId, "comment_data", comment).send()).asText());
        assertEquals(5, jdbc.queryForObject("SELECT score FROM pre_employee_comment WHERE order_id = ? AND employee_id = 22", Integer.class, paidOrderId));
        assertEquals("订单已经评论过，不可重复评论", post("/app.php/custom-display-api/comment/create", 1)
                .params("order_id", paidOrderId, "comment_data", comment).send().path("message").asText());
        assertEquals("订单已经评论过，不可重复评论", get("/app.php/custom-display-api/employee", 1)
                .params("order_id", paidOrderId).send().path("message").asText());
    }

    @Test
    void commentsMustRateEachTechnicianOfTheOrderOnce() throws Exception {
        String create = "/app.php/custom-display-api/comment/create";
        // An unknown order is refused first. On hand 45's open order, whose technician is 21,
        // malformed JSON, a score of 9, technician 22 who is not on the order, and technician 21
        // rated twice are each refused, and none of them writes a comment.
        assertEquals("订单不存在", post(create, 1).params("order_id", "404", "comment_data", "[{}]").send().path("message").asText());
        assertEquals("评论数据格式有误", post(create, 1).params("order_id", openOrderId, "comment_data", "{").send().path("message").asText());
        assertEquals("评论数据有误", post(create, 1).params("order_id", openOrderId,
                "comment_data", "[{\"employee_id\":\"21\",\"score\":\"9\"}]").send().path("message").asText());
        assertEquals("评论数据不在订单可评论的技师中", post(create, 1).params("order_id", openOrderId,
                "comment_data", "[{\"employee_id\":\"22\",\"score\":\"5\"}]").send().path("message").asText());
        assertEquals("一个技师只能评论一次", post(create, 1).params("order_id", openOrderId,
                "comment_data", "[{\"employee_id\":\"21\",\"score\":\"5\"},{\"employee_id\":\"21\",\"score\":\"4\"}]").send().path("message").asText());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_employee_comment WHERE order_id = ?", Integer.class, openOrderId));
    }

    @Test
    void remindersGiveRunningClocksToOtherServices() throws Exception {
        // The unfinished reminders of shop 1 include technician 21's, on hand 45's bill in room
        // 120, with the same end_time as the stored row.
        JsonNode open = ok(service("GET", "/app.php/front-api/employee-remind/findNotFinishListByUserId").params("userId", 1).send());
        JsonNode remind = byId(open, "employee_id", 21);
        assertEquals(billOf(45), remind.path("bill_id").asText());
        assertEquals("120", remind.path("room_number").asText());
        long endTime = jdbc.queryForObject("SELECT end_time FROM pre_employee_remind WHERE employee_id = 21 AND status = 10", Long.class);
        assertEquals(endTime, remind.path("end_time").asLong());

        // Technician 22's last reminder is on hand 46's bill with clock number C121. Technician 3
        // has none and gets a null data node, and the list request sent as an operator fails.
        JsonNode last = ok(service("GET", "/app.php/front-api/employee-remind/findLastByEmployeeId")
                .params("userId", 1, "employeeId", 22).send());
        assertEquals(prepaidBillId, last.path("bill_id").asText());
        assertEquals("C121", last.path("clock_number").asText());
        assertTrue(ok(service("GET", "/app.php/front-api/employee-remind/findLastByEmployeeId")
                .params("userId", 1, "employeeId", 3).send()).isNull());
        assertFalse(get("/app.php/front-api/employee-remind/findNotFinishListByUserId", 1)
                .params("userId", 1).send().path("success").asBoolean());
    }
}
