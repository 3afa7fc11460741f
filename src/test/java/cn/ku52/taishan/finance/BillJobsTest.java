/*
 * Drives the bill endpoints end to end through ApiTest's gateway calls and checks the rows they
 * leave in pre_bill, pre_consume, pre_work, pre_order, pre_payment and related tables. Helpers
 * build the consume JSON, open a bill with create, find a hand's open bill and its first open
 * consume, place an order and pay it. Most tests therefore run create, bill and consume, then the
 * action under test. A bill in status 10 or 20 counts as open throughout. takeBack runs after
 * every test and backs out each open bill on hands 9-13, so every test can reuse the same hands.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The front-desk bill. Uses the seed's hands 9-13, rooms 6-7, technicians 7-8 and
 * appointment AP-B1; every bill left open on those hands is taken back after each test.
 */
class BillJobsTest extends ApiTest {

    static final String BILL = "/app.php/front-api/bill/";

    /** A clock of project 1 in room 6 by technician 7, or goods project 3 when emp is 0. */
    static String item(long project, long emp) {
        // Builds one consume entry: a non-zero emp gives one work entry with clock_type 20, and
        // zero gives an empty work array. item(1, 7) yields project 1, quantity 1.0, service_type
        // 10, room 6, begin 10:00 and work [{employee_id 7, clock_type 20}]. Tests rewrite the
        // result with replace, and its only ']' closes the work array.
        String work = emp == 0 ? "[]" : "[{\"employee_id\":" + emp + ",\"clock_type\":20}]";
        return "{\"project_id\":" + project + ",\"quantity\":\"1.0\",\"service_type\":10,\"room_id\":6,"
                + "\"service_begin\":\"10:00\",\"work\":" + work + "}";
    }

    JsonNode create(long hand, String... items) throws Exception {
        // Opens a bill on one hand as employee 1 with service type 10. The items are joined into
        // one JSON array, and the raw reply is returned so that tests can read either data or
        // message.
        return post(BILL + "create", 1).params("handId", hand, "serviceType", 10,
                "consumeList", "[" + String.join(",", items) + "]").send();
    }

    String bill(long hand) {
        // The hand's single open bill id. queryForObject throws when the hand has none or more
        // than one, so this also asserts that exactly one exists.
        return jdbc.queryForObject("SELECT id FROM pre_bill WHERE hand_id = ? AND status IN (10, 20)", String.class, hand);
    }

    String consume(String billId) {
        // The first consume of a bill that is still in status 10. With several, LIMIT 1 leaves the
        // choice to the database, so tests with two items select by project_id instead.
        return jdbc.queryForObject("SELECT id FROM pre_consume WHERE bill_id = ? AND status = 10 LIMIT 1", String.class, billId);
    }

    Map<String, Object> row(String sql, Object... args) {
        return jdbc.queryForMap(sql, args);
    }

    JsonNode order(String billId, String consumeId, boolean prepay) throws Exception {
        // Places an order on one bill and one consume with splitBill 10 and returns the order node
        // of the data; prepay true also lists the same consume in prepayConsumeIds.
        return ok(post("/app.php/front-api/order/create-v3", 1).params("billIds", "[\"" + billId + "\"]",
                "consumeIds", "[\"" + consumeId + "\"]", "splitBill", 10,
                "prepayConsumeIds", prepay ? "[\"" + consumeId + "\"]" : "[]").send()).path("order");
    }

    JsonNode pay(long emp, String orderId, long payType, String money) throws Exception {
        // Pays an order as employee emp with a single pay-type entry of the given id and money,
        // percentage 100 and no discount, small change or change money. The reply is not
        // unwrapped, so refusals can be checked.
        return post(BILL + "pay-v3", emp).params("orderId", orderId, "payTypeList",
                "[{\"id\":" + payType + ",\"money\":\"" + money + "\",\"change_money\":\"0.00\",\"remark\":\"\",\"payment_id\":\"\"}]",
                "percentage", 100, "discountAmount", "0.00", "smallChange", "0.00").send();
    }

    @AfterEach
    void takeBack() throws Exception {
        // Backs out every open bill on the test hands with employeeBack 0; ok fails the test if
        // any back-out is refused.
        for (String id : jdbc.queryForList("SELECT id FROM pre_bill WHERE hand_id IN (9, 10, 11, 12, 13) AND status IN (10, 20)", String.class)) {
            ok(post(BILL + "back-v2", 1).params("billId", id, "employeeBack", 0).send());
        }
    }

    @Test
    void checkBeforeCreateLetsTheBillOpen() throws Exception {
        // The check takes no parameters; a false check_confirm with an empty message means the
        // bill may be opened without confirmation.
        JsonNode data = ok(post(BILL + "check-before-create", 1).send());
        assertFalse(data.path("check_confirm").asBoolean());
        assertEquals("", data.path("message").asText());
    }

    @Test
    void createOpensBillWithConsumeAndWork() throws Exception {
        // The data of create is the batch id, which the new bill row on hand 9 must carry.
        String batchId = ok(create(9, item(1, 7))).asText();
        Map<String, Object> bill = row("SELECT * FROM pre_bill WHERE hand_id = 9 AND status = 10");
        assertEquals(batchId, bill.get("batch_id").toString());
        Map<String, Object> consume = row("SELECT * FROM pre_consume WHERE bill_id = ?", bill.get("id"));
        // 138.00 is the price the test data gives project 1 at clock type 20 with technician 7.
        assertEquals("138.00", consume.get("price").toString());
        assertEquals(6L, ((Number) consume.get("room_id")).longValue());
        assertEquals(7L, ((Number) row("SELECT employee_id FROM pre_work WHERE consume_id = ?", consume.get("id")).get("employee_id")).longValue());
    }

    @Test
    void leftOutOpensEmptyBillsForOneHandAndGroup() throws Exception {
        // left-out opens a bill with no consumes on hand 10, and left-out-group opens bills for
        // hands 11 and 12 together with service type 20.
        ok(post(BILL + "left-out", 1).params("handId", 10, "serviceType", 10).send());
        ok(post(BILL + "left-out-group", 1).params("handIdList", "[11,12]", "serviceType", 20).send());
        assertEquals(10, ((Number) row("SELECT service_type FROM pre_bill WHERE id = ?", bill(10)).get("service_type")).intValue());
        // Hands opened as a group share one batch_id, so the distinct count is 1.
        assertEquals(1, jdbc.queryForList("SELECT DISTINCT batch_id FROM pre_bill WHERE hand_id IN (11, 12) AND status = 10 AND service_type = 20").size());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_consume WHERE bill_id IN (?, ?, ?)", Integer.class, bill(10), bill(11), bill(12)));
    }

    @Test
    void groupJoinsHandsAndUnbindSplitsThem() throws Exception {
        ok(post(BILL + "left-out", 1).params("handId", 10, "serviceType", 10).send());
        String batchId = row("SELECT batch_id FROM pre_bill WHERE id = ?", bill(10)).get("batch_id").toString();
        // group must leave hand 11 with exactly one open bill, on hand 10's batch.
        ok(post(BILL + "group", 1).params("handId", 10, "handIdsList", "[11]").send());
        assertEquals(batchId, row("SELECT batch_id FROM pre_bill WHERE id = ?", bill(11)).get("batch_id").toString());

        ok(post(BILL + "unbind-group", 1).params("handId", 11, "batchId", batchId).send());
        // Unbinding hand 11 gives it a new batch, while hand 10 keeps the original one.
        assertFalse(batchId.equals(row("SELECT batch_id FROM pre_bill WHERE id = ?", bill(11)).get("batch_id").toString()));
        assertEquals(batchId, row("SELECT batch_id FROM pre_bill WHERE id = ?", bill(10)).get("batch_id").toString());
    }

    @Test
    void addPutsAnAddClockAfterTheFirst() throws Exception {
        // A full date-time one hour ahead replaces item's 10:00, so this bill's first clock begins
        // later than now.
        String later = LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        ok(create(9, item(1, 7).replace("10:00", later)));
        String first = consume(bill(9));
        // add_quantity 1.0 on the first consume creates a second consume on the same bill.
        ok(post(BILL + "add", 1).params("consumeList", "[{\"id\":\"" + first + "\",\"add_quantity\":\"1.0\"}]").send());
        Map<String, Object> added = row("SELECT * FROM pre_consume WHERE bill_id = ? AND id <> ?", bill(9), first);
        Map<String, Object> origin = row("SELECT * FROM pre_consume WHERE id = ?", first);
        // The added clock has clock_type 30, begins 3600 after the first one's service_begin, and
        // costs 128.00 against 138.00 for the first.
        assertEquals(30, ((Number) added.get("clock_type")).intValue());
        assertEquals(((Number) origin.get("service_begin")).longValue() + 3600, ((Number) added.get("service_begin")).longValue());
        assertEquals("128.00", added.get("price").toString());
    }

    @Test
    void pricesOfConsumeAndProject() throws Exception {
        ok(create(9, item(1, 7)));
        String consumeId = consume(bill(9));
        // Quotes project 2 at clock type 20 with technician 7 for the existing consume as 218.00.
        // The next call prices project 1 with service type 10, clock type 10 and starLevel 602 as
        // 148.00, with no consume involved.
        assertEquals("218.00", ok(post(BILL + "get-consume-price-v2", 1).params("consumeId", consumeId,
                "projectId", 2, "clockType", 20, "employeeIdsList", "[7]").send()).asText());
        assertEquals("148.00", ok(get("/app.php/front-api/project/price", 1).params("projectId", 1,
                "serviceType", 10, "clockType", 10, "starLevel", 602).send()).asText());
    }

    @Test
    void updateConsumeAndQuantity() throws Exception {
        ok(create(9, item(1, 7)));
        String billId = bill(9);
        String consumeId = consume(billId);
        // Rewrites the consume to project 2, clock type 20, quantity 2.0 and technician 8, with no
        // seller.
        ok(post(BILL + "update-consume-v2", 1).params("consumeId", consumeId,
                "consume", "{\"quantity\":\"2.0\",\"service_type\":10,\"project_id\":2,\"clock_type\":20,\"service_begin\":\"10:00\",\"room_id\":6}",
                "works", "[{\"employee_id\":8}]", "sellEmployeeId", 0).send());
        Map<String, Object> consume = row("SELECT * FROM pre_consume WHERE id = ?", consumeId);
        assertEquals(2L, ((Number) consume.get("project_id")).longValue());
        // The price stays 218.00 at quantity 2.0, the same figure quoted for project 2 at clock
        // type 20 in pricesOfConsumeAndProject. The stored price is therefore not multiplied by
        // the quantity.
        assertEquals("218.00", consume.get("price").toString());
        // The status 10 filter picks the active work row, since queryForMap needs exactly one
        // match.
        assertEquals(8L, ((Number) row("SELECT employee_id FROM pre_work WHERE consume_id = ? AND status = 10", consumeId).get("employee_id")).longValue());

        // updated-quantity changes the quantity on both the consume and its active work row, which
        // are checked below as 3.0.
        ok(post(BILL + "updated-quantity", 1).params("consumeId", consumeId, "billId", billId, "quantity", "3.0").send());
        assertEquals("3.0", row("SELECT quantity FROM pre_consume WHERE id = ?", consumeId).get("quantity").toString());
        assertEquals("3.0", row("SELECT quantity FROM pre_work WHERE consume_id = ? AND status = 10", consumeId).get("quantity").toString());
    }

    @Test
    void updateChangesTheWholeBill() throws Exception {
        ok(create(9, item(1, 7)));
        String billId = bill(9);
        // One update call sets the project, the technician and the remark for the whole bill. The
        // remark is also logged in pre_remark_record, which is read back by newest id.
        ok(post(BILL + "update", 1).params("billId", billId, "projectId", 2, "employeeId", 8, "remark", "整单改").send());
        Map<String, Object> consume = row("SELECT * FROM pre_consume WHERE bill_id = ?", billId);
        assertEquals(2L, ((Number) consume.get("project_id")).longValue());
        assertEquals(8L, ((Number) row("SELECT employee_id FROM pre_work WHERE consume_id = ? AND status = 10", consume.get("id")).get("employee_id")).longValue());
        assertEquals("整单改", row("SELECT remark FROM pre_bill WHERE id = ?", billId).get("remark"));
        assertEquals("整单改", row("SELECT remark FROM pre_remark_record WHERE bill_id = ? ORDER BY id DESC LIMIT 1", billId).get("remark"));
    }

    @Test
    void changeTypeSetsBillConsumeAndWork() throws Exception {
        ok(create(9, item(1, 7)));
        String billId = bill(9);
        // This endpoint takes snake_case parameter names, bill_ids and service_type, unlike the
        // camelCase names of the other bill calls.
        ok(post(BILL + "change-type", 1).params("bill_ids", "[\"" + billId + "\"]", "service_type", 20).send());
        assertEquals(20, ((Number) row("SELECT service_type FROM pre_bill WHERE id = ?", billId).get("service_type")).intValue());
        assertEquals(20, ((Number) row("SELECT service_type FROM pre_consume WHERE bill_id = ?", billId).get("service_type")).intValue());
        assertEquals(20, ((Number) row("SELECT service_type FROM pre_work WHERE bill_id = ?", billId).get("service_type")).intValue());
    }

    @Test
    void deleteConsumeCancelsConsumeAndWork() throws Exception {
        // The bill gets a clock and a goods item; only the clock, picked by project 1, is deleted.
        ok(create(9, item(1, 7), item(3, 0)));
        String billId = bill(9);
        String clock = row("SELECT id FROM pre_consume WHERE bill_id = ? AND project_id = 1", billId).get("id").toString();
        JsonNode data = ok(post(BILL + "delete-consume", 1).params("consumeId", clock, "billId", billId, "employeeBack", 0).send());
        assertEquals("删除成功", data.path("message").asText());
        // Deletion is a status change: the consume and its work both move to status 20 instead of
        // disappearing.
        assertEquals(20, ((Number) row("SELECT status FROM pre_consume WHERE id = ?", clock).get("status")).intValue());
        assertEquals(20, ((Number) row("SELECT status FROM pre_work WHERE consume_id = ?", clock).get("status")).intValue());
    }

    @Test
    void transferMovesConsumesToHandAndRoom() throws Exception {
        ok(create(9, item(1, 7), item(3, 0)));
        String sendBill = bill(9);
        String clock = row("SELECT id FROM pre_consume WHERE bill_id = ? AND project_id = 1", sendBill).get("id").toString();
        // Moving the clock to hand 10 must leave that hand with one open bill, which bill(10) then
        // finds. The transfer row names the receiving bill and, in transfer_bill_id, the sending
        // one.
        ok(post(BILL + "transfer", 1).params("sendHandId", 9, "receiveHandId", 10, "consumeIds", "[\"" + clock + "\"]").send());
        String receiveBill = bill(10);
        assertEquals(receiveBill, row("SELECT bill_id FROM pre_consume WHERE id = ?", clock).get("bill_id"));
        assertEquals(sendBill, row("SELECT transfer_bill_id FROM pre_bill_transfer WHERE consume_id = ? AND receive_bill_id = ?", clock, receiveBill).get("transfer_bill_id"));

        // After the hand transfer, the same consume moves from room 6 to room 7.
        ok(post("/app.php/front-api/consume/transfer-by-room", 1).params("roomId", 6, "newRoomId", 7, "consumeIds", "[\"" + clock + "\"]").send());
        assertEquals(7L, ((Number) row("SELECT room_id FROM pre_consume WHERE id = ?", clock).get("room_id")).longValue());
    }

    @Test
    void transferRecordsCarryEachMovedRowsId() throws Exception {
        ok(create(9, item(1, 7), item(3, 0)));
        // All consume ids of the bill, written as a JSON array string for the consumeIds
        // parameter.
        String ids = JSON.writeValueAsString(jdbc.queryForList("SELECT id FROM pre_consume WHERE bill_id = ?", String.class, bill(9)));
        ok(post(BILL + "transfer", 1).params("sendHandId", 9, "receiveHandId", 10, "consumeIds", ids).send());
        List<Map<String, Object>> transfers = jdbc.queryForList("SELECT id, consume_id FROM pre_bill_transfer WHERE receive_bill_id = ?", bill(10));
        assertEquals(2, transfers.size());
        for (Map<String, Object> transfer : transfers) {
            // Each pre_bill_transfer row must have one matching record of type
            // bill_transfer:create, found by its consume id inside data, whose id field equals
            // that row's id. queryForObject fails if the LIKE matches no record or several.
            JsonNode record = JSON.readTree(jdbc.queryForObject("SELECT data FROM transfer WHERE type = 'bill_transfer:create' "
                    + "AND data LIKE ?", String.class, "%" + transfer.get("consume_id") + "%"));
            assertEquals(((Number) transfer.get("id")).longValue(), record.path("id").asLong());
        }
    }

    @Test
    void transferByRoomMovesServicesAndLeavesGoodsWithoutRoom() throws Exception {
        ok(create(9, item(1, 7), item(3, 0)));
        String billId = bill(9);
        String clock = row("SELECT id FROM pre_consume WHERE bill_id = ? AND project_id = 1", billId).get("id").toString();
        String goods = row("SELECT id FROM pre_consume WHERE bill_id = ? AND project_id = 3", billId).get("id").toString();
        // Both the clock and the goods item are sent to room 7, but only the clock moves; the
        // goods item ends with room_id 0.
        ok(post("/app.php/front-api/consume/transfer-by-room", 1).params("roomId", 6, "newRoomId", 7,
                "consumeIds", "[\"" + clock + "\",\"" + goods + "\"]").send());
        assertEquals(7L, ((Number) row("SELECT room_id FROM pre_consume WHERE id = ?", clock).get("room_id")).longValue());
        assertEquals(0L, ((Number) row("SELECT room_id FROM pre_consume WHERE id = ?", goods).get("room_id")).longValue());
    }

    @Test
    void backTakesBackTheBill() throws Exception {
        ok(create(9, item(1, 7)));
        String billId = bill(9);
        // back-v2 reports success in data.message. The bill then goes to status 50 and its consume
        // to 20, and pre_back_bill records employee 1, the X-Employee-Id of the call.
        assertEquals("操作成功", ok(post(BILL + "back-v2", 1).params("billId", billId, "employeeBack", 0).send()).path("message").asText());
        assertEquals(50, ((Number) row("SELECT status FROM pre_bill WHERE id = ?", billId).get("status")).intValue());
        assertEquals(20, ((Number) row("SELECT status FROM pre_consume WHERE bill_id = ?", billId).get("status")).intValue());
        assertEquals(1L, ((Number) row("SELECT employee_id FROM pre_back_bill WHERE bill_id = ?", billId).get("employee_id")).longValue());
    }

    @Test
    void saveRemarkKeepsTheOldOne() throws Exception {
        // A bill with no consumes is enough to carry a remark.
        ok(post(BILL + "left-out", 1).params("handId", 9, "serviceType", 10).send());
        String billId = bill(9);
        ok(post(BILL + "save-remark", 1).params("billId", billId, "remark", "靠窗").send());
        ok(post(BILL + "save-remark", 1).params("billId", billId, "remark", "加枕头").send());
        assertEquals("加枕头", row("SELECT remark FROM pre_bill WHERE id = ?", billId).get("remark"));
        // The newest record stores the replaced remark in pre_remark and the new one in remark.
        Map<String, Object> record = row("SELECT * FROM pre_remark_record WHERE bill_id = ? ORDER BY id DESC LIMIT 1", billId);
        assertEquals("靠窗", record.get("pre_remark"));
        assertEquals("加枕头", record.get("remark"));
    }

    @Test
    void billsInUseForFrontServiceAndTv() throws Exception {
        ok(create(9, item(1, 7)));
        String billId = bill(9);
        // The same bill must appear, with its hand, room, project name and technician, in the
        // gateway serve list, the service-side findService list and the tv list.
        for (JsonNode list : new JsonNode[]{ok(get(BILL + "serve", 1).send()),
                ok(service("GET", BILL + "findService").params("userId", 1).send()), ok(get("/app.php/tv/bill", 1).send())}) {
            JsonNode found = null;
            // Scans the whole list because other bills may be open; the last match wins.
            for (JsonNode b : list) {
                if (b.path("id").asText().equals(billId)) {
                    found = b;
                }
            }
            assertEquals(9, found.path("hand_id").asInt());
            assertEquals(6, found.path("consume").path(0).path("room_id").asInt());
            assertEquals("足疗", found.path("consume").path(0).path("project_name").asText());
            assertEquals(7, found.path("consume").path(0).path("work").path(0).path("employee_id").asInt());
        }
        JsonNode one = ok(service("GET", BILL + "findServiceById").params("userId", 1, "id", billId).send());
        assertEquals(9, one.path("hand_id").asInt());
        assertEquals(10, one.path("status").asInt());
    }

    @Test
    void payFinishesTheBill() throws Exception {
        // The goods item alone makes an 8.00 order, which is paid in full with pay type 1.
        ok(create(9, item(3, 0)));
        String billId = bill(9);
        String consumeId = consume(billId);
        JsonNode order = order(billId, consumeId, false);
        // A successful pay-v3 answers with a text in data and sets payment_status 20. It also
        // assigns a non-empty order number, writes one payment row, marks the consume's pay as 20
        // and closes the bill with status 30.
        assertEquals("结账成功", ok(pay(1, order.path("id").asText(), 1, "8.00")).asText());
        Map<String, Object> row = row("SELECT * FROM pre_order WHERE id = ?", order.path("id").asText());
        assertEquals(20, ((Number) row.get("payment_status")).intValue());
        assertFalse(row.get("number").toString().isEmpty());
        assertEquals("8.00", row("SELECT money FROM pre_payment WHERE order_id = ?", order.path("id").asText()).get("money").toString());
        assertEquals(20, ((Number) row("SELECT pay FROM pre_consume WHERE id = ?", consumeId).get("pay")).intValue());
        assertEquals(30, ((Number) row("SELECT status FROM pre_bill WHERE id = ?", billId).get("status")).intValue());
    }

    @Test
    void prepaidBillIsFinishedLater() throws Exception {
        ok(create(9, item(3, 0)));
        String billId = bill(9);
        String consumeId = consume(billId);
        // An order placed with the consume as prepaid is paid, but the bill stays at status 10 and
        // a pre_prepay_bill row is written.
        ok(pay(1, order(billId, consumeId, true).path("id").asText(), 1, "8.00"));
        assertEquals(10, ((Number) row("SELECT status FROM pre_bill WHERE id = ?", billId).get("status")).intValue());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM pre_prepay_bill WHERE bill_id = ?", Integer.class, billId));

        // to-finish then closes the prepaid bill to status 30.
        ok(post(BILL + "to-finish", 1).params("billId", billId).send());
        assertEquals(30, ((Number) row("SELECT status FROM pre_bill WHERE id = ?", billId).get("status")).intValue());
    }

    @Test
    void cancelAndUnlockReleaseTheConsumes() throws Exception {
        ok(create(9, item(3, 0)));
        String billId = bill(9);
        String consumeId = consume(billId);
        String orderId = order(billId, consumeId, false).path("id").asText();
        // Placing the order moves the consume's pay to 30; cancel then sets the order to status 20
        // and returns pay to 10.
        assertEquals(30, ((Number) row("SELECT pay FROM pre_consume WHERE id = ?", consumeId).get("pay")).intValue());
        ok(post(BILL + "cancel", 1).params("orderId", orderId).send());
        assertEquals(20, ((Number) row("SELECT status FROM pre_order WHERE id = ?", orderId).get("status")).intValue());
        assertEquals(10, ((Number) row("SELECT pay FROM pre_consume WHERE id = ?", consumeId).get("pay")).intValue());

        orderId = order(billId, consumeId, false).path("id").asText();
        // unbind-pay-lock works by bill id instead of order id, and it has the same effect on a
        // second order.
        ok(post(BILL + "unbind-pay-lock", 1).params("billId", billId).send());
        assertEquals(20, ((Number) row("SELECT status FROM pre_order WHERE id = ?", orderId).get("status")).intValue());
        assertEquals(10, ((Number) row("SELECT pay FROM pre_consume WHERE id = ?", consumeId).get("pay")).intValue());
    }

    @Test
    void transferPayStoresTheCloudPayment() throws Exception {
        ok(create(9, item(3, 0)));
        String billId = bill(9);
        String consumeId = consume(billId);
        JsonNode order = order(billId, consumeId, false);
        // The body is an order and its consume list as another service pushes them, with an empty
        // number, remark 云端, a total of 8.00 and payment_status 20.
        String body = "{\"order\":{\"id\":\"" + order.path("id").asText() + "\",\"user_id\":1,\"number\":\"\",\"total_fee\":\"8.00\","
                + "\"project_fee\":\"8.00\",\"service_fee\":\"0.00\",\"room_fee\":\"0.00\",\"tip_fee\":\"0.00\",\"surcharge_fee\":\"0.00\","
                + "\"member_id\":0,\"card_id\":0,\"percentage\":100,\"discount\":\"0.00\",\"small_change\":\"0.00\",\"employee_id\":1,"
                + "\"status\":10,\"payment_status\":20,\"split_bill\":10,\"remark\":\"云端\",\"finish_at\":1,\"clear_time\":0,"
                + "\"created_at\":1,\"updated_at\":2,\"is_prepay\":20},\"consume_list\":[{\"id\":\"" + consumeId + "\",\"user_id\":1,"
                + "\"base_price\":\"8.00\",\"price_plan_id\":0,\"price\":\"8.00\",\"discount_money\":\"0.00\",\"modify_money\":\"0.00\","
                + "\"status\":10,\"pay\":20,\"finish_at\":2,\"updated_at\":2}]}";
        ok(service("POST", BILL + "transfer-pay").body(body).send());
        Map<String, Object> row = row("SELECT * FROM pre_order WHERE id = ?", order.path("id").asText());
        assertEquals(20, ((Number) row.get("payment_status")).intValue());
        assertEquals("云端", row.get("remark"));
        // The empty number in the body still ends as a non-empty number on the stored order.
        assertFalse(row.get("number").toString().isEmpty());
        assertEquals(20, ((Number) row("SELECT pay FROM pre_consume WHERE id = ?", consumeId).get("pay")).intValue());
        assertEquals(30, ((Number) row("SELECT status FROM pre_bill WHERE id = ?", billId).get("status")).intValue());
    }

    @Test
    void appointmentOpensBill() throws Exception {
        // Opens a bill on hand 13 from appointment AP-B1, with project 1, room 6 and technician 7.
        ok(post("/app.php/front-api/appoint-order/create-bill-from-front", 1).params("id", "AP-B1", "handId", 13).send());
        Map<String, Object> consume = row("SELECT * FROM pre_consume WHERE bill_id = ?", bill(13));
        assertEquals(1L, ((Number) consume.get("project_id")).longValue());
        assertEquals(6L, ((Number) consume.get("room_id")).longValue());
        assertEquals(7L, ((Number) row("SELECT employee_id FROM pre_work WHERE consume_id = ?", consume.get("id")).get("employee_id")).longValue());
        // Repeating the call on the same appointment is refused, with a message that the
        // appointment is no longer pending.
        JsonNode again = post("/app.php/front-api/appoint-order/create-bill-from-front", 1).params("id", "AP-B1", "handId", 13).send();
        assertEquals("该排钟数据不是待处理的状态,不允许操作", again.path("message").asText());
    }

    @Test
    void payNeedsPermissionsAndTheRightMoney() throws Exception {
        ok(create(9, item(3, 0)));
        String billId = bill(9);
        String orderId = order(billId, consume(billId), false).path("id").asText();
        // Employee 3 is refused checkout with pay type 1, and employee 6 is refused the
        // free-of-charge right for pay type 4. Employee 132 is refused the rounding right for a
        // 0.50 small change.
        assertEquals("您没有结账的权限", pay(3, orderId, 1, "8.00").path("message").asText());
        assertEquals("您没有免单的权限", pay(6, orderId, 4, "8.00").path("message").asText());
        assertEquals("您没有抹零的权限", post(BILL + "pay-v3", 132).params("orderId", orderId, "payTypeList", "[]",
                "percentage", 100, "discountAmount", "0.00", "smallChange", "0.50").send().path("message").asText());
        // Paying 10.00 on an 8.00 order is refused as a mismatch; the message starts with that
        // text and goes on.
        assertTrue(pay(1, orderId, 1, "10.00").path("message").asText().startsWith("支付金额与订单金额不相等"));
        assertEquals("您没有结账的权限", post(BILL + "to-finish", 3).params("billId", billId).send().path("message").asText());
        // After every refusal the order is still at payment_status 10 and has no payment rows.
        assertEquals(10, ((Number) row("SELECT payment_status FROM pre_order WHERE id = ?", orderId).get("payment_status")).intValue());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_payment WHERE order_id = ?", Integer.class, orderId));
        // Cancelling returns the consume's pay to 10, as cancelAndUnlockReleaseTheConsumes shows,
        // before takeBack runs.
        ok(post(BILL + "cancel", 1).params("orderId", orderId).send());
    }

    @Test
    void badInputOpensNoBill() throws Exception {
        // Hand 999 is unknown to both create and left-out.
        assertEquals("手牌不存在", create(999, item(1, 7)).path("message").asText());
        assertEquals("手牌不存在", post(BILL + "left-out", 1).params("handId", 999, "serviceType", 10).send().path("message").asText());
        // Goods project 3 is refused when given a technician.
        assertEquals("矿泉水 是普通商品,不需要技师", create(9, item(3, 7)).path("message").asText());
        // Replacing the only ']' appends a second work entry for technician 7, so the same
        // technician appears twice on one project.
        assertEquals("同一个项目,技师ID不允许重复", create(9, item(1, 7).replace("]", ",{\"employee_id\":7,\"clock_type\":20}]")).path("message").asText());
        // An empty service_begin is refused, with the field named in brackets.
        assertEquals("起钟时间不允许为空[service_begin]", create(9, item(1, 7).replace("\"10:00\"", "\"\"")).path("message").asText());
        assertEquals("排钟数据不存在", post("/app.php/front-api/appoint-order/create-bill-from-front", 1)
                .params("id", "AP-NONE", "handId", 9).send().path("message").asText());
        // None of the refused calls left an open bill on hand 9 or 999.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_bill WHERE hand_id IN (9, 999) AND status = 10", Integer.class));
    }

    @Test
    void groupRefusesItselfAndALoneHand() throws Exception {
        ok(post(BILL + "left-out", 1).params("handId", 10, "serviceType", 10).send());
        String batchId = row("SELECT batch_id FROM pre_bill WHERE id = ?", bill(10)).get("batch_id").toString();
        // Grouping hand 10 with itself is refused, and so is unbinding the only hand of a batch;
        // the batch_id is checked unchanged afterwards.
        assertEquals("不允许与自己,拼为团体手牌", post(BILL + "group", 1).params("handId", 10, "handIdsList", "[10]").send().path("message").asText());
        assertEquals("批次下只有一个手牌，不允许解绑", post(BILL + "unbind-group", 1).params("handId", 10, "batchId", batchId).send().path("message").asText());
        assertEquals(batchId, row("SELECT batch_id FROM pre_bill WHERE id = ?", bill(10)).get("batch_id").toString());
    }
}
