package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.UpdateConsumeDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeRecordCreateInner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.model.SellConsume;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class BillService {

    @Resource
    SellConsumeMapper sellConsumeMapper;

    @Resource
    BillMapper billMapper;

    @Autowired
    ProjectInfoMapper projectInfoMapper;

    @Autowired
    GateService gateService;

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
     * Applies an edit of one consume line: validates the request, reassigns or rewrites its works,
     * reprices the consume when needed and returns every transfer record produced. The records are
     * written here only when canTransferInsert is set; otherwise the caller gets them back to
     * write itself.
     */
    public List<Map<String,Object>> updateConsumeInner(UpdateConsumeDto updateConsumeDto) {

        long userId = updateConsumeDto.getUserId();
        long operatorEmployeeId = updateConsumeDto.getOperatorEmployeeId();
        BillUpdateConsumeRequest request = updateConsumeDto.getRequest();
        boolean canCheckServiceBegin = updateConsumeDto.isCanCheckServiceBegin();
        boolean canCheckTask = updateConsumeDto.isCanCheckTask();
        boolean canTransferInsert = updateConsumeDto.isCanTransferInsert();
        String actionFrom = updateConsumeDto.getActionFrom();


        Map<String, Object> consumeMap = JsonUtil.strToObj(request.getConsume(), HashMap.class);
        if (consumeMap.size() == 0) {
            throw new ValidationException("消费数据不允许为空");
        }
        String quantity = String.valueOf(consumeMap.get("quantity"));
        commonService.checkStringQuantity(quantity,"数量不合法",false);
        // The string comparisons with the stored quantity further on depend on this normalized
        // form.
        quantity = commonService.moneySetDecimal(quantity,1);
        // The cast requires the parsed value to be an Integer; a string or decimal fails with
        // ClassCastException.
        int serviceType = (int) consumeMap.get("service_type");
        if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new RuntimeException("服务方式不合法");
        }
        long projectId = commonService.objectToLong(consumeMap.get("project_id"));
        ProjectDto projectDto = commonService.findProjectDtoById(userId,projectId,"项目不存在");
        int clockType = (int) consumeMap.get("clock_type");
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)) {
            throw new RuntimeException("钟类型不合法");
        }
        long serviceBegin = 0L;
        // Without the check, the stored service_begin is kept (see below).
        if (canCheckServiceBegin) {
            String serviceBeginStr = (String) consumeMap.get("service_begin");
            checkServiceBegin(serviceBeginStr);
            serviceBegin = getServiceBegin(serviceBeginStr);
        }
        List<Map<String, Object>> workMapList = JsonUtil.strToObj(request.getWorks(), ArrayList.class);
        List<Long> employeeIds = new ArrayList<>();
        for (Map<String, Object> map : workMapList) {
            if (!map.containsKey("employee_id")) {
                throw new ValidationException("技师ID不允许为空");
            }
            long employeeId = commonService.objectToLong(map.get("employee_id"));
            if (employeeId <= 0) {
                throw new ValidationException("技师ID不合法");
            }
            employeeIds.add(employeeId);
        }
        // Duplicates are rejected by comparing the list size with its set size.
        if (employeeIds.size() != new HashSet<>(employeeIds).size()) {
            throw new ValidationException("技师ID不允许重复");
        }
        Map<Long,EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId,employeeIds,"技师不存在");
        // Every selected person must have type 20; the message names all who don't.
        List<EmployeeInfoDto> notEmployeeList = employeeInfoDtoMap.values().stream().filter(item -> item.getType() != 20).collect(Collectors.toList());
        if (notEmployeeList.size() > 0) {
            throw new ValidationException("选择人员: " + notEmployeeList.stream().map(EmployeeInfoDto::getName).collect(Collectors.joining(",")) + " 非技师身份，不能操作");
        }
        Consume consume = consumeMapper.findOneById(userId,request.getConsumeId());
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        // The consume must be status 10 and its pay must be neither 30 nor 20.
        if (consume.getStatus() != 10) {
            throw new ValidationException("消费单不是正常状态,不允许修改");
        }
        if (consume.getPay() == 30) {
            throw new ValidationException("消费单已经是支付中状态,不允许修改");
        }
        if (consume.getPay() == 20) {
            throw new ValidationException("消费单已经是支付状态,不允许修改");
        }

        String beginBill = commonService.dictionaryFindByTypeId(userId,2360);
        if (!canCheckServiceBegin) {
            serviceBegin = consume.getServiceBegin();
        }

        // The permission check applies only when the quantity actually changes.
        if (canCheckTask && !quantity.equals(consume.getQuantity())) {
            boolean task = gateService.task(operatorEmployeeId,123007);
            if (!task) {
                throw new RuntimeException("您没有编辑消费的权限");
            }
        }
        // The project's status is checked only when switching to it; keeping an inactive project
        // is allowed.
        if (projectId != consume.getProjectId() && projectDto.getStatus() != 10) {
            if (projectDto.getIsNormalGoods() == 0) {
                throw new RuntimeException("项目:" + projectDto.getName() + " 不是正常状态,不允许操作");
            }
            throw new RuntimeException("商品:" + projectDto.getName() + " 不是正常状态,不允许操作");
        }

        Bill bill = billMapper.findOneById(userId,consume.getBillId());
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }

        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是正常状态,不允许修改");
        }

        long roomId = 0L;
        RoomInnerDto roomDto = null;

        // Dictionary 2360 set to "1" allows changing the room. Otherwise room_id may be sent but
        // must equal the stored room.
        if (beginBill.equals("1")) {
            if (projectDto.getNeedRoom() == 0 && !consumeMap.containsKey("room_id")) {
                throw new RuntimeException("项目: " + projectDto.getName() + " 需要房间,请传递房间ID");
            }
            if (consumeMap.containsKey("room_id")) {
                if (ObjectUtils.isEmpty(consumeMap.get("room_id"))) {
                    throw new ValidationException("房间ID不允许为空");
                }
                roomId = commonService.objectToLong(consumeMap.get("room_id"));
               // The room is looked up only when it changes; roomDto stays null otherwise and the
               // record falls back to the stored room.
               if (roomId != consume.getRoomId()) {
                   roomDto = commonService.findNormalRoomDtoById(userId,roomId,"房间不合法");
               }
            }
        } else {
            if (consumeMap.containsKey("room_id")) {
                if (commonService.objectToLong(consumeMap.get("room_id")) != consume.getRoomId()) {
                    throw new ValidationException("房间开单模式,不允许修改房间");
                }
            }
        }

        // Sorted by id so the reassignment order is stable and get(0) below always means the
        // oldest work.
        List<Work> workList = workMapper.findNormalListByConsumeId(userId, request.getConsumeId()).stream().sorted(Comparator.comparing(Work::getId)).collect(Collectors.toList());

        // A goods line cannot become a project and a project cannot become goods. The work count
        // decides which one it is.
        if (workList.size() > 0 && projectDto.getIsNormalGoods() == 1) {
            throw new RuntimeException("不允许修改为普通商品");
        }
        if (workList.size() == 0 && projectDto.getIsNormalGoods() == 0) {
            throw new RuntimeException("普通商品不允许修改为项目");
        }
        // The employee count must match both the project's required people and the existing works,
        // since works are reassigned, never added or removed.
        if (employeeIds.size() != projectDto.getTotalPerson()) {
            throw new RuntimeException("项目: " + projectDto.getName() +" 需要" + projectDto.getTotalPerson() + "人");
        }
        if (employeeIds.size() != workList.size()) {
            throw new ValidationException("项目需要" + workList.size() + "人,传递的技师只有" + employeeIds.size() + "人");
        }

        // Works whose employee is no longer requested. employeeIdNoExists below lists requested
        // employees not yet on any work. The loop pairs them by order: with works A(emp 1), B(emp
        // 2) sorted by id and a request of [2, 3], A is given employee 3 and B keeps 2.
        List<String> workUpdateIdList = workList.stream().filter(item -> !employeeIds.contains(item.getEmployeeId())).map(Work::getId).collect(Collectors.toList());

        List<Long> workEmployeeIds = workList.stream().map(Work::getEmployeeId).collect(Collectors.toList());

        List<Long> employeeIdNoExists = employeeIds.stream().filter(item -> !workEmployeeIds.contains(item)).collect(Collectors.toList());

        int index = 0;

        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);

        List<Map<String, Object>> transferList = new ArrayList<>();

        List<Map<String, Object>> transferListAfter = new ArrayList<>();

        for (Work work : workList) {
            // A work is rewritten only if project, clock type, service type or quantity changed,
            // or if its employee is being replaced. Untouched works produce no transfer record.
            if (!(projectId == consume.getProjectId()
                    && clockType == consume.getClockType()
                    && serviceType == consume.getServiceType()
                    && quantity.equals(consume.getQuantity())
                    && !workUpdateIdList.contains(work.getId()))) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "work:update");
                // Serialized before the setters so the condition holds the row as stored.
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                if (workUpdateIdList.contains(work.getId())) {
                     long employeeId = employeeIdNoExists.get(index);
                     work.setEmployeeId(employeeId);
                     // The busy-status records go into transferListAfter, which is appended only
                     // after the bill-level records.
                     employeeStatusService.updateStatusToBusy(userId, projectDto.getServiceTime(), employeeId, transferListAfter);
                     work.setStarLevel(employeeInfoDtoMap.get(employeeId).getStarLevel());
                     index++;
                }
                work.setServiceType(serviceType);
                work.setProjectId(projectId);
                work.setClockType(clockType);
                work.setQuantity(quantity);
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {
                    {
                        put("project_id", work.getProjectId());
                        put("employee_id", work.getEmployeeId());
                        put("clock_type", work.getClockType());
                        put("quantity", work.getQuantity());
                        put("service_type", work.getServiceType());
                        put("star_level", work.getStarLevel());
                        put("updated_at", work.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferListAfter.add(transferMap);
                // Zero updated rows aborts the whole edit with an exception.
                int res = workMapper.updateById(work);
                if (res == 0) {
                    throw new RuntimeException("操作失败");
                }
            }
        }

        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId,bill.getHandId(),"获取手牌信息失败");


        // Snapshot of the stored values, used later for room cleaning and for the before/after
        // quantity in the record.
        Consume consumeOriginal = Consume.builder()
                .id(consume.getId())
                .roomId(consume.getRoomId())
                .quantity(consume.getQuantity())
                .projectId(consume.getProjectId())
                .serviceType(consume.getServiceType())
                .starLevel(consume.getStarLevel())
                .sellEmployeeId(consume.getSellEmployeeId())
                .build();

                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "consume:update");
                // Serialized before any setter runs, so it holds the stored consume.
                transferMap.put("conditionData", JsonUtil.objToStr(consume));


        long preProjectId = consume.getProjectId();
        String preQuantity = consume.getQuantity();

        // roomId is non-zero only when room billing is on and room_id was sent. The old room is
        // queued for cleaning before being replaced.
        if (roomId != 0 && roomId != consume.getRoomId()) {
            List<Long> roomCleanIds = new ArrayList<>();
            roomCleanIds.add(consumeOriginal.getRoomId());
            roomCleanService.createList(userId,roomCleanIds,operatorEmployeeId,transferList,false);
            consume.setRoomId(roomId);
        }

        consume.setQuantity(quantity);
        consume.setServiceType(serviceType);
        consume.setServiceBegin(serviceBegin);
        // These tests read the stored values, so they must run before the setters below. Only a
        // change of project, clock type or the first work's star level reprices. A change of
        // quantity or service type alone keeps the stored price fields.
        if (projectId != consume.getProjectId() || clockType != consume.getClockType() || (workList.size() > 0 && consume.getStarLevel() != workList.get(0).getStarLevel())) {
            consume.setProjectId(projectId);
            if (workList.size() > 0) {
                consume.setStarLevel(workList.get(0).getStarLevel());
            }
            consume.setClockType(clockType);
            consume.setAllowDiscount(projectDto.getAllowDiscount());
            consume.setServiceTime(projectDto.getServiceTime());

            commonService.projectPrice(consume,true);
            commonService.projectBasicPrice(consume);
        }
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


        // Dictionary 5300 set to 1 enables remaining-quantity tracking; a non-numeric value throws
        // NumberFormatException.
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(userId,5300));
        if (limitSaleSetting == 1) {
            List<Map<String, Object>> tempInfoForProjectInfo = new ArrayList<>();
            Set<Long> projectIdsForProjectInfo = new HashSet<>();
            // Quantities here are deltas passed on per project. If the project changed, the old
            // project gets its old quantity back and the new one gets the new quantity negated.
            // For example, "2" on the old project and "-3" on the new one. If the project is the
            // same, the delta is old minus new: 2 − 3 gives "-1".
            if (preProjectId != consume.getProjectId()) {
                projectIdsForProjectInfo.add(consume.getProjectId());
                projectIdsForProjectInfo.add(preProjectId);
                tempInfoForProjectInfo.add(new HashMap() {{
                    put("project_id", preProjectId);
                    put("quantity", preQuantity);
                }});

                tempInfoForProjectInfo.add(new HashMap() {{
                    put("project_id", consume.getProjectId());
                    put("quantity", "-" + consume.getQuantity());
                }});
            } else {
                projectIdsForProjectInfo.add(consume.getProjectId());
                String modifyQuantity = (new BigDecimal(preQuantity)).subtract(new BigDecimal(consume.getQuantity())).toString();
                tempInfoForProjectInfo.add(new HashMap() {{
                    put("project_id", consume.getProjectId());
                    put("quantity", modifyQuantity);
                }});
            }

            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(userId, projectIdsForProjectInfo);
            // toMap throws IllegalStateException if two rows share a project id.
            Map<Long, ProjectInfo> projectInfoMap = projectInfoList
                    .stream().collect(Collectors.toMap(ProjectInfo::getProjectId, Function.identity()));
            for (int kk = 0; kk < tempInfoForProjectInfo.size(); kk++) {
                long tempProjectId = (long) tempInfoForProjectInfo.get(kk).get("project_id");
                // Projects without an info row are skipped.
                if (projectInfoMap.containsKey(tempProjectId)) {
                    transferList.addAll(projectInfoService.checkAndAddRemainQuantity(
                            userId,
                            limitSaleSetting,
                            projectInfoMap.get(tempProjectId),
                            (String) tempInfoForProjectInfo.get(kk).get("quantity"),
                            nowDate
                    ));
                }
            }
        }

        // The first matching case wins: 10 means quantity raised, 20 lowered, 30 project changed,
        // 40 employee swapped. 0 writes no consume record.
        int type = 0;
        if (Double.parseDouble(consumeOriginal.getQuantity()) < Double.parseDouble(consume.getQuantity())) {
            type = 10;
        } else if (Double.parseDouble(consumeOriginal.getQuantity()) > Double.parseDouble(consume.getQuantity())) {
            type = 20;
        } else if (consumeOriginal.getProjectId() != consume.getProjectId()) {
            type = 30;
        } else if (workUpdateIdList.size() > 0) {
            type = 40;
        }

        if (type > 0) {

            ConsumeRecordCreateInner consumeRecordCreateInner = ConsumeRecordCreateInner
                    .builder().employee(
                            employeeIds.stream().map(
                                    item -> employeeInfoDtoMap.get(item).getNumber()
                            ).collect(Collectors.joining(","))
                    ).employeeIds(
                            employeeIds.stream().map(String::valueOf).collect(Collectors.joining(","))
                    ).project(projectDto.getName())
                    .room("")
                    .hand(handNumberDto.getNumber())
                    .quantity(consume.getQuantity())
                    .beforeQuantity(consumeOriginal.getQuantity())
                    .type(type)
                    .build();
            if (roomDto != null) {
                consumeRecordCreateInner.setRoom(roomDto.getNumber());
            } else if(consume.getRoomId() != 0) {
                RoomInnerDto roomInnerDto = commonService.findRoomDtoById(userId,consume.getRoomId(),"获取房间数据失败");
                consumeRecordCreateInner.setRoom(roomInnerDto.getNumber());
            }
            consumeRecordInsert(consume,bill,operatorEmployeeId,consumeRecordCreateInner,transferList);
        }

        employeeRemindService.update(userId,consume.getBillId(),transferList);
        timeoutAddConsumeService.createByBillId(userId,consume.getBillId(),transferList);
        // Busy-status records from the work loop go last.
        transferList.addAll(transferListAfter);
        long newSellEmployeeId = request.getSellEmployeeId();

        Boolean changeSellEmployeeAudit = false;
        Map<String,Object> changeSellEmployeeDatMap = new HashMap<>();
        // Only edits coming from "pc" can be held for audit. When the sell employee changes and
        // dictionary 4940 is 1, the current seller is kept for now. The requested change is handed
        // to the audit step after the bill totals are updated.
        if ("pc".equals(actionFrom)) {
            SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(userId,consume.getId());
            long preSellEmployeeId;
            if (sellConsume != null) {
                preSellEmployeeId = sellConsume.getSellEmployeeId();
            } else {
                preSellEmployeeId = 0L;
            }
            if (newSellEmployeeId != preSellEmployeeId && Integer.parseInt(commonService.dictionaryFindByTypeId(userId,4940)) == 1) {
                changeSellEmployeeAudit = true;

                changeSellEmployeeDatMap.put("userId",userId);
                changeSellEmployeeDatMap.put("operatorEmployeeId",operatorEmployeeId);
                changeSellEmployeeDatMap.put("bill",bill);
                changeSellEmployeeDatMap.put("consume",consume);
                changeSellEmployeeDatMap.put("workEmployeeIds",workEmployeeIds);
                changeSellEmployeeDatMap.put("preSellEmployeeId",preSellEmployeeId);
                changeSellEmployeeDatMap.put("newSellEmployeeId",newSellEmployeeId);
                // Resetting makes sellConsumeService.update keep the previous seller until the
                // audit decides.
                newSellEmployeeId = preSellEmployeeId;
                updateConsumeDto.setSuccessMessage(updateConsumeDto.getSuccessMessage() + "; 营销人员修改等待审核中");
            }
        }

        sellConsumeService.update(consume,newSellEmployeeId,transferList);
        changeBillTotalPerson(userId,bill.getId(),transferList);
        if (changeSellEmployeeAudit) {
            List<Map<String,Object>> tempTransferList = changeSellEmployeeForFrontAudit(
                    (long) changeSellEmployeeDatMap.get("userId"),
                    (long) changeSellEmployeeDatMap.get("operatorEmployeeId"),
                    (Bill) changeSellEmployeeDatMap.get("bill"),
                    (Consume) changeSellEmployeeDatMap.get("consume"),
                    (List<Long>) changeSellEmployeeDatMap.get("workEmployeeIds"),
                    (long) changeSellEmployeeDatMap.get("preSellEmployeeId"),
                    (long) changeSellEmployeeDatMap.get("newSellEmployeeId"));
            transferList.addAll(tempTransferList);
        }

        // The list is returned either way, so a caller that skips insertion can write it later.
        if (canTransferInsert) {
            transferCommonService.insertList(transferList,"consume:update");
        }
        return transferList;
    }
}
