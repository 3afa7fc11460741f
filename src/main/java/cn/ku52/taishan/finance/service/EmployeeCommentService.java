/*
 * Saves one score per employee for an order and reports each new comment as a change entry, all
 * inside one transaction. create validates in a fixed order: non-empty arguments, a parseable JSON
 * list, an existing order, no earlier comment, and a non-empty set of commentable employees from
 * OrderService. It then checks every item against that set before loading employee info. Finally
 * it inserts all comments in one batch and passes the entries to transferCommonService.insertList.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.common.exception.BusinessException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.EmployeeCommentMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.model.EmployeeComment;
import cn.ku52.taishan.finance.model.Order;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmployeeCommentService {

    @Resource
    OrderMapper orderMapper;
    @Resource
    EmployeeCommentMapper employeeCommentMapper;
    @Resource
    OrderService orderService;
    @Resource
    CommonService commonService;
    @Resource
    TransferCommonService transferCommonService;

    /**
     * 创建数据
     *
     * @param userId
     * @param orderId
     * @param commentParam
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean create(long userId, String orderId, String commentParam) {
        if (orderId == null || "".equals(orderId)) {
            throw new RuntimeException("请传入订单");
        }
        if (commentParam == null || "".equals(commentParam)) {
            throw new RuntimeException("请传入评论数据");
        }
        List<Map<String, Object>> tempList = new ArrayList<>();
        try {
            // commentParam must be a JSON array of objects; any parse failure becomes the single
            // format error.
            tempList = JsonUtil.strToObj(commentParam, List.class);
        } catch (Exception exception) {
            throw new RuntimeException("评论数据格式有误");
        }
        if (tempList.size() == 0) {
            throw new RuntimeException("请传入评论数据");
        }
        Order order = orderMapper.findOneById(userId, orderId);
        if (order == null) {
            throw new RuntimeException("订单不存在");
        }
        // Any existing comment on the order blocks a second submission, whichever employees it
        // covered.
        Long havId = employeeCommentMapper.findOneByOrderId(userId, orderId);
        if (havId != null) {
            throw new RuntimeException("订单已经评论过，不可重复评论");
        }
        Set<Long> employeeIds = orderService.employeeIdsForOrderComment(userId, orderId);
        if (employeeIds.size() == 0) {
            throw new RuntimeException("订单没有可评论的技师");
        }
        Set<Long> haveIds = new HashSet<>();
        List<Integer> scoreList = EmployeeComment.scoreList();
        for (int i = 0; i < tempList.size(); i++) {
            Map<String, Object> item = tempList.get(i);
            if (!item.containsKey("employee_id")) {
                throw new RuntimeException("评论参数丢失");
            }
            if (!item.containsKey("score")) {
                throw new RuntimeException("评论参数丢失");
            }
            // Both values are cast to String before parsing, so employee_id and score must arrive
            // as JSON strings such as "12", not as numbers.
            long em = Long.parseLong((String) item.get("employee_id"));
            int score = Integer.parseInt((String) item.get("score"));
            // The score must appear in EmployeeComment.scoreList(), and the employee must be
            // commentable on this order.
            if (!scoreList.contains(score)) {
                throw new RuntimeException("评论数据有误");
            }
            if (!employeeIds.contains(em)) {
                throw new BusinessException("employee defect", "评论数据不在订单可评论的技师中");
            }
            haveIds.add(em);
        }
        // A duplicate employee shrinks the set. For example, two items for employee 3 give haveIds
        // size 1 against 2 items, which fails here.
        if (haveIds.size() != tempList.size()) {
            throw new RuntimeException("一个技师只能评论一次");
        }
        // Together with the duplicate check, this requires exactly one item per commentable
        // employee. With commentable employees {3,4}, items for 3 alone fail here.
        if (haveIds.size() != employeeIds.size()) {
            throw new BusinessException("employee not match", "评论技师数据有误");
        }
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, haveIds.stream().collect(Collectors.toList()), "员工数据获取失败");
        long now = Instant.now().getEpochSecond();
        List<EmployeeComment> createList = new ArrayList<>();
        // The second pass re-parses the items already validated above and copies each employee's
        // current starLevel onto the comment.
        for (int i = 0; i < tempList.size(); i++) {
            long em = Long.parseLong((String) tempList.get(i).get("employee_id"));
            int score = Integer.parseInt((String) tempList.get(i).get("score"));
            if (!employeeInfoDtoMap.containsKey(em)) {
                throw new RuntimeException("技师数据不存在");
            }
            EmployeeComment temp = EmployeeComment
                    .builder()
                    .orderId(orderId)
                    .userId(userId)
                    .employeeId(em)
                    .score(score)
                    .starLevel(employeeInfoDtoMap.get(em).getStarLevel())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            createList.add(temp);
        }
        // All rows go in one insert, and the change entries are then built from the same objects.
        employeeCommentMapper.insertList(createList);
        List<Map<String, Object>> dateList = new ArrayList<>();
        for (int i = 0; i < createList.size(); i++) {
            EmployeeComment item = createList.get(i);
            dateList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "employee_comment:create");
                put("data", JsonUtil.objToStr(item));
                put("modifyData", JsonUtil.objToStr(item));
                put("conditionData", "");
            }});
        }
        transferCommonService.insertList(dateList, "employee_comment:create");
        return true;
    }
}
