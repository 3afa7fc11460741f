package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    WorkMapper workMapper;

    @Autowired
    ScheduleClient scheduleClient;

    @Autowired
    CommonService commonService;


    /**
     * 上钟器:房间查询 房间账单信息
     * @param operator 操作人信息
     * @param number 房间号
     * @param replaceAppoint 是否查询预约单(0否 1是)
     * @return 账单信息
     */
    public Map<String, Object> deviceRoomData(Operator operator, String number, Integer replaceAppoint) {

        if (StringUtils.isEmpty(number)) {
            throw new ValidationException("房间号不允许为空");
        }

        // A missing flag means bill-only lookup.
        if (replaceAppoint == null) {
            replaceAppoint = 0;
        } else {
            if (replaceAppoint != 0 && replaceAppoint != 1) {
                throw new ValidationException("请正确的传递参数[replaceAppoint]");
            }
        }

        String beginBill = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // Only dictionary value "2" (room-billing mode) is accepted here.
        if (!beginBill.equals("2")) {
            throw new RuntimeException("非房间开单模式");
        }

        RoomInnerDto roomDto = commonService.findNormalRoomDtoByNumber(operator.getUserId(), number, "房间不存在");
        // Querying the device's own room is rejected. This is for looking up a different room.
        if (roomDto.getId() == Long.parseLong(AuthContext.getRoomId())) {
            throw new RuntimeException("房间和当前设备对应房间相同");
        }

        // Every key is present with an empty default, so callers always get the same shape. The
        // "0" total is also tested further down.
        Map<String, Object> resMap = new HashMap<String, Object>(16) {
            {
                put("totalMoney", "0");
                put("consumeList", new ArrayList<>());
                put("appointOrderList", new ArrayList<>());
                put("room", new HashMap<String, Object>(16) {
                    {
                        put("id", roomDto.getId());
                        put("number", roomDto.getNumber());
                        put("name", roomDto.getName());
                    }
                });
            }
        };

        // 查询原房间下是否存在账单
        String billId = billMapper.findServiceIdByHandId(operator.getUserId(), roomDto.getHandId());

        // A bill is required only when appointments are not requested. With replaceAppoint 1,
        // appointments alone can fill the response.
        if (billId == null && replaceAppoint == 0) {
            throw new RuntimeException("原房间下没有账单");
        }

        if (billId != null) {
            // 根据账单查询画账明细
            List<Consume> consumeList = consumeMapper.findListNotPayByBillId(operator.getUserId(), billId);

            // 根据画账id查询技师信息
            List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(), consumeList.stream().map(Consume::getId).collect(Collectors.toList()));

            Map<String, String> consumeEmployeeMap = new HashMap<>();
            // With no work rows, the employee lookup is skipped and the map stays empty.
            if (workList.size() > 0) {
                Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

                // Employee numbers are grouped per consume and joined with commas, so a consume
                // served by two technicians shows "12,15".
                consumeEmployeeMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId, Collectors.mapping(item1 -> {
                    return employeeInfoDtoMap.get(item1.getEmployeeId()).getNumber();
                }, Collectors.joining(","))));
            }

            Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");

            // Starting from "0.00" means a found bill reports two decimals even when it has no
            // unpaid consumes.
            String totalMoney = "0.00";
            // 根据画账明细,组装返回值
            List<Map<String, Object>> consumeListMap = new ArrayList<>();
            for (Consume item : consumeList) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", item.getId());
                map.put("project_id", item.getProjectId());
                map.put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                map.put("quantity", item.getQuantity());
                map.put("clock_type", item.getClockType());
                map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
                map.put("price", item.getPrice());

                // Consumes with no technician get an empty string instead of null.
                map.put("employee_str", consumeEmployeeMap.getOrDefault(item.getId(), ""));

                // The running total is floored to two decimals after each line. For example, price
                // "12.5" times quantity "1.5" plus "0.00" gives 18.75. A price or quantity that is
                // not numeric throws NumberFormatException.
                totalMoney = (new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity())))
                        .add(new BigDecimal(totalMoney)).setScale(2, RoundingMode.FLOOR).toString();

                consumeListMap.add(map);
            }

            resMap.put("totalMoney", totalMoney);
            resMap.put("consumeList", consumeListMap);
        }

        // 替换原房间看看是否存在预约单
        if (replaceAppoint == 1) {
            JsonResult<List<AppointOrderInnerDto>> scheduleJsonResult = scheduleClient.appointOrderFindListByRoomId(operator.getUserId(), roomDto.getId());
            if (!scheduleJsonResult.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误:" + scheduleJsonResult.getMessage());
            }
            resMap.put("appointOrderList", scheduleJsonResult.getData().stream().map(appointOrder -> {
                Map<String, Object> appointOrderMap = new HashMap<>();
                appointOrderMap.put("room_number", appointOrder.getRoomNumber());
                // An employee id of 0 or less means no technician is assigned yet.
                if (appointOrder.getEmployeeId() > 0) {
                    appointOrderMap.put("employee_str", appointOrder.getEmployeeNumber());
                } else {
                    appointOrderMap.put("employee_str", "暂无技师");
                }
                // The project content is a JSON array of objects with project_name and quantity,
                // rendered as "A*1;B*2".
                List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
                appointOrderMap.put("project_str", projectInfoList.stream().map(item1 -> {
                            return item1.get("project_name") + "*" + item1.get("quantity");
                        }).collect(Collectors.joining(";"))
                );
                // Unknown clock types show as an empty string.
                appointOrderMap.put("clock_type_str", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""));
                return appointOrderMap;
            }).collect(Collectors.toList()));

            // totalMoney is still the literal "0" only when no bill was found, because a found
            // bill always writes a two-decimal string such as "0.00". This throws only when there
            // is neither a bill nor an appointment.
            if (scheduleJsonResult.getData().size() == 0 && resMap.get("totalMoney").equals("0")) {
                throw new RuntimeException("原房间下没有账单");
            }

        }

        return resMap;
    }

    /**
     * 上钟器:校验员工是否可在其他房间操作(存在未落钟消费时不可)
     *
     * @param operator 操作人信息
     * @param roomId   房间id
     */
    private void employeeCanAddOther(Operator operator, long roomId) {
        // Dictionary value 1 turns the check off entirely. A non-numeric value throws
        // NumberFormatException.
        String dictionaryOneOther = commonService.dictionaryFindByTypeId(operator.getUserId(), 3820L);
        if (Integer.parseInt(dictionaryOneOther) == 1) {
            return;
        }

        List<Long> consumeRoomIds = consumeMapper.findNotFinishRoomIdsByEmployeeId(operator.getUserId(), operator.getEmployeeId());
        // Duplicates are removed so each room number appears once in the message.
        consumeRoomIds = consumeRoomIds.stream().distinct().collect(Collectors.toList());

        if (consumeRoomIds.size() <= 0) {
            return;
        }

        // Staying in a room where the employee already has an unfinished consume is allowed.
        if (consumeRoomIds.contains(roomId)) {
            return;
        }

        List<RoomInnerDto> roomDtos = commonService.findRoomDtoListByIds(operator.getUserId(), consumeRoomIds, "获取房间数据失败");

        // When the rooms cannot be resolved, a generic message is used instead of room numbers.
        if (roomDtos.size() == 0) {
            throw new RuntimeException("您有未落钟消费，不可在其他上钟器上进行操作");
        }
        String message = roomDtos.stream().map(RoomInnerDto::getNumber).collect(Collectors.joining(","));
        throw new RuntimeException("您在房间" + message + "中有未落钟的消费，不可在其他上钟器上进行操作");
    }

    /**
     * 上钟器,客人开单
     *
     * @param operator       操作人信息
     * @param code           员工卡
     * @param handNumberCode 客人卡
     * @param projectList    商品信息
     * @return 消费id列表及是否需要打印
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deviceGoodsForHome(Operator operator, String code, String handNumberCode, String projectList) throws Exception {

        if (StringUtils.isEmpty(projectList)) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }

        String canAdd = commonService.dictionaryFindByTypeId(operator.getUserId(), 2900L);
        // Dictionary value 2 forbids adding projects from the device.
        if (Integer.parseInt(canAdd) == 2) {
            throw new RuntimeException("上钟器不可加项目");
        }

        // 查询是否刷员工卡
        EmployeeInfoDto employeeInfoDto = null;
        String needHandNumberCode = commonService.dictionaryFindByTypeId(operator.getUserId(), 3120L);
        if (Integer.parseInt(needHandNumberCode) == 1) {
            // 查询是否存在员工卡信息
            if (StringUtils.isEmpty(code)) {
                throw new ValidationException("请刷员工卡");
            }
            employeeInfoDto = commonService.findEmployeeInfoDtoByCode(operator.getUserId(), code, "员工卡无效");
            // The operator is changed in place, so createInner sees the employee from the swiped
            // card.
            operator.setEmployeeId(employeeInfoDto.getEmployeeId());
        } else {
            if (code == null) {
                throw new ValidationException("员工卡不允许为空");
            }
            if (!"".equals(code)) {
                throw new ValidationException("当前操作员工卡，只能是空字符串");
            }
            // When no card is required, the code must be exactly an empty string. The operator
            // then carries employee id 0.
            operator.setEmployeeId(0L);
        }

        //查询是否刷客人卡
        String createBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // 组装数据
        long handId;
        // In room-billing mode the guest card must be absent, and the bill is tied to the hand id
        // of the device's room.
        if (createBillType.equals("2")) {
            if (!StringUtils.isEmpty(handNumberCode)) {
                throw new ValidationException("房间开单模式下无需客人卡");
            }
            // 房间开单-需要查询房间
            RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), Long.parseLong(AuthContext.getRoomId()), "当前房间不存在");
            handId = roomInnerDto.getHandId();
        } else {
            if (StringUtils.isEmpty(handNumberCode)) {
                throw new ValidationException("客人卡不允许为空");
            }
            // 查询客人卡
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByCode(operator.getUserId(), handNumberCode, code, "客人卡无效");
            handId = handNumberDto.getId();

        }

        List<Map<String, Object>> consumeList;
        try {
            // Any parse failure is reported as a format error.
            consumeList = JsonUtil.strToObj(projectList, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("商品信息格式不正确[projectInfo]");
        }
        if (consumeList.size() == 0) {
            throw new ValidationException("商品信息不允许为空[projectInfo]");
        }
        List<Map<String, Object>> consumeListRequest = new ArrayList<>();

        List<Work> consumeListMap = new ArrayList<>();

        int quantityInt;
        String quantity;
        String quantityEnd;
        for (Map<String, Object> map : consumeList) {
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递参数[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递参数[quantity]");
            }
            // 验证数量
            try {
                quantity = String.valueOf(map.get("quantity"));
                quantityInt = Integer.parseInt(quantity);
            } catch (Exception e) {
                throw new ValidationException("数量不合法[quantity]");
            }
            // The parse above rejects values outside the int range. This regex also rejects signed
            // forms such as "-1" or "+5", which Integer.parseInt accepts.
            if (!quantity.matches("[0-9]+")) {
                throw new ValidationException("数量要求为整数类型(大于0)");
            }
            // 换算数量:大于10时按百分比折算为一位小数
            if (quantityInt > 10) {
                if (quantityInt % 50 > 0) {
                    throw new ValidationException("数量只能是50的倍数");
                }

                quantityEnd = (new BigDecimal(quantityInt)).divide(new BigDecimal(100), 1, RoundingMode.DOWN).toString();
            } else {
                quantityEnd = commonService.moneySetDecimal(quantity, 1);
            }

            consumeListMap.add(Work.builder()
                    .projectId(commonService.objectToLong(map.get("project_id")))
                    .quantity(quantityEnd).build());
        }

        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(), consumeListMap.stream().map(Work::getProjectId).collect(Collectors.toList()), "商品不存在");
        for (Work work : consumeListMap) {
            ProjectDto projectDto = projectDtoMap.get(work.getProjectId());

            Map<String, Object> consumeDataItem = new HashMap<>();
            consumeDataItem.put("project_id", work.getProjectId());
            consumeDataItem.put("quantity", work.getQuantity());
            // Projects that need no room take the device's room id. All others get 0.
            if (projectDto.getNeedRoom() == 0) {
                consumeDataItem.put("room_id", AuthContext.getRoomId());
            } else {
                consumeDataItem.put("room_id", 0);
            }
            consumeDataItem.put("service_type", 10);
            consumeListRequest.add(consumeDataItem);
        }

        BillCreateRequest request = BillCreateRequest.builder()
                .handId(handId)
                .serviceType(10)
                .consumeList(JsonUtil.objToStr(consumeListRequest)).build();

        // The card holder is recorded as seller only when a card was swiped and its sell value is
        // 20.
        if (employeeInfoDto != null && employeeInfoDto.getSell() == 20L) {
            request.setSellEmployeeId(employeeInfoDto.getEmployeeId());
        }

        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true).canInsertTransfer(true).canDeviceCreateConsume(true).build();

        Map<String, Object> createConsumeRes = createInner(operator, request, createInnerRequest);

        // createInner is expected to return the new consume ids as a list under "consumeIds".
        List<String> consumeIds = (List<String>) createConsumeRes.get("consumeIds");

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("consume_ids", consumeIds);
        String canPrint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3900L);
        // Only dictionary value 1 asks the device to print. Any other value yields 0.
        if (Integer.parseInt(canPrint) == 1) {
            resMap.put("need_print", 1);
        } else {
            resMap.put("need_print", 0);
        }
        return resMap;
    }

}
