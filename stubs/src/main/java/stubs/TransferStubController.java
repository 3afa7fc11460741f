package stubs;

// Stand-in: the cloud behind transfer.url, a plain payment stand-in. It computes order amounts
// from the order data it is sent, pays from member card balances, writes coupon codes off once
// and records the payments it takes.

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.common.api.JsonResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static stubs.Store.fmt;
import static stubs.Store.money;
import static stubs.Store.num;
import static stubs.Store.str;

@RestController
public class TransferStubController {

    @Autowired
    Store store;

    @Autowired
    GateStubController gate;

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    private List<Map<String, Object>> payments(String orderId) {
        return store.find("cloud_payments", r -> str(r, "order_id").equals(orderId));
    }

    private List<Map<String, Object>> writtenCoupons(String orderId) {
        return store.find("coupons", r -> num(r, "status") == 20 && str(r, "order_id").equals(orderId));
    }

    /**
     * The shop: the one the order in the payment data belongs to, else the caller's.
     */
    private long shop(Map<String, Object> request, Map<String, Object> data) {
        long userId = num(store.toMap(data.get("order")), "user_id");
        return userId > 0 ? userId : num(request, "userId");
    }

    private Map<String, Object> payType(long userId, long id) {
        Map<String, Object> row = store.shopRow("pay_types", userId, r -> num(r, "id") == id && num(r, "status") == 10);
        if (row == null) {
            throw new IllegalStateException("支付方式不存在");
        }
        return row;
    }

    private Map<String, Object> card(long userId, long cardId) {
        Map<String, Object> row = store.shopRow("cards", userId, r -> num(r, "id") == cardId);
        if (row == null) {
            throw new IllegalStateException("会员卡不存在");
        }
        if (num(row, "status") != 10) {
            throw new IllegalStateException("会员卡不是正常状态");
        }
        return row;
    }

    /**
     * The amount of an order as the payment data describes it: the free items come off first,
     * then the manual discount (an amount or a percentage, or those of the front discount tag sent,
     * rounded to whole units by setting 2270)
     * is spread over the discountable lines; total = order total + surcharge - discount - small change.
     */
    private Map<String, Object> calc(long userId, Map<String, Object> data) {
        Map<String, Object> order = store.toMap(data.get("order"));
        if (order.isEmpty()) {
            throw new IllegalStateException("订单数据不存在");
        }
        Map<String, BigDecimal> freeQuantity = new HashMap<>();
        Map<String, BigDecimal> freeMoney = new HashMap<>();
        for (Map<String, Object> free : list(data.get("orderFreeConsumeList"))) {
            String consumeId = str(free, "consume_id");
            freeQuantity.merge(consumeId, money(free.get("quantity")), BigDecimal::add);
            freeMoney.merge(consumeId, money(free.get("price")).multiply(money(free.get("quantity"))).setScale(2, RoundingMode.DOWN), BigDecimal::add);
        }
        Map<String, Object> tag = store.toMap(store.toMap(data.get("discountTag")).get("content"));
        String percentageStr = tag.isEmpty() ? str(data, "prevOrderPercentage") : str(tag, "percentage");
        int percentage = percentageStr.isEmpty() || "null".equals(percentageStr) ? 100 : Integer.parseInt(percentageStr);
        BigDecimal discountAmount = money(tag.isEmpty() ? data.get("discountAmount") : tag.get("money"));
        if (percentage <= 0 || percentage > 100) {
            throw new IllegalStateException("手动优惠折扣率不合法");
        }
        if (discountAmount.signum() > 0 && percentage < 100) {
            throw new IllegalStateException("手动优惠金额和手动优惠比例不能共存");
        }
        List<Map<String, Object>> consumes = list(data.get("consumeList"));
        Map<String, BigDecimal> lines = new LinkedHashMap<>();
        for (Map<String, Object> consume : consumes) {
            String id = str(consume, "id");
            BigDecimal quantity = money(consume.get("quantity")).subtract(freeQuantity.getOrDefault(id, BigDecimal.ZERO));
            BigDecimal price = money(consume.get("price"));
            if (num(consume, "allow_discount") == 1 && price.signum() > 0 && quantity.signum() > 0) {
                lines.put(id, price.multiply(quantity).setScale(2, RoundingMode.HALF_UP));
            }
        }
        BigDecimal base = lines.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal manual = discountAmount.signum() > 0 ? discountAmount.min(base)
                : base.multiply(BigDecimal.valueOf(100 - percentage)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        String rule = store.setting(userId, 2270L);
        manual = manual.setScale(0, "2".equals(rule) ? RoundingMode.DOWN : "3".equals(rule) ? RoundingMode.CEILING : RoundingMode.HALF_UP);
        Map<String, BigDecimal> discountMoney = new HashMap<>(freeMoney);
        BigDecimal rest = manual;
        int i = 0;
        for (Map.Entry<String, BigDecimal> line : lines.entrySet()) {
            BigDecimal share = ++i == lines.size() ? rest
                    : manual.multiply(line.getValue()).divide(base, 2, RoundingMode.DOWN);
            rest = rest.subtract(share);
            discountMoney.merge(line.getKey(), share, BigDecimal::add);
        }
        BigDecimal total = money(order.get("total_fee")).add(money(data.get("surcharge")))
                .subtract(manual).subtract(money(data.get("smallChange")));
        if (total.signum() < 0) {
            throw new IllegalStateException("订单金额不合法");
        }
        Map<String, Object> res = new HashMap<>();
        res.put("order", order);
        res.put("consumes", consumes);
        res.put("freeQuantity", freeQuantity);
        res.put("discountMoney", discountMoney);
        res.put("manual", manual);
        res.put("free", freeMoney.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        res.put("total", total);
        res.put("percentage", percentage);
        long cardId = num(data, "cardId");
        res.put("card", cardId > 0 ? card(userId, cardId) : null);
        return res;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> orderFields(Map<String, Object> calc, Map<String, Object> data, boolean withFree) {
        Map<String, Object> order = (Map<String, Object>) calc.get("order");
        Map<String, Object> card = (Map<String, Object>) calc.get("card");
        BigDecimal discount = (BigDecimal) calc.get("manual");
        if (withFree) {
            discount = discount.add((BigDecimal) calc.get("free"));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("total_fee", fmt((BigDecimal) calc.get("total")));
        map.put("surcharge_fee", fmt(money(data.get("surcharge"))));
        map.put("small_change", fmt(money(data.get("smallChange"))));
        map.put("discount", fmt(discount));
        map.put("percentage", calc.get("percentage"));
        map.put("remark", data.get("remark") == null ? str(order, "remark") : data.get("remark"));
        map.put("card_id", card == null ? 0 : num(card, "id"));
        map.put("member_id", card == null ? 0 : num(card, "member_id"));
        return map;
    }

    private static Map<String, Object> body(Map<String, Object> data) {
        Map<String, Object> map = new HashMap<>();
        map.put("data", data);
        return map;
    }

    @PostMapping("/transfer/pay/order-info")
    @SuppressWarnings("unchecked")
    public JsonResult<Map<String, Object>> orderInfo(@RequestBody Map<String, Object> request) {
        Map<String, Object> data = store.toMap(request.get("data"));
        long userId = shop(request, data);
        Map<String, Object> calc = calc(userId, data);
        Map<String, Object> orderMap = orderFields(calc, data, false);
        orderMap.put("remark", str((Map<String, Object>) calc.get("order"), "remark"));
        orderMap.put("project_fee", str((Map<String, Object>) calc.get("order"), "project_fee"));
        for (String fee : List.of("service_fee", "room_fee", "tip_fee")) {
            orderMap.put(fee, str((Map<String, Object>) calc.get("order"), fee));
        }
        Map<String, Object> orderData = new HashMap<>((Map<String, Object>) calc.get("order"));
        orderData.putAll(orderMap);
        Map<String, Object> card = (Map<String, Object>) calc.get("card");
        Map<String, BigDecimal> freeQuantity = (Map<String, BigDecimal>) calc.get("freeQuantity");
        Map<String, BigDecimal> discountMoney = (Map<String, BigDecimal>) calc.get("discountMoney");
        Map<String, Object> res = new HashMap<>();
        res.put("order", orderMap);
        res.put("orderData", orderData);
        res.put("card", card == null ? null : cardInfo(card));
        res.put("cardCategoryId", card == null ? 0 : num(card, "category_id"));
        res.put("limitProjectCardPayList", new ArrayList<>());
        res.put("consumes", ((List<Map<String, Object>>) calc.get("consumes")).stream().map(consume -> {
            String id = str(consume, "id");
            Map<String, Object> map = new HashMap<>(consume);
            map.put("quantity", money(consume.get("quantity")).subtract(freeQuantity.getOrDefault(id, BigDecimal.ZERO)).setScale(1, RoundingMode.DOWN).toString());
            map.put("discount_money", fmt(discountMoney.getOrDefault(id, BigDecimal.ZERO)));
            Map<String, Object> project = store.shopRow("projects", userId, p -> num(p, "id") == num(consume, "project_id"));
            map.put("project_name", str(project, "name"));
            map.put("project_name2", str(project, "name"));
            map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault((int) num(consume, "clock_type"), ""));
            map.put("star_level_string", store.dictionaryValue(userId, num(consume, "star_level")));
            return map;
        }).filter(map -> money(map.get("quantity")).signum() > 0).collect(Collectors.toList()));
        return new JsonResult<>(res);
    }

    private static Map<String, Object> cardInfo(Map<String, Object> card) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", num(card, "id"));
        map.put("number", str(card, "number"));
        map.put("member_id", num(card, "member_id"));
        map.put("member_name", str(card, "member_name"));
        map.put("category_name", str(card, "category_name"));
        map.put("balance", str(card, "balance"));
        return map;
    }

    /**
     * How much of the order a member card pays: its balance up to the order total.
     */
    @PostMapping("/transfer/pay/card-pay-money")
    public JsonResult<Map<String, Object>> cardPayMoney(@RequestBody Map<String, Object> request) {
        Map<String, Object> data = store.toMap(request.get("data"));
        long userId = shop(request, data);
        Map<String, Object> calc = calc(userId, data);
        if (num(request, "cardId") <= 0) {
            throw new IllegalStateException("请选择会员卡");
        }
        Map<String, Object> card = card(userId, num(request, "cardId"));
        BigDecimal total = (BigDecimal) calc.get("total");
        BigDecimal pay = money(card.get("balance")).min(total);
        Map<String, Object> res = new LinkedHashMap<>(cardInfo(card));
        res.put("card_id", num(card, "id"));
        res.put("total_fee", fmt(total));
        res.put("pay_money", fmt(pay));
        res.put("rest_money", fmt(total.subtract(pay)));
        res.put("deduct_data", request.get("deductData"));
        return new JsonResult<>(res);
    }

    /**
     * Pays the order with the given pay types: the amounts must add up to the order total, member
     * card amounts come off the card's balance, coupon amounts must be covered by the coupons
     * written off for the order; payments already taken (code pay) count when named by payment_id.
     * Answers the records the finance service applies.
     */
    @PostMapping("/transfer/pay/order-pay")
    @SuppressWarnings("unchecked")
    public JsonResult<List<Map<String, Object>>> orderPay(@RequestBody Map<String, Object> request) {
        long employeeId = num(request, "employeeId");
        Map<String, Object> data = store.toMap(request.get("data"));
        long userId = shop(request, data);
        Map<String, Object> calc = calc(userId, data);
        Map<String, Object> order = (Map<String, Object>) calc.get("order");
        String orderId = str(order, "id");
        List<Map<String, Object>> payTypeList = store.read(str(data, "payTypeList"), List.class);
        List<String> taken = payments(orderId).stream().map(r -> str(r, "id")).collect(Collectors.toList());
        if (!payTypeList.stream().map(item -> str(item, "payment_id")).collect(Collectors.toList()).containsAll(taken)) {
            throw new IllegalStateException("订单已支付");
        }
        if (payTypeList.isEmpty()) {
            throw new IllegalStateException("支付数据不允许为空");
        }
        Map<String, Object> card = (Map<String, Object>) calc.get("card");
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal cardMoney = BigDecimal.ZERO;
        BigDecimal couponMoney = BigDecimal.ZERO;
        for (Map<String, Object> item : payTypeList) {
            Map<String, Object> payType = payType(userId, num(item, "id"));
            BigDecimal payMoney = money(item.get("money"));
            if (payMoney.signum() < 0) {
                throw new IllegalStateException("支付金额不允许小于0");
            }
            if (num(payType, "is_free") == 20 && !gate.has(employeeId, 121004L)) {
                throw new IllegalStateException("您没有免单的权限");
            }
            if (num(payType, "tag") == 2) {
                if (card == null) {
                    throw new IllegalStateException("请选择会员卡");
                }
                cardMoney = cardMoney.add(payMoney);
            } else if (num(payType, "tag") == 3) {
                couponMoney = couponMoney.add(payMoney);
            }
            sum = sum.add(payMoney);
        }
        BigDecimal total = (BigDecimal) calc.get("total");
        if (sum.compareTo(total) != 0) {
            throw new IllegalStateException("支付金额与订单金额不相等:pay:" + fmt(sum) + ":order:" + fmt(total));
        }
        if (card != null && money(card.get("balance")).compareTo(cardMoney) < 0) {
            throw new IllegalStateException("会员卡余额不足,余额: " + str(card, "balance"));
        }
        BigDecimal written = writtenCoupons(orderId).stream().map(r -> money(r.get("money"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (written.compareTo(couponMoney) < 0) {
            throw new IllegalStateException("卡券核销金额不足: " + fmt(written));
        }
        long now = Store.now();
        if (card != null) {
            card.put("balance", fmt(money(card.get("balance")).subtract(cardMoney)));
        }
        for (Map<String, Object> item : payTypeList) {
            if (taken.contains(str(item, "payment_id"))) {
                continue;
            }
            Map<String, Object> payType = payType(userId, num(item, "id"));
            record(userId, orderId, payType, money(item.get("money")), str(item, "payment_id"), card, employeeId, now);
        }

        List<Map<String, Object>> res = new ArrayList<>();
        Map<String, Object> serial = body(Map.of("date", LocalDate.now().toString()));
        serial.put("type", "order_serial_number");
        serial.put("action_time", Store.dateTime(now));
        res.add(serial);

        Map<String, Object> orderUpdate = orderFields(calc, data, true);
        orderUpdate.put("payment_status", 20);
        orderUpdate.put("updated_at", now);
        orderUpdate.put("finish_at", now);
        Map<String, Object> orderData = new HashMap<>();
        orderData.put("order_id", orderId);
        orderData.put("update_data", orderUpdate);
        res.add(typed("order_update", orderData));

        Map<String, BigDecimal> discountMoney = (Map<String, BigDecimal>) calc.get("discountMoney");
        List<Map<String, Object>> consumes = (List<Map<String, Object>>) calc.get("consumes");
        Map<String, List<String>> consumeIdsByBill = new LinkedHashMap<>();
        for (Map<String, Object> consume : consumes) {
            String id = str(consume, "id");
            Map<String, Object> update = new HashMap<>();
            update.put("pay", 20);
            update.put("finish_at", now);
            update.put("updated_at", now);
            update.put("discount_money", fmt(discountMoney.getOrDefault(id, BigDecimal.ZERO)));
            Map<String, Object> consumeData = new HashMap<>();
            consumeData.put("consume_id", id);
            consumeData.put("update_data", update);
            res.add(typed("consume_update", consumeData));
            consumeIdsByBill.computeIfAbsent(str(consume, "bill_id"), k -> new ArrayList<>()).add(id);
        }
        res.add(typed("out_consume", Map.of("out_consume_list", list(data.get("outConsumeList")))));
        res.add(typed("sell_consume", Map.of("consume_ids", consumes.stream().map(c -> str(c, "id")).collect(Collectors.toList()))));
        res.add(typed("timeout", Map.of("consume_ids_by_bill", consumeIdsByBill)));

        List<String> prepayConsumeIds = list(data.get("orderConsumeList")).stream().filter(r -> num(r, "is_prepay") == 10)
                .map(r -> str(r, "consume_id")).collect(Collectors.toList());
        List<String> prepayBillIds = consumes.stream().filter(c -> prepayConsumeIds.contains(str(c, "id")))
                .map(c -> str(c, "bill_id")).distinct().collect(Collectors.toList());
        if (!prepayBillIds.isEmpty()) {
            Map<String, Object> prepay = typed("prepay_bill", Map.of("pre_bill_ids", prepayBillIds));
            prepay.put("action_time", Store.dateTime(now));
            res.add(prepay);
        }
        List<Long> employeeIds = Store.longs(data.get("employeeIdsForDateConfirm"));
        if (!employeeIds.isEmpty()) {
            String date = "1".equals(store.setting(userId, 3770L)) ? store.shopDate(userId, 3780L) : store.shopDate(userId, 2240L);
            res.add(typed("employee_date_confirm", Map.of("finance_date", date, "employee_ids_for_date_confirm", employeeIds)));
        }
        return new JsonResult<>(res);
    }

    private static Map<String, Object> typed(String type, Map<String, Object> data) {
        Map<String, Object> map = body(data);
        map.put("type", type);
        return map;
    }

    private Map<String, Object> record(long userId, String orderId, Map<String, Object> payType, BigDecimal payMoney,
                                       String paymentId, Map<String, Object> card, long employeeId, long now) {
        List<Map<String, Object>> rows = store.rows("cloud_payments");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", rows.size() + 1);
        row.put("user_id", userId);
        row.put("order_id", orderId);
        row.put("payment_id", paymentId);
        row.put("pay_type_id", num(payType, "id"));
        row.put("pay_type_name", str(payType, "name"));
        row.put("money", fmt(payMoney));
        row.put("card_id", num(payType, "tag") == 2 && card != null ? num(card, "id") : 0);
        row.put("trade_no", "T" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", rows.size() + 1));
        row.put("employee_id", employeeId);
        row.put("created_at", now);
        rows.add(row);
        return row;
    }

    private Map<String, Object> coupon(long userId, Map<String, Object> request) {
        Map<String, Object> payType = payType(userId, num(request, "payTypeId"));
        if (num(payType, "tag") != 3) {
            throw new IllegalStateException("该支付方式不能使用卡券");
        }
        Map<String, Object> coupon = store.shopRow("coupons", userId, r -> num(r, "id") == num(request, "couponId"));
        if (coupon == null) {
            throw new IllegalStateException("卡券不存在");
        }
        if (num(coupon, "status") != 10) {
            throw new IllegalStateException("卡券已核销");
        }
        return coupon;
    }

    @PostMapping("/transfer/pay/check-coupon")
    @SuppressWarnings("unchecked")
    public JsonResult<Map<String, Object>> checkCoupon(@RequestBody Map<String, Object> request) {
        Map<String, Object> data = store.toMap(request.get("data"));
        long userId = shop(request, data);
        Map<String, Object> calc = calc(userId, data);
        Map<String, Object> coupon = coupon(userId, request);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("coupon_id", num(coupon, "id"));
        res.put("name", str(coupon, "name"));
        res.put("money", str(coupon, "money"));
        res.put("order_id", str((Map<String, Object>) calc.get("order"), "id"));
        res.put("order_total_fee", fmt((BigDecimal) calc.get("total")));
        res.put("can_use", 1);
        return new JsonResult<>(res);
    }

    /**
     * Writes a coupon's code off for the order; each code can be written off once.
     */
    @PostMapping("/transfer/pay/write-code")
    @SuppressWarnings("unchecked")
    public JsonResult<Map<String, Object>> writeCode(@RequestBody Map<String, Object> request) {
        Map<String, Object> data = store.toMap(request.get("data"));
        long userId = shop(request, data);
        Map<String, Object> calc = calc(userId, data);
        Map<String, Object> coupon = coupon(userId, request);
        if (!str(coupon, "code").equals(str(request, "consumeCode"))) {
            throw new IllegalStateException("核销码不正确");
        }
        if (num(request, "quantity") != 1) {
            throw new IllegalStateException("核销数量不合法,每张卡券只能核销1次");
        }
        String orderId = str((Map<String, Object>) calc.get("order"), "id");
        coupon.put("status", 20);
        coupon.put("order_id", orderId);
        coupon.put("pay_type_id", num(request, "payTypeId"));
        coupon.put("employee_id", num(request, "employeeId"));
        coupon.put("written_at", Store.now());
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("coupon_id", num(coupon, "id"));
        res.put("name", str(coupon, "name"));
        res.put("code", str(coupon, "code"));
        res.put("money", str(coupon, "money"));
        res.put("quantity", 1);
        res.put("order_id", orderId);
        res.put("pay_type_id", num(request, "payTypeId"));
        return new JsonResult<>(res);
    }

    /**
     * Takes the whole order total by the shop's scan-code pay type; answers the trade number.
     */
    @PostMapping("/transfer/pay/code-pay")
    public JsonResult<String> codePay(@RequestBody Map<String, Object> request) {
        Map<String, Object> data = store.toMap(request.get("data"));
        long userId = shop(request, data);
        Map<String, Object> order = store.toMap(data.get("order"));
        String orderId = str(order, "id");
        if (orderId.isEmpty()) {
            throw new IllegalStateException("订单数据不存在");
        }
        if (!payments(orderId).isEmpty()) {
            throw new IllegalStateException("订单已支付");
        }
        Map<String, Object> payType = store.shopRow("pay_types", userId, r -> num(r, "tag") == 4 && num(r, "status") == 10);
        if (payType == null) {
            throw new IllegalStateException("门店未开通扫码支付");
        }
        BigDecimal total = money(order.get("total_fee"));
        if (total.signum() <= 0) {
            throw new IllegalStateException("订单金额不合法");
        }
        Map<String, Object> row = record(userId, orderId, payType, total, "", null, num(request, "employeeId"), Store.now());
        return new JsonResult<>(true, "", str(row, "trade_no"));
    }

    /**
     * An order can be cancelled unless the cloud took a payment or wrote a coupon off for it.
     */
    @GetMapping({"/transfer/pay/order-can-cancel", "/transfer/business/order-can-cancel"})
    public JsonResult<Map<String, Object>> orderCanCancel(@RequestParam("order_id") String orderId) {
        Map<String, Object> res = new HashMap<>();
        if (!payments(orderId).isEmpty()) {
            res.put("can_cancel", 2);
            res.put("message", "订单已在云端支付,不能取消");
        } else if (!writtenCoupons(orderId).isEmpty()) {
            res.put("can_cancel", 2);
            res.put("message", "订单已核销卡券,不能取消");
        } else {
            res.put("can_cancel", 1);
            res.put("message", "");
        }
        return new JsonResult<>(res);
    }

    /**
     * An order the cloud already took payments for is to be paid, not created again.
     */
    @GetMapping("/transfer/pay/info-for-order-create")
    public JsonResult<Map<String, Object>> infoForOrderCreate(@RequestParam("order_ids") String orderIds) {
        List<String> ids = store.read(orderIds, List.class);
        Map<String, Object> res = new HashMap<>();
        for (String orderId : ids) {
            List<Map<String, Object>> list = payments(orderId);
            if (!list.isEmpty()) {
                res.put("action", "pay");
                res.put("data", Map.of("order_id", orderId, "payment_list", list));
                return new JsonResult<>(res);
            }
        }
        res.put("action", "create");
        res.put("data", new HashMap<>());
        return new JsonResult<>(res);
    }

    /**
     * The slip of a paid order: shop, order, items, amounts and the payments taken.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> slip(long userId, long employeeId, Map<String, Object> data) {
        Map<String, Object> order = store.toMap(data.get("order"));
        Map<String, Object> shop = store.one("shops", r -> num(r, "user_id") == userId);
        Map<String, Object> cashier = store.one("employees", r -> num(r, "id") == employeeId);
        List<String> lines = new ArrayList<>();
        lines.add("门店名称:" + str(shop, "name"));
        lines.add("订单号:" + str(order, "number"));
        lines.add("结账时间:" + Store.dateTime(num(order, "finish_at") > 0 ? num(order, "finish_at") : Store.now()));
        lines.add("收银员:" + str(cashier, "name"));
        lines.add("--------------------------------");
        for (Map<String, Object> consume : list(data.get("consumeList"))) {
            Map<String, Object> project = store.shopRow("projects", userId, p -> num(p, "id") == num(consume, "project_id"));
            lines.add(str(project, "name") + " x" + str(consume, "quantity") + " " + str(consume, "price"));
        }
        lines.add("--------------------------------");
        lines.add("优惠:" + str(order, "discount"));
        lines.add("合计:" + str(order, "total_fee"));
        for (Map<String, Object> payment : payments(str(order, "id"))) {
            lines.add(str(payment, "pay_type_name") + ":" + str(payment, "money"));
        }
        lines.add(store.setting(userId, 3850L));
        return lines.stream().map(text -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("fontFamily", "宋体");
            row.put("text", text);
            row.put("fontSize", 9);
            row.put("lineHeight", 13);
            return row;
        }).collect(Collectors.toList());
    }

    @PostMapping("/transfer/pay/print-order")
    public JsonResult<Map<String, Object>> printOrder(@RequestBody Map<String, Object> request) {
        long userId = shop(request, store.toMap(request.get("data")));
        Map<String, Object> res = new HashMap<>();
        res.put("needPrint", 0);
        res.put("data", "");
        res.put("secondPrintArr", "");
        res.put("error", "");
        if (!"1".equals(store.setting(userId, 3730L))) {
            return new JsonResult<>(res);
        }
        res.put("needPrint", 1);
        res.put("data", store.json(slip(userId, num(request, "employeeId"), store.toMap(request.get("data")))));
        return new JsonResult<>(res);
    }

    @PostMapping("/transfer/pay/print-order-for-pad")
    public JsonResult<Map<String, Object>> printOrderForPad(@RequestBody Map<String, Object> request) {
        long userId = shop(request, store.toMap(request.get("data")));
        Map<String, Object> res = new HashMap<>();
        res.put("print", 0);
        res.put("data", "");
        res.put("error", "");
        Map<String, Object> device = store.shopRow("devices", userId, r -> str(r, "device_tag").equals(str(request, "deviceTag")) && num(r, "status") == 10);
        if (!"1".equals(store.setting(userId, 3730L)) || !"1".equals(store.setting(userId, 3480L))
                || device == null || num(device, "check") != 20 || num(device, "device_type") != 10) {
            return new JsonResult<>(res);
        }
        List<String> texts = slip(userId, num(request, "employeeId"), store.toMap(request.get("data"))).stream()
                .map(row -> str(row, "text")).collect(Collectors.toList());
        Map<String, Object> data = new HashMap<>();
        data.put("title", texts.get(0));
        data.put("content", String.join("\n", texts.subList(1, texts.size())));
        res.put("print", 1);
        res.put("need_print", 1);
        res.put("data", data);
        return new JsonResult<>(res);
    }
}
