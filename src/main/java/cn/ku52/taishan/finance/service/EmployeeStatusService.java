/*
 * Moves employees between free and busy through the schedule module client. toFree drops invalid
 * and repeated ids, fetches their statuses, and frees only those whose operationStatus is 20 and
 * who have no unfinished consume. It then appends the transfer records returned by schedule to the
 * caller's list. updateStatusToBusy fills AuthContext with the user and employee id "0" around the
 * busy call and appends the single returned record. Both throw when a schedule response reports
 * failure.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 技师状态服务
 */
@Service
public class EmployeeStatusService {

    @Autowired
    ScheduleClient scheduleClient;
    @Resource
    ConsumeMapper consumeMapper;

    /**
     * 修改状态为空闲
     */
    public void toFree(long userId, List<Long> employeeIdList, List<Map<String, Object>> transferList) {

        // A null or empty list returns early without any remote call.
        if (employeeIdList == null || employeeIdList.size() == 0) {
            return;
        }

        // 过滤无效和重复的id
        employeeIdList = employeeIdList.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        // If every id was zero or negative, nothing remains to query.
        if (employeeIdList.size() == 0) {
            return;
        }

        JsonResult<List<EmployeeStatusDto>> jsonResult = scheduleClient.employeeStatusFindListByEmployeeIds(userId, employeeIdList);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + jsonResult.getMessage());
        }

        // Only employees whose operation status is 20 are candidates; any other status is left as
        // it is.
        List<EmployeeStatusDto> employeeStatusDtoList = jsonResult.getData().stream().filter(item -> item.getOperationStatus() == 20).collect(Collectors.toList());
        if (employeeStatusDtoList.size() == 0) {
            return;
        }

        for (EmployeeStatusDto employeeStatusDto : employeeStatusDtoList) {
            // An employee still tied to an unfinished consume stays in their current state. The
            // lookup uses the user id carried by the status dto, not the parameter.
            String consumeIdNotFinish = consumeMapper.findNotFinishIdByEmployeeId(employeeStatusDto.getUserId(), employeeStatusDto.getEmployeeId());
            if (consumeIdNotFinish != null) {
                continue;
            }

            JsonResult<List<Map<String, Object>>> scheduleRes = scheduleClient.employeeStatusUpdateFreeByEmployeeId(userId, employeeStatusDto.getEmployeeId());
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }

            // Entries are appended per employee, so a failure on a later employee leaves earlier
            // employees already freed and their entries already in the list.
            transferList.addAll(scheduleRes.getData());
        }
    }

    /**
     * 更新技师服务状态为忙碌
     */
    public void updateStatusToBusy(long userId, int serviceTime, long employeeId, List<Map<String, Object>> transferList) {

        // A serviceTime of 0 skips the busy update entirely.
        if (serviceTime == 0) {
            return;
        }

        // The user id and employee id "0" are placed in AuthContext only for the duration of the
        // busy call and removed before its result is inspected.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");

        JsonResult<Map<String, Object>> scheduleRes = scheduleClient.employeeStatusUpdateBusy(userId, employeeId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!scheduleRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
        }

        // An empty or null data map means there is nothing to record.
        if (scheduleRes.getData() == null || scheduleRes.getData().size() <= 0) {
            return;
        }

        transferList.add(scheduleRes.getData());
    }
}
