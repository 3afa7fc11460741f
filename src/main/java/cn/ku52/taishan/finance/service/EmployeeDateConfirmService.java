/*
 * Cancels employees' date-confirmation records for a given date and logs each change into the
 * caller's list. cancel collects the distinct employees from the work rows returned for the given
 * consumes and picks the date from a dictionary setting. It then hands off to cancelByEmployeeIds,
 * which sets the matching records to status 20 in one batch update.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.EmployeeDateConfirmMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.EmployeeDateConfirm;
import cn.ku52.taishan.finance.model.Work;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmployeeDateConfirmService {

    @Autowired
    CommonService commonService;

    @Resource
    WorkMapper workMapper;

    @Resource
    EmployeeDateConfirmMapper employeeDateConfirmMapper;

    /**
     * 取消员工日工资确认
     *
     * @param userId
     * @param date
     * @param employeeIds
     * @param tempList
     */
    public void cancelByEmployeeIds(long userId, String date, List<Long> employeeIds, List<Map<String, Object>> tempList) {
        // Null or empty input returns without touching tempList or the database.
        if (employeeIds == null || employeeIds.size() == 0) {
            return;
        }
        // 员工是否申请日工资
        List<EmployeeDateConfirm> employeeDateConfirmList = employeeDateConfirmMapper.findIdsByEmployeeIds(userId, employeeIds, date)
                .stream()
                .filter(item -> item.getStatus() != 20)
                .collect(Collectors.toList());
        // Records already at status 20 are filtered out above, so repeating a cancel for the same
        // date adds no entries.
        if (employeeDateConfirmList.size() == 0) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        // 取消状态
        for (EmployeeDateConfirm item : employeeDateConfirmList) {
            Map<String, Object> transferMap = new HashMap<>();
            Map<String, Object> modifyData = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "employee_date_confirm:update");
            transferMap.put("conditionData", JsonUtil.objToStr(item));
            item.setStatus(20);
            item.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(item));
            modifyData = new HashMap<String, Object>() {{
                put("status", item.getStatus());
                put("updated_at", item.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            tempList.add(transferMap);
        }
        int res = employeeDateConfirmMapper.updateStatusByIds(userId
                , 20
                , now, employeeDateConfirmList
                        .stream()
                        .map(EmployeeDateConfirm::getId)
                        .collect(Collectors.toList()));
        // The update must touch every filtered record. For example, with three records of which
        // one is already at 20, two ids are sent and res must be 2.
        if (res != employeeDateConfirmList.size()) {
            throw new RuntimeException("操作失败");
        }
    }

    /**
     * 取消
     *
     * @param userId
     * @param consumeList
     * @param tempList
     */
    public void cancel(long userId, List<Consume> consumeList, List<Map<String, Object>> tempList) {
        // Null or empty consume lists return at once.
        if (consumeList == null || consumeList.size() == 0) {
            return;
        }
        // 员工列表
        List<Long> employeeList = workMapper.findNormalListByConsumeIds(userId
                , consumeList
                        .stream()
                        .map(Consume::getId)
                        .distinct()
                        .collect(Collectors.toList()))
                .stream().map(Work::getEmployeeId)
                .distinct()
                .collect(Collectors.toList());
        // With no employees there is nothing to cancel, so the dictionary lookup is skipped.
        if (employeeList.size() == 0) {
            return;
        }
        // 1.账期 2.经营期
        String dictionary = commonService.dictionaryFindByTypeId(userId, 3770L);
        String date;
        // The dictionary value must parse as an integer, or a NumberFormatException is thrown. A
        // value of 1 selects getFinanceDate, and any other number selects getBusinessDate.
        if (Integer.parseInt(dictionary) == 1) {
            date = commonService.getFinanceDate(userId);
        } else {
            date = commonService.getBusinessDate(userId);
        }
        // 取消申请
        cancelByEmployeeIds(userId, date, employeeList, tempList);
    }
}
