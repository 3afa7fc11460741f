package cn.ku52.taishan.finance.service;

import cn.hutool.core.bean.BeanUtil;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.BusinessException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.OrderCheckCouponRequest;
import cn.ku52.taishan.finance.dto.OrderWriteCodeRequest;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderExecution;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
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
    EmployeeDateConfirmService employeeDateConfirmService;
    @Autowired
    CommonService commonService;
    @Resource
    OrderMapper orderMapper;
    @Autowired
    FrontDiscountService frontDiscountService;
    @Autowired
    BillService billService;
    @Autowired
    OrderExecutionService orderExecutionService;

    /**
     * Applies a successful cloud payment result locally. rollbackFor = Exception makes checked
     * exceptions roll back too, so every update below and the final transfer insert commit
     * together or not at all.
     */
    @Transactional(rollbackFor = Exception.class)
    public void orderPayByCloudAfter(Operator operator, BillPayV3Request request, List<Map<String, Object>> resList) {
        if (resList == null || resList.size() == 0) {
            throw new RuntimeException("data数据不允许为空,操作失败");
        }
        // Groups the payload entries by their "type" value; a missing type becomes the string
        // "null". Apart from consume_update, only the first entry of each type is used.
        Map<String, List<Map<String, Object>>> resMap = resList.stream().collect(Collectors.groupingBy(item -> String.valueOf(item.get("type"))));
        List<Map<String, Object>> transferList = new ArrayList<>();
        // These six types are required. prepay_bill and employee_date_confirm are optional.
        if (!resMap.containsKey("order_serial_number")) {
            throw new RuntimeException("[支付] 订单流水号数据不存在");
        }
        if (!resMap.containsKey("order_update")) {
            throw new RuntimeException("订单数据不存在");
        }
        if (!resMap.containsKey("consume_update")) {
            throw new RuntimeException("消费数据不存在");
        }
        if (!resMap.containsKey("out_consume")) {
            throw new RuntimeException("离场消费数据不存在");
        }
        if (!resMap.containsKey("sell_consume")) {
            throw new RuntimeException("营销消费数据不存在");
        }
        if (!resMap.containsKey("timeout")) {
            throw new RuntimeException("账单数据不存在");
        }

        List<Map<String, Object>> orderSerialNumberList = resMap.get("order_serial_number");
        Map<String, Object> orderSerialNumber = orderSerialNumberList.get(0);
        Map<String, Object> orderSerialNumberData = (Map<String, Object>) orderSerialNumber.get("data");
        String actionTimeStr = String.valueOf(orderSerialNumber.get("action_time"));
        // action_time must be in the form yyyy-MM-dd HH:mm:ss.
        long actionTime = commonService.dateToLong("yyyy-MM-dd HH:mm:ss", actionTimeStr);

        //1.order_serial_number
        String orderNumber = createOrderNumber(operator.getUserId(), transferList, String.valueOf(orderSerialNumberData.get("date")), actionTime);

        //2.consume_update
        List<Consume> consumes = new ArrayList<>();
        // Column names are read once, and each consume update is cut down to them before writing.
        List<String> consumeColumnNameList = this.consumeMapper.findColumnName();
        List<Map<String, Object>> consumeList = resMap.get("consume_update");
        List<String> consumeIds = consumeList.stream().map((objectMap) -> {
            Map<String, Object> consumeMap = (Map<String, Object>) objectMap.get("data");
            return String.valueOf(consumeMap.get("consume_id"));
        }).distinct().collect(Collectors.toList());
        Map<String, Consume> consumeListMap = this.consumeMapper.findListByIds(operator.getUserId(), consumeIds).stream().collect(Collectors.toMap(Consume::getId, Function.identity()));
        for (Map<String, Object> objectMap : consumeList) {
            Map<String, Object> consumeMap = (Map<String, Object>) objectMap.get("data");
            Map<String, Object> consumeUpdateData = (Map<String, Object>) consumeMap.get("update_data");
            String consumeId = String.valueOf(consumeMap.get("consume_id"));
            // A consume id from the payload that is not found for this user aborts the whole
            // payment.
            if (!consumeListMap.containsKey(consumeId)) {
                throw new RuntimeException("消费数据不存在");
            }
            Consume consumeOriginal = consumeListMap.get(consumeId);

            //transferList:BEGIN
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consumeOriginal));

            // Overlays the cloud's update_data on the stored consume, with the update winning on
            // shared keys, giving the new state for the transfer record and the split-bill check.
            Map<String, Object> tempConsumeMap = BeanUtil.beanToMap(consumeOriginal, true, false);
            tempConsumeMap.putAll(consumeUpdateData);
            Consume consumeNew = BeanUtil.toBean(tempConsumeMap, Consume.class);

            // modifyData is serialized here, before the column filter further down, so the
            // transfer record keeps every key the cloud sent, including those that are not consume
            // columns.
            transferMap.put("data", JsonUtil.objToStr(consumeNew));
            transferMap.put("modifyData", JsonUtil.objToStr(consumeUpdateData));
            transferList.add(transferMap);
            //transferList:END

            consumeUpdateData.entrySet().removeIf((entry) -> !consumeColumnNameList.contains(entry.getKey()));
            // Zero rows updated means the row was not matched; throwing rolls back everything so
            // far.
            int res = this.consumeMapper.updateByIdForCloud(consumeId, consumeUpdateData);
            if (res == 0) {
                throw new RuntimeException("操作失败");
            }
            consumes.add(consumeNew);
        }

        //3.order_update
        Map<String, Object> orderMap = resMap.get("order_update").get(0);
        Map<String, Object> dataMapByOrderMap = (Map<String, Object>) orderMap.get("data");
        Map<String, Object> orderMapData = (Map<String, Object>) dataMapByOrderMap.get("update_data");
        // The order is loaded by the request's orderId, not by any id in the payload.
        Order order = this.orderMapper.findOneById(operator.getUserId(), request.getOrderId());
        if (null == order) {
            throw new RuntimeException("订单数据不存在");
        }
        // The locally generated order number always replaces any number from the cloud.
        orderMapData.put("number", orderNumber);

        //transferList:BEGIN
        Map<String, Object> orderTransferMap = new HashMap<>();
        orderTransferMap.put("userId", operator.getUserId());
        orderTransferMap.put("type", "order:update");
        // conditionData is captured before orderUpdateSplitBill runs, so it holds the order as it
        // was before this payment.
        orderTransferMap.put("conditionData", JsonUtil.objToStr(order));

        int splitBillOld = order.getSplitBill();
        orderUpdateSplitBill(order, consumes);
        // split_bill is written only when orderUpdateSplitBill changed it.
        if (order.getSplitBill() != splitBillOld) {
            orderMapData.put("split_bill", order.getSplitBill());
        }

        // JSON round trip merging the update over the current order, with the update winning on
        // shared keys.
        Map<String, Object> tempOrderMap = JsonUtil.strToObj(JsonUtil.objToStr(order), Map.class);
        tempOrderMap.putAll(orderMapData);
        Order orderNew = JsonUtil.strToObj(JsonUtil.objToStr(tempOrderMap), Order.class);

        orderTransferMap.put("data", JsonUtil.objToStr(orderNew));
        // Serialized before any retry filter, so the transfer record keeps the full update even if
        // unknown columns are dropped for the database write.
        orderTransferMap.put("modifyData", JsonUtil.objToStr(orderMapData));
        transferList.add(orderTransferMap);
        //transferList:END

        int orderRes = 0;
        // The first attempt sends every key. Only an "Unknown column" error triggers a retry with
        // the keys cut down to real order columns. Any other error is rethrown.
        try {
            orderRes = this.orderMapper.updateByIdForCloud(order.getId(), orderMapData);
        } catch (Exception e) {
            // retry with only the columns the order table actually has
            if (e.getMessage().contains("Unknown column")) {
                List<String> orderColumnNameList = this.orderMapper.findColumnName();
                orderMapData.entrySet().removeIf((entry) -> !orderColumnNameList.contains(entry.getKey()));
                orderRes = this.orderMapper.updateByIdForCloud(order.getId(), orderMapData);
            } else {
                throw e;
            }
        }

        if (orderRes == 0) {
            throw new RuntimeException("操作失败");
        }

        //4.prepay_bill
        if (resMap.containsKey("prepay_bill")) {
            Map<String, Object> prepayBill = resMap.get("prepay_bill").get(0);
            long prepayBillActionTime = commonService.dateToLong("yyyy-MM-dd HH:mm:ss", String.valueOf(prepayBill.get("action_time")));
            Map<String, Object> prepayBillData = (Map<String, Object>) prepayBill.get("data");
            List<String> preBillIds = (List<String>) prepayBillData.get("pre_bill_ids");
            this.prepayBillService.insertList(operator.getUserId(), preBillIds, prepayBillActionTime, transferList);
        }

        //5.out_consume
        if (resMap.containsKey("out_consume")) {
            Map<String, Object> outConsume = resMap.get("out_consume").get(0);
            Map<String, Object> outConsumeData = (Map<String, Object>) outConsume.get("data");
            List<Map<String, Object>> outConsumeList = (List<Map<String, Object>>) outConsumeData.get("out_consume_list");
            // An empty out_consume_list skips payAfter.
            if (outConsumeList.size() > 0) {
                List<String> consumeIdListAfter = outConsumeList.stream().map((item) -> {
                    return item.get("id").toString();
                }).collect(Collectors.toList());
                List<Consume> consumeListAfter = this.consumeMapper.findListByIds(operator.getUserId(), consumeIdListAfter);
                this.payAfter(operator, consumeListAfter, new ArrayList<>(), null, false, transferList);
            }
        }

        //6.employee_date_confirm
        if (resMap.containsKey("employee_date_confirm")) {
            Map<String, Object> employeeDateConfirm = resMap.get("employee_date_confirm").get(0);
            Map<String, Object> employeeDateConfirmData = (Map<String, Object>) employeeDateConfirm.get("data");
            String financeDate = String.valueOf(employeeDateConfirmData.get("finance_date"));
            List<Object> employeeIds = (List<Object>) employeeDateConfirmData.get("employee_ids_for_date_confirm");
            this.employeeDateConfirmService.cancelByEmployeeIds(operator.getUserId(), financeDate, employeeIds.stream().map((item) -> {
                return commonService.objectToLong(item);
            }).collect(Collectors.toList()), transferList);
        }

        //7.front discount and sell_consume
        frontDiscountService.deleteDiscount(operator.getUserId(), request.getFrontDiscountKey(), transferList);

        Map<String, Object> sellConsume = resMap.get("sell_consume").get(0);
        Map<String, Object> sellConsumeData = (Map<String, Object>) sellConsume.get("data");
        List<String> consumeIdsBySellConsume = (List<String>) sellConsumeData.get("consume_ids");
        this.sellConsumeService.updateStatusForPay(operator.getUserId(), consumeIdsBySellConsume, transferList);

        //8.orderTimeout
        Map<String, Object> timeout = resMap.get("timeout").get(0);
        Map<String, Object> timeoutData = (Map<String, Object>) timeout.get("data");
        Map<String, Object> consumeIdsByBill = (Map<String, Object>) timeoutData.get("consume_ids_by_bill");
        // Only the bill ids are used; the consume id lists under each key are ignored.
        for (String billId : consumeIdsByBill.keySet()) {
            this.timeoutAddConsumeService.createByBillId(operator.getUserId(), billId, transferList);
        }

        //transferList:BEGIN
        this.transferCommonService.insertList(transferList, "pay_module:pay");
        //transferList:END

        return;
    }

    /**
     * Checks a coupon against the cloud using the same order data as a payment. smallChange and
     * frontDiscountKey are fixed, and nothing is written locally. A null result and a failed
     * result both throw; a failed result keeps the remote code and message.
     */
    public Object orderCheckCoupon(Operator operator, OrderCheckCouponRequest request) {
        BillPayV3Request billPayV3Request = BillPayV3Request.builder()
                .orderId(request.getOrderId())
                .payTypeList(request.getPayTypeList())
                .cardId(request.getCardId())
                .percentage(request.getPercentage())
                .discountAmount(request.getDiscountAmount())
                .surcharge(request.getSurcharge())
                .remark(request.getRemark())
                .smallChange("0.00")
                .frontDiscountKey("")
                .build();
        Map<String, Object> data = this.handleOrderPayDataForCloud(operator.getUserId(), billPayV3Request);
        HashMap<String, Object> infoData = new HashMap<>();
        infoData.put("data", JsonUtil.objToStr(data));
        infoData.put("employeeId", operator.getEmployeeId());
        infoData.put("couponId", request.getCouponId());
        infoData.put("payTypeId", request.getPayTypeId());
        String url = "/transfer/pay/check-coupon";
        JsonResult result;
        try {
            result = this.orderPayByCloud(url, infoData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        if (result == null) {
            throw new RuntimeException("验证卡券失败:" + url);
        }
        if (result.isSuccess() == false) {
            throw new BusinessException(result.getCode(), result.getMessage());
        }
        return result.getData();
    }

    /**
     * Like orderCheckCoupon, but also sends the consume code and quantity to write off the coupon
     * in the cloud.
     */
    public Object orderWriteCode(Operator operator, OrderWriteCodeRequest request) {
        BillPayV3Request billPayV3Request = BillPayV3Request.builder()
                .orderId(request.getOrderId())
                .payTypeList(request.getPayTypeList())
                .cardId(request.getCardId())
                .percentage(request.getPercentage())
                .discountAmount(request.getDiscountAmount())
                .surcharge(request.getSurcharge())
                .remark(request.getRemark())
                .smallChange("0.00")
                .frontDiscountKey("")
                .build();
        Map<String, Object> data = this.handleOrderPayDataForCloud(operator.getUserId(), billPayV3Request);
        HashMap<String, Object> infoData = new HashMap<>();
        infoData.put("data", JsonUtil.objToStr(data));
        infoData.put("employeeId", operator.getEmployeeId());
        infoData.put("couponId", request.getCouponId());
        infoData.put("payTypeId", request.getPayTypeId());
        infoData.put("consumeCode", request.getConsumeCode());
        infoData.put("quantity", request.getQuantity());
        String url = "/transfer/pay/write-code";
        JsonResult result;
        try {
            result = this.orderPayByCloud(url, infoData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        if (result == null) {
            throw new RuntimeException("核销卡券失败:" + url);
        }
        if (result.isSuccess() == false) {
            throw new BusinessException(result.getCode(), result.getMessage());
        }
        return result.getData();
    }

    /**
     * Routes the payment. Orders whose pay types do not need the cloud go to payV3; the rest are
     * sent to the cloud and then applied locally.
     */
    public boolean orderPay(Operator operator, BillPayV3Request request, String payFrom) {
        boolean cloudPay = this.checkOrderToCloud(operator.getUserId(), request.getPayTypeList());
        if (cloudPay == false) {
            // The pay type check is switched off only for payments from "PAD".
            boolean canPayType = ("PAD".equals(payFrom)) ? false : true;
            return this.billService.payV3(operator, request, canPayType);
        } else {
            Map<String, Object> data = this.handleOrderPayDataForCloud(operator.getUserId(), request);
            data.put("payFrom", payFrom);
            HashMap<String, Object> infoData = new HashMap<>();
            infoData.put("data", JsonUtil.objToStr(data));
            infoData.put("employeeId", operator.getEmployeeId());

            // The execution row per order makes the cloud call replayable. Status 20 is written
            // only after a cloud success and before the local apply, so a retry after a local
            // failure replays the stored result instead of paying again. Status 30 marks a failed
            // cloud call.
            OrderExecution orderExecution = this.orderExecutionService.insertForPay(operator.getUserId(), request.getOrderId());
            // status 20: the cloud pay already succeeded, replay the stored result
            if (orderExecution.getStatus() == 20) {
                // The stored data is the JSON array that was saved from the earlier successful
                // cloud result.
                List<Map<String, Object>> resList = Arrays.asList(JsonUtil.strToObj(orderExecution.getData(), HashMap[].class));
                this.billService.orderPayByCloudAfter(operator, request, resList);
                return true;
            }

            String url = "/transfer/pay/order-pay";
            JsonResult result;
            try {
                result = this.orderPayByCloud(url, infoData);
            } catch (Exception e) {
                this.orderExecutionService.update(operator.getUserId(), orderExecution.getId(), e.getMessage(), 30);
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            if (result == null) {
                this.orderExecutionService.update(operator.getUserId(), orderExecution.getId(), null, 30);
                throw new RuntimeException("支付API错误:" + url);
            }
            if (result.isSuccess() == false) {
                this.orderExecutionService.update(operator.getUserId(), orderExecution.getId(), JsonUtil.objToStr(result), 30);
                throw new RuntimeException("[NEW]" + result.getMessage());
            }

            // The result is stored before it is applied, so the replay branch above sees exactly
            // this list.
            List<Map<String, Object>> resList = (List<Map<String, Object>>) result.getData();
            this.orderExecutionService.update(operator.getUserId(), orderExecution.getId(), JsonUtil.objToStr(resList), 20);
            this.billService.orderPayByCloudAfter(operator, request, resList);

            return true;
        }
    }
}
