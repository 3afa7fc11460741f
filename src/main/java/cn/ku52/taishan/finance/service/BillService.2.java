package cn.ku52.taishan.finance.service;
import cn.hutool.core.date.DateUtil;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.BusinessException;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.OrderPadCardPayMoneyV2Request;
import cn.ku52.taishan.finance.dto.inner.BillPayV3Inner;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderFreeConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.OrderFreeConsume;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService {
    @Autowired
    PrepayBillService prepayBillService;
    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;
    @Autowired
    TransferCommonService transferCommonService;
    @Resource
    ConsumeMapper consumeMapper;
    @Autowired
    SellConsumeService sellConsumeService;
    @Autowired
    OrderService orderService;
    @Autowired
    EmployeeDateConfirmService employeeDateConfirmService;
    @Autowired
    CommonService commonService;
    @Resource
    OrderFreeConsumeMapper orderFreeConsumeMapper;
    @Resource
    OrderMapper orderMapper;
    @Autowired
    FrontDiscountService frontDiscountService;
    @Autowired
    BillService billService;

    /**
     * Applies order and consume updates already prepared by the caller, then gives the order a
     * fresh number. consume_list must be non-empty, and any update that touches no row throws so
     * everything rolls back.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean transferPay(Map<String, Object> newMap) {
        Map<String, Object> order = (Map<String, Object>) newMap.get("order");
        List<Map<String, Object>> consumeListMap = (List<Map<String, Object>>) newMap.get("consume_list");
        if (consumeListMap.size() == 0) {
            throw new RuntimeException("consume_list数据不允许为空");
        }
        int orderUpdateRes = orderMapper.updateForMap(order);
        if (orderUpdateRes == 0) {
            throw new RuntimeException("order更新失败");
        }
        List<String> consumeIds = new ArrayList<>();
        for (Map<String, Object> map : consumeListMap) {
            int consumeUpdateRes = consumeMapper.updateForMap(map);
            if (consumeUpdateRes == 0) {
                throw new RuntimeException("consume更新失败");
            }
            consumeIds.add(String.valueOf(map.get("id")));
        }
        long userId = commonService.objectToLong(order.get("user_id"));
        // The timestamp comes from the incoming order, not the clock, so the renumbered row keeps
        // the caller's updated_at.
        long now = commonService.objectToLong(order.get("updated_at"));
        long orderEmployeeId = commonService.objectToLong(order.get("employee_id"));
        // 处理订单号 start
        // 这里去掉 is_prepay
        order.remove("is_prepay");
        List<Map<String, Object>> transferList = new ArrayList<>();
        String date = DateUtil.today();
        String orderNumber = createOrderNumber(userId, transferList, date, now);
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "order:update");
        // The condition snapshot is serialized before number and updated_at are overwritten, so it
        // holds the row as it was; moving these puts after it would make the condition match
        // nothing.
        transferMap.put("conditionData", JsonUtil.objToStr(order));
        order.put("number", orderNumber);
        order.put("updated_at", now);

        transferMap.put("data", JsonUtil.objToStr(order));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("number", orderNumber);
                put("updated_at", now);
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        String orderId = (String) order.get("id");
        int res = orderMapper.updateNumberById(orderNumber, now, orderId);
        if (res == 0) {
            throw new RuntimeException("order更新失败");
        }
        // 处理订单号 end
        List<Consume> consumeList = consumeMapper.findListByIds(userId, consumeIds);
        // A count mismatch means some updated consume could not be read back, and the whole
        // payment rolls back.
        if (consumeIds.size() != consumeList.size()) {
            throw new RuntimeException("获取消费数据失败");
        }
        Operator operator = Operator.builder().employeeId(orderEmployeeId).userId(userId).build();
        payAfter(operator, consumeList, new ArrayList<>(), orderId, true, transferList);
        // 取消排钟关联
        employeeDateConfirmService.cancel(userId, consumeList, transferList);
        // 更新产品售卖状态
        sellConsumeService.updateStatusForPay(userId, consumeIds, transferList);

        // Bill ids are de-duplicated so createByBillId runs once per bill, however many consumes
        // share it.
        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        for (String billId : billIds) {
            timeoutAddConsumeService.createByBillId(userId, billId, transferList);
        }
        // Transfer entries are written once, after every update has succeeded; any earlier throw
        // rolls back the transaction before anything is queued.
        transferCommonService.insertList(transferList, "transfer_add:order_pay");
        return true;
    }

    //pad支付
    public boolean padPay(Operator operator, String data) {
        //接收参数检测
        BillPayV3Request request = checkDataForPadPay(data);
        billService.payV3(operator, request, false);
        return true;
    }

    /**
     * Validates the pad payload and turns it into a BillPayV3Request. Every failure is reported as
     * a ValidationException carrying a message for the client.
     */
    public BillPayV3Request checkDataForPadPay(String data) {
        if (org.springframework.util.StringUtils.isEmpty(data)) {
            throw new ValidationException("data不允许为空");
        }
        Map<String, Object> dataMap;
        try {
            dataMap = (Map<String, Object>) JsonUtil.strToObj(data, HashMap.class);
        } catch (Exception e) {
            throw new ValidationException("data数据不合法");
        }
        if (dataMap.size() == 0) {
            throw new ValidationException("data不允许为空");
        }
        if (!dataMap.containsKey("orderId")) {
            throw new ValidationException("请传递参数[orderId]");
        }
        if (StringUtils.isEmpty((String) dataMap.get("orderId"))) {
            throw new ValidationException("orderId不允许为空");
        }
        if (!dataMap.containsKey("percentage")) {
            throw new ValidationException("请传递参数[percentage]");
        }
        if (dataMap.get("percentage") == null) {
            throw new ValidationException("percentage不允许为空");
        }
        // Only plain digits pass, so negatives, decimals and signs are rejected here; the next
        // check then only catches zero values such as "0" or "00". The accepted range is 1 to 100.
        // A digit string beyond int range makes parseInt throw NumberFormatException.
        boolean isNum = String.valueOf(dataMap.get("percentage")).matches("[0-9]+");
        if (!isNum) {
            throw new ValidationException("手动优惠折扣率必须是整数");
        }
        int percentage = Integer.parseInt(String.valueOf(dataMap.get("percentage")));
        if (percentage <= 0) {
            throw new ValidationException("手动优惠折扣率不允许小于0");
        }
        if (percentage > 100) {
            throw new ValidationException("手动优惠折扣率不允许大于100");
        }
        if (!dataMap.containsKey("discountAmount")) {
            throw new ValidationException("请传递参数[discountAmount]");
        }
        String discountAmount = (String) dataMap.get("discountAmount");
        if (StringUtils.isEmpty(discountAmount)) {
            throw new ValidationException("手动优惠金额不允许为空");
        }
        commonService.verifyPrice(discountAmount, "手动优惠金额不合法");
        if (Double.parseDouble(discountAmount) < 0) {
            throw new ValidationException("手动优惠金额不允许小于0");
        }
        if (!dataMap.containsKey("payTypeList")) {
            throw new ValidationException("请传递参数[payTypeList]");
        }
        List<Map<String, Object>> payTypeListMap;
        try {
            // The value is written back to JSON and re-read as a list of maps; anything that does
            // not parse as an array is reported as missing pay types. An empty array passes and
            // yields no pay items.
            payTypeListMap = (List<Map<String, Object>>) JsonUtil.strToObj(JsonUtil.objToStr(dataMap.get("payTypeList")), ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("支付方式不允许为空");
        }
        List<Map<String, Object>> payTypeList = new ArrayList<>();
        for (Map<String, Object> map : payTypeListMap) {
            if (!map.containsKey("id")) {
                throw new ValidationException("请传递参数[id]");
            }
            if (!map.containsKey("payment_id")) {
                throw new ValidationException("请传递参数[payment_id]");
            }
            if (!map.containsKey("money")) {
                throw new ValidationException("请传递参数[money]");
            }
            if (!map.containsKey("card_id")) {
                throw new ValidationException("请传递参数[card_id]");
            }
            if (!map.containsKey("deduct_data")) {
                throw new ValidationException("请传递参数[deduct_data]");
            }
            // Each pay item is rebuilt from the five required keys only, so extra client fields
            // are dropped and change_money and remark are always fixed.
            Map<String, Object> payItem = new HashMap<>();
            payItem.put("id", map.get("id"));
            payItem.put("money", map.get("money"));
            payItem.put("payment_id", map.get("payment_id"));
            payItem.put("card_id", map.get("card_id"));
            payItem.put("deduct_data", map.get("deduct_data"));
            payItem.put("change_money", "0");
            payItem.put("remark", "");
            payTypeList.add(payItem);
        }
        // frontDiscountKey is empty, so payV3 takes the manual percentage and discountAmount
        // branch. Small change and surcharge are forced to zero. A top-level card_id is optional,
        // defaults to 0 and, when present, must be a numeric string.
        return BillPayV3Request.builder().orderId((String) dataMap.get("orderId")).remark("").frontDiscountKey("").payTypeList(JsonUtil.objToStr(payTypeList)).cardId(Long.valueOf((String) dataMap.getOrDefault("card_id", "0"))).smallChange("0").surcharge("0").percentage(String.valueOf(percentage)).discountAmount(discountAmount).build();
    }

    /**
     * Relays the pad card payment to the cloud endpoint and returns its data. A null result or an
     * unsuccessful result is turned into an exception.
     */
    public Object padCardPayMoneyV2(Operator operator, OrderPadCardPayMoneyV2Request request) {
        Map<String, Object> dataMap;
        try {
            dataMap = (Map<String, Object>) JsonUtil.strToObj(request.getData(), HashMap.class);
        } catch (Exception e) {
            throw new ValidationException("data数据不合法");
        }
        if (!dataMap.containsKey("orderId")) {
            throw new ValidationException("请传递参数[orderId]");
        }
        if (!dataMap.containsKey("payTypeList")) {
            throw new ValidationException("请传递参数[payTypeList]");
        }
        if (!dataMap.containsKey("percentage")) {
            throw new ValidationException("请传递参数[percentage]");
        }
        if (!dataMap.containsKey("discountAmount")) {
            throw new ValidationException("请传递参数[discountAmount]");
        }
        // 做处理 然后请求云端
        BillPayV3Request billPayV3Request = BillPayV3Request.builder().orderId((String) dataMap.get("orderId")).payTypeList(JsonUtil.objToStr(dataMap.get("payTypeList"))).percentage(String.valueOf(dataMap.get("percentage"))).discountAmount(String.valueOf(dataMap.get("discountAmount"))).cardId(0L).surcharge("0.00").remark("").frontDiscountKey("").smallChange("0.00").build();
        Map<String, Object> data = handleOrderPayDataForCloud(operator.getUserId(), billPayV3Request);
        data.put("payFrom", "PAD");
        HashMap<String, Object> infoData = new HashMap<>();
        infoData.put("employeeId", operator.getEmployeeId());
        infoData.put("cardId", request.getCardId());
        infoData.put("deductData", request.getDeductData());
        infoData.put("data", JsonUtil.objToStr(data));
        String url = "/transfer/pay/card-pay-money";
        JsonResult result;
        try {
            result = orderPayByCloud(url, infoData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        if (result == null) {
            throw new RuntimeException("获取会员卡支付金额失败:" + url);
        }
        if (!result.isSuccess()) {
            throw new BusinessException(result.getCode(), result.getMessage());
        }
        return result.getData();
    }

    public boolean padPayV2(Operator operator, String data) {
        //接收参数检测
        BillPayV3Request request = checkDataForPadPay(data);
        return billService.orderPay(operator, request, "PAD");
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean payV3(Operator operator, BillPayV3Request request, boolean canPayType) {
        orderService.checkOrderCloudPayIng(operator.getUserId(), request.getOrderId());
        Order order = orderMapper.findOneById(operator.getUserId(), request.getOrderId());
        if (order == null) {
            throw new DataNotExistException("订单不存在");
        }
        Map<String, Object> orderTransferMap = new HashMap<>();
        orderTransferMap.put("userId", operator.getUserId());
        orderTransferMap.put("type", "order:update");

        // The condition is serialized from the order as loaded, before any setter below changes
        // it.
        orderTransferMap.put("conditionData", JsonUtil.objToStr(order));

        // Only an order with status 10 and payment status 10 is payable. Payment status becomes 20
        // below, so paying the same order twice fails here.
        if (order.getStatus() != 10) {
            throw new RuntimeException("该订单不是正常状态,不允许操作");
        }
        if (order.getPaymentStatus() != 10) {
            throw new RuntimeException("该订单不是未支付状态,不允许操作");
        }
        // The same epoch-second value stamps finish_at and updated_at on the order and on every
        // consume.
        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();
        // Consume updates collected here, including those made inside getOrderMoneyInner, are
        // appended only after the order's own entry, so the queue holds the order-number entries,
        // then the order update, then the consume updates.
        List<Map<String, Object>> transferListAfter = new ArrayList<>();
        BillPayV3Inner billPayV3Inner = BillPayV3Inner.builder().cardId(request.getCardId()).frontDiscountKey(request.getFrontDiscountKey()).memberId(order.getMemberId()).needConsumeOriginal(true).needUpdateDataBase(true).payTypeList(request.getPayTypeList()).canPayType(canPayType).smallChange(request.getSmallChange()).transferList(transferListAfter).surcharge(request.getSurcharge()).remark(request.getRemark()).build();
        //判断前台折扣
        if (!StringUtils.isEmpty(request.getFrontDiscountKey())) {
            Map<String, Object> discountMap = frontDiscountService.getDiscountTag(operator.getUserId(), request.getFrontDiscountKey());
            if (discountMap.size() == 0) {
                throw new RuntimeException("该优惠不存在");
            }
            billPayV3Inner.setDiscountAmount((String) discountMap.get("money"));
            billPayV3Inner.setPercentage(String.valueOf(discountMap.get("percentage")));
            if (!discountMap.get("order_id").equals(order.getId())) {
                throw new RuntimeException("订单不能使用该优惠");
            }
        } else {
            billPayV3Inner.setDiscountAmount(request.getDiscountAmount());
            billPayV3Inner.setPercentage(request.getPercentage());
        }
        Map<String, Object> getOrderMoneyInnerResMap = getOrderMoneyInner(operator, billPayV3Inner, order);
        List<Consume> consumeList = (List<Consume>) getOrderMoneyInnerResMap.get("consumeList");
        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        String date = DateUtil.today();
        String orderNumber = createOrderNumber(operator.getUserId(), transferList, date, now);
        // 处理赠送单费用 start
        List<OrderFreeConsume> orderFreeConsumeList = orderFreeConsumeMapper.findListByOrderId(order.getUserId(), order.getId());
        String orderDiscountMoney = order.getDiscount();
        Map<String, String> consumeFreeMoneyMap = new HashMap<>();
        for (OrderFreeConsume orderFreeConsume : orderFreeConsumeList) {
            // The free item's value is price × quantity truncated, never rounded up, to two
            // places; for example 3.333 × 3 = 9.999 gives 9.99. The value is added to both the
            // order discount and that consume's discount_money.
            String tempDiscountMoney = new BigDecimal(orderFreeConsume.getPrice()).multiply(new BigDecimal(orderFreeConsume.getQuantity())).setScale(2, RoundingMode.DOWN).toString();
            consumeFreeMoneyMap.put(orderFreeConsume.getConsumeId(), tempDiscountMoney);
            orderDiscountMoney = new BigDecimal(orderDiscountMoney).add(new BigDecimal(tempDiscountMoney)).setScale(2, RoundingMode.DOWN).toString();
        }
        order.setDiscount(orderDiscountMoney);
        for (Consume consume : consumeList) {
            if (!consumeFreeMoneyMap.containsKey(consume.getId())) {
                continue;
            }
            consume.setDiscountMoney(new BigDecimal(consume.getDiscountMoney()).add(new BigDecimal(consumeFreeMoneyMap.get(consume.getId()))).toString());
        }
        // 处理赠送单费用 end
        Map<String, Consume> consumeOriginalMap = (Map<String, Consume>) getOrderMoneyInnerResMap.get("consumeOriginalMap");
        for (Consume consume : consumeList) {
            Consume consumeOriginal = consumeOriginalMap.get(consume.getId());
            // 添加设置transferList事务操作 start
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", consume.getUserId());
            transferMap.put("type", "consume:update");

            transferMap.put("conditionData", JsonUtil.objToStr(consumeOriginal));
            consume.setPay(20);
            consume.setFinishAt(now);
            consume.setUpdatedAt(now);
            // Quantity is restored from the stored row, so the transfer data carries the persisted
            // quantity rather than any value set while computing the money.
            consume.setQuantity(consumeOriginal.getQuantity());

            transferMap.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("pay", consume.getPay());
                    put("finish_at", consume.getFinishAt());
                    put("updated_at", consume.getUpdatedAt());
                    put("discount_money", consume.getDiscountMoney());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferListAfter.add(transferMap);
            // 处理transferList事务操作 end
            int res = consumeMapper.payYesById(consume.getDiscountMoney(), now, now, consume.getId());
            if (res == 0) {
                throw new RuntimeException("操作失败");
            }
        }
        order.setPaymentStatus(20);
        order.setNumber(orderNumber);
        order.setFinishAt(now);
        order.setUpdatedAt(now);

        // Must run before the order is serialized below, since split_bill is one of the modified
        // fields sent.
        orderUpdateSplitBill(order, consumeList);

        orderTransferMap.put("data", JsonUtil.objToStr(order));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("small_change", order.getSmallChange());
                put("surcharge_fee", order.getSurchargeFee());
                put("remark", order.getRemark());
                put("number", order.getNumber());
                put("total_fee", order.getTotalFee());
                put("member_id", order.getMemberId());
                put("card_id", order.getCardId());
                put("percentage", order.getPercentage());
                put("split_bill", order.getSplitBill());
                put("payment_status", order.getPaymentStatus());
                put("updated_at", order.getUpdatedAt());
                put("discount", order.getDiscount());
                put("finish_at", order.getFinishAt());
            }
        };
        orderTransferMap.put("modifyData", JsonUtil.objToStr(modifyData));

        transferList.add(orderTransferMap);

        int orderRes = orderMapper.updateByIdForPay(order);
        if (orderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        transferList.addAll(transferListAfter);
        List<OrderConsume> orderConsumeList = (List<OrderConsume>) getOrderMoneyInnerResMap.get("orderConsumeList");
        // Consumes with is_prepay 10 are prepaid. Their bills are recorded through
        // prepayBillService instead of going through payAfter.
        List<String> prepayConsumeIds = orderConsumeList.stream().filter(item -> item.getIsPrepay() == 10).map(OrderConsume::getConsumeId).distinct().collect(Collectors.toList());
        List<String> prepayBillIds = consumeList.stream().filter(item -> prepayConsumeIds.contains(item.getId())).map(Consume::getBillId).distinct().collect(Collectors.toList());
        prepayBillService.insertList(operator.getUserId(), prepayBillIds, now, transferList);

        // payAfter is skipped only when every consume in the order is prepaid; both lists hold
        // distinct ids, so the sizes can be compared.
        if (prepayConsumeIds.size() != consumeIds.size()) {
            payAfter(operator, consumeList, prepayConsumeIds, null, false, transferList);
        }
        employeeDateConfirmService.cancel(operator.getUserId(), consumeList, transferList);
        // 取消前台优惠
        frontDiscountService.deleteDiscount(operator.getUserId(), request.getFrontDiscountKey(), transferList);
        // 更新产品售卖状态
        sellConsumeService.updateStatusForPay(operator.getUserId(), consumeIds, transferList);

        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        for (String billId : billIds) {
            timeoutAddConsumeService.createByBillId(operator.getUserId(), billId, transferList);
        }
        transferCommonService.insertList(transferList, "order:pay");
        return true;
    }
}
