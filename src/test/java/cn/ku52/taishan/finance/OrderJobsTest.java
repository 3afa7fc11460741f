/*
 * Runs checkout through the front desk order endpoints: openBill creates a bill with a foot
 * massage and two waters, create turns its consumes into an order with create-v3 or new-create,
 * and pay settles it with a list of pay types. Results are checked in pre_order, pre_consume,
 * pre_bill, pre_payment and the transfer table, and assertPaid gathers the checks a settled order
 * must pass. Since openBill looks up the single open bill of a hand, each test pays its orders on
 * its success path so the hands can be reused. The cards and coupons used come from the stub
 * server's seed.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Checkout orders on hands 14–18, rooms 8–9, technicians 9–10, cards VIP0001/VIP0002 and
 * coupons CP0001/CP0002 of the stand-in's seed. Every order opened here is paid before the test ends.
 */
class OrderJobsTest extends ApiTest {

    /**
     * Base path of the order endpoints; a POST to it alone returns the checkout preview.
     */
    static final String ORDER = "/app.php/front-api/order";

    /** Opens a bill on the hand with one foot massage (128.00, room, technician) and two waters (8.00). */
    List<String> openBill(long hand, long room, long tech) throws Exception {
        // The service begin is the current time of day as HH:mm.
        String begin = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        // Template for one consume with project id, quantity as decimal text and work list filled
        // in by String.format; both lines share the room.
        String item = "{\"project_id\":%d,\"quantity\":\"%s\",\"service_type\":10,\"room_id\":" + room
                + ",\"service_begin\":\"" + begin + "\",\"work\":%s}";
        // Project 1 at quantity 1.0 worked by the technician on clock type 10, and project 3 at
        // quantity 2.0 without work; the tests expect a fee of 128.00 + 2 × 8.00 = 144.00.
        String consumes = "[" + String.format(item, 1, "1.0", "[{\"clock_type\":10,\"employee_id\":" + tech + "}]")
                + "," + String.format(item, 3, "2.0", "[]") + "]";
        ok(post("/app.php/front-api/bill/create", 1).params("handId", hand, "serviceType", 10, "consumeList", consumes).send());
        // The hand's bill in status 10 or 20; queryForObject throws if the hand holds none or more
        // than one, which is why earlier orders on a hand must be paid.
        String billId = jdbc.queryForObject("SELECT id FROM pre_bill WHERE hand_id = ? AND status IN (10, 20)", String.class, hand);
        // Only consumes still unpaid, pay 10, are returned; right after creation these are the two
        // lines.
        return jdbc.queryForList("SELECT id FROM pre_consume WHERE bill_id = ? AND pay = 10", String.class, billId);
    }

    String billOf(String consumeId) {
        return jdbc.queryForObject("SELECT bill_id FROM pre_consume WHERE id = ?", String.class, consumeId);
    }

    /**
     * The bill id comes from the first consume, so all ids passed must belong to that bill;
     * splitBill 10 and an empty prepay list go with every create.
     */
    JsonNode create(String path, long employee, List<String> consumeIds) throws Exception {
        return post(ORDER + path, employee).params("billIds", JSON.writeValueAsString(List.of(billOf(consumeIds.get(0)))),
                "consumeIds", JSON.writeValueAsString(consumeIds), "splitBill", 10, "prepayConsumeIds", "[]").send();
    }

    String openOrder(long hand, long room, long tech) throws Exception {
        // Creates with employee 1 through create-v3 and answers the new order's id.
        return ok(create("/create-v3", 1, openBill(hand, room, tech))).path("order").path("id").asText();
    }

    /**
     * One pay type entry as JSON: pay type id, money as text, no change, and a payment id that
     * codePayIsSettledThroughNewCreateAndPay fills to settle an existing payment.
     */
    static String payType(long id, String money, String paymentId) {
        return "{\"id\":" + id + ",\"money\":\"" + money + "\",\"change_money\":\"0.00\",\"remark\":\"\",\"payment_id\":\"" + paymentId + "\"}";
    }

    /** Pays with the given parameters over percentage 100, no discount amount and no small change. */
    JsonNode pay(long employee, String orderId, Object... more) throws Exception {
        // Defaults go in first and pairs in more replace them by key, so a test can override
        // percentage or discountAmount; Map.of gives no fixed order, which LinkedHashMap then
        // keeps.
        Map<Object, Object> params = new LinkedHashMap<>(Map.of("orderId", orderId, "percentage", 100, "discountAmount", 0, "smallChange", 0));
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        Call call = post(ORDER + "/pay", employee);
        // Each pair goes through its own params call, which turns keys and values into strings.
        params.forEach((k, v) -> call.params(k, v));
        return call.send();
    }

    /**
     * The paid order's rows: order, consumes and bills paid, project fee = Σ price × quantity of its
     * consumes, discount = their discount money rounded to whole units, total = project fee - discount.
     */
    Map<String, Object> assertPaid(String orderId, String total, String transferEvent) {
        Map<String, Object> order = jdbc.queryForMap("SELECT * FROM pre_order WHERE id = ?", orderId);
        // payment_status 20 marks the order paid, and a paid order must have a number.
        assertEquals(20, order.get("payment_status"));
        assertFalse(String.valueOf(order.get("number")).isEmpty());
        // Sums over the order's consumes through pre_order_consume: fee, discount money, and a
        // count of lines not paid (pay other than 20) or without finish time; MariaDB returns
        // these sums as BigDecimal.
        Map<String, Object> sums = jdbc.queryForMap("SELECT SUM(c.price * c.quantity) fee, SUM(c.discount_money) discount, "
                + "SUM(c.pay <> 20 OR c.finish_at = 0) unpaid FROM pre_consume c JOIN pre_order_consume oc ON oc.consume_id = c.id "
                + "WHERE oc.order_id = ?", orderId);
        assertEquals(0, ((BigDecimal) sums.get("unpaid")).intValue());
        BigDecimal fee = (BigDecimal) order.get("project_fee");
        BigDecimal discount = (BigDecimal) order.get("discount");
        assertEquals(0, fee.compareTo((BigDecimal) sums.get("fee")));
        // Consume discounts may carry cents while the order discount is whole: consumes summing to
        // 25.60 must give an order discount of 26 under HALF_UP.
        assertEquals(0, discount.compareTo(((BigDecimal) sums.get("discount")).setScale(0, RoundingMode.HALF_UP)));
        // compareTo ignores scale, so an expected 144 and a stored 144.00 are equal.
        assertEquals(0, fee.subtract(discount).compareTo(new BigDecimal(total)));
        assertEquals(0, new BigDecimal(total).compareTo((BigDecimal) order.get("total_fee")));
        // Every bill linked to the order must be in status 30.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_bill b JOIN pre_order_bill ob ON ob.bill_id = b.id "
                + "WHERE ob.order_id = ? AND b.status <> 30", Integer.class, orderId));
        // Exactly one order:update event for this order under the given business type; these tests
        // expect order:pay for plain cash and pay_module:pay when a card, coupon or code payment
        // takes part.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM transfer WHERE business_type = ? AND type = 'order:update' "
                + "AND data LIKE ?", Integer.class, transferEvent, "%" + orderId + "%"));
        return order;
    }

    @Test
    void checkoutInfoComputesTheDiscountWithoutWriting() throws Exception {
        // Preview with percentage 80: the answer shows 118.00, 26.00 below the 144.00 fee, yet the
        // stored order keeps total 144.00 and percentage 100.
        String orderId = openOrder(14, 8, 9);
        JsonNode info = ok(post(ORDER, 1).params("orderId", orderId, "percentage", 80, "discountAmount", 0,
                "payTypeList", "[]", "surcharge", 0).send());
        assertEquals("144.00", info.path("order").path("project_fee").asText());
        assertEquals("118.00", info.path("order").path("total_fee").asText());
        assertEquals(2, info.path("consumes").size());
        assertTrue(info.path("orderData").isMissingNode());
        Map<String, Object> order = jdbc.queryForMap("SELECT * FROM pre_order WHERE id = ?", orderId);
        assertEquals(0, new BigDecimal("144.00").compareTo((BigDecimal) order.get("total_fee")));
        assertEquals(100, order.get("percentage"));

        // info-v2 previews again with card 1 paying 118.00 by pay type 3 and answers that card's
        // number.
        JsonNode cloud = ok(post(ORDER + "/info-v2", 1).params("orderId", orderId, "percentage", 80, "discountAmount", 0,
                "payTypeList", "[" + payType(3, "118.00", "") + "]", "surcharge", 0, "cardId", 1).send());
        assertEquals("118.00", cloud.path("order").path("total_fee").asText());
        assertEquals("VIP0001", cloud.path("card").path("number").asText());

        // Paid at full price, since pay defaults to percentage 100, which frees hand 14.
        ok(pay(1, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]"));
    }

    @Test
    void createOrderPayLocksTheConsumesAndNewCreateReplacesIt() throws Exception {
        // create-v3 is expected to link both consumes and the bill to the order, set the consumes
        // to pay 30 and write one order:create event.
        List<String> consumeIds = openBill(15, 9, 10);
        JsonNode created = ok(create("/create-v3", 1, consumeIds));
        String orderId = created.path("order").path("id").asText();
        assertEquals("144.00", created.path("order").path("total_fee").asText());
        assertEquals(0, created.path("payments").size());
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM pre_order_consume WHERE order_id = ?", Integer.class, orderId));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM pre_order_bill WHERE order_id = ?", Integer.class, orderId));
        assertEquals(List.of(30, 30), jdbc.queryForList("SELECT pay FROM pre_consume WHERE id IN (?, ?)", Integer.class,
                consumeIds.get(0), consumeIds.get(1)));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM transfer WHERE business_type = 'order:create' "
                + "AND type = 'order:create' AND data LIKE ?", Integer.class, "%" + orderId + "%"));

        // new-create on the same consumes gives a new order and sets the first to status 20; only
        // the new one is paid.
        String newId = ok(create("/new-create", 1, consumeIds)).path("order").path("id").asText();
        assertFalse(newId.equals(orderId));
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_order WHERE id = ?", Integer.class, orderId));

        ok(pay(1, newId, "payTypeList", "[" + payType(1, "144.00", "") + "]"));
        assertPaid(newId, "144.00", "order:pay");
    }

    @Test
    void transferredConsumeEarnsFreeUseOnItsOwnHandWhenTheShopSaysSo() throws Exception {
        // Seed discount 2: each hot towel (project 6) earns one free water (project 3) on its hand.
        String item = "[{\"project_id\":%d,\"quantity\":\"1.0\",\"service_type\":10,\"room_id\":%d,\"service_begin\":\""
                + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + "\",\"work\":[]}]";
        // Hot towel on hand 16 in room 8 and water on hand 17 with room 0; the towel then moves to
        // hand 17, whose bill billOf(towel) finds afterwards.
        ok(post("/app.php/front-api/bill/create", 1).params("handId", 16, "serviceType", 10, "consumeList", String.format(item, 6, 8)).send());
        ok(post("/app.php/front-api/bill/create", 1).params("handId", 17, "serviceType", 10, "consumeList", String.format(item, 3, 0)).send());
        // Looked up before the transfer, while hand 16's bill is in status 10.
        String towel = jdbc.queryForObject("SELECT c.id FROM pre_consume c JOIN pre_bill b ON b.id = c.bill_id "
                + "WHERE b.hand_id = 16 AND b.status = 10", String.class);
        ok(post("/app.php/front-api/bill/transfer", 1).params("sendHandId", 16, "receiveHandId", 17, "consumeIds", "[\"" + towel + "\"]").send());
        List<String> consumeIds = jdbc.queryForList("SELECT id FROM pre_consume WHERE bill_id = ?", String.class, billOf(towel));
        String free = "SELECT COUNT(*) FROM pre_order_free_consume WHERE order_id = ?";
        // Before setting 4430 changes, the order is expected to carry one free consume row.
        assertEquals(1, jdbc.queryForObject(free, Integer.class, ok(create("/create-v3", 1, consumeIds)).path("order").path("id").asText()));

        // With setting 4430 at 1, new-create replaces the order with one holding no free row and
        // the full 13.00 is paid; the finally block puts 2 back.
        setting(4430, "1");
        try {
            String orderId = ok(create("/new-create", 1, consumeIds)).path("order").path("id").asText();
            assertEquals(0, jdbc.queryForObject(free, Integer.class, orderId));
            ok(pay(1, orderId, "payTypeList", "[" + payType(1, "13.00", "") + "]"));
        } finally {
            setting(4430, "2");
        }
    }

    @Test
    void payWritesOrderConsumesBillsAndPayments() throws Exception {
        String orderId = openOrder(16, 8, 9);
        // A discountAmount of 10.00 on 144.00 leaves 134.00, which the single cash payment must
        // match.
        JsonNode paid = pay(1, orderId, "discountAmount", "10.00", "payTypeList", "[" + payType(1, "134.00", "") + "]");
        assertEquals("结账成功", ok(paid).asText());
        assertPaid(orderId, "134.00", "order:pay");
        // One pre_payment row holds the paid money in status 20, and a payment:create event is
        // written under order:pay.
        Map<String, Object> payment = jdbc.queryForMap("SELECT * FROM pre_payment WHERE order_id = ?", orderId);
        assertEquals(0, new BigDecimal("134.00").compareTo((BigDecimal) payment.get("money")));
        assertEquals(20, payment.get("status"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM transfer WHERE business_type = 'order:pay' "
                + "AND type = 'payment:create' AND data LIKE ?", Integer.class, "%" + orderId + "%"));
    }

    @Test
    void codePayIsSettledThroughNewCreateAndPay() throws Exception {
        List<String> consumeIds = openBill(17, 9, 10);
        String orderId = ok(create("/create-v3", 1, consumeIds)).path("order").path("id").asText();
        // code-pay answers a non-empty trade number for a pending payment on the order.
        String tradeNo = ok(post(ORDER + "/code-pay", 1).params("orderId", orderId).send()).asText();
        assertFalse(tradeNo.isEmpty());

        // While that payment is open, new-create is expected to return the same order with the
        // payment listed instead of a new order.
        JsonNode again = ok(create("/new-create", 1, consumeIds));
        assertEquals(orderId, again.path("order").path("id").asText());
        JsonNode payment = again.path("payments").get(0);
        assertEquals(tradeNo, payment.path("trade_no").asText());
        assertEquals("144.00", payment.path("money").asText());

        // Pay type 6 with the payment's id settles the pending payment; the order's execution row
        // then stands at status 20.
        ok(pay(1, orderId, "payTypeList", "[" + payType(6, "144.00", payment.path("id").asText()) + "]"));
        assertPaid(orderId, "144.00", "pay_module:pay");
        assertEquals(20, jdbc.queryForObject("SELECT status FROM pre_order_execution WHERE order_id = ?", Integer.class, orderId));
    }

    @Test
    void couponCheckedWrittenOffAndPaid() throws Exception {
        String orderId = openOrder(18, 8, 9);
        // check-coupon with coupon 1 and pay type 5 reports it usable for 50.00; write-code then
        // writes off code CP0001 against the order.
        JsonNode check = ok(post(ORDER + "/check-coupon", 1).params("orderId", orderId, "couponId", 1, "payTypeId", 5,
                "percentage", 100, "discountAmount", 0, "surcharge", 0, "payTypeList", "[]").send());
        assertEquals(1, check.path("can_use").asInt());
        assertEquals("50.00", check.path("money").asText());
        JsonNode written = ok(post(ORDER + "/write-code", 1).params("orderId", orderId, "couponId", 1, "payTypeId", 5,
                "percentage", 100, "discountAmount", 0, "surcharge", 0, "payTypeList", "[]", "consumeCode", "CP0001", "quantity", 1).send());
        assertEquals("CP0001", written.path("code").asText());
        assertEquals(orderId, written.path("order_id").asText());

        // Coupon 50.00 plus cash 94.00 make 144.00; the coupon counts as payment, so the total
        // stays 144.00 without discount.
        ok(pay(1, orderId, "payTypeList", "[" + payType(5, "50.00", "") + "," + payType(1, "94.00", "") + "]"));
        assertPaid(orderId, "144.00", "pay_module:pay");
    }

    @Test
    void lockedOrderWaitsForTheCloudPayment() throws Exception {
        String orderId = openOrder(14, 9, 10);
        // Locking succeeds through both the front desk and service pad routes, yet only one lock
        // row exists for the order.
        assertEquals("操作成功", ok(post("/app.php/front-api/order-lock/create", 1).params("orderId", orderId).send()).asText());
        assertEquals("操作成功", ok(post("/app.php/service-pad-api/order-lock/create", 1).params("orderId", orderId).send()).asText());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM pre_order_lock WHERE order_id = ?", Integer.class, orderId));

        // A cash pay on the locked order is refused, while a card 1 payment by pay type 3 then
        // settles it.
        JsonNode refused = pay(1, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]");
        assertFalse(refused.path("success").asBoolean());
        assertTrue(refused.path("message").asText().contains("支付中"), refused.toString());

        ok(pay(1, orderId, "cardId", 1, "payTypeList", "[" + payType(3, "144.00", "") + "]"));
        Map<String, Object> order = assertPaid(orderId, "144.00", "pay_module:pay");
        // The paid order records card 1 and member 101.
        assertEquals(1L, ((Number) order.get("card_id")).longValue());
        assertEquals(101L, ((Number) order.get("member_id")).longValue());
    }

    @Test
    void discountAuthorisedByAnEmployeeIsPaidOnce() throws Exception {
        String orderId = openOrder(15, 8, 9);
        // check-login with employee 1 asking for percentage 80 answers a key whose stored tag
        // content records that percentage.
        String loginKey = ok(post("/app.php/front-api/front-discount/check-login", 1)
                .params("money", "0", "percentage", 80, "orderId", orderId).send()).asText();
        assertTrue(jdbc.queryForObject("SELECT content FROM pre_discount_tag WHERE tag = ?", String.class, loginKey).contains("\"percentage\":80"));

        // Employee 6 then has a 20.00 discount authorised with employee 1's password; the wrong
        // password is refused and the right one answers a key recording employee_id 1.
        JsonNode wrong = post("/app.php/front-api/front-discount/check", 6)
                .params("employeeId", 1, "pwd", "654321", "money", "20.00", "percentage", 100, "orderId", orderId).send();
        assertEquals("账号密码不匹配", wrong.path("message").asText());
        String key = ok(post("/app.php/front-api/front-discount/check", 6)
                .params("employeeId", 1, "pwd", "123456", "money", "20.00", "percentage", 100, "orderId", orderId).send()).asText();
        assertTrue(jdbc.queryForObject("SELECT content FROM pre_discount_tag WHERE tag = ?", String.class, key).contains("\"employee_id\":1"));

        // 144.00 - 20.00 = 124.00; after the pay the tag row is gone, so the key works only once.
        ok(pay(6, orderId, "frontDiscountKey", key, "payTypeList", "[" + payType(1, "124.00", "") + "]"));
        assertPaid(orderId, "124.00", "order:pay");
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_discount_tag WHERE tag = ?", Integer.class, key));
    }

    @Test
    void slipAfterPaymentShowsTheOrder() throws Exception {
        // A cash order is paid, then two free rows of the 128.00 foot massage, quantities 1.0 and
        // 0.5, are inserted, so both slip routes must show 128.00 × 1.5 = 192.00 as reduction,
        // with no error, the order number, the pay type name and 144.00.
        String cashId = openOrder(16, 9, 10);
        ok(pay(1, cashId, "payTypeList", "[" + payType(1, "144.00", "") + "]"));
        String number = jdbc.queryForObject("SELECT number FROM pre_order WHERE id = ?", String.class, cashId);
        String foot = jdbc.queryForObject("SELECT c.id FROM pre_consume c JOIN pre_order_consume oc ON oc.consume_id = c.id"
                + " WHERE oc.order_id = ? AND c.project_id = 1", String.class, cashId);
        for (String quantity : List.of("1.0", "0.5")) {
            jdbc.update("INSERT INTO pre_order_free_consume (user_id, order_id, consume_id, project_id, price, quantity)"
                    + " VALUES (1, ?, ?, 1, 128.00, ?)", cashId, foot, quantity);
        }
        for (String path : List.of(ORDER + "/print-after-pay", "/app.php/front-api/bill/print-after-pay")) {
            JsonNode slip = ok(get(path, 1).params("orderId", cashId).send());
            assertEquals("", slip.path("error").asText());
            assertTrue(slip.path("data").asText().contains(number), slip.toString());
            assertTrue(slip.path("data").asText().contains("现金") && slip.path("data").asText().contains("144.00"), slip.toString());
            assertTrue(slip.path("data").asText().matches("(?s).*减免 *192\\.00.*"), slip.toString());
        }

        // A card order is expected to ask for printing and show the card line with 144.00.
        String cardId = openOrder(17, 8, 9);
        ok(pay(1, cardId, "cardId", 1, "payTypeList", "[" + payType(3, "144.00", "") + "]"));
        JsonNode slip = ok(get(ORDER + "/print-after-pay", 1).params("orderId", cardId).send());
        assertEquals(1, slip.path("needPrint").asInt());
        assertTrue(slip.path("data").asText().contains("会员卡:144.00"), slip.toString());
    }

    /**
     * Asserts failure and that the message contains the given text, so a longer message still
     * passes.
     */
    static void refused(JsonNode result, String message) {
        assertFalse(result.path("success").asBoolean(), result.toString());
        assertTrue(result.path("message").asText().contains(message), result.toString());
    }

    @Test
    void checkoutNeedsThePayAndFreePermissions() throws Exception {
        // Employee 3 is refused on create-v3, new-create and pay; employee 6 may check out but is
        // refused pay type 4, and the refusals write no payment row.
        List<String> consumeIds = openBill(16, 8, 9);
        refused(create("/create-v3", 3, consumeIds), "您没有结账的权限");
        refused(create("/new-create", 3, consumeIds), "您没有结账的权限");
        String orderId = ok(create("/create-v3", 6, consumeIds)).path("order").path("id").asText();
        refused(pay(3, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]"), "您没有结账的权限");
        refused(pay(6, orderId, "payTypeList", "[" + payType(4, "144.00", "") + "]"), "您没有免单的权限");
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_payment WHERE order_id = ?", Integer.class, orderId));
        ok(pay(6, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]"));
    }

    @Test
    void badOrderInputIsRefusedAndWritesNothing() throws Exception {
        List<String> consumeIds = openBill(17, 9, 10);
        // Unknown bill id 1 and a consume id 1 outside the bill are refused before any order
        // exists.
        refused(post(ORDER + "/create-v3", 1).params("billIds", "[\"1\"]", "consumeIds", JSON.writeValueAsString(consumeIds),
                "splitBill", 10, "prepayConsumeIds", "[]").send(), "账单不存在");
        refused(post(ORDER + "/create-v3", 1).params("billIds", JSON.writeValueAsString(List.of(billOf(consumeIds.get(0)))),
                "consumeIds", "[\"1\"]", "splitBill", 10, "prepayConsumeIds", "[]").send(), "传入的消费单不是该账单中的消费");
        String orderId = ok(create("/create-v3", 1, consumeIds)).path("order").path("id").asText();

        // Percentage 8.5 is refused as not whole, order 1 is unknown, 100.00 does not match
        // 144.00, and percentage 90 with a 10.00 amount cannot be combined.
        refused(post(ORDER, 1).params("orderId", orderId, "percentage", "8.5", "discountAmount", 0, "payTypeList", "[]",
                "surcharge", 0).send(), "手动优惠折扣率必须是整数");
        refused(pay(1, "1", "payTypeList", "[" + payType(1, "144.00", "") + "]"), "订单不存在");
        refused(pay(1, orderId, "payTypeList", "[" + payType(1, "100.00", "") + "]"), "支付金额与订单金额不相等");
        refused(pay(1, orderId, "percentage", 90, "discountAmount", "10.00", "payTypeList", "[" + payType(1, "134.00", "") + "]"),
                "手动优惠金额和手动优惠比例不能共存");
        // All refusals leave the order unpaid with no payment rows.
        assertEquals(10, jdbc.queryForObject("SELECT payment_status FROM pre_order WHERE id = ?", Integer.class, orderId));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_payment WHERE order_id = ?", Integer.class, orderId));

        ok(pay(1, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]"));
        // Once paid, the order can neither be paid again nor locked.
        refused(pay(1, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]"), "该订单不是未支付状态");
        refused(post("/app.php/front-api/order-lock/create", 1).params("orderId", orderId).send(), "不允许锁定");
    }

    @Test
    void cloudRefusalIsRecordedAndTheOrderStaysPayable() throws Exception {
        // Card 2 is refused 144.00 for lacking balance; the refusal leaves execution status 30 and
        // the order unpaid at payment_status 10.
        String orderId = openOrder(18, 9, 10);
        refused(pay(1, orderId, "cardId", 2, "payTypeList", "[" + payType(3, "144.00", "") + "]"), "会员卡余额不足");
        assertEquals(30, jdbc.queryForObject("SELECT status FROM pre_order_execution WHERE order_id = ?", Integer.class, orderId));
        assertEquals(10, jdbc.queryForObject("SELECT payment_status FROM pre_order WHERE id = ?", Integer.class, orderId));

        // Write-code parameters for coupon 2 shared by the next calls; each call adds its own
        // code.
        Object[] coupon = {"orderId", orderId, "couponId", 2, "payTypeId", 5, "percentage", 100, "discountAmount", 0,
                "surcharge", 0, "payTypeList", "[]", "quantity", 1};
        // An 8.00 coupon payment is refused before the coupon is written off; CP0001 is wrong for
        // coupon 2, and CP0002 is accepted once and refused the second time.
        refused(pay(1, orderId, "payTypeList", "[" + payType(5, "8.00", "") + "," + payType(1, "136.00", "") + "]"), "卡券核销金额不足");
        refused(post(ORDER + "/write-code", 1).params(coupon).params("consumeCode", "CP0001").send(), "核销码不正确");
        ok(post(ORDER + "/write-code", 1).params(coupon).params("consumeCode", "CP0002").send());
        refused(post(ORDER + "/write-code", 1).params(coupon).params("consumeCode", "CP0002").send(), "卡券已核销");

        // 8.00 coupon + 50.00 from card 2 + 86.00 cash = 144.00, the amount card 2 alone could not
        // cover.
        ok(pay(1, orderId, "cardId", 2, "payTypeList", "[" + payType(5, "8.00", "") + "," + payType(3, "50.00", "") + ","
                + payType(1, "86.00", "") + "]"));
        assertPaid(orderId, "144.00", "pay_module:pay");
    }

    @Test
    void frontDiscountStaysWithinTheEmployeeLimitAndItsOrder() throws Exception {
        // Percentage 60 is refused as below the configured 70, and a 300.00 amount as above the
        // configured maximum.
        String orderId = openOrder(14, 8, 9);
        JsonNode login = post("/app.php/front-api/front-discount/check-login", 1).params("money", "0", "percentage", 60, "orderId", orderId).send();
        refused(login, "优惠比例不允许小于配置的最大优惠比例: 70");
        refused(post("/app.php/front-api/front-discount/check-login", 1).params("money", "300.00", "percentage", 100, "orderId", orderId).send(),
                "优惠金额不允许大于配置的最大优惠金额");
        // A key made for another order is refused here; this order is then paid in full, and the
        // key settles its own order at 144.00 - 10.00 = 134.00 by card 1, after which its tag is
        // deleted.
        String otherId = openOrder(15, 9, 10);
        String otherKey = ok(post("/app.php/front-api/front-discount/check-login", 1).params("money", "10.00", "percentage", 100,
                "orderId", otherId).send()).asText();
        refused(pay(1, orderId, "frontDiscountKey", otherKey, "payTypeList", "[" + payType(1, "134.00", "") + "]"), "订单不能使用该优惠");

        ok(pay(1, orderId, "payTypeList", "[" + payType(1, "144.00", "") + "]"));
        ok(pay(1, otherId, "frontDiscountKey", otherKey, "cardId", 1, "payTypeList", "[" + payType(3, "134.00", "") + "]"));
        assertPaid(otherId, "134.00", "pay_module:pay");
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_discount_tag WHERE tag = ?", Integer.class, otherKey));
    }
}
