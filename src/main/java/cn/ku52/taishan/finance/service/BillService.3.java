package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.OrderRequest;
import cn.ku52.taishan.finance.dto.inner.BillPayV3Inner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderFreeConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.OrderFreeConsume;
import cn.ku52.taishan.finance.model.Payment;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillService {

    @Resource
    BillMapper billMapper;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Autowired
    OrderService orderService;

    @Autowired
    CommonService commonService;

    @Resource
    OrderConsumeMapper orderConsumeMapper;

    @Resource
    OrderFreeConsumeMapper orderFreeConsumeMapper;

    /**
     *
     * @param operator USER
     * @param request inner
     * @param order order
     * @return order resMap
     */
    private Map<String, Object> getOrderMoneyInner(Operator operator, BillPayV3Inner request, Order order) {
        List<Map<String, Object>> tempPayTypeList;
        try {
            tempPayTypeList = (List) JsonUtil.strToObj(request.getPayTypeList(), ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("支付数据不合法");
        }
        // An empty list is rejected only when payment types are expected; otherwise it passes and
        // the amount check below is skipped.
        if (request.getCanPayType() && tempPayTypeList.size() == 0){
            throw new ValidationException("支付数据不允许为空");
        }
        // Payments are handled before the consume checks, so a later exception in this method
        // comes after this call.
        List<Payment> paymentList = payV3CheckPayTypeAndInsert(operator, order.getId(), tempPayTypeList, request.getTransferList(), request.getNeedUpdateDataBase());

        //查询关联消费单关系
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(operator.getUserId(), order.getId());
        List<String> consumeIds = orderConsumeList.stream().map(OrderConsume::getConsumeId).distinct().collect(Collectors.toList());
        // An order with no linked consumes cannot be settled.
        if (consumeIds.size() == 0) {
            throw new RuntimeException("该订单下没有消费单数据,不允许操作");
        }
        //查询消费单数据
        List<Consume> consumeListData = consumeMapper.findListByIdsAndStatusAndPay(operator.getUserId(), 10, 30, consumeIds);
        // The ids are distinct, so any consume the query filters out (status 10/30 or pay state)
        // makes the counts differ and aborts the whole order.
        if (consumeListData.size() != consumeIds.size()) {
            throw new RuntimeException("获取消费单数据失败");
        }

        // Every discount is zeroed before the originals are cached and the reductions are applied,
        // so each call recomputes the discount from scratch instead of stacking it on a stored
        // one.
        consumeListData.forEach(consume -> consume.setDiscountMoney("0.00"));

        //缓存消费单原始数据
        Map<String, Object> resMap = new HashMap<>();
        if (request.getNeedConsumeOriginal()) {
            // The JSON round trip makes independent copies, so the quantity and discount changes
            // made further down do not leak into the cached originals.
            Map<String, Consume> consumeOriginalMap = consumeListData.stream().map(item -> (Consume) JsonUtil.strToObj(JsonUtil.objToStr(item), Consume.class)).collect(Collectors.toMap(Consume::getId, Function.identity()));
            resMap.put("consumeOriginalMap", consumeOriginalMap);
        }
        //应用减免数据
        consumeAfterFree(operator.getUserId(), order.getId(), consumeListData);

        String discountMoney = "0.00";
        // Both keys are always put, even when a value is null, so the size check below always
        // passes and the discount step always runs.
        Map<String, String> discountMap = new HashMap<String, String>() {{
            put("money", request.getDiscountAmount());
            put("percentage", request.getPercentage());
        }};
        // The percentage must be an integer string; "85.5" or null throws NumberFormatException
        // before any discount is applied.
        int percentageEnd = Integer.parseInt(request.getPercentage());
        if (discountMap.size() > 0) {
            //检查类型是否存在和数据
            List<Consume> consumes = payV3CheckDiscount(operator.getUserId(), consumeListData);
            //设置折扣和应用
            discountMoney = payV3SetDiscount(consumes, discountMap);
            RoundingMode roundRule = orderService.getDictionaryRoundingRule(operator.getUserId());
            // The discount is rounded to whole units with the tenant's rule, e.g. 12.50 becomes 13
            // under HALF_UP and 12 under DOWN.
            discountMoney = new BigDecimal(discountMoney).setScale(0, roundRule).toString();
        }
        // These setters change the caller's Order in place; the total below is derived from the
        // fee already on it.
        order.setSmallChange(request.getSmallChange());
        order.setSurchargeFee(request.getSurcharge());
        order.setRemark(request.getRemark());
        order.setCardId(request.getCardId());
        order.setMemberId(request.getMemberId());
        //设置支付状态
        order.setPaymentStatus(20);
        //减免金额
        order.setDiscount(discountMoney);
        //折扣为手动折扣 => 修改成百分比
        order.setPercentage(percentageEnd);

        //再次核算总金额 重新设置总金额 总金额= 折扣前总金额 + 本次调整金额 - 折扣总金额 - 抹零
        order.setTotalFee(new BigDecimal(order.getTotalFee())
                .add(new BigDecimal(request.getSurcharge()))
                .subtract(new BigDecimal(order.getDiscount()))
                .subtract(new BigDecimal(order.getSmallChange()))
                .toString());

        //核对支付金额与订单金额
        if (request.getCanPayType()) {
            // The sum starts from "0" and is truncated to two decimals after every addition, so
            // "50.005" counts as 50.00.
            String payMoney = paymentList.stream().map(Payment::getMoney).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());
            //double 可以根据浮点数转成string时自动转成科学计数法,特别注意这一点
            if (Double.parseDouble(payMoney) != Double.parseDouble(order.getTotalFee())) {
                throw new RuntimeException("支付金额与订单金额不相等:" + "pay:" + payMoney + ":order:" + order.getTotalFee());
            }
        }

        resMap.put("orderConsumeList", orderConsumeList);
        resMap.put("consumeList", consumeListData);

        return resMap;
    }

    /**
     * Reduces consume quantities in place by the order's free records; consumes without a record
     * keep their quantity.
     */
    private void consumeAfterFree(long userId, String orderId, List<Consume> consumeList) {
        if (consumeList == null || consumeList.size() == 0) {
            return;
        }
        // Each consume may have at most one free record per order; a second record throws instead
        // of being merged.
        Map<String, OrderFreeConsume> orderFreeConsumeMap = orderFreeConsumeMapper.findListByOrderId(userId, orderId).stream().collect(Collectors.toMap(OrderFreeConsume::getConsumeId, Function.identity(), (f1, f2) -> {
            throw new RuntimeException("该订单下,同一个消费单,存在多个减免数据,请核对数据");
        }));
        if (orderFreeConsumeMap.size() == 0) {
            return;
        }
        for (Consume consume : consumeList) {
            if (!orderFreeConsumeMap.containsKey(consume.getId())) {
                continue;
            }
            String quantity = orderFreeConsumeMap.get(consume.getId()).getQuantity();
            // A zero free quantity leaves the consume unchanged.
            if (Double.parseDouble(quantity) == 0) {
                continue;
            }
            // The result is truncated to one decimal, e.g. 2.0 - 0.5 = 1.5.
            String quantityEnd = new BigDecimal(consume.getQuantity()).subtract(new BigDecimal(quantity)).setScale(1, RoundingMode.DOWN).toString();
            // Freeing more than the consumed quantity is rejected; freeing all of it leaves a zero
            // quantity.
            if (Double.parseDouble(quantityEnd) < 0) {
                throw new RuntimeException("消费数据减免有误，最多是数量全减免，不可减免至负数");
            }
            if (Double.parseDouble(quantityEnd) == 0) {
                consume.setQuantity("0.0");
                continue;
            }
            consume.setQuantity(quantityEnd);
        }
    }

    public OrderRequest checkDataForPadInfo(String data) {
        if (org.springframework.util.StringUtils.isEmpty(data)) {
            throw new ValidationException("data不允许为空");
        }
        Map<String, Object> dataMap;
        try {
            // Copied into a HashMap so the parsed result can be read and checked as a plain map.
            dataMap = new HashMap<>((Map) JsonUtil.strToObj(data, HashMap.class));
        } catch (Exception e) {
            throw new ValidationException("data不合法");
        }
        if (dataMap.size() == 0) {
            throw new ValidationException("data不允许为空");
        }
        OrderRequest request = OrderRequest.builder().build();
        // Only the presence of each key is checked; a null value passes, and a value that is not a
        // JSON string fails the String cast.
        if (!dataMap.containsKey("orderId")) {
            throw new ValidationException("请传递参数订单ID[orderId]");
        }
        request.setOrderId((String) dataMap.get("orderId"));
        if (!dataMap.containsKey("percentage")) {
            throw new ValidationException("请传递参数手动折扣[percentage]");
        }
        request.setPercentage((String) dataMap.get("percentage"));
        if (!dataMap.containsKey("discountAmount")) {
            throw new ValidationException("请传递参数手动优惠金额[discountAmount]");
        }
        request.setDiscountAmount((String) dataMap.get("discountAmount"));
        List<Map<String, Object>> payTypeMapList;
        if (!dataMap.containsKey("payTypeList")) {
            throw new ValidationException("请传递参数[payTypeList]");
        }
        try {
            // Serialized and parsed again so each entry is read as a map that the loop below can
            // write to.
            payTypeMapList = (List) JsonUtil.strToObj(JsonUtil.objToStr(dataMap.get("payTypeList")), ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("payTypeList不合法", e);
        }
        if (payTypeMapList.size() > 0) {
            payTypeMapList.forEach(payTypeListMap -> {
                // Pad requests always overwrite remark and change_money on every payment entry.
                payTypeListMap.put("remark", "");
                payTypeListMap.put("change_money", "0.00");
            });
        }
        request.setPayTypeList(JsonUtil.objToStr(payTypeMapList));
        // The pad flow never adds a surcharge, so the total is not adjusted upward.
        request.setSurcharge("0.00");
        return request;
    }

    public Map<String, Object> padInfo(Operator operator, String data) {

        OrderRequest request = checkDataForPadInfo(data);

        Map<String, Object> map = getOrderMoney(operator, request);

        Order order = (Order) map.get("orderData");
        List<Map<String, Object>> consumeList = (List<Map<String, Object>>) map.get("consumes");

        List<String> consumeIds = consumeList.stream().map(item -> String.valueOf(item.get("id"))).collect(Collectors.toList());

        Map<String, Object> res = new HashMap<String, Object>() {{
            put("id", order.getId());
            put("total_fee", order.getTotalFee());
            put("project_fee", order.getProjectFee());
            put("service_fee", order.getServiceFee());
            put("room_fee", order.getRoomFee());
            put("tip_fee", order.getTipFee());
            put("surcharge_fee", order.getSurchargeFee());
            put("percentage", String.valueOf(order.getPercentage()));
            put("discount", order.getDiscount());
        }};

        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds);
        Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));

        List<String> billIds = consumeList.stream().map(item -> String.valueOf(item.get("bill_id"))).distinct().collect(Collectors.toList());
        // Bill numbers come from the service bills of the listed consumes; no hand ids means no
        // bill number can be shown.
        List<Long> handIds = billMapper.findServiceByIds(operator.getUserId(), billIds).stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
        if (handIds.size() == 0) {
            throw new RuntimeException("获取账单编号失败");
        }
        Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(operator.getUserId(), handIds, "获取账单编号失败");
        //查询房间
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(operator.getUserId(), consumeList.stream().map(item -> commonService.objectToLong(item.get("room_id"))).collect(Collectors.toList()), "获取房间数据失败");
        //查询技师数据
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

        List<Map<String, Object>> consumeMapList = new ArrayList<>();
        for (Map<String, Object> consumeMapData : consumeList) {
            Map<String, Object> consumeMap = new HashMap<>();

            long roomId = commonService.objectToLong(consumeMapData.get("room_id"));

            String id = String.valueOf(consumeMapData.get("id"));
            String price = String.valueOf(consumeMapData.get("price"));
            String quantity = String.valueOf(consumeMapData.get("quantity"));

            consumeMap.put("id", id);
            consumeMap.put("quantity", quantity);
            consumeMap.put("price", price);
            consumeMap.put("room_id", roomId);
            // Line total is price × quantity truncated to two decimals, e.g. 33.33 × 1.5 = 49.995
            // becomes 49.99.
            consumeMap.put("total_money", new BigDecimal(price).multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.DOWN).toString());
            consumeMap.put("project_name", String.valueOf(consumeMapData.get("project_name")));
            //房间信息
            if (roomId != 0) {
                consumeMap.put("room_info", new HashMap<String, String>() {{
                    // A non-zero room id is expected to be in the fetched room map.
                    put("number", roomDtoMap.get(roomId).getNumber());
                    put("name", roomDtoMap.get(roomId).getName());
                }});
            } else {
                consumeMap.put("room_info", null);
            }
            //技师信息
            if (workMap.containsKey(id)) {
                List<Work> works = workMap.get(id);
                consumeMap.put("work_list", works.stream().map(work -> new HashMap<String, String>() {{
                    put("number", employeeInfoDtoMap.get(work.getEmployeeId()).getNumber());
                    put("name", employeeInfoDtoMap.get(work.getEmployeeId()).getName());
                    // The clock type is shown by its alias name; a type missing from the alias map
                    // gives null.
                    put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(work.getClockType()));
                }}).collect(Collectors.toList()));
            } else {
                // Consumes with no normal work records get an empty list rather than null.
                consumeMap.put("work_list", new ArrayList<>());
            }
            consumeMapList.add(consumeMap);
        }

        res.put("consume_list", consumeMapList);

        // Distinct hand numbers joined with commas, e.g. "A01,A02"; their order follows the map's
        // iteration order and is not fixed.
        res.put("bill_number", handNumberDtoMap.values().stream().map(HandNumberDto::getNumber).distinct().collect(Collectors.joining(",")));

        // The response is wrapped under a single "order" key.
        return new HashMap<String, Object>() {{
            put("order", res);
        }};
    }

    public Map<String, Object> padInfoV2(Operator operator, String data){

        OrderRequest request = checkDataForPadInfo(data);

        // The "PAD" variant returns plain maps, so the fields below are read by key rather than
        // from an Order.
        Map<String, Object> map = getOrderMoneyV2(operator, request,"PAD");

        Map<String, Object> orderMap = (Map<String, Object>) map.get("order");
        List<Map<String, Object>> consumeList = (List<Map<String, Object>>) map.get("consumes");

        List<String> consumeIds = consumeList.stream().map(item -> String.valueOf(item.get("id"))).collect(Collectors.toList());

        Map<String, Object> res = new HashMap<String, Object>() {{
            // The id comes from the request, not from the result map.
            put("id", request.getOrderId());
            put("total_fee", orderMap.get("total_fee"));
            put("project_fee", orderMap.get("project_fee"));
            put("service_fee", orderMap.get("service_fee"));
            put("room_fee", orderMap.get("room_fee"));
            put("tip_fee", orderMap.get("tip_fee"));
            put("surcharge_fee", orderMap.get("surcharge_fee"));
            // The percentage is passed through as returned by the V2 result, not converted with
            // String.valueOf as in padInfo.
            put("percentage", orderMap.get("percentage"));
            put("discount", orderMap.get("discount"));
        }};

        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds);
        Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));

        List<String> billIds = consumeList.stream().map(item -> String.valueOf(item.get("bill_id"))).distinct().collect(Collectors.toList());
        List<Long> handIds = billMapper.findServiceByIds(operator.getUserId(), billIds).stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
        if (handIds.size() == 0) {
            throw new RuntimeException("获取账单编号失败");
        }
        Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(operator.getUserId(), handIds, "获取账单编号失败");
        //查询房间
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(operator.getUserId(), consumeList.stream().map(item -> commonService.objectToLong(item.get("room_id"))).collect(Collectors.toList()), "获取房间数据失败");
        //查询技师数据
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

        List<Map<String, Object>> consumeMapList = new ArrayList<>();
        for (Map<String, Object> consumeMapData : consumeList) {
            Map<String, Object> consumeMap = new HashMap<>();

            long roomId = commonService.objectToLong(consumeMapData.get("room_id"));

            String id = String.valueOf(consumeMapData.get("id"));
            String price = String.valueOf(consumeMapData.get("price"));
            String quantity = String.valueOf(consumeMapData.get("quantity"));

            consumeMap.put("id", id);
            consumeMap.put("quantity", quantity);
            consumeMap.put("price", price);
            consumeMap.put("room_id", roomId);
            consumeMap.put("total_money", new BigDecimal(price).multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.DOWN).toString());
            consumeMap.put("project_name", String.valueOf(consumeMapData.get("project_name")));
            //房间信息
            if (roomId != 0) {
                consumeMap.put("room_info", new HashMap<String, String>() {{
                    put("number", roomDtoMap.get(roomId).getNumber());
                    put("name", roomDtoMap.get(roomId).getName());
                }});
            } else {
                consumeMap.put("room_info", null);
            }
            //技师信息
            if (workMap.containsKey(id)) {
                List<Work> works = workMap.get(id);
                consumeMap.put("work_list", works.stream().map(work -> new HashMap<String, String>() {{
                    put("number", employeeInfoDtoMap.get(work.getEmployeeId()).getNumber());
                    put("name", employeeInfoDtoMap.get(work.getEmployeeId()).getName());
                    put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(work.getClockType()));
                }}).collect(Collectors.toList()));
            } else {
                consumeMap.put("work_list", new ArrayList<>());
            }
            consumeMapList.add(consumeMap);
        }

        res.put("consume_list", consumeMapList);

        // Same comma-joined format as padInfo, so both versions return the bill number the same
        // way.
        res.put("bill_number", handNumberDtoMap.values().stream().map(HandNumberDto::getNumber).distinct().collect(Collectors.joining(",")));

        return new HashMap<String, Object>() {{
            put("order", res);
        }};
    }

}
