package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.AppointOrderRemarkDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Handles the device-side actions: starting service at code init, adding a clock and adding goods.
 * Each public method runs in one transaction that rolls back on any Exception.
 */
@Service
public class BillService {

    @Resource
    BillMapper billMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    BasicClient basicClient;

    @Autowired
    ConsumeService consumeService;
    @Autowired
    ScheduleClient scheduleClient;
    @Autowired
    CommonService commonService;

    /**
     * Decides what the device does at code init. The returned map's "action" tells the client
     * which screen to show. Each prompt below returns before any bill is created, so the order of
     * the checks sets which prompt wins.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceCodeInit(Operator operator, Integer endAction, Integer changeRoomNotice) throws Exception {

        // A missing endAction defaults to 0, which means wait rather than end the clock. A missing
        // changeRoomNotice defaults to 1, which turns the room-change prompt on. Any value other
        // than 0 or 1 is rejected.
        if (endAction == null) {
            endAction = 0;
        } else if (endAction != 0 && endAction != 1) {
            throw new ValidationException("落钟执行信号错误");
        }
        if (changeRoomNotice == null) {
            changeRoomNotice = 1;
        } else if (changeRoomNotice != 0 && changeRoomNotice != 1) {
            throw new ValidationException("是否进行换房提醒错误");
        }

        // A single timestamp is taken so the expiry filter and the remaining-minute figures agree
        // with each other.
        long now = Instant.now().getEpochSecond();

        // 首先处理正在服务的所有项目
        List<Consume> consumeList = consumeMapper.findNotFinishByEmployeeIdAndNoServiceTime(operator.getUserId(), operator.getEmployeeId());
        if (consumeList.size() > 0) {
            List<Consume> consumeListNotEnd = consumeList.stream().filter(consume -> {
                // End time in epoch seconds is service_begin plus serviceTime × quantity minutes,
                // rounded up to a whole second. For example, begin 1000, serviceTime 40 and
                // quantity "1.5" gives 1000 + 3600 = 4600. It counts as ended once that is not
                // after now.
                long endTime = new BigDecimal(consume.getServiceTime())
                        .multiply(new BigDecimal(consume.getQuantity()))
                        .multiply(new BigDecimal(60))
                        .add(new BigDecimal(consume.getServiceBegin()))
                        .setScale(0, RoundingMode.CEILING)
                        .longValue();
                return endTime > now;
            }).collect(Collectors.toList());
            // Auto-ending happens only when every unfinished consume has run out. If even one is
            // still running, control falls through to the "service" branch below, which returns
            // the expired ones too.
            if (consumeListNotEnd.size() == 0) {
                // 全失效了
                if (endAction == 1) {
                    // 落钟
                    consumeService.serviceEndByEmployeeIds(operator.getUserId(), new ArrayList<Long>() {{
                        add(operator.getEmployeeId());
                    }}, consumeList, true, "consume:code_init");
                    return new HashMap<String, Object>(){{
                        put("action", "my-ok");
                        put("consumeList", consumeList);
                    }};
                } else {
                    // 等待落钟
                    return consumeService.deviceAssemblyReturnConsumeDataInner(operator, consumeList, "wait-end");
                }
            }
        }

        // Here the list holds at least one consume still running, and possibly some that have
        // expired. The device gets the service view, and no schedule lookup is done.
        if (consumeList.size() > 0) {
            // 存在未落钟的项目
            Map<String, Object> resMap = consumeService.deviceAssemblyReturnConsumeDataInner(operator, consumeList, "service");
            List<Map<String, Object>> consumeListMap = (List<Map<String, Object>>) resMap.get("consumeList");
            for (Map<String, Object> item : consumeListMap) {
                long endTime = new BigDecimal(commonService.objectToLong(item.get("service_time")))
                        .multiply(new BigDecimal(String.valueOf(item.get("quantity"))))
                        .multiply(new BigDecimal(60))
                        .add(new BigDecimal(commonService.objectToLong(item.get("service_begin"))))
                        .setScale(0, RoundingMode.CEILING)
                        .longValue();
                if (endTime <= now) {
                    item.put("remaining_minutes", 0);
                } else {
                    // Remaining whole minutes: the seconds left divided by 60, rounded up at two
                    // decimals, then truncated by longValue. For example, 150 seconds gives 2.50
                    // and then 2. A consume that has run past its end shows 0 rather than a
                    // negative value.
                    item.put("remaining_minutes", new BigDecimal(endTime).subtract(new BigDecimal(now)).divide(new BigDecimal(60), 2, RoundingMode.CEILING).longValue());
                }
            }
            return resMap;
        }


        // 看是否有排钟信息
        JsonResult<AppointOrderInnerDto> appointRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        // Any failed remote call throws. Since rollbackFor is Exception, everything written
        // earlier in this transaction is undone.
        if (!appointRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + appointRes.getMessage());
        }
        if (appointRes.getData() == null) {
            return new HashMap<String, Object>() {{
                put("action", "no");
            }};
        } else {
            AppointOrderInnerDto appointOrderInnerDto = appointRes.getData();

            // The change-room prompt is shown only when the device's room differs from the
            // appointed room and a remark exists for the order.
            if (changeRoomNotice == 1 && Long.parseLong(AuthContext.getRoomId())!= appointOrderInnerDto.getRoomId()) {
                // 查看是否存在换房操作
                JsonResult<AppointOrderRemarkDto> appointOrderRemarkRes = scheduleClient.appointOrderRemarkFindOneByAppointOrderId(operator.getUserId(), appointOrderInnerDto.getId());
                if (!appointOrderRemarkRes.isSuccess()) {
                    throw new RuntimeException("schedule模块接口错误: " + appointOrderRemarkRes.getMessage());
                }
                if (appointOrderRemarkRes.getData() != null) {
                    // 是换房提醒订单
                    Map <String, Object> roomMap = JsonUtil.strToObj(appointOrderRemarkRes.getData().getContent(), HashMap.class);
                    RoomInnerDto oldRoomDto = commonService.findRoomDtoById(operator.getUserId(), commonService.objectToLong(roomMap.get("old_room_id")), "获取原房间数据失败");
                    String startAnyRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3040L);
                    return new HashMap<String, Object>() {{
                        put("action", "begin-change-room");
                        put("old_room_str", oldRoomDto.getNumber() + "(" +oldRoomDto.getName() + ")");
                        put("new_room_str", appointOrderInnerDto.getRoomNumber() + "(" +appointOrderInnerDto.getRoomName() + ")");
                        // Any dictionary value other than 1 is sent as 0.
                        put("can_begin_any_room", Integer.parseInt(startAnyRoom) == 1 ? 1 : 0);
                    }};
                }
            }

            // 是否需要客户端输入开始时间
            String startAppointOnClock = commonService.dictionaryFindByTypeId(operator.getUserId(), 3520L);
            if (Integer.parseInt(startAppointOnClock) == 1) {
                // 让客户端输入确认服务时间
                return new HashMap<String, Object>() {{
                    put("action", "begin-wait-submit");
                    put("appoint_id", appointOrderInnerDto.getId());
                    put("employee_str", appointOrderInnerDto.getEmployeeNumber());
                    put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointOrderInnerDto.getClockType()));
                    put("project_content", JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class));
                }};
            }

            // 看是否是有要做的项目
            List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
            List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(operator.getUserId(), content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()), "获取项目数据失败");
            // Projects with isPend 20 block the start only when dictionary 3050 is 2. Otherwise
            // the start goes ahead.
            List<ProjectDto> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).collect(Collectors.toList());
            if (projectDtoListPendYes.size() > 0) {
                // 有待选择的项目
                String pendProjectQz = commonService.dictionaryFindByTypeId(operator.getUserId(), 3050L);
                if (Integer.parseInt(pendProjectQz) == 2) {
                    // 拒绝开始
                    return new HashMap<String, Object>(){{
                        put("action", "begin-pend-project");
                        put("appointId", appointOrderInnerDto.getId());
                        put("pendProjectCount", projectDtoListPendYes.size());
                    }};
                }
            }

            // 是否需要客户端选房间
            String chooseRoom = commonService.dictionaryFindByTypeId(operator.getUserId(), 3160L);
            if (Integer.parseInt(chooseRoom) == 1) {
                return new HashMap<String, Object>(){{
                    put("action", "begin-choose-room");
                }};
            }

            // 先看是否是扫手牌下单
            String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
            if (createBillType.equals("1")) {
                // 等待手牌
                return new HashMap<String, Object>(){{
                    put("action", "begin-wait-hand");
                }};
            }

            // 判断房间状态
            checkRoomBeginAppoint(operator.getUserId(), Long.parseLong(AuthContext.getRoomId()), appointOrderInnerDto.getRoomId(), appointOrderInnerDto.getRoomNumber());

            // 可开钟
            List<Consume> consumeCreateList = this.createBillForAppointOrder(operator, appointOrderInnerDto, null, Long.parseLong(AuthContext.getRoomId()), false, false, true, "consume:code_init");

            // Project ids must be unique here, or Collectors.toMap throws IllegalStateException.
            // Every created consume's project must be present, because its name is read without a
            // null check.
            Map<Long, ProjectDto> projectDtoMap = projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
            List<Map<String, String>> consumeListMap = consumeCreateList.stream().map(item -> new HashMap<String, String>(){{
                put("room_str", appointOrderInnerDto.getRoomNumber());
                // Employee numbers shorter than three characters are zero-padded, so "7" becomes
                // "007". Longer ones are left unchanged.
                put("employee_str", StringUtils.leftPad(appointOrderInnerDto.getEmployeeNumber(), 3, "0"));
                put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                // The quantity is stored as-is in this String-valued map, so getQuantity yields a
                // String.
                put("quantity", item.getQuantity());
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            }}).collect(Collectors.toList());

            return new HashMap<String, Object>(){{
                put("action", "begin");
                put("beginProjectList", consumeListMap);
            }};
        }
    }

    // 加钟(已有的项目)
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceAdd(Operator operator, String code, Long handId, String handNumberCode, String projectInfo, Integer handSource) throws Exception
    {

        // 处理项目信息
        if (StringUtils.isEmpty(projectInfo)) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        List<Map<String, Object>> projectInfoList = new ArrayList<>();

        try {
            // Any parse failure is replaced by a ValidationException naming the field.
            projectInfoList.addAll(JsonUtil.strToObj(projectInfo, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("商品信息不合法[projectInfo]");
        }
        // A projectInfo that parses to an empty array is rejected the same way as an empty string.
        if (projectInfoList.size() == 0) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }

        // 技师所在的房间
        long roomId = Long.parseLong(AuthContext.getRoomId());

        // 判断技师是否可以加钟(技师角色)
        employeeCanAddOther(operator, roomId);

        // 判断下 在已经有排钟信息的情况下 可不可以继续加钟
        // 查看排钟表里面有没有数据
        String dictionaryCanAdd = commonService.dictionaryFindByTypeId(operator.getUserId(), 3200L);
        // In these gates a dictionary value of 2 means "not allowed". Any other value skips the
        // check entirely.
        if (Integer.parseInt(dictionaryCanAdd) == 2) {
            JsonResult<AppointOrderInnerDto> scheduleRes = scheduleClient.appointOrderFindOneByEmployeeId(operator.getUserId(), operator.getEmployeeId());
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            AppointOrderInnerDto appointOrder = scheduleRes.getData();
            // A null result means there is no pending appointment, so adding is allowed.
            if (appointOrder != null) {
                List<Map<String, Object>> projectList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
                String project = projectList.stream().map(item -> {
                    return item.get("project_name") + (String)item.get("project_number") + "(" + BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointOrder.getClockType()) + ")";
                }).collect(Collectors.joining(","));
                String message = "房间" + appointOrder.getRoomNumber() + "," + project;
                throw new RuntimeException("您有待上钟数据: " + message);
            }
        }

        // 可以加钟(预约排钟信息除外)
        String dictionaryCanAddExpect = commonService.dictionaryFindByTypeId(operator.getUserId(), 3320L);
        if (Integer.parseInt(dictionaryCanAddExpect) == 2) {
            JsonResult<Long> scheduleRes = scheduleClient.expectAppointFindIdByEmployeeId(operator.getUserId(), operator.getEmployeeId());
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            if (scheduleRes.getData() != null) {
                throw new RuntimeException("技师有预排信息上钟器不可以加钟");
            }
        }

        // 可以加钟(被预约排钟信息除外)
        String dictionaryCanAddBooking = commonService.dictionaryFindByTypeId(operator.getUserId(), 3330L);
        if (Integer.parseInt(dictionaryCanAddBooking) == 2) {
            JsonResult<List<EmployeeStatusDto>> scheduleRes = scheduleClient.employeeStatusFindListByEmployeeIds(operator.getUserId(), new ArrayList<Long>(){{
                add(operator.getEmployeeId());
            }});
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            // An empty status list is an error. Only the first entry is examined.
            if (scheduleRes.getData().size() == 0) {
                throw new RuntimeException("技师工作状态不存在");
            }

            EmployeeStatusDto employeeStatus = scheduleRes.getData().get(0);
            if (employeeStatus.getBookingStatus() == 20) {
                throw new RuntimeException("技师被预约上钟器不可以加钟");
            }
        }

        // 可以加钟(有排钟(点钟)信息)
        String dictionaryCanAddCall = commonService.dictionaryFindByTypeId(operator.getUserId(), 3340L);
        if (Integer.parseInt(dictionaryCanAddCall) == 2) {
            JsonResult<String> scheduleRes = scheduleClient.appointOrderFindIdByEmployeeIdAndClockType(operator.getUserId(), operator.getEmployeeId(), 40);
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
            }
            if (scheduleRes.getData() != null) {
                throw new RuntimeException("有排钟(点钟)信息上钟器不可以加钟");
            }
        }

        // 判断项目技师是否可以服务
        List<Long> projectIds = projectInfoList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());

        // 判断技师是否可以不能服务的项目加钟
        String dictionaryCanAddNoService = commonService.dictionaryFindByTypeId(operator.getUserId(), 3190L);
        if (Integer.parseInt(dictionaryCanAddNoService) == 2) {
            JsonResult<List<Long>> basicRes = basicClient.projectEmployeeFindByEmployeeId(operator.getUserId(), operator.getEmployeeId());
            if (!basicRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
            }

            List<Long> projectIdsEmployee = basicRes.getData();
            // Duplicate ids in projectInfo appear on both sides of this count, so they do not trip
            // the size check.
            List<Long> projectIdsAllow = projectIds.stream().filter(projectIdsEmployee::contains).collect(Collectors.toList());

            if (projectIdsAllow.size() != projectIds.size()) {
                throw new RuntimeException("技师不可对不能服务的项目进行加钟");
            }
        }

        // 判断技师是否可以给增项的项目进行上钟器加钟
        List<ProjectDto> projectDtoList = commonService.findNormalProjectDtoListByIds(operator.getUserId(), projectIds, "项目ID不合法");
        // Any project flagged isPadAdd 20 rejects the whole request. Only the first such project
        // is named.
        List<ProjectDto> projectDtoList1 = projectDtoList.stream().filter(item -> item.getIsPadAdd() == 20).collect(Collectors.toList());
        if (projectDtoList1.size() > 0) {
            throw new RuntimeException("项目" + projectDtoList1.get(0).getName() + "不能在上钟器上加钟");
        }

        // 判断下是否可以加钟
        String dictionaryCanAddConsume = commonService.dictionaryFindByTypeId(operator.getUserId(), 2890L);
        // This blanket refusal comes after the specific checks, so their messages take precedence.
        if (Integer.parseInt(dictionaryCanAddConsume) == 2) {
            throw new RuntimeException("技师不可自行加钟");
        }

        // 获取手牌ID
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, Long.parseLong(AuthContext.getRoomId()), true);

        // A resolved hand id equal to the one passed in, together with handSource 20, is treated
        // as a hand number typed by hand. Objects.equals also matches when both are null.
        if (Objects.equals(handIdEnd, handId) && handSource == 20) {
            // 上钟器加钟不可以手动输入手牌号
            String deviceAddCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4610L);
            // Manual entry is allowed only when 4610 is 1. Even then, 4780 set to 2 requires an
            // open bill for that hand.
            if (Integer.parseInt(deviceAddCanInputHand) == 1) {
                String noBillCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L);
                if (Integer.parseInt(noBillCanInputHand) == 2) {
                    // 判断下有没有开单
                    String billId = billMapper.findServiceIdByHandId(operator.getUserId(), handId);
                    if (billId == null) {
                        throw new RuntimeException("没有开单的手牌不可以输手牌 加钟");
                    }
                }
            } else {
                throw new RuntimeException("上钟器加钟不可以手动输入手牌号");
            }
        }

        // Adding a clock passes 30 as the last argument, while adding goods passes null.
        return deviceGoodsInner(operator, handIdEnd, projectInfo, 30);
    }

    // 加项目(道具)
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceGoods(Operator operator, String code, String handNumberCode, String projectInfo, Long handId, Integer handSource) throws Exception {

        // 获取手牌ID
        Long handIdEnd = getHandIdByConfig(operator.getUserId(), handId, handSource, handNumberCode, code, Long.parseLong(AuthContext.getRoomId()), true);

        if (Objects.equals(handIdEnd, handId) && handSource == 20) {
            // For goods, manual entry is refused when 4880 is 2. Then, as for adding a clock, 4780
            // set to 2 requires an open bill.
            String inputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4880L);
            if (Integer.parseInt(inputHand) == 2) {
                throw new RuntimeException("加商品不可以手输手牌");
            }

            String noBillCanInputHand = commonService.dictionaryFindByTypeId(operator.getUserId(), 4780L);
            if (Integer.parseInt(noBillCanInputHand) == 2) {
                // 判断下有没有开单
                String billId = billMapper.findServiceIdByHandId(operator.getUserId(), handId);
                if (billId == null) {
                    throw new RuntimeException("没有开单的手牌不可以输手牌 加商品");
                }
            }
        }

        return deviceGoodsInner(operator, handIdEnd, projectInfo, null);
    }

}
