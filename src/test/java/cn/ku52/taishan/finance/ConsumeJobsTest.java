/*
 * Exercises the front, tv, device and service consume endpoints against the running application,
 * using SQL on pre_consume and its related tables to find ids and check stored effects. open
 * creates a bill through the front bill endpoint with one foot massage and answers the newest
 * consume of the resulting batch. back looks up that consume's bill and takes it back with
 * employeeBack 1. Each test opens its own consume on a seed hand and backs it at the end, so hands
 * and technicians are free again for the next test.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Consumes, on the seed items of this group: hands 019-023, rooms 10-11, technicians 11-12,
 * appointment AP1301 and cashier 131 (who may only change prices of price-limited projects).
 */
class ConsumeJobsTest extends ApiTest {

    private static final String CONSUME = "/app.php/front-api/consume/";

    /** Opens a bill on the hand with one foot massage in the room by the technician; the consume id. */
    private String open(long handId, long roomId, long technicianId) throws Exception {
        // The service begins at the current local minute, in the format the bill endpoint takes.
        String begin = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // One item: project 1, quantity 1.0, service type 10, in the given room, with one work
        // entry of clock type 10 for the technician.
        String list = "[{\"project_id\":1,\"quantity\":\"1.0\",\"service_type\":10,\"room_id\":" + roomId
                + ",\"service_begin\":\"" + begin + "\",\"work\":[{\"clock_type\":10,\"employee_id\":" + technicianId + "}]}]";
        // create answers a batch id, not a consume id, so the consume is found through
        // pre_bill.batch_id.
        String batchId = ok(post("/app.php/front-api/bill/create", 1)
                .params("handId", handId, "serviceType", 10, "consumeList", list).send()).asText();
        return jdbc.queryForObject("SELECT c.id FROM pre_consume c JOIN pre_bill b ON b.id = c.bill_id"
                + " WHERE b.batch_id = ? ORDER BY c.id DESC LIMIT 1", String.class, batchId);
    }

    /** Takes the consume's bill back, putting the technicians back. */
    private void back(String consumeId) throws Exception {
        // back-v2 works on bills, so the bill is read from the consume first; backing a bill with
        // several consumes backs them all.
        String billId = jdbc.queryForObject("SELECT bill_id FROM pre_consume WHERE id = ?", String.class, consumeId);
        ok(post("/app.php/front-api/bill/back-v2", 1).params("billId", billId, "employeeBack", 1).send());
    }

    private static JsonNode find(JsonNode list, String consumeId) {
        for (JsonNode item : list) {
            if (item.path("id").asText().equals(consumeId)) {
                return item;
            }
        }
        // Answers null when absent, which finishInnerEndsTheTechniciansConsumes uses to assert
        // that the consume left the no-end list.
        return null;
    }

    private Map<String, Object> row(String consumeId) {
        return jdbc.queryForMap("SELECT * FROM pre_consume WHERE id = ?", consumeId);
    }

    @Test
    void noEndListsTheShopsOpenConsumes() throws Exception {
        String id = open(19, 10, 11);
        JsonNode front = find(ok(get(CONSUME + "no-end", 1).send()), id);
        assertEquals("110", front.path("room_str").asText());
        assertEquals("足疗", front.path("project_name").asText());
        assertEquals("初级技师", front.path("star_level_string").asText());
        assertEquals(11, front.path("work").get(0).path("employee_id").asLong());
        // The same item must appear identical in the tv list and in the device front list, the
        // latter asked from room 10.
        assertEquals(front, find(ok(get("/app.php/tv/consume/no-end", 1).send()), id));
        assertEquals(front, find(ok(get("/app.php/device-api/front/no-end-consume", 1).header("X-Room-Id", 10).send()), id));
        back(id);
    }

    @Test
    void technicianNoEndServiceCalls() throws Exception {
        String id = open(19, 10, 11);
        // Only technician 11 has an open consume, so the answer maps "11" to true and "12" to
        // false.
        JsonNode has = ok(service("GET", CONSUME + "no-end-by-employee-ids").params("employeeIds", "11,12").send());
        assertTrue(has.path("11").asBoolean());
        assertFalse(has.path("12").asBoolean());
        assertTrue(ok(service("GET", CONSUME + "noFinishByEmployeeId").params("userId", 1, "employeeId", 11).send()).asBoolean());
        JsonNode noEnd = ok(service("GET", CONSUME + "no-end-by-employee").params("userId", 1, "employeeId", 11).send());
        Object billId = row(id).get("bill_id");
        JsonNode item = null;
        // Keeps the last node whose bill_id text equals the consume's bill_id; item stays null if
        // none matches.
        for (JsonNode node : noEnd) {
            item = billId.equals(node.path("bill_id").asText()) ? node : item;
        }
        assertEquals("019", item.path("hand_number").asText());
        assertEquals("110", item.path("room_number").asText());
        assertEquals("轮钟", item.path("clock_type_str").asText());
        assertEquals(10, find(ok(service("GET", CONSUME + "noEndByEmployeeId").params("userId", 1, "employeeId", 11).send()), id)
                .path("room_id").asLong());
        assertEquals(1, find(ok(service("GET", CONSUME + "noEndByEmployeeIdAndTime").params("userId", 1, "employeeId", 11).send()), id)
                .path("project_id").asLong());
        back(id);
    }

    @Test
    void updatePriceThenLockIt() throws Exception {
        String id = open(20, 10, 11);
        // The foot massage opens at 128.00; setting 98 stores price 98.00, modify_money 30.00 (128
        // − 98), pre_price 128.00 in pre_consume_price, and answers action 1.
        JsonNode changed = ok(post(CONSUME + "update-price-v2", 1).params("consumeId", id, "price", "98").send());
        assertEquals(1, changed.path("action").asInt());
        assertEquals("98.00", row(id).get("price").toString());
        assertEquals("30.00", row(id).get("modify_money").toString());
        assertEquals("128.00", jdbc.queryForObject("SELECT pre_price FROM pre_consume_price WHERE consume_id = ?", String.class, id));
        assertEquals("操作成功", ok(post(CONSUME + "lock-price", 1).params("consumeId", id).send()).asText());
        // Locking as user 1 records employee id 1 in pre_consume_lock.
        assertEquals(1L, jdbc.queryForObject("SELECT employee_id FROM pre_consume_lock WHERE consume_id = ?", Long.class, id));
        back(id);
    }

    @Test
    void finishInnerEndsTheTechniciansConsumes() throws Exception {
        String id = open(19, 10, 11);
        // finish-inner answers the transfers it caused, the first of type consume:update, and sets
        // service_end; a second call for the same technician finds nothing and answers an empty
        // list.
        JsonNode transfers = ok(service("POST", CONSUME + "finish-inner").params("userId", 1, "employeeId", 11).send());
        assertEquals("consume:update", transfers.get(0).path("type").asText());
        assertTrue(((Number) row(id).get("service_end")).longValue() > 0);
        assertEquals(null, find(ok(get(CONSUME + "no-end", 1).send()), id));
        assertFalse(ok(service("GET", CONSUME + "noFinishByEmployeeId").params("userId", 1, "employeeId", 11).send()).asBoolean());
        assertEquals(0, ok(service("POST", CONSUME + "finish-inner").params("userId", 1, "employeeId", 11).send()).size());
        back(id);
    }

    @Test
    void findByIdsAndCheckAppointConsumes() throws Exception {
        String id = open(19, 10, 11);
        // The unknown id "nope" is skipped, so only one consume comes back.
        JsonNode found = ok(service("GET", CONSUME + "findListByIds").params("userId", 1, "ids", id + ",nope").send());
        assertEquals(1, found.size());
        assertEquals(10, found.get(0).path("room_id").asLong());
        // With only the walk-in consume the check is 0; adding the consume of the appointment bill
        // on hand 21 makes it 1.
        assertEquals(0, ok(post(CONSUME + "check-appoint-consume", 1).params("consumeIds", "[\"" + id + "\"]").send()).path("check").asInt());

        ok(post("/app.php/front-api/appoint-order/create-bill-from-front", 1).params("id", "AP1301", "handId", 21).send());
        // The appointment consume is the only one on hand 21 with bill and consume status 10;
        // queryForObject needs exactly one such row.
        String appointed = jdbc.queryForObject("SELECT c.id FROM pre_consume c JOIN pre_bill b ON b.id = c.bill_id"
                + " WHERE b.hand_id = 21 AND b.status = 10 AND c.status = 10", String.class);
        JsonNode check = ok(post(CONSUME + "check-appoint-consume", 1).params("consumeIds", "[\"" + id + "\",\"" + appointed + "\"]").send());
        assertEquals(1, check.path("check").asInt());
        // Both bills are taken back, the appointment's first.
        back(appointed);
        back(id);
    }

    @Test
    void updateSellEmployeeRecordsTheSeller() throws Exception {
        String id = open(21, 11, 12);
        // The seller change is a service call with operator fields; seller 3 is stored in
        // pre_sell_consume with status 10 and also shows in the no-end list.
        assertTrue(service("POST", CONSUME + "update-sell-employee").params("userId", 1, "operator.userId", 1,
                "operator.employeeId", 1, "consumeId", id, "newSellEmployeeId", 3).send().path("success").asBoolean());
        assertEquals(3L, jdbc.queryForObject("SELECT sell_employee_id FROM pre_sell_consume WHERE consume_id = ? AND status = 10",
                Long.class, id));
        assertEquals(3, find(ok(get(CONSUME + "no-end", 1).send()), id).path("sell_employee_id").asLong());
        back(id);
    }

    @Test
    void printForTransferNamesHandAndRoom() throws Exception {
        String id = open(22, 10, 11);
        ok(post("/app.php/front-api/bill/transfer", 1).params("sendHandId", 22, "receiveHandId", 23, "consumeIds", "[\"" + id + "\"]").send());
        // The newest pre_bill_transfer row of the consume is the transfer just made from hand 22
        // to hand 23.
        long transferId = jdbc.queryForObject("SELECT MAX(id) FROM pre_bill_transfer WHERE consume_id = ?", Long.class, id);
        // The answer's data is itself JSON text, so it is parsed again; entries 1 to 3 name the
        // sending hand 022, room 110 and a transfer time starting with "20".
        JsonNode slip = JSON.readTree(ok(post(CONSUME + "print-for-transfer", 1).params("transferIds", "[" + transferId + "]").send()).asText());
        assertEquals("手牌:022", slip.get(1).path("text").asText());
        assertEquals("房间:110", slip.get(2).path("text").asText());
        assertTrue(slip.get(3).path("text").asText().startsWith("转移时间:20"));
        back(id);
    }

    private static String failure(JsonNode result) {
        assertFalse(result.path("success").asBoolean(), result.toString());
        return result.path("message").asText();
    }

    @Test
    void priceChangesFollowPermissionsAndState() throws Exception {
        String id = open(20, 11, 12);
        // User 5 holds neither the price change nor the price lock permission.
        assertEquals("您没有修改单价的权限", failure(post(CONSUME + "update-price-v2", 5).params("consumeId", id, "price", "100").send()));
        assertEquals("您没有锁定单价的权限", failure(post(CONSUME + "lock-price", 5).params("consumeId", id).send()));
        // 131 holds only the task for price-limited projects: the project is checked, then the price changes
        assertEquals(1, ok(post(CONSUME + "update-price-v2", 131).params("consumeId", id, "price", "100").send()).path("action").asInt());
        assertEquals("100.00", row(id).get("price").toString());
        // "100.00" equals the stored 100 and is refused as unchanged; a negative price and an
        // unknown consume are refused before any change.
        assertEquals("单价未发生改变", failure(post(CONSUME + "update-price-v2", 1).params("consumeId", id, "price", "100.00").send()));
        assertEquals("价格不合法[price]", failure(post(CONSUME + "update-price-v2", 1).params("consumeId", id, "price", "-1").send()));
        assertEquals("消费单不存在", failure(post(CONSUME + "update-price-v2", 1).params("consumeId", "nope", "price", "90").send()));
        back(id);
        // Once the bill is taken back, lock and price change fail on the consume's state, while
        // update-sell-employee still answers success but writes no pre_sell_consume row.
        assertEquals("当前消费单不是正常状态,不允许操作", failure(post(CONSUME + "lock-price", 1).params("consumeId", id).send()));
        assertEquals("当前消费单不是正常状态,不允许操作",
                failure(post(CONSUME + "update-price-v2", 1).params("consumeId", id, "price", "90").send()));
        assertTrue(service("POST", CONSUME + "update-sell-employee").params("userId", 1, "operator.userId", 1,
                "operator.employeeId", 1, "consumeId", id, "newSellEmployeeId", 3).send().path("success").asBoolean());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_sell_consume WHERE consume_id = ?", Integer.class, id));
    }

    @Test
    void serviceCallsNeedTheServiceAndValidIds() throws Exception {
        // The same endpoints called through plain get and post as user 1 fail; through service
        // they are only refused for invalid ids such as employee 0, "0,-1" or store 0.
        assertFalse(get(CONSUME + "noFinishByEmployeeId", 1).params("userId", 1, "employeeId", 11).send().path("success").asBoolean());
        assertFalse(post(CONSUME + "finish-inner", 1).params("userId", 1, "employeeId", 11).send().path("success").asBoolean());
        assertEquals("技师ID不允许为空", failure(service("GET", CONSUME + "noFinishByEmployeeId").params("userId", 1, "employeeId", 0).send()));
        assertEquals("技师ID不合法", failure(service("GET", CONSUME + "no-end-by-employee-ids").params("employeeIds", "0,-1").send()));
        assertEquals("门店ID不合法[userId]", failure(service("POST", CONSUME + "finish-inner").params("userId", 0, "employeeId", 11).send()));
        assertEquals("技师ID不允许为空[employeeId]", failure(service("POST", CONSUME + "finish-inner").params("userId", 1, "employeeId", 0).send()));
        // "1" + ",1".repeat(100) gives 101 ids, one past the limit; although all are duplicates,
        // the count message is what comes back.
        assertEquals("ids个数需要在1到100之间",
                failure(service("GET", CONSUME + "findListByIds").params("userId", 1, "ids", "1" + ",1".repeat(100)).send()));
    }

    @Test
    void badConsumeAndTransferIdsAreRefused() throws Exception {
        // Duplicate consume ids, a non-JSON list "x", an unknown consume, an unknown transfer
        // 999999 and duplicate transfer ids are each refused with their own message.
        assertEquals("消费IDS不允许重复", failure(post(CONSUME + "check-appoint-consume", 1).params("consumeIds", "[\"1\",\"1\"]").send()));
        assertEquals("消费IDS不合法", failure(post(CONSUME + "check-appoint-consume", 1).params("consumeIds", "x").send()));
        assertEquals("消费单不存在 ID: nope", failure(service("POST", CONSUME + "update-sell-employee").params("userId", 1,
                "operator.userId", 1, "operator.employeeId", 1, "consumeId", "nope", "newSellEmployeeId", 3).send()));
        assertEquals("转移数据不存在", failure(post(CONSUME + "print-for-transfer", 1).params("transferIds", "[999999]").send()));
        assertEquals("转移ID不允许重复", failure(post(CONSUME + "print-for-transfer", 1).params("transferIds", "[1,1]").send()));
    }
}
