package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.PayTypeDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BatchMapper;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.BillTransferMapper;
import cn.ku52.taishan.finance.mapper.ConsumeInfoMapper;
import cn.ku52.taishan.finance.mapper.ConsumeLockMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ConsumePriceMapper;
import cn.ku52.taishan.finance.mapper.ConsumeRecordMapper;
import cn.ku52.taishan.finance.mapper.DiscountTagMapper;
import cn.ku52.taishan.finance.mapper.OrderBillMapper;
import cn.ku52.taishan.finance.mapper.OrderConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderFreeConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.mapper.OrderSerialNumberMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.mapper.RoomOpenMapper;
import cn.ku52.taishan.finance.mapper.RoomRemarkMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderSerialNumber;
import cn.ku52.taishan.finance.model.Payment;
import cn.ku52.taishan.schedule.client.ScheduleClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BillService {
    @Resource
    ConsumeLockMapper consumeLockMapper;
    @Resource
    ConsumePriceMapper consumePriceMapper;
    @Resource
    ConsumeRecordMapper consumeRecordMapper;
    @Resource
    SellConsumeMapper sellConsumeMapper;
    @Resource
    BillMapper billMapper;
    @Autowired
    ProjectInfoMapper projectInfoMapper;
    @Autowired
    TaskService taskService;
    @Autowired
    BackBillService backBillService;
    @Autowired
    BatchService batchService;
    @Autowired
    CallServeService callServeService;
    @Autowired
    PrepayBillService prepayBillService;
    @Autowired
    GateService gateService;
    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    ModelMapper modelMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    ConsumeInfoMapper consumeInfoMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    RoomRemarkMapper roomRemarkMapper;
    @Resource
    PrepayBillMapper prepayBillMapper;
    @Resource
    BasicClient basicClient;
    @Autowired
    ConsumeService consumeService;
    @Autowired
    EmployeeStatusService employeeStatusService;
    @Autowired
    ScheduleClient scheduleClient;
    @Autowired
    RemarkRecordService remarkRecordService;
    @Autowired
    SellConsumeService sellConsumeService;
    @Autowired
    OrderService orderService;
    @Autowired
    EmployeeDateConfirmService employeeDateConfirmService;
    @Autowired
    CommonService commonService;
    @Resource
    BillTransferMapper billTransferMapper;
    @Resource
    OrderConsumeMapper orderConsumeMapper;
    @Resource
    OrderFreeConsumeMapper orderFreeConsumeMapper;
    @Resource
    OrderMapper orderMapper;
    @Resource
    OrderSerialNumberMapper orderSerialNumberMapper;
    @Resource
    RoomOpenMapper roomOpenMapper;
    @Resource
    BatchMapper batchMapper;
    @Autowired
    EmployeeRemindService employeeRemindService;
    @Autowired
    RoomCleanService roomCleanService;
    @Autowired
    FrontDiscountService frontDiscountService;
    @Autowired
    RoomOpenService roomOpenService;
    @Autowired
    BillService billService;
    @Autowired
    OrderBillMapper orderBillMapper;
    @Autowired
    OrderExecutionService orderExecutionService;
    @Autowired
    PaymentService paymentService;
    @Resource
    DiscountTagMapper discountTagMapper;
    @Autowired
    ConsumeInfoService consumeInfoService;
    @Autowired
    ProjectInfoService projectInfoService;

    @Value("${transfer.url}")
    String cloudHttpUrl;

    /**
     * Lock key is per merchant, so all bill operations of one user share it; userId 42 gives
     * "bill:42".
     */
    public String lockKey(long userId) {
        return "bill:" + userId;
    }

    /**
     * 检查支付方式并往数据库插入数据
     *
     * @param operator         操作人
     * @param payTypeList      支付方式
     * @param billTransferList 传输数据
     * @param needUpdateDataBase     是否需要往数据库插入支付记录
     * @return 创建的支付记录列表
     */
    public List<Payment> payV3CheckPayTypeAndInsert(Operator operator, String orderId, List<Map<String, Object>> payTypeList,
                                                    List<Map<String, Object>> billTransferList, boolean needUpdateDataBase) {

        List<Payment> payments = new ArrayList<>();
        // 验证数据
        if (payTypeList == null || payTypeList.size() == 0) {
            return new ArrayList<>();
        }
        List<Long> payTypeIds = new ArrayList<>();
        for (Map<String, Object> map : payTypeList) {

            if (!map.containsKey("id")) {
                throw new ValidationException("请传递支付方式参数[id]");
            }
            if (map.get("id") == null) {
                throw new ValidationException("支付方式不允许为空");
            }
            long id = commonService.objectToLong(map.get("id"));
            if (id <= 0) {
                throw new ValidationException("支付方式不允许为空");
            }
            payTypeIds.add(id);

            if (!map.containsKey("money")) {
                throw new ValidationException("请传递支付金额参数[money]");
            }
            String money = String.valueOf(map.get("money"));
            if (StringUtils.isEmpty(money)) {
                throw new ValidationException("支付金额不允许为空");
            }
            // Format is verified before Float.parseFloat, so malformed amounts fail with this
            // message rather than a NumberFormatException.
            commonService.verifyPrice(money, "支付金额不是两位小数[money]");
            if (Float.parseFloat(money) < 0) {
                throw new ValidationException("支付金额不允许小于0");
            }

            if (!map.containsKey("change_money")) {
                throw new ValidationException("请传递找零参数[change_money]");
            }
            // change_money is cast, not converted, so it must arrive as a string.
            String changeMoney = (String) map.get("change_money");
            if (StringUtils.isEmpty(changeMoney)) {
                throw new ValidationException("找零不允许为空");
            }
            commonService.verifyPrice(changeMoney, "找零不合法[change_money]");
            if (Float.parseFloat(changeMoney) < 0) {
                throw new ValidationException("找零不允许小于0");
            }

            if (!map.containsKey("remark")) {
                throw new ValidationException("请传递备注参数[remark]");
            }
            if (map.get("remark") == null) {
                throw new ValidationException("备注不允许为空");
            }
            if (!map.containsKey("payment_id")) {
                throw new ValidationException("请传递支付记录ID参数[payment_id]");
            }
            String paymentId = (String) map.get("payment_id");
            if (paymentId == null) {
                throw new ValidationException("支付记录ID不允许为空");
            }
        }
        // Duplicates are checked after the loop so that every entry is validated first. Without
        // this check, the size comparison against the remote result below could not detect unknown
        // ids.
        if (payTypeIds.size() != new HashSet<>(payTypeIds).size()) {
            throw new RuntimeException("支付方式不允许重复");
        }

        // 验证payTypes是否正确
        JsonResult<List<PayTypeDto>> payTypeRes = basicClient.payTypeFindNormalListByIds(operator.getUserId(), payTypeIds);
        if (!payTypeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + payTypeRes.getMessage());
        }
        // The lookup returns only normal pay types. A count mismatch therefore means at least one
        // id is missing or not in normal state.
        if (payTypeRes.getData().size() != payTypeIds.size()) {
            throw new RuntimeException("支付方式不存在");
        }

        // A free-of-charge pay type (isFree 20) needs permission 121004 before anything is
        // written.
        boolean payTypeDtoFree = payTypeRes.getData().stream().anyMatch(item -> item.getIsFree() == 20);
        if (payTypeDtoFree) {
            // 验证是否有免单的权限
            boolean task = gateService.task(operator.getEmployeeId(), 121004L);
            if (!task) {
                throw new RuntimeException("您没有免单的权限");
            }
        }

        // 检查支付方式是否可以在结账这个地方使用
        List<PayTypeDto> payTypeDtoListNo = payTypeRes.getData().stream().filter(item -> {
            List<String> arrangeList = Arrays.asList(item.getRange().split(","));
            return !arrangeList.contains("10");
        }).filter(item -> item.getTag() != 0 && item.getTag() != 1).collect(Collectors.toList());
        if (payTypeDtoListNo.size() > 0) {
            throw new RuntimeException("该支付方式: " + payTypeDtoListNo.get(0).getName() + ",不能在结账这个地方使用");
        }

        // With needUpdateDataBase false this method only validates; it never creates payments and
        // returns an empty list.
        if (!needUpdateDataBase) {
            return new ArrayList<>();
        }

        payments = paymentService.createList(operator, payTypeList, orderId, billTransferList);

        return payments;
    }

    /**
     * 设置手动优惠
     *
     * @param consumeList  需要操作的消费项列表
     * @param discountMap  后台操作的折扣数据
     * @return java.lang.String 总共优惠了多少钱
     */
    private String payV3SetDiscount(List<Consume> consumeList, Map<String, String> discountMap) {

        // 订单消费项如果为空
        if (consumeList == null || consumeList.size() == 0) {
            return "0.00";
        }

        // 去除赠送消费项
        List<Consume> consumes = consumeList.stream().filter(item -> {
            return Double.parseDouble(item.getPrice()) > 0 && Double.parseDouble(item.getQuantity()) > 0;
        }).filter(item -> item.getAllowDiscount() == 1).collect(Collectors.toList());

        // 如果没有可以打折扣的消费
        if (consumes.size() == 0) {
            return "0.00";
        }

        String discountTotal = "0.00";

        String discountAmount = discountMap.getOrDefault("money", "0.00");
        int percentage = Integer.parseInt(discountMap.getOrDefault("percentage", "100"));

        // 二选一
        if (Double.parseDouble(discountAmount) > 0 && percentage < 100) {
            throw new RuntimeException("手动优惠金额和手动优惠比例不能共存");
        }

        if (Double.parseDouble(discountAmount) > 0) {
            // 手动优惠金额
            String total = "0.00";

            // 获取优惠消费的总金额
            for (Consume consume : consumes) {
                // The running sum is rounded to two decimals after each item, so total equals the
                // sum of the rounded line amounts.
                total = new BigDecimal(consume.getPrice()).multiply(new BigDecimal(consume.getQuantity())).add(new BigDecimal(total)).setScale(2, RoundingMode.HALF_UP).toString();
            }

            // 如果总金额为0，则不按金额分摊
            if (Double.parseDouble(total) > 0) {

                // 暂存优惠的剩余金额
                String discountAmountRest = discountAmount;
                // 按金额比例分摊到各消费项
                int length = consumes.size();
                for (int i = 0; i < length; i++) {

                    String discountMoney;
                    Consume consume = consumes.get(i);
                    // The last item takes whatever is left, so the shares always add up exactly to
                    // discountAmount despite rounding down. Example: lines 30.00 and 70.00 with a
                    // discount of 10.00. The first gets 30.00/100.00 = 0.30, times 10.00 = 3.00.
                    // The last gets 7.00.
                    if (i == length - 1) {
                        // 最后一项取剩余的优惠金额
                        discountMoney = discountAmountRest;
                        discountAmountRest = "0.00";
                    } else {
                        // divide keeps the scale of the line amount, usually 2, and rounds down.
                        // The ratio is therefore truncated to two decimals before multiplying.
                        discountMoney = new BigDecimal(consume.getPrice())
                                .multiply(new BigDecimal(consume.getQuantity()))
                                .divide(new BigDecimal(total), RoundingMode.DOWN)
                                .multiply(new BigDecimal(discountAmount))
                                .setScale(2, RoundingMode.DOWN).toString();

                        // 从剩余金额中扣除本项的优惠
                        discountAmountRest = new BigDecimal(discountAmountRest).subtract(new BigDecimal(discountMoney)).toString();
                    }

                    // 追加优惠金额
                    String consumeDiscountMoneyEnd = new BigDecimal(discountMoney).add(new BigDecimal(consume.getDiscountMoney())).toString();
                    // The running total adds the item's discount after merging, so the returned
                    // value includes discount money these items already carried.
                    discountTotal = new BigDecimal(consumeDiscountMoneyEnd).add(new BigDecimal(discountTotal)).toString();

                    // 写回消费项
                    consume.setDiscountMoney(consumeDiscountMoneyEnd);
                }

                return discountTotal;
            }
        }

        // 手动优惠比例
        if (percentage > 100) {
            throw new RuntimeException("手动优惠比例不能大于100");
        } else if (percentage <= 0) {
            throw new RuntimeException("手动优惠比例必须大于0");
        } else if (percentage == 100) {
            // 这是不打折
            return discountTotal;
        }

        // 遍历消费项进行折扣处理
        for (Consume consume : consumes) {
            // Percentage is the share paid, so 80 means a 20% discount. Example: 12.50 × 3 × 20 /
            // 100 = 7.50, rounded down to cents.
            int percentageEnd = 100 - percentage;
            String discountMoney = new BigDecimal(consume.getPrice())
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .multiply(new BigDecimal(percentageEnd))
                    .divide(new BigDecimal(100), RoundingMode.DOWN)
                    .setScale(2, RoundingMode.DOWN).toString();

            // 追加优惠金额
            String consumeDiscountMoneyEnd = new BigDecimal(discountMoney).add(new BigDecimal(consume.getDiscountMoney())).toString();
            discountTotal = new BigDecimal(consumeDiscountMoneyEnd).add(new BigDecimal(discountTotal)).toString();

            // 写回消费项
            consume.setDiscountMoney(consumeDiscountMoneyEnd);
        }

        return discountTotal;
    }


    /**
     * Returns the discountable items from consumeList, excluding gifts, items with allowDiscount
     * other than 1, locked items, and, when dictionary 3800 is 2, items that have price records.
     */
    private List<Consume> payV3CheckDiscount(long userId, List<Consume> consumeList) {

        // 验证数据
        if (consumeList == null || consumeList.size() == 0) {
            return new ArrayList<>();
        }

        // 去除赠送消费项
        List<String> consumeOriginalIds = consumeList.stream().filter(item -> {
            return Double.parseDouble(item.getPrice()) > 0 && Double.parseDouble(item.getQuantity()) > 0;
        }).filter(item -> item.getAllowDiscount() == 1).map(Consume::getId).collect(Collectors.toList());

        // 没有要打折的消费项
        if (consumeOriginalIds.size() == 0) {
            return new ArrayList<>();
        }

        // 检查哪些不允许打折
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 3800L);
        List<String> consumeIdsNotAllow = new ArrayList<>();
        // A non-numeric dictionary value makes parseInt throw.
        if (Integer.parseInt(dictionaryRes) == 2) {
            // 字典配置为2时，有价格记录的消费项也不允许打折
            consumeIdsNotAllow.addAll(consumePriceMapper.findConsumeIdsByConsumeIds(consumeOriginalIds));
        }
        // 锁定的消费项不允许打折
        consumeIdsNotAllow.addAll(consumeLockMapper.findConsumeIdsByConsumeIds(consumeOriginalIds));

        // 过滤掉不允许打折的消费项
        return consumeList.stream().filter(item -> {
            return consumeOriginalIds.contains(item.getId()) && !consumeIdsNotAllow.contains(item.getId());
        }).collect(Collectors.toList());
    }


    /**
     * 订单分单状态
     *
     * @param order 订单
     */
    public void orderUpdateSplitBill(Order order, List<Consume> consumes) {

        if (consumes == null || consumes.size() == 0) {
            return;
        }

        // 本次消费项涉及的账单ID
        List<String> billIds = consumes.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());

        // 找到所有账单的所有消费项
        Map<String, List<Consume>> consumeAllMap = consumeMapper.findNormalListByBillIds(order.getUserId(), billIds).stream().collect(Collectors.groupingBy(Consume::getBillId));

        // 没有正常状态的消费项则不处理
        if (consumeAllMap.size() == 0) {
            return;
        }

        // 只看本次正常结账（状态10）的消费项
        Map<String, List<Consume>> consumeMap = consumes.stream().filter(item -> item.getStatus() == 10).collect(Collectors.groupingBy(Consume::getBillId));


        // 遍历账单 查看是否有账单只结算了部分消费项
        for (Map.Entry<String, List<Consume>> entry : consumeMap.entrySet()) {
            String billId = entry.getKey();
            if (consumeAllMap.containsKey(billId)) {
                // 本次结算的消费项数量与账单全部消费项数量不同 就算部分结账
                if (consumeAllMap.get(billId).size() != entry.getValue().size()) {
                    if (20 != order.getSplitBill()) {
                        order.setSplitBill(20);
                    }
                    return;
                }
            }
        }
        // 否则就是全部结账
        if (10 == order.getSplitBill()) {
            return;
        }
        order.setSplitBill(10);
    }


    /**
     * 创建增加流水号
     *
     * @param userId           商户ID
     * @param transferList 传输列表
     * @param date         日期
     * @param now          当前时间
     * @return java.lang.String
     */
    private String createOrderNumber(long userId, List<Map<String, Object>> transferList, String date, long now) {

        int number = 1;
        // The sequence is per merchant and date string. The first order of a date starts at 1.
        OrderSerialNumber orderSerialNumber = orderSerialNumberMapper.findNumberByDate(userId, date);
        if (orderSerialNumber != null) {
            number = orderSerialNumber.getNumber() + 1;
            int orderSerialNumberUpdateRes = orderSerialNumberMapper.updateNumberById(orderSerialNumber.getId(), number, now);
            // An update that touches no row aborts with an exception, so no number is handed out
            // without a stored counter.
            if (orderSerialNumberUpdateRes == 0) {
                throw new RuntimeException("操作失败");
            }

            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "order_serial_number:update");
            // conditionData is serialized before setNumber and setUpdatedAt, so it holds the old
            // row while data holds the new one. Reordering these lines would make both carry the
            // new values.
            transferMap.put("conditionData", JsonUtil.objToStr(orderSerialNumber));
            orderSerialNumber.setNumber(number);
            orderSerialNumber.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(orderSerialNumber));

            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("number", orderSerialNumber.getNumber());
                put("updated_at", orderSerialNumber.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);

        } else {

            OrderSerialNumber orderSerialNumberCreate = OrderSerialNumber.builder().createdAt(now).updatedAt(now).date(date).userId(userId).number(number).build();
            int orderSerialNumberRes = orderSerialNumberMapper.insert(orderSerialNumberCreate);
            if (orderSerialNumberRes == 0) {
                throw new RuntimeException("操作失败");
            }
            // A create entry has no prior row, so conditionData is empty and data doubles as
            // modifyData.
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "order_serial_number:create");
                put("data", JsonUtil.objToStr(orderSerialNumberCreate));
                put("modifyData", JsonUtil.objToStr(orderSerialNumberCreate));
                put("conditionData", "");
            }});
        }

        return String.format("%04d", userId) + new SimpleDateFormat("yyMMdd").format(commonService.dateStrToDate("yyyy-MM-dd", date)) + String.format("%04d", number);
    }

}
