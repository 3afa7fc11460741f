package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.inner.BillCreateInner;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService {

    @Resource
    BillMapper billMapper;

    @Autowired
    GateService gateService;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    BasicClient basicClient;

    @Autowired
    RemarkRecordService remarkRecordService;

    @Autowired
    CommonService commonService;

    /**
     * 上钟器商品添加
     * @param operator
     * @param handId
     * @param projectInfo
     * @param clockType
     * @return
     * @throws Exception
     */
    public Map<String, Object> deviceGoodsInner(Operator operator, long handId, String projectInfo, Integer clockType) throws Exception {
        if(StringUtils.isEmpty(projectInfo)){
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        List<Map<String, Object>> projectInfoList;
        try {
            projectInfoList = (List<Map<String, Object>>) JsonUtil.strToObj(projectInfo, ArrayList.class);
        }catch (Exception e){
            throw new ValidationException("商品信息不合法[projectInfo]");
        }
        // The list must not be empty, since the first element is read later to decide the seller.
        if(projectInfoList.size() == 0){
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        if(handId <= 0){
            throw new RuntimeException("手牌ID不允许为空");
        }
        // 判断上钟器是否能添加项目信息
        String dictionaryPadCreateConsume = commonService.dictionaryFindByTypeId(operator.getUserId(), 2900L);
        // The dictionary value must be numeric, or parseInt throws. A value of 2 blocks the device
        // from adding items.
        if(Integer.parseInt(dictionaryPadCreateConsume) == 2){
            throw new ValidationException("上钟器不可加项目");
        }

        // 实例化数据
        String quantityEnd;
        List<Consume> projectInfoData = new ArrayList<>();
        for (Map<String, Object> map : projectInfoList) {
            if(!map.containsKey("project_id")){
                throw new ValidationException("请传递参数[project_id]");
            }
            if(!map.containsKey("quantity")){
                throw new ValidationException("请传递参数[quantity]");
            }

            if(clockType == null){
                // 没有传递步钟: 数量不大于10的保留一位小数,大于10的须为50的倍数,除以100后保留一位小数
                String quantity;
                int quantityInt;
                try {
                    // A JSON number with a fraction, such as 1.5, fails parseInt and is reported
                    // as an invalid quantity.
                    quantity = String.valueOf(map.get("quantity"));
                    quantityInt = Integer.parseInt(quantity);
                }catch (Exception e){
                    throw new ValidationException("数量不合法[quantity]");
                }
                // 正则校验
                if(!quantity.matches("[0-9]+")) {
                    throw new ValidationException("数量要求为整数类型(大于0)");
                }
                // Quantities from 11 to 49 always fail here, because they are above 10 and not a
                // multiple of 50.
                if(quantityInt > 10){
                    if(quantityInt % 50 > 0){
                        throw new ValidationException("数量只能是50的倍数");
                    }
                    // Multiples of 50 divided by 100 always end in .0 or .5, so scale 1 with DOWN
                    // never drops a digit. For example, 150 gives "1.5" and 200 gives "2.0".
                    quantityEnd = new BigDecimal(quantityInt).divide(new BigDecimal(100), 1, RoundingMode.DOWN).toString();
                }else {
                    quantityEnd = commonService.moneySetDecimal(quantity, 1);
                }
            }else {
                // 传递步钟时直接使用传入的数量
                quantityEnd = String.valueOf(map.get("quantity"));;
            }

            projectInfoData.add(
                Consume.builder()
                    .quantity(quantityEnd)
                    .projectId(commonService.objectToLong(map.get("project_id")))
                    .build()
            );
        }

        // 根据项目ID列表获取项目数据map
        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(
                operator.getUserId(),
                projectInfoData.stream().map(Consume::getProjectId).collect(Collectors.toList()),
                "获取项目数据失败");
        // 处理创建消耗实例化数据
        BillCreateRequest request = BillCreateRequest.builder()
                .handId(handId)
                .serviceType(10)
                .build();

        // 逻辑校验
        ProjectDto projectDto;
        List<Map<String, Object>> consumeList = new ArrayList<>();
        for (Consume item : projectInfoData) {
            projectDto = projectDtoMap.get(item.getProjectId());
            // Without a clock type, only normal goods are accepted. With a clock type, only
            // non-normal items are accepted, so one request never mixes both kinds.
            if(clockType == null && projectDto.getIsNormalGoods() == 0){
                throw new ValidationException("非普通商品,不允许添加");
            }
            if(clockType != null && projectDto.getIsNormalGoods() == 1){
                throw new ValidationException("普通商品,不允许添加");
            }

            Map<String, Object> consumeItem = new HashMap<>();
            consumeItem.put("service_type", 10);
            consumeItem.put("project_id", item.getProjectId());
            consumeItem.put("quantity", item.getQuantity());
            if(clockType == null){
                consumeItem.put("work", new ArrayList<>());
            } else {
                // The single work entry is the operator, so only one-person projects can take a
                // clock type here.
                if(projectDto.getTotalPerson() != 1){
                    throw new ValidationException("项目: "+ projectDto.getName() +" 不是单人项目,不允许添加");
                }
                Map<String, Object> work = new HashMap<>();
                work.put("employee_id", operator.getEmployeeId());
                work.put("clock_type", clockType);
                consumeItem.put("work", new ArrayList<Map<String, Object>>() {
                    {
                        add(work);
                    }
                });
            }

            // Projects with needRoom 0 take the current room from AuthContext. Projects that need
            // a room get 0.
            if(projectDto.getNeedRoom() == 0){
                consumeItem.put("room_id", AuthContext.getRoomId());
            }else {
                consumeItem.put("room_id", 0);
            }
            consumeList.add(consumeItem);
        }

        // 获取第一个项目数据,查看是不是普通商品
        if(projectDtoMap.get(projectInfoData.get(0).getProjectId()).getIsNormalGoods() == 1){
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取营销人员数据失败");
            // 营销人员情况
            if(employeeInfoDto.getSell() == 20L){
                request.setSellEmployeeId(operator.getEmployeeId());
            }
        }
        request.setConsumeList(JsonUtil.objToStr(consumeList));

        // 获取字典设置是否上钟器添加项目后,自动打印小票
        String dictionaryAddGoodsPrint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3900L);

        // 消耗创建
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canInsertTransfer(true)
                .canDeviceCreateConsume(true)
                .build();
        Map<String, Object> createMap = createInner(operator, request, createInnerRequest);

        // 结果集
        Map<String, Object> resMap = new HashMap<>();
        // A value of 1 asks the device to print. Any other numeric value means no print.
        if(Integer.parseInt(dictionaryAddGoodsPrint) == 1){
            resMap.put("need_print", 1);
        }else {
            resMap.put("need_print", 0);
        }
        resMap.put("consume_ids", createMap.get("consumeIds"));
        return resMap;
    }

    /**
     * 根据字典设置查找手牌ID: 按客人卡查找手牌,或按当前房间信息查找
     * @param userId
     * @param code
     * @param handNumberCode
     * @param beginBill
     * @return
     */
    private long findHandIdByHandNumberCode(long userId, String code, String handNumberCode, String beginBill){
        // When the caller does not pass the setting, it is read from dictionary 2360.
        if(beginBill == null){
            beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        }
        // "1" resolves the hand from the guest card code. Any other value uses the hand bound to
        // the AuthContext room, whose id must parse as a long.
        if(beginBill.equals("1")){
            if(StringUtils.isEmpty(handNumberCode)){
                throw new ValidationException("客人卡不允许为空");
            }
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByCode(userId, handNumberCode, code, "客人手牌无效");
            return handNumberDto.getId();
        }else{
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(userId, Long.parseLong(AuthContext.getRoomId()), "房间状态异常");
            return roomInnerDto.getHandId();
        }
    }

    /*================================================ 创建 ==============================================================*/
    /**
     * 创建消耗
     * @param request
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public String create(Operator operator, BillCreateRequest request) throws Exception{
        List<Map<String, Object>> transferListBefore = new ArrayList<>();
        // 根据手牌ID查询服务中的账单
        Bill billExists = billMapper.findServiceByHandId(operator.getUserId(), request.getHandId());
        if(billExists != null){
            // 判断备注是否有修改
            if(!Objects.equals(billExists.getRemark(), request.getRemark())){
                long now = Instant.now().getEpochSecond();
                // 修改账单
                int billUpdateRes = billMapper.updateRemarkById(billExists.getId(), request.getRemark(), now);
                // Zero affected rows throws, which rolls back the whole creation.
                if(billUpdateRes == 0){
                    throw new RuntimeException("账单备注修改失败");
                }
                // 创建备注修改记录
                transferListBefore.add(remarkRecordService.create(billExists.getUserId(), billExists.getHandId(), billExists.getId(), billExists.getRemark(), request.getRemark(), operator.getEmployeeId()));

                // 创建同步修改
                Map<String, Object>  transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "bill:update");
                // 更新条件 - 类 更新新值
                transferMap.put("conditionData", JsonUtil.objToStr(billExists));
                billExists.setRemark(request.getRemark());
                billExists.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(billExists));
                // 设置修改数据字段
                Map<String, Object>  modifyData = new HashMap<String, Object>(){
                    {
                        put("remark", billExists.getRemark());
                        put("updated_at", billExists.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferListBefore.add(transferMap);
            }
        }
        // 调用创建方法
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .haveServiceBegin(true)
                .canCheckTask(true)
                .build();
        Map<String, Object> map = createInner(operator, request, createInnerRequest);
        List<Map<String, Object>> transferListAfter = (List<Map<String, Object>>) map.get("transferList");
        // Order is kept: the remark record and bill:update come before the bill and consume
        // transfers.
        transferListBefore.addAll(transferListAfter);

        // 账单新建时尝试修改钟备注
        List<Consume> consumeList = (List<Consume>) map.get("consumeList");
        // The clock remark is only applied for a newly created bill. The event name tells a new
        // bill apart from added consumes.
        if(billExists == null){
            billUpdateRemarkForBillCreate(operator.getEmployeeId(), consumeList, transferListBefore);
            // 同步事件
            transferCommonService.insertList(transferListBefore, "bill:create");
        }else {
            transferCommonService.insertList(transferListBefore, "bill:add_consume");
        }
        // 返回结果
        return (String) map.get("batchId");
    }

    /**
     * 统一创建方法
     * @param operator
     * @param request
     * @param createInnerRequest
     * @return
     * @throws Exception
     */
    public Map<String, Object> createInner(Operator operator, BillCreateRequest request, CreateInnerRequest createInnerRequest) throws Exception {
        // 参数有效性验证
        if(!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(request.getServiceType())){
            throw new ValidationException("服务方式不合法[serviceType]");
        }
        // Zero is allowed for person count, member and seller. A seller of 0 skips the existence
        // check further down.
        if(request.getTotal_person() < 0){
            throw new ValidationException("人数不合法[total_person]");
        }
        if(request.getBillMemberId() < 0){
            throw new ValidationException("账单会员不合法[billMemberId]");
        }
        if(request.getSellEmployeeId() < 0){
            throw new ValidationException("销售员工不合法[sellEmployeeId]");
        }
        // 查询手牌
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(operator.getUserId(), request.getHandId(), "手牌不存在");
        // 创建账单
        List<Map<String, Object>> transferList = new ArrayList<>();
        // 获取字典设置
        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        Bill billData;
        // 判断手牌是否存在服务中的账单
        Bill billExists = billMapper.findServiceByHandId(operator.getUserId(), request.getHandId());
        // 不允许已经存在账单
        if(!createInnerRequest.isBillCanExists() && billExists != null){
            throw new RuntimeException("该手牌 ID: "+ request.getHandId() +"下已有账单");
        }
        if(billExists == null) {
            // 传递批次ID时验证拼为团体的权限
            if (StringUtils.isNotEmpty(request.getBatchId())) {
                boolean task = gateService.task(operator.getEmployeeId(), 121024L);
                if (!task) {
                    throw new RuntimeException("您没有拼为团体的权限");
                }
            }
            // 上钟器起钟时,按字典判断空手牌是否可以起钟
            if(createInnerRequest.isCanDeviceCreateByAppoint() && beginBill.equals("1")){
                String deviceFreeHandBegin = commonService.dictionaryFindByTypeId(operator.getUserId(), 4630L);
                if(Integer.parseInt(deviceFreeHandBegin) == 2){
                    throw new RuntimeException("上钟器空手牌不可以起钟");
                }
            }
            // 上钟器添加消耗时,按字典判断空手牌是否可以添加消耗
            if(createInnerRequest.isCanDeviceCreateConsume() && beginBill.equals("1")){
                String deviceFreeHandCreateConsume = commonService.dictionaryFindByTypeId(operator.getUserId(), 4620L);
                if(Integer.parseInt(deviceFreeHandCreateConsume) == 2){
                    throw new RuntimeException("上钟器空手牌不可以添加消耗(或商品)");
                }
            }
            // 是否验证开单权限
            if(createInnerRequest.isCanCheckTask()){
                boolean task = gateService.task(operator.getEmployeeId(), 123004L);
                if (!task) {
                    throw new RuntimeException("您没有开单的权限");
                }
            }
            //创建账单
            billData = this.createBill(operator.getUserId(), request.getHandId(), request.getBatchId(), operator.getEmployeeId(), request.getServiceType(), transferList, request.getRemark(),true);
        }else {
            // 是否验证添加消耗权限
            if(createInnerRequest.isCanCheckTask()){
                boolean task = gateService.task(operator.getEmployeeId(), 123005L);
                if (!task) {
                    throw new RuntimeException("您没有添加消耗的权限");
                }
            }

            // 批次ID验证
            if(StringUtils.isNotEmpty(request.getBatchId()) && !request.getBatchId().equals(billExists.getBatchId())){
                throw new ValidationException("批次ID不合法");
            }
            // Only status 10 or 20 may take more consumes. Status 20 is moved back to 10 before
            // adding.
            if(billExists.getStatus() != 10 && billExists.getStatus() != 20){
                throw new RuntimeException("该账单不是服务中的状态,不允许操作");
            }
            billData = billExists;
            // 修改为服务中
            if(billExists.getStatus() == 20) {
                this.updateStatus(billExists, 10, transferList);
            }
        }
        // 获取房间数据
        long roomId = 0;
        // The room lookup happens only under setting "2". Otherwise the bill room stays 0.
        if(beginBill.equals("2")){
            // The basic client call runs with this user and employee "0" in AuthContext. Both are
            // removed right after the call.
            AuthContext.setUserId(String.valueOf(operator.getUserId()));
            AuthContext.setEmployeeId("0");
            JsonResult<RoomDto> roomRes = basicClient.roomFindOneNormalByHandId(operator.getUserId(), request.getHandId());
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if(!roomRes.isSuccess()){
                throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
            }
            if(roomRes.getData() == null){
                throw new DataNotExistException("手牌ID不存在");
            }
            roomId = roomRes.getData().getId();
        }
        // 营销人员存在验证
        if(request.getSellEmployeeId() != 0){
            commonService.findEmployeeInfoDtoById(operator.getUserId(), request.getSellEmployeeId(), "销售员工不合法" );
        }
        // 处理消耗参数
        BillCreateInner billCreateInner = BillCreateInner.builder()
                .billRoomId(roomId)
                .handNumber(handNumberDto.getNumber())
                .haveServiceBegin(createInnerRequest.isHaveServiceBegin())
                .consumeList(request.getConsumeList())
                .sellEmployeeId(request.getSellEmployeeId())
                .canAuto(createInnerRequest.isCanAuto())
                .canCreateByAppointOrder(createInnerRequest.isCanCreateByAppointOrder())
                .isPad(createInnerRequest.isPad())
                .canOvertime(createInnerRequest.isCanOvertime())
                .canCreateSourceDeviceEmployee(createInnerRequest.isCanCreateSourceDeviceEmployee())
                .build();
        //创建消耗
        List<Consume> consumeList = this.checkConsumeDataAndInsert(
                operator,
                billCreateInner,
                billData,
                transferList
        );
        // 账单创建后的操作
        this.createBillAfter(operator.getUserId(), transferList);
        // 转移同步
        if(createInnerRequest.isCanInsertTransfer()){
            // 同步事件
            transferCommonService.insertList(transferList, "consume:create");
        }

        // 结果集
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("batchId", billData.getBatchId());
        resMap.put("billId", billData.getId());
        resMap.put("consumeList", consumeList);
        resMap.put("transferList", transferList);
        // 消耗ID
        resMap.put("consumeIds", consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        return resMap;
    }

}
