package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.BusinessException;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillPayV3Request;
import cn.ku52.taishan.finance.dto.OrderCodePayRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeLockMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ConsumePriceMapper;
import cn.ku52.taishan.finance.mapper.DiscountTagMapper;
import cn.ku52.taishan.finance.mapper.OrderBillMapper;
import cn.ku52.taishan.finance.mapper.OrderConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderFreeConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ConsumeLock;
import cn.ku52.taishan.finance.model.ConsumePrice;
import cn.ku52.taishan.finance.model.DiscountTag;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.OrderFreeConsume;
import cn.ku52.taishan.finance.model.Work;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillService {

    @Resource
    ConsumeLockMapper consumeLockMapper;
    @Resource
    ConsumePriceMapper consumePriceMapper;
    @Resource
    BillMapper billMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    PrepayBillMapper prepayBillMapper;
    @Resource
    OrderConsumeMapper orderConsumeMapper;
    @Resource
    OrderFreeConsumeMapper orderFreeConsumeMapper;
    @Resource
    OrderMapper orderMapper;
    @Autowired
    OrderBillMapper orderBillMapper;
    @Resource
    DiscountTagMapper discountTagMapper;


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
