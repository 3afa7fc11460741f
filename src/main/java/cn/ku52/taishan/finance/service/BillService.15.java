package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateItemRequest;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.dto.inner.BillCreateInner;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;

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
import java.util.stream.Collectors;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BillService {

    @Autowired
    CommonService commonService;

    /**
     * Validates the pad payload and appends one normalized entry per consume item to consumeData.
     * It returns the hand ID, taken from the room's hand when the config under type 2360 is "2"
     * and from the hand number otherwise.
     */
    private long padAddConsumeCheckData(long userId, String data, List<Map<String, Object>> consumeData) {
        Map<String, Object> dataMap = new HashMap<>();
        try {
            dataMap.putAll((Map) JsonUtil.strToObj(data, HashMap.class));
        } catch (Exception e) {
            throw new ValidationException("数据不合法[data]");
        }
        if (dataMap.size() == 0) {
            throw new ValidationException("数据不允许为空[data]");
        }
        if (!dataMap.containsKey("number")) {
            throw new ValidationException("请传递参数[number]");
        }
        String number = (String) dataMap.get("number");
        if (!dataMap.containsKey("consumeList")) {
            throw new ValidationException("请传递参数[consumeList]");
        }
        List<Map<String, Object>> consumeList;
        try {
            consumeList = (List<Map<String, Object>>) dataMap.get("consumeList");
        } catch (Exception e) {
            throw new ValidationException("消费数据不合法[consumeList]");
        }
        if (consumeList.size() == 0) {
            throw new ValidationException("消费数据不允许为空[consumeList]");
        }
        for (Map<String, Object> map : consumeList) {
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递参数[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递参数[quantity]");
            }
            if (!map.containsKey("room_id")) {
                throw new ValidationException("请传递参数[room_id]");
            }
            if (!map.containsKey("work_list")) {
                throw new ValidationException("请传递参数[work_list]");
            }

            Map<String, Object> consumeDataItem = new HashMap<>();
            consumeDataItem.put("project_id", map.get("project_id"));
            consumeDataItem.put("quantity", map.get("quantity"));
            // Every pad item is forced to service type 10, matching the bill request built by the
            // caller.
            consumeDataItem.put("service_type", 10);
            consumeDataItem.put("work", map.get("work_list"));
            consumeDataItem.put("room_id", map.get("room_id"));
            consumeData.add(consumeDataItem);
        }
        // The result must be non-null and is compared as a string, so only exactly "2" selects the
        // room-number path.
        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (beginBill.equals("2")) {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("房间号不允许为空");
            }
            RoomInnerDto roomDto = commonService.findNormalRoomDtoByNumber(userId, number, "房间号不合法");
            List<Long> projectIds = consumeList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());
            Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId, projectIds, "获取项目数据失败");
            for (Map<String, Object> map : consumeData) {
                long projectId = commonService.objectToLong(map.get("project_id"));
                ProjectDto projectDto = projectDtoMap.get(projectId);
                // In this mode, room-requiring projects get the room looked up by number,
                // replacing the room_id that was sent. Other projects keep their own room_id.
                if (projectDto.getNeedRoom() == 0) {
                    map.put("room_id", roomDto.getId());
                }
            }
            return roomDto.getHandId();
        } else {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("手牌号不允许为空");
            }
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByNumber(userId, number, "手牌号不合法");
            return handNumberDto.getId();
        }
    }

    /**
     * rollbackFor Exception makes checked exceptions roll back too, not only runtime ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> padAddConsume(Operator operator, String data) throws Exception {

        List<Map<String, Object>> consumeData = new ArrayList<>();
        // consumeData is filled by the check as an output parameter, so it must be built before
        // the request is assembled.
        long handId = padAddConsumeCheckData(operator.getUserId(), data, consumeData);

        BillCreateRequest billCreateRequest = BillCreateRequest.builder()
                .handId(handId)
                .consumeList(JsonUtil.objToStr(consumeData))
                .serviceType(10)
                .build();

        String consumeWithSellEmployeeConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4480L);
        // The config must parse as an integer, otherwise NumberFormatException aborts the call.
        // When it is 1, the logged-in employee becomes the sell employee and must be a positive
        // ID.
        if (Integer.parseInt(consumeWithSellEmployeeConfig) == 1) {
            //判断当前登录人是否可以进行操作
            if (operator.getEmployeeId() <= 0) {
                throw new ValidationException("当前登录人不允许为空");
            }

            billCreateRequest.setSellEmployeeId(operator.getEmployeeId());
        }
        CreateInnerRequest createInnerRequest = CreateInnerRequest.builder()
                .billCanExists(true)
                .canInsertTransfer(true)
                .isPad(true)
                .build();
        // The bill may already exist and transfer records may be inserted. Only billId and
        // consumeIds are passed back to the pad.
        Map<String, Object> createResMap = createInner(operator, billCreateRequest, createInnerRequest);

        return new HashMap<String, Object>() {
            {
                put("billId", createResMap.get("billId"));
                put("consumeIds", createResMap.get("consumeIds"));
            }
        };
    }

    /**
     * 校验消费数据 房间数据 项目数据
     *
     * @param bill          单据信息
     * @param transferList  返回转账数据
     */
    public List<Consume> checkConsumeDataAndInsert(Operator operator, BillCreateInner request, Bill bill, List<Map<String, Object>> transferList) throws Exception {

        // Parses the consume list, checks projects, rooms and employees, computes each item's
        // start time and service time, and then inserts the consumes. Transfer records are
        // collected in transferList.
        List<Object> list;
        try {
            list = new ArrayList<>((Collection) JsonUtil.strToObj(request.getConsumeList(), ArrayList.class));
        } catch (Exception e) {
            throw new RuntimeException("消费数据不合法[consumeList]");
        }
        if (list.size() == 0) {
            throw new RuntimeException("消费数据不允许为空[consumeList]");
        }

        Set<Long> projectIds = new HashSet<>();
        Set<Long> roomIds = new HashSet<>();
        Set<Long> employeeIds = new HashSet<>();
        List<BillCreateItemRequest> data = new ArrayList<>();
        for (Object object : list) {
            // Round-tripping through a JSON string turns each untyped map into a typed request
            // item.
            BillCreateItemRequest item = (BillCreateItemRequest) JsonUtil.strToObj(JsonUtil.objToStr(object), BillCreateItemRequest.class);
            if (item.getProjectId() == null) {
                throw new ValidationException("项目ID不允许为空[project_id]");
            }
            if (item.getProjectId() <= 0) {
                throw new ValidationException("项目ID不合法");
            } else {
                projectIds.add(item.getProjectId());
            }
            if (StringUtils.isEmpty(item.getQuantity())) {
                throw new ValidationException("项目数量不允许为空[quantity]");
            }
            commonService.checkStringQuantity(item.getQuantity(), "项目数量不合法[quantity]", false);

            if (item.getServiceType() == null) {
                throw new ValidationException("服务方式不允许为空[service_type]");
            }
            if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(item.getServiceType())) {
                throw new ValidationException("服务方式不合法[service_type]");
            }

            if (item.getWork().size() > 0) {
                Set<Long> employeeIdsList = new HashSet<>();
                for (Map<String, Object> map : item.getWork()) {
                    if (!map.containsKey("clock_type")) {
                        throw new ValidationException("请传递钟类型参数[clock_type]");
                    }
                    if (map.get("clock_type") == null) {
                        throw new ValidationException("钟类型不允许为空[clock_type]");
                    }
                    // The cast requires clock_type to arrive as an Integer. Any other numeric type
                    // from the JSON parser fails with ClassCastException instead of the validation
                    // message.
                    if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey((int) map.get("clock_type"))) {
                        throw new ValidationException("钟类型不合法[clock_type]");
                    }

                    if (!map.containsKey("employee_id")) {
                        throw new ValidationException("请传递技师ID参数[employee_id]");
                    }
                    if (map.get("employee_id") == null) {
                        throw new ValidationException("技师ID不允许为空[employee_id]");
                    }
                    long employeeId = commonService.objectToLong(map.get("employee_id"));
                    if (employeeId <= 0) {
                        throw new ValidationException("技师ID不合法[employee_id]");
                    } else {
                        employeeIdsList.add(employeeId);
                    }
                }
                // The set drops repeated IDs, so a smaller set means the same employee appears
                // twice on one item.
                if (employeeIdsList.size() != item.getWork().size()) {
                    throw new RuntimeException("同一个项目,技师ID不允许重复");
                }
                employeeIds.addAll(employeeIdsList);
            }

            // A room ID of 0 means no room, so only positive IDs are looked up.
            if (item.getRoomId() > 0) {
                roomIds.add(item.getRoomId());
            }

            // When start times are expected, every item must carry one. It is checked first and
            // trimmed before storing.
            if (request.isHaveServiceBegin()) {
                if (StringUtils.isEmpty(item.getServiceBegin())) {
                    throw new ValidationException("起钟时间不允许为空[service_begin]");
                } else {
                    checkServiceBegin(item.getServiceBegin());
                    item.setServiceBegin(item.getServiceBegin().trim());
                }
            }

            data.add(item);
        }

        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(), projectIds, "项目ID不合法");
        for (BillCreateItemRequest item : data) {
            // Each project is checked again against the returned map, so a missing or inactive
            // project fails here even if the lookup itself did not throw.
            if (!projectDtoMap.containsKey(item.getProjectId())) {
                throw new RuntimeException("项目ID不合法");
            }
            ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
            //校验技师数量
            if (projectDto.getIsNormalGoods() == 1) {
                if (item.getWork().size() > 0) {
                    throw new ValidationException(projectDto.getName() + " 是普通商品,不需要技师");
                }
            } else {
                if (projectDto.getTotalPerson() != item.getWork().size()) {
                    throw new ValidationException("项目名称: " + projectDto.getName() + " 需要" + projectDto.getTotalPerson() + "人");
                }
            }

            // needRoom 0 means the project requires a room, and 1 means it does not.
            if (projectDto.getNeedRoom() == 0) {
                if (item.getRoomId() == 0) {
                    throw new ValidationException("项目名称: " + projectDto.getName() + " 需要房间");
                }
                // When the bill already has a room, every room-requiring item must name that same
                // room.
                if (request.getBillRoomId() != 0) {
                    if (request.getBillRoomId() != item.getRoomId()) {
                        throw new ValidationException("房间ID不合法[room_id]");
                    }
                }
            }
        }

        Map<Long, RoomInnerDto> roomDtoMap = commonService.findNormalRoomDtoMapByIds(operator.getUserId(), roomIds, "房间状态异常");

        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "技师不存在");
        // Every selected person must have type 20. The names of all others are listed in one
        // error.
        List<EmployeeInfoDto> notEmployeeList = employeeInfoDtoMap.values().stream().filter(item -> !(item.getType() == 20)).collect(Collectors.toList());
        if (notEmployeeList.size() > 0) {
            throw new ValidationException("选择人员: " + notEmployeeList.stream().map(EmployeeInfoDto::getName).collect(Collectors.joining(",")) + " 非技师身份，不能操作");
        }

        //以员工ID为key，当前员工最后服务结束时间为值，即每次有员工提供服务则更新该值，用于需要用到多个员工服务，且是同时开钟的情况缓存时间，节省查询时间
        Map<Long, Long> employeeIdMatchEnd = new HashMap<>();

        // Both configs must parse as integers. A non-numeric value fails the whole request.
        int addConsumeBeginTime = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 3420L));
        //预约后技师未起钟，即预约开始使用当前服务时间
        int appointBeginUseNow = Integer.parseInt(commonService.dictionaryFindByTypeId(operator.getUserId(), 4760L));

        //当前时间
        long now = Instant.now().getEpochSecond();
        //传递数据
        List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = new ArrayList<>();

        for (BillCreateItemRequest item : data) {
            ProjectDto projectDto = projectDtoMap.get(item.getProjectId());
            //基础数据
            ConsumeAssembleInnerDto consumeAssembleInnerDto = ConsumeAssembleInnerDto.builder()
                    .billId(bill.getId())
                    .billCreatedAt(bill.getCreatedAt())
                    .billEmployeeId(bill.getEmployeeId())
                    .afterQuantity(item.getQuantity())
                    .beforeQuantity("0.0")
                    .handId(bill.getHandId()) //手牌或房间所属的手牌ID
                    .projectId(projectDto.getId())
                    .projectName(projectDto.getName())
                    .callServe(projectDto.getCallServe()) //轮钟
                    .projectType(projectDto.getType())
                    .allowDiscount(projectDto.getAllowDiscount())
                    .isNormalGoods(projectDto.getIsNormalGoods())
                    .needRoom(projectDto.getNeedRoom())
                    .serviceTime(projectDto.getServiceTime())
                    .handNumber(request.getHandNumber())
                    .operator(operator.getEmployeeId()) //操作人ID
                    .serviceBegin(now) //起钟时间
                    .quantity(item.getQuantity()) //数量
                    .roomNumber("") //房间号
                    .roomName("") //房间名称
                    .roomId(item.getRoomId()) //房间ID
                    .sellEmployeeId(request.getSellEmployeeId())
                    .serviceType(item.getServiceType())
                    .userId(operator.getUserId())
                    .isPad(request.isPad())
                    .canCreateSourceDeviceEmployee(request.isCanCreateSourceDeviceEmployee())
                    .build();

            //自动操作
            if (request.isCanAuto()) {
                consumeAssembleInnerDto.setOperateType(40);
            } else if (request.isCanOvertime()) {
                consumeAssembleInnerDto.setOperateType(50);
            } else {
                consumeAssembleInnerDto.setOperateType(10);
            }

            //房间信息
            if (consumeAssembleInnerDto.getRoomId() != 0) {
                if (!roomDtoMap.containsKey(item.getRoomId())) {
                    throw new RuntimeException("获取房间数据失败");
                }
                consumeAssembleInnerDto.setRoomNumber(roomDtoMap.get(item.getRoomId()).getNumber());
                consumeAssembleInnerDto.setRoomName(roomDtoMap.get(item.getRoomId()).getName());
            }

            // Projects that need no room keep no room ID or number, even if one was sent and
            // looked up.
            if (projectDto.getNeedRoom() == 1) {
                consumeAssembleInnerDto.setRoomId(0L);
                consumeAssembleInnerDto.setRoomNumber("");
            }

            //如果传递了起钟时间，那么使用传递时间
            if (request.isHaveServiceBegin()) {
                consumeAssembleInnerDto.setServiceBegin(getServiceBegin(item.getServiceBegin()));
            }

            //获取结束时间    (起钟时间 + 服务时间 * 60 * 服务数量) 服务时间是分钟
            //加钟服务时间,仅限于钟类型是加钟,并且加钟配置大于0时才启用加钟服务时间
            if (item.getWork().size() > 0) {
                if (projectDto.getIsNormalGoods() == 1) {
                    throw new RuntimeException(projectDto.getName() + " 是普通商品,不允许添加技师工作记录");
                }
                if (!request.isHaveServiceBegin()) {
                    Set<Long> otherFinishList = new HashSet<>();
                    for (Map<String, Object> map : item.getWork()) {
                        long employeeId = commonService.objectToLong(map.get("employee_id"));
                        if (employeeInfoDtoMap.size() != 0 && employeeInfoDtoMap.containsKey(employeeId)) {
                            // Employees already placed earlier in this request reuse the cached
                            // end time instead of a new lookup. The same employee on two items is
                            // therefore booked back to back, and the order of items in the list
                            // decides who goes first.
                            if (employeeIdMatchEnd.containsKey(employeeId)) {
                                otherFinishList.add(employeeIdMatchEnd.get(employeeId));
                            } else {
                                long timeFinish = getOthersNotFinished(operator.getUserId(), employeeId, addConsumeBeginTime, bill.getId());
                                otherFinishList.add(timeFinish);
                            }
                            WorkDto workDto = WorkDto.builder()
                                    .clockType((int) map.get("clock_type"))
                                    .employeeId(employeeId)
                                    .starLevel(employeeInfoDtoMap.get(employeeId).getStarLevel())
                                    .build();
                            consumeAssembleInnerDto.getWorkDtoList().add(workDto);
                            consumeAssembleInnerDto.getEmployeeNumberList().add(employeeInfoDtoMap.get(employeeId).getNumber());
                        } else {
                            throw new RuntimeException("获取技师数据失败");
                        }
                    }

                    // The item starts when the last of its employees becomes free, so several
                    // employees on one item all start at the same time. The set is never empty
                    // here because the work list is non-empty, so orElse(now) is only a fallback.
                    long otherFinish = otherFinishList.stream().reduce(Long::max).orElse(now);
                    if (request.isCanCreateByAppointOrder()) {
                        // Orders created from an appointment pass the earliest free time through
                        // calculationServiceBegin instead of using it directly.
                        consumeAssembleInnerDto.setServiceBegin(commonService.calculationServiceBegin(operator.getUserId(), otherFinish));
                    } else {
                        consumeAssembleInnerDto.setServiceBegin(otherFinish);
                    }
                    // Only the first employee's clock type decides whether the add-clock service
                    // time replaces the project's normal time. The replacement applies only when
                    // that time is above zero.
                    if (consumeAssembleInnerDto.getWorkDtoList().size() > 0 && consumeAssembleInnerDto.getWorkDtoList().get(0).getClockType() == 30 && projectDto.getAddServiceTime() > 0) {
                        consumeAssembleInnerDto.setServiceTime(projectDto.getAddServiceTime());
                    }
                    long serviceEnd;
                    // A zero service time gives a zero-length service that ends when it begins.
                    if (consumeAssembleInnerDto.getServiceTime() == 0) {
                        serviceEnd = consumeAssembleInnerDto.getServiceBegin();
                    } else {
                        // End time is the start plus service minutes times 60 times the quantity,
                        // rounded up to a whole second. For example, 45 minutes, quantity "1.5"
                        // and start 1000 give 45*60*1.5 = 4050, so the end is 5050. The quantity
                        // is a decimal string, so it is parsed as BigDecimal and not truncated.
                        serviceEnd = new BigDecimal(consumeAssembleInnerDto.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(consumeAssembleInnerDto.getQuantity())).add(new BigDecimal(consumeAssembleInnerDto.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();

                    }
                    // The latest end per employee is kept, never an earlier one, so a following
                    // item cannot overlap an earlier one.
                    for (WorkDto workDto : consumeAssembleInnerDto.getWorkDtoList()) {
                        //当前技师已经结束服务，存放结束最晚值
                        if (employeeIdMatchEnd.containsKey(workDto.getEmployeeId())) {
                            long oldServiceEnd = employeeIdMatchEnd.get(workDto.getEmployeeId());
                            //当前项目服务结束时间比之前的大，更新成最大值
                            if (serviceEnd > oldServiceEnd) {
                                employeeIdMatchEnd.put(workDto.getEmployeeId(), serviceEnd);
                            }
                        } else {
                            employeeIdMatchEnd.put(workDto.getEmployeeId(), serviceEnd);
                        }
                    }
                } else {
                    // With an explicit start time, no availability lookup is done and
                    // employeeIdMatchEnd is not updated. The start comes only from the request.
                    for (Map<String, Object> map : item.getWork()) {
                        long employeeId = commonService.objectToLong(map.get("employee_id"));
                        if (employeeInfoDtoMap.size() != 0 && employeeInfoDtoMap.containsKey(employeeId)) {
                            WorkDto workDto = WorkDto.builder()
                                    .clockType((int) map.get("clock_type"))
                                    .employeeId(employeeId)
                                    .starLevel(employeeInfoDtoMap.get(employeeId).getStarLevel())
                                    .build();
                            consumeAssembleInnerDto.getEmployeeNumberList().add(employeeInfoDtoMap.get(employeeId).getNumber());
                            consumeAssembleInnerDto.getWorkDtoList().add(workDto);
                        } else {
                            throw new RuntimeException("获取技师数据失败");
                        }
                    }
                    //加钟使用项目的加钟服务时间
                    if (consumeAssembleInnerDto.getWorkDtoList().size() > 0 && consumeAssembleInnerDto.getWorkDtoList().get(0).getClockType() == 30 && projectDto.getAddServiceTime() > 0) {
                        consumeAssembleInnerDto.setServiceTime(projectDto.getAddServiceTime());
                    }
                }
            } else {
                // Non-goods projects must have work records. Goods must have none, as was also
                // checked above.
                if (projectDto.getIsNormalGoods() == 0) {
                    throw new RuntimeException("该项目: " + projectDto.getName() + " 需要传递技师工作记录数据");
                }
            }

            //预约后技师未起钟，即预约开始使用当前服务时间
            if (appointBeginUseNow == 1 && request.isCanCreateByAppointOrder()) {
                consumeAssembleInnerDto.setServiceBegin(now);
                consumeAssembleInnerDto.setCanCreateByAppointOrder(true);
            }
            consumeAssembleInnerDtoList.add(consumeAssembleInnerDto);
        }

        return consumeInsertList(operator.getEmployeeId(), consumeAssembleInnerDtoList, transferList);
    }

}
