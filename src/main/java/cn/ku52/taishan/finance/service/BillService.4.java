package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.PayTypeDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.OrderRequest;
import cn.ku52.taishan.finance.dto.inner.BillPayV3Inner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Batch;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService
{
    
    @Resource
    BillMapper billMapper;
    
    @Autowired
    BatchService batchService;
    
    @Autowired
    GateService gateService;
    
    @Autowired
    TransferCommonService transferCommonService;
    
    @Resource
    ConsumeMapper consumeMapper;
    
    @Resource
    WorkMapper workMapper;
    
    @Resource
    PrepayBillMapper prepayBillMapper;
    
    @Resource
    BasicClient basicClient;
    
    @Autowired
    ConsumeService consumeService;
    
    @Autowired
    OrderService orderService;
    
    @Autowired
    CommonService commonService;
    
    @Resource
    OrderConsumeMapper orderConsumeMapper;
    
    @Resource
    OrderMapper orderMapper;
    
    @Autowired
    RoomCleanService roomCleanService;
    
    public Map<String, Object> getOrderMoney(Operator operator, OrderRequest request)
    {
        
        Order order = orderMapper.findOneById(operator.getUserId(), request.getOrderId());
        if (order == null) {
            throw new DataNotExistException("订单不存在");
        }
        if(order.getStatus() != 10){
            throw new RuntimeException("该订单不是正常状态,不允许操作");
        }
        if(order.getPaymentStatus() != 10){
            throw new RuntimeException("该订单不是未支付状态,不允许操作");
        }

        // The pattern must match the whole string, so signs, decimals, spaces and the empty string
        // are rejected here. "0" passes the pattern but is rejected by the next check, so the
        // accepted range is 1 to 100.
        boolean isNum = request.getPercentage().matches("[0-9]+");
        if (! isNum) {
            throw new ValidationException("手动优惠折扣率必须是整数");
        }
        int percentage = Integer.parseInt(request.getPercentage());
        if (percentage <= 0) {
            throw new ValidationException("手动优惠折扣率不允许小于0");
        }
        if (percentage > 100) {
            throw new ValidationException("手动优惠折扣率不允许大于100");
        }

        // The calculation runs with card ID 0, member ID 0, no transfers and needUpdateDataBase
        // set to false. Only the percentage, discount amount, pay types, surcharge and the order's
        // remark come from the request or order.
        BillPayV3Inner billPayV3Inner = BillPayV3Inner.builder()
                .cardId(0L)
                .frontDiscountKey(null)
                .percentage(request.getPercentage())
                .discountAmount(request.getDiscountAmount())
                .memberId(0)
                .needUpdateDataBase(false)
                .payTypeList(request.getPayTypeList())
                .smallChange("0.00")
                .transferList(new ArrayList<>())
                .surcharge(request.getSurcharge())
                .remark(order.getRemark())
                .build();

        // 获取订单金额
        List<Consume> consumeList = (List<Consume>)getOrderMoneyInner(operator, billPayV3Inner, order).get("consumeList");

        Map<String, Object> resMap = new HashMap<>();

        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("total_fee", order.getTotalFee());
        orderMap.put("surcharge_fee", order.getSurchargeFee());
        orderMap.put("small_change", order.getSmallChange());
        orderMap.put("discount", order.getDiscount());
        orderMap.put("percentage", order.getPercentage());
        orderMap.put("remark", order.getRemark());
        orderMap.put("card_id", order.getCardId());
        orderMap.put("member_id", order.getMemberId());
        orderMap.put("project_fee", order.getProjectFee()); // 项目金额

        resMap.put("order", orderMap);
        resMap.put("orderData", order);
        resMap.put("cardCategoryId", 0);
        resMap.put("limitProjectCardPayList", new ArrayList<>());


        // 消费返回数据
        List<Consume> consumeReturnList = consumeList.stream().filter(item -> Double.parseDouble(item.getQuantity()) > 0).collect(Collectors.toList());

        // 项目
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(
                operator.getUserId(),
                consumeReturnList.stream().map(Consume::getProjectId).collect(Collectors.toList()),
                "获取项目数据失败"
        );

        // 星级展示
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(operator.getUserId(), consumeReturnList.stream().map(Consume::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");

        // Each consume is converted to a map through a JSON round trip so display fields can be
        // added. A star level with no dictionary value is shown as an empty string.
        resMap.put("consumes", consumeReturnList.stream().map(item -> {
            Map<String, Object> consume = JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);
            ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
            consume.put("project_name", projectDto.getName());
            consume.put("project_name2", projectDto.getName());
            consume.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            consume.put("star_level_string", starLevelMap.getOrDefault(item.getStarLevel(), ""));
            return consume;
        }).collect(Collectors.toList()));

        return resMap;
    }

    // 获取订单金额
    public Map<String, Object> getOrderMoneyV2(Operator operator, OrderRequest request, String payFrom)
    {
        // 检测是否推送到云计算
        boolean cloudPay = checkOrderToCloud(operator.getUserId(), request.getPayTypeList());
        // Unless checkOrderToCloud says otherwise, the amount is computed locally by
        // getOrderMoney.
        if (! cloudPay) {
            return getOrderMoney(operator, request);
        }
        // 构造
        BillPayV3Request billPayV3Request = BillPayV3Request.builder()
                .orderId(request.getOrderId())
                .payTypeList(request.getPayTypeList())
                .cardId(request.getCardId())
                .percentage(request.getPercentage())
                .discountAmount(request.getDiscountAmount())
                .surcharge(request.getSurcharge())
                .remark("")
                .frontDiscountKey("")
                .smallChange("0.00")
                .build();
        Map<String, Object> infoData = handleOrderPayDataForCloud(operator.getUserId(), billPayV3Request);
        infoData.put("payFrom", payFrom); // 支付来源
        String url = "/transfer/pay/order-info";
        Map<String, Object> httpParams = new HashMap<>();
        // The remote side receives the payload as one JSON string under "data", with the employee
        // ID beside it.
        httpParams.put("data", JsonUtil.objToStr(infoData)); // 将数据放到data中
        httpParams.put("employeeId", operator.getEmployeeId());
        JsonResult result ;
        try {
            result = orderPayByCloud(url, httpParams); // 调用云计算
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        if (result == null) {
            throw new RuntimeException("计算API错误:" + url);
        }
        if(! result.isSuccess()){
            // The "[NEW]" prefix marks failures that come from the remote calculation path, as
            // opposed to the local one.
            throw new RuntimeException("[NEW]" + result.getMessage());
        }
        return (Map<String, Object>) result.getData();
    }

    /**
     * Returns true when any requested pay type is missing from the normal list, or when any has a
     * tag other than 0 or 1. An empty pay type list returns false and stays local.
     */
    private boolean checkOrderToCloud(Long userId, String payTypeListParamStr)
    {
        List<Map<String, Object>> tempPayTypeList;
        try {
            tempPayTypeList = JsonUtil.strToObj(payTypeListParamStr, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("支付数据不合法");
        }
        if (tempPayTypeList.size() <= 0 ) {
            return false;
        }

        List<Long> payTypeIds = new ArrayList<>();
        for (Map<String, Object> tempPayType : tempPayTypeList) {
            if (! tempPayType.containsKey("id")) {
                throw new ValidationException("支付参数有误，缺失[ID]");
            }
            // The parsed id must be an Integer. A string or another numeric type fails this cast
            // with ClassCastException.
            payTypeIds.add(((Integer)tempPayType.get("id")).longValue());
        }

        // 获取正常的支付方式
        JsonResult<List<PayTypeDto>> payTypeRes = basicClient.payTypeFindNormalListByIds(userId, payTypeIds);
        if (! payTypeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + payTypeRes.getMessage());
        }
        // A count mismatch means at least one id did not resolve to a normal pay type, so the tags
        // are not checked.
        if (payTypeRes.getData().size() != payTypeIds.size()) {
            // 不相等，证明支付参数中有数据不可用
            return true;
        }
        for (PayTypeDto payTypeDto : payTypeRes.getData()) {
            if (payTypeDto.getTag() == 1
                    || payTypeDto.getTag() == 0
            ) {
                continue;
            }
            return true;
        }
        return false;
    }

    // 消费之后
    public void payAfter(Operator operator, List<Consume> consumes, List<String> prepayConsumeIds, String orderId
            , boolean needGetOrderConsume, List<Map<String, Object>> transferList
    )
    {
        // 如果为空，直接退出
        if (consumes == null || consumes.size() == 0) {
            return;
        }

        // 如果是订单消费，就需要获取到预结消费的ID，如果没有订单ID就需要进行处理了
        if(needGetOrderConsume)
        {
            // 如果订单ID为空
            if(StringUtils.isEmpty(orderId)){
                throw new ValidationException("订单ID不允许为空");
            }
            // This appends to the caller's list, so prepayConsumeIds must be mutable. Its contents
            // affect every step below.
            prepayConsumeIds.addAll(orderConsumeMapper.findPrepayConsumeIdsByOrderId(operator.getUserId(), orderId));
        }

        List<Consume> consumeList;
        List<String> billIds;
        List<Consume> consumeListForRoomClean;

        // Example: A (bill b1, room 5, prepaid), B (bill b1, room 5) and C (bill b2, room 0).
        // consumeList is [B, C], billIds is [b2], and no room is cleaned. B shares room 5 with A,
        // and C has room 0.
        if(prepayConsumeIds.size() > 0)
        {
            consumeList = consumes.stream().filter(item1 -> ! prepayConsumeIds.contains(item1.getId())).collect(Collectors.toList());

            // 有预结消费的账单，这里不释放
            List<String> prepayBillIds = consumes.stream().filter(item -> prepayConsumeIds.contains(item.getId())).map(Consume::getBillId).collect(Collectors.toList());
            // A bill holding any prepaid consume is kept, even if it also holds consumes paid
            // here.
            billIds = consumes.stream().map(Consume::getBillId).filter(billId -> ! prepayBillIds.contains(billId)).distinct().collect(Collectors.toList());

            // 有预结消费的包房，这里不清理
            List<Long> prepayRoomIds = consumes.stream().filter(item -> prepayConsumeIds.contains(item.getId())).map(Consume::getRoomId).collect(Collectors.toList());
            // Room ID 0 or less means no room, so such consumes never trigger a room clean.
            consumeListForRoomClean = consumes.stream().filter(item -> ! prepayRoomIds.contains(item.getRoomId()) && item.getRoomId() > 0).distinct().collect(Collectors.toList());
        } else {
            // Without prepaid consumes, bill IDs may repeat here. The bill lookup takes the list
            // as given.
            billIds = consumes.stream().map(Consume::getBillId).collect(Collectors.toList());
            consumeListForRoomClean = consumes.stream().filter(item -> item.getRoomId() > 0).distinct().collect(Collectors.toList());
            consumeList = consumes;
        }

        // 账单释放
        billAutoFree(operator.getUserId(), billIds, transferList);

        // 包房清理
        roomCleanService.createForPay(operator.getUserId(), consumeListForRoomClean, operator.getEmployeeId(), transferList);

        // 自动消费关闭
        consumeAutoFinish(operator.getUserId(), consumeList, transferList);

    }

    // 自动完成消费
    private void consumeAutoFinish(long userId, List<Consume> consumeList, List<Map<String, Object>> transferList)
    {
        if(consumeList == null || consumeList.size() == 0)
        {
            return;
        }

        // 只更新还没有结束服务的
        List<Consume> consumeListUpdate = consumeList.stream().filter(item -> item.getServiceEnd() == 0).collect(Collectors.toList());
        // Consumes whose service has already ended are skipped. If none remain, the dictionary
        // setting is not read.
        if(consumeListUpdate.size() == 0){
            return;
        }

        String dictionary = commonService.dictionaryFindByTypeId(userId, 2570L);
        // Auto finish runs only when this setting parses to 1. A non-numeric value throws
        // NumberFormatException.
        if (Integer.parseInt(dictionary) != 1) {
            return;
        }

        // 获取所有关联消费的技师ID
        List<Long> employeeIdList = workMapper.findNormalListByConsumeIds(userId, consumeList.stream().map(Consume::getId).collect(Collectors.toList())).stream().map(Work::getEmployeeId).distinct().collect(Collectors.toList());

        // 结束服务
        List<Map<String, Object>> transferListMap = consumeService.serviceEndByEmployeeIds(userId, employeeIdList, consumeListUpdate, false, null);
        transferList.addAll(transferListMap);
    }

    // 账单自动释放
    private void billAutoFree(long userId, List<String> billIds, List<Map<String, Object>> transferList)
    {
        if(billIds == null || billIds.size() == 0){
            return;
        }
        // 获取服务中的账单
        List<Bill> billServiceList = billMapper.findServiceByIds(userId, billIds);
        if(billServiceList.size() == 0){
            return;
        }

        // 获取所有未支付消费
        Map<String, List<Consume>> consumeMap = consumeMapper.findNotPayListByBillIds(userId, billServiceList.stream().map(Bill::getId).collect(Collectors.toList())).stream().collect(Collectors.groupingBy(Consume::getBillId));
        for (Bill bill : billServiceList){
            // A bill in service with no unpaid consume left is set to status 30. This also happens
            // when the lookup returned nothing at all.
            if (consumeMap.size() == 0 || ! consumeMap.containsKey(bill.getId())) {
                updateStatus(bill, 30, transferList);
            }
        }
    }

    // 预结账单完成
    @Transactional(rollbackFor = Exception.class)
    public boolean toFinish(Operator operator, String billId)
    {

        // 判断账单是否存在
        Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }
        // Only statuses 10 and 20 are treated as in use.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new RuntimeException("该账单不是使用中的状态,不允许操作");
        }

        // The bill must be registered as a prepaid bill before it can be finished.
        String billIdExists = prepayBillMapper.findOneByBillId(billId);
        if (billIdExists == null) {
            throw new RuntimeException("该账单不在预结账单中");
        }

        List<Consume> consumeList = consumeMapper.findNormalPayYesListByBillId(operator.getUserId(), billId);
        if (consumeList.size() == 0) {
            throw new RuntimeException("该账单下没有预结消费");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        // An empty prepaid ID list and no order lookup mean every consume found is treated as paid
        // here. Their bills are freed, their rooms cleaned and their services ended.
        payAfter(operator, consumeList, new ArrayList<>(), null, false, transferList);
        // Transfers are written once, after all steps, inside the same transaction, so a failure
        // rolls them back together.
        transferCommonService.insertList(transferList, "order:to_finish");
        return true;
    }

    // 解绑支付锁
    @Transactional(rollbackFor = Exception.class)
    public boolean unbindPayLock(long userId, String billId)
    {
        // 判断账单是否存在
        Bill bill = billMapper.findOneById(userId, billId);
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new RuntimeException("该账单不是使用中的状态,不允许取消");
        }

        List<String> consumeIds = consumeMapper.findIdsLockByBillId(userId, billId);
        if(consumeIds.size() == 0){
            throw new RuntimeException("账单下无支付锁定消费");
        }

        // 判断订单号是否存在
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByConsumeIds(userId, consumeIds);
        // Every locked consume must have an order link. Otherwise nothing is unlocked, and the
        // unlinked consume IDs are listed in the error.
        if(orderConsumeList.size() != consumeIds.size())
        {
            List<String> consumeIdsExists = orderConsumeList.stream().map(OrderConsume::getConsumeId).collect(Collectors.toList());
            String consumeIdString = consumeIds.stream().filter(item -> ! consumeIdsExists.contains(item)).collect(Collectors.joining(","));

            throw new RuntimeException("消费ID: " + consumeIdString + " 没有订单关联数据");
        }

        // Several consumes can share one order, so each order is invalidated only once.
        List<String> orderIds = orderConsumeList.stream().map(OrderConsume::getOrderId).distinct().collect(Collectors.toList());
        List<Map<String, Object>> transferList = new ArrayList<>();
        for (String orderId : orderIds) {
            orderService.invalidOrderId(userId, orderId, transferList);
        }
        transferCommonService.insertList(transferList, "order:cancel_lock");
        return true;
    }



    // 取消
    @Transactional(rollbackFor = Exception.class)
    public boolean cancel(long userId, String orderId)
    {
        List<Map<String, Object>> transferList = new ArrayList<>();
        orderService.invalidOrderId(userId, orderId, transferList);
        transferCommonService.insertList(transferList, "order:cancel");
        return true;
    }

    // 拼为团体
    @Transactional(rollbackFor = Exception.class)
    public boolean leftOutGroup(Operator operator, String handIdListString, int serviceType) throws Exception
    {
        // 检测手牌
        if (org.springframework.util.StringUtils.isEmpty(handIdListString)) {
            throw new ValidationException("手牌数据不允许为空[handIdList]");
        }

        List<Long> handIdList;
        try {
            handIdList = commonService.arrStrToArrayList(handIdListString);
        } catch (Exception e) {
            throw new ValidationException("手牌数据不合法[handIdList]");
        }

        if (handIdList.size() == 0) {
            throw new ValidationException("手牌数据不允许为空[handIdList]");
        }
        // 判断手牌ID是否存在重复和空
        if (handIdList.size() != new HashSet<>(handIdList).size()) {
            throw new ValidationException("手牌数据不允许重复[handIdList]");
        }
        // Zero, negative and null hand IDs are all rejected with the "empty" message.
        boolean handIdListError = handIdList.stream().anyMatch(item -> item == null || item <= 0);
        if(handIdListError){
            throw new ValidationException("手牌数据不允许为空[handIdList]");
        }

        // 拼为团队权限
        if (handIdList.size() > 1) {
            // The permission is checked for the employee in AuthContext, not for the operator
            // parameter.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121024L);
            if (! task) {
                throw new RuntimeException("您没有拼为团体的权限");
            }
        }

        // 检测服务方式
        if (! BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new ValidationException("服务方式不合法[serviceType]");
        }

        // 判断手牌是否存在
        JsonResult<List<HandNumberDto>> handNumberDtoJsonResult = basicClient.handNumberFindListByIdsAndUserId(operator.getUserId(), handIdList);
        if (! handNumberDtoJsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + handNumberDtoJsonResult.getMessage());
        }
        Map<Long, HandNumberDto> handNumberDtoMap = handNumberDtoJsonResult.getData().stream().collect(Collectors.toMap(HandNumberDto::getId, Function.identity()));
        // When the counts differ, only the first requested ID missing from the result is reported.
        // If none is missing, the method continues.
        if (handNumberDtoJsonResult.getData().size() != handIdList.size()) {
            // 证明有手牌数据不存在
            List<Long> handIdNotExists = handIdList.stream().filter(item -> ! handNumberDtoMap.containsKey(item)).limit(1).collect(Collectors.toList());
            if (handIdNotExists.size() > 0) {
                throw new DataNotExistException("手牌不存在 ID: " + handIdNotExists.get(0));
            }
        }

        // 判断手牌是否正在使用中
        Long handIdActive = billMapper.findHandIdServiceByHandIds(operator.getUserId(), handIdList);
        if (handIdActive != null) {
            throw new RuntimeException("该手牌: " + handNumberDtoMap.get(handIdActive).getNumber() + " 正在使用中,不允许开单");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        // All bills below share this one batch, which is what groups them.
        Batch batchCreate = batchService.create(operator, transferList);

        // 创建账单
        for (long handId : handIdList) {
            // Bills are created in the order of handIdList, each with an empty string argument and
            // the flag true.
            createBill(operator.getUserId(), handId, batchCreate.getId(), operator.getEmployeeId(), serviceType, transferList, "", true);

        }
        // 分配消费
        createBillAfter(operator.getUserId(), transferList);

        transferCommonService.insertList(transferList, "bill:left_out_group");
        return true;
    }


}
