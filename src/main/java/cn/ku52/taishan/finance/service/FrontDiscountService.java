/*
 * Issues short-lived discount keys for unpaid orders. check first verifies an authorizing
 * employee's password against a salted MD5 hash, while checkLogin goes straight to
 * checkLoginInner. checkLoginInner validates the amount and percentage, the order's state and the
 * limits from the basic module or fixed defaults. setDiscountTag then stores the discount as JSON
 * valid for 1800 seconds and returns its key. getDiscountTag reads the key back as a map, empty
 * when missing, expired or unreadable, and deleteDiscount removes it. Writes append transfer
 * records that the public entry points pass to transferCommonService.insertList inside a
 * transaction rolled back on any Exception.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.FrontDiscountDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.common.util.MD5Util;
import cn.ku52.taishan.finance.dto.FrontDiscountCheckRequest;
import cn.ku52.taishan.finance.mapper.DiscountTagMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.model.DiscountTag;
import cn.ku52.taishan.finance.model.Order;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 前台优惠服务
 */
@Service
public class FrontDiscountService {

    @Resource
    DiscountTagMapper discountTagMapper;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    BasicClient basicClient;
    @Autowired
    CommonService commonService;
    @Resource
    OrderMapper orderMapper;

    /**
     * 验证授权
     */
    @Transactional(rollbackFor = Exception.class)
    public String check(Operator operator, FrontDiscountCheckRequest request) {
        EmployeeInnerDto employeeDto = commonService.findEmployeeDtoById(operator.getUserId(), request.getEmployeeId().intValue(), "授权员工不存在");

        // The authorizing employee must have type 10 and status 10.
        if (employeeDto.getType() != 10) {
            throw new RuntimeException("授权员工不是普通员工,不允许操作");
        }
        if (employeeDto.getStatus() != 10) {
            throw new RuntimeException("授权员工不是正常状态,不允许操作");
        }
        // The stored hash is compared with md5Hex(pwd + salt); MessageDigest.isEqual compares the
        // byte arrays in time not tied to where they first differ.
        if (!MessageDigest.isEqual(employeeDto.getPasswordHash().getBytes(StandardCharsets.UTF_8),
                MD5Util.md5Hex(request.getPwd() + employeeDto.getPasswordSalt()).getBytes(StandardCharsets.UTF_8))) {
            throw new RuntimeException("账号密码不匹配");
        }

        // The operator now carries the authorizer's id, so the limit lookup and the stored
        // employee_id refer to the authorizer.
        operator.setEmployeeId(request.getEmployeeId().intValue());

        List<Map<String, Object>> transferList = new ArrayList<>();
        String key = checkLoginInner(operator, request.getMoney(), request.getPercentage(), request.getOrderId(), transferList);
        // Transfer records are flushed only after the key is stored; an exception before this
        // point rolls back the inserted tag.
        transferCommonService.insertList(transferList, "front_discount:check");
        return key;
    }

    /**
     * 验证登录
     */
    @Transactional(rollbackFor = Exception.class)
    public String checkLogin(Operator operator, String money, int percentage, String orderId) {
        List<Map<String, Object>> transferList = new ArrayList<>();
        String key = checkLoginInner(operator, money, percentage, orderId, transferList);
        transferCommonService.insertList(transferList, "front_discount:check_login");
        return key;
    }

    /**
     * 验证登录
     */
    private String checkLoginInner(Operator operator, String money, int percentage, String orderId, List<Map<String, Object>> transferList) {
        // verifyPrice must pass before money is parsed as a double by the checks below.
        commonService.verifyPrice(money, "优惠金额不合法");
        if (Double.parseDouble(money) < 0) {
            throw new ValidationException("优惠金额必须大于0");
        }
        // percentage must be 1 to 100.
        if (!(percentage > 0 && percentage <= 100)) {
            throw new ValidationException("优惠比例只能是0到100之间的整数");
        }
        // money 0 together with percentage 100 is the one pair rejected as carrying no discount.
        if (Double.parseDouble(money) == 0 && percentage == 100) {
            throw new ValidationException("请填写优惠信息");
        }

        Order order = orderMapper.findOneById(operator.getUserId(), orderId);
        if (order == null) {
            throw new DataNotExistException("订单不存在");
        }
        // The order must have status 10 and payment status 10 before a discount can be attached.
        if (order.getStatus() != 10) {
            throw new RuntimeException("该订单状态不合法,不允许操作");
        }
        if (order.getPaymentStatus() != 10) {
            throw new RuntimeException("该订单不是未支付状态,不允许操作");
        }
        // Limits are looked up by the employee id on the operator, which check replaced with the
        // authorizer's.
        JsonResult<FrontDiscountDto> basicDiscountRes = basicClient.frontDiscountFindOneByEmployeeId(operator.getEmployeeId());
        if (!basicDiscountRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicDiscountRes.getMessage());
        }

        Map<String, Object> map = new HashMap<>();
        map.put("employee_id", operator.getEmployeeId());
        map.put("order_id", orderId);
        // Without a configured limit, fixed defaults apply. For example, percentage 5 is rejected
        // for being under 10, and money 12000 is rejected for exceeding 10000.
        if (basicDiscountRes.getData() == null) {
            if (percentage < 10) {
                throw new RuntimeException("优惠比例不允许小于10");
            }
            if (Double.parseDouble(money) > 10000) {
                throw new ValidationException("优惠金额不允许大于10000");
            }
            map.put("money", money);
            map.put("percentage", percentage);
        } else {
            // money 0 always passes; otherwise it may not exceed the configured amount.
            if (Double.parseDouble(money) > 0 && Double.parseDouble(money) > Double.parseDouble(basicDiscountRes.getData().getMoney())) {
                throw new ValidationException("优惠金额不允许大于配置的最大优惠金额: " + basicDiscountRes.getData().getMoney());
            }
            // A percentage under 100 may not go below the configured one. With a configured 80, a
            // request of 70 is rejected and 85 passes.
            if (percentage < 100 && percentage < basicDiscountRes.getData().getPercentage()) {
                throw new RuntimeException("优惠比例不允许小于配置的最大优惠比例: " + basicDiscountRes.getData().getPercentage());
            }
            map.put("money", money);
            map.put("percentage", percentage);
        }

        return setDiscountTag(operator.getUserId(), map, transferList);
    }

    /**
     * 设置优惠缓存
     */
    public String setDiscountTag(long userId,final Map<String, Object> params, List<Map<String, Object>> transferList) {
        // An empty payload is refused so that a stored tag always has content.
        if (params == null || params.size() == 0) {
            throw new RuntimeException("缓存数据不允许为空");
        }

        String key;
        try {
            // Any failure while generating the key is rethrown as a generic error.
            key = commonService.getUniqueId(userId);
        } catch (Exception e) {
            throw new RuntimeException("生成key失败");
        }
        long now = Instant.now().getEpochSecond();
        // Tags expire after 1800 seconds; created at 1000, validEnd is 2800.
        final int validTime = 1800;
        final DiscountTag discountTag = DiscountTag.builder().userId(userId).tag(key).content(JsonUtil.objToStr(params)).createdAt(now).updatedAt(now).validEnd(now + validTime).build();
        int res = discountTagMapper.insert(discountTag);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        // The create record holds the whole tag as data and modifyData, with empty conditionData.
        transferList.add(new HashMap<String, Object>() {{
            put("userId", userId);
            put("type", "discount_tag:create");
            put("data", JsonUtil.objToStr(discountTag));
            put("modifyData", JsonUtil.objToStr(discountTag));
            put("conditionData", "");
        }});

        return key;
    }

    /**
     * 删除优惠
     */
    public void deleteDiscount(long userId,String key,List<Map<String, Object>> transferList) {
        // An unknown key is a silent no-op and adds no transfer entry.
        DiscountTag discountTag = discountTagMapper.findOneByTag(userId, key);
        if (discountTag == null) {
            return;
        }

        int res = discountTagMapper.deleteByTag(userId, key);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "discount_tag:delete");
        // For a delete, only conditionData carries the removed row; data and modifyData stay
        // empty.
        transferMap.put("conditionData", JsonUtil.objToStr(discountTag));
        transferMap.put("modifyData", "");
        transferMap.put("data", "");
        transferList.add(transferMap);
    }

    /**
     * 获取优惠
     */
    public Map<String, Object> getDiscountTag(long userId, String key) {
        // An empty key, an unknown key, an expired tag or unparsable content all yield an empty
        // map, so callers cannot tell these cases apart.
        if (StringUtils.isEmpty(key)) {
            return new HashMap<>();
        }

        DiscountTag discountTag = discountTagMapper.findOneByTag(userId, key);
        if (discountTag == null) {
            return new HashMap<>();
        }
        // A tag counts as expired only when validEnd is strictly before now, so validEnd equal to
        // now still returns the discount.
        if (discountTag.getValidEnd() < Instant.now().getEpochSecond()) {
            return new HashMap<>();
        }

        try {
            return JsonUtil.strToObj(discountTag.getContent(), HashMap.class);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }
}
