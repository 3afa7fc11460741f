package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeInfoMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.ConsumeRecordMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.ConsumeInfo;
import cn.ku52.taishan.finance.model.ConsumeRecord;
import cn.ku52.taishan.finance.model.ProjectInfo;
import cn.ku52.taishan.finance.model.Work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that adds extra service time to open consumes and writes the matching consume, work,
 * record and bill changes, queuing each change in a transfer list.
 */
@Service
public class BillService {
    @Resource
    ConsumeRecordMapper consumeRecordMapper;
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
    ConsumeInfoMapper consumeInfoMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    BasicClient basicClient;
    @Autowired
    CommonService commonService;
    @Autowired
    EmployeeRemindService employeeRemindService;
    @Autowired
    RoomOpenService roomOpenService;
    @Autowired
    ProjectInfoService projectInfoService;

    /**
     * Input is a JSON array of objects with "id" and "add_quantity". Everything runs in one
     * transaction, so any exception rolls back every insert and the bill status change.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean add(Operator operator, String consumeData) throws Exception {
        if (org.springframework.util.StringUtils.isEmpty(consumeData)) {
            throw new ValidationException("消费数据不允许为空[consumeList]");

        }
        List<Map<String, String>> consumeDataList;
        try {
            consumeDataList = new ArrayList<>((Collection) JsonUtil.strToObj(consumeData, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        if (consumeDataList.size() == 0) {
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        Map<String, String> consumeMap = new HashMap<>();
        for (Map<String, String> map : consumeDataList) {
            if (!map.containsKey("id")) {
                throw new ValidationException("请传递消费ID参数[id]");
            }
            if (StringUtils.isEmpty(map.get("id"))) {
                throw new ValidationException("消费ID不允许为空[id]");
            }
            if (!map.containsKey("add_quantity")) {
                throw new ValidationException("请传递加钟数量参数[add_quantity]");
            }
            if (StringUtils.isEmpty(map.get("add_quantity"))) {
                throw new ValidationException("加钟数量不允许为空[add_quantity]");
            }
            commonService.checkStringQuantity(map.get("add_quantity"), "加钟数量不合法[add_quantity]", false);
            consumeMap.put(map.get("id"), map.get("add_quantity"));
        }
        // The map keeps one entry per id, so a repeated id shrinks it below the list size and is
        // rejected here.
        if (consumeMap.keySet().size() != consumeDataList.size()) {
            throw new ValidationException("消费ID不允许重复");
        }
        // Only consumes of this user with status 10 are returned, so a missing, foreign or
        // other-status id makes the sizes differ.
        List<Consume> consumeList = consumeMapper.findListByIdsAndStatus(operator.getUserId(), 10, consumeMap.keySet());
        if (consumeList.size() != consumeMap.keySet().size()) {
            throw new DataNotExistException("消费数据不存在");
        }

        boolean consumeListErrorPay = consumeList.stream().anyMatch((item) -> {
            return item.getPay() == 20;
        });
        if (consumeListErrorPay) {
            throw new RuntimeException("该消费是已支付的状态,不允许加钟");
        }

        // All consumes must belong to one bill, because only billIds.get(0) is loaded and updated
        // below.
        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        if (billIds.size() > 1) {
            throw new ValidationException("这些消费不在同一个账单中,不允许操作");
        }
        // Room ids of 0 or less mean no room and are not looked up.
        List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter((item) -> {
            return item > 0;
        }).collect(Collectors.toList());
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findNormalRoomDtoMapByIds(operator.getUserId()
                , roomIds, "获取房间数据失败");

        Bill bill = billMapper.findOneById(operator.getUserId(), billIds.get(0));
        if (bill == null) {
            throw new DataNotExistException("账单不存在");
        }
        // A bill in status 20 is accepted here and moved back to 10 before the new consumes are
        // inserted.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("非使用中账单,不允许操作");
        }

        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");

        List<Long> projectIds = consumeList.stream().map(Consume::getProjectId).distinct().collect(Collectors.toList());
        JsonResult<List<ProjectDto>> projectRes = basicClient.projectFindListByIds(operator.getUserId(), projectIds);
        if (!projectRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectRes.getMessage());
        }
        // Project ids are distinct, so a count mismatch means at least one project was not
        // returned.
        if (projectRes.getData().size() != projectIds.size()) {
            throw new RuntimeException("项目不合法");
        }
        List<String> projectList = projectRes.getData().stream().filter((item) -> {
            return item.getIsNormalGoods() == 1;
        }).map(ProjectDto::getName).collect(Collectors.toList());
        if (projectList.size() > 0) {
            throw new ValidationException("普通商品: " + projectList.get(0) + " 不能加钟");
        }
        Map<Long, ProjectDto> projectMap = projectRes.getData().stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));

        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeMap.keySet());
        if (workList.size() == 0) {
            throw new RuntimeException("消费单下没有技师服务信息,不允许操作");
        }
        Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");


        // The work query can return nothing for some consumes while others have works, so each
        // requested consume is checked on its own.
        for (String consumeId : consumeMap.keySet()) {
            if (!workMap.containsKey(consumeId)) {
                throw new RuntimeException("该消费: " + consumeId + " 下没有技师服务信息,不允许操作");
            }
        }

        // Collects every change event from this call; they are written together at the end under
        // "bill:add".
        List<Map<String, Object>> transferList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        if (bill.getStatus() == 20) {
            updateStatus(bill, 10, transferList);
        }
        int addConsumeBeginTime = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 3420L));

        // Latest end time given to each employee within this request. A second consume that shares
        // an employee starts after the first added block without querying again.
        Map<Long, Long> employeeIdMatchEnd = new HashMap<>();
        List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = new ArrayList<>();
        for (Consume consumeOrigin : consumeList) {
            ProjectDto projectDto = projectMap.get(consumeOrigin.getProjectId());
            ConsumeAssembleInnerDto consumeAssembleInnerDto = ConsumeAssembleInnerDto.builder()
                    .billId(bill.getId()).billCreatedAt(bill.getCreatedAt()).billEmployeeId(bill.getEmployeeId()).handId(bill.getHandId())
                    .afterQuantity(consumeMap.get(consumeOrigin.getId())).beforeQuantity("0.0")
                    .projectId(projectDto.getId()).projectName(projectDto.getName()).allowDiscount(projectDto.getAllowDiscount()).projectType(projectDto.getType()).callServe(projectDto.getCallServe())
                    .isNormalGoods(projectDto.getIsNormalGoods()).needRoom(projectDto.getNeedRoom()).serviceTime(projectDto.getServiceTime()).handNumber(handNumberDto.getNumber())
                    .operator(operator.getEmployeeId()).serviceBegin(now).quantity(consumeMap.get(consumeOrigin.getId()))
                    .roomNumber("").roomName("").roomId(consumeOrigin.getRoomId()).sellEmployeeId(operator.getEmployeeId()).serviceType(consumeOrigin.getServiceType())
                    .userId(operator.getUserId()).build();
            if (consumeAssembleInnerDto.getRoomId() > 0) {
                if (!roomDtoMap.containsKey(consumeAssembleInnerDto.getRoomId())) {
                    throw new RuntimeException("获取房间数据失败");
                }
                consumeAssembleInnerDto.setRoomNumber(roomDtoMap.get(consumeAssembleInnerDto.getRoomId()).getNumber());
                consumeAssembleInnerDto.setRoomName(roomDtoMap.get(consumeAssembleInnerDto.getRoomId()).getName());

            }
            List<Work> workListOrigin = workMap.get(consumeOrigin.getId());
            if (workListOrigin.size() == 0 || projectDto.getIsNormalGoods() == 1) {
                throw new RuntimeException("普通商品不能加钟");
            }
            // Candidate earliest start times, one per employee on this consume.
            Set<Long> otherFinishList = new HashSet<>();
            for (Work workOrigin : workListOrigin) {
                if (!employeeInfoDtoMap.containsKey(workOrigin.getEmployeeId())) {
                    throw new RuntimeException("获取技师数据失败");
                }
                if (employeeIdMatchEnd.containsKey(workOrigin.getEmployeeId())) {
                    otherFinishList.add(employeeIdMatchEnd.get(workOrigin.getEmployeeId()));
                } else {
                    long timeFinish = getOthersNotFinished(operator.getUserId(), workOrigin.getEmployeeId(), addConsumeBeginTime, bill.getId());
                    otherFinishList.add(timeFinish);
                }
                WorkDto workDto = WorkDto.builder().clockType(30).employeeId(workOrigin.getEmployeeId()).starLevel(workOrigin.getStarLevel()).build();
                consumeAssembleInnerDto.getWorkDtoList().add(workDto);
                consumeAssembleInnerDto.getEmployeeNumberList().add(employeeInfoDtoMap.get(workOrigin.getEmployeeId()).getNumber());

            }
            // Each work list comes from groupingBy and is never empty, so the orElse(now) fallback
            // is not reached here.
            long otherFinish = otherFinishList.stream().max(Long::compareTo).orElse(now);
            // End of the original service, in epoch seconds, rounded up: serviceTime 45 min,
            // quantity 0.333, begin 1000 gives 2700 * 0.333 = 899.1, so 1000 + 900 = 1900.
            long serviceEndOriginal = new BigDecimal(consumeOrigin.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(consumeOrigin.getQuantity())).add(new BigDecimal(consumeOrigin.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
            // Replaces the serviceBegin(now) set in the builder. The added block starts when the
            // original service ends, or later if an employee is still busy.
            consumeAssembleInnerDto.setServiceBegin(Math.max(serviceEndOriginal, otherFinish));
            // A positive addServiceTime replaces the project's per-unit minutes for the added time
            // only.
            if (projectDto.getAddServiceTime() > 0) {
                consumeAssembleInnerDto.setServiceTime(projectDto.getAddServiceTime());
            }
            long serviceEnd;
            // A service time of 0 gives a zero-length block ending at its start.
            if (consumeAssembleInnerDto.getServiceTime() == 0) {
                serviceEnd = consumeAssembleInnerDto.getServiceBegin();
            } else {
                serviceEnd = new BigDecimal(consumeAssembleInnerDto.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(consumeAssembleInnerDto.getQuantity())).add(new BigDecimal(consumeAssembleInnerDto.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
            }
            // Keeps the maximum, so a later consume never moves an employee's end time earlier.
            for (Work work : workListOrigin) {
                if (employeeIdMatchEnd.containsKey(work.getEmployeeId())) {
                    long serviceEndMap = employeeIdMatchEnd.get(work.getEmployeeId());
                    if (serviceEnd > serviceEndMap) {
                        employeeIdMatchEnd.put(work.getEmployeeId(), serviceEnd);
                    }

                } else {
                    employeeIdMatchEnd.put(work.getEmployeeId(), serviceEnd);
                }
            }
            consumeAssembleInnerDtoList.add(consumeAssembleInnerDto);
        }
        consumeInsertList(operator.getEmployeeId(), consumeAssembleInnerDtoList, transferList);
        transferCommonService.insertList(transferList, "bill:add");
        return true;
    }

    /**
     * Mutates the passed bill to the new status, so the caller sees the new value afterwards.
     */
    public void updateStatus(Bill bill, int statusNew, List<Map<String, Object>> transferList) {
        long now = Instant.now().getEpochSecond();
        // Conditional on the status still being the one read. 0 rows means it changed in between,
        // and the call aborts.
        int billRes = billMapper.updateStatusByIdAndStatusOriginal(bill.getId(), bill.getStatus(), statusNew, now);
        if (billRes == 0) {
            throw new RuntimeException("操作失败");

        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", bill.getUserId());
        transferMap.put("type", "bill:update");
        // Serialized before the setters below, so conditionData holds the old state and data the
        // new one.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setStatus(statusNew);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", bill.getStatus());
            put("updated_at", bill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // Only statuses other than 10 and 20 also update the room-open records.
        if (statusNew != 10 && statusNew != 20) {
            roomOpenService.updateStatusForBill(bill.getUserId(), bill.getId(), transferList);
        }
    }


    /**
     * Inserts the assembled consumes with their info, works and records, then refreshes reminders,
     * timeouts and the bill's person total. An empty list is rejected.
     */
    public List<Consume> consumeInsertList(long loginEmployeeId, List<ConsumeAssembleInnerDto> list, List<Map<String, Object>> transferList) {
        if (list == null || list.size() == 0) {
            throw new RuntimeException("消费数据不允许为空");
        }
        long now = Instant.now().getEpochSecond();
        String nowDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", now);
        // User and bill are taken from the first item only, so all items are expected to share
        // them.
        long userId = list.get(0).getUserId();
        String billId = list.get(0).getBillId();
        int limitSaleSetting = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5300L));
        // Stock checks run only when setting 5300 is 1. Projects without a ProjectInfo row skip
        // them.
        if (limitSaleSetting == 1) {
            List<ProjectInfo> projectInfoList = projectInfoMapper.findListByProjectIds(userId, list.stream().map(ConsumeAssembleInnerDto::getProjectId).collect(Collectors.toList()));
            Map<Long, ProjectInfo> projectInfoMap = projectInfoList.stream().collect(Collectors.toMap(ProjectInfo::getProjectId, Function.identity()));
            for (int i = 0; i < list.size(); i++) {
                ConsumeAssembleInnerDto tempItem = list.get(i);
                if (projectInfoMap.containsKey(tempItem.getProjectId())) {
                    ProjectInfo projectInfo = projectInfoMap.get(tempItem.getProjectId());
                    if ("off".equals(projectInfo.getShelfStatus())) {
                        throw new RuntimeException("商品已下架，不可下单");
                    }
                    if ("yes".equals(projectInfo.getIsLimit())) {

                        // Remaining stock must be above zero and cover the quantity: remaining 3
                        // with quantity 1.5 leaves 1.5. Remaining 1 with quantity 1.5 is rejected.
                        BigDecimal remainQuantity = new BigDecimal(projectInfo.getRemainQuantity());
                        if (remainQuantity.compareTo(BigDecimal.valueOf(0)) != 1) {
                            throw new RuntimeException("商品已售罄");
                        }
                        remainQuantity = remainQuantity.subtract(new BigDecimal(tempItem.getQuantity()));
                        if (remainQuantity.compareTo(BigDecimal.valueOf(0)) == -1) {
                            throw new RuntimeException("商品剩余数量不足");
                        }
                        transferList.addAll(projectInfoService.checkAndAddRemainQuantity(userId, limitSaleSetting, projectInfo, "-" + tempItem.getQuantity(), nowDate));
                        // Updates the cached row so a later item for the same project draws on
                        // what is left. With remaining 2 and two items of 1.5, the second item
                        // fails.
                        projectInfoMap.get(tempItem.getProjectId()).setRemainQuantity(remainQuantity.toString());

                    }
                }

            }
        }

        List<Consume> consumeCreateList = new ArrayList<>();
        List<Work> workCreateList = new ArrayList<>();
        List<ConsumeRecord> consumeRecordList = new ArrayList<>();


        for (int i = 0; i < list.size(); i++) {
            ConsumeAssembleInnerDto item = list.get(i);
            // For items created from an appointment order, every item after the first starts at
            // the end time of the last record assembled so far.
            if (item.isCanCreateByAppointOrder() && i != 0) {
                item.setServiceBegin(consumeRecordList.get(consumeRecordList.size() - 1).getEndTime());
            }


            consumeAssemble(item, consumeCreateList, workCreateList, consumeRecordList, transferList);
        }

        int consumeRes = consumeMapper.insertList(consumeCreateList);
        if (consumeRes != consumeCreateList.size()) {
            throw new RuntimeException("操作失败");

        }
        // One ConsumeInfo per inserted consume, linked by the consume's id, with cancel time and
        // cancel employee set to 0.
        if (consumeCreateList.size() > 0) {
            List<ConsumeInfo> consumeInfoList = new ArrayList<>();
            for (int i = 0; i < consumeCreateList.size(); i++) {
                Consume consume = consumeCreateList.get(i);
                ConsumeInfo consumeInfo = ConsumeInfo.builder().consumeId(consume.getId()).createEmployeeId(loginEmployeeId)
                        .cancelAt(0L).cancelEmployeeId(0L).build();
                consumeInfoList.add(consumeInfo);
                transferList.add(new HashMap<String, Object>() {{
                    put("userId", consume.getUserId());
                    put("type", "consume_info:create");
                    put("data", JsonUtil.objToStr(consumeInfo));
                    put("modifyData", JsonUtil.objToStr(consumeInfo));
                    put("conditionData", "");
                }});
            }
            int consumeInfoRes = consumeInfoMapper.insertList(consumeInfoList);
            if (consumeInfoRes != consumeInfoList.size()) {
                throw new RuntimeException("添加消费信息失败");

            }
        }


        // Work insert is skipped when nothing was assembled, and the count check would otherwise
        // compare against an empty batch.
        if (workCreateList.size() > 0) {
            int workRes = workMapper.insertList(workCreateList);
            if (workRes != workCreateList.size()) {
                throw new RuntimeException("操作失败");

            }
        }
        int consumeRecordRes = consumeRecordMapper.insertList(consumeRecordList);
        if (consumeRecordRes != consumeRecordList.size()) {
            throw new RuntimeException("操作失败");

        }
        for (ConsumeRecord consumeRecord : consumeRecordList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", consumeRecord.getUserId());
                put("type", "consume_record:create");
                put("data", JsonUtil.objToStr(consumeRecord));
                put("modifyData", JsonUtil.objToStr(consumeRecord));
                put("conditionData", "");
            }});
        }
        // These calls run after all inserts and append their own changes to the same transfer
        // list.
        employeeRemindService.update(userId, billId, transferList);
        timeoutAddConsumeService.createByBillId(userId, billId, transferList);

        changeBillTotalPerson(userId, billId, transferList);
        return consumeCreateList;
    }
}
