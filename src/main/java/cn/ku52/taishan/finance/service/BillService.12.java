package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Starts bills from the clock device, with or without a schedule entry. Each path reads store
 * dictionary settings by type id to decide which hands, rooms and projects are allowed.
 */
@Service
public class BillService {

    @Resource
    BillMapper billMapper;
    @Autowired
    ScheduleClient scheduleClient;
    @Autowired
    CommonService commonService;

    /**
     * 上钟器【开单、加钟、加商品】，无排钟数据起钟
     *
     * @param operator 当前登录用户对象
     * @param code 客人卡查询时使用的编码
     * @param handId 手牌id
     * @param handNumberCode 手牌码
     * @param projectList 字段 project_id,quantity,clock_type
     * @param handSource 手牌来源
     * @return Map
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceNoAppointBegin(Operator operator, String code, Long handId, String handNumberCode, String projectList, Integer handSource) throws Exception {
        if (StringUtils.isEmpty(projectList)) {
            throw new ValidationException("商品信息不允许为空[projectList]");
        }

        // Checked against the device's logged-in room before any hand or project input is read.
        employeeCanAddOther(operator, Long.parseLong(AuthContext.getRoomId()));

        // 配置为2时不允许无排钟数据起钟
        String canCreate = commonService.dictionaryFindByTypeId(operator.getUserId(), 3080L);
        // The dictionary value is parsed as an integer, so a non-numeric value throws.
        if (Integer.parseInt(canCreate) == 2) {
            throw new RuntimeException("门店不可无排钟数据起钟哦");
        }

        // 验证手牌,并返回可使用的手牌id
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, Long.parseLong(AuthContext.getRoomId()), true);

        // 就是正常的输入手牌
        if (Objects.equals(handIdEnd, handId) && handSource == 20) {
            String deviceBeginCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4600L);
            if (Integer.parseInt(deviceBeginCanInputHand) != 1) {
                throw new RuntimeException("上钟器 起钟/加钟/加商品 不可以手动输入手牌号");
            }

            // 配置为2时，输入的手牌必须已开单
            String noBillCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L);
            if (Integer.parseInt(noBillCanInputHand) == 2) {
                String billId = billMapper.findServiceIdByHandId(operator.getUserId(), handId);
                if (billId == null) {
                    throw new RuntimeException("没有开单的手牌不可以输手牌 起钟/加钟/加商品");
                }
            }
        }

        List<Map<String, Object>> consumeList;
        try {
            consumeList = JsonUtil.strToObj(projectList, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费数据不合法[projectList]");
        }
        // An empty JSON array parses but is rejected here.
        if (consumeList.size() == 0) {
            throw new ValidationException("消费数据不允许为空[projectList]");
        }

        List<Map<String, Object>> consumeListRequest = new ArrayList<>();
        // Each item is rebuilt with only project_id, quantity and clock_type from the input, plus
        // the device room and service type 10. Other keys are dropped, and the logged-in employee
        // is the only worker.
        for (Map<String, Object> map : consumeList) {
            // Only presence is checked; a key with a null value passes.
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递参数[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递参数[quantity]");
            }
            if (!map.containsKey("clock_type")) {
                throw new ValidationException("请传递参数[clock_type]");
            }
            Map<String, Object> consumeDataItem = new HashMap<>();
            consumeDataItem.put("project_id", map.get("project_id"));
            consumeDataItem.put("quantity", map.get("quantity"));
            consumeDataItem.put("room_id", AuthContext.getRoomId());
            consumeDataItem.put("service_type", 10);

            Map<String, Object> workMap = new HashMap<>();
            workMap.put("employee_id", operator.getEmployeeId());
            workMap.put("clock_type", map.get("clock_type"));
            consumeDataItem.put("work", new ArrayList<Map<String,Object>>() {
                {
                    add(workMap);
                }
            });

            consumeListRequest.add(consumeDataItem);
        }

        // Service type 10 here matches the service_type set on every consume item.
        BillCreateRequest request = BillCreateRequest.builder()
                .handId(handIdEnd)
                .serviceType(10)
                .consumeList(JsonUtil.objToStr(consumeListRequest))
                .build();
        // 无排钟数据起钟
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canInsertTransfer(true)
                .canDeviceCreateConsume(true)
                .build();
        Map<String, Object> createConsumeRes = this.createInner(operator, request, createInnerRequest);
        // createInner is expected to put a List<Consume> under "consumeList"; the cast is
        // unchecked.
        List<Consume> consumeCreateList = (List<Consume>) createConsumeRes.get("consumeList");

        // The response below reads each consume's project name from this map, so the lookup has to
        // cover every created project.
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeCreateList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取技师数据失败");
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), Long.parseLong(AuthContext.getRoomId()), "当前房间不存在");

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("message", "起钟成功");

        List<Map<String, Object>> consumeListMap = consumeCreateList.stream().map(item -> new HashMap<String, Object>() {
            {
                put("room_str", roomInnerDto.getNumber());
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());    // 项目名
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));  // 钟类型
                // leftPad fills to three digits: "7" becomes "007", while "1234" is kept whole.
                put("employee_str", StringUtils.leftPad(employeeInfoDto.getNumber(), 3, "0"));    // 技师编号补齐三位 1==001
            }
        }).collect(Collectors.toList());

        resMap.put("consumeList", consumeListMap);
        return resMap;
    }

    /**
     *
     * 上钟器 - 起钟 - 开始有排钟数据
     *
     * @param operator 当前登录用户对象
     * @param deviceRoomId 当前使用的设备对应的房间id
     * @param code 客人卡查询时使用的编码
     * @param handId 手牌id
     * @param handNumberCode 手牌码
     * @param projectIds 替换待定项目的项目id，按待定项目顺序对应
     * @param inputRoomId 输房间号的房间id
     * @param handSource 手牌来源
     * @return 当前执行起钟的数据
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, String>> deviceBegin(Operator operator, Long deviceRoomId, String code, Long handId, String handNumberCode, String projectIds, Long inputRoomId, Integer handSource) throws Exception {
        // With 3160 set to 1 the typed room is used and must be a positive id. Otherwise the
        // device's own room is used.
        String chooseRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3160L);   // 1=使用输入的房间，否则使用设备房间
        RoomInnerDto beginRoomInnerDto;
        if (Integer.parseInt(chooseRoom) == 1) {
            if (inputRoomId == null || inputRoomId <= 0) {
                throw new ValidationException("房间ID不允许为空");
            }
            beginRoomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), inputRoomId, "房间状态异常");
        } else {
            beginRoomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), deviceRoomId, "上钟器房间有误");
        }
        // The id comes from the looked-up room, not straight from the request.
        Long beginRoomId = beginRoomInnerDto.getId();

        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误:" + appointRes.getMessage());
        }
        if (appointRes.getData() == null) {
            throw new RuntimeException("您没有待起钟数据");
        }

        AppointOrderInnerDto appointOrderInnerDto = appointRes.getData();

        // 校验起钟房间是否为排钟指定房间
        checkRoomBeginAppoint(operator.getUserId(), beginRoomId, appointOrderInnerDto.getRoomId(), appointOrderInnerDto.getRoomNumber());

        Map<Long, ProjectDto> projectDtoMap = new HashMap<>();
        String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(), 3050L);
        // 配置为2时，用传入的项目替换排钟中的待定项目
        if (Integer.parseInt(pendProjectQz) == 2) {
            // 获取排钟中所有项目待起钟的项目
            List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
            List<Long> contentProjectIds = content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());

            // 获取待起钟项目的详细信息
            List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(operator.getUserId(), contentProjectIds, "项目不存在");
            projectDtoMap.putAll(projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity())));

            // isPend 20 marks a pending project and 10 a normal one, which is how the checks below
            // treat them.
            List<Long> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).map(ProjectDto::getId).collect(Collectors.toList());
            if (projectDtoListPendYes.size() > 0) {
                if (StringUtils.isEmpty(projectIds)) {
                    throw new ValidationException("参数项目IDS不允许为空");
                }
                List<Long> projectIdList;
                try {
                    projectIdList = commonService.arrStrToArrayList(projectIds);
                } catch (Exception e) {
                    throw new ValidationException("请按照要求传入项目ID");
                }
                if (projectIdList.size() == 0) {
                    throw new ValidationException("请对应选择需要的品项");
                }
                // Comparing against a HashSet size catches repeats: "5,5" gives 2 ids but a set of
                // 1.
                if (projectIdList.size() != new HashSet<>(projectIdList).size()) {
                    throw new ValidationException("项目ID不允许重复");
                }

                // 传入的项目,和排钟中的待定项目数量不一致，报错
                if (projectIdList.size() != projectDtoListPendYes.size()) {
                    throw new ValidationException("请正确传入选择的品项(需要的待定品项数量不匹配)");
                }

                // 传入的项目不能是排钟中已有的非待定项目
                List<Long> projectExists = projectDtoList.stream().map(ProjectDto::getId)
                        .filter(item -> !projectDtoListPendYes.contains(item))
                        .filter(projectIdList::contains)
                        .collect(Collectors.toList());
                if (projectExists.size() > 0) {
                    throw new ValidationException("传入的项目ID,在排钟数据中已存在");
                }

                // 校验传入的项目是正常的非待定项目
                List<ProjectDto> projectDtoListPendNo = commonService.findProjectDtoListByIds(operator.getUserId(), projectIdList, "获取项目数据失败")
                        .stream().filter(item -> item.getIsPend() == 10).collect(Collectors.toList());
                if (projectDtoListPendNo.size() != projectIdList.size()) {
                    throw new ValidationException("传入项目不允许是待定品相");
                }

                // Adds the replacements so their names resolve when the response is built.
                projectDtoMap.putAll(projectDtoListPendNo.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity())));

                List<Map<String, Object>> contentNew = new ArrayList<>();

                // 把这个project_id 替换了
                int index = 0;
                for (Map<String, Object> stringObjectMap : content) {
                    long projectId = commonService.objectToLong(stringObjectMap.get("project_id"));
                    if (projectDtoListPendYes.contains(projectId)) {
                        // Pending rows are replaced in content order, each taking the next id from
                        // projectIds. With content [A pending, B, C pending] and projectIds "X,Y",
                        // A becomes X, C becomes Y, and B stays.
                        long replaceProjectId = projectIdList.get(index);
                        ProjectDto projectDto = projectDtoMap.get(replaceProjectId);
                        // Number and name are overwritten along with the id, so the content never
                        // shows the pending project's name next to the new id.
                        stringObjectMap.put("project_id", replaceProjectId);
                        stringObjectMap.put("project_number", projectDto.getNumber());
                        stringObjectMap.put("project_name", projectDto.getName());
                        index += 1;
                    }
                    contentNew.add(stringObjectMap);
                }

                // This is written back before createBillForAppointOrder reads the appoint order,
                // so the bill is created with the replacement projects.
                appointOrderInnerDto.setProjectContent(JsonUtil.objToStr(contentNew));
            }
        }

        // Checked against the resolved start room, which may differ from the device room.
        employeeCanAddOther(operator, beginRoomId);

        // Passing false means that when 2360 is not "1" no room-bound hand is looked up. handIdEnd
        // then stays null and the hand checks below are skipped.
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, beginRoomId, false);
        if (handIdEnd != null) {
            // With 4600 set to 1 a positive handId is required, so a hand found only through a
            // card code is rejected here.
            if (1 == Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4600L))) {
                if (handId == null || handId <= 0) {
                    throw new RuntimeException("上钟器起钟手动输入手牌号，手牌必传");
                }
                // Only a typed hand (source 20) is checked for an open bill. Here every 4780 value
                // other than 1 demands one.
                if (handSource == 20 && 1 != Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L))) {
                    if (billMapper.findServiceIdByHandId(operator.getUserId(), handIdEnd) == null) {
                        throw new RuntimeException("没有开单的手牌不可以输手牌 起钟/加钟/加商品");
                    }
                }
            } else {
                // With typing disabled, a passed handId is refused and the hand must come from a
                // card code.
                if (handId != null && handId > 0) {
                    throw new RuntimeException("上钟器起钟不允许手牌输入手牌号");
                }
            }
        }

        List<Consume> consumeList = this.createBillForAppointOrder(operator, appointOrderInnerDto, handIdEnd, beginRoomId, false, false, true, "bill:create_from_appoint_device_begin");
        // This map is empty only when the replacement branch did not run. In that case names are
        // looked up from the created consumes.
        if (projectDtoMap.size() == 0) {
            projectDtoMap.putAll(commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败"));
        }
        return consumeList.stream().map(item -> new HashMap<String, String>() {
            {
                put("room_str", beginRoomInnerDto.getNumber());
                put("employee_str", StringUtils.leftPad(appointOrderInnerDto.getEmployeeNumber(), 3, "0"));    // 技师编号补齐三位 1==001
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));  // 钟类型
            }
        }).collect(Collectors.toList());
    }

    /**
     * 获取手牌ID，进行了业务逻辑校验
     *
     * @param userId 用户id
     * @param handId 传入的手牌ID
     * @param handSource 传入的手牌来源，只允许10或20
     * @param handNumberCode 传入的手牌编码，用于查询对应的手牌id
     * @param code 按手牌编码查询时使用的编码
     * @param roomId 房间id
     * @param needRoomConfigData 是否需要获取房间绑定的手牌
     * @return 查询到的手牌id，不需要房间手牌时返回null
     */
    public Long getHandIdByConfig(long userId, Long handId, Integer handSource, String handNumberCode, String code, Long roomId, boolean needRoomConfigData) {
        // 配置为1时使用传入的手牌或刷客人卡，否则使用房间绑定的手牌
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // This is a string comparison, so only exactly "1" selects passed or card hands. Any other
        // value falls through to the room's bound hand.
        if (createBillType.equals("1")) {
            // A positive handId wins over handNumberCode. The code is read only when no id is
            // given.
            if (handId != null && handId > 0) {
                if (handSource != 20 && handSource != 10) {
                    throw new ValidationException("手牌ID的来源不正确");
                }
                // 判断当前传入的手牌id是否存在
                commonService.findHandNumberDtoByHandId(userId, handId, "手牌号不存在");
                return handId;
            } else {
                if (StringUtils.isEmpty(handNumberCode)) {
                    throw new ValidationException("请刷客人卡");
                }
                return commonService.findHandNumberDtoByCode(userId, handNumberCode, code, "客人卡无效").getId();
            }
        }
        // Lets deviceBegin go on without a hand when hands are bound to rooms.
        if (!needRoomConfigData) {
            return null;
        }
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(userId, roomId, "房间状态异常");
        // A hand id of zero or less means the room has no bound hand.
        if (roomInnerDto.getHandId() <= 0) {
            throw new ValidationException("房间开单模式，房间没有和手牌绑定");
        }

        commonService.findHandNumberDtoByHandId(userId, roomInnerDto.getHandId(), "手牌号不存在");
        return roomInnerDto.getHandId();
    }

    private void checkRoomBeginAppoint(long userId, long roomId, long appointOrderRoomId, String roomNumber) {
        // 配置为1时可以在任意房间起钟，否则必须在排钟指定房间起钟
        String startAnyRoom = commonService.dictionaryFindByTypeId(userId, 3040L);
        // With 3040 set to 1 any room may start the schedule.
        if (1 == Integer.parseInt(startAnyRoom)) {
            return;
        }

        // 如果排钟预约的房间和起钟房间不同，则判定为无法起钟
        if (appointOrderRoomId != roomId) {
            throw new RuntimeException("安排您上钟的房间为" + roomNumber + "，请到" + roomNumber + "起钟");
        }
    }

    /**
     * 上钟器检测预约记录
     *
     * 1） 排钟中有待定项目且不允许待定项目起钟，返回给上钟器action=>begin-pend-project
     * 2） 需要选择房间，返回给上钟器action=>begin-choose-room
     * 3） 需要刷手牌，返回给上钟器action=>begin-wait-hand
     * 4） 正常的，调用起钟操作，返回给上钟器action=>begin
     *
     * @param operator 当前登录用户对象
     * @return Map
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceCheckAppoint(Operator operator) throws Exception {
        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误:" + appointRes.getMessage());
        }
        if (appointRes.getData() == null) {
            throw new RuntimeException("您没有待起钟数据");
        }
        AppointOrderInnerDto appointOrderInnerDto = appointRes.getData();
        List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
        // 校验是否有待定项目，有待定项目时按配置决定是否允许起钟
        List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(operator.getUserId(), content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()), "获取项目数据失败");
        List<ProjectDto> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).collect(Collectors.toList());
        // The checks run in this order: pending projects, room choice, hand swipe. The first one
        // that applies decides the action, and the bill is started here only when none applies.
        if (projectDtoListPendYes.size() > 0) {
            String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(), 3050L);
            // Any value other than 1 sends the device back to choose projects. pendProjectCount
            // tells it how many ids deviceBegin will expect.
            if (Integer.parseInt(pendProjectQz) != 1) {
                return new HashMap<String, Object>() {
                    {
                        put("action", "begin-pend-project");
                        put("appointId", appointOrderInnerDto.getId());
                        put("pendProjectCount", projectDtoListPendYes.size());
                    }
                };
            }
        }

        // 配置为1时需要选择房间
        String chooseRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3160L);
        if (Integer.parseInt(chooseRoom) == 1) {
            return new HashMap<String, Object>() {
                {
                    put("action", "begin-choose-room");
                }
            };
        }

        // 配置为1时需要刷手牌
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (createBillType.equals("1")) {
            return new HashMap<String, Object>() {
                {
                    put("action", "begin-wait-hand");
                }
            };
        }

        // The device's logged-in room is the start room on this path, since 3160 is not 1 here.
        long roomId = Long.parseLong(AuthContext.getRoomId());
        employeeCanAddOther(operator, roomId);

        // 校验起钟房间是否为排钟指定房间
        checkRoomBeginAppoint(operator.getUserId(), roomId, appointOrderInnerDto.getRoomId(), appointOrderInnerDto.getRoomNumber());
        // The hand is null because 2360 is not "1" on this path.
        List<Consume> consumeList = this.createBillForAppointOrder(operator, appointOrderInnerDto, null, roomId, false, false, true, "bill:create_from_appoint_device_check_appoint");

        // Names come from the schedule's own projects because no replacement happens on this path.
        Map<Long, ProjectDto> projectDtoMap = projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));

        List<Map<String, String>> consumeListMap = consumeList.stream().map(item -> new HashMap<String, String>() {
            {
                put("room_str", appointOrderInnerDto.getRoomNumber());
                put("employee_str", StringUtils.leftPad(appointOrderInnerDto.getEmployeeNumber(), 3, "0"));
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            }
        }).collect(Collectors.toList());

        return new HashMap<String, Object>() {
            {
                put("action", "begin");
                put("beginProjectList", consumeListMap);
            }
        };
    }

}
