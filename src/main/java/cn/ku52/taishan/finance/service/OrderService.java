/*
 * Turns a set of bill consumes into one payable order, and undoes such an order when it is
 * replaced. createV3 checks the JSON id lists and passes them to createV3Inner. createV3Inner
 * cancels any earlier unpaid order over the same consumes through invalidOrderId, refreshes prices
 * and totals fees with a configured rounding mode. It then derives free-consume discounts, locks
 * the consumes, and inserts the order with its consume and bill links. Every row change is also
 * written as a map (userId, type, conditionData, data, modifyData) into a transfer list, which
 * TransferCommonService stores at the end. PAD entry points wrap createV3Inner and build a display
 * map, and two comment helpers list the technicians tied to an order's consumes.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.DiscountDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.constant.Asset;
import cn.ku52.taishan.common.exception.BusinessException;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.OrderDto;
import cn.ku52.taishan.finance.dto.OrderPadDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.BillTransferMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.EmployeeCommentMapper;
import cn.ku52.taishan.finance.mapper.OrderBillMapper;
import cn.ku52.taishan.finance.mapper.OrderConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderFreeConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderLockMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.mapper.PaymentMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.BillTransfer;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderBill;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.OrderFreeConsume;
import cn.ku52.taishan.finance.model.OrderLock;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class OrderService {

    @Resource
    WorkMapper workMapper;
    @Resource
    PaymentMapper paymentMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    OrderFreeConsumeMapper orderFreeConsumeMapper;
    @Resource
    OrderBillMapper orderBillMapper;
    @Resource
    OrderConsumeMapper orderConsumeMapper;
    @Resource
    OrderLockMapper orderLockMapper;
    @Resource
    OrderMapper orderMapper;
    @Resource
    BillTransferMapper billTransferMapper;
    @Resource
    BillMapper billMapper;

    @Resource
    BillService billService;
    @Resource
    CommonService commonService;
    @Resource
    OrderExecutionService orderExecutionService;


    @Resource
    ModelMapper modelMapper;
    /**
     * Receives the accumulated transfer records of one order creation in a single insertList call
     * at the end of createV3Inner.
     */
    @Resource
    TransferCommonService transferCommonService;
    /**
     * Remote client for the basic module; only the discount list is read from it here, and a
     * failed response aborts order creation.
     */
    @Resource
    BasicClient basicClient;
    @Resource
    BackBillService backBillService;
    @Resource
    EmployeeCommentMapper employeeCommentMapper;

    /**
     * 获取折扣免费消次数
     *
     * @param discountType       折扣类型
     * @param quantity           能享受折扣的数量
     * @param discountConsumeList 能享受折扣的消费单列表
     * @param order              订单
     * @return
     */
    private List<OrderFreeConsume> getOrderFreeConsume(int discountType, String quantity, List<Consume> discountConsumeList, Order order) {
        // A fresh list is returned on every path, so callers can addAll without null checks.
        List<OrderFreeConsume> orderFreeConsumeList = new ArrayList<>();
        if (discountConsumeList == null || discountConsumeList.size() == 0) {
            return orderFreeConsumeList;
        }
        // Types 40 and 10 spread the free quantity over every matching consume in list order; type
        // 20 picks only the cheapest consume, and any other type only the dearest, taking the
        // first one on a price tie.
        List<Consume> consumeList = new ArrayList<>();
        if (discountType == 40) {
            consumeList.addAll(discountConsumeList);
        } else if (discountType == 10) {
            consumeList.addAll(discountConsumeList);
        } else if (discountType == 20) {
            // get() cannot throw here because the list was checked non-empty above; prices are
            // compared as parsed doubles, not as strings.
            String priceMin = discountConsumeList.stream().map(Consume::getPrice).min(Comparator.comparingDouble(Double::parseDouble)).get();
            List<Consume> consumes = discountConsumeList.stream().filter(item -> Double.parseDouble(item.getPrice()) == Double.parseDouble(priceMin)).collect(Collectors.toList());
            if (consumes.size() > 0) {
                consumeList.add(consumes.get(0));
            }
        } else {
            String priceMax = discountConsumeList.stream().map(Consume::getPrice).max(Comparator.comparingDouble(Double::parseDouble)).get();
            List<Consume> consumes = discountConsumeList.stream().filter(item -> Double.parseDouble(item.getPrice()) == Double.parseDouble(priceMax)).collect(Collectors.toList());
            if (consumes.size() > 0) {
                consumeList.add(consumes.get(0));
            }
        }
        // Spends the free quantity across the chosen consumes. Example: quantity 3 against two
        // consumes of 2.0 each gives free rows of 2.0 and 1.0, leaves quantity 0.0, and leaves the
        // second consume with 1.0.
        for (Consume consume : consumeList) {
            // Rechecked on every pass because quantity shrinks inside the loop; once it reaches
            // zero the remaining consumes get nothing.
            if (Double.parseDouble(quantity) <= 0) {
                break;
            }
            // Consumes already used up by an earlier discount in the same order have quantity 0.0
            // and are passed over.
            if (Double.parseDouble(consume.getQuantity()) <= 0) {
                continue;
            }
            // The whole consume is free; remaining quantity drops by its quantity, truncated to
            // one decimal.
            if (Double.parseDouble(quantity) >= Double.parseDouble(consume.getQuantity())) {
                //剩余可享受折扣的消费次数 不小于 当前这条消费的次数, 以当前这条消费可使用的为准
                OrderFreeConsume orderFreeConsume = OrderFreeConsume.builder()
                        .userId(consume.getUserId())
                        .orderId(order.getId())
                        .consumeId(consume.getId())
                        .projectId(consume.getProjectId())
                        .price(consume.getPrice())
                        .quantity(consume.getQuantity())
                        .createdAt(order.getCreatedAt())
                        .updatedAt(order.getCreatedAt())
                        .build();
                orderFreeConsumeList.add(orderFreeConsume);
                quantity = new BigDecimal(quantity).subtract(new BigDecimal(consume.getQuantity())).setScale(1, RoundingMode.DOWN).toString();
                // Mutates the caller's Consume object, so later discounts see only what is left;
                // createV3Inner later reads these reduced quantities to lower the fee, and
                // restores the stored quantity from its JSON copy before writing transfer records.
                consume.setQuantity("0.0");
            } else {
                //剩余可享受折扣的消费次数 小于 当前这条消费的次数
                OrderFreeConsume orderFreeConsume = OrderFreeConsume.builder()
                        .userId(consume.getUserId())
                        .orderId(order.getId())
                        .consumeId(consume.getId())
                        .projectId(consume.getProjectId())
                        .price(consume.getPrice())
                        .quantity(quantity)
                        .createdAt(order.getCreatedAt())
                        .updatedAt(order.getCreatedAt())
                        .build();
                orderFreeConsumeList.add(orderFreeConsume);
                // Example: consume 2.0 with 0.5 free leaves 1.5 on the consume and sets the free
                // quantity to 0.0, ending the loop on the next check.
                String quantityEnd = new BigDecimal(consume.getQuantity()).subtract(new BigDecimal(quantity)).setScale(1, RoundingMode.DOWN).toString();
                quantity = "0.0";
                consume.setQuantity(quantityEnd);
            }
        }
        return orderFreeConsumeList;
    }

    /**
     * 获取某一项消费折扣数组
     *
     * @param discountDto  折扣
     * @param consumeList  传入的消费单数据列表
     * @param projectNoIds 不计免消费项目ID数组
     * @param order        订单
     * @return
     */
    private List<OrderFreeConsume> findDiscountByOne(DiscountDto discountDto, List<Consume> consumeList, List<Long> projectNoIds, Order order) {
        // Returns an empty list when nothing qualifies, so the caller can merge results from
        // several discounts freely.
        List<OrderFreeConsume> orderFreeConsumeList = new ArrayList<>();
        if (consumeList == null || consumeList.size() == 0) {
            return orderFreeConsumeList;
        }
        // Only consumes whose project is in the discount's project list can become free.
        List<Consume> discountConsumeList = consumeList.stream().filter(item -> discountDto.getProjectIds().contains(item.getProjectId())).collect(Collectors.toList());
        if (discountConsumeList.size() == 0) {
            return orderFreeConsumeList;
        }
        // The earned count is judged on the whole consume list passed in, not just the
        // discountable part, so spending on other projects can unlock free units on the listed
        // ones.
        String quantity = findDiscountByOneForQuantity(discountDto, consumeList, projectNoIds);
        // For type 40 any earned count makes every matching consume entirely free: the count is
        // replaced by their summed quantity, for example 1.0 plus 2.0 gives 3.0.
        if (discountDto.getDiscountType() == 40 && Double.parseDouble(quantity) > 0) {
            quantity = discountConsumeList.stream().map(Consume::getQuantity).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(1, RoundingMode.DOWN).toString());
        }
        if (Double.parseDouble(quantity) == 0) {
            return orderFreeConsumeList;
        }
        return getOrderFreeConsume(discountDto.getDiscountType(), quantity, discountConsumeList, order);
    }

    /**
     * 获取折扣免费消次数
     *
     * @param discountDto  折扣
     * @param consumeList  传入的消费单数据列表
     * @param projectNoIds 不计免消费项目ID数组
     * @return
     */
    private String findDiscountByOneForQuantity(DiscountDto discountDto, List<Consume> consumeList, List<Long> projectNoIds) {
        // Returns counts as strings; "0.0" means the discount is not earned.
        if (consumeList == null || consumeList.size() == 0) {
            return "0.0";
        }
        // Type 10 counts the total quantity of the discount's own project, and that total becomes
        // the free count itself.
        if (discountDto.getType() == 10) {
            //按总次数类型
            String quantity = consumeList.stream().filter(item -> item.getProjectId() == discountDto.getProjectId()).map(Consume::getQuantity).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(0, RoundingMode.DOWN).toString());
            if (Double.parseDouble(quantity) == 0) {
                return "0.0";
            }
            return quantity;
        }
        //按总消费额类型  需按照项目是否计入免次
        String money = consumeList.stream().filter(item -> !projectNoIds.contains(item.getProjectId())).map(consume -> new BigDecimal(consume.getQuantity()).multiply(new BigDecimal(consume.getPrice())).setScale(2, RoundingMode.DOWN).toString()).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());
        // Below the discount's money threshold nothing is earned.
        if (Double.parseDouble(money) < Double.parseDouble(discountDto.getMoney())) {
            return "0.0";
        }
        // One free unit per full threshold reached, rounded down: 250.00 spent against a 100
        // threshold earns 2.
        return new BigDecimal(money).divide(new BigDecimal(discountDto.getMoney()), 0, RoundingMode.DOWN).toString();
    }

    /**
     * 获取某一项消费折扣数组
     *
     * @param discountDto     折扣
     * @param consumeList     所有的消费单数据列表
     * @param projectNoIds    不计免消费项目ID数组
     * @param order           订单
     * @param billTransferMap 转单map
     * @return
     */
    private List<OrderFreeConsume> findDiscountByHandId(DiscountDto discountDto, List<Consume> consumeList, List<Long> projectNoIds, Order order, Map<String, BillTransfer> billTransferMap) {
        // Empty input returns an empty list without touching the transfer map.
        if (consumeList == null || consumeList.size() == 0) {
            return new ArrayList<>();
        }
        // Consumes are grouped by bill, so a per-bill discount is earned and used within each bill
        // separately. Consumes from different bills never add up toward one threshold. A consume in
        // the transfer map counts in the bill it was transferred from.
        Map<String, List<Consume>> handIdConsumeMap = consumeList.stream().collect(Collectors.groupingBy(item -> billTransferMap.containsKey(item.getId()) ? billTransferMap.get(item.getId()).getTransferBillId() : item.getBillId()));
        List<OrderFreeConsume> orderFreeConsumeList = new ArrayList<>();
        //按照账单进行计算
        for (List<Consume> consumeList1 : handIdConsumeMap.values()) {
            // Each bill group runs threshold and allocation separately, so one bill's free units
            // never land on another bill's consumes.
            orderFreeConsumeList.addAll(findDiscountByOne(discountDto, consumeList1, projectNoIds, order));
        }
        return orderFreeConsumeList;
    }

    /**
     * 创建订单消费次数关联数据
     *
     * @param userId        用户ID
     * @param consumeOriginalList    消费单数据
     * @param order         订单
     * @param transferList  数据变化记录
     */
    private void createOrderFreeConsumeByOrder(long userId, List<Consume> consumeOriginalList, Order order, List<Map<String, Object>> transferList) {
        // Null or empty input leaves the order without free-consume rows and adds no transfer
        // records.
        if (consumeOriginalList == null || consumeOriginalList.size() == 0) {
            return;
        }
        // Only consumes with at least one whole unit take part in any discount.
        List<Consume> consumeList = consumeOriginalList.stream().filter(item -> Double.parseDouble(item.getQuantity()) >= 1).collect(Collectors.toList());
        if (consumeList.size() == 0) {
            return;
        }
        // The active discount list is fetched per order creation; an unsuccessful response throws,
        // which aborts the surrounding order creation.
        JsonResult<List<DiscountDto>> discountRes = basicClient.discountFindNormalListByUserId(userId);
        if (!discountRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + discountRes.getMessage());
        }
        if (discountRes.getData().size() == 0) {
            return;
        }
        //获取项目免消不计免项目
        List<Long> projectIds = consumeList.stream().map(Consume::getProjectId).distinct().collect(Collectors.toList());
        // Projects whose isCalcFree is 20 are collected into projectNoIds, which only the
        // money-threshold calculation uses to leave their spend out.
        List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(userId, projectIds, "获取项目数据失败");
        List<Long> projectNoIds = projectDtoList.stream().filter(item -> item.getIsCalcFree() == 20).map(ProjectDto::getId).collect(Collectors.toList());

        //先计算按照 手牌 计算的免消费次数
        List<DiscountDto> discountDtoHandList = discountRes.getData().stream().filter(item -> item.getMoneyType() == 10).collect(Collectors.toList());

        // Stays empty unless a per-bill discount exists and dictionary entry 4430 reads 1, in
        // which case consumes are grouped by the bill recorded in their transfer record.
        Map<String, BillTransfer> billTransferMap = new HashMap<>();
        if (discountDtoHandList.size() > 0) {
            String transferFreeConsume = commonService.dictionaryFindByTypeId(userId, 4430L);
            if (1 == Integer.parseInt(transferFreeConsume)) {
                //获取转单数据
                billTransferMap = billTransferMapper.findListByReceiveConsumeIds(userId, consumeList.stream().map(Consume::getId).collect(Collectors.toList())).stream().collect(Collectors.toMap(BillTransfer::getConsumeId, Function.identity(), (f1, f2) -> f1.getId() > f2.getId() ? f1 : f2));
            }
        }

        List<OrderFreeConsume> orderFreeConsumeList = new ArrayList<>();
        for (DiscountDto discountDto : discountDtoHandList) {
            //按照手牌计算, 需要剔除掉次数小于 1 的
            List<Consume> canMatchConsumeList = removeConsumeFree(consumeList);
            List<OrderFreeConsume> orderFreeConsumes = findDiscountByHandId(discountDto, canMatchConsumeList, projectNoIds, order, billTransferMap);
            if (orderFreeConsumes.size() > 0) {
                orderFreeConsumeList.addAll(orderFreeConsumes);
            }
        }
        //计算按桌类型得情况
        if (orderFreeConsumeList.size() == 0) {
            List<DiscountDto> discountDtoAllList = discountRes.getData().stream().filter(item -> item.getMoneyType() == 20).collect(Collectors.toList());
            for (DiscountDto discountDto : discountDtoAllList) {
                //需要剔除掉次数小于 1 的
                List<Consume> canMatchConsumeList = removeConsumeFree(consumeList);
                List<OrderFreeConsume> orderFreeConsumes = findDiscountByOne(discountDto, canMatchConsumeList, projectNoIds, order);
                if (orderFreeConsumes.size() > 0) {
                    orderFreeConsumeList.addAll(orderFreeConsumes);
                }
            }
        }
        if (orderFreeConsumeList.size() == 0) {
            return;
        }
        List<OrderFreeConsume> orderFreeConsumeCreateList = new ArrayList<>();
        // Several discounts may free parts of the same consume; their rows are merged into the
        // first one. Example: rows of 1.0 and 2.0 for one consume become one row of 3.0.
        Map<String, List<OrderFreeConsume>> orderFreeConsumeMap = orderFreeConsumeList.stream().collect(Collectors.groupingBy(OrderFreeConsume::getConsumeId));
        for (Map.Entry<String, List<OrderFreeConsume>> entry : orderFreeConsumeMap.entrySet()) {
            List<OrderFreeConsume> list = entry.getValue();
            if (list.size() > 1) {
                String quantity = list.stream().map(OrderFreeConsume::getQuantity).reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(1, RoundingMode.DOWN).toString());
                list.get(0).setQuantity(quantity);
            }
            // A merged row with no positive quantity is not stored.
            if (Double.parseDouble(list.get(0).getQuantity()) <= 0) {
                continue;
            }
            orderFreeConsumeCreateList.add(list.get(0));
        }
        if (orderFreeConsumeCreateList.size() == 0) {
            return;
        }
        // The insert must report one row per entity, otherwise the whole creation fails.
        int res = orderFreeConsumeMapper.insertList(orderFreeConsumeCreateList);
        if (res != orderFreeConsumeCreateList.size()) {
            throw new RuntimeException("操作失败");
        }
        // These records go into the caller's after-list, which createV3Inner appends behind the
        // order records.
        for (OrderFreeConsume orderFreeConsume : orderFreeConsumeCreateList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "order_free_consume:create");
                put("data", JsonUtil.objToStr(orderFreeConsume));
                put("modifyData", JsonUtil.objToStr(orderFreeConsume));
                put("conditionData", "");
            }});
        }
    }

    /**
     * 剔除消费项目次数小于 1 的数据
     *
     * @param consumeList
     * @return
     */
    private List<Consume> removeConsumeFree(List<Consume> consumeList) {
        // Returns a new list, but its elements are the same Consume objects, so quantity changes
        // still reach the caller.
        if (consumeList == null || consumeList.size() == 0) {
            return new ArrayList<>();
        }
        // Keeps quantity 1.0 and above; 0.5 is dropped, and so is 0.0 left by an earlier discount.
        return consumeList.stream().filter(item -> Double.parseDouble(item.getQuantity()) >= 1).collect(Collectors.toList());
    }

    /**
     * 消费单已生成过订单时, 把关联的订单作废
     *
     * @param userId 用户ID
     * @param consumeIdList 消费单ID
     * @param transferList  数据变化记录
     */
    private void createV3OrderCancel(long userId, List<String> consumeIdList, List<Map<String, Object>> transferList) {
        // Nothing to cancel for an empty id list.
        if (consumeIdList == null || consumeIdList.size() == 0) {
            return;
        }
        //检查对应的消费单关联的订单, 没有就直接去下一步
        List<String> consumeIds = consumeMapper.findIdsByIdsAndStatusAndPay(userId, 10, 30, consumeIdList).stream().distinct().collect(Collectors.toList());
        if (consumeIds.size() == 0) {
            return;
        }

        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByConsumeIds(userId, consumeIds);
        // Each such consume must have an order link; on a count mismatch the message lists the ids
        // that have none.
        if (orderConsumeList.size() != consumeIds.size()) {
            List<String> consumeIdsExists = orderConsumeList.stream().map(OrderConsume::getConsumeId).collect(Collectors.toList());
            String consumeIdString = consumeIds.stream().filter(item -> !consumeIdsExists.contains(item)).collect(Collectors.joining(","));
            throw new RuntimeException("消费ID: " + consumeIdString + " 没有订单关联数据");
        }
        // Several consumes may share one order, so each distinct order is invalidated once.
        List<String> orderIds = orderConsumeList.stream().map(OrderConsume::getOrderId).distinct().collect(Collectors.toList());
        for (String orderId : orderIds) {
            //把订单无效
            invalidOrderId(userId, orderId, transferList);
        }
    }

    public void checkOrderCloudPayIng(long userId, String orderId) {
        // Epoch seconds, the same unit as the lock's createdAt.
        long now = Instant.now().getEpochSecond();
        OrderLock orderLock = orderLockMapper.findOneByOrderId(userId, orderId);
        // Without a lock row, only the local paying check below runs.
        if (orderLock != null) {
            // A lock younger than 60 seconds blocks the operation outright.
            int tempCheckTime = 60;
            if (now - orderLock.getCreatedAt() < tempCheckTime) {
                // Remaining seconds are turned into whole minutes, rounded up: a lock created 20
                // seconds ago leaves 40 seconds, reported as 1 minute.
                int time = new BigDecimal(tempCheckTime - (now - orderLock.getCreatedAt())).divide(new BigDecimal(60), 0, RoundingMode.CEILING).intValue();
                // The clamp keeps the minute count in the message from going negative.
                if (time < 0) {
                    time = 0;
                }
                throw new RuntimeException("订单 ID: " + orderId + " 支付中，请" + time + "分钟后再操作");
            }
            //再查询线上是否允许取消
            String url = "/transfer/business/order-can-cancel";
            // An older lock is checked against the remote order-can-cancel endpoint, and
            // can_cancel 2 aborts with the message it returns.
            Map<String, Object> dataMap = commonService.doGet(url, new HashMap<String, Object>() {{
                put("order_id", orderId);
            }});
            if ((int) dataMap.get("can_cancel") == 2) {
                throw new RuntimeException((String) dataMap.get("message"));
            }
        }
        // Runs whether or not a lock row exists, as the last gate before cancellation proceeds.
        orderExecutionService.checkPaying(userId, orderId);
    }

    /**
     * 把订单无效
     *
     * @param userId 用户ID
     * @param orderId           订单ID
     * @param transferList      数据变化记录
     */
    public void invalidOrderId(long userId, String orderId, List<Map<String, Object>> transferList) {
        // Used by createV3OrderCancel when consumes are reordered; every step throws on a mismatch
        // so the caller's transaction rolls back as a whole.
        Order order = orderMapper.findOneById(userId, orderId);
        if (order == null) {
            throw new DataNotExistException("订单不存在");
        }
        // Only an order with status 10 (normal) and payment status 10 (unpaid) can be invalidated.
        if (order.getStatus() != 10) {
            throw new RuntimeException("该订单不是正常状态,不允许操作");
        }
        if (order.getPaymentStatus() != 10) {
            throw new RuntimeException("该订单不是未支付状态,不允许操作");
        }
        checkOrderCloudPayIng(userId, orderId);

        long now = Instant.now().getEpochSecond();
        // Any payment row for the order blocks cancellation, even though the order itself is still
        // marked unpaid.
        String paymentId = paymentMapper.findIdByOrderId(userId, orderId);
        if (paymentId != null) {
            throw new RuntimeException("该订单下有已支付的支付记录存在,不允许操作");
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "order:update");
        // conditionData is the order before the change and data is the order after it, the
        // before/after pattern every transfer record here follows.
        transferMap.put("conditionData", JsonUtil.objToStr(order));
        order.setStatus(20);
        order.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(order));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", order.getStatus());
            put("updated_at", order.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        //把订单置为无效
        int orderRes = orderMapper.invalidById(orderId, now);
        if (orderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        //恢复消费单的支付状态
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(userId, orderId);
        if (orderConsumeList.size() == 0) {
            throw new RuntimeException("该订单下没有订单消费关联记录");
        }
        List<String> consumeIds = orderConsumeList.stream().map(OrderConsume::getConsumeId).distinct().collect(Collectors.toList());
        // Every linked consume must still be status 10 with pay 30; if any has moved on, the count
        // differs and the cancellation stops.
        List<Consume> consumeList = consumeMapper.findListByIdsAndStatusAndPay(userId, 10, 30, consumeIds);
        if (consumeList.size() != consumeIds.size()) {
            throw new RuntimeException("获取消费单数据失败");
        }
        for (Consume consume : consumeList) {
            Map<String, Object> transferMapData = new HashMap<>();
            transferMapData.put("userId", userId);
            transferMapData.put("type", "consume:update");
            transferMapData.put("conditionData", JsonUtil.objToStr(consume));
            // pay goes back to 10 in memory to match the updatePayByIds call below, which is
            // passed 10 and 30.
            consume.setPay(10);
            consume.setUpdatedAt(now);
            transferMapData.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyDataConsume = new HashMap<String, Object>() {{
                put("pay", consume.getPay());
                put("updated_at", consume.getUpdatedAt());
            }};
            transferMapData.put("modifyData", JsonUtil.objToStr(modifyDataConsume));
            transferList.add(transferMapData);
        }
        // Row count must equal the number of consumes, so a consume changed in the meantime fails
        // the whole cancellation.
        int consumeRes = consumeMapper.updatePayByIds(10, 30, now, consumeIds);
        if (consumeRes != consumeIds.size()) {
            throw new RuntimeException("操作失败");
        }
        //把订单与消费单关联删除
        for (OrderConsume orderConsume : orderConsumeList) {
            Map<String, Object> map = new HashMap<>();
            map.put("userId", userId);
            map.put("type", "order_consume:delete");
            map.put("conditionData", JsonUtil.objToStr(orderConsume));
            map.put("data", "");
            map.put("modifyData", "");
            transferList.add(map);
            int orderConsumeRes = orderConsumeMapper.deleteByOrderId(orderConsume.getConsumeId(), orderConsume.getOrderId());
            if (orderConsumeRes == 0) {
                throw new RuntimeException("操作失败");
            }
        }
        //把订单与账单关联删除
        List<OrderBill> orderBillList = orderBillMapper.findListByOrderId(userId, orderId);
        if (orderBillList.size() == 0) {
            throw new RuntimeException("该订单下没有订单账单关联记录");
        }
        for (OrderBill orderBill : orderBillList) {
            Map<String, Object> map = new HashMap<>();
            map.put("userId", userId);
            map.put("type", "order_bill:delete");
            map.put("conditionData", JsonUtil.objToStr(orderBill));
            map.put("data", "");
            map.put("modifyData", "");
            transferList.add(map);
            int orderBillRes = orderBillMapper.deleteByOrderId(orderBill.getBillId(), orderBill.getOrderId());
            if (orderBillRes == 0) {
                throw new RuntimeException("操作失败");
            }
        }
    }

    /**
     * 获取数字字典中取整规则配置
     *
     * @param userId 用户ID
     * @return
     */
    public RoundingMode getDictionaryRoundingRule(long userId) {
        // Dictionary entry 2270 must hold an integer; a non-numeric value makes parseInt throw.
        String openRes = commonService.dictionaryFindByTypeId(userId, 2270L);
        int roundingRule = Integer.parseInt(openRes);
        // 2 gives DOWN, 3 gives CEILING, anything else HALF_UP. With whole-number scale, 12.5
        // becomes 12, 13 and 13 respectively.
        if (roundingRule == 2) {
            return RoundingMode.DOWN;
        } else if (roundingRule == 3) {
            return RoundingMode.CEILING;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * PAD端买单 (单账单未支付消费全部结算)
     *
     * @param operator 操作人
     * @param billId   账单ID
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, OrderPadDto> padCreate(Operator operator, String billId) {
        // Settles every unpaid consume of a single bill in one order.
        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空");
        }
        // An empty bill is rejected before any order logic runs.
        List<Consume> consumeList = consumeMapper.findListNotPayByBillId(operator.getUserId(), billId);
        if (consumeList.size() == 0) {
            throw new ValidationException("该账单下暂无消费");
        }

        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        // One bill, splitBill 10 and no prepay consumes; since every unpaid consume of the bill is
        // passed, the split check in createV3Inner is not needed.
        OrderDto orderDto = createV3Inner(operator, new ArrayList<String>() {{
            add(billId);
        }}, consumeIds, 10, new ArrayList<>());
        return getReturnDataForPadCreate(operator, orderDto, consumeList, consumeIds, billId);
    }

    public Map<String, OrderPadDto> getReturnDataForPadCreate(Operator operator, OrderDto orderDto, List<Consume> consumeList, List<String> consumeIds, String billId) {
        // Builds the PAD response: each consume with room, technician list and line total, plus
        // the order's fee breakdown.
        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds);
        // Works are grouped by consume so each consume row can list its own technicians.
        Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));

        Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取账单编号失败");
        // Project, room and employee data are each fetched in one batch for all consumes before
        // the loop.
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getRoomId).collect(Collectors.toList()), "获取房间数据失败");
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
        List<Map<String, Object>> consumeMapList = new ArrayList<>();
        for (Consume consume : consumeList) {
            Map<String, Object> consumeMap = new HashMap<>();
            consumeMap.put("id", consume.getId());
            consumeMap.put("quantity", consume.getQuantity());
            consumeMap.put("price", consume.getPrice());
            consumeMap.put("room_id", consume.getRoomId());
            // Line total is price times quantity truncated to cents: 98.00 times 1.5 gives 147.00.
            consumeMap.put("total_money", new BigDecimal(consume.getPrice()).multiply(new BigDecimal(consume.getQuantity())).setScale(2, RoundingMode.DOWN).toString());
            consumeMap.put("project_name", projectDtoMap.get(consume.getProjectId()).getName());
            // Room id 0 gets a null room_info instead of a room lookup.
            if (consume.getRoomId() != 0) {
                consumeMap.put("room_info", new HashMap<String, String>() {{
                    put("number", roomDtoMap.get(consume.getRoomId()).getNumber());
                    put("name", roomDtoMap.get(consume.getRoomId()).getName());
                }});
            } else {
                consumeMap.put("room_info", null);
            }
            if (workMap.containsKey(consume.getId())) {
                List<Work> works = workMap.get(consume.getId());
                // Each technician entry carries number, name and a clock-type label taken from
                // BasicConstant.CLOCK_TYPE_NAME_ALIAS.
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

        // The single "order" entry combines the fee fields from the created order with the bill's
        // hand number and the consume rows.
        return new HashMap<String, OrderPadDto>() {{
            put("order", OrderPadDto.builder().id(orderDto.getId())
                    .totalFee(orderDto.getTotalFee()).projectFee(orderDto.getProjectFee())
                    .serviceFee(orderDto.getServiceFee()).roomFee(orderDto.getRoomFee())
                    .tipFee(orderDto.getTipFee()).surchargeFee(orderDto.getSurchargeFee())
                    .percentage(orderDto.getPercentage()).discount(orderDto.getDiscount())
                    .billNumber(handNumberDto.getNumber()).consumeList(consumeMapList)
                    .build());
        }};
    }

    /**
     * PAD端买单 (单账单未支付消费全部结算) - 新的
     *
     * @param operator 操作人
     * @param billId   账单ID
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, OrderPadDto> padCreateNew(Operator operator, String billId) {
        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空");
        }
        List<Consume> consumeList = consumeMapper.findListNotPayByBillId(operator.getUserId(), billId);
        if (consumeList.size() == 0) {
            throw new ValidationException("该账单下暂无消费");
        }

        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        // Reuses an order the remote pay service still accepts for payment; otherwise a new order
        // is built, and any old order over these consumes is invalidated by createV3Inner.
        Map<String, Object> resMap = newCreate(AuthContext.getOperator().getUserId(), JsonUtil.objToStr(consumeIds));
        OrderDto orderDto;
        // A null result covers both cases: no existing order, and an existing order the remote
        // service did not report as payable.
        if (resMap == null) {
            orderDto = createV3Inner(operator, new ArrayList<String>() {{
                add(billId);
            }}, consumeIds, 10, new ArrayList<>());
        } else {
            orderDto = (OrderDto) resMap.get("order");
        }
        return getReturnDataForPadCreate(operator, orderDto, consumeList, consumeIds, billId);
    }


    /**
     * 获取可发起支付的订单信息 (新的)
     *
     * @param userId
     * @param consumeIds
     * @return
     */
    public Map<String, Object> newCreate(long userId, String consumeIds) {
        // Takes the consume ids as a JSON array string, the same format createV3 uses.
        if (StringUtils.isEmpty(consumeIds)) {
            throw new ValidationException("消费IDS不允许为空");
        }
        List<String> consumeIdList = new ArrayList<>();
        try {
            // Any parse failure is reported as invalid ids rather than passed on.
            consumeIdList.addAll(JsonUtil.strToObj(consumeIds, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("消费IDS不合法");
        }
        if (consumeIdList.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        // A duplicate id makes the list longer than its set: ["a","a"] gives 2 against 1.
        if (consumeIdList.size() != new HashSet<>(consumeIdList).size()) {
            throw new ValidationException("消费IDS不允许重复");
        }
        // Distinct orders currently linked to these consumes; with none, there is nothing to
        // reuse.
        List<String> orderIds = orderConsumeMapper.findListByConsumeIds(userId, consumeIdList).stream().map(OrderConsume::getOrderId).distinct().collect(Collectors.toList());
        if (orderIds.size() == 0) {
            return null;
        }
        String url = "/transfer/pay/info-for-order-create";
        // The remote service is given all linked order ids and decides which one, if any, should
        // be paid.
        Map<String, Object> dataMap = commonService.doGet(url, new HashMap<String, Object>() {{
            put("order_ids", JsonUtil.objToStr(orderIds));
        }});
        // String.valueOf turns a missing action into "null", which falls through to the null
        // return.
        String action = String.valueOf(dataMap.get("action"));
        if (action.equals("pay")) {
            // For "pay", the data map names the order to pay and its payment list.
            Map<String, Object> data = (Map<String, Object>) dataMap.get("data");
            String orderId = String.valueOf(data.get("order_id"));
            // The order the remote service names must also exist locally.
            Order order = orderMapper.findOneById(userId, orderId);
            if (order == null) {
                throw new RuntimeException("订单数据不存在");
            }
            return new HashMap<String, Object>() {{
                put("order", modelMapper.map(order, OrderDto.class));
                put("payments", data.get("payment_list"));
            }};
        }
        return null;
    }

    /**
     * 买单(创建订单)
     * <p>
     * splitBill 为 20 时, 需要传入账单下所有未支付的消费, 否则会报错
     *
     * @param operator        操作人
     * @param billIds         账单IDS(JSON array string)
     * @param consumeIds      消费IDS(JSON array string)
     * @param splitBill       是否拆单(10 或 20)
     * @param prepayConsumeIds 需要标记为预结的消费IDS列表(JSON array string)
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public OrderDto createV3(Operator operator, String billIds, String consumeIds, int splitBill, String prepayConsumeIds) {
        // Bill ids, consume ids and prepay ids all arrive as JSON array strings and are checked
        // before any database access.
        if (StringUtils.isEmpty(billIds)) {
            throw new ValidationException("账单IDS不允许为空");
        }
        List<String> billIdList = new ArrayList<>();
        try {
            billIdList.addAll(JsonUtil.strToObj(billIds, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("账单IDS不合法");
        }

        if (billIdList.size() == 0) {
            throw new ValidationException("账单IDS不允许为空");
        }
        // Duplicates are caught by comparing the list size with its set size.
        if (billIdList.size() != new HashSet<>(billIdList).size()) {
            throw new ValidationException("账单IDS不允许重复");
        }

        if (StringUtils.isEmpty(consumeIds)) {
            throw new ValidationException("消费IDS不允许为空");
        }
        List<String> consumeIdList;
        try {
            // Unlike the bill ids, this list is the parsed object itself rather than a copy.
            consumeIdList = JsonUtil.strToObj(consumeIds, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费IDS不合法");
        }
        if (consumeIdList.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        if (consumeIdList.size() != new HashSet<>(consumeIdList).size()) {
            throw new ValidationException("消费IDS不允许重复");
        }

        // Prepay ids may be an empty array, but must parse as a JSON array.
        List<String> prepayConsumeIdList = new ArrayList<>();
        try {
            prepayConsumeIdList.addAll(JsonUtil.strToObj(prepayConsumeIds,  ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("预结消费IDS不合法");
        }
        if (prepayConsumeIdList.size() > 0){
            if (prepayConsumeIdList.size() != new HashSet<>(prepayConsumeIdList).size()) {
                throw new ValidationException("消费IDS不允许重复");
            }
            // Every prepay id must also be one of the consumes being ordered.
            List<String> prepayConsumeIdListNotExists = prepayConsumeIdList.stream().filter(item -> !consumeIdList.contains(item)).collect(Collectors.toList());
            if (prepayConsumeIdListNotExists.size() > 0) {
                throw new RuntimeException("预结消费ID不合法");
            }
        }
        // Only 10 (split) and 20 (whole bill) are accepted.
        if (splitBill != 10 && splitBill != 20) {
            throw new ValidationException("是否拆单不合法");
        }
        return createV3Inner(operator, billIdList, consumeIdList, splitBill, prepayConsumeIdList);
    }

    public OrderDto createV3Inner(Operator operator, List<String> billIds, List<String> consumeIds, int splitBill, List<String> prepayConsumeIdList) {

        // Every requested bill must exist, so a wrong id changes the count and fails.
        List<Bill> billList = billMapper.findListByIds(operator.getUserId(), billIds);
        if (billList.size() != billIds.size()) {
            throw new ValidationException("账单不存在");
        }
        // Only bills with status 10 or 20 can be settled.
        List<Bill> billListNotService = billList.stream().filter(item -> item.getStatus() != 10 && item.getStatus() != 20).collect(Collectors.toList());
        if (billListNotService.size() > 0) {
            throw new ValidationException("账单不是服务中的状态,不允许操作");
        }
        // For splitBill 20 this check runs before anything is written: an unpaid consume that the
        // caller left out means the bill changed since it was shown.
        if (splitBill == 20) {
            List<String> consumeExistsIdList = consumeMapper.findNotPayIdsByBillIds(operator.getUserId(), billIds);
            List<String> consumeNotExistsIds = consumeExistsIdList.stream().filter(item -> !consumeIds.contains(item)).collect(Collectors.toList());
            if (consumeNotExistsIds.size() > 0) {
                throw new RuntimeException("请重新结账，账单有变化");
            }
        }
        // transferList takes cancellation, price, bill, order and link records; transferListAfter
        // takes free-consume and consume-lock records and is appended at the end, which fixes the
        // stored record order.
        List<Map<String, Object>> transferList = new ArrayList<>();
        List<Map<String, Object>> transferListAfter = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        //如果消费已经生成过订单, 将订单置为无效
        createV3OrderCancel(operator.getUserId(), consumeIds, transferList);

        List<Consume> consumeExistsList = consumeMapper.findNormalListByBillIds(operator.getUserId(), billIds);
        if (consumeExistsList.size() == 0) {
            throw new ValidationException("账单下没有状态正常的消费,不允许操作");
        }
        // Consumes with pay 20 are left out of the must-include and membership checks.
        List<String> consumeExistsIds = consumeExistsList.stream().filter(item -> item.getPay() != 20).map(Consume::getId).collect(Collectors.toList());
        List<String> billIdsCancel = new ArrayList<>();
        // Whole-bill mode: every orderable consume of the bills must be included.
        if (splitBill == 20) {
            List<String> consumeNotExistsIds = consumeExistsIds.stream().filter(item -> !consumeIds.contains(item)).collect(Collectors.toList());
            if (consumeNotExistsIds.size() > 0) {
                throw new ValidationException("当前是未拆单,需要传入账单下所有的消费");
            }
            // 没有消费的账单, 更新状态并退牌
            Map<String, List<Consume>> consumeMap = consumeExistsList.stream().collect(Collectors.groupingBy(Consume::getBillId));
            for (Bill bill : billList) {
                if (!consumeMap.containsKey(bill.getId())) {
                    billService.updateStatus(bill, 50, transferList);
                    backBillService.create(operator.getUserId(), operator.getEmployeeId(), bill, "无消费结账退牌", transferList);
                    billIdsCancel.add(bill.getId());
                }
            }
        } else {
            // Split mode: each given consume must belong to one of the given bills and not have
            // pay 20.
            List<String> consumeExistsIdList = consumeIds.stream().filter(consumeExistsIds::contains).collect(Collectors.toList());
            if (consumeExistsIdList.size() != consumeIds.size()) {
                throw new ValidationException("传入的消费单不是该账单中的消费");
            }
        }
        // Working list of the consumes to order, as entity objects that later steps mutate in
        // place.
        List<Consume> consumeList = consumeExistsList.stream().filter(item -> consumeIds.contains(item.getId())).collect(Collectors.toList());
        if (consumeList.size() != consumeIds.size()) {
            throw new RuntimeException("消费数据有误");
        }
        //判断消费项目价格是否不是当前的价格, 是就取最新的价格  更新价格
        updatePrice(operator.getUserId(), consumeList, transferList);
        RoundingMode roundRule = getDictionaryRoundingRule(operator.getUserId());
        // Informational fee before discounts; the running sum is rounded to whole units after each
        // consume. With HALF_UP, 12.4 plus 12.4 gives 12 then 24, not 25.
        String projectFee = "0.00";
        for (Consume consume : consumeList) {
            projectFee = new BigDecimal(consume.getPrice()).multiply(new BigDecimal(consume.getQuantity())).add(new BigDecimal(projectFee)).setScale(0, roundRule).toString();
        }

        Order order = Order.builder()
                //订单ID
                .id(commonService.getUniqueId(operator.getUserId()))
                .userId(operator.getUserId())
                //订单总钱数
                .totalFee("0.00")
                //项目钱数
                .projectFee(projectFee)
                //服务钱数
                .serviceFee("0.00")
                //房间钱数
                .roomFee("0.00")
                //小费
                .tipFee("0.00")
                //抹零
                .smallChange("0.00")
                //操作账号ID
                .employeeId(operator.getEmployeeId())
                //支付状态(10:未支付)
                .paymentStatus(10)
                //订单备注
                .remark("")
                //状态(10:正常,20:无效)
                .status(10)
                //是否拆单
                .splitBill(10)
                .surchargeFee("0.00")
                .discount("0.00")
                .memberId(0)
                .cardId(0L)
                .percentage(100)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // Provisional total; with the other fees at zero it equals projectFee, and it is
        // recomputed after discounts.
        order.setTotalFee(new BigDecimal(order.getProjectFee())
                .add(new BigDecimal(order.getServiceFee()))
                .add(new BigDecimal(order.getRoomFee()))
                .add(new BigDecimal(order.getTipFee()))
                .subtract(new BigDecimal(order.getSmallChange()))
                .toString());

        // Deep copy through a JSON round trip, keyed by id, so the stored quantities survive the
        // in-place reductions made by the discount step.
        Map<String, Consume> consumeOriginalMap = consumeList.stream().map(item -> JsonUtil.strToObj(JsonUtil.objToStr(item), Consume.class)).collect(Collectors.toMap(Consume::getId, Function.identity()));
        //计算后创建订单免消费次数
        createOrderFreeConsumeByOrder(operator.getUserId(), consumeList, order, transferListAfter);

        String projectFeeEnd = "0.00";
        //把消费单更新为支付锁定状态
        int rows = consumeMapper.updateToPayLockByIds(now, consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        if (rows != consumeList.size()) {
            throw new RuntimeException("消费操作为支付锁定中失败");
        }
        for (Consume consume : consumeList) {
            // Uses the reduced quantity, so free units are not charged: price 100 with quantity 3
            // and 1 free adds 200. Rounding is per step, as above.
            projectFeeEnd = new BigDecimal(consume.getPrice()).multiply(new BigDecimal(consume.getQuantity())).add(new BigDecimal(projectFeeEnd)).setScale(0, roundRule).toString();
            Map<String, Object> map = new HashMap<>();
            map.put("userId", operator.getUserId());
            map.put("type", "consume:update");
            // The before image comes from the untouched copy, not the mutated object.
            map.put("conditionData", JsonUtil.objToStr(consumeOriginalMap.get(consume.getId())));
            consume.setPay(30);
            // Restores the stored quantity so the record's data matches the row; pay 30 mirrors
            // the lock update above.
            consume.setQuantity(consumeOriginalMap.get(consume.getId()).getQuantity());
            consume.setUpdatedAt(now);
            map.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("pay", consume.getPay());
                put("updated_at", consume.getUpdatedAt());
            }};
            map.put("modifyData", JsonUtil.objToStr(modifyData));
            transferListAfter.add(map);
        }
        // Final total from the discounted project fee; service, room and tip are still zero and
        // nothing is subtracted as small change.
        order.setTotalFee(new BigDecimal(projectFeeEnd)
                .add(new BigDecimal(order.getServiceFee()))
                .add(new BigDecimal(order.getRoomFee()))
                .add(new BigDecimal(order.getTipFee()))
                .subtract(new BigDecimal(order.getSmallChange()))
                .toString());
        // projectFee is replaced so the stored order carries the discounted amount.
        order.setProjectFee(projectFeeEnd);
        //创建订单
        int orderRes = orderMapper.insert(order);
        if (orderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        transferList.add(new HashMap<String, Object>() {{
            put("userId", operator.getUserId());
            put("type", "order:create");
            put("data", JsonUtil.objToStr(order));
            put("modifyData", JsonUtil.objToStr(order));
            put("conditionData", "");
        }});
        //创建订单与消费关联数据
        List<OrderConsume> orderConsumeList = consumeList.stream().map(consume1 -> {
            OrderConsume orderConsume = OrderConsume.builder()
                    .userId(order.getUserId())
                    .orderId(order.getId())
                    .consumeId(consume1.getId())
                    .isPrepay(20)
                    .build();
            if(prepayConsumeIdList.contains(consume1.getId())){
                orderConsume.setIsPrepay(10);
            }
            transferList.add(new HashMap<String, Object>() {{
                put("userId", operator.getUserId());
                put("type", "order_consume:create");
                put("data", JsonUtil.objToStr(orderConsume));
                put("modifyData", JsonUtil.objToStr(orderConsume));
                put("conditionData", "");
            }});
            return orderConsume;
        }).collect(Collectors.toList());

        //创建订单与账单关联数据
        List<OrderBill> orderBillList = billIds.stream().filter(item -> !billIdsCancel.contains(item)).map(billId -> {
            OrderBill orderBill = OrderBill.builder()
                    .userId(operator.getUserId())
                    .orderId(order.getId())
                    .billId(billId)
                    .build();
            transferList.add(new HashMap<String, Object>() {{
                put("userId", operator.getUserId());
                put("type", "order_bill:create");
                put("data", JsonUtil.objToStr(orderBill));
                put("modifyData", JsonUtil.objToStr(orderBill));
                put("conditionData", "");
            }});
            return orderBill;
        }).collect(Collectors.toList());
        // Both link inserts must report one row per entity, or the creation fails and rolls back.
        int orderConsumeRes = orderConsumeMapper.insertList(orderConsumeList);
        if (orderConsumeRes != orderConsumeList.size()) {
            throw new RuntimeException("操作失败");
        }
        int orderBillRes = orderBillMapper.insertList(orderBillList);
        if (orderBillRes != orderBillList.size()) {
            throw new RuntimeException("操作失败");
        }
        // After-list records are stored behind the order and link records, in one batch tagged
        // "order:create".
        transferList.addAll(transferListAfter);
        transferCommonService.insertList(transferList, "order:create");

        return modelMapper.map(order, OrderDto.class);
    }

    /**
     * 如果项目价格不是最新的价格, 要去更新掉消费单价格
     * @param userId
     * @param consumeList
     * @param transferList
     */
    private void updatePrice(long userId, List<Consume> consumeList, List<Map<String, Object>> transferList) {
        // Price refresh runs only when dictionary entry 3650 reads 1.
        int actionTime = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 3650L));
        if (actionTime != 1) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        for (Consume consume : consumeList) {
            String oldPrice = consume.getPrice();
            long oldPricePlanId = consume.getPricePlanId();
            // A probe consume carries only the pricing inputs (project, clock type, star level,
            // service type and bill); commonService.projectPrice fills in its current price and
            // plan id.
            Consume consumeNew =  Consume.builder()
                    .userId(consume.getUserId())
                    .projectId(consume.getProjectId())
                    .clockType(consume.getClockType())
                    .starLevel(consume.getStarLevel())
                    .serviceType(consume.getServiceType())
                    .billId(consume.getBillId())
                    .build();
            commonService.projectPrice(consumeNew, false);
            // Prices are compared as strings, so "10.0" and "10.00" count as a change, as does any
            // difference in plan id.
            if(!consumeNew.getPrice().equals(oldPrice) || consumeNew.getPricePlanId() != oldPricePlanId){
                //价格有变化, 最新的和消费单上的不一致,需要更新掉
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", consume.getUserId());
                transferMap.put("type", "consume:update");
                // The before image is taken before the setters below, so the transfer record shows
                // both old and new price.
                transferMap.put("conditionData", JsonUtil.objToStr(consume));
                consume.setPrice(consumeNew.getPrice());
                consume.setPricePlanId(consumeNew.getPricePlanId());
                consume.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(consume));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("price", consume.getPrice());
                    put("price_plan_id", consume.getPricePlanId());
                    put("updated_at", consume.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);

                // Every changed consume is updated on its own row, and a zero row count aborts.
                int consumeUpdateRes = consumeMapper.updatePriceAndPlanIdById(consume.getId(), consume.getPrice(), consume.getPricePlanId(), now);
                if (consumeUpdateRes == 0) {
                    throw new RuntimeException("操作失败");
                }
            }
        }
    }

    /**
     * 应用端评价时获取一个订单下的技师列表
     * @param userId 用户ID
     * @param orderId 订单ID
     * @return
     */
    public List<Map<String, Object>> employeeForCustomDisplay(long userId, String orderId){
        // Lists the technicians a customer can rate for an order, each with the consumes they
        // worked on.
        if(orderId == null || "".equals(orderId)) {
            throw new RuntimeException("请传入订单数据");
        }
        Order order = orderMapper.findOneById(userId, orderId);
        if(order == null){
            throw new RuntimeException("订单不存在");
        }
        // Any existing comment for the order blocks a second one.
        Long tempId = employeeCommentMapper.findOneByOrderId(userId, orderId);
        if(tempId != null){
            throw new RuntimeException("订单已经评论过，不可重复评论");
        }
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(userId, orderId);
        if(orderConsumeList.size() == 0){
            throw new RuntimeException("没有待评论的数据");
        }
        List<String> consumeIds = orderConsumeList.stream()
                .map(OrderConsume::getConsumeId)
                .distinct()
                .collect(Collectors.toList());
        // All linked consumes must load, otherwise the data is treated as inconsistent.
        List<Consume> consumeList = consumeMapper.findListByIds(userId, consumeIds);
        if(consumeList.size() != consumeIds.size()){
            throw new RuntimeException("获取消费单数据失败");
        }
        //只保留状态为 10 的消费
        List<Consume> tempConsumeList = new ArrayList<>();
        for (int i = 0; i < consumeList.size(); i++) {
            if (consumeList.get(i).getStatus() == 10) {
                tempConsumeList.add(consumeList.get(i));
            }
        }
        consumeList = tempConsumeList;
        if(consumeList.size() == 0){
            throw new RuntimeException("没有待评论的数据");
        }

        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId, consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");

        // Keyed by employee id, so a technician who worked several consumes appears once with all
        // of them.
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (int i = 0; i < consumeList.size(); i++) {
            Consume consume = consumeList.get(i);
            // Works are queried one consume at a time inside the loop.
            List<Work> workList = workMapper.findNormalListByConsumeId(userId, consume.getId());
            // Consumes without works or without project data add nothing.
            if(workList.size() == 0 || !projectDtoMap.containsKey(consume.getProjectId())){
                continue;
            }
            ProjectDto projectDto = projectDtoMap.get(consume.getProjectId());
            for (int k = 0; k < workList.size(); k++) {
                long employeeId = workList.get(k).getEmployeeId();
                // Works with a non-positive employee id are skipped.
                if(employeeId <= 0){
                    continue;
                }
                if(!data.containsKey(employeeId)){
                    // Employee data is fetched the first time an id is seen; when it is null
                    // nothing is stored, so a later work for the same id asks again.
                    EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, employeeId, "获取员工数据失败");
                    if (employeeInfoDto == null) {
                        continue;
                    }
                    String idPhotoUrl = employeeInfoDto.getIdPhotoUrl();
                    // Sex values 1 and 2 replace the own photo with the stock images from Asset;
                    // any other value keeps the employee's photo.
                    if (employeeInfoDto.getSex() == 1) {
                        idPhotoUrl = Asset.EMPLOYEE_MAN_PHOTO_FOR_CUSTOM;
                    } else if (employeeInfoDto.getSex() == 2) {
                        idPhotoUrl = Asset.EMPLOYEE_WOMAN_PHOTO_FOR_CUSTOM;
                    }
                    Map<String, Object> infoMap = new HashMap<>();
                    infoMap.put("number", employeeInfoDto.getNumber());
                    infoMap.put("name", employeeInfoDto.getName());
                    // sex_string holds the raw sex value, not a label.
                    infoMap.put("sex_string", employeeInfoDto.getSex());
                    infoMap.put("star_level_string", employeeInfoDto.getStarLevelString());
                    infoMap.put("id_photo_url", idPhotoUrl);
                    infoMap.put("shift_string", employeeInfoDto.getShiftString());
                    data.put(employeeId, new HashMap<String, Object>(){{
                        put("employee_id", employeeId);
                        put("info", infoMap);
                        put("consume_list", new ArrayList<Map<String, Object>>());
                    }});
                }
                // The list is changed in place; putting it back stores the same object.
                List<Map<String, Object>> temp = (List<Map<String, Object>>) data.get(employeeId).get("consume_list");
                temp.add(new HashMap<String, Object>(){{
                    put("project_name", projectDto.getName());
                    put("quantity", consume.getQuantity());
                }});
                data.get(employeeId).put("consume_list", temp);
            }
        }
        // An empty result becomes a BusinessException with code NO_EMPLOYEE, which callers can
        // tell apart from other failures.
        if(data.isEmpty()){
            throw new BusinessException("NO_EMPLOYEE", "没有待评论的技师");
        }
        List<Map<String, Object>> dataArr = new ArrayList<>();
        // The result follows HashMap order, which is not tied to employee id or consume order.
        for (Long k : data.keySet()) {
            dataArr.add(data.get(k));
        }
        return dataArr;
    }

    /**
     * 应用端评价时，订单下的技师编号列表
     * @param userId 用户ID
     * @param orderId 订单ID
     * @return
     */
    public Set<Long> employeeIdsForOrderComment(long userId, String orderId){
        // Unlike employeeForCustomDisplay, this does not check for existing comments and returns
        // an empty set instead of throwing when nothing is found.
        Set<Long> employeeIds = new HashSet<Long>();
        if(orderId == null || "".equals(orderId)) {
            throw new RuntimeException("请传入订单数据");
        }
        Order order = orderMapper.findOneById(userId, orderId);
        if(order == null){
            throw new RuntimeException("订单不存在");
        }
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(userId, orderId);
        if(orderConsumeList.size() == 0){
            return employeeIds;
        }
        List<String> consumeIds = orderConsumeList.stream()
                .map(OrderConsume::getConsumeId)
                .distinct()
                .collect(Collectors.toList());
        // A consume that fails to load still aborts, as in the display version.
        List<Consume> consumeList = consumeMapper.findListByIds(userId, consumeIds);
        if(consumeList.size() != consumeIds.size()){
            throw new RuntimeException("获取消费单数据失败");
        }
        //只保留状态为 10 的消费
        List<Consume> tempConsumeList = new ArrayList<>();
        for (int i = 0; i < consumeList.size(); i++) {
            if (consumeList.get(i).getStatus() == 10) {
                tempConsumeList.add(consumeList.get(i));
            }
        }
        consumeList = tempConsumeList;
        if(consumeList.size() == 0){
            return employeeIds;
        }

        // Collects each positive employee id from the normal works of status-10 consumes; the set
        // removes repeats.
        for (int i = 0; i < consumeList.size(); i++) {
            Consume consume = consumeList.get(i);
            List<Work> workList = workMapper.findNormalListByConsumeId(userId, consume.getId());
            if(workList.size() == 0){
                continue;
            }
            for (int k = 0; k < workList.size(); k++) {
                long employeeId = workList.get(k).getEmployeeId();
                if(employeeId <= 0){
                    continue;
                }
                employeeIds.add(employeeId);
            }
        }
        return employeeIds;
    }
}
