/*
 * Drives the service-pad HTTP API end to end and checks both the JSON replies and the database
 * rows they leave. Helpers build the request bodies (a bill's consume list, a payment) and wrap
 * the common calls. Each test opens a bill with open, moves it through orders, prices or rooms,
 * and reads pre_bill, pre_consume, pre_work, pre_order and related tables through one. The second
 * argument of post picks the caller: 1 passes the permission checks, while 5 and 6 are used where
 * a refusal is expected and 14 where a technician acts on a room. Tests that leave a bill unpaid
 * end with takeBack, so its hand number can be opened again.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The service pad on hands 024–028, rooms 112–113, technicians 13–14 and card VIP0003.
 * Every bill a test opens is paid or taken back before it ends.
 */
class PadJobsTest extends ApiTest {

    /**
     * Common prefix of every pad endpoint; helpers append paths such as bill/create to it.
     */
    static final String PAD = "/app.php/service-pad-api/";
    /**
     * Consume for project 1 (listed at 128.00 in e6) in room 12, worked by technician 13 with
     * clock_type 10; FOOT_ROOM_13 is the same in room 13 with technician 14. Tests edit these
     * strings with replace, so their exact text matters: the refusal test relies on
     * "\"room_id\":12" and on the single "}]" that closes work_list.
     */
    static final String FOOT_ROOM_12 = "{\"project_id\":1,\"quantity\":\"1.0\",\"room_id\":12,\"work_list\":[{\"employee_id\":13,\"clock_type\":10}]}";
    static final String FOOT_ROOM_13 = "{\"project_id\":1,\"quantity\":\"1.0\",\"room_id\":13,\"work_list\":[{\"employee_id\":14,\"clock_type\":10}]}";
    /**
     * Goods consumes with room 0 and an empty work_list. e4 prices FRUIT (project 4) at 38.00 and
     * e2 pays 46.00 for FRUIT plus WATER, so WATER (project 3) is 8.00. The only "[]" in FRUIT is
     * what the refusal test replaces to add a technician.
     */
    static final String FRUIT = "{\"project_id\":4,\"quantity\":\"1.0\",\"room_id\":0,\"work_list\":[]}";
    static final String WATER = "{\"project_id\":3,\"quantity\":\"1.0\",\"room_id\":0,\"work_list\":[]}";

    /**
     * Wraps a hand number and raw consume objects into the bill's data field; consumes are joined
     * exactly as given, so each must already be a JSON object, and none gives an empty
     * consumeList.
     */
    static String data(String number, String... consumes) {
        return "{\"number\":\"" + number + "\",\"consumeList\":[" + String.join(",", consumes) + "]}";
    }

    /**
     * Payment body in which one pay type covers the whole amount at percentage 100 with no
     * discount; cardId is written twice, quoted at the top and bare inside payTypeList. Pay type 1
     * is stored as the cash row in e5, 3 goes with member card 3, and 4 is the one refused without
     * the free-bill permission. The quoted "100" appears only once, so replacing it changes just
     * the percentage.
     */
    static String pay(String orderId, int payTypeId, String money, int cardId) {
        return "{\"orderId\":\"" + orderId + "\",\"percentage\":\"100\",\"discountAmount\":\"0.00\",\"card_id\":\"" + cardId
                + "\",\"payTypeList\":[{\"id\":" + payTypeId + ",\"money\":\"" + money + "\",\"payment_id\":\"\",\"card_id\":"
                + cardId + ",\"deduct_data\":\"\"}]}";
    }

    /**
     * Opens a bill as caller 1 and returns the data node; tests read billId and consumeIds from
     * it, with consumeIds in the order the consumes were passed.
     */
    JsonNode open(String number, String... consumes) throws Exception {
        return ok(post(PAD + "bill/create", 1).params("data", data(number, consumes)).send());
    }

    /**
     * Acts on a bill's order through the given path (order/create or order/create-v2) and returns
     * only the order object of the reply.
     */
    JsonNode order(String path, String billId) throws Exception {
        return ok(post(PAD + path, 1).params("billId", billId).send()).path("order");
    }

    /**
     * Takes a whole bill back; the success message is asserted, so a failed take-back stops the
     * test instead of leaving the bill open on its hand.
     */
    void takeBack(String billId) throws Exception {
        assertEquals("退单成功", ok(post(PAD + "bill/back-v2", 1).params("id", billId).send()).path("message").asText());
    }

    /**
     * Returns the first element whose field, read as text, equals value, so numeric ids are
     * compared as "1" or "13". When nothing matches it throws AssertionError showing the whole
     * list, which lets callers use it as an assertion.
     */
    static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode item : list) {
            if (item.path(field).asText().equals(value)) {
                return item;
            }
        }
        throw new AssertionError(value + " not in " + list);
    }

    /**
     * Single-value query; callers cast to Number and read longValue or intValue, so the test does
     * not depend on which Java type the driver gives each column. queryForObject fails unless
     * exactly one row comes back.
     */
    Object one(String sql, Object... args) {
        return jdbc.queryForObject(sql, Object.class, args);
    }

    /**
     * Asserts the reply is a refusal, printing it if not, and returns its message for comparison.
     */
    static String fail(JsonNode result) {
        assertFalse(result.path("success").asBoolean(), result.toString());
        return result.path("message").asText();
    }

    @Test
    void e1PadBillsOpenAddAndTakeBack() throws Exception {
        // can-create succeeds only while 024 has no open bill; once the bill exists it refuses
        // with the message checked below.
        ok(post(PAD + "bill/can-create", 1).params("number", "024").send());
        JsonNode bill = open("024", FOOT_ROOM_12, WATER);
        String billId = bill.path("billId").asText();
        // Hand number "024" is stored as hand_id 24, and technician 13 from FOOT_ROOM_12 gets the
        // work row.
        assertEquals(24L, ((Number) one("SELECT hand_id FROM pre_bill WHERE id = ?", billId)).longValue());
        assertEquals(13L, ((Number) one("SELECT employee_id FROM pre_work WHERE bill_id = ?", billId)).longValue());

        JsonNode waiting = find(ok(get(PAD + "bill/wait-pay", 1).send()), "id", billId);
        assertEquals("024", waiting.path("number").asText());
        // 128.00 for the foot project plus 8.00 for the water gives 136.00.
        assertEquals("136.00", waiting.path("total_money").asText());
        assertEquals("024对应已存在账单", fail(post(PAD + "bill/can-create", 1).params("number", "024").send()));

        ok(post(PAD + "bill/can-add", 1).params("number", "024").send());
        // Adding to hand 024 joins the existing bill rather than opening another, so billId
        // matches and three active (status 10) consumes now sit on it.
        JsonNode added = ok(post(PAD + "bill/add-consume", 1).params("data", data("024", FRUIT)).send());
        assertEquals(billId, added.path("billId").asText());
        assertEquals(3L, ((Number) one("SELECT COUNT(*) FROM pre_consume WHERE bill_id = ? AND status = 10", billId)).longValue());
        assertEquals("可以修改", ok(post(PAD + "bill/can-update-bill", 1).send()).asText());
        // Caller 5 lacks the right; the message is read straight from the reply without fail's
        // success check.
        assertEquals("您没有修改账单的权限哦", post(PAD + "bill/can-update-bill", 5).send().path("message").asText());

        takeBack(billId);
        // After take-back the bill is in status 50 and one pre_back_bill row records it.
        assertEquals(50, ((Number) one("SELECT status FROM pre_bill WHERE id = ?", billId)).intValue());
        assertEquals(1L, ((Number) one("SELECT COUNT(*) FROM pre_back_bill WHERE bill_id = ?", billId)).longValue());
    }

    @Test
    void e2PadPrintDataForBillAndOrder() throws Exception {
        JsonNode bill = open("025", FRUIT, WATER);
        // The consume ids array is passed as its JSON text.
        JsonNode slip = ok(post(PAD + "bill/print-create-bill", 1).params("consumeIds", bill.path("consumeIds").toString()).send());
        assertEquals(1, slip.path("print").asInt());
        String content = slip.at("/data/content").asText();
        // The slip must name the hand and the goods, and show the water's 8.00.
        assertTrue(content.contains("手牌号:025") && content.contains("水果拼盘") && content.contains("8.00"), content);
        String added = ok(post(PAD + "bill/print-add-consume", 1).params("consumeIds", bill.path("consumeIds").toString()).send())
                .at("/data/content").asText();
        assertTrue(added.contains("矿泉水"), added);

        String orderId = order("order/create", bill.path("billId").asText()).path("id").asText();
        // Cash (pay type 1) covers the full 46.00, that is 38.00 fruit plus 8.00 water, so this
        // bill is closed by payment rather than by take-back.
        ok(post(PAD + "order/pay", 1).params("data", pay(orderId, 1, "46.00", 0)).send());
        JsonNode paid = ok(post(PAD + "order/print-order", 1).params("orderId", orderId, "deviceTag", "PRINT-001").send());
        assertEquals(1, paid.path("print").asInt(), paid.toString());
        // (?s) lets .* cross line breaks; the paid slip must show the pay type label followed by
        // spaces and 46.00.
        assertTrue(paid.at("/data/content").asText().matches("(?s).*现金 +46\\.00.*"), paid.toString());
        JsonNode paidV2 = ok(post(PAD + "order/print-order-v2", 1).params("orderId", orderId, "deviceTag", "PRINT-001").send());
        assertTrue(paidV2.at("/data/content").asText().contains("合计:46.00"), paidV2.toString());
    }

    @Test
    void e3PadConsumesListRepriceChangeAndDelete() throws Exception {
        JsonNode bill = open("026", FOOT_ROOM_13, FRUIT, WATER);
        String billId = bill.path("billId").asText();
        // consumeIds follow the order passed to open: foot, fruit, water.
        String foot = bill.path("consumeIds").get(0).asText();
        String fruit = bill.path("consumeIds").get(1).asText();
        String water = bill.path("consumeIds").get(2).asText();

        JsonNode list = ok(get(PAD + "consume/no-pay-by-bill", 1).params("billId", billId).send());
        assertEquals(3, list.size());
        // The foot consume shows its technician's label and its room; room_id 13 in the request is
        // listed as "113".
        assertEquals("024(轮钟)", find(list, "id", foot).path("employee_str").asText());
        assertEquals("113", find(list, "id", foot).path("room_str").asText());

        // Caller 5 is refused before caller 1 sets the fruit to 30.00.
        assertEquals("您没有修改单价的权限", fail(post(PAD + "consume/update-price", 5).params("id", fruit, "price", "30.00").send()));
        ok(post(PAD + "consume/update-price", 1).params("id", fruit, "price", "30.00").send());
        assertEquals("30.00", one("SELECT price FROM pre_consume WHERE id = ?", fruit).toString());

        // Moves the foot consume to technician 13 with clock_type 20 and quantity 2.0. The active
        // work row follows, and the unit price becomes 138.00, the same figure e6 gets from
        // project/price for clock type 20.
        ok(post(PAD + "consume/update-v2", 1).params("billId", billId, "consumeData",
                "[{\"id\":\"" + foot + "\",\"room_id\":13,\"employee_id\":13,\"clock_type\":20,\"quantity\":\"2.0\"}]").send());
        assertEquals(13L, ((Number) one("SELECT employee_id FROM pre_work WHERE consume_id = ? AND status = 10", foot)).longValue());
        assertEquals("138.00 2.0", one("SELECT CONCAT(price, ' ', quantity) FROM pre_consume WHERE id = ?", foot));

        assertEquals("删除成功", ok(post(PAD + "consume/delete", 1).params("id", water).send()).asText());
        // Deleting keeps the row and sets its status to 20.
        assertEquals(20, ((Number) one("SELECT status FROM pre_consume WHERE id = ?", water)).intValue());
        takeBack(billId);
    }

    @Test
    void e4PadOrdersCreateInfoAndCancel() throws Exception {
        String billId = open("027", FRUIT).path("billId").asText();
        JsonNode order = order("order/create", billId);
        String orderId = order.path("id").asText();
        // The order total equals the single 38.00 fruit consume.
        assertEquals("38.00", order.path("total_fee").asText());
        assertEquals("027", order.path("bill_number").asText());
        // Creating the order moves the consume's pay from 10 to 30; cancelling below puts it back
        // to 10 and sets the order's status to 20.
        assertEquals(30, ((Number) one("SELECT pay FROM pre_consume WHERE bill_id = ?", billId)).intValue());

        // order/info and order/info-v2 take a payment body and return the priced order without
        // paying it.
        JsonNode info = ok(post(PAD + "order/info", 1).params("data", pay(orderId, 1, "38.00", 0)).send());
        assertEquals("38.00", info.path("total_fee").asText());
        assertEquals("水果拼盘", info.at("/consume_list/0/project_name").asText());
        assertEquals("38.00", ok(post(PAD + "order/info-v2", 1).params("data", pay(orderId, 1, "38.00", 0)).send()).path("total_fee").asText());

        ok(post(PAD + "order/cancel", 1).params("orderId", orderId).send());
        assertEquals(20, ((Number) one("SELECT status FROM pre_order WHERE id = ?", orderId)).intValue());
        assertEquals(10, ((Number) one("SELECT pay FROM pre_consume WHERE bill_id = ?", billId)).intValue());

        // After the cancel a new order gets a fresh id and starts unpaid (payment_status 10); it
        // is cancelled as well before the bill is taken back.
        String orderV2 = order("order/create-v2", billId).path("id").asText();
        assertNotEquals(orderId, orderV2);
        assertEquals(10, ((Number) one("SELECT payment_status FROM pre_order WHERE id = ?", orderV2)).intValue());
        ok(post(PAD + "order/cancel", 1).params("orderId", orderV2).send());
        takeBack(billId);
    }

    @Test
    void e5PadPaymentByMemberCardAndCash() throws Exception {
        String billId = open("028", FOOT_ROOM_12).path("billId").asText();
        String orderId = order("order/create-v2", billId).path("id").asText();
        // Card 3 with pay type 3 covers the 128.00 foot project; the reply carries the card number
        // and the amount it would charge.
        JsonNode card = ok(post(PAD + "order/card-pay-money-v2", 1)
                .params("data", pay(orderId, 3, "128.00", 3), "cardId", 3, "deductData", "").send());
        assertEquals("VIP0003", card.path("number").asText());
        assertEquals("128.00", card.path("pay_money").asText());

        assertEquals("结账成功", ok(post(PAD + "order/pay-v2", 1).params("data", pay(orderId, 3, "128.00", 3)).send()).asText());
        // Paying sets payment_status 20 and card_id 3 on the order, and pay 20 on the consume.
        assertEquals("20 3", one("SELECT CONCAT(payment_status, ' ', card_id) FROM pre_order WHERE id = ?", orderId));
        assertEquals(20, ((Number) one("SELECT pay FROM pre_consume WHERE bill_id = ?", billId)).intValue());

        // Hand 028 opens again because its first bill is paid; this cash bill is paid too, so
        // neither bill needs takeBack.
        String cashBill = open("028", FRUIT).path("billId").asText();
        String cashOrder = order("order/create", cashBill).path("id").asText();
        ok(post(PAD + "order/pay", 1).params("data", pay(cashOrder, 1, "38.00", 0)).send());
        // One pre_payment row holds pay type 1 and 38.00.
        assertEquals("1 38.00", one("SELECT CONCAT(pay_type_id, ' ', money) FROM pre_payment WHERE order_id = ?", cashOrder));
        assertEquals(20, ((Number) one("SELECT payment_status FROM pre_order WHERE id = ?", cashOrder)).intValue());
    }

    @Test
    void e6PadProjectsPricesAndGoods() throws Exception {
        JsonNode projects = ok(get(PAD + "project", 1).send());
        assertEquals("128.00", find(projects, "id", "1").path("price").asText());
        // Technician 14 with clock_type 20 prices project 1 at 138.00, 10.00 above the listed
        // 128.00.
        assertEquals("138.00", ok(post(PAD + "project/price", 1)
                .params("data", "{\"employee_id\":14,\"project_id\":1,\"clock_type\":20}").send()).asText());
        // No job writes the goods' shelf rows; they come from the back office.
        jdbc.update("INSERT IGNORE INTO pre_project_info (project_id, user_id) VALUES (4, 1)");
        // find fails the test unless project 4 appears among the goods.
        find(ok(post(PAD + "project/goods-info", 1).send()), "project_id", "4");
    }

    @Test
    void e7PadRoomsOccupyCleanAndWork() throws Exception {
        // Technician caller 14 occupies room 13, and the active occupy row records employee 14.
        ok(post(PAD + "room/occupy", 14).params("roomId", 13).send());
        assertEquals(14L, ((Number) one("SELECT employee_id FROM pre_room_occupy WHERE room_id = 13 AND status = 10")).longValue());
        JsonNode room = find(ok(get(PAD + "room/v3", 1).send()), "id", "13");
        // While occupied, room/v3 reports status 30 and the occupant's label, and a second occupy
        // of the same room is refused.
        assertEquals(30, room.path("status").asInt());
        assertEquals("024 E组技师2", room.at("/occupy_info/employee_str").asText());
        assertEquals("房间已被占用", fail(post(PAD + "room/occupy", 14).params("roomId", 13).send()));
        ok(post(PAD + "room/cancel-occupy", 14).params("roomId", 13).send());
        assertEquals(0L, ((Number) one("SELECT COUNT(*) FROM pre_room_occupy WHERE room_id = 13 AND status = 10")).longValue());

        // A room is cleaned again each time it waits for cleaning.
        for (int i = 0; i < 2; i++) {
            // Work status 20 set through the front API makes the room wait for cleaning, so the
            // pad clean call is accepted; after both rounds no clean row is left in status 10.
            ok(post("/app.php/front-api/room/update-work-status", 1).params("roomId", 13, "workStatus", 20).send());
            ok(post(PAD + "room/clean", 1).params("roomId", 13).send());
        }
        assertEquals(0L, ((Number) one("SELECT COUNT(*) FROM pre_room_clean WHERE room_id = 13 AND status = 10")).longValue());

        String billId = open("026", FOOT_ROOM_12).path("billId").asText();
        // Room 12's work detail lists the open consume by its hand number and project name.
        JsonNode work = ok(get(PAD + "room/work-detail", 1).params("roomId", 12).send()).path("consume_list");
        assertEquals("足疗", find(work, "hand_number", "026").path("project_name").asText());
        takeBack(billId);
    }

    @Test
    void numbersAndConsumesAreCheckedBeforeABillOpens() throws Exception {
        // An unknown hand 999 and a hand 027 with no open bill are refused before anything is
        // written.
        assertEquals("手牌号不存在", fail(post(PAD + "bill/can-create", 1).params("number", "999").send()));
        assertEquals("027无可添加消费账单", fail(post(PAD + "bill/can-add", 1).params("number", "027").send()));
        assertEquals("手牌号不合法", fail(post(PAD + "bill/create", 1).params("data", data("999", FRUIT)).send()));
        // Each variant breaks one rule: a project that needs a room given room 0, a goods project
        // given a technician, and a one-person project given two technicians.
        String noRoom = FOOT_ROOM_12.replace("\"room_id\":12", "\"room_id\":0");
        assertEquals("项目名称: 足疗 需要房间", fail(post(PAD + "bill/create", 1).params("data", data("027", noRoom)).send()));
        String goodsWithWorker = FRUIT.replace("[]", "[{\"employee_id\":13,\"clock_type\":10}]");
        assertEquals("水果拼盘 是普通商品,不需要技师", fail(post(PAD + "bill/create", 1).params("data", data("027", goodsWithWorker)).send()));
        String twoWorkers = FOOT_ROOM_12.replace("}]", "},{\"employee_id\":14,\"clock_type\":10}]");
        assertEquals("项目名称: 足疗 需要1人", fail(post(PAD + "bill/create", 1).params("data", data("027", twoWorkers)).send()));
        // The refused creates left no bill behind.
        ok(post(PAD + "bill/can-create", 1).params("number", "027").send());
    }

    @Test
    void consumeChangesKeepTechniciansAndSkipOrderedConsumes() throws Exception {
        JsonNode bill = open("025", FRUIT);
        String billId = bill.path("billId").asText();
        String fruit = bill.path("consumeIds").get(0).asText();
        // Gives technician 13 to the fruit goods consume; the change is refused and no pre_work
        // row is written.
        String change = "[{\"id\":\"" + fruit + "\",\"room_id\":0,\"employee_id\":13,\"clock_type\":10,\"quantity\":\"1.0\"}]";
        assertEquals("该消费 ID:" + fruit + "不需要技师",
                fail(post(PAD + "consume/update-v2", 1).params("billId", billId, "consumeData", change).send()));
        assertEquals(0L, ((Number) one("SELECT COUNT(*) FROM pre_work WHERE consume_id = ?", fruit)).longValue());
        String orderId = order("order/create", billId).path("id").asText();
        // Once the consume is in an order it no longer counts as unpaid, so repricing is refused;
        // the order is then cancelled and the bill taken back.
        assertEquals("当前消费单不是未支付状态,不允许操作[已支付或支付中]",
                fail(post(PAD + "consume/update-price", 1).params("id", fruit, "price", "30.00").send()));
        ok(post(PAD + "order/cancel", 1).params("orderId", orderId).send());
        takeBack(billId);
    }

    @Test
    void freePaymentNeedsItsPermissionAndAnOrderIsPaidOnce() throws Exception {
        String billId = open("027", FRUIT).path("billId").asText();
        String orderId = order("order/create", billId).path("id").asText();
        String free = pay(orderId, 4, "38.00", 0);
        // Caller 6 is refused the free payment, and the order stays unpaid at 10.
        assertEquals("您没有免单的权限", fail(post(PAD + "order/pay", 6).params("data", free).send()));
        assertEquals(10, ((Number) one("SELECT payment_status FROM pre_order WHERE id = ?", orderId)).intValue());
        // A percentage of 0 is refused.
        assertEquals("手动优惠折扣率不允许小于0",
                fail(post(PAD + "order/pay", 1).params("data", free.replace("\"100\"", "\"0\"")).send()));
        // Card payment with card 0 and no cardId parameter is refused.
        assertEquals("请选择会员卡", fail(post(PAD + "order/card-pay-money-v2", 1).params("data", pay(orderId, 3, "38.00", 0)).send()));

        // The paid order rejects a second pay, and the bill ends paid without takeBack.
        ok(post(PAD + "order/pay", 1).params("data", free).send());
        assertEquals("该订单不是未支付状态,不允许操作", fail(post(PAD + "order/pay", 1).params("data", free).send()));
    }

    @Test
    void roomsRefuseCleanAndCancelOutOfTurn() throws Exception {
        // Room id 0 is rejected outright; room 12, neither waiting for cleaning nor occupied,
        // refuses both clean and cancel-occupy.
        assertEquals("房间ID不合法", fail(post(PAD + "room/clean", 1).params("roomId", 0).send()));
        assertEquals("该房间不是待打扫的状态", fail(post(PAD + "room/clean", 1).params("roomId", 12).send()));
        assertEquals("房间未被占用", fail(post(PAD + "room/cancel-occupy", 14).params("roomId", 12).send()));
        String billId = open("024", FOOT_ROOM_12).path("billId").asText();
        // A room in use by an open bill cannot be occupied.
        assertEquals("房间正在使用中", fail(post(PAD + "room/occupy", 14).params("roomId", 12).send()));
        takeBack(billId);
    }
}
