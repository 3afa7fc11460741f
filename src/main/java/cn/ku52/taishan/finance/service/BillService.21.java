package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillUpdateRequest;
import cn.ku52.taishan.finance.dto.inner.ConsumeRecordCreateInner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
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
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService {

    @Resource
    BillMapper billMapper;

    @Autowired
    ProjectInfoMapper projectInfoMapper;

    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Autowired
    RemarkRecordService remarkRecordService;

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
}
