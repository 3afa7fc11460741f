package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmpowerCreateRequest;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.DeleteConsumeDto;
import cn.ku52.taishan.finance.dto.EmployeeProjectForUpdateDto;
import cn.ku52.taishan.finance.dto.EmployeeUpdateConsumeDto;
import cn.ku52.taishan.finance.dto.UpdateConsumeDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.SellConsume;
import cn.ku52.taishan.finance.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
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
    ModelMapper modelMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    BasicClient basicClient;
    @Autowired
    CommonService commonService;

    @Autowired
    BillService billService;

    /**
     * 设备更改消费项目
     *
     * @param operator  操作者信息
     * @param consumeId 消费ID
     * @param projectId 要更改的项目ID
     * @return 更改后的消费数据
     */
    @Transactional(rollbackFor = Exception.class)
    public EmployeeUpdateConsumeDto deviceUpdateConsume(Operator operator, String consumeId, Long projectId) {

        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }
        if (projectId == null) {
            throw new ValidationException("项目ID不允许为空[projectId]");
        }

        if (projectId <= 0) {
            throw new ValidationException("项目ID不合法[projectId]");
        }

        // The room id comes from the auth context and must parse as a long, or a
        // NumberFormatException is thrown.
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        //是否允许技师修改项目
        String dictionaryUpdate = commonService.dictionaryFindByTypeId(operator.getUserId(), 2780L);

        // Setting 2780 with value 2 forbids project changes. A non-numeric value makes parseInt
        // throw.
        if (Integer.parseInt(dictionaryUpdate) == 2) {
            throw new RuntimeException("您无权更改项目");
        }
        //消费单据
        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        // Only consumes with status 10 may change; a pay value of 20 is also refused.
        if (consume.getStatus() != 10) {
            throw new ValidationException("消费单不是正常状态,不允许操作");
        }
        if (consume.getPay() == 20) {
            throw new ValidationException("消费单已经是支付状态,不允许操作");
        }
        // Nothing else on the consume may change; picking the same project is refused.
        if (consume.getProjectId() == projectId) {
            throw new ValidationException("项目与消费的原项目相同");
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        // Exactly one normal work record is required. The rebuilt request below sends a
        // single-employee works list built from it.
        if (workList.size() == 0) {
            throw new RuntimeException("该消费单没有工作记录,不允许操作");
        } else if (workList.size() > 1) {
            throw new RuntimeException("该消费单是多人服务项目,不允许操作");
        }
        Work work = workList.get(0);
        if (work.getEmployeeId() != operator.getEmployeeId()) {
            throw new RuntimeException("操作有误，非当前技师服务的项目");
        }

        // 不允许降价
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3620L);
        // The price rule applies only when setting 3620 equals 1. Any other number allows cheaper
        // projects.
        if (Integer.parseInt(dictionaryRes) == 1) {
            // Copies the pricing inputs of the current consume but swaps in the new project.
            // `projectPrice` then writes the price into this object, which is read back just
            // below.
            Consume consumePrice = Consume.builder()
                    .userId(consume.getUserId())
                    .projectId(projectId)
                    .serviceType(consume.getServiceType())
                    .clockType(consume.getClockType())
                    .starLevel(consume.getStarLevel())
                    .billId(consume.getBillId())
                    .build();
            commonService.projectPrice(consumePrice, true);
            // Prices are strings parsed as doubles, and the new price must be strictly higher.
            // With a current price of 98.00, a new 98.00 is refused and 128.00 passes.
            if (Double.parseDouble(consumePrice.getPrice()) <= Double.parseDouble(consume.getPrice())) {
                throw new RuntimeException("只能更换价格更高的项目哦");
            }
        }


        Map<String, Object> consumeRequestMap = new HashMap<>();
        consumeRequestMap.put("quantity", consume.getQuantity());
        consumeRequestMap.put("service_type", consume.getServiceType());
        consumeRequestMap.put("project_id", projectId);
        consumeRequestMap.put("clock_type", consume.getClockType());
        consumeRequestMap.put("service_begin", "");
        consumeRequestMap.put("room_id", consume.getRoomId());
        // Keeps the one employee already serving. The keys are snake_case because the map is
        // serialized to JSON for the update request.
        Map<String, Long> worksMap = new HashMap<>();
        worksMap.put("employee_id", work.getEmployeeId());
        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consumeId);
        BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                .consumeId(consumeId)
                .consume(JsonUtil.objToStr(consumeRequestMap))
                .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                .works(JsonUtil.objToStr(new ArrayList<Map<String, Long>>() {{
                    add(worksMap);
                }}))
                .build();
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(operator.getUserId())
                .operatorEmployeeId(operator.getEmployeeId())
                .request(billUpdateConsumeRequest)
                .canCheckServiceBegin(false)
                .canCheckTask(false)
                .canTransferInsert(true)
                .build();
        updateConsumeInner(updateConsumeDto);

        // 单独请求项目数据
        ProjectDto projectDto = commonService.findNormalProjectDtoById(operator.getUserId(),
                projectId, "获取项目数据失败");
        // Re-reads the consume after the update, so the response shows the stored result rather
        // than the values checked above.
        EmployeeUpdateConsumeDto res = modelMapper.map(
                consumeMapper.findOneById(operator.getUserId(), consumeId),
                EmployeeUpdateConsumeDto.class
        );
        res.setProjectInfo(projectDto);
        res.setProjectName(projectDto.getName());
        res.setProjectName2(projectDto.getName());
        // An unknown clock type yields an empty string, not null.
        res.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(res.getClockType(), ""));
        // The star level string is looked up only for a positive level; otherwise it stays unset.
        if (res.getStarLevel() > 0) {
            // 需要获取技师等级字符串
            String starLevelString = commonService.dictionaryFindValueById(operator.getUserId(), res.getStarLevel(), "获取技师星级数据失败");
            res.setStarLevelString(starLevelString);
        }
        return res;
    }

    /**
     * 获取可以当前技师修改的项目列表
     */
    public List<EmployeeProjectForUpdateDto> deviceProjectForUpdate(Operator operator, String consumeId) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费单ID不允许为空");
        }

        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费不存在");
        }

        if (consume.getStatus() != 10) {
            throw new RuntimeException("消费单不是正常状态,不允许操作");
        }

        //是否允许用户修改项目
        String dictionaryUpdate = commonService.dictionaryFindByTypeId(operator.getUserId(), 2780L);

        if (Integer.parseInt(dictionaryUpdate) == 2) {
            throw new RuntimeException("您无权更改项目");
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        if (workList.size() == 0) {
            throw new RuntimeException("该消费单没有工作记录,不允许操作");
        } else if (workList.size() > 1) {
            throw new RuntimeException("该消费单是多人服务项目,不允许操作");
        }
        Work work = workList.get(0);
        if (work.getEmployeeId() != operator.getEmployeeId()) {
            throw new RuntimeException("操作有误，非当前技师服务的项目");
        }

        JsonResult<List<ProjectDto>> projectRes = basicClient.projectFindNormalNotGoodsList(operator.getUserId());
        if (!projectRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectRes.getMessage());
        }
        // Every normal non-goods project is returned with a price computed from this consume's
        // star level, clock type and service type. That is one pricing call per project. The
        // current project and cheaper ones are not filtered out here; `deviceUpdateConsume`
        // rejects them.
        return projectRes.getData().stream().map(item -> {
            Consume consumePrice = Consume.builder()
                    .userId(consume.getUserId())
                    .projectId(item.getId())
                    .starLevel(consume.getStarLevel())
                    .clockType(consume.getClockType())
                    .serviceType(consume.getServiceType())
                    .billId(consume.getBillId())
                    .build();
            commonService.projectPrice(consumePrice, true);
            return EmployeeProjectForUpdateDto.builder()
                    .id(item.getId())
                    .price(consumePrice.getPrice())
                    .name(item.getName())
                    .number(item.getNumber())
                    .defaultQuantity(item.getDefaultQuantity())
                    .needRoom(item.getNeedRoom())
                    .clock(item.getClock())
                    .totalPerson(item.getTotalPerson())
                    .type(item.getType())
                    .serviceTime(item.getServiceTime())
                    .typeString(item.getTypeString())
                    .unitString(item.getUnitString())
                    .bedTypeString(item.getBedTypeString())
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * 设备更改消费钟种
     *
     * @param operator  操作者信息
     * @param consumeId 消费单ID
     * @param clockType 钟种
     * @return boolean
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceUpdateClockType(Operator operator, String consumeId, Integer clockType) {
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        mobileConsumeUpdateClockTypeInner(operator, consumeId, clockType);
        return true;
    }

    /**
     * 设备删除消费单（撤单）
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceDeleteConsume(Operator operator, String consumeId) {
        // Setting 2760 with value 2 forbids deleting.
        String dictionaryDelete = commonService.dictionaryFindByTypeId(operator.getUserId(), 2760L);
        if (Integer.parseInt(dictionaryDelete) == 2) {
            throw new RuntimeException("您无权删除项目");
        }
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        // A null billId skips the bill match check. employeeBack is 0, and the operator must be
        // one of the consume's workers.
        deleteConsumeInner(operator, consumeId, null, 0, true, true);
        return true;
    }

    public DeleteConsumeDto deleteConsumeForPc(Operator operator, String consumeId, String billId, Integer employeeBack, boolean canOperatorEmployeeId) {
        // 判断是否需要走前台开单审核
        DeleteConsumeDto deleteConsumeDto = new DeleteConsumeDto();
        // Double negation: the audit path runs only when the request came through the gateway and
        // setting 4930 parses to 1. Every other case deletes at once. A non-numeric setting value
        // throws before either path runs.
        if (!(!AuthContext.isGateway() || Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4930L)) != 1)) {

            // Only files an approval request; nothing is deleted here. The caller learns this from
            // action 0.
            deleteConsumeByConsumeIdForFrontAudit(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
            deleteConsumeDto.setAction(0);
            deleteConsumeDto.setMessage("已提交申请，需管理员审核才会生效!");
            return deleteConsumeDto;
        }

        // Goes through the proxy so `deleteConsume` runs in its own transaction. This method is
        // not transactional itself.
        billService.deleteConsume(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
        deleteConsumeDto.setAction(1);
        deleteConsumeDto.setMessage("删除成功");
        return deleteConsumeDto;
    }

    /**
     * 前台开单审核逻辑专用
     * 申请删除消费
     */
    private void deleteConsumeByConsumeIdForFrontAudit(Operator operator, String consumeId, String billId,
                                                       int employeeBack, boolean canOperatorEmployeeId) {

        // The operator's employee id is recorded as the requester, so it must be positive.
        if (operator.getEmployeeId() <= 0) {
            throw new RuntimeException("当前操作员工有误[0]");
        }

        // 先检测是否可以删除消费
        Map<String, Object> checkResult = checkForDeleteConsume(operator, consumeId, billId, employeeBack, canOperatorEmployeeId);
        Consume consume = (Consume) checkResult.get("consume");
        Bill bill = (Bill) checkResult.get("bill");
        // 再获取这个消费的详细信息，用于生成审批数据
        // 手牌数据
        Map<String, Object> empowerDataInfo = new HashMap<>();
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), bill.getHandId(), "获取手牌数据失败");
        // Defaults keep both keys present even when no room is found.
        Map<String, String> roomData = new HashMap<>();
        roomData.put("number", "");
        roomData.put("name", "");
        // Setting 2360 chooses the room source. With "1", the room comes from the consume and is
        // left blank when roomId is 0 or less. With any other value it is resolved through the
        // hand, and a failure there throws.
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // 查找房间数据
        if (createBillType.equals("1")) {
            if (consume.getRoomId() > 0) {
                RoomInnerDto roomInnerDto = commonService.findRoomDtoById(operator.getUserId(), consume.getRoomId(),
                        "房间不存在");
                roomData.put("number", roomInnerDto.getNumber());
                roomData.put("name", roomInnerDto.getName());
            }
        } else {
            RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(operator.getUserId(), bill.getHandId(),
                    "房间开单模式有误");
            roomData.put("number", roomInnerDto.getNumber());
            roomData.put("name", roomInnerDto.getName());
        }

        // 项目数据
        List<Map<String, Object>> projectList = new ArrayList<>();
        ProjectDto projectDto = commonService.findProjectDtoById(operator.getUserId(),
                consume.getProjectId(), "消费的项目数据不存在");
        Map<String, Object> projectData = new HashMap<>();
        projectData.put("name", projectDto.getName());
        projectData.put("quantity", consume.getQuantity());
        projectList.add(projectData);

        // 技师数据
        List<Map<String, Object>> employeeList = new ArrayList<>();
        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        // No work records gives an empty employee list. Entry order follows the returned map.
        if (workList.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(),
                    workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()),
                    "获取技师数据失败");
            for (Map.Entry<Long, EmployeeInfoDto> entry : employeeInfoDtoMap.entrySet()) {
                Map<String, Object> employeeData = new HashMap<>();
                employeeData.put("name", entry.getValue().getName());
                employeeData.put("number", entry.getValue().getNumber());
                employeeList.add(employeeData);
            }
        }
        // 请求basic模块接口，添加到授权模块
        empowerDataInfo.put("employee_id", new HashMap<String, String>() {{
            put("name", "操作员工ID");
            put("value", String.valueOf(operator.getEmployeeId()));
        }});
        empowerDataInfo.put("consume_id", new HashMap<String, String>() {{
            put("name", "消费ID");
            put("value", consumeId);
        }});
        empowerDataInfo.put("bill_id", new HashMap<String, String>() {{
            put("name", "账单ID");
            // May be null when the caller gave no bill id.
            put("value", billId);
        }});
        empowerDataInfo.put("hand_number", new HashMap<String, String>() {{
            put("name", "手牌号");
            put("value", handNumberDto.getNumber());
        }});
        empowerDataInfo.put("employee_back", new HashMap<String, String>() {{
            put("name", "是否将技师打回原位");
            put("value", String.valueOf(employeeBack));
        }});
        empowerDataInfo.put("room_number", new HashMap<String, String>() {{
            put("name", "房间号");
            put("value", roomData.get("number"));
        }});
        empowerDataInfo.put("room_name", new HashMap<String, String>() {{
            put("name", "房间名");
            put("value", roomData.get("name"));
        }});
        empowerDataInfo.put("project_list", new HashMap<String, Object>() {{
            put("name", "项目");
            put("value", projectList);
        }});
        empowerDataInfo.put("employee_list", new HashMap<String, Object>() {{
            put("name", "技师");
            put("value", employeeList);
        }});
        Map<String, Object> empowerData = new HashMap<>();
        empowerData.put("info", empowerDataInfo);
        empowerData.put("desc", "");
        // Type 120 with business type "consume:delete" identifies this request in the approval
        // module.
        EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder()
                .userId(operator.getUserId())
                .type(120)
                .employeeId(operator.getEmployeeId())
                .data(JsonUtil.objToStr(empowerData))
                .businessType("consume:delete")
                .build();
        JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
        // A failed call throws, and no approval request exists afterwards.
        if (!empowerRes.isSuccess()) {
            throw new RuntimeException("新增审批数据失败，basic模块接口错误: " + empowerRes.getMessage());
        }
    }

    /**
     * 删除消费
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteConsume(Operator operator, String consumeId, String billId, Integer employeeBack,
                                 boolean canOperatorEmployeeId) {
        deleteConsumeInner(operator, consumeId, billId, employeeBack, canOperatorEmployeeId, true);
        return true;
    }

    /**
     * 删除消费前的校验，返回消费单（consume）及其账单（bill）
     */
    public Map<String, Object> checkForDeleteConsume(Operator operator, String consumeId, String billId,
                                                     Integer employeeBack, boolean canOperatorEmployeeId) {

        int EMPLOYEE_BACK_YES = 1;
        int EMPLOYEE_BACK_NO = 0;

        // Only 0 or 1 is accepted.
        if (employeeBack != EMPLOYEE_BACK_YES && employeeBack != EMPLOYEE_BACK_NO) {
            throw new ValidationException("employeeBack不合法");
        }

        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }

        //消费单据
        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费不存在");
        }

        // A null billId skips this check; otherwise it must equal the consume's own bill.
        if (billId != null && !billId.equals(consume.getBillId())) {
            throw new ValidationException("账单ID与消费ID不匹配");
        }

        //是否限定只能操作当前技师服务的消费
        if (canOperatorEmployeeId) {
            List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId)
                    .stream().filter(item -> {
                        return item.getEmployeeId() == operator.getEmployeeId();
                    }).collect(Collectors.toList());
            if (workList.size() == 0) {
                throw new RuntimeException("操作有误，非当前技师服务的项目");
            }
        }

        Bill bill = billMapper.findOneById(operator.getUserId(), consume.getBillId());
        if (bill == null) {
            throw new DataNotExistException("该账单不存在");
        }
        // Consumes can be deleted only from bills in status 10 or 20.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            throw new ValidationException("该账单不是使用中的状态,不允许删除消费");
        }
        // The map keys "consume" and "bill" are read back by callers with casts.
        Map<String, Object> result = new HashMap<>();
        result.put("consume", consume);
        result.put("bill", bill);
        return result;
    }
}
