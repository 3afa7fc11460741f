package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmpowerCreateRequest;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.ConsumeUpdateInner;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bill-level consume changes. Checks the input, updates the consumes, and records transfer entries
 * for each change.
 */
@Service
public class BillService {
    @Resource
    BillMapper billMapper;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Resource
    BasicClient basicClient;

    @Autowired
    CommonService commonService;

    /**
     * 发起修改营销人员审批
     *
     * @param operatorEmployeeId    操作员工id
     * @param bill                  账单
     * @param consume               消费单
     * @param workEmployeeIds       消费员工id集合
     * @param preSellEmployeeId     原销售员工id
     * @param newSellEmployeeId     新销售员工id
     */
    private List<Map<String, Object>> changeSellEmployeeForFrontAudit(
            long userId,
            long operatorEmployeeId,
            Bill bill,
            Consume consume,
            List<Long> workEmployeeIds,
            long preSellEmployeeId,
            long newSellEmployeeId
    ) {
        // The operator must be a positive id before any remote lookup runs. userId scopes every
        // lookup and the approval request.
        if (operatorEmployeeId <= 0){
            throw new RuntimeException("当前操作员工有误[0]");
        }

        Map<String, Object> empowerDataInfo = new HashMap<>();

        //获取手牌数据
        final HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId, bill.getHandId(), "获取手牌数据失败");

        //房间数据
        Map<String, String> roomData = new HashMap<>();
        // Start with empty strings so room_number and room_name are "" rather than null when no
        // room is looked up.
        roomData.put("number", "");
        roomData.put("name", "");

        //房间开单模式
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // The dictionary value decides where the room comes from. With "1" the consume's own room
        // is used, and only when its id is positive. Any other value resolves the room through the
        // hand and fails if none is found.
        if (createBillType.equals("1")){
            if (consume.getRoomId() > 0){
                final RoomInnerDto roomInnerDto = commonService.findRoomDtoById(userId, consume.getRoomId(), "房间不存在");
                roomData.put("number", roomInnerDto.getNumber());
                roomData.put("name", roomInnerDto.getName());
            }
        }else{
            final RoomInnerDto roomInnerDto = commonService.findRoomDtoByHandId(userId, bill.getHandId(), "房间开单模式有误");
            roomData.put("number", roomInnerDto.getNumber());
            roomData.put("name", roomInnerDto.getName());
        }

        //项目数据
        List<Map<String, Object>> projectList = new ArrayList<>();
        final ProjectDto projectDto = commonService.findProjectDtoById(userId, consume.getProjectId(), "消费的项目数据不存在");
        Map<String, Object> projectData = new HashMap<>();
        projectData.put("name", projectDto.getName());
        projectData.put("quantity", consume.getQuantity());
        projectList.add(projectData);

        // All ids are gathered so employee data comes from a single lookup. The same employee can
        // appear twice, e.g. as a worker and as a seller.
        List<Long> allEmployeeIds = new ArrayList<>();

        if (workEmployeeIds.size() > 0){
            allEmployeeIds.addAll(workEmployeeIds);
        }
        if (preSellEmployeeId > 0){
            allEmployeeIds.add(preSellEmployeeId);
        }
        if(newSellEmployeeId > 0){
            allEmployeeIds.add(newSellEmployeeId);
        }

        //基础业务技师数据
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, allEmployeeIds, "获取技师数据失败");

        List<Map<String, Object>> employeeList = new ArrayList<>();
        // Only worker ids go into employee_list; the previous and new sellers are reported in
        // their own entries.
        if (workEmployeeIds.size() > 0){
            for(int i = 0; i < workEmployeeIds.size(); i++){
                // An id missing from the lookup gets a blank EmployeeInfoDto instead of raising an
                // error, so the list keeps one entry per worker id and stays in input order.
                final EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.getOrDefault(workEmployeeIds.get(i), new EmployeeInfoDto());
                Map<String, Object> employeeData = new HashMap<>();
                employeeData.put("name", employeeInfoDto.getName());
                employeeData.put("number", employeeInfoDto.getNumber());
                employeeList.add(employeeData);
            }
        }
        // Each info entry has the shape {name: display label, value}, and the approval data is
        // serialised from these.
        empowerDataInfo.put("update_type", new HashMap<String, Object>(){{
            put("name", "更新类型");
            put("value", 1);
        }});
        empowerDataInfo.put("employee_id", new HashMap<String, String>(){{
            put("name", "操作员工ID");
            put("value", String.valueOf(operatorEmployeeId));
        }});
        empowerDataInfo.put("consume_id", new HashMap<String, String>(){{
            put("name", "消费ID");
            put("value", consume.getId());
        }});
        empowerDataInfo.put("hand_number", new HashMap<String, String>(){{
            put("name", "手牌号");
            put("value", handNumberDto.getNumber());
        }});
        empowerDataInfo.put("room_number", new HashMap<String, String>(){{
            put("name", "房间号");
            put("value", roomData.get("number"));
        }});
        empowerDataInfo.put("room_name", new HashMap<String, String>(){{
            put("name", "房间名");
            put("value", roomData.get("name"));
        }});

        empowerDataInfo.put("project_list", new HashMap<String, Object>(){{
            put("name", "项目");
            put("value", projectList);
        }});

        empowerDataInfo.put("employee_list", new HashMap<String, Object>(){{
            put("name", "技师");
            put("value", employeeList);
        }});

        Map<String, String> preSellEmployeeMap = new HashMap<>();
        preSellEmployeeMap.put("name", "");
        preSellEmployeeMap.put("number", "");
        if (preSellEmployeeId > 0){
            final EmployeeInfoDto preSellEmployeeInfoDto = employeeInfoDtoMap.getOrDefault(preSellEmployeeId, new EmployeeInfoDto());
            preSellEmployeeMap.put("name", preSellEmployeeInfoDto.getName());
            preSellEmployeeMap.put("number", preSellEmployeeInfoDto.getNumber());
        }

        empowerDataInfo.put("prev_sell_employee", new HashMap<String, String>(){{
            put("name", "原营销人员");
            // The value is "number name" joined by one space, e.g. number "08" and name "Wang"
            // give "08 Wang"; with no previous seller it is a single space.
            put("value", preSellEmployeeMap.get("number") + " " + preSellEmployeeMap.get("name"));
        }});

        Map<String, Object> newSellEmployeeMap = new HashMap<>();
        newSellEmployeeMap.put("name", "");
        newSellEmployeeMap.put("number", "");
        // Default id 0 so new_sell_employee_id is sent as "0" when no new seller is given.
        newSellEmployeeMap.put("id", 0L);
        if (newSellEmployeeId > 0){
            final EmployeeInfoDto newSellEmployeeInfoDto = employeeInfoDtoMap.getOrDefault(newSellEmployeeId, new EmployeeInfoDto());
            newSellEmployeeMap.put("name", newSellEmployeeInfoDto.getName());
            newSellEmployeeMap.put("number", newSellEmployeeInfoDto.getNumber());
            newSellEmployeeMap.put("id", newSellEmployeeId);
        }
         empowerDataInfo.put("new_sell_employee", new HashMap<String, String>(){{
            put("name", "新营销人员");
            put("value", newSellEmployeeMap.get("number") + " " + newSellEmployeeMap.get("name"));
        }});

        empowerDataInfo.put("new_sell_employee_id", new HashMap<String, String>(){{
            put("name", "新营销人员ID");
            put("value", String.valueOf(newSellEmployeeMap.get("id")));
        }});

        Map<String, Object> empowerData = new HashMap<>();
        empowerData.put("info", empowerDataInfo);
        empowerData.put("desc", "");

        // transferInsert is false, so this approval request is not written to the transfer log.
        EmpowerCreateRequest empowerCreateRequest = EmpowerCreateRequest.builder()
                .userId(userId)
                .type(130)
                .employeeId(operatorEmployeeId)
                .data(JsonUtil.objToStr(empowerData))
                .businessType("consume:change_sell_employee")
                .transferInsert(false)
                .build();
        JsonResult<List<Map<String, Object>>> empowerRes = basicClient.empowerCreate(empowerCreateRequest);
        // A failed approval call throws, which makes a transactional caller roll back its changes.
        if (!empowerRes.isSuccess()) {
            throw new RuntimeException("新增审批数据失败，basic模块接口错误: " + empowerRes.getMessage());
        }

        return empowerRes.getData();
    }

    /**
     * app 更新消费 检测数据
     */
    private Map<String, ConsumeUpdateInner> padUpdateV2CheckConsumeData(String consumeData){
        //解析消费数据
        /*
         * id: 消费ID
         * room_id: 房间ID
         * employee_id: 技师ID
         * clock_type: 钟类型
         * quantity: 数量
         */
        final List<Map<String, Object>> consumeDataList;
        try {
            // Any parse failure, including a null result or a non-list result, is reported as
            // invalid consume data.
            consumeDataList = new ArrayList(JsonUtil.strToObj(consumeData, ArrayList.class));
        }catch (Exception e){
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        //前置检查
        if (consumeDataList.size() == 0){
            throw new ValidationException("消费数据不合法[consumeData]");
        }
        Map<String, ConsumeUpdateInner> consumeListMap = new HashMap<>();
        for(Map<String, Object> map: consumeDataList){
            if(!map.containsKey("id")){
                throw new ValidationException("请传递消费ID参数[id]");
            }
            if(StringUtils.isEmpty((String) map.get("id"))){
                throw new ValidationException("消费ID不允许为空[id]");
            }
            //房间ID
            if(!map.containsKey("room_id")){
                throw new ValidationException("请传递房间ID参数[room_id]");
            }
            long roomId = commonService.objectToLong(map.get("room_id"));
            // Zero is accepted for room_id, and negative values are rejected; employee_id follows
            // the same rule.
            if(roomId < 0){
                throw new ValidationException("房间ID不合法[room_id]");
            }
            //技师ID
            if(!map.containsKey("employee_id")){
                throw new ValidationException("请传递技师ID参数[employee_id]");
            }
            long employeeId = commonService.objectToLong(map.get("employee_id"));
            if(employeeId < 0){
                throw new ValidationException("技师ID不合法[employee_id]");
            }
            //钟类型
            if(!map.containsKey("clock_type")){
                throw new ValidationException("请传递钟类型参数[clock_type]");
            }
            int clockType = (int) map.get("clock_type");
            if(!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)){
                throw new ValidationException("钟类型不合法[clock_type]");
            }
            //数量
            if(!map.containsKey("quantity")){
                throw new ValidationException("请传递参数[quantity]");
            }
            String quantity;
            try {
                quantity = String.valueOf(map.get("quantity"));
            }catch (Exception e){
                throw new ValidationException("数量不合法[quantity]");
            }
            if(StringUtils.isEmpty(quantity)){
                throw new ValidationException("数量不允许为空[quantity]");
            }
            // The quantity is checked as a string before conversion, so a malformed value never
            // reaches moneySetDecimal.
            commonService.checkStringQuantity(quantity, "数量不合法[quantity]", true);
            // Entries are keyed by consume id, so a repeated id in the input replaces the earlier
            // entry and only the last one is kept.
            consumeListMap.put(
                    (String) map.get("id"),
                    ConsumeUpdateInner.builder()
                            .id((String) map.get("id"))
                            .quantity(
                                    commonService.moneySetDecimal(quantity, 1)
                            )
                            .clockType(
                                    (int) map.get("clock_type")
                            )
                            .employeeId(employeeId)
                            .roomId(roomId)
                            .build()
            );

        }
        return consumeListMap;
    }

    /**
     * APP 消费更新 用于[已下单，已开单]
     * @param operator 用户身份
     * @param billId 账单ID
     * @param consumeData map[{id: 消费ID, room_id: 房间ID, employee_id: 员工ID, clock_type: 钟类型, quantity: 数量}]
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean padUpdateV2(Operator operator, String billId, String consumeData){
        if(org.springframework.util.StringUtils.isEmpty(billId)){
            throw new ValidationException("账单ID不允许为空[billId]");
        }
        if(org.springframework.util.StringUtils.isEmpty(consumeData)){
            throw new ValidationException("消费数据不允许为空[consumeData]");
        }
        //解析消费数据
        final Map<String, ConsumeUpdateInner> consumeListMap = padUpdateV2CheckConsumeData(consumeData);

        //账单检测
        final Bill bill = billMapper.findOneById(operator.getUserId(), billId);
        if(bill == null){
            throw new DataNotExistException("账单不存在");
        }

        // Only bills in status 10 or 20 can be changed.
        if(bill.getStatus() != 10 && bill.getStatus() != 20){
            throw new ValidationException("该账单不是正常状态,不允许修改");
        }

        final List<String> consumeIds = consumeListMap.values().stream().map(ConsumeUpdateInner::getId).collect(Collectors.toList());
        if(consumeIds.size() != new HashSet<>(consumeIds).size()){
            throw new ValidationException("消费单ID不允许重复");
        }

        final List<Consume> consumeBillList = consumeMapper.findNotPayByIds(operator.getUserId(), consumeIds);
        // Every id must match an unpaid consume of this user. If any id is missing or already
        // paid, the whole update is rejected.
        if(consumeBillList.size() != consumeIds.size()){
            throw new ValidationException("消费单ID不合法");
        }
        //旧房间时钟数据
        final Map<String, List<Work>> workListMap = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeIds).stream().collect(Collectors.groupingBy(Work::getConsumeId));

        Map<String, Work> workMap = new HashMap<>();
        List<Map<String, Object>> transferList = new ArrayList<>();
        for(Consume consume: consumeBillList){
            // A consume with no normal work row gets no workMap entry.
            if(workListMap.containsKey(consume.getId())){
                List<Work> workList = workListMap.get(consume.getId());
                // Only consumes with at most one normal work row can be edited. One multi-worker
                // consume rejects the whole request, and the transaction rolls it back.
                if(workList.size() > 1){
                    throw new RuntimeException("不可修改多人消费 ID:" + consume.getId());
                }
                workMap.put(consume.getId(), workList.get(0));
            }
        }

        //消费更新
        this.padUpdateV2ForUpdateConsume(
                operator,
                bill,
                consumeBillList,
                workMap,
                consumeListMap,
                transferList
        );

        // transferList is filled during the consume update and written inside the same
        // transaction, so it is rolled back together with the update.
        transferCommonService.insertList(transferList, "consume:update");

        return true;
    }
}
