/*
 * Keeps one reminder row per employee per bill in step with that bill's unfinished consumption
 * items. update loads the bill's unfinished consumes and its existing reminders. For each employee
 * working on those consumes, it takes the roomed consume that ends last and leaves, rewrites or
 * creates that employee's reminder; it closes leftover reminders with status 20. Every write also
 * appends a record (userId, type, conditionData before, data after, modifyData with the changed
 * columns) to the caller-owned transferList, and any row-count mismatch throws. updateList runs
 * update for each bill in order, and the two finders map rows to EmployeeRemindInnerDto.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.EmployeeRemindInnerDto;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.EmployeeRemindMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.EmployeeRemind;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmployeeRemindService {

    @Resource
    WorkMapper workMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    EmployeeRemindMapper employeeRemindMapper;
    @Autowired
    CommonService commonService;
    @Autowired
    ModelMapper modelMapper;

    /**
     * 根据员工id获取最后一条技师提醒
     */
    public EmployeeRemindInnerDto findLastByEmployeeId(long userId, long employeeId) {
        EmployeeRemind employeeRemind = employeeRemindMapper.findLastByEmployeeId(userId, employeeId);
        // A missing row is passed back as null, not as an empty dto, so callers must check for it.
        if (employeeRemind == null) {
            return null;
        }

        return modelMapper.map(employeeRemind, EmployeeRemindInnerDto.class);
    }

    /**
     * 获取用户未完成的技师提醒列表
     */
    public List<EmployeeRemindInnerDto> findNotFinishListByUserId(long userId) {
        return employeeRemindMapper.findNotFinishListByUserId(userId).stream().map(item -> modelMapper.map(item, EmployeeRemindInnerDto.class)).collect(Collectors.toList());
    }
    /**
     * 刷新多个订单对应的技师提醒
     */
    public void updateList(long userId, List<String> billIds, List<Map<String, Object>> transferList) {
        // Bills are handled one after another; if one throws, earlier bills already have their
        // rows written and their transfer entries appended to the shared list.
        for (String billId : billIds) {
            update(userId,billId, transferList);
        }
    }

    /**
     * 刷新一个订单对应的技师提醒
     */
    public void update(long userId, String billId, List<Map<String, Object>> transferList) {

        List<Consume> consumeList = consumeMapper.findListNotFinishByBillId(userId, billId);
        List<EmployeeRemind> employeeRemindList = employeeRemindMapper.findByBillId(userId, billId);

        // One timestamp in epoch seconds is reused as createdAt/updatedAt for every change made in
        // this call.
        long now = Instant.now().getEpochSecond();

        // With no unfinished consumption left, every reminder of the bill is closed with status 20
        // and no reminder is created or rewritten.
        if (consumeList.size() == 0) {
            if (employeeRemindList.size() > 0) {
                for (EmployeeRemind employeeRemind : employeeRemindList) {
                    Map<String, Object> transferMap = new HashMap<>();
                    transferMap.put("userId", userId);
                    transferMap.put("type", "employee_remind:update");
                    // conditionData is serialized before the setters run, so it holds the row as
                    // it was; moving it below setStatus would record the new state twice.
                    transferMap.put("conditionData", JsonUtil.objToStr(employeeRemind));
                    employeeRemind.setStatus(20);
                    employeeRemind.setUpdatedAt(now);
                    transferMap.put("data", JsonUtil.objToStr(employeeRemind));
                    Map<String, Object> modifyData = new HashMap<String, Object>() {{
                        put("status", employeeRemind.getStatus());
                        put("updated_at", employeeRemind.getUpdatedAt());
                    }};
                    transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                    transferList.add(transferMap);
                }
                // All reminders are closed in one batch; the affected count must equal the list
                // size or the call fails.
                int res = employeeRemindMapper.updateStatusByIds(userId, 20, now, employeeRemindList.stream().map(EmployeeRemind::getId).collect(Collectors.toList()));
                if (res != employeeRemindList.size()) {
                    throw new RuntimeException("操作失败");
                }
            }
            return;
        }

        List<Work> workList = workMapper.findNormalListByConsumeIds(userId, consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        // Unfinished consumes with no normal work record are treated as inconsistent data and
        // abort the refresh.
        if (workList.size() == 0) {
            throw new RuntimeException("获取工作记录数据失败");
        }

        List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).collect(Collectors.toList());
        Map<Long, RoomInnerDto> roomMap = commonService.findRoomDtoNormalMapByIds(userId, roomIds, "获取房间数据失败");

        // 获取所有技师
        List<Long> employeeIds = workList.stream().map(Work::getEmployeeId).distinct().collect(Collectors.toList());
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, employeeIds, "获取技师数据失败");

        List<EmployeeRemind> employeeRemindCreateList = new ArrayList<>();
        // Keyed by employee id, so the bill may hold at most one reminder per employee;
        // Collectors.toMap throws IllegalStateException on a duplicate key.
        Map<Long, EmployeeRemind> employeeRemindMap = employeeRemindList.stream().collect(Collectors.toMap(EmployeeRemind::getEmployeeId, Function.identity()));

        for (final long employeeId : employeeIds) {
            List<String> consumeIds = workList.stream().filter(item -> item.getEmployeeId() == employeeId).map(Work::getConsumeId).collect(Collectors.toList());
            // Only consumes with a room (roomId > 0) count. peek writes serviceEnd onto the shared
            // Consume objects as serviceBegin + serviceTime × quantity × 60, rounded up. For
            // example, begin 1000, serviceTime 45, quantity 2 gives 1000 + 5400 = 6400. The list
            // is sorted latest end first.
            List<Consume> consumes = consumeList.stream().filter(item -> consumeIds.contains(item.getId()) && item.getRoomId() > 0).peek(consume1 -> {
                // 计算结束时间
                long endTime1 = new BigDecimal(consume1.getServiceTime()).multiply(new BigDecimal(consume1.getQuantity())).multiply(new BigDecimal(60)).add(new BigDecimal(consume1.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
                consume1.setServiceEnd(endTime1);
            }).sorted(Comparator.comparing(Consume::getServiceEnd).reversed()).collect(Collectors.toList());
            // An employee with only roomless consumes gets no new reminder. An existing reminder
            // of theirs is also not closed, because the closing pass below only looks at employees
            // missing from employeeIds.
            if (consumes.size() == 0) {
                continue;
            }

            // The consume that ends last decides the room and end time shown on the reminder.
            Consume consume = consumes.get(0);
            long endTime = consume.getServiceEnd();

            RoomInnerDto roomDto = roomMap.get(consume.getRoomId());

            if (employeeRemindMap.containsKey(employeeId)) {
                EmployeeRemind employeeRemind = employeeRemindMap.get(employeeId);
                // If room id, name, number, clock number and end time all match, the reminder is
                // current: nothing is written and no transfer entry is added.
                if (employeeRemind.getRoomId() == consume.getRoomId() && roomDto.getName().equals(employeeRemind.getRoomName()) && roomDto.getNumber().equals(employeeRemind.getRoomNumber()) && roomDto.getClockNumber().equals(employeeRemind.getClockNumber()) && employeeRemind.getEndTime() == endTime) {
                    continue;
                } else {
                    Map<String, Object> transferMap = new HashMap<>();
                    transferMap.put("userId", userId);
                    transferMap.put("type", "employee_remind:update");
                    // The pre-change row is captured before the room fields and end time are
                    // overwritten.
                    transferMap.put("conditionData", JsonUtil.objToStr(employeeRemind));
                    employeeRemind.setRoomId(consume.getRoomId());
                    employeeRemind.setRoomName(roomDto.getName());
                    employeeRemind.setRoomNumber(roomDto.getNumber());
                    employeeRemind.setClockNumber(roomDto.getClockNumber());
                    employeeRemind.setEndTime(endTime);
                    employeeRemind.setUpdatedAt(now);
                    transferMap.put("data", JsonUtil.objToStr(employeeRemind));
                    Map<String, Object> modifyData = new HashMap<String, Object>() {{
                        put("room_id", employeeRemind.getRoomId());
                        put("clock_number", employeeRemind.getClockNumber());
                        put("room_number", employeeRemind.getRoomNumber());
                        put("room_name", employeeRemind.getRoomName());
                        put("end_time", employeeRemind.getEndTime());
                        put("updated_at", employeeRemind.getUpdatedAt());
                    }};
                    transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                    transferList.add(transferMap);
                    // updateById writes the mutated entity; zero rows affected fails the whole
                    // refresh.
                    int res = employeeRemindMapper.updateById(employeeRemind);
                    if (res == 0) {
                        throw new RuntimeException("操作失败");
                    }
                }
            } else {
                // A new reminder starts at status 10 and takes the employee's name and number from
                // the info map fetched above.
                EmployeeRemind employeeRemind = EmployeeRemind.builder()
                        .billId(billId)
                        .userId(userId)
                        .employeeName(employeeInfoDtoMap.get(employeeId).getName())
                        .employeeNumber(employeeInfoDtoMap.get(employeeId).getNumber())
                        .employeeId(employeeId)
                        .roomId(consume.getRoomId())
                        .roomName(roomDto.getName())
                        .roomNumber(roomDto.getNumber())
                        .clockNumber(roomDto.getClockNumber())
                        .endTime(endTime)
                        .status(10)
                        .createdAt(now)
                        .updatedAt(now)
                        .build();
                employeeRemindCreateList.add(employeeRemind);
            }
        }


        if (employeeRemindCreateList.size() > 0) {
            // The batch insert must report one row per reminder, otherwise the call throws before
            // any create record is appended.
            int insertRes = employeeRemindMapper.insertList(employeeRemindCreateList);
            if (insertRes != employeeRemindCreateList.size()) {
                throw new RuntimeException("操作失败");
            }

            // Create records carry the full entity as both data and modifyData; conditionData is
            // empty because no earlier row exists.
            for (EmployeeRemind employeeRemind : employeeRemindCreateList) {
                transferList.add(
                        new HashMap<String, Object>() {{
                            put("userId", employeeRemind.getUserId());
                            put("type", "employee_remind:create");
                            put("data", JsonUtil.objToStr(employeeRemind));
                            put("modifyData", JsonUtil.objToStr(employeeRemind));
                            put("conditionData", "");
                        }}
                );
            }
        }


        // Closing pass: a stored reminder whose employee no longer appears among the work records
        // of unfinished consumes is set to status 20.
        List<Long> deleteIds = new ArrayList<Long>();
        for (EmployeeRemind employeeRemind : employeeRemindList) {
            // num only needs to reach one; the count itself is never used beyond the zero test.
            int num = 0;
            for (final long employeeId : employeeIds) {
                if (employeeRemind.getEmployeeId() == employeeId) {
                    num++;
                }
            }

            if (num == 0) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "employee_remind:update");
                transferMap.put("conditionData", JsonUtil.objToStr(employeeRemind));
                employeeRemind.setStatus(20);
                employeeRemind.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(employeeRemind));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("status", employeeRemind.getStatus());
                    put("updated_at", employeeRemind.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
                deleteIds.add(employeeRemind.getId());
            }
        }
        // When every stored reminder still has its employee, no update statement is issued.
        if (deleteIds.size() == 0) {
            return;
        }
        // Closed reminders are updated in one batch, and the count must match the number of ids
        // collected.
        int res = employeeRemindMapper.updateStatusByIds(userId, 20, now, deleteIds);
        if (res != deleteIds.size()) {
            throw new RuntimeException("操作失败");
        }
    }
}
