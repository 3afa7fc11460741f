package cn.ku52.taishan.finance.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmpowerCreateRequest;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.HandProjectDto;
import cn.ku52.taishan.basic.dto.PayTypeDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.ProjectPriceDto;
import cn.ku52.taishan.basic.dto.ProjectPriceRequest;
import cn.ku52.taishan.basic.dto.RoomDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.UserInfoInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.constant.Asset;
import cn.ku52.taishan.common.exception.BusinessException;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateItemRequest;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.BillDto;
import cn.ku52.taishan.finance.dto.BillGetConsumePriceRequest;
import cn.ku52.taishan.finance.dto.BillPadServeDto;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.BillServeDto;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.BillUpdateRequest;
import cn.ku52.taishan.finance.dto.ConsumePadServeDto;
import cn.ku52.taishan.finance.dto.ConsumeServeDto;
import cn.ku52.taishan.finance.dto.ConsumeUpdateInner;
import cn.ku52.taishan.finance.dto.DeleteConsumeDto;
import cn.ku52.taishan.finance.dto.EmployeeProjectForUpdateDto;
import cn.ku52.taishan.finance.dto.EmployeeUpdateConsumeDto;
import cn.ku52.taishan.finance.dto.OrderCheckCouponRequest;
import cn.ku52.taishan.finance.dto.OrderCodePayRequest;
import cn.ku52.taishan.finance.dto.OrderPadCardPayMoneyV2Request;
import cn.ku52.taishan.finance.dto.OrderRequest;
import cn.ku52.taishan.finance.dto.OrderWriteCodeRequest;
import cn.ku52.taishan.finance.dto.RoomOpenDto;
import cn.ku52.taishan.finance.dto.UpdateConsumeDto;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.dto.inner.BillCreateInner;
import cn.ku52.taishan.finance.dto.inner.BillPayV3Inner;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeRecordCreateInner;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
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
import cn.ku52.taishan.finance.model.Batch;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.BillTransfer;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ConsumeInfo;
import cn.ku52.taishan.finance.model.ConsumeLock;
import cn.ku52.taishan.finance.model.ConsumePrice;
import cn.ku52.taishan.finance.model.ConsumeRecord;
import cn.ku52.taishan.finance.model.DiscountTag;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.OrderExecution;
import cn.ku52.taishan.finance.model.OrderFreeConsume;
import cn.ku52.taishan.finance.model.OrderSerialNumber;
import cn.ku52.taishan.finance.model.Payment;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.model.RoomRemark;
import cn.ku52.taishan.finance.model.SellConsume;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.AppointOrderRemarkDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointSkipCreateInnerRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;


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
            Map<String, Consume> consumeOriginalMap = consumeListData.stream().map(item -> JsonUtil.strToObj(JsonUtil.objToStr(item), Consume.class)).collect(Collectors.toMap(Consume::getId, Function.identity()));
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

/*
 * Bill operations that change the database and also queue each change as a transfer record through
 * TransferCommonService.insertList.
 */

    /**
     * Moves one hand's bill out of its batch into a newly created batch. The bill must be in
     * status 10 or 20, and at least one other service bill must stay behind in the old batch.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean unbindGroup(Operator operator, int handId, String batchId) {
        if (handId <= 0) {
            throw new ValidationException("手牌ID不合法[handId]");
        }

        if (StringUtils.isEmpty(batchId)) {
            throw new ValidationException("批次ID不允许为空[batchId]");
        }

        Bill bill = billMapper.findOneByBatchIdAndHandId(operator.getUserId(), batchId, handId);
        if (bill == null) {
            throw new DataNotExistException("该手牌账单不存在");
        }

        if (!(bill.getStatus() == 10 || bill.getStatus() == 20)) {
            throw new RuntimeException("该账单不是服务中的状态,不允许操作");
        }

        List<String> billIdList = billMapper.findServiceIdsByBatchId(operator.getUserId(), batchId);
        // A batch with a single service bill cannot be split, because unbinding that bill would
        // leave the old batch without one.
        if (billIdList.size() == 1) {
            throw new RuntimeException("批次下只有一个手牌，不允许解绑");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        // The new batch gets the same transferList, so it is inserted in the single insertList
        // call at the end, before the bill record added below.
        Batch batchCreate = batchService.create(operator, transferList);

        long now = Instant.now().getEpochSecond();
        int updateBillRes = billMapper.updateBatchIdByIds(batchCreate.getId(),
                now,
                new ArrayList<String>() {
                    {
                        add(bill.getId());
                    }
                });

        // Zero updated rows throws, which rolls back the transaction, including the batch created
        // above.
        if (updateBillRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<String, Object>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "bill:update");
        // conditionData must be serialized before the setters below, so that it holds the bill as
        // it was before the change while data holds it after.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setBatchId(batchCreate.getId());
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("batch_id", bill.getBatchId());
                put("updated_at", bill.getUpdatedAt());
            }
        };
        // modifyData carries only the changed columns, keyed by column name.
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

        transferList.add(transferMap);
        transferCommonService.insertList(transferList, "bill:unbind_group");
        return true;
    }

    /**
     * Sets one service type on a list of bills, then on their unpaid normal consumes (with prices
     * recomputed) and on their works, and queues a transfer record for every changed row.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean changeType(Operator operator, String billIdsString, Integer serviceType) {
        if (StringUtils.isEmpty(billIdsString)) {
            throw new ValidationException("账单IDS不允许为空[bill_ids]");
        }

        List<String> billIds;
        try {
            billIds = (List<String>) JsonUtil.strToObj(billIdsString, List.class);
        } catch (Exception e) {
            throw new ValidationException("账单IDS不合法[bill_ids]");
        }

        // Duplicates are rejected here, which lets the count comparison below detect missing
        // bills.
        if (billIds.size() !=
                (new HashSet<>(billIds)).size())
            throw new ValidationException("账单ID不允许重复");

        if (serviceType == null) {
            throw new ValidationException("服务方式不允许为空[service_type]");
        }
        if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new ValidationException("服务方式不合法[service_type]");
        }

        List<Bill> billList = billMapper.findServiceByIds(operator.getUserId(),
                billIds);

        // When nothing is found, the first requested ID is reported.
        if (billList.size() == 0) {
            throw new DataNotExistException("账单不存在 ID: " + billIds.get(0));
        }

        if (billList.size() != billIds.size()) {
            List<String> billIdsExists = billList.stream().map(Bill::getId).collect(Collectors.toList());
            List<String> billIdsNotExists = billIds.stream().filter(item -> !billIdsExists.contains(item))
                    .collect(Collectors.toList());
            if (billIdsNotExists.size() > 0) {
                throw new DataNotExistException("账单不存在 ID: " + billIdsNotExists.get(0));
            }
        }

        List<Bill> billUpdateList = billList.stream().filter(item -> item.getServiceType() != serviceType)
                .collect(Collectors.toList());

        // If every bill already has the requested type, nothing is written and no transfer record
        // is queued.
        if (billUpdateList.size() == 0) {
            return true;
        }
        List<String> billUpdateIds = billUpdateList.stream().map(Bill::getId).collect(Collectors.toList());

        List<Map<String, Object>> transferList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        int billUpdateRes = billMapper.updateServiceTypeByIds(serviceType, now, billUpdateIds);
        // Every selected bill must be updated; a shorter count throws and rolls everything back.
        if (billUpdateRes != billUpdateIds.size()) {
            throw new RuntimeException("操作失败");
        }

        for (Bill bill : billUpdateList) {
            Map<String, Object> transferMap = new HashMap<String, Object>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "bill:update");
            // Snapshot taken before the setters, as in unbindGroup.
            transferMap.put("conditionData", JsonUtil.objToStr(bill));
            bill.setServiceType(serviceType);
            bill.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(bill));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("service_type", bill.getServiceType());
                    put("updated_at", bill.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        List<Consume> consumeList = consumeMapper.findNormalListByBillIds(operator.getUserId(), billUpdateIds);
        // With no normal consumes, only the bill records are inserted, and the timeout
        // accumulation at the end of the method does not run.
        if (consumeList.size() == 0) {
            transferCommonService.insertList(transferList, "bill:change_type");
            return true;
        }

        // Per the messages, pay 10 is unpaid. A single consume in any other pay state aborts the
        // whole change.
        boolean consumesPay = consumeList.stream().anyMatch(item -> item.getPay() != 10);
        if (consumesPay) {
            throw new ValidationException("账单中存在已结账或结账中的消费，不可修改账单类型");
        }
        for (Consume consume : consumeList) {
            // 如果 更新的消费 消费方式一样 则 不修改
            if (consume.getServiceType() == serviceType) {
                continue;
            }
            Map<String, Object> transferMap = new HashMap<String, Object>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consume));

            consume.setServiceType(serviceType);
            // The service type is set first so that the recomputed price, base price and price
            // plan use the new type.
            commonService.projectPrice(consume, true);
            commonService.projectBasicPrice(consume);
            int consumeUpdateRes = consumeMapper.updateServiceTypeById(consume.getId(), serviceType, consume.getPrice(), consume.getPricePlanId(), consume.getBasePrice(), now);
            if (consumeUpdateRes == 0) {
                throw new RuntimeException("消费操作失败");
            }
            consume.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("service_type", consume.getServiceType());
                    put("price", consume.getPrice());
                    put("base_price", consume.getBasePrice());
                    put("price_plan_id", consume.getPricePlanId());
                    put("updated_at", consume.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

            transferList.add(transferMap);
            // Receives the consume after its update and appends to the same transferList.
            sellConsumeService.updateNoChangeSellEmployeeId(consume, transferList);
        }

        // Works are read for all normal consumes, including those skipped above, and only those
        // whose type differs are updated.
        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(),
                consumeList.stream().map(Consume::getId).collect(Collectors.toList())
        ).stream().filter(item -> item.getServiceType() != serviceType).collect(Collectors.toList());
        if (workList.size() > 0) {
            int workUpdateRes = workMapper.updateServiceTypeByIds(serviceType, workList.stream().map(Work::getId)
                    .collect(Collectors.toList()), now);
            // A partial work update throws and rolls back the bill and consume updates.
            if (workList.size() != workUpdateRes) {
                throw new RuntimeException("技师服务表操作失败");
            }
            for (Work work : workList) {
                Map<String, Object> transferMap = new HashMap<String, Object>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "work:update");
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                work.setServiceType(serviceType);
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {
                    {
                        put("service_type", work.getServiceType());
                        put("updated_at", work.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

                transferList.add(transferMap);
            }
        }
        //超时时长累计
        for (Bill bill : billUpdateList) {
            // Runs after the bill, consume and work rows have the new type, once per changed bill.
            timeoutAddConsumeService.createByBillId(operator.getUserId(), bill.getId(), transferList);
        }
        //生成 变更项到 transfer
        transferCommonService.insertList(transferList, "bill:change_type");
        return true;
    }

    /*
    调整消费数量
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updatedQuantity(Operator operator, String consumeId, String billId, String quantityNew) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }
        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空[billId]");
        }

        if (StringUtils.isEmpty(quantityNew)) {
            throw new ValidationException("数量不允许为空[quantity]");
        }

        // The text is checked before the Double.parseDouble calls below.
        commonService.checkStringQuantity(quantityNew, "数量不合法[quantity]", false);


        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费不存在");
        }
        if (consume.getPay() != 10) {
            throw new ValidationException("该消费不是未支付状态,不允许操作");
        }

        if (consume.getStatus() != 10) {
            throw new ValidationException("该消费不是正常状态,不允许操作");
        }
        if (!consume.getBillId().equals(billId)) {
            throw new ValidationException("账单ID与消费ID不匹配");
        }

        //数量 未变化 不处理
        if (quantityNew.equals(consume.getQuantity()) || Double.parseDouble(quantityNew) == Double.parseDouble(consume.getQuantity())) {
            // The quantity counts as unchanged when the text matches or the numbers match; for
            // example "2" and "2.0" both parse to 2.0. No update or transfer record is made.
            return true;
        }
        // 消费数据 request1
        Map<String, Object> consumeRequestMap = new HashMap<String, Object>();
        consumeRequestMap.put("quantity", quantityNew);
        consumeRequestMap.put("service_type", consume.getServiceType());
        consumeRequestMap.put("project_id", consume.getProjectId());
        //钟类型
        consumeRequestMap.put("clock_type", consume.getClockType());
        // The service-begin check is turned off in the DTO below.
        consumeRequestMap.put("service_begin", "");
        consumeRequestMap.put("room_id", consume.getRoomId());

        //技师工作记录 request2
        List<Map<String, Long>> worksMapList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId).stream().map(
                item -> new HashMap<String, Long>() {{
                    // Only the employee IDs of the existing works are passed, so the same
                    // technicians are kept.
                    put("employee_id", item.getEmployeeId());
                }
                }).collect(Collectors.toList());

        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consumeId);

        // The request is rebuilt from the stored consume, with only the quantity replaced.
        BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                .consumeId(consumeId)
                .consume(JsonUtil.objToStr(consumeRequestMap))
                .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                .works(JsonUtil.objToStr(worksMapList))
                .build();
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(operator.getUserId())
                .operatorEmployeeId(operator.getEmployeeId())
                .request(billUpdateConsumeRequest)
                .canCheckServiceBegin(false)
                .canCheckTask(false)
                .canTransferInsert(true)
                .actionFrom("pc")
                .build();
        updateConsumeInner(updateConsumeDto);
        return true;
    }

    /**
     * 修改钟类型
     *
     * @param operator  操作人
     * @param consumeId
     * @param clockType
     */
    public void mobileConsumeUpdateClockTypeInner(Operator operator, String consumeId, Integer clockType) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }

        if (clockType == null) {
            throw new ValidationException("钟类型不允许为空[clockType]");
        }

        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)) {
            throw new ValidationException("钟类型不合法[clockType]");
        }

        // A setting value of 2 refuses the change. A value that is not numeric throws
        // NumberFormatException.
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2770L);
        if (Integer.parseInt(dictionaryRes) == 2) {
            throw new RuntimeException("您无权更改种类型");
        }

        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        if (consume.getStatus() != 10) {
            throw new ValidationException("消费单不是正常状态,不允许操作");
        }

        // Only pay 20 is refused here. Unlike updatedQuantity, other pay values are allowed
        // through.
        if (consume.getPay() == 20) {
            throw new ValidationException("消费单已经是支付状态,不允许操作");
        }
        if (consume.getClockType() == clockType) {
            throw new ValidationException("钟类型与项目的原钟类型相同");
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        // Exactly one work is required, and it must belong to the operator's own employee.
        if (workList.size() == 0) {
            throw new RuntimeException("该消费单没有工作记录,不允许操作");
        }
        if (workList.size() > 1) {
            throw new RuntimeException("该消费单是多人服务项目,不允许操作");
        }
        Work work = workList.get(0);
        if (work.getEmployeeId() != operator.getEmployeeId()) {
            throw new RuntimeException("操作有误，非当前技师服务的项目");
        }


        // 消费数据 request1
        Map<String, Object> consumeRequestMap = new HashMap<String, Object>();
        // Quantity, service type, project and room are copied unchanged, so only the clock type
        // differs.
        consumeRequestMap.put("quantity", consume.getQuantity());
        consumeRequestMap.put("service_type", consume.getServiceType());
        consumeRequestMap.put("project_id", consume.getProjectId());
        //钟类型
        consumeRequestMap.put("clock_type", clockType);
        consumeRequestMap.put("service_begin", "");
        consumeRequestMap.put("room_id", consume.getRoomId());

        //技师工作记录 request2
        Map<String, Long> worksMap = new HashMap<String, Long>();
        worksMap.put("employee_id", work.getEmployeeId());

        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consumeId);

        BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                .consumeId(consumeId)
                .consume(JsonUtil.objToStr(consumeRequestMap))
                .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                .works(JsonUtil.objToStr(new ArrayList<Map<String, Long>>() {
                    {
                        add(worksMap);
                    }
                }))
                .build();
        // Built like the one in updatedQuantity, but without actionFrom.
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(operator.getUserId())
                .operatorEmployeeId(operator.getEmployeeId())
                .request(billUpdateConsumeRequest)
                .canCheckServiceBegin(false)
                .canCheckTask(false)
                .canTransferInsert(true)
                .build();
        updateConsumeInner(updateConsumeDto);

    }

    /**
     * 设备更改消费项目
     *
     * @param operator  操作者信息
     * @param consumeId 消费ID
     * @param projectId 要更改的项目ID
     * @return 更改后的消费数据
     */
    @Transactional(rollbackFor = Exception.class)
    public EmployeeUpdateConsumeDto deviceUpdateConsume(Operator operator, String consumeId, Long projectId) {

        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }
        if (projectId == null) {
            throw new ValidationException("项目ID不允许为空[projectId]");
        }

        if (projectId <= 0) {
            throw new ValidationException("项目ID不合法[projectId]");
        }

        // The room id comes from the auth context and must parse as a long, or a
        // NumberFormatException is thrown.
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        //是否允许技师修改项目
        String dictionaryUpdate = commonService.dictionaryFindByTypeId(operator.getUserId(), 2780L);

        // Setting 2780 with value 2 forbids project changes. A non-numeric value makes parseInt
        // throw.
        if (Integer.parseInt(dictionaryUpdate) == 2) {
            throw new RuntimeException("您无权更改项目");
        }
        //消费单据
        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        // Only consumes with status 10 may change; a pay value of 20 is also refused.
        if (consume.getStatus() != 10) {
            throw new ValidationException("消费单不是正常状态,不允许操作");
        }
        if (consume.getPay() == 20) {
            throw new ValidationException("消费单已经是支付状态,不允许操作");
        }
        // Nothing else on the consume may change; picking the same project is refused.
        if (consume.getProjectId() == projectId) {
            throw new ValidationException("项目与消费的原项目相同");
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        // Exactly one normal work record is required. The rebuilt request below sends a
        // single-employee works list built from it.
        if (workList.size() == 0) {
            throw new RuntimeException("该消费单没有工作记录,不允许操作");
        } else if (workList.size() > 1) {
            throw new RuntimeException("该消费单是多人服务项目,不允许操作");
        }
        Work work = workList.get(0);
        if (work.getEmployeeId() != operator.getEmployeeId()) {
            throw new RuntimeException("操作有误，非当前技师服务的项目");
        }

        // 不允许降价
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3620L);
        // The price rule applies only when setting 3620 equals 1. Any other number allows cheaper
        // projects.
        if (Integer.parseInt(dictionaryRes) == 1) {
            // Copies the pricing inputs of the current consume but swaps in the new project.
            // `projectPrice` then writes the price into this object, which is read back just
            // below.
            Consume consumePrice = Consume.builder()
                    .userId(consume.getUserId())
                    .projectId(projectId)
                    .serviceType(consume.getServiceType())
                    .clockType(consume.getClockType())
                    .starLevel(consume.getStarLevel())
                    .billId(consume.getBillId())
                    .build();
            commonService.projectPrice(consumePrice, true);
            // Prices are strings parsed as doubles, and the new price must be strictly higher.
            // With a current price of 98.00, a new 98.00 is refused and 128.00 passes.
            if (Double.parseDouble(consumePrice.getPrice()) <= Double.parseDouble(consume.getPrice())) {
                throw new RuntimeException("只能更换价格更高的项目哦");
            }
        }


        Map<String, Object> consumeRequestMap = new HashMap<>();
        consumeRequestMap.put("quantity", consume.getQuantity());
        consumeRequestMap.put("service_type", consume.getServiceType());
        consumeRequestMap.put("project_id", projectId);
        consumeRequestMap.put("clock_type", consume.getClockType());
        consumeRequestMap.put("service_begin", "");
        consumeRequestMap.put("room_id", consume.getRoomId());
        // Keeps the one employee already serving. The keys are snake_case because the map is
        // serialized to JSON for the update request.
        Map<String, Long> worksMap = new HashMap<>();
        worksMap.put("employee_id", work.getEmployeeId());
        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consumeId);
        BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                .consumeId(consumeId)
                .consume(JsonUtil.objToStr(consumeRequestMap))
                .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                .works(JsonUtil.objToStr(new ArrayList<Map<String, Long>>() {{
                    add(worksMap);
                }}))
                .build();
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(operator.getUserId())
                .operatorEmployeeId(operator.getEmployeeId())
                .request(billUpdateConsumeRequest)
                .canCheckServiceBegin(false)
                .canCheckTask(false)
                .canTransferInsert(true)
                .build();
        updateConsumeInner(updateConsumeDto);

        // 单独请求项目数据
        ProjectDto projectDto = commonService.findNormalProjectDtoById(operator.getUserId(),
                projectId, "获取项目数据失败");
        // Re-reads the consume after the update, so the response shows the stored result rather
        // than the values checked above.
        EmployeeUpdateConsumeDto res = modelMapper.map(
                consumeMapper.findOneById(operator.getUserId(), consumeId),
                EmployeeUpdateConsumeDto.class
        );
        res.setProjectInfo(projectDto);
        res.setProjectName(projectDto.getName());
        res.setProjectName2(projectDto.getName());
        // An unknown clock type yields an empty string, not null.
        res.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(res.getClockType(), ""));
        // The star level string is looked up only for a positive level; otherwise it stays unset.
        if (res.getStarLevel() > 0) {
            // 需要获取技师等级字符串
            String starLevelString = commonService.dictionaryFindValueById(operator.getUserId(), res.getStarLevel(), "获取技师星级数据失败");
            res.setStarLevelString(starLevelString);
        }
        return res;
    }

    /**
     * 获取可以当前技师修改的项目列表
     */
    public List<EmployeeProjectForUpdateDto> deviceProjectForUpdate(Operator operator, String consumeId) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费单ID不允许为空");
        }

        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费不存在");
        }

        if (consume.getStatus() != 10) {
            throw new RuntimeException("消费单不是正常状态,不允许操作");
        }

        //是否允许用户修改项目
        String dictionaryUpdate = commonService.dictionaryFindByTypeId(operator.getUserId(), 2780L);

        if (Integer.parseInt(dictionaryUpdate) == 2) {
            throw new RuntimeException("您无权更改项目");
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        if (workList.size() == 0) {
            throw new RuntimeException("该消费单没有工作记录,不允许操作");
        } else if (workList.size() > 1) {
            throw new RuntimeException("该消费单是多人服务项目,不允许操作");
        }
        Work work = workList.get(0);
        if (work.getEmployeeId() != operator.getEmployeeId()) {
            throw new RuntimeException("操作有误，非当前技师服务的项目");
        }

        JsonResult<List<ProjectDto>> projectRes = basicClient.projectFindNormalNotGoodsList(operator.getUserId());
        if (!projectRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectRes.getMessage());
        }
        // Every normal non-goods project is returned with a price computed from this consume's
        // star level, clock type and service type. That is one pricing call per project. The
        // current project and cheaper ones are not filtered out here; `deviceUpdateConsume`
        // rejects them.
        return projectRes.getData().stream().map(item -> {
            Consume consumePrice = Consume.builder()
                    .userId(consume.getUserId())
                    .projectId(item.getId())
                    .starLevel(consume.getStarLevel())
                    .clockType(consume.getClockType())
                    .serviceType(consume.getServiceType())
                    .billId(consume.getBillId())
                    .build();
            commonService.projectPrice(consumePrice, true);
            return EmployeeProjectForUpdateDto.builder()
                    .id(item.getId())
                    .price(consumePrice.getPrice())
                    .name(item.getName())
                    .number(item.getNumber())
                    .defaultQuantity(item.getDefaultQuantity())
                    .needRoom(item.getNeedRoom())
                    .clock(item.getClock())
                    .totalPerson(item.getTotalPerson())
                    .type(item.getType())
                    .serviceTime(item.getServiceTime())
                    .typeString(item.getTypeString())
                    .unitString(item.getUnitString())
                    .bedTypeString(item.getBedTypeString())
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * 设备更改消费钟种
     *
     * @param operator  操作者信息
     * @param consumeId 消费单ID
     * @param clockType 钟种
     * @return boolean
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceUpdateClockType(Operator operator, String consumeId, Integer clockType) {
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        mobileConsumeUpdateClockTypeInner(operator, consumeId, clockType);
        return true;
    }

    /**
     * 设备删除消费单（撤单）
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceDeleteConsume(Operator operator, String consumeId) {
        // Setting 2760 with value 2 forbids deleting.
        String dictionaryDelete = commonService.dictionaryFindByTypeId(operator.getUserId(), 2760L);
        if (Integer.parseInt(dictionaryDelete) == 2) {
            throw new RuntimeException("您无权删除项目");
        }
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        // A null billId skips the bill match check. employeeBack is 0, and the operator must be
        // one of the consume's workers.
        deleteConsumeInner(operator, consumeId, null, 0, true, true);
        return true;
    }

    public DeleteConsumeDto deleteConsumeForPc(Operator operator, String consumeId, String billId, Integer employeeBack, boolean canOperatorEmployeeId) {
        // 判断是否需要走前台开单审核
        DeleteConsumeDto deleteConsumeDto = new DeleteConsumeDto();
        // Double negation: the audit path runs only when the request came through the gateway and
        // setting 4930 parses to 1. Every other case deletes at once. A non-numeric setting value
        // throws before either path runs.
        if (!(!AuthContext.isGateway() || Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4930L)) != 1)) {

            // Only files an approval request; nothing is deleted here. The caller learns this from
            // action 0.
            deleteConsumeByConsumeIdForFrontAudit(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
            deleteConsumeDto.setAction(0);
            deleteConsumeDto.setMessage("已提交申请，需管理员审核才会生效!");
            return deleteConsumeDto;
        }

        // Goes through the proxy so `deleteConsume` runs in its own transaction. This method is
        // not transactional itself.
        billService.deleteConsume(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
        deleteConsumeDto.setAction(1);
        deleteConsumeDto.setMessage("删除成功");
        return deleteConsumeDto;
    }

    /**
     * 前台开单审核逻辑专用
     * 申请删除消费
     */
    private void deleteConsumeByConsumeIdForFrontAudit(Operator operator, String consumeId, String billId,
                                                       int employeeBack, boolean canOperatorEmployeeId) {

        // The operator's employee id is recorded as the requester, so it must be positive.
        if (operator.getEmployeeId() <= 0) {
            throw new RuntimeException("当前操作员工有误[0]");
        }

        // 先检测是否可以删除消费
        Map<String, Object> checkResult = checkForDeleteConsume(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
        Consume consume = (Consume) checkResult.get("consume");
        Bill bill = (Bill) checkResult.get("bill");
        // 再获取这个消费的详细信息，用于生成审批数据
        // 手牌数据
        Map<String, Object> empowerDataInfo = new HashMap<>();
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");
        // Defaults keep both keys present even when no room is found.
        Map<String, String> roomData = new HashMap<>();
        roomData.put("number", "");
        roomData.put("name", "");
        // Setting 2360 chooses the room source. With "1", the room comes from the consume and is
        // left blank when roomId is 0 or less. With any other value it is resolved through the
        // hand, and a failure there throws.
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // 查找房间数据
        if (createBillType.equals("1")) {
            if (consume.getRoomId() > 0) {
                RoomInnerDto roomInnerDto = commonService.findRoomDtoById(operator.getUserId(), consume.getRoomId(),
                        "房间不存在");
                roomData.put("number", roomInnerDto.getNumber());
                roomData.put("name", roomInnerDto.getName());
            }
        } else {
            RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(operator.getUserId(), bill.getHandId(),
                    "房间开单模式有误");
            roomData.put("number", roomInnerDto.getNumber());
            roomData.put("name", roomInnerDto.getName());
        }

        // 项目数据
        List<Map<String, Object>> projectList = new ArrayList<>();
        ProjectDto projectDto = commonService.findProjectDtoById(operator.getUserId(),
                consume.getProjectId(), "消费的项目数据不存在");
        Map<String, Object> projectData = new HashMap<>();
        projectData.put("name", projectDto.getName());
        projectData.put("quantity", consume.getQuantity());
        projectList.add(projectData);

        // 技师数据
        List<Map<String, Object>> employeeList = new ArrayList<>();
        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        // No work records gives an empty employee list. Entry order follows the returned map.
        if (workList.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(),
                    workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()),
                    "获取技师数据失败");
            for (Map.Entry<Long, EmployeeInfoDto> entry : employeeInfoDtoMap.entrySet()) {
                Map<String, Object> employeeData = new HashMap<>();
                employeeData.put("name", entry.getValue().getName());
                employeeData.put("number", entry.getValue().getNumber());
                employeeList.add(employeeData);
            }
        }
        // 请求basic模块接口，添加到授权模块
        empowerDataInfo.put("employee_id", new HashMap<String, String>() {{
            put("name", "操作员工ID");
            put("value", String.valueOf(operator.getEmployeeId()));
        }});
        empowerDataInfo.put("consume_id", new HashMap<String, String>() {{
            put("name", "消费ID");
            put("value", consumeId);
        }});
        empowerDataInfo.put("bill_id", new HashMap<String, String>() {{
            put("name", "账单ID");
            // May be null when the caller gave no bill id.
            put("value", billId);
        }});
        empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
            put("name", "手牌号");
            put("value", handNumberDto.getNumber());
        }});
        empowerDataInfo.put("employee_back", new HashMap<String, String>() {{
            put("name", "是否将技师打回原位");
            put("value", String.valueOf(employeeBack));
        }});
        empowerDataInfo.put("room_number", new HashMap<String, String>() {{
            put("name", "房间号");
            put("value", roomData.get("number"));
        }});
        empowerDataInfo.put("room_name", new HashMap<String, String>() {{
            put("name", "房间名");
            put("value", roomData.get("name"));
        }});
        empowerDataInfo.put("project_list", new HashMap<String, Object>() {{
            put("name", "项目");
            put("value", projectList);
        }});
        empowerDataInfo.put("employee_list", new HashMap<String, Object>() {{
            put("name", "技师");
            put("value", employeeList);
        }});
        Map<String, Object> empowerData = new HashMap<>();
        empowerData.put("info", empowerDataInfo);
        empowerData.put("desc", "");
        // Type 120 with business type "consume:delete" identifies this request in the approval
        // module.
        EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder()
                .userId(operator.getUserId())
                .type(120)
                .employeeId(operator.getEmployeeId())
                .data(JsonUtil.objToStr(empowerData))
                .businessType("consume:delete")
                .build();
        JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
        // A failed call throws, and no approval request exists afterwards.
        if (!empowerRes.isSuccess()) {
            throw new RuntimeException("新增审批数据失败，basic模块接口错误: " + empowerRes.getMessage());
        }
    }

    /**
     * 删除消费
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteConsume(Operator operator, String consumeId, String billId, Integer employeeBack,
                                 boolean canOperatorEmployeeId) {
        deleteConsumeInner(operator, consumeId, billId, employeeBack, canOperatorEmployeeId, true);
        return true;
    }

    /**
     * 删除消费前的校验，返回消费单（consume）及其账单（bill）
     */
    public Map<String, Object> checkForDeleteConsume(Operator operator, String consumeId, String billId,
                                                     Integer employeeBack, boolean canOperatorEmployeeId) {

        int EMPLOYEE_BACK_YES = 1;
        int EMPLOYEE_BACK_NO = 0;

        // Only 0 or 1 is accepted.
        if (employeeBack != EMPLOYEE_BACK_YES && employeeBack != EMPLOYEE_BACK_NO) {
            throw new ValidationException("employeeBack不合法");
        }

        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }

        //消费单据
        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费不存在");
        }

        // A null billId skips this check; otherwise it must equal the consume's own bill.
        if (billId != null && !billId.equals(consume.getBillId())) {
            throw new ValidationException("账单ID与消费ID不匹配");
        }

        //是否限定只能操作当前技师服务的消费
        if (canOperatorEmployeeId) {
            List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId)
                    .stream().filter(item -> {
                        return item.getEmployeeId() == operator.getEmployeeId();
                    }).collect(Collectors.toList());
            if (workList.size() == 0) {
                throw new RuntimeException("操作有误，非当前技师服务的项目");
            }
        }

        Bill bill = billMapper.findOneById(operator.getUserId(), consume.getBillId());
        if (bill == null) {
            throw new DataNotExistException("该账单不存在");
        }
        // Consumes can be deleted only from bills in status 10 or 20.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是使用中的状态,不允许删除消费");
        }
        // The map keys "consume" and "bill" are read back by callers with casts.
        Map<String, Object> result = new HashMap<>();
        result.put("consume", consume);
        result.put("bill", bill);
        return result;
    }

/*
 * Every change is also appended as a map to transferList, with userId, type, conditionData, data
 * and modifyData. Callers pass the same list through all steps and insert it at the end.
 */

    /**
     * 内部删除接口
     */
    public List<Map<String, Object>> deleteConsumeInner(Operator operator, String consumeId, String billId, Integer employeeBack, boolean canOperatorEmployeeId, boolean canInsertTransfer) {
        // The consume and bill come from the check result map under the keys "consume" and "bill".
        Map<String, Object> checkResult = checkForDeleteConsume(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
        Consume consume = (Consume)checkResult.get("consume");
        Bill bill = (Bill)checkResult.get("bill");

        List<Map<String, Object>> transferList = new ArrayList<>();
        // checkConfig is true here, so the dictionary settings decide whether the bill is
        // cancelled.
        deleteOneConsume(operator, consume, bill, transferList, true);

        // This runs after the deletion, so it sees the consume already marked status 20.
        timeoutAddConsumeService.createByBillId(operator.getUserId(), consume.getBillId(), transferList);

        // 校验是不是只剩约钟消费
        consumeService.checkAppointNoNormalConsumeAndBack(operator.getUserId(), consume.getId(), employeeBack, transferList);

        // When canInsertTransfer is false, nothing is stored here; the caller gets the list back
        // and inserts it itself.
        if (canInsertTransfer) {
            transferCommonService.insertList(transferList, "consume:delete");
        }
        return transferList;
    }

    /**
     * checkConfig 表示 使用新的配置检测
     */
    public void deleteOneConsume(Operator operator, Consume consume, Bill bill, List<Map<String, Object>> transferList, boolean checkConfig) {
        if (consume == null) {
            throw new DataNotExistException("\u8be5\u6d88\u8d39\u4e0d\u5b58\u5728");
        }

        // ************ 消费表 ************
        if (consume.getPay() != 10) {
            throw new ValidationException("\u8be5\u6d88\u8d39\u4e0d\u662f\u672a\u652f\u4ed8\u72b6\u6001,\u4e0d\u5141\u8bb8\u5220\u9664");
        }
        if (consume.getStatus() != 10) {
            throw new ValidationException("\u8be5\u6d88\u8d39\u4e0d\u662f\u6b63\u5e38\u72b6\u6001,\u4e0d\u5141\u8bb8\u5220\u9664");
        }
        if (!consume.getBillId().equals(bill.getId())) {
            throw new ValidationException("\u8d26\u5355ID\u4e0d\u5408\u6cd5");
        }
        // One timestamp is shared by the consume, the works, the skip requests and nowDate, so
        // every record of this deletion carries the same second.
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        // Zero updated rows aborts the deletion here, before any transfer entry for it is added.
        int consumeRes = consumeMapper.invalidById(consume.getId(), now);
        if (consumeRes == 0) {
            throw new RuntimeException("\u64cd\u4f5c\u5931\u8d25");
        }

        // The dictionary value must parse as an integer, or parseInt throws. Only 1 turns on the
        // remaining-quantity adjustment.
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 5300L));
        if (limitSaleSetting == 1) {
            ProjectInfo projectInfo = null;
            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(operator.getUserId(), new ArrayList<Long>(){
                {
                    add(consume.getProjectId());
                }
            });
            // projectInfo stays null unless exactly one row matches. The null is then passed on to
            // checkAndAddRemainQuantity.
            if (projectInfoList.size() == 1) {
                projectInfo = projectInfoList.get(0);
            }
            transferList.addAll(projectInfoService.checkAndAddRemainQuantity(operator.getUserId(), limitSaleSetting, projectInfo, consume.getQuantity(), nowDate));
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "consume:update");
        // conditionData is serialised before the status change and data after it, so the entry
        // holds the row both before and after the update. Moving setStatus above this line would
        // make the two identical.
        transferMap.put("conditionData", JsonUtil.objToStr(consume));
        consume.setStatus(20);
        consume.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(consume));
        Map<String, Object> modifyData = new HashMap<String, Object>(){
            {
                put("status", consume.getStatus());
                put("updated_at", consume.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        consumeInfoService.cancelForConsume(operator.getUserId(), operator.getEmployeeId(), consume.getId(), transferList);

        // ************ 技师服务表 ************
        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consume.getId());
        if (workList.size() > 0) {
            int workRes = workMapper.invalidByIds(workList.stream().map(Work::getId).collect(Collectors.toList()), now);
            // The number of updated rows must equal the number of works read. Any mismatch aborts
            // the deletion.
            if (workRes != workList.size()) {
                throw new RuntimeException("\u6280\u5e08\u670d\u52a1\u8868\u64cd\u4f5c\u5931\u8d25");
            }

            for (Work work : workList) {
                Map<String, Object> map = new HashMap<>();
                map.put("userId", operator.getUserId());
                map.put("type", "work:update");
                // This uses the same before/after order as the consume entry. conditionData must
                // be serialised while the work still has its old status.
                map.put("conditionData", JsonUtil.objToStr(work));
                work.setStatus(20);
                work.setUpdatedAt(now);
                map.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyDataWork = new HashMap<String, Object>(){
                    {
                        put("status", work.getStatus());
                        put("updated_at", work.getUpdatedAt());
                    }
                };
                map.put("modifyData", JsonUtil.objToStr(modifyDataWork));
                transferList.add(map);
            }

            // Skip entries are created only for a positive room id. The room lookup further down
            // runs for any non-zero id.
            if (consume.getRoomId() > 0) {
                String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3010L);
                // An empty or non-positive value disables skipping. Otherwise the value is the
                // duration sent for each work, so three works on one room give three requests.
                if (!StringUtils.isEmpty(dictionaryRes) && Integer.parseInt(dictionaryRes) > 0) {
                    for (Work work : workList) {
                        // 预约跳钟
                        AppointSkipCreateInnerRequest appointSkipCreateRequest = AppointSkipCreateInnerRequest.builder()
                                .duration(Integer.parseInt(dictionaryRes))
                                .employeeId(work.getEmployeeId())
                                .roomId(consume.getRoomId())
                                .userId(operator.getUserId())
                                .now(now)
                                .build();
                        JsonResult<Map<String, Object>> appointSkipRes = scheduleClient.appointSkipCreate(appointSkipCreateRequest);
                        if (!appointSkipRes.isSuccess()) {
                            throw new RuntimeException("schedule\u6a21\u5757\u63a5\u53e3\u9519\u8bef: " + appointSkipRes.getMessage());
                        }
                        // Only a non-empty result map is added to the transfer list; null or empty
                        // data adds nothing.
                        if (appointSkipRes.getData() != null && appointSkipRes.getData().size() > 0) {
                            transferList.add(appointSkipRes.getData());
                        }
                    }
                }
            }

            // 技师转为空闲
            employeeStatusService.toFree(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), transferList);
        }

        // 修改给技师的记录状态
        employeeRemindService.update(operator.getUserId(), bill.getId(), transferList);

        // 账单总人数更新
        changeBillTotalPerson(operator.getUserId(), bill.getId(), transferList);

        ProjectDto projectDto = commonService.findNormalProjectDtoById(operator.getUserId(), consume.getProjectId(), "\u83b7\u53d6\u9879\u76ee\u6570\u636e\u5931\u8d25");
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "\u83b7\u53d6\u624b\u724c\u6570\u636e\u5931\u8d25");
        List<Long> employeeIds = workList.stream().map(Work::getEmployeeId).collect(Collectors.toList());
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "\u83b7\u53d6\u6280\u5e08\u6570\u636e\u5931\u8d25");

        // 记录消费改动
        ConsumeRecordCreateInner consumeRecordCreateInner = ConsumeRecordCreateInner.builder()
                .employee("")
                .employeeIds("")
                .project(projectDto.getName())
                .room("")
                .hand(handNumberDto.getNumber())
                .quantity("0.0")
                .beforeQuantity(consume.getQuantity())
                .type(20)
                .build();
        if (consume.getRoomId() != 0) {
            consumeRecordCreateInner.setRoom(commonService.findNormalRoomDtoById(operator.getUserId(), consume.getRoomId(), "\u83b7\u53d6\u623f\u95f4\u6570\u636e\u5931\u8d25").getNumber());
        }
        if (workList.size() > 0) {
            // Numbers and ids are joined in workList order, so position n in both strings refers
            // to the same employee.
            consumeRecordCreateInner.setEmployee(workList.stream().map(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber()).collect(Collectors.joining(",")));
            consumeRecordCreateInner.setEmployeeIds(workList.stream().map(item -> String.valueOf(item.getEmployeeId())).collect(Collectors.joining(",")));
        }
        consumeRecordInsert(consume, bill, operator.getEmployeeId(), consumeRecordCreateInner, transferList);

        // 销售消费表更新，删除销售消费
        sellConsumeService.delete(operator.getUserId(), consume.getId(), transferList);

        // 账单状态更新
        if (!checkConfig) {
            billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
        } else {
            // 判断是不是手牌的状态要转为空闲
            String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
            if (dictionaryRes.equals("1")) {
                // 取消账单后，手牌是否自动变为可接待状态
                String handFreeConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4470L);
                if (Integer.parseInt(handFreeConfig) == 1) {
                    billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
                }
            } else {
                billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
            }
        }
    }

    /**
     * The bill moves to status 30 only when no unpaid consume id is found for it; otherwise
     * nothing changes.
     */
    public void billToFree(long userId, Bill bill, List<Map<String, Object>> transferList) {
        // 校验是不是还有待付款消费
        String consumeIdNotPay = consumeMapper.findIdNotPayByBillId(userId, bill.getId());
        if (consumeIdNotPay != null) {
            return;
        }

        updateStatus(bill, 30, transferList);
    }

    /**
     * Only bills with status 10 or 20 are accepted; anything else throws. The method returns
     * without changes if a prepay bill exists or any normal consume on the bill has pay other than
     * 20.
     */
    public void billToCancel(long userId, Bill bill, List<Map<String, Object>> transferList, long employeeId) {
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("\u8be5\u8d26\u5355\u4e0d\u662f\u670d\u52a1\u4e2d\u72b6\u6001,\u4e0d\u5141\u8bb8\u64cd\u4f5c");
        }

        // 校验是不是还有预付账单
        String prepayBill = prepayBillMapper.findOneByBillId(bill.getId());
        if (prepayBill != null) {
            return;
        }

        // 校验是不是还有待付款消费
        boolean consumeIdsNotPay = consumeMapper.findNormalListByBillId(userId, bill.getId()).stream().anyMatch(item -> item.getPay() != 20);
        if (consumeIdsNotPay) {
            return;
        }

        updateStatus(bill, 50, transferList);

        // 增加一条撤销的记录
        backBillService.create(userId, employeeId, bill, "", transferList);
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions too. By default Spring rolls
     * back only on unchecked ones, and this method declares throws Exception.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> transfer(Operator operator, Long sendHandId, Long receiveHandId, String consumeIdsString, int billTransferType) throws Exception {
        transferInner(operator, sendHandId, receiveHandId, consumeIdsString, billTransferType, true);

        // door_print is "no" by default. It becomes "yes" only when setting 5130 is 1 and the
        // sending hand has no service bill after the transfer.
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("door_print", "no");
        String setting = commonService.dictionaryFindByTypeId(operator.getUserId(), 5130L);
        // Parsing throws if the setting is not an integer.
        if (Integer.parseInt(setting) == 1) {
            Bill sendBill = billMapper.findServiceByHandId(operator.getUserId(), sendHandId);
            if (sendBill == null) {
                resultData.put("door_print", "yes");
            }
        }

        return resultData;
    }

    /**
     * Rejects the call before any write if IDs are missing, non-positive or equal, the consume
     * list is empty or repeated, the send bill is not status 10 or 20 or is a prepaid bill, or a
     * consume is not status 10, not pay 10, or not on the send bill. Every change is appended to
     * the returned list.
     */
    private List<Map<String, Object>> transferInner(Operator operator, Long sendHandId, Long receiveHandId, String consumeIdsString, int billTransferType, boolean canTransferInsert) throws Exception {
        if (sendHandId == null) {
            throw new ValidationException("转移走的手牌ID不允许为空[sendHandId]");
        }

        if (sendHandId <= 0) {
            throw new ValidationException("转移走的手牌ID不合法[sendHandId]");
        }

        if (receiveHandId == null) {
            throw new ValidationException("接收的手牌ID不允许为空[receiveHandId]");
        }

        if (receiveHandId <= 0) {
            throw new ValidationException("接收的手牌ID不合法[receiveHandId]");
        }

        if (StringUtils.isEmpty(consumeIdsString)) {
            throw new ValidationException("消费IDS不允许为空[consumeIds]");
        }

        List<String> consumeIds;
        try {
            consumeIds = JsonUtil.strToObj(consumeIdsString, List.class);
        } catch (Exception e) {
            throw new ValidationException("消费IDS不合法[consumeIds]");
        }

        // Duplicates are rejected because every later step compares an update or insert count with
        // consumeIds.size(), and a repeated ID would make those counts differ.
        if (consumeIds.size() != new HashSet<String>(consumeIds).size()) {
            throw new ValidationException("消费ID不允许重复");
        }

        if (sendHandId.equals(receiveHandId)) {
            throw new ValidationException("接收手牌ID不允许和转移手牌ID相同");
        }

        Bill sendBill = billMapper.findServiceByHandId(operator.getUserId(), sendHandId);
        if (sendBill == null) {
            throw new DataNotExistException("账单不存在");
        }
        if (sendBill.getStatus() != 10 && sendBill.getStatus() != 20) {
            throw new RuntimeException("转移手牌的账单不是服务中的状态,不允许操作");
        }

        String prepayBillId = prepayBillMapper.findOneByBillId(sendBill.getId());
        // 如果是预结账单,不可以转移
        if (prepayBillId != null) {
            throw new ValidationException("预结账单不可转移消费");
        }

        // Stays 0 unless dictionary 2360 is "2"; 0 means consumes keep their room and no room_id
        // is written.
        long roomId = 0;

        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (dictionaryRes.equals("2")) {
            JsonResult<RoomDto> roomRes = basicClient.roomFindOneNormalByHandId(operator.getUserId(), receiveHandId);
            if (!roomRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
            }
            if (roomRes.getData() == null) {
                throw new DataNotExistException("手牌ID不存在");
            }
            roomId = roomRes.getData().getId();
        }

        List<Consume> sendConsumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIds);
        if (sendConsumeList.size() != consumeIds.size()) {
            List<String> sendConsumeExistsIds = sendConsumeList.stream().map(Consume::getId).collect(Collectors.toList());
            List<String> sendConsumeNotExistsIds = consumeIds.stream().filter(item -> !sendConsumeExistsIds.contains(item)).collect(Collectors.toList());
            if (sendConsumeNotExistsIds.size() > 0) {
                throw new ValidationException("消费单不存在 ID: " + sendConsumeNotExistsIds.get(0));
            }
        }

        List<Consume> consumeStatusError = sendConsumeList.stream().filter(item -> item.getStatus() != 10).collect(Collectors.toList());
        if (consumeStatusError.size() > 0) {
            throw new RuntimeException("消费不是正常状态，不允许操作");
        }

        List<Consume> consumePayError = sendConsumeList.stream().filter(item -> item.getPay() != 10).collect(Collectors.toList());
        if (consumePayError.size() > 0) {
            throw new RuntimeException("消费不是未支付状态，不允许操作");
        }

        List<String> notMatch = sendConsumeList.stream().filter(item -> !item.getBillId().equals(sendBill.getId())).map(Consume::getId).collect(Collectors.toList());
        if (notMatch.size() > 0) {
            throw new ValidationException("该手牌: " + sendHandId + " 下没有此消费: " + notMatch.get(0));
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        Bill receiveBillEnd;
        String billId;
        Bill receiveBill = billMapper.findServiceByHandId(operator.getUserId(), receiveHandId);
        if (receiveBill == null) {
            // Only its lookup matters; the result is unused and the message is passed for the case
            // where the receive hand is not found.
            commonService.findHandNumberDtoByHandId(operator.getUserId(), receiveHandId, "接收的手牌不存在");
            // 需要新开一个账单
            Bill billCreate = createBill(operator.getUserId(), receiveHandId, sendBill.getBatchId(), operator.getEmployeeId(), 10, transferList, "", false);
            receiveBillEnd = billCreate;
            billId = billCreate.getId();
        } else {
            if (receiveBill.getStatus() != 10 && receiveBill.getStatus() != 20) {
                throw new RuntimeException("接收手牌的账单不是服务中的状态,不允许操作");
            }
            receiveBillEnd = receiveBill;
            // 接收的手牌已经有账单了
            billId = receiveBill.getId();
        }

        long now = Instant.now().getEpochSecond();
        if (roomId == 0) {
            // 移动消费
            int consumeUpdateRes = consumeMapper.updateTransferByIds(billId, consumeIds, now);
            if (consumeUpdateRes != consumeIds.size()) {
                throw new RuntimeException("消费单转移失败");
            }
        } else {
            // 移动消费
            int consumeUpdateRes = consumeMapper.updateTransferByIdsAndRoomId(billId, roomId, consumeIds, now);
            if (consumeUpdateRes != consumeIds.size()) {
                throw new RuntimeException("消费单转移失败");
            }
        }

        // A copy is needed because the lambda below can only capture an effectively final value.
        long finalRoomId = roomId;
        // Rooms the consumes leave behind, skipping consumes with no room (0) and the receiving
        // room; for example rooms 5, 5, 0, 7 moving to room 7 give [5, 5], and repeats are kept.
        List<Long> cleanRoomIds = sendConsumeList.stream().map(Consume::getRoomId).filter(item -> item > 0 && finalRoomId != item).collect(Collectors.toList());

        // conditionData is serialized before the consume is changed and data after it, so each
        // entry holds both the old and the new row; moving the setters above the first objToStr
        // would lose the old state.
        for (Consume consume : sendConsumeList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consume));
            consume.setBillId(billId);
            consume.setUpdatedAt(now);
            if (roomId != 0) {
                consume.setRoomId(roomId);
            }
            transferMap.put("data", JsonUtil.objToStr(consume));
            if (roomId != 0) {
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("bill_id", consume.getBillId());
                    put("room_id", consume.getRoomId());
                    put("updated_at", consume.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            } else {
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("bill_id", consume.getBillId());
                    put("updated_at", consume.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            }
            transferList.add(transferMap);
        }

        // 移动小钟单
        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds);
        if (workList.size() > 0) {
            List<String> sendWorkIds = workList.stream().map(Work::getId).collect(Collectors.toList());
            int workUpdateRes = workMapper.updateBillIdByIds(billId, sendWorkIds, now);
            if (workUpdateRes != sendWorkIds.size()) {
                throw new RuntimeException("操作失败");
            }

            for (Work work : workList) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "work:update");
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                work.setBillId(billId);
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("bill_id", work.getBillId());
                    put("updated_at", work.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
            }
        }

        // One transfer record is written per consume ID, all sharing the same send bill, receive
        // bill and time.
        List<BillTransfer> billTransferCreateList = new ArrayList<>();
        for (String consumeId : consumeIds) {
            BillTransfer billTransferCreate = BillTransfer.builder()
                    .transferBillId(sendBill.getId())
                    .receiveBillId(billId)
                    .employeeId(operator.getEmployeeId())
                    .type(billTransferType)
                    .createdAt(now)
                    .updatedAt(now)
                    .consumeId(consumeId)
                    .userId(operator.getUserId())
                    .build();
            billTransferCreateList.add(billTransferCreate);
        }
        int transferRes = billTransferMapper.insertList(billTransferCreateList);
        if (transferRes != billTransferCreateList.size()) {
            throw new RuntimeException("操作失败");
        }

        for (BillTransfer billTransfer : billTransferCreateList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", operator.getUserId());
                put("type", "bill_transfer:create");
                put("data", JsonUtil.objToStr(billTransfer));
                put("modifyData", JsonUtil.objToStr(billTransfer));
                // A created row has no prior state, so conditionData is empty.
                put("conditionData", "");
            }});
        }

        // 关闭转移走的账单
        billToFree(operator.getUserId(), sendBill, transferList);

        // 如果这个帐单转移走的账单有备注的话
        if (StringUtils.isNotEmpty(sendBill.getRemark())) {
            // 并且接收账单的备注里还没有这段备注
            if (!StringUtils.contains(receiveBillEnd.getRemark(), sendBill.getRemark())) {
                String remarkEnd;
                if (StringUtils.isEmpty(receiveBillEnd.getRemark())) {
                    remarkEnd = sendBill.getRemark();
                } else {
                    remarkEnd = receiveBillEnd.getRemark() + ";" + sendBill.getRemark();
                }
                int billUpdateRemarkRes = billMapper.updateRemarkById(receiveBillEnd.getId(), remarkEnd, now);
                if (billUpdateRemarkRes == 0) {
                    throw new SQLException("操作失败");
                }
                // 记录修改日志
                transferList.add(remarkRecordService.create(receiveBillEnd.getUserId(), receiveBillEnd.getHandId(), receiveBillEnd.getId(), receiveBillEnd.getRemark(), remarkEnd, operator.getEmployeeId()));
            }
        }

        // 更新接收账单和转移账单的技师提醒
        employeeRemindService.update(operator.getUserId(), receiveBillEnd.getId(), transferList);

        // Reminders are refreshed on both bills because consumes left one and joined the other.
        employeeRemindService.update(operator.getUserId(), sendBill.getId(), transferList);

        // 消费离开的房间都需要创建清洁
        if (cleanRoomIds.size() > 0) {
            roomCleanService.createList(operator.getUserId(), cleanRoomIds, operator.getEmployeeId(), transferList, true);
        }

        createBillAfter(operator.getUserId(), transferList);

        // 修改关闭账单上的人数
        changeBillTotalPerson(operator.getUserId(), sendBill.getId(), transferList);
        // 修改接收的账单上人数
        changeBillTotalPerson(operator.getUserId(), billId, transferList);

        // When false, the caller is expected to write the returned list itself, together with its
        // own entries.
        if (canTransferInsert) {
            transferCommonService.insertList(transferList, "bill:transfer");
        }

        return transferList;
    }

    /**
     * rollbackFor covers checked exceptions too, so a failure in any step undoes the bill, consume
     * and transfer writes.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> backV2(Operator operator, String billId, int employeeBack, Integer cancelBillTime) {
        int EMPLOYEE_BACK_YES = 1;
        int EMPLOYEE_BACK_NO = 0;

        // Only 1 or 0 are accepted; the value is passed on to put technicians back and is recorded
        // in the audit request.
        if (employeeBack != EMPLOYEE_BACK_YES && employeeBack != EMPLOYEE_BACK_NO) {
            throw new ValidationException("employeeBack不合法");
        }

        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空[billId]");
        }

        Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }

        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是服务中状态,不允许操作");
        }

        long now = Instant.now().getEpochSecond();
        if (cancelBillTime != null) {
            if (cancelBillTime <= 0) {
                throw new RuntimeException("账单已超出限时退单时间，不能退单");
            } else if (now - bill.getCreatedAt() > cancelBillTime * 60) {
                throw new RuntimeException("账单已超出退单时间，不能退单");
            }
        }

        // Only gateway requests can be diverted to audit. A non-numeric dictionary 3370 value
        // makes parseInt throw.
        if (AuthContext.isGateway()) {
            String cancelAudit = commonService.dictionaryFindByTypeId(operator.getUserId(), 3370L);
            // 退单需要审核时，提交授权申请
            if (Integer.parseInt(cancelAudit) == 1) {
                // 如果是预结账单，不允许退单
                String prepayBill = prepayBillMapper.findOneByBillId(billId);
                if (prepayBill != null) {
                    throw new RuntimeException("预结账单不可退单");
                }

                String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
                String number;
                // Dictionary 2360 "1" uses the hand number; any other value uses the room number
                // on the hand.
                if (createBillType.equals("1")) {
                    HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");
                    number = handNumberDto.getNumber();
                } else {
                    RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌号失败");
                    number = roomInnerDto.getNumber();
                }
                final String numberFinal = number;

                // Each line is quantity times price cut down to 2 decimals, and the running sum is
                // cut down again; for example 3 × 19.999 = 59.997 becomes 59.99, and adding 10.50
                // gives 70.49. With no unpaid consumes the result stays "0".
                String money = consumeMapper
                        .findListNotPayByBillId(operator.getUserId(), billId)
                        .stream()
                        .map(item -> new BigDecimal(item.getQuantity())
                                .multiply(new BigDecimal(item.getPrice()))
                                .setScale(2, RoundingMode.DOWN)
                                .toString())
                        .reduce("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());

                Map<String, Object> empowerData = new HashMap<>();
                Map<String, Object> empowerDataInfo = new HashMap<>();

                empowerDataInfo.put("employee_id", new HashMap<String, String>() {{
                    put("name", "操作员工ID");
                    put("value", String.valueOf(operator.getEmployeeId()));
                }});
                empowerDataInfo.put("bill_id", new HashMap<String, String>() {{
                    put("name", "账单ID");
                    put("value", billId);
                }});
                empowerDataInfo.put("employee_back", new HashMap<String, String>() {{
                    put("name", "是否将技师打回原位");
                    put("value", String.valueOf(employeeBack));
                }});
                // Both number fields are always sent, and the one that does not apply is left
                // empty.
                if (createBillType.equals("1")) {
                    empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
                        put("name", "手牌号");
                        put("value", numberFinal);
                    }});
                    empowerDataInfo.put("room_number", new HashMap<String, String>() {{
                        put("name", "房间号");
                        put("value", "");
                    }});
                } else {
                    empowerDataInfo.put("room_number", new HashMap<String, String>() {{
                        put("name", "房间号");
                        put("value", numberFinal);
                    }});
                    empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
                        put("name", "手牌号");
                        put("value", "");
                    }});
                }
                empowerDataInfo.put("money", new HashMap<String, String>() {{
                    put("name", "金额");
                    put("value", money);
                }});
                empowerData.put("info", empowerDataInfo);
                empowerData.put("desc", "");
                EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder()
                        .userId(operator.getUserId())
                        .type(40)
                        .employeeId(operator.getEmployeeId())
                        .data(JsonUtil.objToStr(empowerData))
                        .businessType("bill:back")
                        .build();

                JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
                if (!empowerRes.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + empowerRes.getMessage());
                }

                // Returns before any consume or bill is changed; action 0 tells the caller the
                // cancel is only pending approval.
                return new HashMap<String, Object>() {{
                    put("action", 0);
                    put("message", "已提交申请，需管理员审核才会生效!");
                }};
            }
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        // With normal consumes, each one is removed and its appointment checked; with none, the
        // bill itself is cancelled directly.
        List<Consume> consumeList = consumeMapper.findNormalListByBillId(operator.getUserId(), billId);
        if (consumeList.size() > 0) {
            for (Consume consume : consumeList) {
                // 退单不需要校验是否存在退单授权
                deleteOneConsume(operator, consume, bill, transferList, false);
                consumeService.checkAppointNoNormalConsumeAndBack(operator.getUserId(), consume.getId(), employeeBack, transferList);
            }
        } else {
            billToCancel(operator.getUserId(), bill, transferList, operator.getEmployeeId());
        }

        // The same change list is written under a different label depending on where the request
        // came from.
        if (AuthContext.isGateway()) {
            transferCommonService.insertList(transferList, "bill:back");
        } else {
            transferCommonService.insertList(transferList, "transfer_add:bill_back");
        }

        return new HashMap<String, Object>() {{
            put("message", "操作成功");
        }};
    }

/*
 * Service that adds extra service time to open consumes and writes the matching consume, work,
 * record and bill changes, queuing each change in a transfer list.
 */

    /**
     * Input is a JSON array of objects with "id" and "add_quantity". Everything runs in one
     * transaction, so any exception rolls back every insert and the bill status change.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean add(Operator operator, String consumeData) throws Exception {
        if (org.springframework.util.StringUtils.isEmpty(consumeData)) {
            throw new ValidationException("消费数据不允许为空[consumeList]");

        }
        List<Map<String, String>> consumeDataList;
        try {
            consumeDataList = new ArrayList<>((Collection) JsonUtil.strToObj(consumeData, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        if (consumeDataList.size() == 0) {
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        Map<String, String> consumeMap = new HashMap<>();
        for (Map<String, String> map : consumeDataList) {
            if (!map.containsKey("id")) {
                throw new ValidationException("请传递消费ID参数[id]");
            }
            if (StringUtils.isEmpty(map.get("id"))) {
                throw new ValidationException("消费ID不允许为空[id]");
            }
            if (!map.containsKey("add_quantity")) {
                throw new ValidationException("请传递加钟数量参数[add_quantity]");
            }
            if (StringUtils.isEmpty(map.get("add_quantity"))) {
                throw new ValidationException("加钟数量不允许为空[add_quantity]");
            }
            commonService.checkStringQuantity(map.get("add_quantity"), "加钟数量不合法[add_quantity]", false);
            consumeMap.put(map.get("id"), map.get("add_quantity"));
        }
        // The map keeps one entry per id, so a repeated id shrinks it below the list size and is
        // rejected here.
        if (consumeMap.keySet().size() != consumeDataList.size()) {
            throw new ValidationException("消费ID不允许重复");
        }
        // Only consumes of this user with status 10 are returned, so a missing, foreign or
        // other-status id makes the sizes differ.
        List<Consume> consumeList = consumeMapper.findListByIdsAndStatus(operator.getUserId(), 10, consumeMap.keySet());
        if (consumeList.size() != consumeMap.keySet().size()) {
            throw new DataNotExistException("消费数据不存在");
        }

        boolean consumeListErrorPay = consumeList.stream().anyMatch((item) -> {
            return item.getPay() == 20;
        });
        if (consumeListErrorPay) {
            throw new RuntimeException("该消费是已支付的状态,不允许加钟");
        }

        // All consumes must belong to one bill, because only billIds.get(0) is loaded and updated
        // below.
        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        if (billIds.size() > 1) {
            throw new ValidationException("这些消费不在同一个账单中,不允许操作");
        }
        // Room ids of 0 or less mean no room and are not looked up.
        List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter((item) -> {
            return item > 0;
        }).collect(Collectors.toList());
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findNormalRoomDtoMapByIds(operator.getUserId()
                , roomIds, "获取房间数据失败");

        Bill bill = billMapper.findOneById(operator.getUserId(), billIds.get(0));
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }
        // A bill in status 20 is accepted here and moved back to 10 before the new consumes are
        // inserted.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("非使用中账单,不允许操作");
        }

        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");

        List<Long> projectIds = consumeList.stream().map(Consume::getProjectId).distinct().collect(Collectors.toList());
        JsonResult<List<ProjectDto>> projectRes = basicClient.projectFindListByIds(operator.getUserId(), projectIds);
        if (!projectRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectRes.getMessage());
        }
        // Project ids are distinct, so a count mismatch means at least one project was not
        // returned.
        if (projectRes.getData().size() != projectIds.size()) {
            throw new RuntimeException("项目不合法");
        }
        List<String> projectList = projectRes.getData().stream().filter((item) -> {
            return item.getIsNormalGoods() == 1;
        }).map(ProjectDto::getName).collect(Collectors.toList());
        if (projectList.size() > 0) {
            throw new ValidationException("普通商品: " + projectList.get(0) + " 不能加钟");
        }
        Map<Long, ProjectDto> projectMap = projectRes.getData().stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));

        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeMap.keySet());
        if (workList.size() == 0) {
            throw new RuntimeException("消费单下没有技师服务信息,不允许操作");
        }
        Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");


        // The work query can return nothing for some consumes while others have works, so each
        // requested consume is checked on its own.
        for (String consumeId : consumeMap.keySet()) {
            if (!workMap.containsKey(consumeId)) {
                throw new RuntimeException("该消费: " + consumeId + " 下没有技师服务信息,不允许操作");
            }
        }

        // Collects every change event from this call; they are written together at the end under
        // "bill:add".
        List<Map<String, Object>> transferList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        if (bill.getStatus() == 20) {
            updateStatus(bill, 10, transferList);
        }
        int addConsumeBeginTime = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 3420L));

        // Latest end time given to each employee within this request. A second consume that shares
        // an employee starts after the first added block without querying again.
        Map<Long, Long> employeeIdMatchEnd = new HashMap<>();
        List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = new ArrayList<>();
        for (Consume consumeOrigin : consumeList) {
            ProjectDto projectDto = projectMap.get(consumeOrigin.getProjectId());
            ConsumeAssembleInnerDto consumeAssembleInnerDto = ConsumeAssembleInnerDto.builder()
                    .billId(bill.getId()).billCreatedAt(bill.getCreatedAt()).billEmployeeId(bill.getEmployeeId()).handId(bill.getHandId())
                    .afterQuantity(consumeMap.get(consumeOrigin.getId())).beforeQuantity("0.0")
                    .projectId(projectDto.getId()).projectName(projectDto.getName()).allowDiscount(projectDto.getAllowDiscount()).projectType(projectDto.getType()).callServe(projectDto.getCallServe())
                    .isNormalGoods(projectDto.getIsNormalGoods()).needRoom(projectDto.getNeedRoom()).serviceTime(projectDto.getServiceTime()).handNumber(handNumberDto.getNumber())
                    .operator(operator.getEmployeeId()).serviceBegin(now).quantity(consumeMap.get(consumeOrigin.getId()))
                    .roomNumber("").roomName("").roomId(consumeOrigin.getRoomId()).sellEmployeeId(operator.getEmployeeId()).serviceType(consumeOrigin.getServiceType())
                    .userId(operator.getUserId()).build();
            if (consumeAssembleInnerDto.getRoomId() > 0) {
                if (!roomDtoMap.containsKey(consumeAssembleInnerDto.getRoomId())) {
                    throw new RuntimeException("获取房间数据失败");
                }
                consumeAssembleInnerDto.setRoomNumber(roomDtoMap.get(consumeAssembleInnerDto.getRoomId()).getNumber());
                consumeAssembleInnerDto.setRoomName(roomDtoMap.get(consumeAssembleInnerDto.getRoomId()).getName());

            }
            List<Work> workListOrigin = workMap.get(consumeOrigin.getId());
            if (workListOrigin.size() == 0 || projectDto.getIsNormalGoods() == 1) {
                throw new RuntimeException("普通商品不能加钟");
            }
            // Candidate earliest start times, one per employee on this consume.
            Set<Long> otherFinishList = new HashSet<>();
            for (Work workOrigin : workListOrigin) {
                if (!employeeInfoDtoMap.containsKey(workOrigin.getEmployeeId())) {
                    throw new RuntimeException("获取技师数据失败");
                }
                if (employeeIdMatchEnd.containsKey(workOrigin.getEmployeeId())) {
                    otherFinishList.add(employeeIdMatchEnd.get(workOrigin.getEmployeeId()));
                } else {
                    long timeFinish = getOthersNotFinished(operator.getUserId(), workOrigin.getEmployeeId(), addConsumeBeginTime, bill.getId());
                    otherFinishList.add(timeFinish);
                }
                WorkDto workDto = WorkDto.builder().clockType(30).employeeId(workOrigin.getEmployeeId()).starLevel(workOrigin.getStarLevel()).build();
                consumeAssembleInnerDto.getWorkDtoList().add(workDto);
                consumeAssembleInnerDto.getEmployeeNumberList().add(employeeInfoDtoMap.get(workOrigin.getEmployeeId()).getNumber());

            }
            // Each work list comes from groupingBy and is never empty, so the orElse(now) fallback
            // is not reached here.
            long otherFinish = otherFinishList.stream().max(Long::compareTo).orElse(now);
            // End of the original service, in epoch seconds, rounded up: serviceTime 45 min,
            // quantity 0.333, begin 1000 gives 2700 * 0.333 = 899.1, so 1000 + 900 = 1900.
            long serviceEndOriginal = new BigDecimal(consumeOrigin.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(consumeOrigin.getQuantity())).add(new BigDecimal(consumeOrigin.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
            // Replaces the serviceBegin(now) set in the builder. The added block starts when the
            // original service ends, or later if an employee is still busy.
            consumeAssembleInnerDto.setServiceBegin(Math.max(serviceEndOriginal, otherFinish));
            // A positive addServiceTime replaces the project's per-unit minutes for the added time
            // only.
            if (projectDto.getAddServiceTime() > 0) {
                consumeAssembleInnerDto.setServiceTime(projectDto.getAddServiceTime());
            }
            long serviceEnd;
            // A service time of 0 gives a zero-length block ending at its start.
            if (consumeAssembleInnerDto.getServiceTime() == 0) {
                serviceEnd = consumeAssembleInnerDto.getServiceBegin();
            } else {
                serviceEnd = new BigDecimal(consumeAssembleInnerDto.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(consumeAssembleInnerDto.getQuantity())).add(new BigDecimal(consumeAssembleInnerDto.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
            }
            // Keeps the maximum, so a later consume never moves an employee's end time earlier.
            for (Work work : workListOrigin) {
                if (employeeIdMatchEnd.containsKey(work.getEmployeeId())) {
                    long serviceEndMap = employeeIdMatchEnd.get(work.getEmployeeId());
                    if (serviceEnd > serviceEndMap) {
                        employeeIdMatchEnd.put(work.getEmployeeId(), serviceEnd);
                    }

                } else {
                    employeeIdMatchEnd.put(work.getEmployeeId(), serviceEnd);
                }
            }
            consumeAssembleInnerDtoList.add(consumeAssembleInnerDto);
        }
        consumeInsertList(operator.getEmployeeId(), consumeAssembleInnerDtoList, transferList);
        transferCommonService.insertList(transferList, "bill:add");
        return true;
    }

    /**
     * Mutates the passed bill to the new status, so the caller sees the new value afterwards.
     */
    public void updateStatus(Bill bill, int statusNew, List<Map<String, Object>> transferList) {
        long now = Instant.now().getEpochSecond();
        // Conditional on the status still being the one read. 0 rows means it changed in between,
        // and the call aborts.
        int billRes = billMapper.updateStatusByIdAndStatusOriginal(bill.getId(), bill.getStatus(), statusNew, now);
        if (billRes == 0) {
            throw new RuntimeException("操作失败");

        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", bill.getUserId());
        transferMap.put("type", "bill:update");
        // Serialized before the setters below, so conditionData holds the old state and data the
        // new one.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setStatus(statusNew);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", bill.getStatus());
            put("updated_at", bill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // Only statuses other than 10 and 20 also update the room-open records.
        if (statusNew != 10 && statusNew != 20) {
            roomOpenService.updateStatusForBill(bill.getUserId(), bill.getId(), transferList);
        }
    }


    /**
     * Inserts the assembled consumes with their info, works and records, then refreshes reminders,
     * timeouts and the bill's person total. An empty list is rejected.
     */
    public List<Consume> consumeInsertList(long loginEmployeeId, List<ConsumeAssembleInnerDto> list, List<Map<String, Object>> transferList) {
        if (list == null || list.size() == 0) {
            throw new RuntimeException("消费数据不允许为空");
        }
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        // User and bill are taken from the first item only, so all items are expected to share
        // them.
        long userId = list.get(0).getUserId();
        String billId = list.get(0).getBillId();
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5300L));
        // Stock checks run only when setting 5300 is 1. Projects without a ProjectInfo row skip
        // them.
        if (limitSaleSetting == 1) {
            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(userId, list.stream().map(ConsumeAssembleInnerDto::getProjectId).collect(Collectors.toList()));
            Map<Long, ProjectInfo> projectInfoMap = projectInfoList.stream().collect(Collectors.toMap(ProjectInfo::getProjectId, Function.identity()));
            for (int i = 0; i < list.size(); i++) {
                ConsumeAssembleInnerDto tempItem = list.get(i);
                if (projectInfoMap.containsKey(tempItem.getProjectId())) {
                    ProjectInfo projectInfo = projectInfoMap.get(tempItem.getProjectId());
                    if ("off".equals(projectInfo.getShelfStatus())) {
                        throw new RuntimeException("商品已下架，不可下单");
                    }
                    if ("yes".equals(projectInfo.getIsLimit())) {

                        // Remaining stock must be above zero and cover the quantity: remaining 3
                        // with quantity 1.5 leaves 1.5. Remaining 1 with quantity 1.5 is rejected.
                        BigDecimal remainQuantity = new BigDecimal(projectInfo.getRemainQuantity());
                        if (remainQuantity.compareTo(BigDecimal.valueOf(0)) != 1) {
                            throw new RuntimeException("商品已售罄");
                        }
                        remainQuantity = remainQuantity.subtract(new BigDecimal(tempItem.getQuantity()));
                        if (remainQuantity.compareTo(BigDecimal.valueOf(0)) == -1) {
                            throw new RuntimeException("商品剩余数量不足");
                        }
                        transferList.addAll(projectInfoService.checkAndAddRemainQuantity(userId, limitSaleSetting, projectInfo, "-" + tempItem.getQuantity(), nowDate));
                        // Updates the cached row so a later item for the same project draws on
                        // what is left. With remaining 2 and two items of 1.5, the second item
                        // fails.
                        projectInfoMap.get(tempItem.getProjectId()).setRemainQuantity(remainQuantity.toString());

                    }
                }

            }
        }

        List<Consume> consumeCreateList = new ArrayList<>();
        List<Work> workCreateList = new ArrayList<>();
        List<ConsumeRecord> consumeRecordList = new ArrayList<>();


        for (int i = 0; i < list.size(); i++) {
            ConsumeAssembleInnerDto item = list.get(i);
            // For items created from an appointment order, every item after the first starts at
            // the end time of the last record assembled so far.
            if (item.isCanCreateByAppointOrder() && i != 0) {
                item.setServiceBegin(consumeRecordList.get(consumeRecordList.size() - 1).getEndTime());
            }


            consumeAssemble(item, consumeCreateList, workCreateList, consumeRecordList, transferList);
        }

        int consumeRes = consumeMapper.insertList(consumeCreateList);
        if (consumeRes != consumeCreateList.size()) {
            throw new RuntimeException("操作失败");

        }
        // One ConsumeInfo per inserted consume, linked by the consume's id, with cancel time and
        // cancel employee set to 0.
        if (consumeCreateList.size() > 0) {
            List<ConsumeInfo> consumeInfoList = new ArrayList<>();
            for (int i = 0; i < consumeCreateList.size(); i++) {
                Consume consume = consumeCreateList.get(i);
                ConsumeInfo consumeInfo = ConsumeInfo.builder().consumeId(consume.getId()).createEmployeeId(loginEmployeeId)
                        .cancelAt(0L).cancelEmployeeId(0L).build();
                consumeInfoList.add(consumeInfo);
                transferList.add(new HashMap<String, Object>() {{
                    put("userId", consume.getUserId());
                    put("type", "consume_info:create");
                    put("data", JsonUtil.objToStr(consumeInfo));
                    put("modifyData", JsonUtil.objToStr(consumeInfo));
                    put("conditionData", "");
                }});
            }
            int consumeInfoRes = consumeInfoMapper.insertList(consumeInfoList);
            if (consumeInfoRes != consumeInfoList.size()) {
                throw new RuntimeException("添加消费信息失败");

            }
        }


        // Work insert is skipped when nothing was assembled, and the count check would otherwise
        // compare against an empty batch.
        if (workCreateList.size() > 0) {
            int workRes = workMapper.insertList(workCreateList);
            if (workRes != workCreateList.size()) {
                throw new RuntimeException("操作失败");

            }
        }
        int consumeRecordRes = consumeRecordMapper.insertList(consumeRecordList);
        if (consumeRecordRes != consumeRecordList.size()) {
            throw new RuntimeException("操作失败");

        }
        for (ConsumeRecord consumeRecord : consumeRecordList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", consumeRecord.getUserId());
                put("type", "consume_record:create");
                put("data", JsonUtil.objToStr(consumeRecord));
                put("modifyData", JsonUtil.objToStr(consumeRecord));
                put("conditionData", "");
            }});
        }
        // These calls run after all inserts and append their own changes to the same transfer
        // list.
        employeeRemindService.update(userId, billId, transferList);
        timeoutAddConsumeService.createByBillId(userId, billId, transferList);

        changeBillTotalPerson(userId, billId, transferList);
        return consumeCreateList;
    }

/*
 * Builds consumes, works and consume records for bills and moves consumes and appointments between
 * rooms. Every change is collected as a transfer entry.
 */

    /**
     * 消费信息组装
     */
    public void consumeAssemble(ConsumeAssembleInnerDto params,
                                List<Consume> consumeCreateList,
                                List<Work> workCreateList,
                                List<ConsumeRecord> consumeRecordList,
                                List<Map<String, Object>> transferList) {
        // One timestamp is shared by the consume, its works and its record, so their created and
        // updated times match. These objects are only added to the caller's lists and are not
        // inserted here.
        long now = Instant.now().getEpochSecond();
        Consume consume = Consume.builder()
                .billId(params.getBillId())
                .userId(params.getUserId())
                .id(commonService.getUniqueId(params.getUserId()))
                .projectId(params.getProjectId())
                .roomId(params.getRoomId())
                .serviceType(params.getServiceType())
                .quantity(commonService.moneySetDecimal(params.getQuantity(), 1))
                .starLevel(0L)
                .clockType(0)
                .serviceEnd(0L)
                .status(10)
                .pay(10)
                .serviceBegin(params.getServiceBegin())
                .serviceTime(params.getServiceTime())
                .allowDiscount(params.getAllowDiscount())
                .createdAt(now)
                .updatedAt(now)
                .discountMoney("0.00")
                .modifyMoney("0.00")
                .build();

        List<Work> workList = new ArrayList<>();
        List<Map<String, Object>> workTransferList = new ArrayList<>();
        // A normal goods item must come with no work records. It starts now and gets clock type
        // and service type 10, overriding the values from params.
        if (params.getIsNormalGoods() == 1) {
            if (params.getWorkDtoList().size() > 0) {
                throw new RuntimeException(params.getProjectName() + " 是普通商品,不允许添加技师工作记录");
            }
            consume.setServiceBegin(now);
            consume.setStarLevel(0L);
            consume.setClockType(10);
            consume.setServiceType(10);
        } else {
            // Any other project needs at least one work record.
            if (params.getWorkDtoList().size() == 0) {
                throw new RuntimeException("该项目: " + params.getProjectName() + " 需要传递技师工作记录数据");
            }
            for (WorkDto workDto : params.getWorkDtoList()) {
                Work work = Work.builder()
                        .id(commonService.getUniqueId(params.getUserId()))
                        .userId(params.getUserId())
                        .billId(consume.getBillId())
                        .consumeId(consume.getId())
                        .projectId(params.getProjectId())
                        .serviceType(params.getServiceType())
                        .starLevel(workDto.getStarLevel())
                        .clockType(workDto.getClockType())
                        .employeeId(workDto.getEmployeeId())
                        .quantity(commonService.moneySetDecimal(params.getQuantity(), 1))
                        .status(10)
                        .createdAt(now)
                        .updatedAt(now)
                        .build();

                // The consume starts with star level and clock type 0. Works keep copying their
                // values only while both are still 0, so the first work with a nonzero value fixes
                // them.
                if (consume.getStarLevel() == 0 && consume.getClockType() == 0) {
                    consume.setStarLevel(work.getStarLevel());
                    consume.setClockType(work.getClockType());
                }

                workList.add(work);
                workTransferList.add(new HashMap<String, Object>() {
                    {
                        put("userId", work.getUserId());
                        put("type", "work:create");
                        put("data", JsonUtil.objToStr(work));
                        put("modifyData", JsonUtil.objToStr(work));
                        put("conditionData", "");
                    }
                });

                //员工状态置为忙碌
                employeeStatusService.updateStatusToBusy(
                        params.getUserId(),
                        consume.getServiceTime(),
                        work.getEmployeeId(),
                        workTransferList);
            }
        }
        // needRoom 1 clears the room to 0, which also leaves the consume record's room text empty
        // below.
        if (params.getNeedRoom() == 1) {
            consume.setRoomId(0L);
        }

        //消费未计时 消费结束时间等于消费开始时间
        if (consume.getServiceTime() == 0) {
            // An untimed consume ends the moment it begins, so the end-time fallback below is
            // skipped unless serviceBegin is itself 0 or less.
            consume.setServiceEnd(consume.getServiceBegin());
        }

        //项目金额处理
        commonService.projectPrice(
                consume,
                true);

        commonService.projectBasicPrice(consume);

        consumeCreateList.add(consume);
        transferList.add(new HashMap<String, Object>() {
            {
                put("userId", consume.getUserId());
                put("type", "consume:create");
                put("data", JsonUtil.objToStr(consume));
                put("modifyData", JsonUtil.objToStr(consume));
                put("conditionData", "");
            }
        });
        callServeService.createByConsumeCreate(
                params,
                consume.getId(),
                transferList);

        //消费确定卖家
        sellConsumeService.addList(
                params.getUserId(),
                new ArrayList<Consume>() {{
                    add(consume);
                }},
                params.getSellEmployeeId(),
                transferList,
                params.isPad(),
                params.isCanCreateSourceDeviceEmployee());

        // Work entries are appended last, after the consume, call-serve and seller entries. Each
        // work:create therefore follows its consume in transferList, together with whatever
        // updateStatusToBusy put into workTransferList.
        transferList.addAll(workTransferList);

        workCreateList.addAll(workList);

        long consumeRecordEndTime = consume.getServiceEnd();
        if (consumeRecordEndTime <= 0) {
            // With no stored end, the end is serviceBegin plus serviceTime times quantity times
            // 60, rounded up to whole seconds. With begin 1000, serviceTime 45 and quantity 1.5
            // this gives 1000 + 4050 = 5050.
            consumeRecordEndTime = new BigDecimal(consume.getServiceTime())
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .multiply(new BigDecimal(60))
                    .add(new BigDecimal(consume.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING)
                    .longValue();
        }

        ConsumeRecord consumeRecord = ConsumeRecord.builder()
                .userId(params.getUserId())
                .consumeId(consume.getId())
                .type(10)
                .hand(params.getHandNumber())
                .handId(params.getHandId())
                .roomId(consume.getRoomId())
                .room("")
                .employee("")
                .employeeIds("")
                .project(params.getProjectName())
                .projectId(consume.getProjectId())
                .beforeQuantity(commonService.moneySetDecimal(params.getBeforeQuantity(), 1))
                .quantity(commonService.moneySetDecimal(params.getAfterQuantity(), 1))
                .clockType(consume.getClockType())
                .clockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(consume.getClockType()))
                .beginTime(consume.getServiceBegin())
                .endTime(consumeRecordEndTime)
                .billTime(params.getBillCreatedAt())
                .billEmployee(params.getBillEmployeeId())
                .remark("")
                .operateType(params.getOperateType())
                .operator(params.getOperator())
                .createdAt(now)
                .updatedAt(now)
                .build();

        // Room text is filled only when the record has a room; a room id of 0 leaves it empty.
        if (consumeRecord.getRoomId() != 0) {
            consumeRecord.setRoom(params.getRoomNumber());
        }

        // Employee numbers come from params and are deduplicated, while employee ids come from the
        // built works in order without deduplication. The two lists can therefore differ in
        // length.
        if (workList.size() > 0) {
            consumeRecord.setEmployee(
                    params.getEmployeeNumberList()
                            .stream()
                            .distinct()
                            .collect(Collectors.joining(",")));
            consumeRecord.setEmployeeIds(
                    workList
                            .stream()
                            .map(work -> String.valueOf(work.getEmployeeId()))
                            .collect(Collectors.joining(","))
            );
        }

        consumeRecordList.add(consumeRecord);
    }

    /**
     * 消费记录单条插入
     */
    public void consumeRecordInsert(Consume consume, Bill bill, long employeeId, ConsumeRecordCreateInner createSingle, List<Map<String, Object>> transferList) {
        //类型不存在,不插入消费记录
        if (createSingle.getType() <= 0) {
            // A type of 0 or less means no record is wanted, so nothing is inserted or queued.
            return;
        }

        long now = Instant.now().getEpochSecond();
        long endTime = consume.getServiceEnd();
        if (endTime <= 0) {
            endTime = new BigDecimal(consume.getServiceTime())
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .multiply(new BigDecimal(60))
                    .add(new BigDecimal(consume.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING)
                    .longValue();
        }
        ConsumeRecord consumeRecord = ConsumeRecord.builder()
                .userId(consume.getUserId())
                .consumeId(consume.getId())
                .type(createSingle.getType())
                .hand(createSingle.getHand())
                .roomId(consume.getRoomId())
                .room(createSingle.getRoom())
                .handId(bill.getHandId())
                .employee(createSingle.getEmployee())
                .employeeIds(createSingle.getEmployeeIds())
                .project(createSingle.getProject())
                .projectId(consume.getProjectId())
                .beforeQuantity(createSingle.getBeforeQuantity())
                .quantity(createSingle.getQuantity())
                .clockType(consume.getClockType())
                .clockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(consume.getClockType()))
                .beginTime(consume.getServiceBegin())
                .endTime(endTime)
                .billTime(bill.getCreatedAt())
                .billEmployee(bill.getEmployeeId())
                .remark("")
                .operateType(10)
                .operator(employeeId)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // Zero affected rows aborts with an exception before anything is queued in transferList.
        int consumeRecordRes = consumeRecordMapper.insert(consumeRecord);
        if (consumeRecordRes == 0) {
            throw new RuntimeException("操作失败");
        }
        // data and modifyData both hold the full record and conditionData is empty, as for every
        // create entry in this class.
        transferList.add(new HashMap<String, Object>() {
            {
                put("userId", consume.getUserId());
                put("type", "consume_record:create");
                put("data", JsonUtil.objToStr(consumeRecord));
                put("modifyData", JsonUtil.objToStr(consumeRecord));
                put("conditionData", "");
            }
        });
    }

    /**
     * 获取员工的消费项目结束时间
     */
    public long getOthersNotFinished(long userId, long employeeId, Integer addConsumeBeginTime, String billId) {
        long now = Instant.now().getEpochSecond();
        final List<Consume> consumeNotFinishList;
        String billCreateType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // Dictionary type 2360 sets the scope. "1" looks at the employee's unfinished consumes on
        // every bill; any other value looks only at the given bill, which must then be non-empty.
        if (billCreateType.equals("1")) {
            consumeNotFinishList = consumeMapper.findNotFinishListByEmployeeId(userId, employeeId);
        } else {
            if (StringUtils.isEmpty(billId)) {
                throw new RuntimeException("账单ID不允许为空,计算起钟时间失败");
            }
            consumeNotFinishList = consumeMapper.findNotFinishListByEmployeeIdAndBillId(userId, employeeId, billId);
        }

        // With no unfinished consume, the employee is free now.
        if (consumeNotFinishList.size() == 0) {
            return now;
        }

        // Each unfinished consume's end is recomputed from begin, time and quantity, and any
        // stored serviceEnd is ignored. The latest end wins, so ends of 4600 and 5200 give 5200.
        long serviceEndLast = consumeNotFinishList.stream()
                .map(consume -> new BigDecimal(consume.getServiceTime())
                        .multiply(new BigDecimal(consume.getQuantity()))
                        .multiply(new BigDecimal(60))
                        .add(new BigDecimal(consume.getServiceBegin()))
                        .setScale(0, RoundingMode.CEILING)
                        .longValue())
                .reduce(Long::max).get();
        // With addConsumeBeginTime 1, an end already in the past is replaced by now, so a new
        // clock never starts before the current second. Any other value returns the past end
        // unchanged.
        if ((serviceEndLast < now) && (addConsumeBeginTime == 1)) {
            return now;
        }
        return serviceEndLast;
    }

    /**
     * 根据手牌编号替换房间
     */
    private List<Map<String, Object>> deviceReplaceRoomByHandInner(Operator operator, String code, String handNumberCode) {
        //根据手牌编号获取手牌ID
        long handId = this.findHandIdByHandNumberCode(
                operator.getUserId(),
                code,
                handNumberCode,
                "1");

        //获取账单
        String billId = billMapper.findServiceIdByHandId(
                operator.getUserId(),
                handId
        );
        // A hand without an open bill cannot change room.
        if (billId == null) {
            throw new RuntimeException("手牌无账单");
        }

        //获取目标房间信息
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(
                operator.getUserId(),
                Long.parseLong(AuthContext.getRoomId()),
                "房间状态异常"
        );

        //获取手牌下所有消费
        List<Consume> consumeList = consumeMapper.findListByBillId(
                operator.getUserId(),
                billId
        );
        if (consumeList.size() == 0) {
            throw new RuntimeException("手牌下无消费数据");
        }

        //更新列表
        List<Consume> consumeUpdateList = consumeList.stream()
                .filter(item ->
                        (item.getRoomId() > 0) &&
                                (roomInnerDto.getId() != item.getRoomId())
                ).collect(Collectors.toList());
        // Consumes with room 0 and those already in the target room are left out. If none remain,
        // nothing is updated and an empty list is returned rather than an error.
        if (consumeUpdateList.size() == 0) {
            return new ArrayList<>();
        }

        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();

        //执行更新
        int res = consumeMapper.updateRoomIdByIds(
                roomInnerDto.getId(),
                now,
                consumeUpdateList.stream()
                        .map(Consume::getId)
                        .collect(Collectors.toList())
        );
        // Every selected id must be updated; a smaller count throws, and the calling transaction
        // rolls the update back.
        if (res != consumeUpdateList.size()) {
            throw new RuntimeException("换房失败");
        }

        for (Consume consume : consumeUpdateList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            // conditionData must be serialized before the room is changed below, so it keeps the
            // old row while data holds the new one. Moving these lines would make both identical.
            transferMap.put("conditionData", JsonUtil.objToStr(consume));

            consume.setRoomId(roomInnerDto.getId());
            consume.setUpdatedAt(now);

            transferMap.put("data", JsonUtil.objToStr(consume));
            // modifyData carries only the two changed columns, keyed by their snake_case column
            // names.
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("room_id", consume.getRoomId());
                put("updated_at", consume.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
        return transferList;
    }

    /**
     * 设备换房,可同时转移预约订单
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceReplaceRoom(Operator operator, Long preRoomId, String code, String handNumberCode, Integer replaceAppoint) throws Exception {
        // A null replaceAppoint means 0; only 0 and 1 are accepted.
        if (replaceAppoint != null) {
            if ((replaceAppoint != 0) && (replaceAppoint != 1)) {
                throw new RuntimeException("参数replaceAppoint不合法");
            }
        } else {
            replaceAppoint = 0;
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // Dictionary type 2360 value "2" moves consumes by the original room and needs preRoomId
        // above 0. Any other value moves them by hand number into the request's room.
        if (beginBill.equals("2")) {
            if (preRoomId == null) {
                throw new ValidationException("原房间ID不允许为空");
            }
            if (preRoomId <= 0) {
                throw new ValidationException("原房间ID不允许为空");
            }

            //基础的操作信息
            RoomInnerDto roomInnerDtoOriginal = commonService.findRoomDtoById(
                    operator.getUserId(),
                    preRoomId,
                    "房间不存在"
            );
            // The target room is the one in the request context, and its id must parse as a long.
            RoomInnerDto roomInnerDtoNew = commonService.findNormalRoomDtoById(
                    operator.getUserId(),
                    Long.parseLong(AuthContext.getRoomId()),
                    "房间状态不合法"
            );
            String billId = billMapper.findServiceIdByHandId(
                    operator.getUserId(),
                    roomInnerDtoOriginal.getHandId()
            );

            // Without appointment transfer, a serving bill with unpaid consumes is required. With
            // it, both are optional, since appointments alone may be moved.
            if (replaceAppoint == 0) {
                if (billId == null) {
                    throw new RuntimeException("该房间下没有正在服务的账单");
                }
                List<String> consumeIds = consumeMapper.findIdListPayNoByBillId(operator.getUserId(), billId);
                if (consumeIds.size() == 0) {
                    throw new RuntimeException("该房间下没有可转移的消费");
                }
                transferList.addAll(
                        transferInner(
                                operator,
                                roomInnerDtoOriginal.getHandId(),
                                roomInnerDtoNew.getHandId(),
                                JsonUtil.objToStr(consumeIds),
                                30,
                                false
                        ));
            } else {
                if (billId != null) {
                    List<String> consumeIds = consumeMapper.findIdListPayNoByBillId(operator.getUserId(), billId);
                    if (consumeIds.size() > 0) {
                        transferList.addAll(
                                transferInner(
                                        operator,
                                        roomInnerDtoOriginal.getHandId(),
                                        roomInnerDtoNew.getHandId(),
                                        JsonUtil.objToStr(consumeIds),
                                        30,
                                        false
                                ));
                    }
                }
            }
        } else {
            transferList.addAll(
                    this.deviceReplaceRoomByHandInner(
                            operator,
                            code,
                            handNumberCode
                    )
            );
        }

        // preRoomId is required here on either path, because it is passed to the schedule service.
        if (replaceAppoint == 1) {
            if (preRoomId == null) {
                throw new ValidationException("原房间ID不允许为空");
            }
            if (preRoomId <= 0) {
                throw new ValidationException("原房间ID不允许为空");
            }

            //转移预约订单给新房间
            JsonResult<List<Map<String, Object>>> jsonResult = scheduleClient.appointOrderChangeRoomInterior(
                    operator.getUserId(),
                    operator.getEmployeeId(),
                    preRoomId,
                    Long.parseLong(AuthContext.getRoomId()));
            // A failed schedule call throws, which rolls back the local transaction, including any
            // consume moves made above.
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误:" + jsonResult.getMessage());
            }
            transferList.addAll(jsonResult.getData());

            // The check counts consume and appointment entries together, so it fails only when
            // neither produced anything.
            if (transferList.size() == 0) {
                throw new RuntimeException("该房间下没有正在服务的账单");
            }
        }

        // When replaceAppoint is 0 and the hand path returned nothing, insertList receives an
        // empty list.
        transferCommonService.insertList(transferList, "consume:replace_room");
        return true;
    }

    /**
     * 根据账单ID列表获取账单对应的手牌编号
     */
    public Map<String, String> getHandNumberMapByBillIds(long userId, List<String> billIds) {
        // Null or empty input returns an empty map without querying.
        if (billIds == null || billIds.size() == 0) {
            return new HashMap<>();
        }

        // Blank ids are dropped and duplicates removed. If all ids are blank, the mapper still
        // gets an empty list.
        List<String> ids = billIds.stream()
                .filter(item -> !StringUtils.isEmpty(item))
                .distinct()
                .collect(Collectors.toList());

        List<Bill> billList = billMapper.findListByIds(userId, ids);

        Map<Long, HandNumberDto> handNumberDtoMap =
                commonService.findHandNumberDtoMapByHandIds(
                        userId,
                        billList.stream()
                                .map(Bill::getHandId)
                                .collect(Collectors.toList()),
                        "获取手牌数据失败");
        Map<String, String> resultMap = new HashMap<>();
        // Bills not found are absent from the result, and a bill whose hand has no number maps to
        // an empty string.
        for (Bill bill : billList) {
            resultMap.put(
                    bill.getId(),
                    handNumberDtoMap.containsKey(bill.getHandId()) ?
                            handNumberDtoMap.get(bill.getHandId()).getNumber() :
                            "");
        }
        return resultMap;
    }


    /**
     * 上钟器:房间查询 房间账单信息
     * @param operator 操作人信息
     * @param number 房间号
     * @param replaceAppoint 是否查询预约单(0否 1是)
     * @return 账单信息
     */
    public Map<String, Object> deviceRoomData(Operator operator, String number, Integer replaceAppoint) {

        if (StringUtils.isEmpty(number)) {
            throw new ValidationException("房间号不允许为空");
        }

        // A missing flag means bill-only lookup.
        if (replaceAppoint == null) {
            replaceAppoint = 0;
        } else {
            if (replaceAppoint != 0 && replaceAppoint != 1) {
                throw new ValidationException("请正确的传递参数[replaceAppoint]");
            }
        }

        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // Only dictionary value "2" (room-billing mode) is accepted here.
        if (!beginBill.equals("2")) {
            throw new RuntimeException("非房间开单模式");
        }

        RoomInnerDto roomDto = commonService.findNormalRoomDtoByNumber(operator.getUserId(), number, "房间不存在");
        // Querying the device's own room is rejected. This is for looking up a different room.
        if (roomDto.getId() == Long.parseLong(AuthContext.getRoomId())) {
            throw new RuntimeException("房间和当前设备对应房间相同");
        }

        // Every key is present with an empty default, so callers always get the same shape. The
        // "0" total is also tested further down.
        Map<String, Object> resMap = new HashMap<String, Object>(16) {
            {
                put("totalMoney", "0");
                put("consumeList", new ArrayList<>());
                put("appointOrderList", new ArrayList<>());
                put("room", new HashMap<String, Object>(16) {
                    {
                        put("id", roomDto.getId());
                        put("number", roomDto.getNumber());
                        put("name", roomDto.getName());
                    }
                });
            }
        };

        // 查询原房间下是否存在账单
        String billId = billMapper.findServiceIdByHandId(operator.getUserId(), roomDto.getHandId());

        // A bill is required only when appointments are not requested. With replaceAppoint 1,
        // appointments alone can fill the response.
        if (billId == null && replaceAppoint == 0) {
            throw new RuntimeException("原房间下没有账单");
        }

        if (billId != null) {
            // 根据账单查询画账明细
            List<Consume> consumeList = consumeMapper.findListNotPayByBillId(operator.getUserId(), billId);

            // 根据画账id查询技师信息
            List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeList.stream().map(Consume::getId).collect(Collectors.toList()));

            Map<String, String> consumeEmployeeMap = new HashMap<>();
            // With no work rows, the employee lookup is skipped and the map stays empty.
            if (workList.size() > 0) {
                Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

                // Employee numbers are grouped per consume and joined with commas, so a consume
                // served by two technicians shows "12,15".
                consumeEmployeeMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId, Collectors.mapping(item1 -> {
                    return employeeInfoDtoMap.get(item1.getEmployeeId()).getNumber();
                }, Collectors.joining(","))));
            }

            Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");

            // Starting from "0.00" means a found bill reports two decimals even when it has no
            // unpaid consumes.
            String totalMoney = "0.00";
            // 根据画账明细,组装返回值
            List<Map<String, Object>> consumeListMap = new ArrayList<>();
            for (Consume item : consumeList) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", item.getId());
                map.put("project_id", item.getProjectId());
                map.put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                map.put("quantity", item.getQuantity());
                map.put("clock_type", item.getClockType());
                map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
                map.put("price", item.getPrice());

                // Consumes with no technician get an empty string instead of null.
                map.put("employee_str", consumeEmployeeMap.getOrDefault(item.getId(), ""));

                // The running total is floored to two decimals after each line. For example, price
                // "12.5" times quantity "1.5" plus "0.00" gives 18.75. A price or quantity that is
                // not numeric throws NumberFormatException.
                totalMoney = (new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity())))
                        .add(new BigDecimal(totalMoney)).setScale(2, RoundingMode.FLOOR).toString();

                consumeListMap.add(map);
            }

            resMap.put("totalMoney", totalMoney);
            resMap.put("consumeList", consumeListMap);
        }

        // 替换原房间看看是否存在预约单
        if (replaceAppoint == 1) {
            JsonResult<List<AppointOrderInnerDto>> scheduleJsonResult = scheduleClient.appointOrderFindListByRoomId(operator.getUserId(), roomDto.getId());
            if (!scheduleJsonResult.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误:" + scheduleJsonResult.getMessage());
            }
            resMap.put("appointOrderList", scheduleJsonResult.getData().stream().map(appointOrder -> {
                Map<String, Object> appointOrderMap = new HashMap<>();
                appointOrderMap.put("room_number", appointOrder.getRoomNumber());
                // An employee id of 0 or less means no technician is assigned yet.
                if (appointOrder.getEmployeeId() > 0) {
                    appointOrderMap.put("employee_str", appointOrder.getEmployeeNumber());
                } else {
                    appointOrderMap.put("employee_str", "暂无技师");
                }
                // The project content is a JSON array of objects with project_name and quantity,
                // rendered as "A*1;B*2".
                List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
                appointOrderMap.put("project_str", projectInfoList.stream().map(item1 -> {
                            return item1.get("project_name") + "*" + item1.get("quantity");
                        }).collect(Collectors.joining(";"))
                );
                // Unknown clock types show as an empty string.
                appointOrderMap.put("clock_type_str", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""));
                return appointOrderMap;
            }).collect(Collectors.toList()));

            // totalMoney is still the literal "0" only when no bill was found, because a found
            // bill always writes a two-decimal string such as "0.00". This throws only when there
            // is neither a bill nor an appointment.
            if (scheduleJsonResult.getData().size() == 0 && resMap.get("totalMoney").equals("0")) {
                throw new RuntimeException("原房间下没有账单");
            }

        }

        return resMap;
    }

    /**
     * 上钟器:校验员工是否可在其他房间操作(存在未落钟消费时不可)
     *
     * @param operator 操作人信息
     * @param roomId   房间id
     */
    private void employeeCanAddOther(Operator operator, long roomId) {
        // Dictionary value 1 turns the check off entirely. A non-numeric value throws
        // NumberFormatException.
        String dictionaryOneOther = commonService.dictionaryFindByTypeId(operator.getUserId(), 3820L);
        if (Integer.parseInt(dictionaryOneOther) == 1) {
            return;
        }

        List<Long> consumeRoomIds = consumeMapper.findNotFinishRoomIdsByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        // Duplicates are removed so each room number appears once in the message.
        consumeRoomIds = consumeRoomIds.stream().distinct().collect(Collectors.toList());

        if (consumeRoomIds.size() <= 0) {
            return;
        }

        // Staying in a room where the employee already has an unfinished consume is allowed.
        if (consumeRoomIds.contains(roomId)) {
            return;
        }

        List<RoomInnerDto> roomDtos = commonService.findRoomDtoListByIds(operator.getUserId(), consumeRoomIds, "获取房间数据失败");

        // When the rooms cannot be resolved, a generic message is used instead of room numbers.
        if (roomDtos.size() == 0) {
            throw new RuntimeException("您有未落钟消费，不可在其他上钟器上进行操作");
        }
        String message = roomDtos.stream().map(RoomInnerDto::getNumber).collect(Collectors.joining(","));
        throw new RuntimeException("您在房间" + message + "中有未落钟的消费，不可在其他上钟器上进行操作");
    }

    /**
     * 上钟器,客人开单
     *
     * @param operator       操作人信息
     * @param code           员工卡
     * @param handNumberCode 客人卡
     * @param projectList    商品信息
     * @return 消费id列表及是否需要打印
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceGoodsForHome(Operator operator, String code, String handNumberCode, String projectList) throws Exception {

        if (StringUtils.isEmpty(projectList)) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }

        String canAdd = commonService.dictionaryFindByTypeId(operator.getUserId(), 2900L);
        // Dictionary value 2 forbids adding projects from the device.
        if (Integer.parseInt(canAdd) == 2) {
            throw new RuntimeException("上钟器不可加项目");
        }

        // 查询是否刷员工卡
        EmployeeInfoDto employeeInfoDto = null;
        String needHandNumberCode = commonService.dictionaryFindByTypeId(operator.getUserId(), 3120L);
        if (Integer.parseInt(needHandNumberCode) == 1) {
            // 查询是否存在员工卡信息
            if (StringUtils.isEmpty(code)) {
                throw new ValidationException("请刷员工卡");
            }
            employeeInfoDto = commonService.findEmployeeInfoDtoByCode(operator.getUserId(), code, "员工卡无效");
            // The operator is changed in place, so createInner sees the employee from the swiped
            // card.
            operator.setEmployeeId(employeeInfoDto.getEmployeeId());
        } else {
            if (code == null) {
                throw new ValidationException("员工卡不允许为空");
            }
            if (!"".equals(code)) {
                throw new ValidationException("当前操作员工卡，只能是空字符串");
            }
            // When no card is required, the code must be exactly an empty string. The operator
            // then carries employee id 0.
            operator.setEmployeeId(0L);
        }

        //查询是否刷客人卡
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // 组装数据
        long handId;
        // In room-billing mode the guest card must be absent, and the bill is tied to the hand id
        // of the device's room.
        if (createBillType.equals("2")) {
            if (!StringUtils.isEmpty(handNumberCode)) {
                throw new ValidationException("房间开单模式下无需客人卡");
            }
            // 房间开单-需要查询房间
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), Long.parseLong(AuthContext.getRoomId()), "当前房间不存在");
            handId = roomInnerDto.getHandId();
        } else {
            if (StringUtils.isEmpty(handNumberCode)) {
                throw new ValidationException("客人卡不允许为空");
            }
            // 查询客人卡
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByCode(operator.getUserId(), handNumberCode, code, "客人卡无效");
            handId = handNumberDto.getId();

        }

        List<Map<String, Object>> consumeList;
        try {
            // Any parse failure is reported as a format error.
            consumeList = JsonUtil.strToObj(projectList, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("商品信息格式不正确[projectInfo]");
        }
        if (consumeList.size() == 0) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        List<Map<String, Object>> consumeListRequest = new ArrayList<>();

        List<Work> consumeListMap = new ArrayList<>();

        int quantityInt;
        String quantity;
        String quantityEnd;
        for (Map<String, Object> map : consumeList) {
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递参数[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递参数[quantity]");
            }
            // 验证数量
            try {
                quantity = String.valueOf(map.get("quantity"));
                quantityInt = Integer.parseInt(quantity);
            } catch (Exception e) {
                throw new ValidationException("数量不合法[quantity]");
            }
            // The parse above rejects values outside the int range. This regex also rejects signed
            // forms such as "-1" or "+5", which Integer.parseInt accepts.
            if (!quantity.matches("[0-9]+")) {
                throw new ValidationException("数量要求为整数类型(大于0)");
            }
            // 换算数量:大于10时按百分比折算为一位小数
            if (quantityInt > 10) {
                if (quantityInt % 50 > 0) {
                    throw new ValidationException("数量只能是50的倍数");
                }

                quantityEnd = (new BigDecimal(quantityInt)).divide(new BigDecimal(100), 1, RoundingMode.DOWN).toString();
            } else {
                quantityEnd = commonService.moneySetDecimal(quantity, 1);
            }

            consumeListMap.add(Work.builder()
                    .projectId(commonService.objectToLong(map.get("project_id")))
                    .quantity(quantityEnd).build());
        }

        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(), consumeListMap.stream().map(Work::getProjectId).collect(Collectors.toList()), "商品不存在");
        for (Work work : consumeListMap) {
            ProjectDto projectDto = projectDtoMap.get(work.getProjectId());

            Map<String, Object> consumeDataItem = new HashMap<>();
            consumeDataItem.put("project_id", work.getProjectId());
            consumeDataItem.put("quantity", work.getQuantity());
            // Projects that need no room take the device's room id. All others get 0.
            if (projectDto.getNeedRoom() == 0) {
                consumeDataItem.put("room_id", AuthContext.getRoomId());
            } else {
                consumeDataItem.put("room_id", 0);
            }
            consumeDataItem.put("service_type", 10);
            consumeDataItem.put("work", new ArrayList<>());
            consumeListRequest.add(consumeDataItem);
        }

        BillCreateRequest request = BillCreateRequest.builder()
                .handId(handId)
                .serviceType(10)
                .consumeList(JsonUtil.objToStr(consumeListRequest)).build();

        // The card holder is recorded as seller only when a card was swiped and its sell value is
        // 20.
        if (employeeInfoDto != null && employeeInfoDto.getSell() == 20L) {
            request.setSellEmployeeId(employeeInfoDto.getEmployeeId());
        }

        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true).canInsertTransfer(true).canDeviceCreateConsume(true).build();

        Map<String, Object> createConsumeRes = createInner(operator, request, createInnerRequest);

        // createInner is expected to return the new consume ids as a list under "consumeIds".
        List<String> consumeIds = (List<String>) createConsumeRes.get("consumeIds");

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("consume_ids", consumeIds);
        String canPrint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3900L);
        // Only dictionary value 1 asks the device to print. Any other value yields 0.
        if (Integer.parseInt(canPrint) == 1) {
            resMap.put("need_print", 1);
        } else {
            resMap.put("need_print", 0);
        }
        return resMap;
    }

/*
 * Starts bills from the clock device, with or without a schedule entry. Each path reads store
 * dictionary settings by type id to decide which hands, rooms and projects are allowed.
 */

    /**
     * 上钟器【开单、加钟、加商品】，无排钟数据起钟
     *
     * @param operator 当前登录用户对象
     * @param code 客人卡查询时使用的编码
     * @param handId 手牌id
     * @param handNumberCode 手牌码
     * @param projectList 字段 project_id,quantity,clock_type
     * @param handSource 手牌来源
     * @return Map
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceNoAppointBegin(Operator operator, String code, Long handId, String handNumberCode, String projectList, Integer handSource) throws Exception {
        if (StringUtils.isEmpty(projectList)) {
            throw new ValidationException("商品信息不允许为空[projectList]");
        }

        // Checked against the device's logged-in room before any hand or project input is read.
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        // 配置为2时不允许无排钟数据起钟
        String canCreate = commonService.dictionaryFindByTypeId(operator.getUserId(), 3080L);
        // The dictionary value is parsed as an integer, so a non-numeric value throws.
        if (Integer.parseInt(canCreate) == 2) {
            throw new RuntimeException("门店不可无排钟数据起钟哦");
        }

        // 验证手牌,并返回可使用的手牌id
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, Long.parseLong(AuthContext.getRoomId()), true);

        // 就是正常的输入手牌
        if (Objects.equals(handIdEnd, handId) && handSource == 20) {
            String deviceBeginCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4600L);
            if (Integer.parseInt(deviceBeginCanInputHand) != 1) {
                throw new RuntimeException("上钟器 起钟/加钟/加商品 不可以手动输入手牌号");
            }

            // 配置为2时，输入的手牌必须已开单
            String noBillCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L);
            if (Integer.parseInt(noBillCanInputHand) == 2) {
                String billId = billMapper.findServiceIdByHandId(operator.getUserId(), handId);
                if (billId == null) {
                    throw new RuntimeException("没有开单的手牌不可以输手牌 起钟/加钟/加商品");
                }
            }
        }

        List<Map<String, Object>> consumeList;
        try {
            consumeList = JsonUtil.strToObj(projectList, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费数据不合法[projectList]");
        }
        // An empty JSON array parses but is rejected here.
        if (consumeList.size() == 0) {
            throw new ValidationException("消费数据不允许为空[projectList]");
        }

        List<Map<String, Object>> consumeListRequest = new ArrayList<>();
        // Each item is rebuilt with only project_id, quantity and clock_type from the input, plus
        // the device room and service type 10. Other keys are dropped, and the logged-in employee
        // is the only worker.
        for (Map<String, Object> map : consumeList) {
            // Only presence is checked; a key with a null value passes.
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递参数[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递参数[quantity]");
            }
            if (!map.containsKey("clock_type")) {
                throw new ValidationException("请传递参数[clock_type]");
            }
            Map<String, Object> consumeDataItem = new HashMap<>();
            consumeDataItem.put("project_id", map.get("project_id"));
            consumeDataItem.put("quantity", map.get("quantity"));
            consumeDataItem.put("room_id", AuthContext.getRoomId());
            consumeDataItem.put("service_type", 10);

            Map<String, Object> workMap = new HashMap<>();
            workMap.put("employee_id", operator.getEmployeeId());
            workMap.put("clock_type", map.get("clock_type"));
            consumeDataItem.put("work", new ArrayList<Map<String,Object>>() {
                {
                    add(workMap);
                }
            });

            consumeListRequest.add(consumeDataItem);
        }

        // Service type 10 here matches the service_type set on every consume item.
        BillCreateRequest request = BillCreateRequest.builder()
                .handId(handIdEnd)
                .serviceType(10)
                .consumeList(JsonUtil.objToStr(consumeListRequest))
                .build();
        // 无排钟数据起钟
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canInsertTransfer(true)
                .canDeviceCreateConsume(true)
                .build();
        Map<String, Object> createConsumeRes = this.createInner(operator, request, createInnerRequest);
        // createInner is expected to put a List<Consume> under "consumeList"; the cast is
        // unchecked.
        List<Consume> consumeCreateList = (List<Consume>) createConsumeRes.get("consumeList");

        // The response below reads each consume's project name from this map, so the lookup has to
        // cover every created project.
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeCreateList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取技师数据失败");
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), Long.parseLong(AuthContext.getRoomId()), "当前房间不存在");

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("message", "起钟成功");

        List<Map<String, Object>> consumeListMap = consumeCreateList.stream().map(item -> new HashMap<String, Object>() {
            {
                put("room_str", roomInnerDto.getNumber());
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());    // 项目名
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));  // 钟类型
                // leftPad fills to three digits: "7" becomes "007", while "1234" is kept whole.
                put("employee_str", StringUtils.leftPad(employeeInfoDto.getNumber(), 3, "0"));    // 技师编号补齐三位 1==001
            }
        }).collect(Collectors.toList());

        resMap.put("consumeList", consumeListMap);
        return resMap;
    }

    /**
     *
     * 上钟器 - 起钟 - 开始有排钟数据
     *
     * @param operator 当前登录用户对象
     * @param deviceRoomId 当前使用的设备对应的房间id
     * @param code 客人卡查询时使用的编码
     * @param handId 手牌id
     * @param handNumberCode 手牌码
     * @param projectIds 替换待定项目的项目id，按待定项目顺序对应
     * @param inputRoomId 输房间号的房间id
     * @param handSource 手牌来源
     * @return 当前执行起钟的数据
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, String>> deviceBegin(Operator operator, Long deviceRoomId, String code, Long handId, String handNumberCode, String projectIds, Long inputRoomId, Integer handSource) throws Exception {
        // With 3160 set to 1 the typed room is used and must be a positive id. Otherwise the
        // device's own room is used.
        String chooseRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3160L);   // 1=使用输入的房间，否则使用设备房间
        RoomInnerDto beginRoomInnerDto;
        if (Integer.parseInt(chooseRoom) == 1) {
            if (inputRoomId == null || inputRoomId <= 0) {
                throw new ValidationException("房间ID不允许为空");
            }
            beginRoomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), inputRoomId, "房间状态异常");
        } else {
            beginRoomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), deviceRoomId, "上钟器房间有误");
        }
        // The id comes from the looked-up room, not straight from the request.
        Long beginRoomId = beginRoomInnerDto.getId();

        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误:" + appointRes.getMessage());
        }
        if (appointRes.getData() == null) {
            throw new RuntimeException("您没有待起钟数据");
        }

        AppointOrderInnerDto appointOrderInnerDto = appointRes.getData();

        // 校验起钟房间是否为排钟指定房间
        checkRoomBeginAppoint(operator.getUserId(), beginRoomId, appointOrderInnerDto.getRoomId(), appointOrderInnerDto.getRoomNumber());

        Map<Long, ProjectDto> projectDtoMap = new HashMap<>();
        String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(), 3050L);
        // 配置为2时，用传入的项目替换排钟中的待定项目
        if (Integer.parseInt(pendProjectQz) == 2) {
            // 获取排钟中所有项目待起钟的项目
            List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
            List<Long> contentProjectIds = content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());

            // 获取待起钟项目的详细信息
            List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(operator.getUserId(), contentProjectIds, "项目不存在");
            projectDtoMap.putAll(projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity())));

            // isPend 20 marks a pending project and 10 a normal one, which is how the checks below
            // treat them.
            List<Long> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).map(ProjectDto::getId).collect(Collectors.toList());
            if (projectDtoListPendYes.size() > 0) {
                if (StringUtils.isEmpty(projectIds)) {
                    throw new ValidationException("参数项目IDS不允许为空");
                }
                List<Long> projectIdList;
                try {
                    projectIdList = commonService.arrStrToArrayList(projectIds);
                } catch (Exception e) {
                    throw new ValidationException("请按照要求传入项目ID");
                }
                if (projectIdList.size() == 0) {
                    throw new ValidationException("请对应选择需要的品项");
                }
                // Comparing against a HashSet size catches repeats: "5,5" gives 2 ids but a set of
                // 1.
                if (projectIdList.size() != new HashSet<>(projectIdList).size()) {
                    throw new ValidationException("项目ID不允许重复");
                }

                // 传入的项目,和排钟中的待定项目数量不一致，报错
                if (projectIdList.size() != projectDtoListPendYes.size()) {
                    throw new ValidationException("请正确传入选择的品项(需要的待定品项数量不匹配)");
                }

                // 传入的项目不能是排钟中已有的非待定项目
                List<Long> projectExists = projectDtoList.stream().map(ProjectDto::getId)
                        .filter(item -> !projectDtoListPendYes.contains(item))
                        .filter(projectIdList::contains)
                        .collect(Collectors.toList());
                if (projectExists.size() > 0) {
                    throw new ValidationException("传入的项目ID,在排钟数据中已存在");
                }

                // 校验传入的项目是正常的非待定项目
                List<ProjectDto> projectDtoListPendNo = commonService.findProjectDtoListByIds(operator.getUserId(), projectIdList, "获取项目数据失败")
                        .stream().filter(item -> item.getIsPend() == 10).collect(Collectors.toList());
                if (projectDtoListPendNo.size() != projectIdList.size()) {
                    throw new ValidationException("传入项目不允许是待定品相");
                }

                // Adds the replacements so their names resolve when the response is built.
                projectDtoMap.putAll(projectDtoListPendNo.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity())));

                List<Map<String, Object>> contentNew = new ArrayList<>();

                // 把这个project_id 替换了
                int index = 0;
                for (Map<String, Object> stringObjectMap : content) {
                    long projectId = commonService.objectToLong(stringObjectMap.get("project_id"));
                    if (projectDtoListPendYes.contains(projectId)) {
                        // Pending rows are replaced in content order, each taking the next id from
                        // projectIds. With content [A pending, B, C pending] and projectIds "X,Y",
                        // A becomes X, C becomes Y, and B stays.
                        long replaceProjectId = projectIdList.get(index);
                        ProjectDto projectDto = projectDtoMap.get(replaceProjectId);
                        // Number and name are overwritten along with the id, so the content never
                        // shows the pending project's name next to the new id.
                        stringObjectMap.put("project_id", replaceProjectId);
                        stringObjectMap.put("project_number", projectDto.getNumber());
                        stringObjectMap.put("project_name", projectDto.getName());
                        index += 1;
                    }
                    contentNew.add(stringObjectMap);
                }

                // This is written back before createBillForAppointOrder reads the appoint order,
                // so the bill is created with the replacement projects.
                appointOrderInnerDto.setProjectContent(JsonUtil.objToStr(contentNew));
            }
        }

        // Checked against the resolved start room, which may differ from the device room.
        employeeCanAddOther(operator, beginRoomId);

        // Passing false means that when 2360 is not "1" no room-bound hand is looked up. handIdEnd
        // then stays null and the hand checks below are skipped.
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, beginRoomId, false);
        if (handIdEnd != null) {
            // With 4600 set to 1 a positive handId is required, so a hand found only through a
            // card code is rejected here.
            if (1 == Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4600L))) {
                if (handId == null || handId <= 0) {
                    throw new RuntimeException("上钟器起钟手动输入手牌号，手牌必传");
                }
                // Only a typed hand (source 20) is checked for an open bill. Here every 4780 value
                // other than 1 demands one.
                if (handSource == 20 && 1 != Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L))) {
                    if (billMapper.findServiceIdByHandId(operator.getUserId(), handIdEnd) == null) {
                        throw new RuntimeException("没有开单的手牌不可以输手牌 起钟/加钟/加商品");
                    }
                }
            } else {
                // With typing disabled, a passed handId is refused and the hand must come from a
                // card code.
                if (handId != null && handId > 0) {
                    throw new RuntimeException("上钟器起钟不允许手牌输入手牌号");
                }
            }
        }

        List<Consume> consumeList = this.createBillForAppointOrder(operator, appointOrderInnerDto, handIdEnd, beginRoomId, false, false, true, "bill:create_from_appoint_device_begin");
        // This map is empty only when the replacement branch did not run. In that case names are
        // looked up from the created consumes.
        if (projectDtoMap.size() == 0) {
            projectDtoMap.putAll(commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败"));
        }
        return consumeList.stream().map(item -> new HashMap<String, String>() {
            {
                put("room_str", beginRoomInnerDto.getNumber());
                put("employee_str", StringUtils.leftPad(appointOrderInnerDto.getEmployeeNumber(), 3, "0"));    // 技师编号补齐三位 1==001
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));  // 钟类型
            }
        }).collect(Collectors.toList());
    }

    /**
     * 获取手牌ID，进行了业务逻辑校验
     *
     * @param userId 用户id
     * @param handId 传入的手牌ID
     * @param handSource 传入的手牌来源，只允许10或20
     * @param handNumberCode 传入的手牌编码，用于查询对应的手牌id
     * @param code 按手牌编码查询时使用的编码
     * @param roomId 房间id
     * @param needRoomConfigData 是否需要获取房间绑定的手牌
     * @return 查询到的手牌id，不需要房间手牌时返回null
     */
    public Long getHandIdByConfig(long userId, Long handId, Integer handSource, String handNumberCode, String code, Long roomId, boolean needRoomConfigData) {
        // 配置为1时使用传入的手牌或刷客人卡，否则使用房间绑定的手牌
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // This is a string comparison, so only exactly "1" selects passed or card hands. Any other
        // value falls through to the room's bound hand.
        if (createBillType.equals("1")) {
            // A positive handId wins over handNumberCode. The code is read only when no id is
            // given.
            if (handId != null && handId > 0) {
                if (handSource != 20 && handSource != 10) {
                    throw new ValidationException("手牌ID的来源不正确");
                }
                // 判断当前传入的手牌id是否存在
                commonService.findHandNumberDtoByHandId(userId, handId, "手牌号不存在");
                return handId;
            } else {
                if (StringUtils.isEmpty(handNumberCode)) {
                    throw new ValidationException("请刷客人卡");
                }
                return commonService.findHandNumberDtoByCode(userId, handNumberCode, code, "客人卡无效").getId();
            }
        }
        // Lets deviceBegin go on without a hand when hands are bound to rooms.
        if (!needRoomConfigData) {
            return null;
        }
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(userId, roomId, "房间状态异常");
        // A hand id of zero or less means the room has no bound hand.
        if (roomInnerDto.getHandId() <= 0) {
            throw new ValidationException("房间开单模式，房间没有和手牌绑定");
        }

        commonService.findHandNumberDtoByHandId(userId, roomInnerDto.getHandId(), "手牌号不存在");
        return roomInnerDto.getHandId();
    }

    private void checkRoomBeginAppoint(long userId, long roomId, long appointOrderRoomId, String roomNumber) {
        // 配置为1时可以在任意房间起钟，否则必须在排钟指定房间起钟
        String startAnyRoom = commonService.dictionaryFindByTypeId(userId, 3040L);
        // With 3040 set to 1 any room may start the schedule.
        if (1 == Integer.parseInt(startAnyRoom)) {
            return;
        }

        // 如果排钟预约的房间和起钟房间不同，则判定为无法起钟
        if (appointOrderRoomId != roomId) {
            throw new RuntimeException("安排您上钟的房间为" + roomNumber + "，请到" + roomNumber + "起钟");
        }
    }

    /**
     * 上钟器检测预约记录
     *
     * 1） 排钟中有待定项目且不允许待定项目起钟，返回给上钟器action=>begin-pend-project
     * 2） 需要选择房间，返回给上钟器action=>begin-choose-room
     * 3） 需要刷手牌，返回给上钟器action=>begin-wait-hand
     * 4） 正常的，调用起钟操作，返回给上钟器action=>begin
     *
     * @param operator 当前登录用户对象
     * @return Map
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceCheckAppoint(Operator operator) throws Exception {
        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误:" + appointRes.getMessage());
        }
        if (appointRes.getData() == null) {
            throw new RuntimeException("您没有待起钟数据");
        }
        AppointOrderInnerDto appointOrderInnerDto = appointRes.getData();
        List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
        // 校验是否有待定项目，有待定项目时按配置决定是否允许起钟
        List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(operator.getUserId(), content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()), "获取项目数据失败");
        List<ProjectDto> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).collect(Collectors.toList());
        // The checks run in this order: pending projects, room choice, hand swipe. The first one
        // that applies decides the action, and the bill is started here only when none applies.
        if (projectDtoListPendYes.size() > 0) {
            String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(), 3050L);
            // Any value other than 1 sends the device back to choose projects. pendProjectCount
            // tells it how many ids deviceBegin will expect.
            if (Integer.parseInt(pendProjectQz) != 1) {
                return new HashMap<String, Object>() {
                    {
                        put("action", "begin-pend-project");
                        put("appointId", appointOrderInnerDto.getId());
                        put("pendProjectCount", projectDtoListPendYes.size());
                    }
                };
            }
        }

        // 配置为1时需要选择房间
        String chooseRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3160L);
        if (Integer.parseInt(chooseRoom) == 1) {
            return new HashMap<String, Object>() {
                {
                    put("action", "begin-choose-room");
                }
            };
        }

        // 配置为1时需要刷手牌
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (createBillType.equals("1")) {
            return new HashMap<String, Object>() {
                {
                    put("action", "begin-wait-hand");
                }
            };
        }

        // The device's logged-in room is the start room on this path, since 3160 is not 1 here.
        long roomId = Long.parseLong(AuthContext.getRoomId());
        employeeCanAddOther(operator, roomId);

        // 校验起钟房间是否为排钟指定房间
        checkRoomBeginAppoint(operator.getUserId(), roomId, appointOrderInnerDto.getRoomId(), appointOrderInnerDto.getRoomNumber());
        // The hand is null because 2360 is not "1" on this path.
        List<Consume> consumeList = this.createBillForAppointOrder(operator, appointOrderInnerDto, null, roomId, false, false, true, "bill:create_from_appoint_device_check_appoint");

        // Names come from the schedule's own projects because no replacement happens on this path.
        Map<Long, ProjectDto> projectDtoMap = projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));

        List<Map<String, String>> consumeListMap = consumeList.stream().map(item -> new HashMap<String, String>() {
            {
                put("room_str", appointOrderInnerDto.getRoomNumber());
                put("employee_str", StringUtils.leftPad(appointOrderInnerDto.getEmployeeNumber(), 3, "0"));
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            }
        }).collect(Collectors.toList());

        return new HashMap<String, Object>() {
            {
                put("action", "begin");
                put("beginProjectList", consumeListMap);
            }
        };
    }

/*
 * Handles the device-side actions: starting service at code init, adding a clock and adding goods.
 * Each public method runs in one transaction that rolls back on any Exception.
 */

    /**
     * Decides what the device does at code init. The returned map's "action" tells the client
     * which screen to show. Each prompt below returns before any bill is created, so the order of
     * the checks sets which prompt wins.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceCodeInit(Operator operator, Integer endAction, Integer changeRoomNotice) throws Exception {

        // A missing endAction defaults to 0, which means wait rather than end the clock. A missing
        // changeRoomNotice defaults to 1, which turns the room-change prompt on. Any value other
        // than 0 or 1 is rejected.
        if (endAction == null) {
            endAction = 0;
        } else if (endAction != 0 && endAction != 1) {
            throw new ValidationException("落钟执行信号错误");
        }
        if (changeRoomNotice == null) {
            changeRoomNotice = 1;
        } else if (changeRoomNotice != 0 && changeRoomNotice != 1) {
            throw new ValidationException("是否进行换房提醒错误");
        }

        // A single timestamp is taken so the expiry filter and the remaining-minute figures agree
        // with each other.
        long now = Instant.now().getEpochSecond();

        // 首先处理正在服务的所有项目
        List<Consume> consumeList = consumeMapper.findNotFinishByEmployeeIdAndNoServiceTime(operator.getUserId(), operator.getEmployeeId());
        if (consumeList.size() > 0) {
            List<Consume> consumeListNotEnd = consumeList.stream().filter(consume -> {
                // End time in epoch seconds is service_begin plus serviceTime × quantity minutes,
                // rounded up to a whole second. For example, begin 1000, serviceTime 40 and
                // quantity "1.5" gives 1000 + 3600 = 4600. It counts as ended once that is not
                // after now.
                long endTime = new BigDecimal(consume.getServiceTime())
                        .multiply(new BigDecimal(consume.getQuantity()))
                        .multiply(new BigDecimal(60))
                        .add(new BigDecimal(consume.getServiceBegin()))
                        .setScale(0, RoundingMode.CEILING)
                        .longValue();
                return endTime > now;
            }).collect(Collectors.toList());
            // Auto-ending happens only when every unfinished consume has run out. If even one is
            // still running, control falls through to the "service" branch below, which returns
            // the expired ones too.
            if (consumeListNotEnd.size() == 0) {
                // 全失效了
                if (endAction == 1) {
                    // 落钟
                    consumeService.serviceEndByEmployeeIds(operator.getUserId(), new ArrayList<Long>() {{
                        add(operator.getEmployeeId());
                    }}, consumeList, true, "consume:code_init");
                    return new HashMap<String, Object>(){{
                        put("action", "my-ok");
                        put("consumeList", consumeList);
                    }};
                } else {
                    // 等待落钟
                    return consumeService.deviceAssemblyReturnConsumeDataInner(operator, consumeList, "wait-end");
                }
            }
        }

        // Here the list holds at least one consume still running, and possibly some that have
        // expired. The device gets the service view, and no schedule lookup is done.
        if (consumeList.size() > 0) {
            // 存在未落钟的项目
            Map<String, Object> resMap = consumeService.deviceAssemblyReturnConsumeDataInner(operator, consumeList, "service");
            List<Map<String, Object>> consumeListMap = (List<Map<String, Object>>) resMap.get("consumeList");
            for (Map<String, Object> item : consumeListMap) {
                long endTime = new BigDecimal(commonService.objectToLong(item.get("service_time")))
                        .multiply(new BigDecimal(String.valueOf(item.get("quantity"))))
                        .multiply(new BigDecimal(60))
                        .add(new BigDecimal(commonService.objectToLong(item.get("service_begin"))))
                        .setScale(0, RoundingMode.CEILING)
                        .longValue();
                if (endTime <= now) {
                    item.put("remaining_minutes", 0);
                } else {
                    // Remaining whole minutes: the seconds left divided by 60, rounded up at two
                    // decimals, then truncated by longValue. For example, 150 seconds gives 2.50
                    // and then 2. A consume that has run past its end shows 0 rather than a
                    // negative value.
                    item.put("remaining_minutes", new BigDecimal(endTime).subtract(new BigDecimal(now)).divide(new BigDecimal(60), 2, RoundingMode.CEILING).longValue());
                }
            }
            return resMap;
        }


        // 看是否有排钟信息
        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        // Any failed remote call throws. Since rollbackFor is Exception, everything written
        // earlier in this transaction is undone.
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + appointRes.getMessage());
        }
        if (appointRes.getData() == null) {
            return new HashMap<String, Object>() {{
                put("action", "no");
            }};
        } else {
            AppointOrderInnerDto appointOrderInnerDto = appointRes.getData();

            // The change-room prompt is shown only when the device's room differs from the
            // appointed room and a remark exists for the order.
            if (changeRoomNotice == 1 && Long.parseLong(AuthContext.getRoomId())!= appointOrderInnerDto.getRoomId()) {
                // 查看是否存在换房操作
                JsonResult<AppointOrderRemarkDto> appointOrderRemarkRes = scheduleClient.appointOrderRemarkFindOneByAppointOrderId(operator.getUserId(), appointOrderInnerDto.getId());
                if (!appointOrderRemarkRes.isSuccess()) {
                    throw new RuntimeException("schedule模块接口错误: " + appointOrderRemarkRes.getMessage());
                }
                if (appointOrderRemarkRes.getData() != null) {
                    // 是换房提醒订单
                    Map <String, Object> roomMap = JsonUtil.strToObj(appointOrderRemarkRes.getData().getContent(), HashMap.class);
                    RoomInnerDto oldRoomDto = commonService.findRoomDtoById(operator.getUserId(), commonService.objectToLong(roomMap.get("old_room_id")), "获取原房间数据失败");
                    String startAnyRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3040L);
                    return new HashMap<String, Object>() {{
                        put("action", "begin-change-room");
                        put("old_room_str", oldRoomDto.getNumber() + "(" +oldRoomDto.getName() + ")");
                        put("new_room_str", appointOrderInnerDto.getRoomNumber() + "(" +appointOrderInnerDto.getRoomName() + ")");
                        // Any dictionary value other than 1 is sent as 0.
                        put("can_begin_any_room", Integer.parseInt(startAnyRoom) == 1 ? 1 : 0);
                    }};
                }
            }

            // 是否需要客户端输入开始时间
            String startAppointOnClock = commonService.dictionaryFindByTypeId(operator.getUserId(), 3520L);
            if (Integer.parseInt(startAppointOnClock) == 1) {
                // 让客户端输入确认服务时间
                return new HashMap<String, Object>() {{
                    put("action", "begin-wait-submit");
                    put("appoint_id", appointOrderInnerDto.getId());
                    put("employee_str", appointOrderInnerDto.getEmployeeNumber());
                    put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointOrderInnerDto.getClockType()));
                    put("project_content", JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class));
                }};
            }

            // 看是否是有要做的项目
            List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
            List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(operator.getUserId(), content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()), "获取项目数据失败");
            // Projects with isPend 20 block the start only when dictionary 3050 is 2. Otherwise
            // the start goes ahead.
            List<ProjectDto> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).collect(Collectors.toList());
            if (projectDtoListPendYes.size() > 0) {
                // 有待选择的项目
                String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(), 3050L);
                if (Integer.parseInt(pendProjectQz) == 2) {
                    // 拒绝开始
                    return new HashMap<String, Object>(){{
                        put("action", "begin-pend-project");
                        put("appointId", appointOrderInnerDto.getId());
                        put("pendProjectCount", projectDtoListPendYes.size());
                    }};
                }
            }

            // 是否需要客户端选房间
            String chooseRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3160L);
            if (Integer.parseInt(chooseRoom) == 1) {
                return new HashMap<String, Object>(){{
                    put("action", "begin-choose-room");
                }};
            }

            // 先看是否是扫手牌下单
            String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
            if (createBillType.equals("1")) {
                // 等待手牌
                return new HashMap<String, Object>(){{
                    put("action", "begin-wait-hand");
                }};
            }

            // 判断房间状态
            checkRoomBeginAppoint(operator.getUserId(), Long.parseLong(AuthContext.getRoomId()), appointOrderInnerDto.getRoomId(), appointOrderInnerDto.getRoomNumber());

            // 可开钟
            List<Consume> consumeCreateList = this.createBillForAppointOrder(operator, appointOrderInnerDto, null, Long.parseLong(AuthContext.getRoomId()), false, false, true, "consume:code_init");

            // Project ids must be unique here, or Collectors.toMap throws IllegalStateException.
            // Every created consume's project must be present, because its name is read without a
            // null check.
            Map<Long, ProjectDto> projectDtoMap = projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
            List<Map<String, String>> consumeListMap = consumeCreateList.stream().map(item -> new HashMap<String, String>(){{
                put("room_str", appointOrderInnerDto.getRoomNumber());
                // Employee numbers shorter than three characters are zero-padded, so "7" becomes
                // "007". Longer ones are left unchanged.
                put("employee_str", StringUtils.leftPad(appointOrderInnerDto.getEmployeeNumber(), 3, "0"));
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                // The quantity is stored as-is in this String-valued map, so getQuantity yields a
                // String.
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            }}).collect(Collectors.toList());

            return new HashMap<String, Object>(){{
                put("action", "begin");
                put("beginProjectList", consumeListMap);
            }};
        }
    }

    // 加钟(已有的项目)
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceAdd(Operator operator, String code, Long handId, String handNumberCode, String projectInfo, Integer handSource) throws Exception
    {

        // 处理项目信息
        if (StringUtils.isEmpty(projectInfo)) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        List<Map<String, Object>> projectInfoList = new ArrayList<>();

        try {
            // Any parse failure is replaced by a ValidationException naming the field.
            projectInfoList.addAll(JsonUtil.strToObj(projectInfo, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("商品信息不合法[projectInfo]");
        }
        // A projectInfo that parses to an empty array is rejected the same way as an empty string.
        if (projectInfoList.size() == 0) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }

        // 技师所在的房间
        long roomId = Long.parseLong(AuthContext.getRoomId());

        // 判断技师是否可以加钟(技师角色)
        employeeCanAddOther(operator, roomId);

        // 判断下 在已经有排钟信息的情况下 可不可以继续加钟
        // 查看排钟表里面有没有数据
        String dictionaryCanAdd = commonService.dictionaryFindByTypeId(operator.getUserId(), 3200L);
        // In these gates a dictionary value of 2 means "not allowed". Any other value skips the
        // check entirely.
        if (Integer.parseInt(dictionaryCanAdd) == 2) {
            JsonResult<AppointOrderInnerDto> scheduleRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            AppointOrderInnerDto appointOrder = scheduleRes.getData();
            // A null result means there is no pending appointment, so adding is allowed.
            if (appointOrder != null) {
                List<Map<String, Object>> projectList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
                String project = projectList.stream().map(item -> {
                    return item.get("project_name") + (String)item.get("project_number") + "(" + BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointOrder.getClockType()) + ")";
                }).collect(Collectors.joining(","));
                String message = "房间" + appointOrder.getRoomNumber() + "," + project;
                throw new RuntimeException("您有待上钟数据: " + message);
            }
        }

        // 可以加钟(预约排钟信息除外)
        String dictionaryCanAddExpect = commonService.dictionaryFindByTypeId(operator.getUserId(), 3320L);
        if (Integer.parseInt(dictionaryCanAddExpect) == 2) {
            JsonResult<Long> scheduleRes = scheduleClient.expectAppointFindIdByEmployeeId(operator.getUserId(), operator.getEmployeeId());
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            if (scheduleRes.getData() != null) {
                throw new RuntimeException("技师有预排信息上钟器不可以加钟");
            }
        }

        // 可以加钟(被预约排钟信息除外)
        String dictionaryCanAddBooking = commonService.dictionaryFindByTypeId(operator.getUserId(), 3330L);
        if (Integer.parseInt(dictionaryCanAddBooking) == 2) {
            JsonResult<List<EmployeeStatusDto>> scheduleRes = scheduleClient.employeeStatusFindListByEmployeeIds(operator.getUserId(), new ArrayList<Long>(){{
                add(operator.getEmployeeId());
            }});
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            // An empty status list is an error. Only the first entry is examined.
            if (scheduleRes.getData().size() == 0) {
                throw new RuntimeException("技师工作状态不存在");
            }

            EmployeeStatusDto employeeStatus = scheduleRes.getData().get(0);
            if (employeeStatus.getBookingStatus() == 20) {
                throw new RuntimeException("技师被预约上钟器不可以加钟");
            }
        }

        // 可以加钟(有排钟(点钟)信息)
        String dictionaryCanAddCall = commonService.dictionaryFindByTypeId(operator.getUserId(), 3340L);
        if (Integer.parseInt(dictionaryCanAddCall) == 2) {
            JsonResult<String> scheduleRes = scheduleClient.appointOrderFindIdByEmployeeIdAndClockType(operator.getUserId(), operator.getEmployeeId(), 40);
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            if (scheduleRes.getData() != null) {
                throw new RuntimeException("有排钟(点钟)信息上钟器不可以加钟");
            }
        }

        // 判断项目技师是否可以服务
        List<Long> projectIds = projectInfoList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());

        // 判断技师是否可以不能服务的项目加钟
        String dictionaryCanAddNoService = commonService.dictionaryFindByTypeId(operator.getUserId(), 3190L);
        if (Integer.parseInt(dictionaryCanAddNoService) == 2) {
            JsonResult<List<Long>> basicRes = basicClient.projectEmployeeFindByEmployeeId(operator.getUserId(), operator.getEmployeeId());
            if (!basicRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
            }

            List<Long> projectIdsEmployee = basicRes.getData();
            // Duplicate ids in projectInfo appear on both sides of this count, so they do not trip
            // the size check.
            List<Long> projectIdsAllow = projectIds.stream().filter(projectIdsEmployee::contains).collect(Collectors.toList());

            if (projectIdsAllow.size() != projectIds.size()) {
                throw new RuntimeException("技师不可对不能服务的项目进行加钟");
            }
        }

        // 判断技师是否可以给增项的项目进行上钟器加钟
        List<ProjectDto> projectDtoList = commonService.findNormalProjectDtoListByIds(operator.getUserId(), projectIds, "项目ID不合法");
        // Any project flagged isPadAdd 20 rejects the whole request. Only the first such project
        // is named.
        List<ProjectDto> projectDtoList1 = projectDtoList.stream().filter(item -> item.getIsPadAdd() == 20).collect(Collectors.toList());
        if (projectDtoList1.size() > 0) {
            throw new RuntimeException("项目" + projectDtoList1.get(0).getName() + "不能在上钟器上加钟");
        }

        // 判断下是否可以加钟
        String dictionaryCanAddConsume = commonService.dictionaryFindByTypeId(operator.getUserId(), 2890L);
        // This blanket refusal comes after the specific checks, so their messages take precedence.
        if (Integer.parseInt(dictionaryCanAddConsume) == 2) {
            throw new RuntimeException("技师不可自行加钟");
        }

        // 获取手牌ID
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, Long.parseLong(AuthContext.getRoomId()), true);

        // A resolved hand id equal to the one passed in, together with handSource 20, is treated
        // as a hand number typed by hand. Objects.equals also matches when both are null.
        if (Objects.equals(handIdEnd, handId) && handSource == 20) {
            // 上钟器加钟不可以手动输入手牌号
            String deviceAddCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4610L);
            // Manual entry is allowed only when 4610 is 1. Even then, 4780 set to 2 requires an
            // open bill for that hand.
            if (Integer.parseInt(deviceAddCanInputHand) == 1) {
                String noBillCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L);
                if (Integer.parseInt(noBillCanInputHand) == 2) {
                    // 判断下有没有开单
                    String billId = billMapper.findServiceIdByHandId(operator.getUserId(), handId);
                    if (billId == null) {
                        throw new RuntimeException("没有开单的手牌不可以输手牌 加钟");
                    }
                }
            } else {
                throw new RuntimeException("上钟器加钟不可以手动输入手牌号");
            }
        }

        // Adding a clock passes 30 as the last argument, while adding goods passes null.
        return deviceGoodsInner(operator, handIdEnd, projectInfo, 30);
    }

    // 加项目(道具)
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceGoods(Operator operator, String code, String handNumberCode, String projectInfo, Long handId, Integer handSource) throws Exception {

        // 获取手牌ID
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, Long.parseLong(AuthContext.getRoomId()), true);

        if (Objects.equals(handIdEnd, handId) && handSource == 20) {
            // For goods, manual entry is refused when 4880 is 2. Then, as for adding a clock, 4780
            // set to 2 requires an open bill.
            String inputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4880L);
            if (Integer.parseInt(inputHand) == 2) {
                throw new RuntimeException("加商品不可以手输手牌");
            }

            String noBillCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L);
            if (Integer.parseInt(noBillCanInputHand) == 2) {
                // 判断下有没有开单
                String billId = billMapper.findServiceIdByHandId(operator.getUserId(), handId);
                if (billId == null) {
                    throw new RuntimeException("没有开单的手牌不可以输手牌 加商品");
                }
            }
        }

        return deviceGoodsInner(operator, handIdEnd, projectInfo, null);
    }

    /**
     * 上钟器商品添加
     * @param operator
     * @param handId
     * @param projectInfo
     * @param clockType
     * @return
     * @throws Exception
     */
    public Map<String, Object> deviceGoodsInner(Operator operator, long handId, String projectInfo, Integer clockType) throws Exception {
        if(StringUtils.isEmpty(projectInfo)){
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        List<Map<String, Object>> projectInfoList;
        try {
            projectInfoList = (List<Map<String, Object>>) JsonUtil.strToObj(projectInfo, ArrayList.class);
        }catch (Exception e){
            throw new ValidationException("商品信息不合法[projectInfo]");
        }
        // The list must not be empty, since the first element is read later to decide the seller.
        if(projectInfoList.size() == 0){
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        if(handId <= 0){
            throw new RuntimeException("手牌ID不允许为空");
        }
        // 判断上钟器是否能添加项目信息
        String dictionaryPadCreateConsume = commonService.dictionaryFindByTypeId(operator.getUserId(), 2900L);
        // The dictionary value must be numeric, or parseInt throws. A value of 2 blocks the device
        // from adding items.
        if(Integer.parseInt(dictionaryPadCreateConsume) == 2){
            throw new ValidationException("上钟器不可加项目");
        }

        // 实例化数据
        String quantityEnd;
        List<Consume> projectInfoData = new ArrayList<>();
        for (Map<String, Object> map : projectInfoList) {
            if(!map.containsKey("project_id")){
                throw new ValidationException("请传递参数[project_id]");
            }
            if(!map.containsKey("quantity")){
                throw new ValidationException("请传递参数[quantity]");
            }

            if(clockType == null){
                // 没有传递步钟: 数量不大于10的保留一位小数,大于10的须为50的倍数,除以100后保留一位小数
                String quantity;
                int quantityInt;
                try {
                    // A JSON number with a fraction, such as 1.5, fails parseInt and is reported
                    // as an invalid quantity.
                    quantity = String.valueOf(map.get("quantity"));
                    quantityInt = Integer.parseInt(quantity);
                }catch (Exception e){
                    throw new ValidationException("数量不合法[quantity]");
                }
                // 正则校验
                if(!quantity.matches("[0-9]+")) {
                    throw new ValidationException("数量要求为整数类型(大于0)");
                }
                // Quantities from 11 to 49 always fail here, because they are above 10 and not a
                // multiple of 50.
                if(quantityInt > 10){
                    if(quantityInt % 50 > 0){
                        throw new ValidationException("数量只能是50的倍数");
                    }
                    // Multiples of 50 divided by 100 always end in .0 or .5, so scale 1 with DOWN
                    // never drops a digit. For example, 150 gives "1.5" and 200 gives "2.0".
                    quantityEnd = new BigDecimal(quantityInt).divide(new BigDecimal(100), 1, RoundingMode.DOWN).toString();
                }else {
                    quantityEnd = commonService.moneySetDecimal(quantity, 1);
                }
            }else {
                // 传递步钟时直接使用传入的数量
                quantityEnd = String.valueOf(map.get("quantity"));;
            }

            projectInfoData.add(
                Consume.builder()
                    .quantity(quantityEnd)
                    .projectId(commonService.objectToLong(map.get("project_id")))
                    .build()
            );
        }

        // 根据项目ID列表获取项目数据map
        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(
                operator.getUserId(),
                projectInfoData.stream().map(Consume::getProjectId).collect(Collectors.toList()),
                "获取项目数据失败");
        // 处理创建消耗实例化数据
        BillCreateRequest request = BillCreateRequest.builder()
                .handId(handId)
                .serviceType(10)
                .build();

        // 逻辑校验
        ProjectDto projectDto;
        List<Map<String, Object>> consumeList = new ArrayList<>();
        for (Consume item : projectInfoData) {
            projectDto = projectDtoMap.get(item.getProjectId());
            // Without a clock type, only normal goods are accepted. With a clock type, only
            // non-normal items are accepted, so one request never mixes both kinds.
            if(clockType == null && projectDto.getIsNormalGoods() == 0){
                throw new ValidationException("非普通商品,不允许添加");
            }
            if(clockType != null && projectDto.getIsNormalGoods() == 1){
                throw new ValidationException("普通商品,不允许添加");
            }

            Map<String, Object> consumeItem = new HashMap<>();
            consumeItem.put("service_type", 10);
            consumeItem.put("project_id", item.getProjectId());
            consumeItem.put("quantity", item.getQuantity());
            if(clockType == null){
                consumeItem.put("work", new ArrayList<>());
            } else {
                // The single work entry is the operator, so only one-person projects can take a
                // clock type here.
                if(projectDto.getTotalPerson() != 1){
                    throw new ValidationException("项目: "+ projectDto.getName() +" 不是单人项目,不允许添加");
                }
                Map<String, Object> work = new HashMap<>();
                work.put("employee_id", operator.getEmployeeId());
                work.put("clock_type", clockType);
                consumeItem.put("work", new ArrayList<Map<String, Object>>() {
                    {
                        add(work);
                    }
                });
            }

            // Projects with needRoom 0 take the current room from AuthContext. Projects that need
            // a room get 0.
            if(projectDto.getNeedRoom() == 0){
                consumeItem.put("room_id", AuthContext.getRoomId());
            }else {
                consumeItem.put("room_id", 0);
            }
            consumeList.add(consumeItem);
        }

        // 获取第一个项目数据,查看是不是普通商品
        if(projectDtoMap.get(projectInfoData.get(0).getProjectId()).getIsNormalGoods() == 1){
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取营销人员数据失败");
            // 营销人员情况
            if(employeeInfoDto.getSell() == 20L){
                request.setSellEmployeeId(operator.getEmployeeId());
            }
        }
        request.setConsumeList(JsonUtil.objToStr(consumeList));

        // 获取字典设置是否上钟器添加项目后,自动打印小票
        String dictionaryAddGoodsPrint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3900L);

        // 消耗创建
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canInsertTransfer(true)
                .canDeviceCreateConsume(true)
                .build();
        Map<String, Object> createMap = createInner(operator, request, createInnerRequest);

        // 结果集
        Map<String, Object> resMap = new HashMap<>();
        // A value of 1 asks the device to print. Any other numeric value means no print.
        if(Integer.parseInt(dictionaryAddGoodsPrint) == 1){
            resMap.put("need_print", 1);
        }else {
            resMap.put("need_print", 0);
        }
        resMap.put("consume_ids", createMap.get("consumeIds"));
        return resMap;
    }

    /**
     * 根据字典设置查找手牌ID: 按客人卡查找手牌,或按当前房间信息查找
     * @param userId
     * @param code
     * @param handNumberCode
     * @param beginBill
     * @return
     */
    private long findHandIdByHandNumberCode(long userId, String code, String handNumberCode, String beginBill){
        // When the caller does not pass the setting, it is read from dictionary 2360.
        if(beginBill == null){
            beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        }
        // "1" resolves the hand from the guest card code. Any other value uses the hand bound to
        // the AuthContext room, whose id must parse as a long.
        if(beginBill.equals("1")){
            if(StringUtils.isEmpty(handNumberCode)){
                throw new ValidationException("客人卡不允许为空");
            }
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByCode(userId, handNumberCode, code, "客人手牌无效");
            return handNumberDto.getId();
        }else{
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(userId, Long.parseLong(AuthContext.getRoomId()), "房间状态异常");
            return roomInnerDto.getHandId();
        }
    }

    /*================================================ 创建 ==============================================================*/
    /**
     * 创建消耗
     * @param request
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public String create(Operator operator, BillCreateRequest request) throws Exception{
        List<Map<String, Object>> transferListBefore = new ArrayList<>();
        // 根据手牌ID查询服务中的账单
        Bill billExists = billMapper.findServiceByHandId(operator.getUserId(), request.getHandId());
        if(billExists != null){
            // 判断备注是否有修改
            if(!Objects.equals(billExists.getRemark(), request.getRemark())){
                long now = Instant.now().getEpochSecond();
                // 修改账单
                int billUpdateRes = billMapper.updateRemarkById(billExists.getId(), request.getRemark(), now);
                // Zero affected rows throws, which rolls back the whole creation.
                if(billUpdateRes == 0){
                    throw new RuntimeException("账单备注修改失败");
                }
                // 创建备注修改记录
                transferListBefore.add(remarkRecordService.create(billExists.getUserId(), billExists.getHandId(), billExists.getId(), billExists.getRemark(), request.getRemark(), operator.getEmployeeId()));

                // 创建同步修改
                Map<String, Object>  transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "bill:update");
                // 更新条件 - 类 更新新值
                transferMap.put("conditionData", JsonUtil.objToStr(billExists));
                billExists.setRemark(request.getRemark());
                billExists.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(billExists));
                // 设置修改数据字段
                Map<String, Object>  modifyData = new HashMap<String, Object>(){
                    {
                        put("remark", billExists.getRemark());
                        put("updated_at", billExists.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferListBefore.add(transferMap);
            }
        }
        // 调用创建方法
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .haveServiceBegin(true)
                .canCheckTask(true)
                .build();
        Map<String, Object> map = createInner(operator, request, createInnerRequest);
        List<Map<String, Object>> transferListAfter = (List<Map<String, Object>>) map.get("transferList");
        // Order is kept: the remark record and bill:update come before the bill and consume
        // transfers.
        transferListBefore.addAll(transferListAfter);

        // 账单新建时尝试修改钟备注
        List<Consume> consumeList = (List<Consume>) map.get("consumeList");
        // The clock remark is only applied for a newly created bill. The event name tells a new
        // bill apart from added consumes.
        if(billExists == null){
            billUpdateRemarkForBillCreate(operator.getEmployeeId(), consumeList, transferListBefore);
            // 同步事件
            transferCommonService.insertList(transferListBefore, "bill:create");
        }else {
            transferCommonService.insertList(transferListBefore, "bill:add_consume");
        }
        // 返回结果
        return (String) map.get("batchId");
    }

    /**
     * 统一创建方法
     * @param operator
     * @param request
     * @param createInnerRequest
     * @return
     * @throws Exception
     */
    public Map<String, Object> createInner(Operator operator, BillCreateRequest request, CreateInnerRequest createInnerRequest) throws Exception {
        // 参数有效性验证
        if(!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(request.getServiceType())){
            throw new ValidationException("服务方式不合法[serviceType]");
        }
        // Zero is allowed for person count, member and seller. A seller of 0 skips the existence
        // check further down.
        if(request.getTotal_person() < 0){
            throw new ValidationException("人数不合法[total_person]");
        }
        if(request.getBillMemberId() < 0){
            throw new ValidationException("账单会员不合法[billMemberId]");
        }
        if(request.getSellEmployeeId() < 0){
            throw new ValidationException("销售员工不合法[sellEmployeeId]");
        }
        // 查询手牌
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), request.getHandId(), "手牌不存在");
        // 创建账单
        List<Map<String, Object>> transferList = new ArrayList<>();
        // 获取字典设置
        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        Bill billData;
        // 判断手牌是否存在服务中的账单
        Bill billExists = billMapper.findServiceByHandId(operator.getUserId(), request.getHandId());
        // 不允许已经存在账单
        if(!createInnerRequest.isBillCanExists() && billExists != null){
            throw new RuntimeException("该手牌 ID: "+ request.getHandId() +"下已有账单");
        }
        if(billExists == null) {
            // 传递批次ID时验证拼为团体的权限
            if (StringUtils.isNotEmpty(request.getBatchId())) {
                boolean task = gateService.task(operator.getEmployeeId(), 121024L);
                if (!task) {
                    throw new RuntimeException("您没有拼为团体的权限");
                }
            }
            // 上钟器起钟时,按字典判断空手牌是否可以起钟
            if(createInnerRequest.isCanDeviceCreateByAppoint() && beginBill.equals("1")){
                String deviceFreeHandBegin = commonService.dictionaryFindByTypeId(operator.getUserId(), 4630L);
                if(Integer.parseInt(deviceFreeHandBegin) == 2){
                    throw new RuntimeException("上钟器空手牌不可以起钟");
                }
            }
            // 上钟器添加消耗时,按字典判断空手牌是否可以添加消耗
            if(createInnerRequest.isCanDeviceCreateConsume() && beginBill.equals("1")){
                String deviceFreeHandCreateConsume = commonService.dictionaryFindByTypeId(operator.getUserId(), 4620L);
                if(Integer.parseInt(deviceFreeHandCreateConsume) == 2){
                    throw new RuntimeException("上钟器空手牌不可以添加消耗(或商品)");
                }
            }
            // 是否验证开单权限
            if(createInnerRequest.isCanCheckTask()){
                boolean task = gateService.task(operator.getEmployeeId(), 123004L);
                if (!task) {
                    throw new RuntimeException("您没有开单的权限");
                }
            }
            //创建账单
            billData = this.createBill(operator.getUserId(), request.getHandId(), request.getBatchId(), operator.getEmployeeId(), request.getServiceType(), transferList, request.getRemark(),true);
        }else {
            // 是否验证添加消耗权限
            if(createInnerRequest.isCanCheckTask()){
                boolean task = gateService.task(operator.getEmployeeId(), 123005L);
                if (!task) {
                    throw new RuntimeException("您没有添加消耗的权限");
                }
            }

            // 批次ID验证
            if(StringUtils.isNotEmpty(request.getBatchId()) && !request.getBatchId().equals(billExists.getBatchId())){
                throw new ValidationException("批次ID不合法");
            }
            // Only status 10 or 20 may take more consumes. Status 20 is moved back to 10 before
            // adding.
            if(billExists.getStatus() != 10 && billExists.getStatus() != 20){
                throw new RuntimeException("该账单不是服务中的状态,不允许操作");
            }
            billData = billExists;
            // 修改为服务中
            if(billExists.getStatus() == 20) {
                this.updateStatus(billExists, 10, transferList);
            }
        }
        // 获取房间数据
        long roomId = 0;
        // The room lookup happens only under setting "2". Otherwise the bill room stays 0.
        if(beginBill.equals("2")){
            // The basic client call runs with this user and employee "0" in AuthContext. Both are
            // removed right after the call.
            AuthContext.setUserId(String.valueOf(operator.getUserId()));
            AuthContext.setEmployeeId("0");
            JsonResult<RoomDto> roomRes = basicClient.roomFindOneNormalByHandId(operator.getUserId(), request.getHandId());
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if(!roomRes.isSuccess()){
                throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
            }
            if(roomRes.getData() == null){
                throw new DataNotExistException("手牌ID不存在");
            }
            roomId = roomRes.getData().getId();
        }
        // 营销人员存在验证
        if(request.getSellEmployeeId() != 0){
            commonService.findEmployeeInfoDtoById(operator.getUserId(), request.getSellEmployeeId(), "销售员工不合法" );
        }
        // 处理消耗参数
        BillCreateInner billCreateInner = BillCreateInner.builder()
                .billRoomId(roomId)
                .handNumber(handNumberDto.getNumber())
                .haveServiceBegin(createInnerRequest.isHaveServiceBegin())
                .consumeList(request.getConsumeList())
                .sellEmployeeId(request.getSellEmployeeId())
                .canAuto(createInnerRequest.isCanAuto())
                .canCreateByAppointOrder(createInnerRequest.isCanCreateByAppointOrder())
                .isPad(createInnerRequest.isPad())
                .canOvertime(createInnerRequest.isCanOvertime())
                .canCreateSourceDeviceEmployee(createInnerRequest.isCanCreateSourceDeviceEmployee())
                .build();
        //创建消耗
        List<Consume> consumeList = this.checkConsumeDataAndInsert(
                operator,
                billCreateInner,
                billData,
                transferList
        );
        // 账单创建后的操作
        this.createBillAfter(operator.getUserId(), transferList);
        // 转移同步
        if(createInnerRequest.isCanInsertTransfer()){
            // 同步事件
            transferCommonService.insertList(transferList, "consume:create");
        }

        // 结果集
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("batchId", billData.getBatchId());
        resMap.put("billId", billData.getId());
        resMap.put("consumeList", consumeList);
        resMap.put("transferList", transferList);
        // 消耗ID
        resMap.put("consumeIds", consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        return resMap;
    }

    /**
     * Validates the pad payload and appends one normalized entry per consume item to consumeData.
     * It returns the hand ID, taken from the room's hand when the config under type 2360 is "2"
     * and from the hand number otherwise.
     */
    private long padAddConsumeCheckData(long userId, String data, List<Map<String, Object>> consumeData) {
        Map<String, Object> dataMap = new HashMap<>();
        try {
            dataMap.putAll((Map) JsonUtil.strToObj(data, HashMap.class));
        } catch (Exception e) {
            throw new ValidationException("数据不合法[data]");
        }
        if (dataMap.size() == 0) {
            throw new ValidationException("数据不允许为空[data]");
        }
        if (!dataMap.containsKey("number")) {
            throw new ValidationException("请传递参数[number]");
        }
        String number = (String) dataMap.get("number");
        if (!dataMap.containsKey("consumeList")) {
            throw new ValidationException("请传递参数[consumeList]");
        }
        List<Map<String, Object>> consumeList;
        try {
            consumeList = (List<Map<String, Object>>) dataMap.get("consumeList");
        } catch (Exception e) {
            throw new ValidationException("消费数据不合法[consumeList]");
        }
        if (consumeList.size() == 0) {
            throw new ValidationException("消费数据不允许为空[consumeList]");
        }
        for (Map<String, Object> map : consumeList) {
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递参数[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递参数[quantity]");
            }
            if (!map.containsKey("room_id")) {
                throw new ValidationException("请传递参数[room_id]");
            }
            if (!map.containsKey("work_list")) {
                throw new ValidationException("请传递参数[work_list]");
            }

            Map<String, Object> consumeDataItem = new HashMap<>();
            consumeDataItem.put("project_id", map.get("project_id"));
            consumeDataItem.put("quantity", map.get("quantity"));
            // Every pad item is forced to service type 10, matching the bill request built by the
            // caller.
            consumeDataItem.put("service_type", 10);
            consumeDataItem.put("work", map.get("work_list"));
            consumeDataItem.put("room_id", map.get("room_id"));
            consumeData.add(consumeDataItem);
        }
        // The result must be non-null and is compared as a string, so only exactly "2" selects the
        // room-number path.
        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (beginBill.equals("2")) {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("房间号不允许为空");
            }
            RoomInnerDto roomDto = commonService.findNormalRoomDtoByNumber(userId, number, "房间号不合法");
            List<Long> projectIds = consumeList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());
            Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId, projectIds, "获取项目数据失败");
            for (Map<String, Object> map : consumeData) {
                long projectId = commonService.objectToLong(map.get("project_id"));
                ProjectDto projectDto = projectDtoMap.get(projectId);
                // In this mode, room-requiring projects get the room looked up by number,
                // replacing the room_id that was sent. Other projects keep their own room_id.
                if (projectDto.getNeedRoom() == 0) {
                    map.put("room_id", roomDto.getId());
                }
            }
            return roomDto.getHandId();
        } else {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("手牌号不允许为空");
            }
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByNumber(userId, number, "手牌号不合法");
            return handNumberDto.getId();
        }
    }

    /**
     * rollbackFor Exception makes checked exceptions roll back too, not only runtime ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> padAddConsume(Operator operator, String data) throws Exception {

        List<Map<String, Object>> consumeData = new ArrayList<>();
        // consumeData is filled by the check as an output parameter, so it must be built before
        // the request is assembled.
        long handId = padAddConsumeCheckData(operator.getUserId(), data, consumeData);

        BillCreateRequest billCreateRequest = BillCreateRequest.builder()
                .handId(handId)
                .consumeList(JsonUtil.objToStr(consumeData))
                .serviceType(10)
                .build();

        String consumeWithSellEmployeeConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4480L);
        // The config must parse as an integer, otherwise NumberFormatException aborts the call.
        // When it is 1, the logged-in employee becomes the sell employee and must be a positive
        // ID.
        if (Integer.parseInt(consumeWithSellEmployeeConfig) == 1) {
            //判断当前登录人是否可以进行操作
            if (operator.getEmployeeId() <= 0) {
                throw new ValidationException("当前登录人不允许为空");
            }

            billCreateRequest.setSellEmployeeId(operator.getEmployeeId());
        }
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canInsertTransfer(true)
                .isPad(true)
                .build();
        // The bill may already exist and transfer records may be inserted. Only billId and
        // consumeIds are passed back to the pad.
        Map<String, Object> createResMap = createInner(operator, billCreateRequest, createInnerRequest);

        return new HashMap<String, Object>() {
            {
                put("billId", createResMap.get("billId"));
                put("consumeIds", createResMap.get("consumeIds"));
            }
        };
    }

    /**
     * 校验消费数据 房间数据 项目数据
     *
     * @param bill          单据信息
     * @param transferList  返回转账数据
     */
    public List<Consume> checkConsumeDataAndInsert(Operator operator, BillCreateInner request, Bill bill, List<Map<String, Object>> transferList) throws Exception {

        // Parses the consume list, checks projects, rooms and employees, computes each item's
        // start time and service time, and then inserts the consumes. Transfer records are
        // collected in transferList.
        List<Object> list;
        try {
            list = new ArrayList<>((Collection) JsonUtil.strToObj(request.getConsumeList(), ArrayList.class));
        } catch (Exception e) {
            throw new RuntimeException("消费数据不合法[consumeList]");
        }
        if (list.size() == 0) {
            throw new RuntimeException("消费数据不允许为空[consumeList]");
        }

        Set<Long> projectIds = new HashSet<>();
        Set<Long> roomIds = new HashSet<>();
        Set<Long> employeeIds = new HashSet<>();
        List<BillCreateItemRequest> data = new ArrayList<>();
        for (Object object : list) {
            // Round-tripping through a JSON string turns each untyped map into a typed request
            // item.
            BillCreateItemRequest item = JsonUtil.strToObj(JsonUtil.objToStr(object), BillCreateItemRequest.class);
            if (item.getProjectId() == null) {
                throw new ValidationException("项目ID不允许为空[project_id]");
            }
            if (item.getProjectId() <= 0) {
                throw new ValidationException("项目ID不合法");
            } else {
                projectIds.add(item.getProjectId());
            }
            if (StringUtils.isEmpty(item.getQuantity())) {
                throw new ValidationException("项目数量不允许为空[quantity]");
            }
            commonService.checkStringQuantity(item.getQuantity(), "项目数量不合法[quantity]", false);

            if (item.getServiceType() == null) {
                throw new ValidationException("服务方式不允许为空[service_type]");
            }
            if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(item.getServiceType())) {
                throw new ValidationException("服务方式不合法[service_type]");
            }

            if (item.getWork().size() > 0) {
                Set<Long> employeeIdsList = new HashSet<>();
                for (Map<String, Object> map : item.getWork()) {
                    if (!map.containsKey("clock_type")) {
                        throw new ValidationException("请传递钟类型参数[clock_type]");
                    }
                    if (map.get("clock_type") == null) {
                        throw new ValidationException("钟类型不允许为空[clock_type]");
                    }
                    // The cast requires clock_type to arrive as an Integer. Any other numeric type
                    // from the JSON parser fails with ClassCastException instead of the validation
                    // message.
                    if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey((int) map.get("clock_type"))) {
                        throw new ValidationException("钟类型不合法[clock_type]");
                    }

                    if (!map.containsKey("employee_id")) {
                        throw new ValidationException("请传递技师ID参数[employee_id]");
                    }
                    if (map.get("employee_id") == null) {
                        throw new ValidationException("技师ID不允许为空[employee_id]");
                    }
                    long employeeId = commonService.objectToLong(map.get("employee_id"));
                    if (employeeId <= 0) {
                        throw new ValidationException("技师ID不合法[employee_id]");
                    } else {
                        employeeIdsList.add(employeeId);
                    }
                }
                // The set drops repeated IDs, so a smaller set means the same employee appears
                // twice on one item.
                if (employeeIdsList.size() != item.getWork().size()) {
                    throw new RuntimeException("同一个项目,技师ID不允许重复");
                }
                employeeIds.addAll(employeeIdsList);
            }

            // A room ID of 0 means no room, so only positive IDs are looked up.
            if (item.getRoomId() > 0) {
                roomIds.add(item.getRoomId());
            }

            // When start times are expected, every item must carry one. It is checked first and
            // trimmed before storing.
            if (request.isHaveServiceBegin()) {
                if (StringUtils.isEmpty(item.getServiceBegin())) {
                    throw new ValidationException("起钟时间不允许为空[service_begin]");
                } else {
                    checkServiceBegin(item.getServiceBegin());
                    item.setServiceBegin(item.getServiceBegin().trim());
                }
            }

            data.add(item);
        }

        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(), projectIds, "项目ID不合法");
        for (BillCreateItemRequest item : data) {
            // Each project is checked again against the returned map, so a missing or inactive
            // project fails here even if the lookup itself did not throw.
            if (!projectDtoMap.containsKey(item.getProjectId())) {
                throw new RuntimeException("项目ID不合法");
            }
            ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
            //校验技师数量
            if (projectDto.getIsNormalGoods() == 1) {
                if (item.getWork().size() > 0) {
                    throw new ValidationException(projectDto.getName() + " 是普通商品,不需要技师");
                }
            } else {
                if (projectDto.getTotalPerson() != item.getWork().size()) {
                    throw new ValidationException("项目名称: " + projectDto.getName() + " 需要" + projectDto.getTotalPerson() + "人");
                }
            }

            // needRoom 0 means the project requires a room, and 1 means it does not.
            if (projectDto.getNeedRoom() == 0) {
                if (item.getRoomId() == 0) {
                    throw new ValidationException("项目名称: " + projectDto.getName() + " 需要房间");
                }
                // When the bill already has a room, every room-requiring item must name that same
                // room.
                if (request.getBillRoomId() != 0) {
                    if (request.getBillRoomId() != item.getRoomId()) {
                        throw new ValidationException("房间ID不合法[room_id]");
                    }
                }
            }
        }

        Map<Long, RoomInnerDto> roomDtoMap = commonService.findNormalRoomDtoMapByIds(operator.getUserId(), roomIds, "房间状态异常");

        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "技师不存在");
        // Every selected person must have type 20. The names of all others are listed in one
        // error.
        List<EmployeeInfoDto> notEmployeeList = employeeInfoDtoMap.values().stream().filter(item -> !(item.getType() == 20)).collect(Collectors.toList());
        if (notEmployeeList.size() > 0) {
            throw new ValidationException("选择人员: " + notEmployeeList.stream().map(EmployeeInfoDto::getName).collect(Collectors.joining(",")) + " 非技师身份，不能操作");
        }

        //以员工ID为key，当前员工最后服务结束时间为值，即每次有员工提供服务则更新该值，用于需要用到多个员工服务，且是同时开钟的情况缓存时间，节省查询时间
        Map<Long, Long> employeeIdMatchEnd = new HashMap<>();

        // Both configs must parse as integers. A non-numeric value fails the whole request.
        int addConsumeBeginTime = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 3420L));
        //预约后技师未起钟，即预约开始使用当前服务时间
        int appointBeginUseNow = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4760L));

        //当前时间
        long now = Instant.now().getEpochSecond();
        //传递数据
        List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = new ArrayList<>();

        for (BillCreateItemRequest item : data) {
            ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
            //基础数据
            ConsumeAssembleInnerDto consumeAssembleInnerDto = ConsumeAssembleInnerDto.builder()
                    .billId(bill.getId())
                    .billCreatedAt(bill.getCreatedAt())
                    .billEmployeeId(bill.getEmployeeId())
                    .afterQuantity(item.getQuantity())
                    .beforeQuantity("0.0")
                    .handId(bill.getHandId()) //手牌或房间所属的手牌ID
                    .projectId(projectDto.getId())
                    .projectName(projectDto.getName())
                    .callServe(projectDto.getCallServe()) //轮钟
                    .projectType(projectDto.getType())
                    .allowDiscount(projectDto.getAllowDiscount())
                    .isNormalGoods(projectDto.getIsNormalGoods())
                    .needRoom(projectDto.getNeedRoom())
                    .serviceTime(projectDto.getServiceTime())
                    .handNumber(request.getHandNumber())
                    .operator(operator.getEmployeeId()) //操作人ID
                    .serviceBegin(now) //起钟时间
                    .quantity(item.getQuantity()) //数量
                    .roomNumber("") //房间号
                    .roomName("") //房间名称
                    .roomId(item.getRoomId()) //房间ID
                    .sellEmployeeId(request.getSellEmployeeId())
                    .serviceType(item.getServiceType())
                    .userId(operator.getUserId())
                    .isPad(request.isPad())
                    .canCreateSourceDeviceEmployee(request.isCanCreateSourceDeviceEmployee())
                    .build();

            //自动操作
            if (request.isCanAuto()) {
                consumeAssembleInnerDto.setOperateType(40);
            } else if (request.isCanOvertime()) {
                consumeAssembleInnerDto.setOperateType(50);
            } else {
                consumeAssembleInnerDto.setOperateType(10);
            }

            //房间信息
            if (consumeAssembleInnerDto.getRoomId() != 0) {
                if (!roomDtoMap.containsKey(item.getRoomId())) {
                    throw new RuntimeException("获取房间数据失败");
                }
                consumeAssembleInnerDto.setRoomNumber(roomDtoMap.get(item.getRoomId()).getNumber());
                consumeAssembleInnerDto.setRoomName(roomDtoMap.get(item.getRoomId()).getName());
            }

            // Projects that need no room keep no room ID or number, even if one was sent and
            // looked up.
            if (projectDto.getNeedRoom() == 1) {
                consumeAssembleInnerDto.setRoomId(0L);
                consumeAssembleInnerDto.setRoomNumber("");
            }

            //如果传递了起钟时间，那么使用传递时间
            if (request.isHaveServiceBegin()) {
                consumeAssembleInnerDto.setServiceBegin(getServiceBegin(item.getServiceBegin()));
            }

            //获取结束时间    (起钟时间 + 服务时间 * 60 * 服务数量) 服务时间是分钟
            //加钟服务时间,仅限于钟类型是加钟,并且加钟配置大于0时才启用加钟服务时间
            if (item.getWork().size() > 0) {
                if (projectDto.getIsNormalGoods() == 1) {
                    throw new RuntimeException(projectDto.getName() + " 是普通商品,不允许添加技师工作记录");
                }
                if (!request.isHaveServiceBegin()) {
                    Set<Long> otherFinishList = new HashSet<>();
                    for (Map<String, Object> map : item.getWork()) {
                        long employeeId = commonService.objectToLong(map.get("employee_id"));
                        if (employeeInfoDtoMap.size() != 0 && employeeInfoDtoMap.containsKey(employeeId)) {
                            // Employees already placed earlier in this request reuse the cached
                            // end time instead of a new lookup. The same employee on two items is
                            // therefore booked back to back, and the order of items in the list
                            // decides who goes first.
                            if (employeeIdMatchEnd.containsKey(employeeId)) {
                                otherFinishList.add(employeeIdMatchEnd.get(employeeId));
                            } else {
                                long timeFinish = getOthersNotFinished(operator.getUserId(), employeeId, addConsumeBeginTime, bill.getId());
                                otherFinishList.add(timeFinish);
                            }
                            WorkDto workDto = WorkDto.builder()
                                    .clockType((int) map.get("clock_type"))
                                    .employeeId(employeeId)
                                    .starLevel(employeeInfoDtoMap.get(employeeId).getStarLevel())
                                    .build();
                            consumeAssembleInnerDto.getWorkDtoList().add(workDto);
                            consumeAssembleInnerDto.getEmployeeNumberList().add(employeeInfoDtoMap.get(employeeId).getNumber());
                        } else {
                            throw new RuntimeException("获取技师数据失败");
                        }
                    }

                    // The item starts when the last of its employees becomes free, so several
                    // employees on one item all start at the same time. The set is never empty
                    // here because the work list is non-empty, so orElse(now) is only a fallback.
                    long otherFinish = otherFinishList.stream().reduce(Long::max).orElse(now);
                    if (request.isCanCreateByAppointOrder()) {
                        // Orders created from an appointment pass the earliest free time through
                        // calculationServiceBegin instead of using it directly.
                        consumeAssembleInnerDto.setServiceBegin(commonService.calculationServiceBegin(operator.getUserId(), otherFinish));
                    } else {
                        consumeAssembleInnerDto.setServiceBegin(otherFinish);
                    }
                    // Only the first employee's clock type decides whether the add-clock service
                    // time replaces the project's normal time. The replacement applies only when
                    // that time is above zero.
                    if (consumeAssembleInnerDto.getWorkDtoList().size() > 0 && consumeAssembleInnerDto.getWorkDtoList().get(0).getClockType() == 30 && projectDto.getAddServiceTime() > 0) {
                        consumeAssembleInnerDto.setServiceTime(projectDto.getAddServiceTime());
                    }
                    long serviceEnd;
                    // A zero service time gives a zero-length service that ends when it begins.
                    if (consumeAssembleInnerDto.getServiceTime() == 0) {
                        serviceEnd = consumeAssembleInnerDto.getServiceBegin();
                    } else {
                        // End time is the start plus service minutes times 60 times the quantity,
                        // rounded up to a whole second. For example, 45 minutes, quantity "1.5"
                        // and start 1000 give 45*60*1.5 = 4050, so the end is 5050. The quantity
                        // is a decimal string, so it is parsed as BigDecimal and not truncated.
                        serviceEnd = new BigDecimal(consumeAssembleInnerDto.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(consumeAssembleInnerDto.getQuantity())).add(new BigDecimal(consumeAssembleInnerDto.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();

                    }
                    // The latest end per employee is kept, never an earlier one, so a following
                    // item cannot overlap an earlier one.
                    for (WorkDto workDto : consumeAssembleInnerDto.getWorkDtoList()) {
                        //当前技师已经结束服务，存放结束最晚值
                        if (employeeIdMatchEnd.containsKey(workDto.getEmployeeId())) {
                            long oldServiceEnd = employeeIdMatchEnd.get(workDto.getEmployeeId());
                            //当前项目服务结束时间比之前的大，更新成最大值
                            if (serviceEnd > oldServiceEnd) {
                                employeeIdMatchEnd.put(workDto.getEmployeeId(), serviceEnd);
                            }
                        } else {
                            employeeIdMatchEnd.put(workDto.getEmployeeId(), serviceEnd);
                        }
                    }
                } else {
                    // With an explicit start time, no availability lookup is done and
                    // employeeIdMatchEnd is not updated. The start comes only from the request.
                    for (Map<String, Object> map : item.getWork()) {
                        long employeeId = commonService.objectToLong(map.get("employee_id"));
                        if (employeeInfoDtoMap.size() != 0 && employeeInfoDtoMap.containsKey(employeeId)) {
                            WorkDto workDto = WorkDto.builder()
                                    .clockType((int) map.get("clock_type"))
                                    .employeeId(employeeId)
                                    .starLevel(employeeInfoDtoMap.get(employeeId).getStarLevel())
                                    .build();
                            consumeAssembleInnerDto.getEmployeeNumberList().add(employeeInfoDtoMap.get(employeeId).getNumber());
                            consumeAssembleInnerDto.getWorkDtoList().add(workDto);
                        } else {
                            throw new RuntimeException("获取技师数据失败");
                        }
                    }
                    //加钟使用项目的加钟服务时间
                    if (consumeAssembleInnerDto.getWorkDtoList().size() > 0 && consumeAssembleInnerDto.getWorkDtoList().get(0).getClockType() == 30 && projectDto.getAddServiceTime() > 0) {
                        consumeAssembleInnerDto.setServiceTime(projectDto.getAddServiceTime());
                    }
                }
            } else {
                // Non-goods projects must have work records. Goods must have none, as was also
                // checked above.
                if (projectDto.getIsNormalGoods() == 0) {
                    throw new RuntimeException("该项目: " + projectDto.getName() + " 需要传递技师工作记录数据");
                }
            }

            //预约后技师未起钟，即预约开始使用当前服务时间
            if (appointBeginUseNow == 1 && request.isCanCreateByAppointOrder()) {
                consumeAssembleInnerDto.setServiceBegin(now);
                consumeAssembleInnerDto.setCanCreateByAppointOrder(true);
            }
            consumeAssembleInnerDtoList.add(consumeAssembleInnerDto);
        }

        return consumeInsertList(operator.getEmployeeId(), consumeAssembleInnerDtoList, transferList);
    }

/*
 * Opens bills and changes their remarks. Every database write is matched by an entry appended to a
 * transfer list: a map of userId, type, data, modifyData and conditionData. conditionData holds
 * the row before the change, or "" for creates.
 */

    /**
     * 更新备注
     *
     * @param operator
     * @param billId
     * @param remark
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean saveRemark(Operator operator, String billId, String remark) {
        if (org.springframework.util.StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空[billId]");
        }

        if (remark == null) {
            throw new ValidationException("备注不允许为空[remark]");
        }

        // 账单是否存在
        Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if (bill == null) {
            throw new DataNotExistException("账单不存在 ID: " + billId);
        }
        // Only bills with status 10 or 20 may have their remark changed.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("非使用中的账单,不允许操作");
        }

        // An unchanged remark returns early, so no update, remark record or transfer entry is
        // written.
        if (remark.equals(bill.getRemark())) {
            return true;
        }

        long now = Instant.now().getEpochSecond();
        // 更新备注
        int updateRes = billMapper.updateRemarkById(billId, remark, now);
        // Zero updated rows raises a runtime exception, which rolls back this transaction because
        // of rollbackFor.
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }

        //备注操作记录
        List<Map<String,Object>> tempTransferList = new ArrayList<>();
        // The remark record must be built before setRemark below, because it reads the old remark
        // from bill.
        tempTransferList.add(
                remarkRecordService.create(bill.getUserId(), bill.getHandId(), bill.getId(), bill.getRemark(), remark, operator.getEmployeeId())
        );
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "bill:update");
        // conditionData is serialized before the bill is changed, so it keeps the old remark and
        // timestamp; moving the setters above this line would make it equal to data.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setRemark(remark);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String,Object>(){{
            put("remark", bill.getRemark());
            put("updated_at", bill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        tempTransferList.add(transferMap);
        // The remark record and the bill:update entry are passed together in one call.
        transferCommonService.insertList(tempTransferList, "bill:update_remark");
        return true;
    }

    /**
     * 手牌开单
     *
     * @param userId
     * @param handId
     * @param batchId
     * @param employeeId
     * @param serviceType
     * @param transferList
     * @param remark
     * @param needDefaultConsume
     * @return
     */
    public Bill createBill(long userId, long handId, String batchId, long employeeId, int serviceType, List<Map<String, Object>> transferList, String remark, boolean needDefaultConsume) {
        // One timestamp in epoch seconds is shared by the batch and the bill, so their createdAt
        // and updatedAt match.
        long now = Instant.now().getEpochSecond();

        String batchEnd;
        // A given batch id must exist for this user. Without one, a new batch is inserted and the
        // bill joins it.
        if (!StringUtils.isEmpty(batchId)) {
            Batch batch = batchMapper.findOneById(userId, batchId);
            if (batch == null) {
                throw new DataNotExistException("批次ID不存在 ID: " + batchId);
            }
            batchEnd = batchId;
        } else {
            // 去掉部分字段 不传默认值 从数据库字段默认值读取
            Batch batchCreate = Batch.builder()
                    .id(commonService.getUniqueId(userId))
                    .userId(userId)
                    .employeeId(employeeId)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            int batchRes = batchMapper.insert(batchCreate);
            if (batchRes == 0) {
                throw new RuntimeException("新增帐单失败");
            }
            // The batch:create entry is appended before bill:create, so the batch comes ahead of
            // the bill that refers to it.
            transferList.add(
                    new  HashMap<String, Object>() {{
                        put("userId", userId);
                        put("type", "batch:create");
                        put("data", JsonUtil.objToStr(batchCreate));
                        put("modifyData", JsonUtil.objToStr(batchCreate));
                        put("conditionData", "");
                    }
                    }
            );
            batchEnd = batchCreate.getId();
        }



        // 去掉部分字段 不传默认值 从数据库字段默认值读取
        Bill billCreate = Bill.builder()
                .id(commonService.getUniqueId(userId))
                .batchId(batchEnd)
                .employeeId(employeeId)
                .handId(handId)
                .serviceType(serviceType)
                .status(10)
                .createdAt(now)
                .updatedAt(now)
                .userId(userId)
                .totalPerson(1)
                .remark(remark)
                .typeId(0L)
                .memberId(0L)
                .build();
        int billRes = billMapper.insertForLeftOut(billCreate);
        if (billRes == 0) {
            throw new RuntimeException("新增帐单失败");
        }
        transferList.add(
                new  HashMap<String, Object>() {{
                    put("userId", userId);
                    put("type", "bill:create");
                    put("data", JsonUtil.objToStr(billCreate));
                    put("modifyData", JsonUtil.objToStr(billCreate));
                    put("conditionData", "");
                }
                }
        );

        // A remark given at opening is recorded as a change from an empty remark.
        if (StringUtils.isNotEmpty(remark)) {
            //备注操作记录
            transferList.add(
                    remarkRecordService.create(billCreate.getUserId(), billCreate.getHandId(), billCreate.getId(), "", remark, employeeId)
            );
        }

        // 默认手牌项目开单
        if (needDefaultConsume) {
            // Runs after bill:create has been appended, so the consume entries follow the bill in
            // transferList.
            this.handProjectAddConsume(userId, billCreate, transferList);
        }

        return billCreate;
    }

    //开单使用房间默认备注
    private void billUpdateRemarkForBillCreate (long employeeId, List<Consume> list, List<Map<String, Object>> transferList) {
        // 账单更新备注
        if (transferList == null || transferList.size() == 0) {
            return;
        }
        Bill bill = null;
        // Only the bill from the last bill:create entry is kept. Its id and user_id are read back
        // from the serialized JSON, not from a Bill object.
        for (Map<String, Object> map : transferList) {
            String type = String.valueOf(map.get("type"));
            if ("bill:create".equals(type)) {
                Map<String, Object> data = (Map<String, Object>) JsonUtil.strToObj(map.get("data").toString(), HashMap.class);
                String billId = (String) data.get("id");
                long userId = commonService.objectToLong(data.get("user_id"));
                bill = billMapper.findOneById(userId, billId);
            }
        }
        // No bill:create entry, or a bill that can no longer be found, leaves nothing to add a
        // remark to.
        if (bill == null) {
            return;
        }
        String beginBillType = commonService.dictionaryFindByTypeId(bill.getUserId(), 2360L);
        String remark = null;
        List<RoomRemark> roomRemarkListForUpdate = new ArrayList<>();
        // With dictionary value "1", rooms come from the given consumes; any other value uses the
        // room bound to the bill's hand.
        if (beginBillType.equals("1")) {
            // 逐个项目开单
            if (list == null || list.size() == 0) {
                return;
            }
            // Room id 0 means no room, so only positive ids are kept, each once.
            List<Long> roomIds = list.stream().map(Consume::getRoomId).filter(item -> item > 0).distinct().collect(Collectors.toList());
            if (roomIds.size() == 0) {
                // 没用到相关项目 直接退出
                return;
            }
            List<RoomRemark> roomRemarkList = roomRemarkMapper.findDefaultListByRoomIds(bill.getUserId(), roomIds);
            if (roomRemarkList.size() == 0) {
                return;
            }
            roomRemarkListForUpdate.addAll(roomRemarkList);

            // Null contents are dropped and duplicates merged. For example, an existing remark "A"
            // with room remarks "B", "B" and "C" gives "A;B;C".
            String roomRemark = roomRemarkList.stream().map(RoomRemark::getContent).filter(Objects::nonNull).distinct().collect(Collectors.joining(";"));
            if (StringUtils.isEmpty(bill.getRemark())) {
                remark = roomRemark;
            } else {
                remark = bill.getRemark() + ";" + roomRemark;
            }
        } else {
            // 整单去开单
            // 查询手牌对应的房间
            RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(bill.getUserId(), bill.getHandId(), "获取房间数据失败");
            RoomRemark roomRemark = roomRemarkMapper.findDefaultByRoomId(bill.getUserId(), roomInnerDto.getId());

            if (roomRemark == null) {
                return;
            }

            roomRemarkListForUpdate.add(roomRemark);

            if (StringUtils.isEmpty(bill.getRemark())) {
                remark = roomRemark.getContent();
            } else {
                remark = bill.getRemark() + ";" + roomRemark.getContent();
            }
        }

        if (roomRemarkListForUpdate.size() == 0) {
            // 没有默认备注的房间
            return;
        }
        long now = Instant.now().getEpochSecond();
        int res = billMapper.updateRemarkById(bill.getId(), remark, now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        transferList.add(
                remarkRecordService.create(bill.getUserId(), bill.getHandId(), bill.getId(), bill.getRemark(), remark, employeeId)
        );
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", bill.getUserId());
        transferMap.put("type", "bill:update");
        // conditionData is taken before the remark is merged in, for the same reason as in
        // saveRemark.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setRemark(remark);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Bill finalBill = bill;
        Map<String, Object> modifyData = new HashMap<String,Object>(){{
            put("remark", finalBill.getRemark());
            put("updated_at", finalBill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // 将房间默认备注修改为使用
        int roomRemarkUpdateRes = roomRemarkMapper.useByIds(bill.getUserId(), roomRemarkListForUpdate.stream().map(RoomRemark::getId).collect(Collectors.toList()), now);
        // Every selected room remark must be updated; a smaller count means at least one was not
        // switched, and the step fails.
        if (roomRemarkUpdateRes != roomRemarkListForUpdate.size()) {
            throw new RuntimeException("操作失败");
        }
        for(RoomRemark roomRemark : roomRemarkListForUpdate) {
            Map<String, Object> transferMapForRoomRemark = new HashMap<>();
            transferMapForRoomRemark.put("userId", roomRemark.getUserId());
            transferMapForRoomRemark.put("type", "room_remark:update");
            transferMapForRoomRemark.put("conditionData", JsonUtil.objToStr(roomRemark));
            // The status becomes 20 only after conditionData is serialized, so the entry carries
            // both the old and the new state.
            roomRemark.setStatus(20);
            roomRemark.setUpdatedAt(now);
            transferMapForRoomRemark.put("data", JsonUtil.objToStr(roomRemark));
            Map<String, Object> modifyDataForRoomRemark = new HashMap<String,Object>(){{
                put("status", roomRemark.getStatus());
                put("updated_at", roomRemark.getUpdatedAt());
            }};
            transferMapForRoomRemark.put("modifyData", JsonUtil.objToStr(modifyDataForRoomRemark));
            transferList.add(transferMapForRoomRemark);
        }
    }


    /**
     * For each bill:create entry, reloads the bill and creates its automatic consume tasks. New
     * entries are gathered in a separate list and appended at the end, because adding to
     * transferList while iterating it would throw ConcurrentModificationException. A bill whose
     * status is not 10 or 20 ends the method at once, and nothing gathered so far is appended.
     */
    public void createBillAfter(long userId, List<Map<String, Object>> transferList) throws Exception {
        //注意：transferList 只能 add 不能修改之前的数据，否者会有问题

        List<Map<String, Object>> transferListAfter = new ArrayList<>();

        for (Map<String, Object> map : transferList) {
            String type = String.valueOf(map.get("type"));
            if ("bill:create".equals(type)) {
                Map<String, Object> data = (Map<String, Object>) JsonUtil.strToObj(map.get("data").toString(), HashMap.class);
                String billId = (String) data.get("id");
                Bill billCreate = billMapper.findOneById(userId, billId);
                if (billCreate.getStatus() != 10 && billCreate.getStatus() != 20) {
                    return;
                }

                // 创建自动扣减使用次项目
                // 创建任务
                // 创建任务相关的操作记录
                taskService.createAutoConsumeForBusiness(userId, billCreate, billCreate.getId(), transferListAfter);
            }
        }

        transferList.addAll(transferListAfter);
    }

    /**
     * 创建账单与使用项目默认开单
     * @param userId
     * @param bill
     * @param transferList
     */
    private void handProjectAddConsume(long userId, Bill bill, List<Map<String, Object>> transferList) {
        // 需要创建默认手牌对应的项目使用记录
        AuthContext.setUserId(String.valueOf(userId));
        // The user id and employee id "0" are placed in AuthContext only for the basic-module call
        // and removed right after it.
        AuthContext.setEmployeeId("0");
        JsonResult<List<HandProjectDto>> jsonResult = basicClient.handProjectFindListByHandId(userId, bill.getHandId());
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // A hand with no default projects leaves the bill without consumes.
        if (jsonResult.getData().size() == 0) {
            return;
        }
        String handNumber = commonService.findHandNumberDtoByHandId(userId, bill.getHandId(), "获取手牌数据失败").getNumber();
        List<ConsumeAssembleInnerDto> list = new ArrayList<>();
        for(HandProjectDto item : jsonResult.getData()) {
            ProjectDto projectDto = item.getProjectDto();

            // Each default project becomes a consume that starts at the bill's creation time, with
            // no room and no seller. beforeQuantity is "0.0" and afterQuantity equals the hand
            // project's quantity.
            ConsumeAssembleInnerDto dto = ConsumeAssembleInnerDto.builder()
                    .billId(bill.getId())
                    .billCreatedAt(bill.getCreatedAt())
                    .billEmployeeId(bill.getEmployeeId())
                    .afterQuantity(item.getQuantity())
                    .beforeQuantity("0.0")
                    .handId(bill.getHandId())
                    .projectId(item.getProjectId())
                    .projectName(projectDto.getName())
                    .allowDiscount(projectDto.getAllowDiscount())

                    .isNormalGoods(projectDto.getIsNormalGoods())
                    .projectType(projectDto.getType())
                    .callServe(projectDto.getCallServe())
                    .needRoom(projectDto.getNeedRoom())
                    .serviceTime(projectDto.getServiceTime())
                    .handNumber(handNumber)

                    .operator(bill.getEmployeeId())
                    .serviceBegin(bill.getCreatedAt())
                    .quantity(item.getQuantity())
                    .roomNumber("")
                    .roomName("")
                    .roomId(0L)
                    .sellEmployeeId(0L)

                    .serviceType(10)
                    .operateType(10)

                    .userId(userId)
                    .build();
            list.add(dto);
        }
        this.consumeInsertList(0L, list, transferList);
    }

    /**
     * 前台排钟开账单
     *
     * @param operator
     * @param id
     * @param handId
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean createBillFromFront(Operator operator, String id, Long handId) throws Exception {
        // A failed schedule call and a missing order raise different exceptions.
        if (org.springframework.util.StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }

        JsonResult<AppointOrderInnerDto> appointOrderRes = scheduleClient.appointOrderFindById(operator.getUserId(), id);

        if (!appointOrderRes.isSuccess()) {
            throw new ValidationException("schedule模块接口错误: " + appointOrderRes.getMessage());
        }
        if (appointOrderRes.getData() == null) {
            throw new DataNotExistException("排钟数据不存在");
        }

        AppointOrderInnerDto appointOrderInnerDto = appointOrderRes.getData();

        // The bill is opened for the given hand and the order's own room.
        this.createBillForAppointOrder(
                operator,
                appointOrderInnerDto,
                handId,
                appointOrderInnerDto.getRoomId(),
                false,
                true,
                false,
                "bill:create_from_appoint"
        );
        return true;
    }

    public List<Consume> createBillForAppointOrder(Operator operator,
                                                   AppointOrderInnerDto appointOrderInnerDto,
                                                   Long handId,
                                                   Long roomId,
                                                   boolean canAuto,
                                                   boolean canCheckTask,
                                                   boolean canDevice,
                                                   String businessType) throws Exception {
        // Only orders in status 10 can start a bill.
        if (appointOrderInnerDto.getStatus() != 10) {
            throw new RuntimeException("该排钟数据不是待处理的状态,不允许操作");
        }
        //排钟落钟,判断原约
        String appointOrderConfig = commonService.dictionaryFindByTypeId(operator.getUserId(),
                4580L);
        // With config 4580 set to 2, an employee who already has an unfinished consume cannot
        // start another.
        if (Integer.parseInt(appointOrderConfig) == 2) {
            String consumeId;
            consumeId = consumeMapper.findNotFinishIdByEmployeeId(operator.getUserId(),
                    appointOrderInnerDto.getEmployeeId());
            if (consumeId != null) {
                throw new RuntimeException(appointOrderInnerDto.getEmployeeNumber() + "号技师名下有未落钟的消费，不可直接起钟");
            }
        }
        //消费纸是否需要手牌
        long handIdEnd;
        String dictionaryTypeBeginBill = commonService.dictionaryFindByTypeId(operator.getUserId(),
                2360L);
        // Config 2360 set to "1" requires a positive hand id from the caller; otherwise the hand
        // id comes from the room.
        if (dictionaryTypeBeginBill.equals("1")) {
            if (handId == null) {
                throw new ValidationException("手牌ID不允许为空");
            }
            if (handId <= 0) {
                throw new ValidationException("请传入手牌ID");
            }
            handIdEnd = handId;
        } else {
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(),
                    roomId,
                    "房间异常[HAND]");
            handIdEnd = roomInnerDto.getHandId();
        }
        //如果排钟没有技师
        if (appointOrderInnerDto.getEmployeeId() == 0L) {
            throw new RuntimeException("该排钟数据暂未安排技师,不允许操作");
        }
        //将排钟转成bill信息
        List<Map<String, Object>> content = (List<Map<String, Object>>) JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(),
                ArrayList.class);
        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(),
                content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()),
                "获取项目数据失败");
        //品项待定安排起钟,设置全局
        String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(),
                3050L);
        // Unless config 3050 is 1, any project with isPend 20 rejects the whole order.
        if (Integer.parseInt(pendProjectQz) != 1) {
            boolean projectDtoErrorList = projectDtoMap.values().stream()
                    .anyMatch(item -> item.getIsPend() == 20);
            if (projectDtoErrorList) {
                throw new RuntimeException("品项待定起钟必须选择项目");
            }
        }
        //处理调表
        List<Map<String, Object>> consumeListMap = new ArrayList<>();
        for (Map<String, Object> map : content) {
            long projectId = commonService.objectToLong(map.get("project_id"));
            ProjectDto projectDto = projectDtoMap.get(projectId);
            Map<String, Object> consume = new HashMap<>();
            consume.put("project_id", projectId);
            consume.put("quantity", map.get("quantity"));
            consume.put("service_type", 10);
            // Only projects with needRoom 0 take the order's room; others get room 0.
            if (projectDto.getNeedRoom() == 0) {
                consume.put("room_id", roomId);
            } else {
                consume.put("room_id", 0);
            }
            //挂上排钟的员工号牌,时间类型也是选中的时间类型
            Map<String, Object> workMap = new HashMap<String, Object>() {{
                put("employee_id", appointOrderInnerDto.getEmployeeId());
                put("clock_type", appointOrderInnerDto.getClockType());
            }};
            consume.put("work", new ArrayList<Map<String, Object>>() {{
                add(workMap);
            }});
            consumeListMap.add(consume);
        }
        BillCreateRequest billCreateRequest = BillCreateRequest.builder()
                .sellEmployeeId(appointOrderInnerDto.getSellEmployeeId())
                .consumeList(JsonUtil.objToStr(consumeListMap))
                .handId(handIdEnd).serviceType(10).build();
        //是否创建conusme无权限校验
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canAuto(canAuto)
                .canCheckTask(canCheckTask)
                .canCreateByAppointOrder(true)
                .canDeviceCreateByAppoint(canDevice).build();
        //只修改总账签字挂账员工,其他的不改变
        String sellConsumeConfig = commonService.dictionaryFindByTypeId(operator.getUserId(),
                3550L);
        // Only with config 3550 set to 5 and orders from source 40 does the order's operator
        // replace the sell employee.
        if (Integer.parseInt(sellConsumeConfig) == 5) {
            if (appointOrderInnerDto.getCreateSource() == 40) {
                billCreateRequest.setSellEmployeeId(appointOrderInnerDto.getOperator());
                createInnerRequest.setCanCreateSourceDeviceEmployee(true);
            }
        }
        Map<String, Object> createMap = createInner(operator, billCreateRequest, createInnerRequest);
        List<Consume> consumeList = (List<Consume>) createMap.get("consumeList");
        List<Map<String, Object>> transferListBefore = (List<Map<String, Object>>) createMap.get("transferList");
        List<Map<String, Object>> transferList = new ArrayList<>();
        // Checked before the min() below, whose get() would otherwise throw on an empty list.
        if (consumeList.size() == 0) {
            throw new RuntimeException("未生成消费数据,请重试");
        }
        // The schedule order gets the earliest service start among the created consumes, e.g.
        // starts 900 and 1000 give 900.
        long serviceBegin = consumeList.stream().min(Comparator.comparing(Consume::getServiceBegin)).map(Consume::getServiceBegin).get();
        //更新排钟信息
        OrderUpdateStatusAndInsertRequest orderUpdateStatusAndInsertRequest
                = OrderUpdateStatusAndInsertRequest.builder()
                .userId(operator.getUserId())
                .id(appointOrderInnerDto.getId())
                .consumeIds(consumeList.stream().map(Consume::getId).collect(Collectors.toList()))
                .serviceTime(serviceBegin)
                .build();
        //设置feign调用的上下文
        AuthContext.setUserId(String.valueOf(operator.getUserId()));
        AuthContext.setEmployeeId(String.valueOf(operator.getEmployeeId()));
        JsonResult<List<Map<String, Object>>> scheduleRes = scheduleClient.appointOrderUpdateStatusAndInsert(orderUpdateStatusAndInsertRequest);
        //删除feign调用的上下文
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!scheduleRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
        }
        // Local transfers always come first; schedule transfers are appended only when the
        // response has data.
        if (scheduleRes.getData() != null && scheduleRes.getData().size() > 0) {
            transferList.addAll(transferListBefore);
            transferList.addAll(scheduleRes.getData());
        } else {
            transferList.addAll(transferListBefore);
        }
        // Transfers are stored only after the schedule module reports success.
        transferCommonService.insertList(transferList, businessType);
        return consumeList;
    }

    /**
     * Does nothing if the bill is missing or the recount equals the stored value; otherwise
     * updates it and appends a bill:update transfer to the caller's list.
     */
    public void changeBillTotalPerson(long userId, String billId, List<Map<String, Object>> transferList) {
        Bill bill = billMapper.findOneById(userId, billId);
        if (bill == null) {
            return;
        }
        int totalPerson = calculationOfPassengerFlowInner(userId, billId);
        if (totalPerson == bill.getTotalPerson()) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        int res = billMapper.updateTotalPersonById(billId, totalPerson, now);
        // Zero rows updated is treated as failure.
        if (res == 0) {
            throw new RuntimeException("客流操作失败");
        }
        //转发bill
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "bill:update");
        // The condition snapshot is serialized before the bill is mutated, so it holds the old
        // total_person and updated_at; moving it below the setters would make it equal to the new
        // data.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setTotalPerson(totalPerson);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("total_person", bill.getTotalPerson());
            put("updated_at", bill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
    }

    private int calculationOfPassengerFlowInner(long userId, String billId) {
        String statisticsTotalPerson = commonService.dictionaryFindByTypeId(userId, 4260L);
        // With config 4260 set to 2 a bill counts as one person, or 0 when configs 5330 and 2640
        // are both 1 and the bill has no consumes or only small == 20 projects.
        if (Integer.parseInt(statisticsTotalPerson) == 2) {
            //免单全部为0时，根据 对应品项 配置：是否为小项按照免单前处理
            if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5330L)) == 1
                    && Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 2640L)) == 1) {
                Map<String, Object> consumeResult = getConsumeInfoForCalcBillPerson(userId, billId);
                List<Consume> consumeList = (List<Consume>) consumeResult.get("consumeList");
                if (consumeList.size() == 0) {
                    return 0;
                }
                List<ProjectDto> projectDtoList = (List<ProjectDto>) consumeResult.get("projectDtoList");
                List<Long> projectDtoListYes = (List<Long>) consumeResult.get("projectDtoListYes");
                // Yes-ids are a subset of the distinct project list, so equal sizes mean every
                // project on the bill has small == 20.
                if (projectDtoListYes.size() == projectDtoList.size()) {
                    return 0;
                }
            }
            return 1;
        }
        // Without consumes the bill still counts as one person.
        Map<String, Object> consumeResult = getConsumeInfoForCalcBillPerson(userId, billId);
        List<Consume> consumeList = (List<Consume>) consumeResult.get("consumeList");
        if (consumeList.size() == 0) {
            return 1;
        }
        List<ProjectDto> projectDtoList = (List<ProjectDto>) consumeResult.get("projectDtoList");
        List<Long> projectDtoListYes = (List<Long>) consumeResult.get("projectDtoListYes");
        //计算名下正常的work条数(包括落钟的)
        List<Work> workList = workMapper.findNormalListByConsumeIds(userId,
                consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        //存在免单的,按是否大项算一个人
        if (projectDtoListYes.size() != projectDtoList.size()) {
            Set<Long> employeeIds = workList.stream()
                    .filter(item -> !projectDtoListYes.contains(item.getProjectId()))
                    .map(Work::getEmployeeId)
                    .collect(Collectors.toSet());
            if (employeeIds.size() == 0) {
                return 1;
            }
            return employeeIds.size();
        }
        //全部为免单的
        String smallProjectPerson = commonService.dictionaryFindByTypeId(userId, 2640L);
        if (Integer.parseInt(smallProjectPerson) == 1) {
            if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5330L)) == 1) {
                return 0;
            }
            return 1;
        }
        Set<Long> employeeIds = workList.stream()
                .map(Work::getEmployeeId)
                .collect(Collectors.toSet());
        if (employeeIds.size() == 0) {
            return 1;
        }
        return employeeIds.size();
    }

    /**
     * Returns consumeList, projectDtoList and projectDtoListYes; both project lists stay empty
     * when the bill has no consumes, so no lookup runs with an empty id list.
     */
    private Map<String, Object> getConsumeInfoForCalcBillPerson(long userId, String billId) {

        List<Consume> consumeList = consumeMapper.findNormalListByBillId(userId, billId);
        List<ProjectDto> projectDtoList = new ArrayList<>();
        List<Long> projectDtoListYes = new ArrayList<>();
        if (consumeList.size() > 0) {
            projectDtoList = commonService.findProjectDtoListByIds(userId,
                    consumeList.stream().map(Consume::getProjectId).distinct().collect(Collectors.toList()), "获取项目数据失败");
            projectDtoListYes = projectDtoList.stream().filter(item -> item.getSmall() == 20).map(ProjectDto::getId).collect(Collectors.toList());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("consumeList", consumeList);
        result.put("projectDtoList", projectDtoList);
        result.put("projectDtoListYes", projectDtoListYes);
        return result;
    }

    /**
     * Any exception, checked ones included, rolls back the update.
     */
    @Transactional(rollbackFor = Exception.class)
    public String updateConsumeForPc(long userId, long operatorEmployeeId, BillUpdateConsumeRequest request) {
        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(userId,
                request.getConsumeId());
        // Permission is needed only when the seller changes: no record and a positive id
        // requested, or a record with a different id. The check uses the context operator, not
        // operatorEmployeeId.
        if ((sellConsume == null && request.getSellEmployeeId() > 0L)
                || (sellConsume != null && request.getSellEmployeeId().longValue() != sellConsume.getSellEmployeeId())) {
            boolean updateSellEmployeeTask = gateService.task(AuthContext.getOperator().getEmployeeId(),
                    121012L);
            if (!updateSellEmployeeTask) {
                throw new RuntimeException("您没有修改营销人员的权限");
            }
        }
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(userId)
                .operatorEmployeeId(operatorEmployeeId)
                .request(request)
                .canCheckServiceBegin(true)
                .canCheckTask(true)
                .canTransferInsert(true)
                .actionFrom("pc")
                .successMessage("修改成功")
                .build();
        updateConsumeInner(updateConsumeDto);
        // The message is read from the dto after the inner update, not taken from the literal.
        return updateConsumeDto.getSuccessMessage();
    }




    /**
     * Applies an edit of one consume line: validates the request, reassigns or rewrites its works,
     * reprices the consume when needed and returns every transfer record produced. The records are
     * written here only when canTransferInsert is set; otherwise the caller gets them back to
     * write itself.
     */
    public List<Map<String,Object>> updateConsumeInner(UpdateConsumeDto updateConsumeDto) {

        long userId = updateConsumeDto.getUserId();
        long operatorEmployeeId = updateConsumeDto.getOperatorEmployeeId();
        BillUpdateConsumeRequest request = updateConsumeDto.getRequest();
        boolean canCheckServiceBegin = updateConsumeDto.isCanCheckServiceBegin();
        boolean canCheckTask = updateConsumeDto.isCanCheckTask();
        boolean canTransferInsert = updateConsumeDto.isCanTransferInsert();
        String actionFrom = updateConsumeDto.getActionFrom();


        Map<String, Object> consumeMap = JsonUtil.strToObj(request.getConsume(), HashMap.class);
        if (consumeMap.size() == 0) {
            throw new ValidationException("消费数据不允许为空");
        }
        String quantity = String.valueOf(consumeMap.get("quantity"));
        commonService.checkStringQuantity(quantity,"数量不合法",false);
        // The string comparisons with the stored quantity further on depend on this normalized
        // form.
        quantity = commonService.moneySetDecimal(quantity,1);
        // The cast requires the parsed value to be an Integer; a string or decimal fails with
        // ClassCastException.
        int serviceType = (int) consumeMap.get("service_type");
        if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new RuntimeException("服务方式不合法");
        }
        long projectId = commonService.objectToLong(consumeMap.get("project_id"));
        ProjectDto projectDto = commonService.findProjectDtoById(userId,projectId,"项目不存在");
        int clockType = (int) consumeMap.get("clock_type");
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)) {
            throw new RuntimeException("钟类型不合法");
        }
        long serviceBegin = 0L;
        // Without the check, the stored service_begin is kept (see below).
        if (canCheckServiceBegin) {
            String serviceBeginStr = (String) consumeMap.get("service_begin");
            checkServiceBegin(serviceBeginStr);
            serviceBegin = getServiceBegin(serviceBeginStr);
        }
        List<Map<String, Object>> workMapList = JsonUtil.strToObj(request.getWorks(), ArrayList.class);
        List<Long> employeeIds = new ArrayList<>();
        for (Map<String, Object> map : workMapList) {
            if (!map.containsKey("employee_id")) {
                throw new ValidationException("技师ID不允许为空");
            }
            long employeeId = commonService.objectToLong(map.get("employee_id"));
            if (employeeId <= 0) {
                throw new ValidationException("技师ID不合法");
            }
            employeeIds.add(employeeId);
        }
        // Duplicates are rejected by comparing the list size with its set size.
        if (employeeIds.size() != new HashSet<>(employeeIds).size()) {
            throw new ValidationException("技师ID不允许重复");
        }
        Map<Long,EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId,employeeIds,"技师不存在");
        // Every selected person must have type 20; the message names all who don't.
        List<EmployeeInfoDto> notEmployeeList = employeeInfoDtoMap.values().stream().filter(item -> item.getType() != 20).collect(Collectors.toList());
        if (notEmployeeList.size() > 0) {
            throw new ValidationException("选择人员: " + notEmployeeList.stream().map(EmployeeInfoDto::getName).collect(Collectors.joining(",")) + " 非技师身份，不能操作");
        }
        Consume consume = consumeMapper.findOneById(userId,request.getConsumeId());
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        // The consume must be status 10 and its pay must be neither 30 nor 20.
        if (consume.getStatus() != 10) {
            throw new ValidationException("消费单不是正常状态,不允许修改");
        }
        if (consume.getPay() == 30) {
            throw new ValidationException("消费单已经是支付中状态,不允许修改");
        }
        if (consume.getPay() == 20) {
            throw new ValidationException("消费单已经是支付状态,不允许修改");
        }

        String beginBill = commonService.dictionaryFindByTypeId(userId,2360);
        if (!canCheckServiceBegin) {
            serviceBegin = consume.getServiceBegin();
        }

        // The permission check applies only when the quantity actually changes.
        if (canCheckTask && !quantity.equals(consume.getQuantity())) {
            boolean task = gateService.task(operatorEmployeeId,123007);
            if (!task) {
                throw new RuntimeException("您没有编辑消费的权限");
            }
        }
        // The project's status is checked only when switching to it; keeping an inactive project
        // is allowed.
        if (projectId != consume.getProjectId() && projectDto.getStatus() != 10) {
            if (projectDto.getIsNormalGoods() == 0) {
                throw new RuntimeException("项目:" + projectDto.getName() + " 不是正常状态,不允许操作");
            }
            throw new RuntimeException("商品:" + projectDto.getName() + " 不是正常状态,不允许操作");
        }

        Bill bill = billMapper.findOneById(userId,consume.getBillId());
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }

        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是正常状态,不允许修改");
        }

        long roomId = 0L;
        RoomInnerDto roomDto = null;

        // Dictionary 2360 set to "1" allows changing the room. Otherwise room_id may be sent but
        // must equal the stored room.
        if (beginBill.equals("1")) {
            if (projectDto.getNeedRoom() == 0 && !consumeMap.containsKey("room_id")) {
                throw new RuntimeException("项目: " + projectDto.getName() + " 需要房间,请传递房间ID");
            }
            if (consumeMap.containsKey("room_id")) {
                if (ObjectUtils.isEmpty(consumeMap.get("room_id"))) {
                    throw new ValidationException("房间ID不允许为空");
                }
                roomId = commonService.objectToLong(consumeMap.get("room_id"));
               // The room is looked up only when it changes; roomDto stays null otherwise and the
               // record falls back to the stored room.
               if (roomId != consume.getRoomId()) {
                   roomDto = commonService.findNormalRoomDtoById(userId,roomId,"房间不合法");
               }
            }
        } else {
            if (consumeMap.containsKey("room_id")) {
                if (commonService.objectToLong(consumeMap.get("room_id")) != consume.getRoomId()) {
                    throw new ValidationException("房间开单模式,不允许修改房间");
                }
            }
        }

        // Sorted by id so the reassignment order is stable and get(0) below always means the
        // oldest work.
        List<Work> workList = workMapper.findNormalListByConsumeId(userId, request.getConsumeId()).stream().sorted(Comparator.comparing(Work::getId)).collect(Collectors.toList());

        // A goods line cannot become a project and a project cannot become goods. The work count
        // decides which one it is.
        if (workList.size() > 0 && projectDto.getIsNormalGoods() == 1) {
            throw new RuntimeException("不允许修改为普通商品");
        }
        if (workList.size() == 0 && projectDto.getIsNormalGoods() == 0) {
            throw new RuntimeException("普通商品不允许修改为项目");
        }
        // The employee count must match both the project's required people and the existing works,
        // since works are reassigned, never added or removed.
        if (employeeIds.size() != projectDto.getTotalPerson()) {
            throw new RuntimeException("项目: " + projectDto.getName() +" 需要" + projectDto.getTotalPerson() + "人");
        }
        if (employeeIds.size() != workList.size()) {
            throw new ValidationException("项目需要" + workList.size() + "人,传递的技师只有" + employeeIds.size() + "人");
        }

        // Works whose employee is no longer requested. employeeIdNoExists below lists requested
        // employees not yet on any work. The loop pairs them by order: with works A(emp 1), B(emp
        // 2) sorted by id and a request of [2, 3], A is given employee 3 and B keeps 2.
        List<String> workUpdateIdList = workList.stream().filter(item -> !employeeIds.contains(item.getEmployeeId())).map(Work::getId).collect(Collectors.toList());

        List<Long> workEmployeeIds = workList.stream().map(Work::getEmployeeId).collect(Collectors.toList());

        List<Long> employeeIdNoExists = employeeIds.stream().filter(item -> !workEmployeeIds.contains(item)).collect(Collectors.toList());

        int index = 0;

        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);

        List<Map<String, Object>> transferList = new ArrayList<>();

        List<Map<String, Object>> transferListAfter = new ArrayList<>();

        for (Work work : workList) {
            // A work is rewritten only if project, clock type, service type or quantity changed,
            // or if its employee is being replaced. Untouched works produce no transfer record.
            if (!(projectId == consume.getProjectId()
                    && clockType == consume.getClockType()
                    && serviceType == consume.getServiceType()
                    && quantity.equals(consume.getQuantity())
                    && !workUpdateIdList.contains(work.getId()))) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "work:update");
                // Serialized before the setters so the condition holds the row as stored.
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                if (workUpdateIdList.contains(work.getId())) {
                     long employeeId = employeeIdNoExists.get(index);
                     work.setEmployeeId(employeeId);
                     // The busy-status records go into transferListAfter, which is appended only
                     // after the bill-level records.
                     employeeStatusService.updateStatusToBusy(userId, projectDto.getServiceTime(), employeeId, transferListAfter);
                     work.setStarLevel(employeeInfoDtoMap.get(employeeId).getStarLevel());
                     index++;
                }
                work.setServiceType(serviceType);
                work.setProjectId(projectId);
                work.setClockType(clockType);
                work.setQuantity(quantity);
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {
                    {
                        put("project_id", work.getProjectId());
                        put("employee_id", work.getEmployeeId());
                        put("clock_type", work.getClockType());
                        put("quantity", work.getQuantity());
                        put("service_type", work.getServiceType());
                        put("star_level", work.getStarLevel());
                        put("updated_at", work.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferListAfter.add(transferMap);
                // Zero updated rows aborts the whole edit with an exception.
                int res = workMapper.updateById(work);
                if (res == 0) {
                    throw new RuntimeException("操作失败");
                }
            }
        }

        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId,bill.getHandId(),"获取手牌信息失败");


        // Snapshot of the stored values, used later for room cleaning and for the before/after
        // quantity in the record.
        Consume consumeOriginal = Consume.builder()
                .id(consume.getId())
                .roomId(consume.getRoomId())
                .quantity(consume.getQuantity())
                .projectId(consume.getProjectId())
                .serviceType(consume.getServiceType())
                .starLevel(consume.getStarLevel())
                .sellEmployeeId(consume.getSellEmployeeId())
                .build();

                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "consume:update");
                // Serialized before any setter runs, so it holds the stored consume.
                transferMap.put("conditionData", JsonUtil.objToStr(consume));


        long preProjectId = consume.getProjectId();
        String preQuantity = consume.getQuantity();

        // roomId is non-zero only when room billing is on and room_id was sent. The old room is
        // queued for cleaning before being replaced.
        if (roomId != 0 && roomId != consume.getRoomId()) {
            List<Long> roomCleanIds = new ArrayList<>();
            roomCleanIds.add(consumeOriginal.getRoomId());
            roomCleanService.createList(userId,roomCleanIds,operatorEmployeeId,transferList,false);
            consume.setRoomId(roomId);
        }

        consume.setQuantity(quantity);
        consume.setServiceType(serviceType);
        consume.setServiceBegin(serviceBegin);
        // These tests read the stored values, so they must run before the setters below. Only a
        // change of project, clock type or the first work's star level reprices. A change of
        // quantity or service type alone keeps the stored price fields.
        if (projectId != consume.getProjectId() || clockType != consume.getClockType() || (workList.size() > 0 && consume.getStarLevel() != workList.get(0).getStarLevel())) {
            consume.setProjectId(projectId);
            if (workList.size() > 0) {
                consume.setStarLevel(workList.get(0).getStarLevel());
            }
            consume.setClockType(clockType);
            consume.setAllowDiscount(projectDto.getAllowDiscount());
            consume.setServiceTime(projectDto.getServiceTime());

            commonService.projectPrice(consume,true);
            commonService.projectBasicPrice(consume);
        }
        consume.setUpdatedAt(now);
        int res = consumeMapper.updateById(consume);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        transferMap.put("data", JsonUtil.objToStr(consume));


        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("project_id", consume.getProjectId());
                put("allow_discount", consume.getAllowDiscount());
                put("room_id", consume.getRoomId());
                put("quantity", consume.getQuantity());
                put("clock_type", consume.getClockType());
                put("service_begin", consume.getServiceBegin());
                put("service_time", consume.getServiceTime());
                put("service_type", consume.getServiceType());
                put("star_level", consume.getStarLevel());
                put("price", consume.getPrice());
                put("price_plan_id", consume.getPricePlanId());
                put("base_price", consume.getBasePrice());
                put("updated_at", consume.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

        transferList.add(transferMap);


        // Dictionary 5300 set to 1 enables remaining-quantity tracking; a non-numeric value throws
        // NumberFormatException.
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(userId,5300));
        if (limitSaleSetting == 1) {
            List<Map<String, Object>> tempInfoForProjectInfo = new ArrayList<>();
            Set<Long> projectIdsForProjectInfo = new HashSet<>();
            // Quantities here are deltas passed on per project. If the project changed, the old
            // project gets its old quantity back and the new one gets the new quantity negated.
            // For example, "2" on the old project and "-3" on the new one. If the project is the
            // same, the delta is old minus new: 2 − 3 gives "-1".
            if (preProjectId != consume.getProjectId()) {
                projectIdsForProjectInfo.add(consume.getProjectId());
                projectIdsForProjectInfo.add(preProjectId);
                tempInfoForProjectInfo.add(new HashMap() {{
                    put("project_id", preProjectId);
                    put("quantity", preQuantity);
                }});

                tempInfoForProjectInfo.add(new HashMap() {{
                    put("project_id", consume.getProjectId());
                    put("quantity", "-" + consume.getQuantity());
                }});
            } else {
                projectIdsForProjectInfo.add(consume.getProjectId());
                String modifyQuantity = (new BigDecimal(preQuantity)).subtract(new BigDecimal(consume.getQuantity())).toString();
                tempInfoForProjectInfo.add(new HashMap() {{
                    put("project_id", consume.getProjectId());
                    put("quantity", modifyQuantity);
                }});
            }

            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(userId, projectIdsForProjectInfo);
            // toMap throws IllegalStateException if two rows share a project id.
            Map<Long, ProjectInfo> projectInfoMap = projectInfoList
                    .stream().collect(Collectors.toMap(ProjectInfo::getProjectId, Function.identity()));
            for (int kk = 0; kk < tempInfoForProjectInfo.size(); kk++) {
                long tempProjectId = (long) tempInfoForProjectInfo.get(kk).get("project_id");
                // Projects without an info row are skipped.
                if (projectInfoMap.containsKey(tempProjectId)) {
                    transferList.addAll(projectInfoService.checkAndAddRemainQuantity(
                            userId,
                            limitSaleSetting,
                            projectInfoMap.get(tempProjectId),
                            (String) tempInfoForProjectInfo.get(kk).get("quantity"),
                            nowDate
                    ));
                }
            }
        }

        // The first matching case wins: 10 means quantity raised, 20 lowered, 30 project changed,
        // 40 employee swapped. 0 writes no consume record.
        int type = 0;
        if (Double.parseDouble(consumeOriginal.getQuantity()) < Double.parseDouble(consume.getQuantity())) {
            type = 10;
        } else if (Double.parseDouble(consumeOriginal.getQuantity()) > Double.parseDouble(consume.getQuantity())) {
            type = 20;
        } else if (consumeOriginal.getProjectId() != consume.getProjectId()) {
            type = 30;
        } else if (workUpdateIdList.size() > 0) {
            type = 40;
        }

        if (type > 0) {

            ConsumeRecordCreateInner consumeRecordCreateInner = ConsumeRecordCreateInner
                    .builder().employee(
                            employeeIds.stream().map(
                                    item -> employeeInfoDtoMap.get(item).getNumber()
                            ).collect(Collectors.joining(","))
                    ).employeeIds(
                            employeeIds.stream().map(String::valueOf).collect(Collectors.joining(","))
                    ).project(projectDto.getName())
                    .room("")
                    .hand(handNumberDto.getNumber())
                    .quantity(consume.getQuantity())
                    .beforeQuantity(consumeOriginal.getQuantity())
                    .type(type)
                    .build();
            if (roomDto != null) {
                consumeRecordCreateInner.setRoom(roomDto.getNumber());
            } else if(consume.getRoomId() != 0) {
                RoomInnerDto roomInnerDto = commonService.findRoomDtoById(userId,consume.getRoomId(),"获取房间数据失败");
                consumeRecordCreateInner.setRoom(roomInnerDto.getNumber());
            }
            consumeRecordInsert(consume,bill,operatorEmployeeId,consumeRecordCreateInner,transferList);
        }

        employeeRemindService.update(userId,consume.getBillId(),transferList);
        timeoutAddConsumeService.createByBillId(userId,consume.getBillId(),transferList);
        // Busy-status records from the work loop go last.
        transferList.addAll(transferListAfter);
        long newSellEmployeeId = request.getSellEmployeeId();

        Boolean changeSellEmployeeAudit = false;
        Map<String,Object> changeSellEmployeeDatMap = new HashMap<>();
        // Only edits coming from "pc" can be held for audit. When the sell employee changes and
        // dictionary 4940 is 1, the current seller is kept for now. The requested change is handed
        // to the audit step after the bill totals are updated.
        if ("pc".equals(actionFrom)) {
            SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(userId,consume.getId());
            long preSellEmployeeId;
            if (sellConsume != null) {
                preSellEmployeeId = sellConsume.getSellEmployeeId();
            } else {
                preSellEmployeeId = 0L;
            }
            if (newSellEmployeeId != preSellEmployeeId && Integer.parseInt(commonService.dictionaryFindByTypeId(userId,4940)) == 1) {
                changeSellEmployeeAudit = true;

                changeSellEmployeeDatMap.put("userId",userId);
                changeSellEmployeeDatMap.put("operatorEmployeeId",operatorEmployeeId);
                changeSellEmployeeDatMap.put("bill",bill);
                changeSellEmployeeDatMap.put("consume",consume);
                changeSellEmployeeDatMap.put("workEmployeeIds",workEmployeeIds);
                changeSellEmployeeDatMap.put("preSellEmployeeId",preSellEmployeeId);
                changeSellEmployeeDatMap.put("newSellEmployeeId",newSellEmployeeId);
                // Resetting makes sellConsumeService.update keep the previous seller until the
                // audit decides.
                newSellEmployeeId = preSellEmployeeId;
                updateConsumeDto.setSuccessMessage(updateConsumeDto.getSuccessMessage() + "; 营销人员修改等待审核中");
            }
        }

        sellConsumeService.update(consume,newSellEmployeeId,transferList);
        changeBillTotalPerson(userId,bill.getId(),transferList);
        if (changeSellEmployeeAudit) {
            List<Map<String,Object>> tempTransferList = changeSellEmployeeForFrontAudit(
                    (long) changeSellEmployeeDatMap.get("userId"),
                    (long) changeSellEmployeeDatMap.get("operatorEmployeeId"),
                    (Bill) changeSellEmployeeDatMap.get("bill"),
                    (Consume) changeSellEmployeeDatMap.get("consume"),
                    (List<Long>) changeSellEmployeeDatMap.get("workEmployeeIds"),
                    (long) changeSellEmployeeDatMap.get("preSellEmployeeId"),
                    (long) changeSellEmployeeDatMap.get("newSellEmployeeId"));
            transferList.addAll(tempTransferList);
        }

        // The list is returned either way, so a caller that skips insertion can write it later.
        if (canTransferInsert) {
            transferCommonService.insertList(transferList,"consume:update");
        }
        return transferList;
    }

/*
 * Bill-level consume changes. Checks the input, updates the consumes, and records transfer entries
 * for each change.
 */

    /**
     * 发起修改营销人员审批
     *
     * @param operatorEmployeeId    操作员工id
     * @param bill                  账单
     * @param consume               消费单
     * @param workEmployeeIds       消费员工id集合
     * @param preSellEmployeeId     原销售员工id
     * @param newSellEmployeeId     新销售员工id
     */
    private List<Map<String, Object>> changeSellEmployeeForFrontAudit(
            long userId,
            long operatorEmployeeId,
            Bill bill,
            Consume consume,
            List<Long> workEmployeeIds,
            long preSellEmployeeId,
            long newSellEmployeeId
    ) {
        // The operator must be a positive id before any remote lookup runs. userId scopes every
        // lookup and the approval request.
        if (operatorEmployeeId <= 0){
            throw new RuntimeException("当前操作员工有误[0]");
        }

        Map<String, Object> empowerDataInfo = new HashMap<>();

        //获取手牌数据
        final HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId, bill.getHandId(), "获取手牌数据失败");

        //房间数据
        Map<String, String> roomData = new HashMap<>();
        // Start with empty strings so room_number and room_name are "" rather than null when no
        // room is looked up.
        roomData.put("number", "");
        roomData.put("name", "");

        //房间开单模式
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // The dictionary value decides where the room comes from. With "1" the consume's own room
        // is used, and only when its id is positive. Any other value resolves the room through the
        // hand and fails if none is found.
        if (createBillType.equals("1")){
            if (consume.getRoomId() > 0){
                final RoomInnerDto roomInnerDto = commonService.findRoomDtoById(userId, consume.getRoomId(), "房间不存在");
                roomData.put("number", roomInnerDto.getNumber());
                roomData.put("name", roomInnerDto.getName());
            }
        }else{
            final RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(userId, bill.getHandId(), "房间开单模式有误");
            roomData.put("number", roomInnerDto.getNumber());
            roomData.put("name", roomInnerDto.getName());
        }

        //项目数据
        List<Map<String, Object>> projectList = new ArrayList<>();
        final ProjectDto projectDto = commonService.findProjectDtoById(userId, consume.getProjectId(), "消费的项目数据不存在");
        Map<String, Object> projectData = new HashMap<>();
        projectData.put("name", projectDto.getName());
        projectData.put("quantity", consume.getQuantity());
        projectList.add(projectData);

        // All ids are gathered so employee data comes from a single lookup. The same employee can
        // appear twice, e.g. as a worker and as a seller.
        List<Long> allEmployeeIds = new ArrayList<>();

        if (workEmployeeIds.size() > 0){
            allEmployeeIds.addAll(workEmployeeIds);
        }
        if (preSellEmployeeId > 0){
            allEmployeeIds.add(preSellEmployeeId);
        }
        if(newSellEmployeeId > 0){
            allEmployeeIds.add(newSellEmployeeId);
        }

        //基础业务技师数据
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, allEmployeeIds, "获取技师数据失败");

        List<Map<String, Object>> employeeList = new ArrayList<>();
        // Only worker ids go into employee_list; the previous and new sellers are reported in
        // their own entries.
        if (workEmployeeIds.size() > 0){
            for(int i = 0; i < workEmployeeIds.size(); i++){
                // An id missing from the lookup gets a blank EmployeeInfoDto instead of raising an
                // error, so the list keeps one entry per worker id and stays in input order.
                final EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.getOrDefault(workEmployeeIds.get(i), new EmployeeInfoDto());
                Map<String, Object> employeeData = new HashMap<>();
                employeeData.put("name", employeeInfoDto.getName());
                employeeData.put("number", employeeInfoDto.getNumber());
                employeeList.add(employeeData);
            }
        }
        // Each info entry has the shape {name: display label, value}, and the approval data is
        // serialised from these.
        empowerDataInfo.put("update_type", new HashMap<String, Object>(){{
            put("name", "更新类型");
            put("value", 1);
        }});
        empowerDataInfo.put("employee_id", new HashMap<String, String>(){{
            put("name", "操作员工ID");
            put("value", String.valueOf(operatorEmployeeId));
        }});
        empowerDataInfo.put("consume_id", new HashMap<String, String>(){{
            put("name", "消费ID");
            put("value", consume.getId());
        }});
        empowerDataInfo.put("hand_number", new HashMap<String, String>(){{
            put("name", "手牌号");
            put("value", handNumberDto.getNumber());
        }});
        empowerDataInfo.put("room_number", new HashMap<String, String>(){{
            put("name", "房间号");
            put("value", roomData.get("number"));
        }});
        empowerDataInfo.put("room_name", new HashMap<String, String>(){{
            put("name", "房间名");
            put("value", roomData.get("name"));
        }});

        empowerDataInfo.put("project_list", new HashMap<String, Object>(){{
            put("name", "项目");
            put("value", projectList);
        }});

        empowerDataInfo.put("employee_list", new HashMap<String, Object>(){{
            put("name", "技师");
            put("value", employeeList);
        }});

        Map<String, String> preSellEmployeeMap = new HashMap<>();
        preSellEmployeeMap.put("name", "");
        preSellEmployeeMap.put("number", "");
        if (preSellEmployeeId > 0){
            final EmployeeInfoDto preSellEmployeeInfoDto = employeeInfoDtoMap.getOrDefault(preSellEmployeeId, new EmployeeInfoDto());
            preSellEmployeeMap.put("name", preSellEmployeeInfoDto.getName());
            preSellEmployeeMap.put("number", preSellEmployeeInfoDto.getNumber());
        }

        empowerDataInfo.put("prev_sell_employee", new HashMap<String, String>(){{
            put("name", "原营销人员");
            // The value is "number name" joined by one space, e.g. number "08" and name "Wang"
            // give "08 Wang"; with no previous seller it is a single space.
            put("value", preSellEmployeeMap.get("number") + " " + preSellEmployeeMap.get("name"));
        }});

        Map<String, Object> newSellEmployeeMap = new HashMap<>();
        newSellEmployeeMap.put("name", "");
        newSellEmployeeMap.put("number", "");
        // Default id 0 so new_sell_employee_id is sent as "0" when no new seller is given.
        newSellEmployeeMap.put("id", 0L);
        if (newSellEmployeeId > 0){
            final EmployeeInfoDto newSellEmployeeInfoDto = employeeInfoDtoMap.getOrDefault(newSellEmployeeId, new EmployeeInfoDto());
            newSellEmployeeMap.put("name", newSellEmployeeInfoDto.getName());
            newSellEmployeeMap.put("number", newSellEmployeeInfoDto.getNumber());
            newSellEmployeeMap.put("id", newSellEmployeeId);
        }
         empowerDataInfo.put("new_sell_employee", new HashMap<String, String>(){{
            put("name", "新营销人员");
            put("value", newSellEmployeeMap.get("number") + " " + newSellEmployeeMap.get("name"));
        }});

        empowerDataInfo.put("new_sell_employee_id", new HashMap<String, String>(){{
            put("name", "新营销人员ID");
            put("value", String.valueOf(newSellEmployeeMap.get("id")));
        }});

        Map<String, Object> empowerData = new HashMap<>();
        empowerData.put("info", empowerDataInfo);
        empowerData.put("desc", "");

        // transferInsert is false, so this approval request is not written to the transfer log.
        EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder()
                .userId(userId)
                .type(130)
                .employeeId(operatorEmployeeId)
                .data(JsonUtil.objToStr(empowerData))
                .businessType("consume:change_sell_employee")
                .transferInsert(false)
                .build();
        JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
        // A failed approval call throws, which makes a transactional caller roll back its changes.
        if (!empowerRes.isSuccess()) {
            throw new RuntimeException("新增审批数据失败，basic模块接口错误: " + empowerRes.getMessage());
        }

        return empowerRes.getData();
    }

    /**
     * app 更新消费 检测数据
     */
    private Map<String, ConsumeUpdateInner> padUpdateV2CheckConsumeData(String consumeData){
        //解析消费数据
        /*
         * id: 消费ID
         * room_id: 房间ID
         * employee_id: 技师ID
         * clock_type: 钟类型
         * quantity: 数量
         */
        final List<Map<String, Object>> consumeDataList;
        try {
            // Any parse failure, including a null result or a non-list result, is reported as
            // invalid consume data.
            consumeDataList = new ArrayList(JsonUtil.strToObj(consumeData, ArrayList.class));
        }catch (Exception e){
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        //前置检查
        if (consumeDataList.size() == 0){
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        Map<String, ConsumeUpdateInner> consumeListMap = new HashMap<>();
        for(Map<String, Object> map: consumeDataList){
            if(!map.containsKey("id")){
                throw new ValidationException("请传递消费ID参数[id]");
            }
            if(StringUtils.isEmpty((String) map.get("id"))){
                throw new ValidationException("消费ID不允许为空[id]");
            }
            //房间ID
            if(!map.containsKey("room_id")){
                throw new ValidationException("请传递房间ID参数[room_id]");
            }
            long roomId = commonService.objectToLong(map.get("room_id"));
            // Zero is accepted for room_id, and negative values are rejected; employee_id follows
            // the same rule.
            if(roomId < 0){
                throw new ValidationException("房间ID不合法[room_id]");
            }
            //技师ID
            if(!map.containsKey("employee_id")){
                throw new ValidationException("请传递技师ID参数[employee_id]");
            }
            long employeeId = commonService.objectToLong(map.get("employee_id"));
            if(employeeId < 0){
                throw new ValidationException("技师ID不合法[employee_id]");
            }
            //钟类型
            if(!map.containsKey("clock_type")){
                throw new ValidationException("请传递钟类型参数[clock_type]");
            }
            int clockType = (int) map.get("clock_type");
            if(!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)){
                throw new ValidationException("钟类型不合法[clock_type]");
            }
            //数量
            if(!map.containsKey("quantity")){
                throw new ValidationException("请传递参数[quantity]");
            }
            String quantity;
            try {
                quantity = String.valueOf(map.get("quantity"));
            }catch (Exception e){
                throw new ValidationException("数量不合法[quantity]");
            }
            if(StringUtils.isEmpty(quantity)){
                throw new ValidationException("数量不允许为空[quantity]");
            }
            // The quantity is checked as a string before conversion, so a malformed value never
            // reaches moneySetDecimal.
            commonService.checkStringQuantity(quantity, "数量不合法[quantity]", true);
            // Entries are keyed by consume id, so a repeated id in the input replaces the earlier
            // entry and only the last one is kept.
            consumeListMap.put(
                    (String) map.get("id"),
                    ConsumeUpdateInner.builder()
                            .id((String) map.get("id"))
                            .quantity(
                                    commonService.moneySetDecimal(quantity, 1)
                            )
                            .clockType(
                                    (int) map.get("clock_type")
                            )
                            .employeeId(employeeId)
                            .roomId(roomId)
                            .build()
            );

        }
        return consumeListMap;
    }

    /**
     * APP 消费更新 用于[已下单，已开单]
     * @param operator 用户身份
     * @param billId 账单ID
     * @param consumeData map[{id: 消费ID, room_id: 房间ID, employee_id: 员工ID, clock_type: 钟类型, quantity: 数量}]
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean padUpdateV2(Operator operator, String billId, String consumeData){
        if(org.springframework.util.StringUtils.isEmpty(billId)){
            throw new ValidationException("账单ID不允许为空[billId]");
        }
        if(org.springframework.util.StringUtils.isEmpty(consumeData)){
            throw new ValidationException("消费数据不允许为空[consumeData]");
        }
        //解析消费数据
        final Map<String, ConsumeUpdateInner> consumeListMap = padUpdateV2CheckConsumeData(consumeData);

        //账单检测
        final Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if(bill == null){
            throw new DataNotExistException("账单不存在");
        }

        // Only bills in status 10 or 20 can be changed.
        if(bill.getStatus() != 10 && bill.getStatus() != 20){
            throw new ValidationException("该账单不是正常状态,不允许修改");
        }

        final List<String> consumeIds = consumeListMap.values().stream().map(ConsumeUpdateInner::getId).collect(Collectors.toList());
        if(consumeIds.size() != new HashSet<>(consumeIds).size()){
            throw new ValidationException("消费单ID不允许重复");
        }

        final List<Consume> consumeBillList = consumeMapper.findNotPayByIds(operator.getUserId(), consumeIds);
        // Every id must match an unpaid consume of this user. If any id is missing or already
        // paid, the whole update is rejected.
        if(consumeBillList.size() != consumeIds.size()){
            throw new ValidationException("消费单ID不合法");
        }
        //旧房间时钟数据
        final Map<String, List<Work>> workListMap = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds).stream().collect(Collectors.groupingBy(Work::getConsumeId));

        Map<String, Work> workMap = new HashMap<>();
        List<Map<String, Object>> transferList = new ArrayList<>();
        for(Consume consume: consumeBillList){
            // A consume with no normal work row gets no workMap entry.
            if(workListMap.containsKey(consume.getId())){
                List<Work> workList = workListMap.get(consume.getId());
                // Only consumes with at most one normal work row can be edited. One multi-worker
                // consume rejects the whole request, and the transaction rolls it back.
                if(workList.size() > 1){
                    throw new RuntimeException("不可修改多人消费 ID:" + consume.getId());
                }
                workMap.put(consume.getId(), workList.get(0));
            }
        }

        //消费更新
        this.padUpdateV2ForUpdateConsume(
                operator,
                bill,
                consumeBillList,
                workMap,
                consumeListMap,
                transferList
        );

        // transferList is filled during the consume update and written inside the same
        // transaction, so it is rolled back together with the update.
        transferCommonService.insertList(transferList, "consume:update");

        return true;
    }

/*
 * Service for bill-level changes to consumes. It keeps each work (technician assignment) and
 * consume row in step and queues every change as a transfer entry with the before snapshot, the
 * after snapshot and the changed columns.
 */

    /**
     * Applies per-consume edits from consumeUpdateMap, keyed by consume id. Each consume in
     * consumeList is expected to have an entry. Work rows and status changes are collected in
     * transferListAfter and appended after the consume entries.
     */
    private void padUpdateV2ForUpdateConsume(Operator operator, Bill bill, List<Consume> consumeList, Map<String, Work> workMap, Map<String, ConsumeUpdateInner> consumeUpdateMap, List<Map<String, Object>> transferList) {
        // Entries with none of the five fields set carry no change and are dropped. If every entry
        // is dropped, the method returns before any lookup.
        Map<String, ConsumeUpdateInner> consumeListMap = new HashMap<>();
        for (Map.Entry<String, ConsumeUpdateInner> item : consumeUpdateMap.entrySet()) {
            if (item.getValue().getQuantity() == null && item.getValue().getClockType() == null && item.getValue().getProjectId() == null && item.getValue().getEmployeeId() == null && item.getValue().getRoomId() == null) {
                continue;
            }
            consumeListMap.put(item.getKey(), item.getValue());
        }
        if (consumeListMap.size() == 0) {
            return;
        }
        // 开单模式
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), consumeListMap.values().stream().map(ConsumeUpdateInner::getEmployeeId).collect(Collectors.toList()), "技师ID不合法");

        // Only employees of type 20 may be assigned. The whole update is rejected if any chosen
        // employee is of another type.
        List<EmployeeInfoDto> notEmployeeList = employeeInfoDtoMap.values().stream().filter(item -> item.getType() != 20).collect(Collectors.toList());
        if (notEmployeeList.size() > 0) {
            throw new ValidationException("选择人员: " + notEmployeeList.stream().map(EmployeeInfoDto::getName).collect(Collectors.joining(",")) + " 非技师身份，不能操作");
        }
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findNormalRoomDtoMapByIds(operator.getUserId(), consumeListMap.values().stream().map(ConsumeUpdateInner::getRoomId).collect(Collectors.toList()), "房间ID不合法");
        // Current projects are loaded by id alone. Replacement projects come from the "normal"
        // lookup, so only those must pass that filter.
        List<Long> projectIds = consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList());
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), projectIds, "获取项目数据失败");
        projectDtoMap.putAll(commonService.findNormalProjectDtoMapByIds(operator.getUserId(), consumeListMap.values().stream().map(ConsumeUpdateInner::getProjectId).filter(Objects::nonNull).collect(Collectors.toList()), "获取项目数据失败"));
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌信息失败");

        List<Map<String, Object>> transferListAfter = new ArrayList<>();
        // One timestamp is shared, so every row touched in this call gets the same updated_at.
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        List<Map<String, Object>> tempInfoForProjectInfo = new ArrayList<>();
        Set<Long> projectIdsForProjectInfo = new HashSet<>();
        for (Consume consume : consumeList) {
            Work work = null;
            if (workMap.containsKey(consume.getId())) {
                work = workMap.get(consume.getId());
            }
            ConsumeUpdateInner consumePadNoPayByBillDto = consumeListMap.get(consume.getId());
            // Under billing-mode setting "2", the room of a consume may not be changed.
            if (consumePadNoPayByBillDto.getRoomId() != consume.getRoomId() && dictionaryRes.equals("2")) {
                throw new RuntimeException("房间开单模式下，不允许修改房间");
            }
            // An employee id of 0 means no technician. It must be 0 exactly when the consume has
            // no work row.
            if (work == null && consumePadNoPayByBillDto.getEmployeeId() != 0L) {
                throw new ValidationException("该消费 ID:" + consume.getId() + "不需要技师");
            }
            if (work != null && consumePadNoPayByBillDto.getEmployeeId() == 0L) {
                throw new ValidationException("该消费 ID:" + consume.getId() + "需要技师");
            }
            // A room id of 0 means no room. Whether a room is present may not change, only which
            // room.
            if (consume.getRoomId() != 0 && consumePadNoPayByBillDto.getRoomId() == 0L) {
                throw new ValidationException("该消费 ID:" + consume.getId() + "需要房间");
            }
            if (consume.getRoomId() == 0 && consumePadNoPayByBillDto.getRoomId() != 0L) {
                throw new ValidationException("该消费 ID:" + consume.getId() + "不需要房间");
            }

            long preProjectId = consume.getProjectId();
            String preQuantity = consume.getQuantity();
            ProjectDto projectDto = null;
            // projectDto stays null unless the project really changes. Later steps treat a
            // non-null value as "project changed".
            if (consumePadNoPayByBillDto.getProjectId() != null && consumePadNoPayByBillDto.getProjectId() != consume.getProjectId()) {
                projectDto = projectDtoMap.get(consumePadNoPayByBillDto.getProjectId());
                // The replacement project is checked by its needRoom and isPend flags against the
                // current room and work, as the messages state.
                if (projectDto.getNeedRoom() == 0 && consume.getRoomId() == 0) {
                    throw new RuntimeException("原项目不需要房间,更换的项目也必须是不需要房间的");
                }
                if (projectDto.getNeedRoom() == 1 && consume.getRoomId() != 0) {
                    throw new RuntimeException("原项目需要房间,更换的项目也必须是需要房间的");
                }
                if (projectDto.getIsPend() == 1 && work != null) {
                    throw new RuntimeException("原项目不是普通商品,更换的项目也必须不是普通商品");
                }
                if (projectDto.getIsPend() == 0 && work == null) {
                    throw new RuntimeException("原项目是普通商品,更换的项目也必须是普通商品");
                }
            }
            // 删除消费
            if (Double.parseDouble(consumePadNoPayByBillDto.getQuantity()) == 0) {
                //验证数量为 0 删除消费
                this.deleteOneConsume(operator, consume, bill, transferList, true);
                // 刚修改数量0个  需要根据项目自动添加超时消费
                timeoutAddConsumeService.createByBillId(operator.getUserId(), consume.getBillId(), transferList);
                // Deleted consumes skip the update, record and stock steps below.
                continue;
            }
            boolean updateEmployeeId = false;
            if (work != null) {
                if (consumePadNoPayByBillDto.getEmployeeId() != work.getEmployeeId()) {
                    updateEmployeeId = true;
                }
                // The work row is rewritten if the technician, project, clock type or quantity
                // differs.
                if (consumePadNoPayByBillDto.getEmployeeId() != work.getEmployeeId() || projectDto != null || consumePadNoPayByBillDto.getClockType() != work.getClockType() || !consumePadNoPayByBillDto.getQuantity().equals(work.getQuantity())) {
                    Map<String, Object> transferMap = new HashMap<>();
                    transferMap.put("userId", operator.getUserId());
                    transferMap.put("type", "work:update");
                    // The before snapshot is serialized here, ahead of the setters below.
                    transferMap.put("conditionData", JsonUtil.objToStr(work));
                    long employeeId = consumePadNoPayByBillDto.getEmployeeId();
                    // The new employee must be in employeeInfoDtoMap, which was built from the
                    // requested employee ids.
                    long starLevel = employeeInfoDtoMap.get(employeeId).getStarLevel();
                    work.setEmployeeId(employeeId);
                    work.setClockType(consumePadNoPayByBillDto.getClockType());
                    if (projectDto != null) {
                        work.setProjectId(projectDto.getId());
                    }
                    work.setStarLevel(starLevel);
                    work.setQuantity(consumePadNoPayByBillDto.getQuantity());
                    work.setUpdatedAt(now);

                    transferMap.put("data", JsonUtil.objToStr(work));
                    // work is reassigned in this method and so cannot be captured by the anonymous
                    // map. The final copy allows the capture.
                    Work finalWork = work;
                    Map<String, Object> modifyData = new HashMap<String, Object>() {
                        {
                            put("project_id", finalWork.getProjectId());
                            put("employee_id", finalWork.getEmployeeId());
                            put("clock_type", finalWork.getClockType());
                            put("quantity", finalWork.getQuantity());
                            put("service_type", finalWork.getServiceType());
                            put("star_level", finalWork.getStarLevel());
                            put("updated_at", finalWork.getUpdatedAt());
                        }
                    };
                    transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                    transferListAfter.add(transferMap);

                    int res = workMapper.updateById(work);
                    if (res == 0) {
                        throw new RuntimeException("操作失败");
                    }
                }
                // Only the newly assigned technician is marked busy here.
                if (updateEmployeeId) {
                    // 变更技师的情况 将新技师变更为忙碌
                    employeeStatusService.updateStatusToBusy(operator.getUserId(), consume.getServiceTime(), consumePadNoPayByBillDto.getEmployeeId(), transferListAfter);
                }
            }

            // The work update runs first, so its new star level can differ from the consume and
            // force this update.
            if (consumePadNoPayByBillDto.getRoomId() != consume.getRoomId() || consumePadNoPayByBillDto.getClockType() != consume.getClockType() || !consumePadNoPayByBillDto.getQuantity().equals(consume.getQuantity())
                    || updateEmployeeId || projectDto != null || work != null && work.getStarLevel() != consume.getStarLevel()) {
                // When a room is left, a cleaning task is created for the old room. This must read
                // the room id before setRoomId below.
                if (consumePadNoPayByBillDto.getRoomId() != consume.getRoomId() && consume.getRoomId() != 0) {
                    roomCleanService.createList(operator.getUserId(), new ArrayList<Long>() {
                        {
                            add(consume.getRoomId());
                        }
                    }, operator.getEmployeeId(), transferList, false);
                }

                // The old quantity is kept for the change record and its type.
                String beforeQuantity = consume.getQuantity();

                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "consume:update");
                // Taken before the setters so it holds the pre-change row.
                transferMap.put("conditionData", JsonUtil.objToStr(consume));

                consume.setRoomId(consumePadNoPayByBillDto.getRoomId());
                consume.setQuantity(consumePadNoPayByBillDto.getQuantity());
                // The consume takes its star level from the work row just written.
                if (work != null && work.getStarLevel() != consume.getStarLevel()) {
                    consume.setStarLevel(work.getStarLevel());
                }
                if (projectDto != null) {
                    consume.setProjectId(projectDto.getId());
                    consume.setServiceTime(projectDto.getServiceTime());
                    consume.setAllowDiscount(projectDto.getAllowDiscount());
                }
                if ((projectDto != null || consumePadNoPayByBillDto.getClockType() != consume.getClockType() || work != null && work.getStarLevel() != consume.getStarLevel())) {
                    // 修改项目 或 修改钟数 或 技师星级变化时 重新计算价格
                    consume.setClockType(consumePadNoPayByBillDto.getClockType());
                    commonService.projectPrice(consume, true);
                    commonService.projectBasicPrice(consume);
                }
                // Fields that do not apply stay as empty strings, not null.
                ConsumeRecordCreateInner consumeRecordCreateInner = ConsumeRecordCreateInner.builder().employee("").employeeIds("").project("").room("").hand(handNumberDto.getNumber()).quantity(consume.getQuantity()).beforeQuantity(beforeQuantity).build();
                if (work != null) {
                    consumeRecordCreateInner.setEmployee(employeeInfoDtoMap.get(work.getEmployeeId()).getNumber());
                    consumeRecordCreateInner.setEmployeeIds(String.valueOf(work.getEmployeeId()));
                }
                if (roomDtoMap.size() > 0 && roomDtoMap.containsKey(consume.getRoomId())) {
                    consumeRecordCreateInner.setRoom(roomDtoMap.get(consume.getRoomId()).getNumber());
                }
                if (projectDtoMap.containsKey(consume.getProjectId())) {
                    consumeRecordCreateInner.setProject(projectDtoMap.get(consume.getProjectId()).getName());
                }
                // Type 10 means the quantity went up and type 20 means it went down. Type 40 means
                // a technician change with the same quantity. Otherwise no type is set, and
                // quantity takes precedence over the technician change.
                if (Double.parseDouble(beforeQuantity) < Double.parseDouble(consume.getQuantity())) {
                    consumeRecordCreateInner.setType(10);
                } else if (Double.parseDouble(beforeQuantity) > Double.parseDouble(consume.getQuantity())) {
                    consumeRecordCreateInner.setType(20);
                } else if (updateEmployeeId) {
                    consumeRecordCreateInner.setType(40);
                }
                consumeRecordInsert(consume, bill, operator.getEmployeeId(), consumeRecordCreateInner, transferList);
                sellConsumeService.updateNoChangeSellEmployeeId(consume, transferListAfter);

                // Set before the update and before the after snapshot, so both carry the same
                // value.
                consume.setUpdatedAt(now);
                int res = consumeMapper.updateById(consume);
                if (res == 0) {
                    throw new RuntimeException("操作失败");
                }
                transferMap.put("data", JsonUtil.objToStr(consume));
                Map<String, Object> modifyData = new HashMap<String, Object>() {
                    {
                        put("project_id", consume.getProjectId());
                        put("allow_discount", consume.getAllowDiscount());
                        put("room_id", consume.getRoomId());
                        put("quantity", consume.getQuantity());
                        put("clock_type", consume.getClockType());
                        put("service_begin", consume.getServiceBegin());
                        put("service_time", consume.getServiceTime());
                        put("service_type", consume.getServiceType());
                        put("star_level", consume.getStarLevel());
                        put("price", consume.getPrice());
                        put("price_plan_id", consume.getPricePlanId());
                        put("base_price", consume.getBasePrice());
                        put("updated_at", consume.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
            }
            // Stock changes are signed strings. On a project change, the old project gets back its
            // old quantity and the new one is charged. For example, A at "2" moved to B at "3"
            // gives A "2" and B "-3".
            if (preProjectId != consume.getProjectId()) {
                // 项目加减库存
                projectIdsForProjectInfo.add(consume.getProjectId());
                projectIdsForProjectInfo.add(preProjectId);
                tempInfoForProjectInfo.add(new HashMap<String, Object>() {
                    {
                        put("project_id", preProjectId);
                        put("quantity", preQuantity);
                    }
                });
                tempInfoForProjectInfo.add(new HashMap<String, Object>() {
                    {
                        put("project_id", consume.getProjectId());
                        put("quantity", "-" + consume.getQuantity());
                    }
                });
            } else {
                projectIdsForProjectInfo.add(consume.getProjectId());
                // For the same project the change is old minus new. For example, "2" to "3" gives
                // "-1" and "3" to "2" gives "1".
                String modifyQuantity = new BigDecimal(preQuantity).subtract(new BigDecimal(consume.getQuantity())).toString();
                tempInfoForProjectInfo.add(new HashMap<String, Object>() {
                    {
                        put("project_id", consume.getProjectId());
                        put("quantity", modifyQuantity);
                    }
                });
            }
        }
        // Work, busy-status and sell entries follow all consume entries in the transfer order.
        transferList.addAll(transferListAfter);
        // This setting must parse as an integer. Only 1 turns on stock limits.
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 5300L));
        if (limitSaleSetting == 1) {
            // 项目限制出卖模式 项目加减库存
            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(operator.getUserId(), projectIdsForProjectInfo);
            // Collectors.toMap throws IllegalStateException if two ProjectInfo rows share a
            // project id.
            Map<Long, ProjectInfo> projectInfoMap = projectInfoList.stream().collect(Collectors.toMap(ProjectInfo::getProjectId, Function.identity()));
            for (int kk = 0; kk < tempInfoForProjectInfo.size(); kk++) {
                long tempProjectId = (long) tempInfoForProjectInfo.get(kk).get("project_id");
                // Projects without a ProjectInfo row are not stock-limited and are skipped.
                if (projectInfoMap.containsKey(tempProjectId)) {
                    transferList.addAll(projectInfoService.checkAndAddRemainQuantity(operator.getUserId(), limitSaleSetting, projectInfoMap.get(tempProjectId), (String) tempInfoForProjectInfo.get(kk).get("quantity"), nowDate));
                }
            }
        }

        // These run after all consumes are written, so reminders, timeout consumes and head count
        // see the final state.
        employeeRemindService.update(operator.getUserId(), bill.getId(), transferList);

        // 修改后 需要判断是否 有超时 提示消费
        timeoutAddConsumeService.createByBillId(operator.getUserId(), bill.getId(), transferList);
        // 修改完之后 更新账单总人数
        this.changeBillTotalPerson(operator.getUserId(), bill.getId(), transferList);
    }

    /**
     * Returns epoch seconds. Input longer than 5 characters is read as "yyyy-MM-dd HH:mm".
     * Anything shorter is read as "HH:mm" on today's date in the JVM default time zone, so "09:30"
     * means 09:30 today.
     */
    private long getServiceBegin(String serviceBegin) {
        if (!org.springframework.util.StringUtils.hasText(serviceBegin)) {
            throw new ValidationException("起钟时间不允许为空");
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this bean is shared. Unlike checkServiceBegin, this parser is left lenient.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            if (serviceBegin.length() > 5) {
                return simpleDateFormat.parse(serviceBegin + ":00").getTime() / 1000L;
            }
            String nowDateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            return simpleDateFormat.parse(nowDateStr + " " + serviceBegin + ":00").getTime() / 1000L;
        } catch (Exception e) {
            throw new RuntimeException("起钟时间不合法");
        }
    }

    /**
     * Validates format only and returns nothing. The length rule picks the same two formats as
     * getServiceBegin.
     */
    private void checkServiceBegin(String serviceBegin) {
        if (!org.springframework.util.StringUtils.hasText(serviceBegin)) {
            throw new ValidationException("起钟时间不允许为空");
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        SimpleDateFormat formatForYear = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            if (serviceBegin.length() > 5) {
                // Strict parsing rejects out-of-range fields such as "25:00" instead of rolling
                // them over.
                formatForYear.setLenient(false);
                formatForYear.parse(serviceBegin);
            } else {
                format.setLenient(false);
                format.parse(serviceBegin);
            }
        } catch (Exception e) {
            throw new ValidationException("起钟时间不合法[service_begin]");
        }
    }

    /**
     * 账单信息修改
     *
     * @param operator 操作人员信息
     * @param request  数据参数
     * @return 修改成功返回true
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean update(Operator operator, BillUpdateRequest request) {
        Map<String, Object> map = updateCheckRequest(operator.getUserId(), request);
        // An empty change map returns success with no checks and no writes.
        if (map.size() == 0) {
            return true;
        }

        Bill bill = billMapper.findOneById(operator.getUserId(), request.getBillId());
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }

        // Only bills in status 10 or 20 can be edited.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是正常状态,不允许修改");
        }

        //获取账单下未支付的消费清单
        List<Consume> consumeList = consumeMapper.findListNotPayByBillId(operator.getUserId(), request.getBillId());
        if (consumeList.size() == 0) {
            throw new ValidationException("该账单下没有可更改的消费单");
        }

        //消费清单正在支付中不允许修改
        List<Consume> consumeLockList = consumeList.stream().filter(item -> item.getPay() == 30).collect(Collectors.toList());
        // Pay state 30 marks a consume that is being paid, and any such consume blocks the whole
        // edit.
        if (consumeLockList.size() > 0) {
            throw new RuntimeException("账单下有消费正在支付，请勿修改");
        }

        //判断账单需不需要房间
        boolean billNeedRoom = false;
        // Collects the consumes that have no room (room id 0). Either every consume has a room or
        // none does; a mix is rejected, and billNeedRoom is true only when no consume has room id
        // 0.
        List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter(roomId -> roomId == 0).collect(Collectors.toList());
        if (roomIds.size() != 0 && roomIds.size() != consumeList.size()) {
            throw new RuntimeException("该账单不允许修改");
        }

        if (roomIds.size() == 0) {
            billNeedRoom = true;
        }

        //获取消费单下所有的服务清单
        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds);
        // At least one normal work must exist. Consumes without any work are skipped below rather
        // than rejected.
        if (workList.size() == 0) {
            throw new RuntimeException("该账单下,没有需要技师服务的消费,不允许修改");
        }

        //存在技师数量大于1的消费单, 则不允许修改
        Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));
        List<Consume> consumeUpdateList = new ArrayList<>();
        for (Consume consume : consumeList) {
            //无需技师服务的项目,跳过
            if (!workMap.containsKey(consume.getId())) {
                continue;
            }
            // A single employeeId from the request is applied to every work, so a consume with
            // several technicians cannot be mapped and is rejected.
            if (workMap.get(consume.getId()).size() > 1) {
                throw new RuntimeException("消费单ID: " + consume.getId() + " 中有项目需要技师数量大于1，不允许修改");
            }
            consumeUpdateList.add(consume);
        }
        // This can only be empty if no consume matched a work, which still ends the edit.
        if (consumeUpdateList.size() == 0) {
            throw new RuntimeException("该账单下没有可修改的消费单");
        }

        //查询项目数据
        Map<Long, ProjectDto> projectDtoMap = new HashMap<>();
        if (map.containsKey("projectId")) {
            long projectId = commonService.objectToLong(map.get("projectId"));
            ProjectDto projectDto = commonService.findProjectDtoById(operator.getUserId(), projectId, "项目不存在");
            if (projectDto.getIsNormalGoods() == 1) {
                throw new RuntimeException("不允许修改为普通商品");
            }
            if (projectDto.getTotalPerson() != 1) {
                throw new RuntimeException("只允许修改为单人服务的项目");
            }
            //考虑到服务时间
            if (projectDto.getServiceTime() == 0) {
                // A project with no service time ends as soon as it begins. Otherwise 0 is stored
                // as the end. If the request has no serviceBegin, the end is stored as null.
                map.put("serviceEnd", map.get("serviceBegin"));
            } else {
                map.put("serviceEnd", 0);
            }
            // These two keys exist only when projectId is present, so lines 352-353 keep the
            // consume's own values in every other case.
            map.put("allowDiscount", projectDto.getAllowDiscount());
            map.put("serviceTime", projectDto.getServiceTime());
            //账单中项目需要房间,则不允许更改项目为不需要房间的项目
            if (projectDto.getNeedRoom() == 1 && billNeedRoom) {
                throw new RuntimeException("此消费单中项目需要房间,更改的项目不能是不需要房间的项目");
            }
            //账单中项目不需要房间,则不允许更改项目为需要房间的项目
            if (projectDto.getNeedRoom() == 0 && !billNeedRoom) {
                throw new RuntimeException("此消费单中项目不需要房间,更改的项目不能是需要房间的项目");
            }
            projectDtoMap.put(projectDto.getId(), projectDto);
        } else {
            // Without a project change, only the projects of the consumes being edited are loaded.
            projectDtoMap.putAll(commonService.findProjectDtoMapByIds(operator.getUserId(), consumeUpdateList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败"));
        }

        //查询房间数据
        Map<Long, RoomInnerDto> roomDtoMap = new HashMap<>();
        if (map.containsKey("roomDto")) {
            RoomInnerDto roomInnerDto = (RoomInnerDto) map.get("roomDto");
            roomDtoMap.put(roomInnerDto.getId(), roomInnerDto);
            if (!billNeedRoom) {
                throw new RuntimeException("此消费单中项目不需要房间,不允许更换房间");
            }
        } else {
            //判断账单是否需要房间,需要房间才查询房间数据
            if (billNeedRoom) {
                // Every consume here has a non-zero room, and the first consume's room is taken as
                // the bill's room.
                RoomInnerDto roomInnerDto = commonService.findRoomDtoById(operator.getUserId(), consumeList.get(0).getRoomId(), "获取房间数据失败");
                roomDtoMap.put(roomInnerDto.getId(), roomInnerDto);
            }
        }

        //查询技师数据
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = new HashMap<>();
        if (map.containsKey("employeeInfoDto")) {
            EmployeeInfoDto employeeInfoDto = (EmployeeInfoDto) map.get("employeeInfoDto");
            employeeInfoDtoMap.put(employeeInfoDto.getEmployeeId(), employeeInfoDto);
        } else {
            // Without a technician change, every current technician on the bill is loaded, so each
            // work's number can be resolved.
            employeeInfoDtoMap.putAll(commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败"));
        }

        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        List<Map<String, Object>> transferList = new ArrayList<>();
        List<Map<String, Object>> transferListAfter = new ArrayList<>();

        //修改账单信息
        if (map.containsKey("billTypeId") || map.containsKey("totalPerson") || map.containsKey("billMemberId") || map.containsKey("remark")) {
            //记录备注
            if (map.containsKey("remark")) {
                String newRemark = (String) map.get("remark");
                transferList.add(remarkRecordService.create(bill.getUserId(), bill.getHandId(), bill.getId(), bill.getRemark(), newRemark, operator.getEmployeeId()));
            }

            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "bill:update");
            // The snapshot is taken before the setters below, so conditionData holds the old row
            // and data holds the new one. Moving this line after the setters would make both
            // snapshots identical.
            transferMap.put("conditionData", JsonUtil.objToStr(bill));

            // Fields absent from the request keep their current values, so the bill row is always
            // rewritten in full.
            bill.setTotalPerson((Integer) map.getOrDefault("totalPerson", bill.getTotalPerson()));
            bill.setRemark((String) map.getOrDefault("remark", bill.getRemark()));
            bill.setUpdatedAt(now);
            if (map.containsKey("billTypeId")) {
                bill.setTypeId(commonService.objectToLong(map.get("billTypeId")));
            }
            if (map.containsKey("billMemberId")) {
                bill.setMemberId(commonService.objectToLong(map.get("billMemberId")));
            }
            transferMap.put("data", JsonUtil.objToStr(bill));

            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("type_id", bill.getTypeId());
                put("total_person", bill.getTotalPerson());
                put("member_id", bill.getMemberId());
                put("remark", bill.getRemark());
                put("updated_at", bill.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
            // Zero affected rows is treated as failure and rolls back all earlier writes.
            int res = billMapper.updateById(bill);
            if (res == 0) {
                throw new RuntimeException("操作失败");
            }
        }

        //修改服务清单信息
        Map<String, Long> employeeMap = new HashMap<>();
        if (map.containsKey("projectId") || map.containsKey("employeeId") || map.containsKey("clockType") || map.containsKey("starLevel") || map.containsKey("quantity")) {
            for (Work work : workList) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "work:update");
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                long employeeId;
                if (map.containsKey("employeeId")) {
                    employeeId = commonService.objectToLong(map.get("employeeId"));
                } else {
                    employeeId = work.getEmployeeId();
                }
                // Only consumes whose technician actually changes are recorded here. The consume
                // loop later uses this map to mark the new technician busy, so the work loop must
                // run first.
                if (work.getEmployeeId() != employeeId) {
                    employeeMap.put(work.getConsumeId(), employeeId);
                }
                //项目信息变更
                if (map.containsKey("projectId")) {
                    work.setProjectId(commonService.objectToLong(map.get("projectId")));
                }
                work.setEmployeeId(employeeId);
                work.setClockType((Integer) map.getOrDefault("clockType", work.getClockType()));
                if (map.containsKey("starLevel")) {
                    work.setStarLevel(commonService.objectToLong(map.get("starLevel")));
                }
                if (map.containsKey("quantity")) {
                    // Uses the same conversion as the consume quantity at line 326, so the work
                    // and consume quantities stay equal.
                    work.setQuantity(commonService.moneySetDecimal(String.valueOf(map.get("quantity")), 1));
                }
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("project_id", work.getProjectId());
                    put("employee_id", work.getEmployeeId());
                    put("clock_type", work.getClockType());
                    put("quantity", work.getQuantity());
                    put("service_type", work.getServiceType());
                    put("star_level", work.getStarLevel());
                    put("updated_at", work.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferListAfter.add(transferMap);
                int res = workMapper.updateById(work);
                if (res == 0) {
                    throw new RuntimeException("操作失败");
                }
            }
        }

        //修改消费单信息
        if (map.containsKey("projectId") || map.containsKey("allowDiscount") || map.containsKey("roomId") || map.containsKey("quantity") || map.containsKey("clockType") || map.containsKey("serviceBegin") || map.containsKey("serviceEnd") || map.containsKey("serviceTime") || map.containsKey("starLevel")) {
            List<Map<String, Object>> tempInfoForProjectInfo = new ArrayList<>();
            Set<Long> projectIdsForProjectInfo = new HashSet<>();
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌信息失败");
            for (Consume consume : consumeUpdateList) {
                // Captured before any setter runs. The record type and the stock delta below both
                // compare against these values.
                String beforeQuantity = consume.getQuantity();
                long beforeProjectId = consume.getProjectId();
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "consume:update");
                transferMap.put("conditionData", JsonUtil.objToStr(consume));
                //更改房间
                if (map.containsKey("roomId")) {
                    long roomId = commonService.objectToLong(map.get("roomId"));
                    long consumeRoomIdOriginal = consume.getRoomId();
                    // When the room changes, the old room is queued for cleaning. Writing the same
                    // room again adds nothing.
                    if (roomId != consumeRoomIdOriginal) {
                        roomCleanService.createList(operator.getUserId(), new ArrayList<Long>() {{
                            add(consumeRoomIdOriginal);
                        }}, operator.getEmployeeId(), transferList, false);
                    }
                    consume.setRoomId(roomId);
                }
                if (map.containsKey("quantity")) {
                    consume.setQuantity(commonService.moneySetDecimal(String.valueOf(map.get("quantity")), 1));
                }
                if (map.containsKey("serviceBegin")) {
                    consume.setServiceBegin(commonService.objectToLong(map.get("serviceBegin")));
                }
                //考虑项目信息相关数据变更
                if (map.containsKey("projectId") || map.containsKey("clockType") || map.containsKey("starLevel")) {
                    if (map.containsKey("projectId")) {
                        long projectId = commonService.objectToLong(map.get("projectId"));
                        // The status check runs only when the project actually changes. Keeping
                        // the current project is allowed even if its status is no longer 10.
                        if (!Objects.equals(projectId, consume.getProjectId())) {
                            if (!projectDtoMap.containsKey(projectId)) {
                                throw new RuntimeException("项目不存在");
                            }
                            ProjectDto projectDto = projectDtoMap.get(projectId);
                            if (projectDto.getStatus() != 10) {
                                throw new RuntimeException("项目:" + projectDto.getName() + " 不是正常状态,不允许操作");
                            }
                        }
                        consume.setProjectId(commonService.objectToLong(map.get("projectId")));
                    }
                    if (map.containsKey("starLevel")) {
                        consume.setStarLevel(commonService.objectToLong(map.get("starLevel")));
                    }
                    if (map.containsKey("clockType")) {
                        // The containsKey guard already holds here, so getOrDefault always returns
                        // the request value.
                        consume.setClockType((Integer) map.getOrDefault("clockType", consume.getClockType()));
                    }
                    consume.setAllowDiscount((Integer) map.getOrDefault("allowDiscount", consume.getAllowDiscount()));
                    consume.setServiceTime((Integer) map.getOrDefault("serviceTime", consume.getServiceTime()));
                    // Price is recomputed only after the project, clock type and star level have
                    // been set, because it depends on them. basePrice is computed after price.
                    commonService.projectPrice(consume, true);
                    commonService.projectBasicPrice(consume);
                }
                //技师信息变更
                if (employeeMap.containsKey(consume.getId())) {
                    employeeStatusService.updateStatusToBusy(operator.getUserId(), consume.getServiceTime(), employeeMap.get(consume.getId()), transferListAfter);
                }

                //消费记录修改
                int type = 0;
                // Only one record type is written, and the first match wins: quantity up 10,
                // quantity down 20, project changed 30, employee given 40. For example, quantity 1
                // -> 2 together with a project change is recorded as 10 only.
                if (Double.parseDouble(beforeQuantity) < Double.parseDouble(consume.getQuantity())) {
                    type = 10;
                } else if (Double.parseDouble(beforeQuantity) > Double.parseDouble(consume.getQuantity())) {
                    type = 20;
                } else if (beforeProjectId != consume.getProjectId()) {
                    type = 30;
                } else if (map.containsKey("employeeId")) {
                    type = 40;
                }

                if (type > 0) {
                    ConsumeRecordCreateInner consumeRecordCreateInner = ConsumeRecordCreateInner.builder()
                            .employee(workMap.get(consume.getId()).stream().map(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber()).collect(Collectors.joining(",")))
                            .employeeIds(workMap.get(consume.getId()).stream().map(item -> String.valueOf(item.getEmployeeId())).collect(Collectors.joining(",")))
                            .project("")  //项目名称,下面填充
                            .room("") //房间号数据,下面填充
                            .hand(handNumberDto.getNumber())
                            .quantity(consume.getQuantity())
                            .beforeQuantity(beforeQuantity)
                            .type(type)
                            .build();


                    // roomDtoMap is empty for bills without rooms, and the room number then stays
                    // "".
                    if (roomDtoMap.size() > 0 && roomDtoMap.containsKey(consume.getRoomId())) {
                        consumeRecordCreateInner.setRoom(roomDtoMap.get(consume.getRoomId()).getNumber());
                    }
                    if (projectDtoMap.containsKey(consume.getProjectId())) {
                        consumeRecordCreateInner.setProject(projectDtoMap.get(consume.getProjectId()).getName());
                    }
                    consumeRecordInsert(consume, bill, operator.getEmployeeId(), consumeRecordCreateInner, transferList);

                }

                //更新销售信息
                sellConsumeService.updateNoChangeSellEmployeeId(consume, transferListAfter);

                // Set before the modifyData snapshot below, so the synced updated_at matches the
                // stored row.
                consume.setUpdatedAt(now);
                int res = consumeMapper.updateById(consume);
                if (res == 0) {
                    throw new RuntimeException("操作失败");
                }
                transferMap.put("data", JsonUtil.objToStr(consume));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("project_id", consume.getProjectId());
                    put("allow_discount", consume.getAllowDiscount());
                    put("room_id", consume.getRoomId());
                    put("quantity", consume.getQuantity());
                    put("clock_type", consume.getClockType());
                    put("service_begin", consume.getServiceBegin());
                    put("service_time", consume.getServiceTime());
                    put("service_type", consume.getServiceType());
                    put("star_level", consume.getStarLevel());
                    put("price", consume.getPrice());
                    put("price_plan_id", consume.getPricePlanId());
                    put("base_price", consume.getBasePrice());
                    put("updated_at", consume.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);

                //调整库存逻辑
                if (beforeProjectId != consume.getProjectId()) {
                    projectIdsForProjectInfo.add(consume.getProjectId());
                    projectIdsForProjectInfo.add(beforeProjectId);
                    tempInfoForProjectInfo.add(new HashMap() {{
                        put("project_id", beforeProjectId);
                        put("quantity", beforeQuantity);
                    }});
                    tempInfoForProjectInfo.add(new HashMap() {{
                        put("project_id", consume.getProjectId());
                        put("quantity", "-" + consume.getQuantity());
                    }});
                } else {
                    projectIdsForProjectInfo.add(consume.getProjectId());
                    // Same project: delta = before - after. For example, 2 -> 3 gives "-1", so one
                    // more unit is taken from the remaining stock.
                    String modifyQuantity = new BigDecimal(beforeQuantity).subtract(new BigDecimal(consume.getQuantity())).toString();
                    tempInfoForProjectInfo.add(new HashMap() {{
                        put("project_id", consume.getProjectId());
                        put("quantity", modifyQuantity);
                    }});
                }
            }

            // Stock limits are adjusted only when this setting parses to 1. A non-numeric value
            // throws and rolls back the whole update.
            int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 5300L));
            if (limitSaleSetting == 1) {
                List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(operator.getUserId(), projectIdsForProjectInfo);
                Map<Long, ProjectInfo> projectInfoMap = projectInfoList.stream().collect(Collectors.toMap(ProjectInfo::getProjectId, Function.identity()));
                for (int kk = 0; kk < tempInfoForProjectInfo.size(); kk++) {
                    // Ids were put in as boxed Long values, so the cast unboxes them. Projects
                    // with no ProjectInfo row are skipped.
                    long tempProjectId = (long) tempInfoForProjectInfo.get(kk).get("project_id");
                    if (projectInfoMap.containsKey(tempProjectId)) {
                        transferList.addAll(projectInfoService.checkAndAddRemainQuantity(operator.getUserId(), limitSaleSetting, projectInfoMap.get(tempProjectId), (String) tempInfoForProjectInfo.get(kk).get("quantity"), nowDate));
                    }
                }
            }

            // Runs only when consumes changed, after every consume row is written.
            employeeRemindService.update(operator.getUserId(), request.getBillId(), transferList);

            timeoutAddConsumeService.createByBillId(operator.getUserId(), request.getBillId(), transferList);
        }

        // Work and technician-status entries are appended after the bill and consume entries, so
        // the transfer list keeps that order.
        transferList.addAll(transferListAfter);
        changeBillTotalPerson(operator.getUserId(), request.getBillId(), transferList);

        // All sync entries are written in one call, inside the same transaction as the row
        // updates, so any exception above discards both.
        transferCommonService.insertList(transferList, "bill:update");
        return true;
    }


    /**
     * Collects only the fields present in the request, keyed by column name, so absent fields stay
     * out of the map. Each parse failure surfaces as a ValidationException.
     */
    private Map<String, Object> updateCheckRequest(long userId, BillUpdateRequest request) {
        Map<String, Object> map = new HashMap<>();

        if (!StringUtils.isEmpty(request.getProjectId())) {
            try {
                map.put("projectId", Long.parseLong(request.getProjectId()));
            } catch (Exception ex) {
                throw new ValidationException("项目ID不合法");
            }
        }

        if (!StringUtils.isEmpty(request.getRoomId())) {
            try {
                map.put("roomId", Long.parseLong(request.getRoomId()));
            } catch (Exception ex) {
                throw new ValidationException("房间ID不合法");
            }
            // When dictionary type 2360 returns "2", the room of a bill cannot be changed; the
            // same setting switches padCheckNumber to room numbers.
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2360L);
            if (dictionaryRes.equals("2")) {
                throw new RuntimeException("房间开单模式下，不允许修改房间");
            }
            map.put("roomDto", commonService.findNormalRoomDtoById(userId, commonService.objectToLong(map.get("roomId")), "房间不存在"));
        }

        if (!StringUtils.isEmpty(request.getQuantity())) {
            commonService.checkStringQuantity(request.getQuantity(), "数量不合法", false);
            map.put("quantity", request.getQuantity());
        }

        if (!StringUtils.isEmpty(request.getEmployeeId())) {
            try {
                map.put("employeeId", Long.parseLong(request.getEmployeeId()));
            } catch (Exception ex) {
                throw new ValidationException("技师ID不合法");
            }

            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, commonService.objectToLong(map.get("employeeId")), "技师不存在");
            // Only employees of type 20 are accepted; their star level is kept alongside so later
            // pricing can use it.
            if (employeeInfoDto.getType() != 20) {
                throw new ValidationException("选择人员: " + employeeInfoDto.getName() + " 非技师身份，不能操作");
            }
            map.put("starLevel", employeeInfoDto.getStarLevel());
            map.put("employeeInfoDto", employeeInfoDto);
        }

        if (!StringUtils.isEmpty(request.getClockType())) {
            try {
                // The ValidationException thrown inside the try is caught by the same block and
                // rethrown with the same message.
                if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(Integer.parseInt(request.getClockType()))) {
                    throw new ValidationException("钟类型不合法");
                }
            } catch (Exception ex) {
                throw new ValidationException("钟类型不合法");
            }
            map.put("clockType", Integer.parseInt(request.getClockType()));
        }

        if (!StringUtils.isEmpty(request.getServiceBegin())) {
            checkServiceBegin(request.getServiceBegin());
            map.put("serviceBegin", getServiceBegin(request.getServiceBegin().trim()));
        }

        if (!StringUtils.isEmpty(request.getBillTypeId())) {
            long billTypeId;
            try {
                billTypeId = Long.parseLong(request.getBillTypeId());
                // Only -1 and 0 are accepted. -1 requires a member id and 0 forbids one.
                if (billTypeId != -1 && billTypeId != 0) {
                    throw new ValidationException("账单类型不合法");
                }
            } catch (Exception ex) {
                throw new ValidationException("账单类型不合法");
            }
            map.put("billTypeId", billTypeId);
            if (billTypeId == -1 && StringUtils.isEmpty(request.getBillMemberId())) {
                throw new ValidationException("账单会员不允许为空");
            } else if (billTypeId == 0 && !StringUtils.isEmpty(request.getBillMemberId())) {
                throw new ValidationException("不需要账单会员ID");
            }
        }


        // Parsed whenever present, even when billTypeId is absent from the request.
        if (!StringUtils.isEmpty(request.getBillMemberId())) {
            try {
                map.put("billMemberId", Long.parseLong(request.getBillMemberId()));
            } catch (Exception ex) {
                throw new ValidationException("会员ID不合法");
            }
        }

        if (!StringUtils.isEmpty(request.getRemark())) {
            map.put("remark", request.getRemark());
        }

        if (!StringUtils.isEmpty(request.getTotalPerson())) {
            // Accepts an optional sign followed by digits.
            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
            boolean bool = pattern.matcher(request.getTotalPerson()).matches();
            if (!bool) {
                throw new ValidationException("客流量必须是整数");
            }
            map.put("totalPerson", Integer.parseInt(request.getTotalPerson()));
        }

        return map;
    }


    /**
     * Merges the other hands into the batch of the master hand handId, creating bills for hands
     * that have none. Everything runs in one transaction, so any exception thrown below undoes
     * every insert and batch change made here.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean group(Operator operator, long handId, String handIdListString) throws Exception {
        if (handId <= 0) {
            throw new ValidationException("手牌ID不合法[handId]");
        }

        List<Long> handIdList;
        try {
            handIdList = commonService.arrStrToArrayList(handIdListString);
        } catch (Exception ex) {
            throw new ValidationException("手牌数据不合法[handIdsList]");
        }
        if (handIdList.size() == 0) {
            throw new ValidationException("手牌数据不允许为空[handIdsList]");
        }
        // Duplicates are rejected by comparing the list size with the size of its set, e.g.
        // [3,3,5] gives 3 against 2.
        if (handIdList.size() != new HashSet<>(handIdList).size()) {
            throw new ValidationException("手牌数据不允许重复[handIdsList]");
        }


        List<Long> handIdListError = handIdList.stream().filter(item -> item == null || item <= 0).collect(Collectors.toList());
        if (handIdListError.size() > 0) {
            throw new ValidationException("手牌数据不允许为空[handIdList]");
        }
        // The master hand may not appear in its own list.
        if (handIdList.contains(handId)) {
            throw new RuntimeException("不允许与自己,拼为团体手牌");
        }

        List<Bill> billList = billMapper.findServiceByHandIds(operator.getUserId(), new ArrayList<Long>() {{
            addAll(handIdList);
            add(handId);
        }});

        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();

        // The master hand must have exactly one current bill; it supplies the batch id every other
        // bill joins.
        List<Bill> billMasterList = billList.stream().filter(item -> item.getHandId() == handId).collect(Collectors.toList());
        if (billMasterList.size() != 1) {
            throw new RuntimeException("主手牌不存在 handId:" + handId);
        }
        Bill billMaster = billMasterList.get(0);

        List<Bill> bills = billList.stream().filter(item -> item.getHandId() != handId).collect(Collectors.toList());

        // Some hands have no current bill. Their hand records are looked up first, so an unknown
        // hand fails with "手牌不存在" before the setting check and before any bill is created.
        if (bills.size() != handIdList.size()) {
            List<Long> handIdExists = bills.stream().map(Bill::getHandId).collect(Collectors.toList());
            List<Long> handIdNotExists = handIdList.stream().filter(item -> !handIdExists.contains(item)).collect(Collectors.toList());

            commonService.findHandNumberDtoMapByHandIds(operator.getUserId(), handIdNotExists, "手牌不存在");

            if (handIdNotExists.size() > 0) {
                // When dictionary type 4770 returns 2, hands without a bill may not join a group;
                // any other value creates their bills directly in the master batch.
                String noBillCanGroup = commonService.dictionaryFindByTypeId(operator.getUserId(), 4770L);
                if (Integer.parseInt(noBillCanGroup) == 2) {
                    throw new RuntimeException("未开牌手牌不可以合为团体");
                }
            }

            for (Long handIdNotExist : handIdNotExists) {
                createBill(operator.getUserId(), handIdNotExist, billMaster.getBatchId(), operator.getEmployeeId(), 10, transferList, "", true);
            }
        }

        createBillAfter(operator.getUserId(), transferList);

        // Only newly created bills were involved, so there is no existing batch to move.
        if (bills.size() == 0) {
            transferCommonService.insertList(transferList, "bill:group");
            return true;
        }

        // Pulls in every other bill already sharing a batch with the listed hands, so an existing
        // group moves into the master batch as a whole instead of being split.
        List<Bill> billsOther = billMapper.findServiceByBatchIds(operator.getUserId(), bills.stream().map(Bill::getBatchId).distinct().collect(Collectors.toList())).stream().filter(item -> !handIdList.contains(item.getHandId())).collect(Collectors.toList());
        bills.addAll(billsOther);

        // Any bill already in the master batch rejects the whole call, including a hand that was
        // only reached through its batch mates.
        List<Bill> billError = bills.stream().filter(item -> item.getBatchId().equals(billMaster.getBatchId())).limit(1).collect(Collectors.toList());
        if (billError.size() == 1) {
            throw new RuntimeException("手牌ID: " + billError.get(0).getHandId() + " 已经在当前批次中");
        }

        // The updated row count must equal the bill count; a shortfall throws, which rolls back
        // the bills created above.
        int res = billMapper.updateBatchIdByIds(billMaster.getBatchId(), now, bills.stream().map(Bill::getId).collect(Collectors.toList()));
        if (res != bills.size()) {
            throw new RuntimeException("操作失败");
        }

        for (Bill bill : bills) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "bill:update");

            // Captured before the batch id is overwritten, so conditionData carries the old batch
            // while data carries the new one.
            transferMap.put("conditionData", JsonUtil.objToStr(bill));

            bill.setBatchId(billMaster.getBatchId());
            bill.setUpdatedAt(now);

            transferMap.put("data", JsonUtil.objToStr(bill));

            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("batch_id", bill.getBatchId());
                put("updated_at", bill.getUpdatedAt());
            }};

            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

            transferList.add(transferMap);
        }


        transferCommonService.insertList(transferList, "bill:group");
        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean leftOut(Operator operator, long handId, int serviceType, String batchId) throws Exception {
        if (handId <= 0) {
            throw new ValidationException("手牌ID不合法[handId]");
        }
        if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new ValidationException("服务方式不合法[serviceType]");
        }

        // When dictionary type 2360 returns "2", the hand must be linked to a normal room before a
        // bill is opened.
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (dictionaryRes.equals("2")) {
            // The remote call reads user and employee ids from AuthContext; they are set only for
            // this call and removed right after.
            AuthContext.setUserId(String.valueOf(operator.getUserId()));
            AuthContext.setEmployeeId("0");
            JsonResult<RoomDto> roomRes = basicClient.roomFindOneNormalByHandId(operator.getUserId(), handId);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!roomRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
            }
            if (roomRes.getData() == null) {
                throw new DataNotExistException("手牌不存在");
            }
        }


        List<Map<String, Object>> transferList = new ArrayList<>();
        Bill billExists = billMapper.findServiceByHandId(operator.getUserId(), handId);
        if (billExists != null) {
            // A current bill must be in status 10 or 20. Status 10 is left untouched and still
            // reports success; status 20 is moved back to 10.
            if (billExists.getStatus() != 10 && billExists.getStatus() != 20) {
                throw new RuntimeException("该手牌下的账单不是服务中的状态,不允许操作");
            }
            if (billExists.getStatus() == 20) {
                updateStatus(billExists, 10, transferList);
                transferCommonService.insertList(transferList, "bill:left_out");
            }
            return true;
        }

        commonService.findHandNumberDtoByHandId(operator.getUserId(), handId, "手牌不存在");

        createBill(operator.getUserId(), handId, batchId, operator.getEmployeeId(), serviceType, transferList, "", true);
        createBillAfter(operator.getUserId(), transferList);

        transferCommonService.insertList(transferList, "bill:left_out");

        return true;
    }


    /**
     * Returns the price for a project on an existing consume record. Clock type and project come
     * from the request; service type comes from the consume record.
     */
    public String getConsumePrice(long userId, BillGetConsumePriceRequest request) {
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(request.getClockType())) {
            throw new ValidationException("钟类型不合法");
        }

        List<Long> employeeIdList;
        try {
            employeeIdList = commonService.arrStrToArrayList(request.getEmployeeIdsList());
        } catch (Exception ex) {
            throw new ValidationException("技师ID不合法");
        }

        Consume consume = consumeMapper.findOneById(userId, request.getConsumeId());
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }

        commonService.findNormalProjectDtoById(userId, request.getProjectId().intValue(), "项目ID不合法");

        // Star level defaults to 0 when no technician is given.
        ProjectPriceRequest projectPriceRequest = ProjectPriceRequest.builder()
                .userId(userId)
                .projectId(request.getProjectId().intValue())
                .clockType(request.getClockType())
                .starLevel(0L)
                .serviceType(consume.getServiceType())
                .build();
        if (employeeIdList.size() > 0) {
            if (employeeIdList.size() != new HashSet<>(employeeIdList).size()) {
                throw new ValidationException("技师ID不允许重复");
            }

            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, employeeIdList, "技师ID不合法");
            // With several technicians, only the first one's star level decides the price.
            projectPriceRequest.setStarLevel(employeeInfoDtoMap.get(employeeIdList.get(0)).getStarLevel());
        }

        // 时间取账单时间
        Bill bill = billMapper.findServiceById(userId, consume.getBillId());
        // The bill's creation time is passed only when a current bill is found; otherwise pricing
        // gets no bill time.
        if (bill != null) {
            projectPriceRequest.setBillCreatedAt(bill.getCreatedAt());
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<ProjectPriceDto> priceRes = basicClient.projectPrice(projectPriceRequest);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!priceRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + priceRes.getMessage());
        }
        return priceRes.getData().getPrice();
    }

    /**
     * Passes only when the resolved hand has no current bill.
     */
    public void padCanCreate(long userId, String number) {
        long handId = padCheckNumber(userId, number);

        String billId = billMapper.findServiceIdByHandId(userId, handId);
        if (billId != null) {
            throw new RuntimeException(number + "对应已存在账单");
        }
    }

    /**
     * Passes only when the resolved hand already has a current bill.
     */
    public void padCanAdd(long userId, String number) {
        long handId = padCheckNumber(userId, number);

        String billId = billMapper.findServiceIdByHandId(userId, handId);
        if (billId == null) {
            throw new RuntimeException(number + "无可添加消费账单");
        }

    }


    /**
     * Resolves number to a hand id. When dictionary type 2360 returns "2", number is a room number
     * and the room's hand is used; otherwise it is a hand number.
     */
    private long padCheckNumber(long userId, String number) {
        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (beginBill.equals("2")) {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("房间号不允许为空");
            }
            RoomInnerDto roomDto = commonService.findNormalRoomDtoByNumber(userId, number, "房间号不合法");
            return roomDto.getHandId();
        } else {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("手牌号不允许为空");
            }

            HandNumberDto handNumberDto = commonService.findHandNumberDtoByNumber(userId, number, "手牌号不存在");
            return handNumberDto.getId();
        }
    }

    public List<BillPadServeDto> padServe(long userId) {
        List<BillPadServeDto> billPadServeDtoList = billMapper.findServiceByUserId(userId)
                .stream().map(item -> modelMapper.map(item, BillPadServeDto.class))
                .collect(Collectors.toList());

        // Returning early avoids lookups with empty id lists.
        if (billPadServeDtoList.size() == 0) {
            return billPadServeDtoList;
        }

        // 从手牌或房间获取对应数据
        List<Long> handIds = billPadServeDtoList.stream()
                .map(BillPadServeDto::getHandId).collect(Collectors.toList());
        // The dictionary value "1" selects hand numbers. Any other value selects rooms keyed by
        // handId.
        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        //如果为1的话证明是手牌
        if(beginBill.equals("1")){
            Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(userId, handIds, "获取手牌数据失败");
            billPadServeDtoList.forEach(item -> item.setNumber(handNumberDtoMap.get(item.getHandId()).getNumber()));
        }else{
            Map<Long, RoomInnerDto> roomDtoMap = commonService.roomFindNormalListByHandIds(userId, handIds, "获取房间数据失败").stream()
                    .collect(Collectors.toMap(RoomInnerDto::getHandId, Function.identity()));
            billPadServeDtoList.forEach(item -> {
                item.setNumber(roomDtoMap.get(item.getHandId()).getNumber());
                item.setRoomName(roomDtoMap.get(item.getHandId()).getName());
            });
        }

        // 获取该账单所有有效服务
        List<ConsumePadServeDto> consumePadServeDtoList = consumeMapper.findNormalListByBillIds(userId, billPadServeDtoList.stream().map(BillPadServeDto::getId).collect(Collectors.toList()))
                .stream().map(item -> modelMapper.map(item, ConsumePadServeDto.class)).collect(Collectors.toList());

        // Bills with no valid services are returned without a consumeList or computed total.
        if (consumePadServeDtoList.size() == 0) {
            return billPadServeDtoList;
        }

        // 获取项目信息和房间信息
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId,
                consumePadServeDtoList.stream().map(ConsumePadServeDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(userId,
                consumePadServeDtoList.stream().map(ConsumePadServeDto::getRoomId).collect(Collectors.toList()), "获取房间数据失败");

        List<WorkDto> workDtos = workMapper.findNormalListByConsumeIds(userId,
                consumePadServeDtoList.stream().map(ConsumePadServeDto::getId).collect(Collectors.toList()))
                .stream().map(item -> modelMapper.map(item, WorkDto.class)).collect(Collectors.toList());
        Map<String, List<WorkDto>> workDtoMap = workDtos.stream().collect(Collectors.groupingBy(WorkDto::getConsumeId));
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId,
                workDtos.stream().map(WorkDto::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

        // 服务输出
        for (ConsumePadServeDto item : consumePadServeDtoList) {
            item.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(item.getClockType(), ""));
            // 服务关联的项目
            if (projectDtoMap.containsKey(item.getProjectId())) {
                item.setProjectName(projectDtoMap.get(item.getProjectId()).getName());
            }
            // 服务关联的房间
            if (roomDtoMap.containsKey(item.getRoomId())) {
                item.setRoomInfo(new HashMap<String, String>() {{
                    put("number", roomDtoMap.get(item.getRoomId()).getNumber());
                    put("name", roomDtoMap.get(item.getRoomId()).getName());
                }});
            }
            // 服务总金额
            String totalMoney = new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity())).setScale(2, RoundingMode.DOWN).toString();
            item.setTotalMoney(totalMoney);
            // 服务的技师
            if (workDtoMap.containsKey(item.getId())) {
                for (WorkDto workDto : workDtoMap.get(item.getId())) {
                    item.getWorkList().add(new HashMap<String, String>() {{
                        put("number", employeeInfoDtoMap.get(workDto.getEmployeeId()).getNumber());
                        put("name", employeeInfoDtoMap.get(workDto.getEmployeeId()).getName());
                        put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(workDto.getClockType(), ""));
                    }});
                }
            }
        }

        // 账单合并
        Map<String, List<ConsumePadServeDto>> consumeMap = consumePadServeDtoList.stream().collect(Collectors.groupingBy(ConsumePadServeDto::getBillId));
        for (BillPadServeDto billPadServeDto: billPadServeDtoList) {
            if (consumeMap.containsKey(billPadServeDto.getId())) {
                billPadServeDto.setConsumeList(consumeMap.get(billPadServeDto.getId()));
                // The bill total sums the already truncated line totals, starting from "0" and
                // truncating after each addition. For example, "37.03" + "10.50" gives "47.53".
                // Bills with no services keep their mapped totalMoney.
                String total = billPadServeDto.getConsumeList().stream()
                        .map(ConsumePadServeDto::getTotalMoney)
                        .reduce("0", (original, item) -> new BigDecimal(original)
                                .add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());
                billPadServeDto.setTotalMoney(total);
            }
        }
        return billPadServeDtoList;
    }

    /**
     * 获取账单服务数据，不含关房数据
     */
    public List<BillServeDto> tvServe(long userId) {
        // This runs the full serve computation and then clears the close-room info for each bill.
        return this.serve(userId).stream()
                .peek(item -> item.setCloseRoomOpenInfo(null))
                .collect(Collectors.toList());
    }

    /**
     * 获取账单服务数据
     */
    public List<BillServeDto> serve(long userId) {
        //账单基本数据
        List<BillServeDto> billServeDtoList = billMapper.findServiceByUserId(userId)
                .stream().map(item -> modelMapper.map(item, BillServeDto.class)).collect(Collectors.toList());
        if (billServeDtoList.size() == 0) {
            return billServeDtoList;
        }

        // 获取服务数据
        List<ConsumeServeDto> consumeServeDtoList = consumeMapper.findNormalListByBillIds(userId, billServeDtoList.stream().map(BillServeDto::getId).collect(Collectors.toList()))
                .stream().map(item -> modelMapper.map(item, ConsumeServeDto.class)).collect(Collectors.toList());
        // Store, star, project, work and sell lookups are done only when at least one service
        // exists.
        if (consumeServeDtoList.size() > 0) {
            // 获取店家信息
            UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(userId, "获取门店数据失败");
            // 获取星级信息
            Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(userId,
                    consumeServeDtoList.stream().map(ConsumeServeDto::getStarLevel).collect(Collectors.toList()), "获取星级数据失败");
            // 获取项目信息
            Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId,
                    consumeServeDtoList.stream().map(ConsumeServeDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
            //日期转换
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            //日期格式为yyyy-MM-dd HH:mm
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            //技师上钟记录
            Map<String, List<WorkDto>> workDtoMap = workMapper.findNormalListByConsumeIds(userId, consumeServeDtoList.stream()
                            .map(ConsumeServeDto::getId).collect(Collectors.toList()))
                    .stream().map(item -> modelMapper.map(item, WorkDto.class))
                    .collect(Collectors.groupingBy(WorkDto::getConsumeId));
            //售卖栏
            List<String> consumeIds = consumeServeDtoList.stream().map(ConsumeServeDto::getId).collect(Collectors.toList());
            // toMap without a merge function throws IllegalStateException if two sell records
            // share a consume id.
            Map<String, Long> sellConsumeMap = sellConsumeMapper.findNormalListByConsumeIds(userId, consumeIds)
                    .stream().collect(Collectors.toMap(SellConsume::getConsumeId, SellConsume::getSellEmployeeId));
            for (ConsumeServeDto consumeServeDto : consumeServeDtoList) {
                // A service without a sell record gets seller id 0.
                consumeServeDto.setSellEmployeeId(sellConsumeMap.getOrDefault(consumeServeDto.getId(), 0L));

                // Every service carries the same store name and address, fetched once per call.
                consumeServeDto.setUserName(userInfoInnerDto.getName());
                consumeServeDto.setUserAddress(userInfoInnerDto.getAddress());
                consumeServeDto.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(consumeServeDto.getClockType(), ""));
                consumeServeDto.setStarLevelString(starLevelMap.getOrDefault(consumeServeDto.getStarLevel(), ""));
                if (projectDtoMap.containsKey(consumeServeDto.getProjectId())) {
                    ProjectDto projectDto = projectDtoMap.get(consumeServeDto.getProjectId());
                    consumeServeDto.setProjectName(projectDto.getName());//项目名称
                    consumeServeDto.setProjectName2(projectDto.getName());//项目名称
                    // A null or empty cover falls back to the placeholder image.
                    if (projectDto.getCover() == null || projectDto.getCover().length() == 0) {
                        consumeServeDto.setProjectCoverUrl(Asset.NO_PIC);
                    } else {
                        consumeServeDto.setProjectCoverUrl(projectDto.getCoverUrl());
                    }
                }
                String serviceBeginString;
                try{
                    // serviceBegin is in seconds, so it is multiplied by 1000 for the
                    // millisecond-based formatter. The formatter uses the JVM default time zone.
                    // Any failure is rethrown with a fixed message, and the cause is dropped.
                    serviceBeginString = sdf.format(consumeServeDto.getServiceBegin()*1000L);
                }catch (Exception e){
                    throw new RuntimeException("起钟时间不合法");
                }
                String serviceBeginDate;
                try{
                    serviceBeginDate = sdf2.format(consumeServeDto.getServiceBegin()*1000L);
                }catch (Exception e){
                    throw new RuntimeException("起钟时间不合法");
                }
                consumeServeDto.setServiceBeginString(serviceBeginString);
                consumeServeDto.setServiceBeginDate(serviceBeginDate);
                // A service with no work records gets an empty list, not null.
                consumeServeDto.setWork(workDtoMap.getOrDefault(consumeServeDto.getId(), new ArrayList<>()));
            }
        }

        //账单表类型
        List<Long> typeIds = billServeDtoList.stream().map(BillServeDto::getTypeId).collect(Collectors.toList());
        if (typeIds.size() > 0) {
            Map<Long, String> typeMap = commonService.dictionaryFindValuesByIds(userId, typeIds, "获取类型数据失败");
            for (BillServeDto billServeDto : billServeDtoList) {
                // Type id 0 is skipped here because the loop below labels such bills "未知". Ids
                // missing from the dictionary leave typeString as mapped.
                if (billServeDto.getTypeId() != 0 && typeMap.containsKey(billServeDto.getTypeId())) {
                    billServeDto.setTypeString(typeMap.get(billServeDto.getTypeId()));
                }
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        List<String> prepayIds = prepayBillMapper.findBillIdsByIds(billServeDtoList.stream().map(BillServeDto::getId).collect(Collectors.toList()));

        //转账栏
        List<String> consumeIds = consumeServeDtoList.stream().map(ConsumeServeDto::getId).collect(Collectors.toList());
        List<BillTransfer> billTransferList = new ArrayList<>();
        // The transfer query is skipped when there are no services, leaving an empty list.
        if(consumeIds.size()>0){
            // Sorting by id ascending matters: the merge function below keeps the later entry, so
            // each service ends up with its highest-id transfer.
            billTransferList = billTransferMapper.findListByReceiveConsumeIds(userId, consumeIds).stream().sorted(Comparator.comparing(BillTransfer::getId)).collect(Collectors.toList());
        }
        if (billTransferList.size() > 0 ) {
            List<String> billSendIds = billTransferList.stream().map(BillTransfer::getTransferBillId).distinct().collect(Collectors.toList());
            List<Bill> billSendList = billMapper.findListByIds(userId, billSendIds);
            // Every distinct sending bill must be found. One missing bill aborts the whole call.
            // The distinct above keeps repeated ids from inflating the expected count.
            if(billSendList.size()!=billSendIds.size()){
                throw new RuntimeException("获取被转移的账单失败");
            }
            Map<String, String> sendBillHandNumberMap = commonService.getHandNumberMapByBillList(userId, billSendList);
            Map<String, Map<String, String>> transferHandNumberMap = billTransferList
                    .stream()
                    .collect(Collectors.toMap(BillTransfer::getConsumeId, item -> {
                        if (sendBillHandNumberMap.containsKey(item.getTransferBillId())) {
                            return new HashMap<String, String>(){{
                                put("handNumber", sendBillHandNumberMap.get(item.getTransferBillId()));
                                put("billId", item.getReceiveBillId());
                            }};
                        }
                        // A sending bill without a hand number entry still yields a map, with an
                        // empty hand number, so the check below never sees a missing billId.
                        return new HashMap<String, String>(){{
                            put("handNumber", "");
                            put("billId", item.getReceiveBillId());
                        }};

                    }, (f1, f2) -> f2));
            for (ConsumeServeDto consumeServeDto : consumeServeDtoList) {
                if (transferHandNumberMap.containsKey(consumeServeDto.getId())) {
                    Map<String, String> handNumberMap = transferHandNumberMap.get(consumeServeDto.getId());
                    // The sending hand number is shown only if the kept transfer's receiving bill
                    // is the bill this service is in now.
                    if (handNumberMap.get("billId").equals(consumeServeDto.getBillId())) {
                        consumeServeDto.setTransferHandNumber(handNumberMap.get("handNumber"));
                    }
                }
            }
        }

        Map<String, List<ConsumeServeDto>> consumeServeDtoMap = consumeServeDtoList.stream().collect(Collectors.groupingBy(ConsumeServeDto::getBillId));
        //关房牌关联数据
        List<String> billIds = billServeDtoList.stream().map(BillServeDto::getId).distinct().collect(Collectors.toList());
        Map<String, List<RoomOpenDto>> roomOpenListMapForClose = roomOpenMapper.findCloseListByBillIds(userId, billIds)
                .stream().map(item -> modelMapper.map(item, RoomOpenDto.class))
                .collect(Collectors.groupingBy(RoomOpenDto::getBillId));

        for (BillServeDto billServeDto : billServeDtoList) {
            if(roomOpenListMapForClose.containsKey(billServeDto.getId())){
                // If one room has several close records, the one with the later close time is
                // kept. On equal times the later element in the list wins.
                billServeDto.setCloseRoomOpenInfo(roomOpenListMapForClose.get(billServeDto.getId()).stream().collect(Collectors.toMap(RoomOpenDto::getRoomId, Function.identity(), (f1, f2) -> f1.getCloseTime() > f2.getCloseTime() ? f1 : f2)));
            }
            //如果账单类型为空
            if(billServeDto.getTypeId() == 0){
                billServeDto.setTypeString("未知");
            }
            String createdAtString;
            try{
                createdAtString = sdf.format(billServeDto.getCreatedAt()*1000L);
            }catch (Exception e){
                throw new RuntimeException("创建时间不合法");
            }
            billServeDto.setCreatedAtString(createdAtString);
            // The flag is only ever set to 1. Non-prepaid bills keep whatever value was mapped.
            if (prepayIds.contains(billServeDto.getId())) billServeDto.setIsPrepay(1);
            // A bill with no services gets an empty consume list, not null.
            billServeDto.setConsume(consumeServeDtoMap.getOrDefault(billServeDto.getId(), new ArrayList<>()));
        }
        return billServeDtoList;
    }

    /**
     * 通过账单id查询账单，状态须为10或20
     */
    public BillDto findOneById(long userId, String id) {
        Bill bill = billMapper.findOneById(userId, id);
        // A missing bill and a bill whose status is not 10 or 20 both return null, so callers
        // cannot tell them apart.
        if (bill == null) {
            return null;
        } else if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            return null;
        }
        return modelMapper.map(bill, BillDto.class);
    }

    /**
     * 通过云端处理付款
     */
    public JsonResult orderPayByCloud(String url, Map<String, Object> params) {
        // The caller's params are passed through transferCommonService before being sent as the
        // JSON body.
        Map<String, Object> httpParams = transferCommonService.getAndHandleParams(params);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> formEntity = new HttpEntity<>(JsonUtil.objToStr(httpParams), headers);
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Both the connect and read timeouts are 20 seconds. A new RestTemplate is built on every
        // call.
        requestFactory.setReadTimeout(20000);
        requestFactory.setConnectTimeout(20000);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // The path is appended directly to the configured transfer.url. With the default error
        // handler, 4xx and 5xx responses throw instead of returning a JsonResult.
        return restTemplate.postForObject(cloudHttpUrl + url, formEntity, JsonResult.class);
    }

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


    /**
     * Collects everything the cloud payment needs into one map. It throws before any map is built
     * unless the order exists, has status 10 and payment status 10, and has linked consumes.
     */
    private Map<String, Object> handleOrderPayDataForCloud(Long userId, BillPayV3Request request) {
        Order order = orderMapper.findOneById(userId, request.getOrderId());
        if (order == null)
            throw new DataNotExistException("订单不存在");
        if (order.getStatus() != 10)
            throw new RuntimeException("该订单不是正常状态,不允许操作");
        if (order.getPaymentStatus() != 10)
            throw new RuntimeException("该订单不是未支付状态,不允许操作");

        String orderId = order.getId();
        Map<String, Object> infoData = new HashMap<>();
        infoData.put("order", order);

        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(userId, orderId);
        // Ids are made distinct so the size check below counts each consume once.
        List<String> consumeIds = orderConsumeList.stream().map(OrderConsume::getConsumeId).distinct().collect(Collectors.toList());
        if (consumeIds.size() == 0)
            throw new RuntimeException("该订单下没有关联的消费数据,不允许操作");
        infoData.put("orderConsumeList", orderConsumeList);

        List<Consume> consumeList = consumeMapper.findListByIdsAndStatusAndPay(userId, 10, 30, consumeIds);
        // Abort when any order consume is missing or is not in status 10 with pay state 30, so the
        // order is never paid for only part of its consumes. Comparing with the de-duplicated id
        // list keeps repeated consume links from causing a false mismatch.
        if (consumeList.size() != consumeIds.size())
            throw new RuntimeException("获取消费单数据失败");
        infoData.put("consumeList", consumeList);

        List<String> consumeLockConsumeIds = consumeLockMapper.findConsumeIdsByConsumeIds(consumeIds);
        // Only consumeId is filled in. These entries mark which consumes have a lock record.
        infoData.put("consumeLockList", consumeLockConsumeIds.stream().map(t -> ConsumeLock.builder().consumeId(t).build()).collect(Collectors.toList()));
        // 查询获取锁台,独立消费的要价单
        List<String> consumePriceConsumeIds = consumePriceMapper.findConsumeIdsByConsumeIds(consumeIds);
        infoData.put("consumePriceList", consumePriceConsumeIds.stream().map(t -> ConsumePrice.builder().consumeId(t).build()).collect(Collectors.toList()));

        // 查询获取订单下的核销赠送数据
        List<OrderFreeConsume> orderFreeConsumeList = orderFreeConsumeMapper.findListByOrderId(userId, orderId);
        infoData.put("orderFreeConsumeList", orderFreeConsumeList);

        // 查询获取订单下员工上下桌数据(只查询正常状态的上下桌数据)
        List<Work> workList = workMapper.findNormalListByConsumeIds(userId, consumeIds);
        infoData.put("workList", workList);

        // 构建需要结账的账单
        List<Bill> billList = billMapper.findListByIds(userId,
                orderBillMapper.findBillIdsByOrderId(userId, orderId));
        infoData.put("billList", billList);

        // 查询限时优惠
        DiscountTag discountTag = null;
        // A discount key is optional. When one is sent, it must still resolve to a tag or the
        // payment is refused.
        if (!StringUtils.isEmpty(request.getFrontDiscountKey())) {
            discountTag = discountTagMapper.findOneByTag(userId, request.getFrontDiscountKey());
            if (discountTag == null) throw new RuntimeException("优惠数据已过期");
        }

        // 预结账来的消费单
        List<String> prepayConsumeIds=orderConsumeList.stream().filter(item->item.getIsPrepay()==10).map(OrderConsume::getConsumeId).collect(Collectors.toList());
        // 获取订单最后的消费单(非预结账来的消费单)
        List<Consume> outConsumeList = consumeList.stream().filter(consume -> !prepayConsumeIds.contains(consume.getId())).collect(Collectors.toList());
        // 非预结账消费单所属的账单
        List<String> outBillIds = consumeList.stream().filter(consume -> !prepayConsumeIds.contains(consume.getId())).map(Consume::getBillId).distinct().collect(Collectors.toList());
        // Skip both lookups when there are no non-prepay consumes, so no query runs with an empty
        // id list.
        if (outBillIds.size() > 0) {
            List<String> prepayBillIds = prepayBillMapper.findBillIdsByIds(outBillIds);
            if (prepayBillIds.size() > 0) {
                // For bills that appear in the prepay bill table, add every normal consume on
                // them, including ones not linked to this order.
                outConsumeList.addAll(consumeMapper.findNormalListByBillIds(userId, prepayBillIds));
            }
        }
        // The prepay-bill query can return consumes already in the list, so this keeps one entry
        // per consume id.
        outConsumeList = outConsumeList.stream().filter(CommonService.distinctByKey(Consume::getId)).collect(Collectors.toList());
        infoData.put("outConsumeList", outConsumeList);

        // 整理需要校验下机时间的员工范围
        Set<Long> employeeIdsForDateConfirm = workList.stream().map(Work::getEmployeeId).collect(Collectors.toSet());
        if (outConsumeList.size() > 0) {
            // 查询获取订单下员工上下桌数据(只查询正常状态的上下桌数据)
            List<Work> outConsumeWorkList = workMapper.findNormalListByConsumeIds(userId,
                    outConsumeList.stream().map(Consume::getId).distinct().collect(Collectors.toList()));
            employeeIdsForDateConfirm.addAll(outConsumeWorkList.stream().map(Work::getEmployeeId).collect(Collectors.toSet()));
        }
        infoData.put("employeeIdsForDateConfirm", employeeIdsForDateConfirm);


        // Unlike outConsumeList, this covers the bills of all order consumes, prepay ones
        // included.
        List<Consume> billAllConsumeList = consumeMapper.findNormalListByBillIds(userId, consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList()));
        infoData.put("billAllConsumeList", billAllConsumeList);

        infoData.put("surcharge", request.getSurcharge());
        infoData.put("smallChange", request.getSmallChange());
        infoData.put("remark", request.getRemark());

        infoData.put("cardId", request.getCardId());

        // The request's percentage is stored under the prevOrderPercentage key.
        infoData.put("prevOrderPercentage", request.getPercentage());
        infoData.put("discountAmount", request.getDiscountAmount());

        infoData.put("payTypeList", request.getPayTypeList());

        infoData.put("frontDiscountKey", request.getFrontDiscountKey());
        infoData.put("discountTag", discountTag);
        return infoData;
    }

    /*
     *  扫码支付 - 同步调用接口层，直接返回支付的最终结果
     * */
    public String codePayForOrder(Operator operator, OrderCodePayRequest request) {
        long userId = operator.getUserId();
        // 判断订单是否已结账或者作废
        Order order = orderMapper.findOneById(userId, request.getOrderId());
        if (order == null)
            throw new DataNotExistException("订单不存在");
        if (order.getStatus() != 10)
            throw new RuntimeException("该订单不是正常状态,不允许操作");
        if (order.getPaymentStatus() != 10)
            throw new RuntimeException("该订单不是未支付状态,不允许操作");
        // 查询订单并增加到封装内
        Map<String, Object> data = JsonUtil.strToObj(JsonUtil.objToStr(request), Map.class);
        // The request goes through JSON into a map so the loaded order can be added beside its
        // fields.
        data.put("order", order);

        HashMap<String, Object> infoData = new HashMap<>();
        // The whole payload is sent as one JSON string under "data".
        infoData.put("data", JsonUtil.objToStr(data));
        infoData.put("employeeId", operator.getEmployeeId());


        JsonResult result;
        String url = "/transfer/pay/code-pay";
        try {
            // Any failure becomes a RuntimeException carrying only the original message, so the
            // cause's type is lost to callers.
            result = orderPayByCloud(url, infoData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        // A null result is treated as a failed payment and the message names the endpoint.
        if (result == null) {
            throw new RuntimeException("移动支付失败:" + url);
        } else {
            if (result.isSuccess()) {
                // Success data is expected to be a String. Any other type fails on this cast.
                return (String) result.getData();
            } else {
                // The remote error code and message are passed through unchanged.
                throw new BusinessException(result.getCode(), result.getMessage());
            }
        }
    }
}
