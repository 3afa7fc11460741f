package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.UpdateConsumeDto;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.SellConsume;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService {
    @Resource
    SellConsumeMapper sellConsumeMapper;
    @Resource
    BillMapper billMapper;
    @Autowired
    GateService gateService;
    @Autowired
    TransferCommonService transferCommonService;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    WorkMapper workMapper;
    @Autowired
    ScheduleClient scheduleClient;
    @Autowired
    CommonService commonService;

    public List<Consume> createBillForAppointOrder(Operator operator,
                                                   AppointOrderInnerDto appointOrderInnerDto,
                                                   Long handId,
                                                   Long roomId,
                                                   boolean canAuto,
                                                   boolean canCheckTask,
                                                   boolean canDevice,
                                                   String businessType) throws Exception {
        // Only orders in status 10 can start a bill.
        if (appointOrderInnerDto.getStatus() != 10) {
            throw new RuntimeException("该排钟数据不是待处理的状态,不允许操作");
        }
        //排钟落钟,判断原约
        String appointOrderConfig = commonService.dictionaryFindByTypeId(operator.getUserId(),
                4580L);
        // With config 4580 set to 2, an employee who already has an unfinished consume cannot
        // start another.
        if (Integer.parseInt(appointOrderConfig) == 2) {
            String consumeId;
            consumeId = consumeMapper.findNotFinishIdByEmployeeId(operator.getUserId(),
                    appointOrderInnerDto.getEmployeeId());
            if (consumeId != null) {
                throw new RuntimeException(appointOrderInnerDto.getEmployeeNumber() + "号技师名下有未落钟的消费，不可直接起钟");
            }
        }
        //消费纸是否需要手牌
        long handIdEnd;
        String dictionaryTypeBeginBill = commonService.dictionaryFindByTypeId(operator.getUserId(),
                2360L);
        // Config 2360 set to "1" requires a positive hand id from the caller; otherwise the hand
        // id comes from the room.
        if (dictionaryTypeBeginBill.equals("1")) {
            if (handId == null) {
                throw new ValidationException("手牌ID不允许为空");
            }
            if (handId <= 0) {
                throw new ValidationException("请传入手牌ID");
            }
            handIdEnd = handId;
        } else {
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(),
                    roomId,
                    "房间异常[HAND]");
            handIdEnd = roomInnerDto.getHandId();
        }
        //如果排钟没有技师
        if (appointOrderInnerDto.getEmployeeId() == 0L) {
            throw new RuntimeException("该排钟数据暂未安排技师,不允许操作");
        }
        //将排钟转成bill信息
        List<Map<String, Object>> content = (List<Map<String, Object>>) JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(),
                ArrayList.class);
        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(),
                content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()),
                "获取项目数据失败");
        //品项待定安排起钟,设置全局
        String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(),
                3050L);
        // Unless config 3050 is 1, any project with isPend 20 rejects the whole order.
        if (Integer.parseInt(pendProjectQz) != 1) {
            boolean projectDtoErrorList = projectDtoMap.values().stream()
                    .anyMatch(item -> item.getIsPend() == 20);
            if (projectDtoErrorList) {
                throw new RuntimeException("品项待定起钟必须选择项目");
            }
        }
        //处理调表
        List<Map<String, Object>> consumeListMap = new ArrayList<>();
        for (Map<String, Object> map : content) {
            long projectId = commonService.objectToLong(map.get("project_id"));
            ProjectDto projectDto = projectDtoMap.get(projectId);
            Map<String, Object> consume = new HashMap<>();
            consume.put("project_id", projectId);
            consume.put("quantity", map.get("quantity"));
            consume.put("service_type", 10);
            // Only projects with needRoom 0 take the order's room; others get room 0.
            if (projectDto.getNeedRoom() == 0) {
                consume.put("room_id", roomId);
            } else {
                consume.put("room_id", 0);
            }
            //挂上排钟的员工号牌,时间类型也是选中的时间类型
            Map<String, Object> workMap = new HashMap<String, Object>() {{
                put("employee_id", appointOrderInnerDto.getEmployeeId());
                put("clock_type", appointOrderInnerDto.getClockType());
            }};
            consume.put("work", new ArrayList<Map<String, Object>>() {{
                add(workMap);
            }});
            consumeListMap.add(consume);
        }
        BillCreateRequest billCreateRequest = BillCreateRequest.builder()
                .sellEmployeeId(appointOrderInnerDto.getSellEmployeeId())
                .consumeList(JsonUtil.objToStr(consumeListMap))
                .handId(handIdEnd).serviceType(10).build();
        //是否创建conusme无权限校验
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canAuto(canAuto)
                .canCheckTask(canCheckTask)
                .canCreateByAppointOrder(true)
                .canDeviceCreateByAppoint(canDevice).build();
        //只修改总账签字挂账员工,其他的不改变
        String sellConsumeConfig = commonService.dictionaryFindByTypeId(operator.getUserId(),
                3550L);
        // Only with config 3550 set to 5 and orders from source 40 does the order's operator
        // replace the sell employee.
        if (Integer.parseInt(sellConsumeConfig) == 5) {
            if (appointOrderInnerDto.getCreateSource() == 40) {
                billCreateRequest.setSellEmployeeId(appointOrderInnerDto.getOperator());
                createInnerRequest.setCanCreateSourceDeviceEmployee(true);
            }
        }
        Map<String, Object> createMap = createInner(operator, billCreateRequest, createInnerRequest);
        List<Consume> consumeList = (List<Consume>) createMap.get("consumeList");
        List<Map<String, Object>> transferListBefore = (List<Map<String, Object>>) createMap.get("transferList");
        List<Map<String, Object>> transferList = new ArrayList<>();
        // Checked before the min() below, whose get() would otherwise throw on an empty list.
        if (consumeList.size() == 0) {
            throw new RuntimeException("未生成消费数据,请重试");
        }
        // The schedule order gets the earliest service start among the created consumes, e.g.
        // starts 900 and 1000 give 900.
        long serviceBegin = consumeList.stream().min(Comparator.comparing(Consume::getServiceBegin)).map(Consume::getServiceBegin).get();
        //更新排钟信息
        OrderUpdateStatusAndInsertRequest orderUpdateStatusAndInsertRequest
                = OrderUpdateStatusAndInsertRequest.builder()
                .userId(operator.getUserId())
                .id(appointOrderInnerDto.getId())
                .consumeIds(consumeList.stream().map(Consume::getId).collect(Collectors.toList()))
                .serviceTime(serviceBegin)
                .build();
        //设置feign调用的上下文
        AuthContext.setUserId(String.valueOf(operator.getUserId()));
        AuthContext.setEmployeeId(String.valueOf(operator.getEmployeeId()));
        JsonResult<List<Map<String, Object>>> scheduleRes = scheduleClient.appointOrderUpdateStatusAndInsert(orderUpdateStatusAndInsertRequest);
        //删除feign调用的上下文
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!scheduleRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
        }
        // Local transfers always come first; schedule transfers are appended only when the
        // response has data.
        if (scheduleRes.getData() != null && scheduleRes.getData().size() > 0) {
            transferList.addAll(transferListBefore);
            transferList.addAll(scheduleRes.getData());
        } else {
            transferList.addAll(transferListBefore);
        }
        // Transfers are stored only after the schedule module reports success.
        transferCommonService.insertList(transferList, businessType);
        return consumeList;
    }

    /**
     * Does nothing if the bill is missing or the recount equals the stored value; otherwise
     * updates it and appends a bill:update transfer to the caller's list.
     */
    public void changeBillTotalPerson(long userId, String billId, List<Map<String, Object>> transferList) {
        Bill bill = billMapper.findOneById(userId, billId);
        if (bill == null) {
            return;
        }
        int totalPerson = calculationOfPassengerFlowInner(userId, billId);
        if (totalPerson == bill.getTotalPerson()) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        int res = billMapper.updateTotalPersonById(billId, totalPerson, now);
        // Zero rows updated is treated as failure.
        if (res == 0) {
            throw new RuntimeException("客流操作失败");
        }
        //转发bill
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "bill:update");
        // The condition snapshot is serialized before the bill is mutated, so it holds the old
        // total_person and updated_at; moving it below the setters would make it equal to the new
        // data.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setTotalPerson(totalPerson);
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("total_person", bill.getTotalPerson());
            put("updated_at", bill.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
    }

    private int calculationOfPassengerFlowInner(long userId, String billId) {
        String statisticsTotalPerson = commonService.dictionaryFindByTypeId(userId, 4260L);
        // With config 4260 set to 2 a bill counts as one person, or 0 when configs 5330 and 2640
        // are both 1 and the bill has no consumes or only small == 20 projects.
        if (Integer.parseInt(statisticsTotalPerson) == 2) {
            //免单全部为0时，根据 对应品项 配置：是否为小项按照免单前处理
            if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5330L)) == 1
                    && Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 2640L)) == 1) {
                Map<String, Object> consumeResult = getConsumeInfoForCalcBillPerson(userId, billId);
                List<Consume> consumeList = (List<Consume>) consumeResult.get("consumeList");
                if (consumeList.size() == 0) {
                    return 0;
                }
                List<ProjectDto> projectDtoList = (List<ProjectDto>) consumeResult.get("projectDtoList");
                List<Long> projectDtoListYes = (List<Long>) consumeResult.get("projectDtoListYes");
                // Yes-ids are a subset of the distinct project list, so equal sizes mean every
                // project on the bill has small == 20.
                if (projectDtoListYes.size() == projectDtoList.size()) {
                    return 0;
                }
            }
            return 1;
        }
        // Without consumes the bill still counts as one person.
        Map<String, Object> consumeResult = getConsumeInfoForCalcBillPerson(userId, billId);
        List<Consume> consumeList = (List<Consume>) consumeResult.get("consumeList");
        if (consumeList.size() == 0) {
            return 1;
        }
        List<ProjectDto> projectDtoList = (List<ProjectDto>) consumeResult.get("projectDtoList");
        List<Long> projectDtoListYes = (List<Long>) consumeResult.get("projectDtoListYes");
        //计算名下正常的work条数(包括落钟的)
        List<Work> workList = workMapper.findNormalListByConsumeIds(userId,
                consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        //存在免单的,按是否大项算一个人
        if (projectDtoListYes.size() != projectDtoList.size()) {
            Set<Long> employeeIds = workList.stream()
                    .filter(item -> !projectDtoListYes.contains(item.getProjectId()))
                    .map(Work::getEmployeeId)
                    .collect(Collectors.toSet());
            if (employeeIds.size() == 0) {
                return 1;
            }
            return employeeIds.size();
        }
        //全部为免单的
        String smallProjectPerson = commonService.dictionaryFindByTypeId(userId, 2640L);
        if (Integer.parseInt(smallProjectPerson) == 1) {
            if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5330L)) == 1) {
                return 0;
            }
            return 1;
        }
        Set<Long> employeeIds = workList.stream()
                .map(Work::getEmployeeId)
                .collect(Collectors.toSet());
        if (employeeIds.size() == 0) {
            return 1;
        }
        return employeeIds.size();
    }

    /**
     * Returns consumeList, projectDtoList and projectDtoListYes; both project lists stay empty
     * when the bill has no consumes, so no lookup runs with an empty id list.
     */
    private Map<String, Object> getConsumeInfoForCalcBillPerson(long userId, String billId) {

        List<Consume> consumeList = consumeMapper.findNormalListByBillId(userId, billId);
        List<ProjectDto> projectDtoList = new ArrayList<>();
        List<Long> projectDtoListYes = new ArrayList<>();
        if (consumeList.size() > 0) {
            projectDtoList = commonService.findProjectDtoListByIds(userId,
                    consumeList.stream().map(Consume::getProjectId).distinct().collect(Collectors.toList()), "获取项目数据失败");
            projectDtoListYes = projectDtoList.stream().filter(item -> item.getSmall() == 20).map(ProjectDto::getId).collect(Collectors.toList());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("consumeList", consumeList);
        result.put("projectDtoList", projectDtoList);
        result.put("projectDtoListYes", projectDtoListYes);
        return result;
    }

    /**
     * Any exception, checked ones included, rolls back the update.
     */
    @Transactional(rollbackFor = Exception.class)
    public String updateConsumeForPc(long userId, long operatorEmployeeId, BillUpdateConsumeRequest request) {
        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(userId,
                request.getConsumeId());
        // Permission is needed only when the seller changes: no record and a positive id
        // requested, or a record with a different id. The check uses the context operator, not
        // operatorEmployeeId.
        if ((sellConsume == null && request.getSellEmployeeId() > 0L)
                || (sellConsume != null && request.getSellEmployeeId().longValue() != sellConsume.getSellEmployeeId())) {
            boolean updateSellEmployeeTask = gateService.task(AuthContext.getOperator().getEmployeeId(),
                    121012L);
            if (!updateSellEmployeeTask) {
                throw new RuntimeException("您没有修改营销人员的权限");
            }
        }
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(userId)
                .operatorEmployeeId(operatorEmployeeId)
                .request(request)
                .canCheckServiceBegin(true)
                .canCheckTask(true)
                .canTransferInsert(true)
                .actionFrom("pc")
                .successMessage("修改成功")
                .build();
        updateConsumeInner(updateConsumeDto);
        // The message is read from the dto after the inner update, not taken from the literal.
        return updateConsumeDto.getSuccessMessage();
    }

}
