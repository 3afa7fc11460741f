/*
 * Answers device requests about one room: deviceLedStatus turns the room's pending calls, bills,
 * appointments, occupancy and room flags into one integer code, and serviceEndV2ForDevice builds
 * the end-of-service announcement for the room's staff. serviceEndV2ForDevice relies on
 * checkAndGetForEmployeeEndServiceByRoom to pick remind records whose end time has crossed a
 * configured threshold since their last remind time, grouped by minutes left. After announcing, it
 * moves those remind times to now, which stops the same threshold from matching again, and queues
 * the changes as transfer records.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.EmployeeEndServiceDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.CallServeMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.EmployeeRemindMapper;
import cn.ku52.taishan.finance.mapper.RoomOccupyMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.EmployeeRemind;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InitService {

    @Resource
    BillMapper billMapper;
    @Resource
    RoomOccupyMapper roomOccupyMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    CallServeMapper callServeMapper;
    @Resource
    ScheduleClient scheduleClient;
    @Resource
    CommonService commonService;
    @Resource
    EmployeeRemindMapper employeeRemindMapper;
    @Resource
    TransferCommonService transferCommonService;

    /**
     * Checks run in a fixed order and the first match decides the code. A pending call-serve
     * record gives 11. With bills, a room with appointments gives 10 only when a normal work
     * record exists for those bills' consumes, else 20; a room without appointments gives 10.
     * Without bills, appointments give 20, then an occupy record 30, isBooking 20 gives 40,
     * workStatus 30 gives 50, workStatus 20 gives 60, and anything else 70.
     */
    public int deviceLedStatus(long userId, long roomId) {
        Long callServeId = callServeMapper.findPendingOneByRoomId(userId, roomId);
        if (callServeId != null) {
            return 11;
        }
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360);
        List<String> billIds;
        // The dictionary value for type 2360 picks the lookup: "1" reads bill service ids by room
        // and drops duplicates, and any other value first loads the room to read them by its
        // handId.
        if (createBillType.equals("1")) {
            billIds = billMapper.findServiceIdsByRoomId(userId, roomId).stream().distinct().collect(Collectors.toList());
        } else {
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(userId, roomId, "当前房间不存在");
            billIds = billMapper.findServiceIdsByHandId(userId, roomInnerDto.getHandId());
        }
        if (billIds.size() > 0) {
            // The schedule call runs with the store id and employee id "0" placed in AuthContext,
            // and the finally block clears both even when the call throws.
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<List<AppointOrderInnerDto>> scheduleRes;
            try {
                scheduleRes = scheduleClient.appointOrderFindListByRoomId(userId, roomId);
            } finally {
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
            }
            // A failed schedule response aborts with its message instead of being read as no
            // appointments.
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            if (scheduleRes.getData().size() > 0) {
                List<String> consumeIds = consumeMapper.findNormalIdsByBillIds(userId, billIds);
                // No normal consume ids for these bills gives 20, the same code as when no work
                // record is found.
                if (consumeIds.size() == 0) {
                    return 20;
                }
                String workId = workMapper.findNormalIdByConsumeIds(userId, consumeIds);
                if (workId != null) {
                    return 10;
                } else {
                    return 20;
                }
            } else {
                return 10;
            }
        } else {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<List<AppointOrderInnerDto>> scheduleRes;
            try {
                scheduleRes = scheduleClient.appointOrderFindListByRoomId(userId, roomId);
            } finally {
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
            }
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            if (scheduleRes.getData().size() > 0) {
                return 20;
            } else {
                Long roomOccupyId = roomOccupyMapper.findNormalIdByRoomId(userId, roomId);
                if (roomOccupyId != null) {
                    return 30;
                }
                RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(userId, roomId, "当前房间不存在");
                if (roomInnerDto.getIsBooking() == 20) {
                    return 40;
                } else if (roomInnerDto.getWorkStatus() == 30) {
                    return 50;
                } else if (roomInnerDto.getWorkStatus() == 20) {
                    return 60;
                } else {
                    return 70;
                }
            }
        }
    }

    /**
     * Runs in one transaction rolled back on any exception, so the remind update and the queued
     * transfer rows succeed or fail together. Both returned values are empty strings when no group
     * is due.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> serviceEndV2ForDevice(long userId, long roomId) {
        List<EmployeeEndServiceDto> employeeEndServiceDtoList = checkAndGetForEmployeeEndServiceByRoom(userId, roomId);
        if (employeeEndServiceDtoList.size() == 0) {
            return new HashMap<String, Object>() {{
                put("message", "");
                put("employeeNumberList", "");
            }};
        } else {
            List<String> messageList = new ArrayList<>();
            List<String> employeeNumbers = new ArrayList<>();
            List<Long> remindIds = new ArrayList<>();
            for (int i = 0; i < employeeEndServiceDtoList.size(); i++) {
                EmployeeEndServiceDto employeeEndServiceDto = employeeEndServiceDtoList.get(i);
                // Groups without employee numbers are skipped, so their remind ids are neither
                // updated nor queued.
                if (employeeEndServiceDto.getEmployeeData().size() == 0) {
                    continue;
                }
                employeeNumbers.addAll(employeeEndServiceDto.getEmployeeData());
                List<String> employeeStr = new ArrayList<>();
                for (int k = 0; k < employeeEndServiceDto.getEmployeeData().size(); k++) {
                    employeeStr.add(employeeEndServiceDto.getEmployeeData().get(k) + "号");
                }
                String message = "养生师，" + String.join("、", employeeStr);
                // Minute is the rounded-up minutes left: 0 or -1 counts as on time, -2 or below as
                // overtime with the sign flipped (-3 reads as 3 minutes over), positive values as
                // minutes until the end.
                if (employeeEndServiceDto.getMinute() <= 0) {
                    if (employeeEndServiceDto.getMinute() > -2) {
                        message += "，已到钟";
                    } else {
                        message += "，已超时" + String.valueOf(-employeeEndServiceDto.getMinute()) + "分钟";
                    }
                } else {
                    message += "，" + String.valueOf(employeeEndServiceDto.getMinute()) + "分钟后到钟";
                }
                messageList.add(message);
                remindIds.addAll(employeeEndServiceDto.getRemindIds());
            }
            long now = Instant.now().getEpochSecond();
            List<Map<String, Object>> transferList = new ArrayList<>();
            List<EmployeeRemind> employeeRemindListForTransfer = employeeRemindMapper.findListByIds(userId, remindIds);
            for (int i = 0; i < employeeRemindListForTransfer.size(); i++) {
                EmployeeRemind employeeRemind = employeeRemindListForTransfer.get(i);
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "employee_remind:update");
                // conditionData is serialized before the setters run, so it holds the record as it
                // was, while data and modifyData hold the new times.
                transferMap.put("conditionData", JsonUtil.objToStr(employeeRemind));
                employeeRemind.setCallTime(now);
                employeeRemind.setRemindTime(now);
                employeeRemind.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(employeeRemind));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("call_time", employeeRemind.getCallTime());
                    put("remind_time", employeeRemind.getRemindTime());
                    put("updated_at", employeeRemind.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
            }
            // A row count different from the number of remind ids throws, rolling back before any
            // transfer rows are inserted.
            int rows = employeeRemindMapper.updateRemindByIds(userId, remindIds, now, now, now);
            if (rows != remindIds.size()) {
                throw new RuntimeException("到钟提醒处理有误");
            }
            transferCommonService.insertList(transferList, "employee_remind:service_end_notice");
            return new HashMap<String, Object>() {
                {
                    put("message", String.join(",", messageList));
                    put("employeeNumberList", String.join(",", employeeNumbers));
                }
            };
        }
    }

    /**
     * Thresholds come from three dictionary entries: type 3640 if at least 5, 0 when type 2720 is
     * 1, and the negated type 3250 if positive; with none set it returns an empty list. Each
     * matching group becomes one dto with deduplicated employee numbers, employee ids and remind
     * ids.
     */
    public List<EmployeeEndServiceDto> checkAndGetForEmployeeEndServiceByRoom(long userId, long roomId) {
        List<Integer> periodKey = new ArrayList<>();
        int minutes = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 3640));
        if (minutes >= 5) {
            periodKey.add(minutes);
        }
        if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 2720)) == 1) {
            periodKey.add(0);
        }
        int overTimeMinutes = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 3250));
        if (overTimeMinutes > 0) {
            periodKey.add(-overTimeMinutes);
        }
        if (periodKey.size() == 0) {
            return new ArrayList<>();
        }

        long now = Instant.now().getEpochSecond();
        List<Integer> period = new ArrayList<>();
        for (int i = 0; i < periodKey.size(); i++) {
            period.add(periodKey.get(i) * 60);
        }
        // The first element sets the lower bound and the last becomes maxPeriod, which presumes
        // flag 1 sorts ascending. Example: settings 10, 1 and 5 give [-300, 0, 600] seconds.
        period = period.stream().sorted((o1, o2) -> commonService.sort(o1, o2, 1)).collect(Collectors.toList());
        int maxPeriod = period.get(period.size() - 1);
        long minEndTime = now;
        if (period.get(0) < 0) {
            minEndTime = now - -period.get(0);
        }
        // 最小结束时间再往前5分钟
        minEndTime = minEndTime - 300;
        // In that example the query window runs from now - 600 (300 overtime plus 300 extra) to
        // now + 600.
        long maxEndTime = now + maxPeriod;
        List<EmployeeRemind> employeeRemindList = employeeRemindMapper.findNoticeServiceEndByRoomId(userId, roomId, maxEndTime, minEndTime);
        if (employeeRemindList.size() == 0) {
            return new ArrayList<>();
        }
        Map<Integer, List<Map<String, Object>>> data = new HashMap<>();
        for (int i = 0; i < employeeRemindList.size(); i++) {
            EmployeeRemind employeeRemind = employeeRemindList.get(i);
            long temp = employeeRemind.getEndTime() - now;
            long tempPeriod = employeeRemind.getEndTime() - employeeRemind.getRemindTime();
            for (int k = 0; k < period.size(); k++) {
                // The end must now be within the threshold but must have been further than it at
                // the last remind time; since serviceEndV2ForDevice sets remindTime to now, an
                // announced threshold stops matching. Example: end 240 s away, remindTime 1000 s
                // before end, matches only 600, giving minute 4.
                if (temp <= period.get(k) && tempPeriod > period.get(k)) {
                    // Rounding up makes -130 s into -2 and -60 s into -1.
                    int tempMinute = (int) Math.ceil(temp / 60.0);
                    String clockNumber = employeeRemind.getClockNumber();
                    if (StringUtils.isEmpty(clockNumber)) {
                        clockNumber = "0";
                    } else if ("".equals(clockNumber)) {
                        clockNumber = "0";
                    }
                    // A remind matching several thresholds is added under the same minute more
                    // than once; the sets below collapse the repeats.
                    if (!data.containsKey(tempMinute)) {
                        data.put(tempMinute, new ArrayList<>());
                    }
                    String finalClockNumber = clockNumber;
                    data.get(tempMinute).add(new HashMap<String, Object>() {
                        {
                            put("remindId", employeeRemind.getId());
                            put("employeeNumber", employeeRemind.getEmployeeNumber());
                            put("employeeId", employeeRemind.getEmployeeId());
                            put("clockNumber", finalClockNumber);
                        }
                    });
                }
            }
        }
        if (data.isEmpty()) {
            return new ArrayList<>();
        }
        List<EmployeeEndServiceDto> arr = new ArrayList<>();
        // HashMap keys have no set order, so groups come back in no particular minute order;
        // clockNumber is taken from each group's first entry only.
        for (int minute : data.keySet()) {
            List<Map<String, Object>> itemList = data.get(minute);
            if (itemList.size() != 0) {
                Set<String> employeeNumbers = new HashSet<>();
                Set<Long> employeeIds = new HashSet<>();
                Set<Long> remindIds = new HashSet<>();
                for (int i = 0; i < itemList.size(); i++) {
                    employeeNumbers.add((String) itemList.get(i).get("employeeNumber"));
                    employeeIds.add((Long) itemList.get(i).get("employeeId"));
                    remindIds.add((Long) itemList.get(i).get("remindId"));
                }
                arr.add(EmployeeEndServiceDto.builder()
                        .roomId(roomId)
                        .clockNumber((String) itemList.get(0).get("clockNumber"))
                        .minute(minute)
                        .employeeData(new ArrayList<>(employeeNumbers))
                        .employeeIds(new ArrayList<>(employeeIds))
                        .remindIds(new ArrayList<>(remindIds))
                        .build());
            }
        }
        return arr;
    }
}
