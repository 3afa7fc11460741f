package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.ConsumeUpdateInner;
import cn.ku52.taishan.finance.dto.inner.ConsumeRecordCreateInner;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for bill-level changes to consumes. It keeps each work (technician assignment) and
 * consume row in step and queues every change as a transfer entry with the before snapshot, the
 * after snapshot and the changed columns.
 */
@Service
public class BillService {

    @Autowired
    ProjectInfoMapper projectInfoMapper;

    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Autowired
    SellConsumeService sellConsumeService;

    @Autowired
    CommonService commonService;

    @Autowired
    EmployeeRemindService employeeRemindService;

    @Autowired
    RoomCleanService roomCleanService;

    @Autowired
    ProjectInfoService projectInfoService;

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

}
