/*
 * Rebuilds the pending timeout add-on records for one bill's consumes. It first deletes every
 * record already linked to those consumes. Then, only when the bill status is 10 or 20, it creates
 * at most one new record per employee. Each new record points at that employee's latest-ending
 * consume and times out after that end plus the smallest overtime minutes among the employee's
 * projects. Each deletion and insertion is also appended, in the order made, to the caller's
 * transferList as a map with userId, type, data, modifyData and conditionData.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.TimeoutAddConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.TimeoutAddConsume;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeoutAddConsumeService {
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    BillMapper billMapper;
    @Resource
    TimeoutAddConsumeMapper timeoutAddConsumeMapper;
    @Resource
    WorkMapper workMapper;
    @Autowired
    CommonService commonService;

    /**
     * Throws if the bill is missing, or if a delete or insert affects a row count other than
     * expected; transferList is appended to, so it must be non-null and modifiable.
     */
    public void createByBillId(long userId, String billId, List<Map<String, Object>> transferList) {
        Bill bill = billMapper.findOneById(userId, billId);
        if (bill == null) {
            throw new RuntimeException("账单不存在 ID: " + billId);
        }
        List<Consume> consumeList = consumeMapper.findListByBillId(userId, billId);
        if (consumeList.size() == 0) {
            return;
        }
        // 删除
        List<TimeoutAddConsume> timeoutAddConsumeList = timeoutAddConsumeMapper.findListByConsumeIds(
                userId,
                consumeList.stream().map(Consume::getId).distinct().collect(Collectors.toList())
        );
        // Deletion runs before the status check, so a bill no longer in status 10 or 20 still
        // loses its old records and gets no new ones.
        if (timeoutAddConsumeList.size() > 0) {
            int res = timeoutAddConsumeMapper.deleteByIds(
                    userId,
                    timeoutAddConsumeList.stream().map(TimeoutAddConsume::getId).collect(Collectors.toList())
            );
            // A mismatched row count aborts before any delete event is appended.
            if (res != timeoutAddConsumeList.size()) {
                throw new RuntimeException("pre_timeout_add_consume 数据删除失败");
            }
            for (TimeoutAddConsume timeoutAddConsume: timeoutAddConsumeList) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", timeoutAddConsume.getUserId());
                transferMap.put("type", "timeout_add_consume:delete");
                transferMap.put("conditionData", JsonUtil.objToStr(timeoutAddConsume));
                transferMap.put("data", "");
                transferMap.put("modifyData", "");
                transferList.add(transferMap);
            }
        }
        // 只有状态为 10、20 的账单才需要生成超时加钟
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            return;
        }
        // 消费没有结束时间
        List<Consume> consumeListUpdate = consumeList.stream().filter(item -> item.getStatus() == 10 && item.getServiceEnd() == 0 && item.getServiceTime() > 0).collect(Collectors.toList());
        if (consumeListUpdate.size() == 0) {
            return;
        }
        // 获取项目数据
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoListByIds(
                userId,
                consumeListUpdate.stream().map(Consume::getProjectId).collect(Collectors.toList()),
                "获取项目数据失败"
        ).stream().filter(
                item -> item.getOvertimeAddMinute() >= 0
        ).collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
        // Projects with a negative overtimeAddMinute were dropped above, so their consumes are
        // filtered out next; an empty map means nothing qualifies.
        if (projectDtoMap.size() == 0) {
            return;
        }
        // 检查消费存在项目
        List<Consume> consumes = consumeListUpdate.stream().filter(item -> projectDtoMap.containsKey(item.getProjectId())).collect(Collectors.toList());
        if (consumes.size() == 0) {
            return;
        }
        // 员工在服务中只能有一条,不能多条,这里查出消费对应的员工
        Map<String, List<Work>> workMap = workMapper.findNormalListByConsumeIds(userId, consumes.stream().map(Consume::getId).collect(Collectors.toList())).stream().collect(Collectors.groupingBy(Work::getConsumeId));
        Map<Long, Consume> consumeCreateMap = new HashMap<>();
        Map<Long, Integer> projectCreateMap = new HashMap<>();
        for (Consume consume : consumes) {
            List<Work> works = workMap.get(consume.getId());
            // Consumes with no normal work, or with more than one, are skipped, so each handled
            // consume maps to exactly one employee.
            if (works == null || works.size() != 1) {
                continue;
            }
            Work work = works.get(0);
            // The end is serviceBegin plus serviceTime minutes per unit times quantity, in
            // seconds, with any fraction rounded up; e.g. 30 minutes, quantity 2 and begin 1000
            // give 1000 + 3600 = 4600.
            long serviceEnd = new BigDecimal(consume.getServiceTime())
                    .multiply(new BigDecimal(60))
                    .multiply(new BigDecimal(consume.getQuantity()))
                    .add(new BigDecimal(consume.getServiceBegin()))
                    .setScale(0, RoundingMode.CEILING)
                    .longValue();
            // Set only on the in-memory consume so the comparison and timeoutAt below can read it;
            // this method never writes it back.
            consume.setServiceEnd(serviceEnd);
            // 记录项目最短时间
            if (!(projectCreateMap.containsKey(work.getEmployeeId()))
                    || projectDtoMap.get(work.getProjectId()).getOvertimeAddMinute() < projectCreateMap.get(work.getEmployeeId())) {
                projectCreateMap.put(work.getEmployeeId(), projectDtoMap.get(work.getProjectId()).getOvertimeAddMinute());
            }
            // 记录最久时间
            if (consumeCreateMap.containsKey(work.getEmployeeId()) && (serviceEnd <= consumeCreateMap.get(work.getEmployeeId()).getServiceEnd())) {
                continue;
            }
            consumeCreateMap.put(work.getEmployeeId(), consume);
        }
        if (consumeCreateMap.size() == 0) {
            return;
        }
        List<TimeoutAddConsume> timeoutAddConsumes = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        for (Map.Entry<Long, Consume> map : consumeCreateMap.entrySet()) {
            TimeoutAddConsume timeoutAddConsume = TimeoutAddConsume.builder()
                    .userId(userId)
                    .consumeId(map.getValue().getId())
                    .timeoutAt(projectCreateMap.get(map.getKey())*60+map.getValue().getServiceEnd())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            timeoutAddConsumes.add(timeoutAddConsume);
        }
        int timeoutAddConsumeRes = timeoutAddConsumeMapper.insertList(timeoutAddConsumes);
        if (timeoutAddConsumeRes != timeoutAddConsumes.size()) {
            throw new RuntimeException("操作失败");
        }
        // Create events carry the record in data and modifyData with an empty conditionData, the
        // reverse of the delete events above.
        for (TimeoutAddConsume timeoutAddConsume: timeoutAddConsumes) {
            transferList.add(new HashMap<String, Object>(){{
                put("userId", userId);
                put("type", "timeout_add_consume:create");
                put("data", JsonUtil.objToStr(timeoutAddConsume));
                put("modifyData", JsonUtil.objToStr(timeoutAddConsume));
                put("conditionData", "");
            }});
        }
    }
}
