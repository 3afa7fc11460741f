/*
 * Builds per-room views for staff screens, customer TVs, pads and in-room devices, and changes
 * room work status, occupancy and cleaning. The read methods take the room list from the basic
 * module client and join it with local booking, occupancy, bill, consume and work rows and with
 * schedule-module appointments, returning maps or DTOs per room. The write methods check the room,
 * change local rows through mappers, collect change records in a transfer list, and pass that list
 * to TransferCommonService at the end. updateWorkStatusInner is the shared path for status
 * changes. It runs handleForUpdateWorkStatus first, then updates the room in the basic module,
 * then inserts the transfers. Several basic client calls set the AuthContext user and employee id
 * 0 just before the call and remove them right after.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.IotDeviceDto;
import cn.ku52.taishan.basic.dto.IotSceneDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.RoomListForInnerDto;
import cn.ku52.taishan.basic.dto.RoomSearch;
import cn.ku52.taishan.basic.dto.RoomTrendsDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.DeviceCleanDto;
import cn.ku52.taishan.finance.dto.RoomCleanRecordDto;
import cn.ku52.taishan.finance.dto.RoomPadV3Dto;
import cn.ku52.taishan.finance.dto.RoomTvDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.RoomBookingMapper;
import cn.ku52.taishan.finance.mapper.RoomCleanMapper;
import cn.ku52.taishan.finance.mapper.RoomOccupyMapper;
import cn.ku52.taishan.finance.mapper.RoomOpenMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.CleanRecord;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.RoomBooking;
import cn.ku52.taishan.finance.model.RoomClean;
import cn.ku52.taishan.finance.model.RoomOccupy;
import cn.ku52.taishan.finance.model.RoomOpen;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.AppointConsumeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class RoomService {
    @Autowired
    CommonService commonService;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    RoomCleanService roomCleanService;
    @Autowired
    RoomService roomService;
    @Autowired
    ScheduleClient scheduleClient;
    @Autowired
    BillService billService;
    @Autowired
    CleanRecordService cleanRecordService;
    @Autowired
    WorkMapper workMapper;
    @Autowired
    RoomOccupyService roomOccupyService;
    @Autowired
    BasicClient basicClient;
    @Resource
    RoomOpenMapper roomOpenMapper;
    @Resource
    RoomOccupyMapper roomOccupyMapper;
    @Resource
    RoomBookingMapper roomBookingMapper;
    @Resource
    BillMapper billMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    RoomCleanMapper roomCleanMapper;

    /**
     * 客房动态
     * @param userId userId
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> trends(long userId)
    {
        // A failed result from the basic module throws a RuntimeException. An empty room list
        // returns an empty list at once, so no local query runs with an empty id list.
        JsonResult<List<RoomTrendsDto>> roomRes = this.basicClient.roomTrends(userId);
        if (!roomRes.isSuccess())
        {
            throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
        }
        if (roomRes.getData().size() == 0)
        {
            return new ArrayList<>();
        }
        List<RoomTrendsDto> roomDtoList = roomRes.getData();
        List<Long> roomIds = roomDtoList.stream().map(RoomTrendsDto::getId).collect(Collectors.toList());
        // Both maps are built with toMap keyed by room id. If a mapper returns two rows for the
        // same room, collecting throws IllegalStateException, so there must be at most one default
        // booking and one normal occupancy per room.
        Map<Long, RoomBooking> roomBookingMap = this.roomBookingMapper.findDefaultListByRoomIds(userId, roomIds).stream()
                .collect(Collectors.toMap(RoomBooking::getRoomId, Function.identity()));
        Map<Long, RoomOccupy> roomOccupyMap = this.roomOccupyMapper.findNormalListByRoomIds(userId, roomIds).stream()
                .collect(Collectors.toMap(RoomOccupy::getRoomId, Function.identity()));
        // The employee id set starts with the occupying employees. Cleaning employees are added to
        // it below, so one batched lookup covers both groups.
        Set<Long> employeeIds = roomOccupyMap.values().stream().map(RoomOccupy::getEmployeeId).collect(Collectors.toSet());
        /* 获取清洁人 Begin */
        List<Long> cleanRoomIds = new ArrayList<>();
        // Only rooms with work status 20 are checked for an in-progress clean record.
        // updateWorkStatusInner tags status 20 as room:work_status_clean.
        for (int i = 0; i < roomDtoList.size(); i ++)
        {
            if (roomDtoList.get(i).getWorkStatus() == 20)
            {
                cleanRoomIds.add(roomDtoList.get(i).getId());
            }
        }
        List<CleanRecord> cleanRecordList = new ArrayList<>();
        if (cleanRoomIds.size() > 0)
        {
            cleanRecordList = this.cleanRecordService.findIngListByRoomIds(userId, cleanRoomIds);
            if (cleanRecordList.size() > 0)
            {
                employeeIds.addAll(cleanRecordList.stream().map(CleanRecord::getCleanEmployeeId).collect(Collectors.toSet()));
            }
        }
        /* 获取清洁人 End */
        /* 获取技师数据 Begin */
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = this.commonService.findEmployeeInfoDtoMapByIds(userId, employeeIds, "获取技师数据失败");
        /* 获取技师数据 End */
        /* 获取占房时长 Begin */
        String timeStr = this.commonService.dictionaryFindByTypeId(userId, 3130L);
        // The dictionary value is parsed as an integer and multiplied by 60, so "30" gives 1800.
        // end_time_str below adds this span to the occupancy createdAt. A value that is not
        // numeric throws NumberFormatException.
        long time = Integer.parseInt(timeStr) * 60L;
        /* 获取占房时长 End */
        Map<Long, RoomCleanRecordDto> roomCleanRecordDtoMap = new HashMap<>();
        if (cleanRecordList.size() > 0)
        {
            for (int i = 0; i < cleanRecordList.size(); i ++)
            {
                // Each in-progress record becomes a DTO whose name starts empty and is filled only
                // if the batched lookup returned that employee. If two records share a room, the
                // later one replaces the earlier one in the map.
                RoomCleanRecordDto roomCleanRecordDto = RoomCleanRecordDto.builder().cleanEmployeeId(cleanRecordList.get(i).getCleanEmployeeId()).cleanAt(cleanRecordList.get(i).getCleanAt()).cleanEmployeeStr("").build();
                if (employeeInfoDtoMap.containsKey(roomCleanRecordDto.getCleanEmployeeId()))
                {
                    roomCleanRecordDto.setCleanEmployeeStr(employeeInfoDtoMap.get(roomCleanRecordDto.getCleanEmployeeId()).getName());
                }
                roomCleanRecordDtoMap.put(cleanRecordList.get(i).getRoomId(), roomCleanRecordDto);
            }
        }

        // The output keeps the room order from the basic module. Every map has booking_info,
        // occupy_info and clean_record keys, set to null when the room has no matching row.
        return roomDtoList.stream().map(item -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getId());
            map.put("work_status", item.getWorkStatus());
            map.put("is_booking", item.getIsBooking());
            if (roomBookingMap.containsKey(item.getId()))
            {
                // The booking is converted to JSON and back into a HashMap. Its fields then appear
                // under their serialized names, and extra display keys can be added.
                Map<String, Object> bookingInfo = JsonUtil.strToObj(JsonUtil.objToStr(roomBookingMap.get(item.getId())), HashMap.class);
                if (bookingInfo.get("booking_time") != null)
                {
                    String bookingTime = String.valueOf(bookingInfo.get("booking_time"));
                    if (StringUtils.hasText(bookingTime))
                    {
                        // booking_time_show takes the characters from index 10 up to 16 of the
                        // booking time text. A non-blank value shorter than 16 characters makes
                        // substring throw StringIndexOutOfBoundsException.
                        bookingInfo.put("booking_time_show", bookingTime.substring(10, 16));
                    }
                }
                map.put("booking_info", bookingInfo);
            }
            else {
                map.put("booking_info", null);
            }
            if (roomOccupyMap.containsKey(item.getId()))
            {
                RoomOccupy roomOccupy = roomOccupyMap.get(item.getId());
                Map<String, Object> roomOccupyResMap = JsonUtil.strToObj(JsonUtil.objToStr(roomOccupyMap.get(item.getId())), HashMap.class);
                // If an occupancy's employee is missing from the batched lookup, the whole list
                // fails instead of returning a partial row.
                if (!employeeInfoDtoMap.containsKey(roomOccupy.getEmployeeId()))
                {
                    throw new RuntimeException("占房信息获取技师数据失败");
                }
                EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(roomOccupy.getEmployeeId());
                roomOccupyResMap.put("employee_str", employeeInfoDto.getNumber() + " " + employeeInfoDto.getName());
                roomOccupyResMap.put("employee_number", employeeInfoDto.getNumber());
                roomOccupyResMap.put("employee_name", employeeInfoDto.getName());
                roomOccupyResMap.put("begin_time_str", this.commonService.longToDateStr("HH:mm", roomOccupy.getCreatedAt()));
                roomOccupyResMap.put("end_time_str", this.commonService.longToDateStr("HH:mm", roomOccupy.getCreatedAt() + time));
                map.put("occupy_info", roomOccupyResMap);
            }
            else {
                map.put("occupy_info", null);
            }
            if (roomCleanRecordDtoMap.containsKey(item.getId()))
            {
                map.put("clean_record", roomCleanRecordDtoMap.get(item.getId()));
            }
            else {
                map.put("clean_record", null);
            }

            return map;
        }).collect(Collectors.toList());
    }
    /**
     * 顾客电视首页客房列表
     * @param userId userId
     * @return RoomTvDto
     */
    public List<RoomTvDto> tvList(long userId)
    {
        // Uses the same room source and early exits as trends. Only occupancy and the schedule
        // module's per-room appointment flag are joined here; there is no booking or cleaning
        // data.
        JsonResult<List<RoomTrendsDto>> roomRes = this.basicClient.roomTrends(userId);
        if (!roomRes.isSuccess())
        {
            throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
        }
        if (roomRes.getData().size() == 0)
        {
            return new ArrayList<>();
        }
        List<RoomTrendsDto> roomDtoList = roomRes.getData();
        List<Long> roomIds = roomDtoList.stream().map(RoomTrendsDto::getId).collect(Collectors.toList());
        Map<Long, RoomOccupy> roomOccupyMap = this.roomOccupyMapper.findNormalListByRoomIds(userId, roomIds).stream()
                .collect(Collectors.toMap(RoomOccupy::getRoomId, Function.identity()));
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = this.commonService.findEmployeeInfoDtoMapByIds(
                userId,
                roomOccupyMap.values().stream().map(RoomOccupy::getEmployeeId).collect(Collectors.toList()),
                "获取技师数据失败");
        /* 获取占房时长 Begin */
        String timeStr = this.commonService.dictionaryFindByTypeId(userId, 3130L);
        long time = Integer.parseInt(timeStr) * 60L;
        /* 获取占房时长 End */

        /* 获取预约标识 Begin */
        JsonResult<Map<Long, Boolean>> jsonResult = this.scheduleClient.appointOrderFindMapByRoomIds(userId, roomIds);
        // The schedule module returns a map from room id to flag. Rooms not in that map get
        // isAppoint false below.
        if (!jsonResult.isSuccess())
        {
            throw new RuntimeException("排钟模块接口错误: " + jsonResult.getMessage());
        }
        Map<Long, Boolean> appointMap = jsonResult.getData();
        /* 获取预约标识 End */

        return roomDtoList.stream().map(item -> {
            // The DTO starts as a JSON copy of the basic module's room entry, so fields with
            // matching serialized names carry over. occupyInfo is set below only for rooms with a
            // normal occupancy.
            RoomTvDto dto = JsonUtil.strToObj(JsonUtil.objToStr(item), RoomTvDto.class);
            if (roomOccupyMap.containsKey(item.getId()))
            {
                RoomOccupy roomOccupy = roomOccupyMap.get(item.getId());
                if (!employeeInfoDtoMap.containsKey(roomOccupy.getEmployeeId()))
                {
                    throw new RuntimeException("占房信息获取技师数据失败");
                }
                EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(roomOccupy.getEmployeeId());
                // Unlike trends, this occupancy map is built field by field. It holds room_id,
                // created_at and employee_id next to the display strings.
                Map<String, Object> roomOccupyResMap = new HashMap<>();
                roomOccupyResMap.put("room_id", roomOccupy.getRoomId());
                roomOccupyResMap.put("created_at", roomOccupy.getCreatedAt());
                roomOccupyResMap.put("employee_id", employeeInfoDto.getEmployeeId());
                roomOccupyResMap.put("employee_str", employeeInfoDto.getNumber() + " " + employeeInfoDto.getName());
                roomOccupyResMap.put("employee_number", employeeInfoDto.getNumber());
                roomOccupyResMap.put("employee_name", employeeInfoDto.getName());
                roomOccupyResMap.put("begin_time_str", this.commonService.longToDateStr("HH:mm", roomOccupy.getCreatedAt()));
                roomOccupyResMap.put("end_time_str", this.commonService.longToDateStr("HH:mm", roomOccupy.getCreatedAt() + time));
                dto.setOccupyInfo(roomOccupyResMap);
            }
            dto.setIsAppoint(appointMap.getOrDefault(dto.getId(), false));
            return dto;
        }).collect(Collectors.toList());
    }
    /**
     * Applies the local side effects of a work-status change and appends their change records to
     * the caller's transferList; it inserts no transfers itself. Moving to 20 creates a room-clean
     * row through RoomCleanService. Moving from 20 to 10 finishes the open room-clean row and any
     * in-progress clean record on behalf of the operator. Any other transition does nothing here.
     */
    public void handleForUpdateWorkStatus(Operator operator, RoomInnerDto roomDto, int newWorkStatus, List<Map<String, Object>> transferList)
    {
        if (newWorkStatus == 20)
        {
            this.roomCleanService.create(operator.getUserId(), roomDto.getId(), operator.getEmployeeId(), transferList);
        }
        if (newWorkStatus == 10 && roomDto.getWorkStatus() == 20)
        {
            RoomClean roomClean = this.roomCleanMapper.findOneByRoomId(operator.getUserId(), roomDto.getId());
            if (roomClean != null)
            {
                // One timestamp feeds both the database update and the snapshot below, so both
                // carry the same clean time and update time.
                long now = Instant.now().getEpochSecond();
                int roomCleanRes = this.roomCleanMapper.finishById(roomClean.getUserId(), roomClean.getId(), operator.getEmployeeId(), now);
                // Zero affected rows means the clean row was not finished. The exception stops the
                // status change and rolls back the caller's transaction when there is one.
                if (roomCleanRes == 0)
                {
                    throw new RuntimeException("操作失败");
                }
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "room_clean:update");
                // conditionData is serialized before the setters below run, so it records the row
                // as it was before the update, while data records it afterwards. Moving this step
                // after the setters would make the two snapshots identical.
                transferMap.put("conditionData", JsonUtil.objToStr(roomClean));
                roomClean.setStatus(20);
                roomClean.setCleanEmployeeId(operator.getEmployeeId());
                roomClean.setCleanAt(now);
                roomClean.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(roomClean));
                // modifyData holds the four fields changed on the object above: status 20, the
                // cleaning employee, the clean time and the update time.
                Map<String, Object> modifyData = new HashMap<String, Object>(){{
                    put("status", roomClean.getStatus());
                    put("clean_employee_id", roomClean.getCleanEmployeeId());
                    put("clean_at", roomClean.getCleanAt());
                    put("updated_at", roomClean.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
            }
            // The in-progress clean record, if there is one, is finished separately by
            // CleanRecordService.finish, which is passed the same transfer list.
            CleanRecord cleanRecord = this.cleanRecordService.findIngOneByRoomId(operator.getUserId(), roomDto.getId());
            if (cleanRecord != null)
            {
                this.cleanRecordService.finish(operator.getUserId(), operator.getEmployeeId(), roomDto.getId(), cleanRecord, transferList);
            }
        }
    }

    /**
     * Pad动态 list
     *
     * @param userId userId
     * @return List<RoomPadV3Dto>
     */
    public List<RoomPadV3Dto> padV3(long userId) {
        // Only rooms with status 10 are requested. AuthContext holds this user and employee id 0
        // only for the listRoomForInterior call and is cleared right after it.
        RoomSearch roomSearch = RoomSearch.builder().userId(userId).status(10).build();
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<RoomListForInnerDto>> roomRes = this.basicClient.listRoomForInterior(roomSearch);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!roomRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
        }
        List<RoomListForInnerDto> roomDtoList = roomRes.getData();
        if (roomDtoList.size() == 0) {
            return new ArrayList<>();
        }

        /* 获取字典属性 Begin */
        String createBillType = this.commonService.dictionaryFindByTypeId(userId, 2360L);
        // Dictionary 2360 selects how bills are found: "1" looks them up by room, any other value
        // by hand id. When bills are found per room, showConsume decides whether all consumes on
        // those bills are listed or only this room's. roomOccupyTime is the occupancy span used
        // for end_time_str.
        String showConsume = this.commonService.dictionaryFindByTypeId(userId, 3940L);
        String roomOccupyTime = this.commonService.dictionaryFindByTypeId(userId, 3130L);
        /* 获取字典属性 End */

        /* 获取预约列表 Begin */
        AppointOrderListFromFrontSearch appointOrderListFromFrontSearch = AppointOrderListFromFrontSearch.builder().user_id(userId).type(1).build();
        // Appointment orders of type 1 for this user are grouped by room id. Rooms missing from
        // the grouping get no appointment list set here.
        JsonResult<List<AppointOrderListFromFrontDto>> scheduleRes = this.scheduleClient.appointOrderListFromFront(appointOrderListFromFrontSearch);
        if (!scheduleRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + scheduleRes.getMessage());
        }
        Map<Long, List<AppointOrderListFromFrontDto>> appointMap = scheduleRes.getData().stream()
                .collect(Collectors.groupingBy(AppointOrderListFromFrontDto::getRoomId));
        /* 获取预约列表 End */

        /* 占房数据 Begin */
        Map<Long, RoomOccupy> roomOccupyDtoMap = this.roomOccupyMapper.findNormalListByRoomIds(
                userId,
                roomDtoList.stream().map(RoomListForInnerDto::getId).collect(Collectors.toSet())
        ).stream().collect(Collectors.toMap(RoomOccupy::getRoomId, Function.identity()));
        /* 占房数据 End */

        /* 预约数据 Begin */
        Map<Long, RoomBooking> bookInfoMap = this.roomBookingMapper.findDefaultListByRoomIds(
                userId,
                roomDtoList.stream().map(RoomListForInnerDto::getId).collect(Collectors.toSet())
        ).stream().collect(Collectors.toMap(RoomBooking::getRoomId, Function.identity()));
        /* 预约数据 End */

        /* 占房技师数据 Begin */
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = this.commonService.findEmployeeInfoDtoMapByIds(
                userId, roomOccupyDtoMap.values().stream().map(RoomOccupy::getEmployeeId).collect(Collectors.toList()),
                "获取技师数据失败");
        /* 占房技师数据 End */

        Map<Long, List<Consume>> roomConsumeMap = new HashMap<>();
        // The map lambda runs on a sequential stream. Besides building each DTO, it fills
        // roomConsumeMap with each room's unpaid consumes, which the second phase below reads
        // after all rooms are mapped.
        List<RoomPadV3Dto> list = roomDtoList.stream().map(item -> {
            /* 获取bill列表 Begin */
            List<String> billIds;
            // With createBillType "1", bill ids are fetched by room id and duplicates are removed.
            // With any other value they come from the room's hand id as returned.
            if (createBillType.equals("1")) {
                billIds = this.billMapper.findServiceIdsByRoomId(userId, item.getId()).stream().distinct().collect(Collectors.toList());
            } else {
                billIds = this.billMapper.findServiceIdsByHandId(userId, item.getHandId());
            }
            /* 获取bill列表 End */

            /* 消费详情最大的 服务结束时间 Begin */
            List<Consume> notFinishList = this.consumeMapper.findServiceNotFinishByRoomId(item.getUserId(), item.getId());
            // serviceEnd is the latest computed end among consumes still in service in this room:
            // serviceTime × quantity × 60 + serviceBegin, rounded up. For example, serviceTime 45,
            // quantity 1.5 and serviceBegin 1000 give 4050 + 1000 = 5050. With no such consumes it
            // is 0.
            long serviceEndMax = notFinishList.stream().map(consume ->
                    new BigDecimal(consume.getServiceTime()).multiply(new BigDecimal(consume.getQuantity())).multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue()
            ).reduce(Long::max).orElse(0L);
            /* 消费详情最大的 服务结束时间 End */

            RoomPadV3Dto dto = RoomPadV3Dto.builder()
                    .id(item.getId()).handId(item.getHandId()).name(item.getName()).number(item.getNumber()).virtualRoom(item.getVirtualRoom())
                    .type(item.getType()).bedNum(item.getBedNum()).typeString(item.getTypeString()).coverUrl(item.getCoverUrl())
                    .serviceEnd(serviceEndMax).endTime(0L).build();

            /* 获取预约 Begin */
            if (bookInfoMap.containsKey(dto.getId())) {
                dto.setBookingInfo(JsonUtil.strToObj(JsonUtil.objToStr(bookInfoMap.get(dto.getId())), HashMap.class));
            }
            /* 获取预约 End */
            /* 获取占用 Begin */
            if (roomOccupyDtoMap.containsKey(dto.getId())) {
                RoomOccupy roomOccupy = roomOccupyDtoMap.get(dto.getId());
                dto.setOccupyTime(roomOccupy.getCreatedAt());
                Map<String, String> occupyInfo = new HashMap<>();
                // Begin and end times use the HH时mm分 pattern. The end time adds the dictionary
                // span times 60 to createdAt, so "20" adds 1200.
                occupyInfo.put("begin_time_str", this.commonService.longToDateStr("HH时mm分", roomOccupy.getCreatedAt()));
                int roomOccupyTimeSecond = Integer.parseInt(roomOccupyTime) * 60;
                occupyInfo.put("end_time_str", this.commonService.longToDateStr("HH时mm分", roomOccupy.getCreatedAt() + roomOccupyTimeSecond));
                EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(roomOccupy.getEmployeeId());
                occupyInfo.put("employee_str", employeeInfoDto.getNumber() + " " + employeeInfoDto.getName());
                dto.setOccupyInfo(occupyInfo);
            }
            /* 获取占用 End */
            /* 获取预约单 Begin */
            if (appointMap.containsKey(item.getId())) {
                // Each appointment order becomes a display map. An assigned employee gives status
                // 20 with that employee's number and time. Otherwise an expected employee gives
                // status 30 with the expected end time. With neither, the status is 10 with the
                // tag text. project_name joins the names of all projects with commas.
                dto.setAppointOrderConsumeList(appointMap.get(item.getId()).stream().map(appointOrder -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("create_employee_id", appointOrder.getOperator());
                    map.put("project_name", appointOrder.getProjectList().stream().map(projectItem -> String.valueOf(projectItem.get("project_name"))).collect(Collectors.joining(",")));
                    if (appointOrder.getEmployeeId() > 0L) {
                        map.put("employee_str", appointOrder.getEmployeeNumber());
                        map.put("status", 20);
                        map.put("employee_time", appointOrder.getEmployeeTime());
                        map.put("expect_end_time", 0);
                    } else if (appointOrder.getExpectEmployeeInfo() != null) {
                        map.put("employee_str", appointOrder.getExpectEmployeeInfo().getEmployeeNumber());
                        map.put("status", 30);
                        map.put("employee_time", 0);
                        map.put("expect_end_time", appointOrder.getExpectEmployeeInfo().getEndTime());
                    } else {
                        map.put("employee_str", appointOrder.getEmployeeTagString());
                        map.put("status", 10);
                        map.put("employee_time", 0);
                        map.put("expect_end_time", 0);
                    }
                    return map;
                }).collect(Collectors.toList()));
            }
            /* 获取预约单 End */

            dto.setStatus(this.getStatus(item, billIds, dto.getAppointOrderConsumeList().size() > 0));
            if (billIds.size() == 0) {
                return dto;
            }
            dto.setIsBusy(10);

            /* 获取消费详情 Begin */
            List<Consume> consumeList;
            // createBillType "2" lists every consume on the bills. Otherwise showConsume "1" does
            // the same, and any other value keeps only consumes whose roomId matches this room.
            if (createBillType.equals("2")) {
                consumeList = this.consumeMapper.findNormalListByBillIds(userId, billIds);
            } else {
                if (1 == Integer.parseInt(showConsume)) {
                    consumeList = this.consumeMapper.findNormalListByBillIds(userId, billIds);
                } else {
                    consumeList = this.consumeMapper.findNormalListByBillIds(userId, billIds).stream().filter(consume -> consume.getRoomId() == dto.getId()).collect(Collectors.toList());
                }
            }
            /* 获取消费详情 End */

            if (consumeList.size() == 0) {
                // A room with bills but no consumes returns here, leaving endTime at 0 and
                // consumeMoney unset.
                return dto;
            }

            /* 消费详情最大的 结束时间 Begin */
            long endTimeMax = consumeList.stream().map(consume ->
                    new BigDecimal(consume.getServiceTime()).multiply(new BigDecimal(consume.getQuantity())).multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue()
            ).reduce(Long::max).orElse(0L);
            /* 消费详情最大的 结束时间 End */

            /* 消费金额合计 Begin */
            String consumeMoney = consumeList.stream().map(consume ->
                    new BigDecimal(consume.getPrice()).multiply(new BigDecimal(consume.getQuantity())).setScale(2, RoundingMode.DOWN).toString()
            ).reduce("0", (original, total) -> new BigDecimal(original).add(new BigDecimal(total)).setScale(2, RoundingMode.DOWN).toString());
            /* 消费金额合计 End */

            List<Consume> noPayConsumes1 = consumeList.stream().filter(consume -> consume.getPay() != 20).collect(Collectors.toList());
            // Consumes whose pay is not 20 are kept per room for the second phase. Rooms with none
            // never get noPayConsumes or handNumberList set.
            if (noPayConsumes1.size() > 0) {
                roomConsumeMap.put(item.getId(), noPayConsumes1);
            }

            // endTime uses the same rounded-up formula as serviceEnd, but over all listed
            // consumes, finished or not. consumeMoney adds up price × quantity per consume, each
            // product cut to two decimals before adding. For example, 12.345 × 2 = 24.690 becomes
            // 24.69; adding 3.999 × 1, which becomes 3.99, gives 28.68.
            dto.setEndTime(endTimeMax);
            dto.setConsumeMoney(consumeMoney);

            return dto;
        }).collect(Collectors.toList());

        // When dictionary 4410 is 1, the hand numbers of open bills are listed per room. The
        // lookup runs once for all rooms, not once per room.
        String handNumberEnableRoomOpen = this.commonService.dictionaryFindByTypeId(userId, 4410L);
        if (Integer.parseInt(handNumberEnableRoomOpen) == 1)
        {
            List<RoomOpen> roomOpenList = this.roomOpenMapper.findOpenListByRoomIds(userId, roomDtoList.stream().map(RoomListForInnerDto::getId).collect(Collectors.toList()));
            if (roomOpenList.size() > 0)
            {
                Map<String, String> handNumberMapByRoomOpen = this.billService.getHandNumberMapByBillIds(userId, roomOpenList.stream().map(RoomOpen::getBillId).distinct().collect(Collectors.toList()));
                // peek overwrites each RoomOpen's id with the hand number of its bill, so the
                // grouping can carry it in that field. Opens whose bill has no hand number get
                // null and are filtered out, and duplicates within a room are dropped.
                Map<Long, List<String>> openHandNumberListMap = roomOpenList.stream().peek(
                        roomOpen -> roomOpen.setId(handNumberMapByRoomOpen.getOrDefault(roomOpen.getBillId(), null))
                ).collect(Collectors.groupingBy(RoomOpen::getRoomId, Collectors.collectingAndThen(
                        Collectors.toList(), lists -> lists.stream().map(RoomOpen::getId).filter(Objects::nonNull).distinct().collect(Collectors.toList()))));
                // Rooms without an open record get an empty list. When roomOpenList is empty,
                // openHandNumberList is left unset on every room.
                for (RoomPadV3Dto roomPadV3Dto : list)
                {
                    roomPadV3Dto.setOpenHandNumberList(openHandNumberListMap.getOrDefault(roomPadV3Dto.getId(), new ArrayList<>()));
                }
            }
        }

        // The second phase only fills in details of unpaid consumes, so it is skipped when no room
        // has any.
        if (roomConsumeMap.size() == 0) {
            return list;
        }

        // Unpaid consumes from all rooms are gathered first. Hand numbers, work rows, employees,
        // projects and appointment links are then fetched in one batch each instead of once per
        // room.
        List<Consume> noPayConsumeList = roomConsumeMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        Map<String, String> handNumberMapByRoomOpen = this.billService.getHandNumberMapByBillIds(userId, noPayConsumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList()));
        List<Work> workList = this.workMapper.findNormalListByConsumeIds(userId, noPayConsumeList.stream().map(Consume::getId).collect(Collectors.toList()));
        Map<Long, EmployeeInfoDto> workEmployeeInfoDtoMap = this.commonService.findEmployeeInfoDtoMapByIds(userId, workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
        // For each consume id, the employee numbers on its work rows are left-padded to three
        // characters with zeros and joined by commas. For example, numbers 7 and 12 give
        // "007,012".
        Map<String, String> consumeEmployeeMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId, Collectors.mapping(item -> {
            return org.apache.commons.lang.StringUtils.leftPad(workEmployeeInfoDtoMap.get(item.getEmployeeId()).getNumber(), 3, "0");
        }, Collectors.joining(","))));

        /* 获取消费项目列表 Begin */
        Map<Long, ProjectDto> projectDtoMap = this.commonService.findProjectDtoMapByIds(userId, noPayConsumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        /* 获取消费项目列表 End */
        List<String> consumeIds = new ArrayList<>();
        // consumeIds collects the same unpaid consume ids again, in map iteration order, for the
        // schedule lookup.
        for (Map.Entry<Long, List<Consume>>  entry : roomConsumeMap.entrySet())
        {
            for (int i = 0; i < entry.getValue().size(); i ++)
            {
                consumeIds.add(entry.getValue().get(i).getId());
            }
        }
        /* 获取消费单上的预约列表 Begin */
        JsonResult<List<AppointConsumeDto>> appointConsumeRes = this.scheduleClient.appointConsumeFindListByConsumeIds(consumeIds);
        if (!appointConsumeRes.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + appointConsumeRes.getMessage());
        }
        // toMap keyed by consume id expects at most one appointment link per consume. When there
        // are no links, the order lookup is skipped and the order map stays empty.
        Map<String, AppointConsumeDto> appointConsumeDtoMap = appointConsumeRes.getData().stream().collect(Collectors.toMap(AppointConsumeDto::getConsumeId, Function.identity()));
        Map<String, AppointOrderInnerDto> appointOrderInnerDtoMap = new HashMap<>();
        if (appointConsumeRes.getData().size() > 0) {
            JsonResult<List<AppointOrderInnerDto>> appointOrderFindByIdsRes = this.scheduleClient.appointOrderFindByIds(userId, appointConsumeRes.getData().stream().map(AppointConsumeDto::getAppointId).collect(Collectors.toList()));
            if (!appointOrderFindByIdsRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + appointOrderFindByIdsRes.getMessage());
            }
            appointOrderInnerDtoMap = appointOrderFindByIdsRes.getData().stream().collect(Collectors.toMap(AppointOrderInnerDto::getId, Function.identity()));
        }
        /* 获取消费单上的预约列表 End */
        Map<String, AppointOrderInnerDto> finalAppointOrderInnerDtoMap = appointOrderInnerDtoMap;
        // Only rooms with unpaid consumes get these details. handNumberList holds the distinct
        // hand numbers of their bills and skips bills that have none.
        for (RoomPadV3Dto dto : list) {
            if (!roomConsumeMap.containsKey(dto.getId())) {
                continue;
            }
            List<Consume> noPayConsumes = roomConsumeMap.get(dto.getId());
            List<String> handNumberList = noPayConsumes.stream().map(consume -> {
                return handNumberMapByRoomOpen.getOrDefault(consume.getBillId(), null);
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            dto.setHandNumberList(handNumberList);
            /* 获取消费单列表 Begin */
            List<Map<String, Object>> noPayConsumesMapList = noPayConsumes.stream().map(consume -> {
                Map<String, Object> map = new HashMap<>();
                map.put("project_name", projectDtoMap.get(consume.getProjectId()).getName());
                map.put("work_employee_str", consumeEmployeeMap.getOrDefault(consume.getId(), ""));
                // A consume whose serviceEnd is above 0 shows end_time 0. Otherwise end_time is
                // the rounded-up computed end, the same formula as serviceEnd above.
                if (consume.getServiceEnd() > 0L) {
                    map.put("end_time", 0);
                } else {
                    map.put("end_time", new BigDecimal(consume.getServiceTime()).multiply(new BigDecimal(consume.getQuantity())).multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue());
                }
                map.put("consume_id", consume.getId());
                map.put("bill_id", consume.getBillId());
                map.put("appoint_info", null);
                // appoint_info stays null unless the consume is linked to an appointment and that
                // appointment order was returned. In that case it holds the order id and the
                // order's operator as create_employee_id.
                if (appointConsumeDtoMap.containsKey(consume.getId())) {
                    AppointConsumeDto tempAppointConsume = appointConsumeDtoMap.get(consume.getId());
                    if (finalAppointOrderInnerDtoMap.containsKey(tempAppointConsume.getAppointId())) {
                        Map<String, Object> appointResultMap = new HashMap<>();
                        appointResultMap.put("id", finalAppointOrderInnerDtoMap.get(tempAppointConsume.getAppointId()).getId());
                        appointResultMap.put("create_employee_id", finalAppointOrderInnerDtoMap.get(tempAppointConsume.getAppointId()).getOperator());
                        map.put("appoint_info", appointResultMap);
                    }
                }
                return map;
            }).collect(Collectors.toList());
            dto.setNoPayConsumes(noPayConsumesMapList);
            /* 获取消费单列表 End */
        }

        return list;
    }

    /**
     * 获取状态
     *
     * @param roomDto roomDto
     * @param billIds billIds
     * @param haveAppointOrder haveAppointOrder
     * @return int
     */
    public int getStatus(RoomListForInnerDto roomDto, List<String> billIds, boolean haveAppointOrder) {
        // The first matching rule wins. With bills, the result is 20 if there is an appointment
        // order and the bills have consumes but no normal work row; otherwise it is 10. Without
        // bills: an appointment order gives 20, a normal occupancy 30, isBooking 20 gives 40, work
        // status 30 gives 50, work status 20 gives 60, and anything else gives 70. For example, a
        // room with no bills, appointment, occupancy or booking and work status 20 returns 60.
        if (billIds.size() > 0) {
            if (haveAppointOrder) {
                List<String> consumeIds = this.consumeMapper.findNormalIdsByBillIds(roomDto.getUserId(), billIds);
                if (consumeIds.size() > 0) {
                    String workId = this.workMapper.findNormalIdByConsumeIds(roomDto.getUserId(), consumeIds);
                    if (workId == null) {
                        return 20;
                    }
                }
            }

            return 10;
        }
        if (haveAppointOrder) {
            return 20;
        }
        Long roomOccupyId = this.roomOccupyMapper.findNormalIdByRoomId(roomDto.getUserId(), roomDto.getId());
        if (roomOccupyId != null) {
            return 30;
        }
        if (roomDto.getIsBooking() == 20) {
            return 40;
        }
        if (roomDto.getWorkStatus() == 30) {
            return 50;
        }
        if (roomDto.getWorkStatus() == 20) {
            return 60;
        }
        return 70;
    }
    /**
     * 开单工作详情
     *
     * @param userId userId
     * @param roomId roomId
     * @return Map<String,Object>
     */
    public Map<String, Object> padWorkDetail(long userId, Long roomId) {
        // Null ids and ids that are not positive are rejected separately, with different messages,
        // before any lookup.
        if (roomId == null) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许小于0");
        }
        String handNumber = "";
        String beginBill = this.commonService.dictionaryFindByTypeId(userId, 2360L);
        Bill bill;
        // When dictionary 2360 is "2", the in-service bill is found through the room's hand id,
        // which needs the room from the basic module. Any other value finds the bill by room id
        // directly.
        if (beginBill.equals("2")) {
            RoomInnerDto roomInnerDto = this.commonService.findRoomDtoById(userId, roomId, "房间不存在");
            bill = this.billMapper.findServiceByHandId(userId, roomInnerDto.getHandId());
        } else {
            bill = this.billMapper.findServiceByRoomId(userId, roomId);
        }
        Map<String, Object> resMap = new HashMap<>();
        // If there is no in-service bill, both lists come back empty and the schedule module is
        // not called.
        if (bill == null) {
            resMap.put("consume_list", new ArrayList<>());
            resMap.put("appoint_order_list", new ArrayList<>());
            return resMap;
        }
        // The hand number is shown only when bills are per room ("1"). With any other value,
        // hand_number stays an empty string.
        if (beginBill.equals("1")) {
            HandNumberDto handNumberDto = this.commonService.findHandNumberDtoByHandId(userId, bill.getHandId(), "获取手牌数据失败");
            handNumber = handNumberDto.getNumber();
        }

        List<Consume> consumeList = this.consumeMapper.findNormalListByBillId(userId, bill.getId());
        if (consumeList.size() == 0) {
            resMap.put("consume_list", consumeList);
        } else {
            // Projects, work rows and employees are fetched in batches keyed by id. Star-level
            // names are then looked up as dictionary values using each employee's starLevel.
            Map<Long, ProjectDto> projectDtoMap = this.commonService.findProjectDtoMapByIds(userId, consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
            List<Work> workList = this.workMapper.findNormalListByConsumeIds(userId, consumeList.stream().map(Consume::getId).collect(Collectors.toList()));
            Map<String, List<Work>> workMap = workList.stream().collect(Collectors.groupingBy(Work::getConsumeId));
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = this.commonService.findEmployeeInfoDtoMapByIds(userId, workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

            /* 获取技师星级 Begin */
            Map<Long, String> starLevelMap = this.commonService.dictionaryFindValuesByIds(userId, employeeInfoDtoMap.values().stream().map(EmployeeInfoDto::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");
            /* 获取技师星级 End */
            String finalHandNumber = handNumber;
            List<Map<String, Object>> consumeListMap = consumeList.stream().map(item -> {
                Map<String, Object> map = new HashMap<>();
                map.put("service_begin", item.getServiceBegin());
                map.put("quantity", item.getQuantity());
                map.put("project_name", projectDtoMap.get(item.getProjectId()).getName());
                map.put("clock_type_str", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
                map.put("hand_number", finalHandNumber);
                if (workMap.containsKey(item.getId())) {
                    // Each work row shows the employee number followed by the star-level text if
                    // the dictionary has it; otherwise it shows the number and a trailing space.
                    // Several workers are joined with 、.
                    String employeeStr = workMap.get(item.getId()).stream().map(work -> {
                        EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(work.getEmployeeId());
                        if (starLevelMap.containsKey(employeeInfoDto.getStarLevel())) {
                            return employeeInfoDto.getNumber() + " " + starLevelMap.get(Long.valueOf(employeeInfoDto.getStarLevel()));
                        }
                        return employeeInfoDto.getNumber() + " ";
                    }).collect(Collectors.joining("、"));
                    map.put("employee_str", employeeStr);
                } else {
                    map.put("employee_str", "");
                }
                // A recorded serviceEnd is used as it is. Otherwise serviceTime × quantity × 60 +
                // serviceBegin is converted with longValue, which drops any fraction instead of
                // rounding up as padV3 does, so 2727.9 becomes 2727.
                if (item.getServiceEnd() > 0L) {
                    map.put("service_end", item.getServiceEnd());
                } else {
                    map.put("service_end", new BigDecimal(item.getServiceTime()).multiply(new BigDecimal(item.getQuantity())).multiply(new BigDecimal(60)).add(new BigDecimal(item.getServiceBegin())).longValue());
                }
                return map;
            }).collect(Collectors.toList());
            resMap.put("consume_list", consumeListMap);
        }
        // Appointment orders for the room come from the schedule module. If there are none, the
        // method returns with an empty appoint_order_list.
        JsonResult<List<AppointOrderInnerDto>> jsonResult = this.scheduleClient.appointOrderFindListByRoomId(userId, roomId);
        if (!jsonResult.isSuccess())
        {
            throw new RuntimeException("schedule模块接口错误: " + jsonResult.getMessage());
        }
        List<AppointOrderInnerDto> appointOrderInnerDtoList = jsonResult.getData();
        if (appointOrderInnerDtoList.size() == 0)
        {
            resMap.put("appoint_order_list", new ArrayList<>());
            return resMap;
        }
        // Tag names are fetched only for orders without an assigned employee, because only those
        // show a tag.
        Map<Long, String> tagMap = this.commonService.dictionaryFindValuesByIds(
                userId,
                appointOrderInnerDtoList.stream().filter(item -> item.getEmployeeId() == 0L)
                        .map(AppointOrderInnerDto::getEmployeeTagId).collect(Collectors.toList()),
                "获取技师标签数据失败");
        List<Map<String, Object>> appointList = appointOrderInnerDtoList.stream().map(item ->
        {
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getId());
            // created_at uses employeeTime when it is positive, and the order's createdAt
            // otherwise.
            if (item.getEmployeeTime() > 0L)
            {
                map.put("created_at", item.getEmployeeTime());
            }
            else {
                map.put("created_at", item.getCreatedAt());
            }
            // projectContent is parsed as a JSON array of objects. Each one yields its
            // project_name, its quantity formatted by moneySetDecimal with argument 1, and the
            // order's clock type name.
            List<Map<String, Object>> projectContent = JsonUtil.strToObj(item.getProjectContent(), ArrayList.class);
            List<Map<String, String>> projectList = projectContent.stream().map(
                    projectMap -> new HashMap<String, String>(){{
                put("project_name", (String) projectMap.get("project_name"));
                put("quantity", RoomService.this.commonService.moneySetDecimal(String.valueOf(projectMap.get("quantity")), 1));
                put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
            }}).collect(Collectors.toList());
            map.put("project_list", projectList);
            // Assigned orders show the employee number and name. Unassigned orders show the tag
            // text and the sex name from EMPLOYEE_SEX_NAME_ALIAS.
            if (item.getEmployeeId() > 0L)
            {
                map.put("employee_str", item.getEmployeeNumber() + " " + item.getEmployeeName());
            }
            else {
                map.put("employee_str", tagMap.get(item.getEmployeeTagId()) + " " + BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(item.getEmployeeSex()));
            }
            return map;
        }).collect(Collectors.toList());
        resMap.put("appoint_order_list", appointList);
        return resMap;
    }
    /**
     * Pad清扫
     * @param operator operator
     * @param roomId roomId
     * @return boolean
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean padClean(Operator operator, long roomId)
    {
        // Requires a room-clean row for the room with status 10. It then sets work status 10
        // through updateWorkStatusInner, which finishes the clean row and the clean record when
        // the room was at 20.
        RoomClean roomClean = this.roomCleanMapper.findByRoomId(operator.getUserId(), roomId);
        if (roomClean == null)
        {
            throw new DataNotExistException("该房间不是待打扫的状态");
        }
        if (roomClean.getStatus() != 10)
        {
            throw new RuntimeException("该房间不是待打扫的状态,不允许操作");
        }
        return this.updateWorkStatusInner(operator, roomId, 10);
    }

    /**
     *  取消占房
     * @param userId userId
     * @param roomId roomId
     * @return boolean
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean cancelOccupy(long userId, long roomId)
    {
        // Requires a room with status 10 and a normal occupancy. updateStatusById is called with
        // 10 and 20, and the row in memory is then marked 20 at the current second.
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许为空");
        }
        RoomInnerDto roomDto = this.commonService.findRoomDtoById(userId, roomId, "房间不存在");
        if (roomDto.getStatus() != 10) {
            throw new RuntimeException("该房间不是正常状态");
        }
        RoomOccupy roomOccupy = this.roomOccupyMapper.findNormalByRoomId(userId, roomId);
        if (roomOccupy == null)
        {
            throw new RuntimeException("房间未被占用");
        }
        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();
        int roomOccupyRes = this.roomOccupyMapper.updateStatusById(userId, roomOccupy.getId(), 10, 20, now);
        // Zero updated rows throws, so the transaction rolls back and no transfer is written.
        if (roomOccupyRes == 0)
        {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "room_occupy:update");
        // conditionData is captured before status and updatedAt change, so it holds the previous
        // row and data holds the new one.
        transferMap.put("conditionData", JsonUtil.objToStr(roomOccupy));
        roomOccupy.setStatus(20);
        roomOccupy.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(roomOccupy));
        Map<String, Object> modifyData = new HashMap<String, Object>(){{
            put("status", roomOccupy.getStatus());
            put("updated_at", roomOccupy.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // The single change record is inserted under the business type room_occupy:cancel, inside
        // this transaction.
        this.transferCommonService.insertList(transferList, "room_occupy:cancel");
        return true;
    }
    /**
     * [设备]客房是否占用
     * @param userId userId
     * @param roomId roomId
     * @return String
     */
    public String deviceRoomIsOccupy(long userId, long roomId) {
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许为空");
        }
        // Returns the plain strings "yes" or "no", depending on whether a normal occupancy id
        // exists for the room.
        Long roomOccupyId = this.roomOccupyMapper.findNormalIdByRoomId(userId, roomId);
        if (roomOccupyId != null) {
            return "yes";
        }
        return "no";
    }

    /**
     * [设备]占房或取消占房
     * @param operator operator
     * @param roomId roomId
     * @param roomOccupyStatus roomOccupyStatus
     * @return boolean
     */
    public boolean deviceOccupy(Operator operator, long roomId, int roomOccupyStatus)
    {
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许为空");
        }
        // Only employees of type 10 may occupy or cancel, and the error text depends on the
        // requested action. roomOccupyStatus 10 occupies the room; any other value cancels the
        // occupancy.
        EmployeeInfoDto employeeInfoDto = this.commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "当前员工不存在");
        if (employeeInfoDto.getType() != 10)
        {
            throw new RuntimeException(roomOccupyStatus == 10 ? "只有营销员工才可以占房哦" : "只有营销员工才可以取消占房哦");
        }
        if (roomOccupyStatus == 10)
        {
            return this.roomService.occupy(operator, roomId);
        }
        return this.roomService.cancelOccupy(operator.getUserId(), roomId);
    }
    /**
     * 占房
     * @param roomId roomId
     * @return boolean
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean occupy(Operator operator, long roomId)
    {
        // The checks run in order and the first failure throws. They require a valid id, room
        // status 10, no in-service bill on the hand when bills are per hand ("2"), no unpaid
        // consume in the room, work status 10, isBooking not 20, and no normal occupancy.
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许为空");
        }
        RoomInnerDto roomDto = this.commonService.findRoomDtoById(operator.getUserId(), roomId, "房间不存在");

        if (roomDto.getStatus() != 10) {
            throw new RuntimeException("该房间不是正常状态");
        }

        String createBillType = this.commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);

        if (createBillType.equals("2")) {
            String billId = this.billMapper.findServiceIdByHandId(operator.getUserId(), roomDto.getHandId());
            if (billId != null) {
                throw new RuntimeException("房间正在使用中");
            }
        }
        String consumeId = this.consumeMapper.findIdNotPayByRoomId(operator.getUserId(), roomId);
        if (consumeId != null)
        {
            throw new RuntimeException("房间正在使用中");
        }

        if (roomDto.getWorkStatus() != 10)
        {
            throw new RuntimeException("房间非空闲状态");
        }
        if (roomDto.getIsBooking() == 20)
        {
            throw new RuntimeException("房间已被预约");
        }
        Long roomOccupyId = this.roomOccupyMapper.findNormalIdByRoomId(operator.getUserId(), roomId);
        if (roomOccupyId != null)
        {
            throw new RuntimeException("房间已被占用");
        }

        // RoomOccupyService.create returns the change record for the new occupancy, which is
        // inserted under room_occupy:create.
        List<TransferDto> transferDtoList = new ArrayList<>();
        transferDtoList.add(this.roomOccupyService.create(operator, roomId));

        this.transferCommonService.insertListByDto(transferDtoList, "room_occupy:create");
        return true;
    }
    /**
     * 更新工作状态
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateWorkStatus(Operator operator, long roomId, int newWorkStatus)
    {
        // Transactional wrapper that gives external callers one transaction around the local
        // writes and transfer insert in updateWorkStatusInner.
        return this.updateWorkStatusInner(operator, roomId, newWorkStatus);
    }

    /**
     * Handles a device cleaning scan for a room at work status 20. If light control applies and no
     * clean record is in progress, it starts one, writes its transfers under room:clean_device and
     * returns action 1 with the begin-scene actions; the room stays at 20. Otherwise it sets work
     * status 10, which finishes cleaning, and returns action 3 with the finish-scene actions, or
     * action 2 without them. With lights enabled, a first scan starts cleaning and a second scan
     * ends it.
     */
    @Transactional(rollbackFor = Exception.class)
    public DeviceCleanDto cleanForDevice(Operator operator, long roomId)
    {
        DeviceCleanDto deviceCleanDto = new DeviceCleanDto();
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许为空");
        }
        RoomInnerDto roomDto = this.commonService.findNormalRoomDtoById(operator.getUserId(), roomId, "房间不存在");
        if (roomDto.getWorkStatus() != 20)
        {
            throw new RuntimeException("此房间无需清洁");
        }
        deviceCleanDto.setAction(0);
        Map<String, Object> checkResult = this.checkAndGetActionForRoomCleanBegin(operator.getUserId(), roomId);
        if ((boolean) checkResult.get("result"))
        {
            List<Map<String, Object>> transferList = new ArrayList<>();
            this.cleanRecordService.create(operator.getUserId(), operator.getEmployeeId(), roomId, transferList);
            this.transferCommonService.insertList(transferList, "room:clean_device");
            deviceCleanDto.setAction(1);
            deviceCleanDto.setActionList((List<Map<String, Object>>) checkResult.get("data"));
            return deviceCleanDto;
        }
        this.updateWorkStatusInner(operator, roomId, 10);
        Map<String, Object> finishResult = this.checkAndGetActionForRoomCleanFinish(operator.getUserId(), roomId);
        if ((boolean) finishResult.get("result"))
        {
            deviceCleanDto.setAction(3);
            deviceCleanDto.setActionList((List<Map<String, Object>>) finishResult.get("data"));
        }
        else {
            deviceCleanDto.setAction(2);
        }
        return deviceCleanDto;
    }

    /**
     * 清洁结束处理
     * @param userId userId
     * @param roomId roomId
     * @return Map<String, Object>
     */
    private Map<String, Object> checkAndGetActionForRoomCleanFinish(long userId, long roomId)
    {
        // The result is false unless dictionary 4230 is 1, the finish scene from 4900 is not 5,
        // and the room has at least one active IoT device. When all three hold, data holds the
        // actions per device for that scene's mode.
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("result", false);
        String useLightSetting = this.commonService.dictionaryFindByTypeId(userId, 4230L);
        if (Integer.parseInt(useLightSetting) != 1) {
            return returnMap;
        }
        String finishScene = this.commonService.dictionaryFindByTypeId(userId, 4900L);
        if (Integer.parseInt(finishScene) == 5)
        {
            return returnMap;
        }
        /* 获取此房间IoT Begin */
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<IotDeviceDto>> res = this.basicClient.activeIotDeviceListByRoom(userId, roomId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!res.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + res.getMessage());
        }
        List<IotDeviceDto> iotDeviceDtoList = res.getData();
        if (iotDeviceDtoList.size() == 0)
        {
            return  returnMap;
        }
        /* 获取此房间IoT End */
        Map<String, Object> tempResult = this.getIotSceneByDictionary(Integer.parseInt(finishScene));
        // The scene code maps to a mode that is parsed back from text. Callers have already
        // returned for scene 5, whose mode "no" is not numeric.
        String mode = String.valueOf(tempResult.get("mode"));
        returnMap.put("result", true);
        returnMap.put("data", this.listForIotDeviceList(userId, Integer.parseInt(mode), iotDeviceDtoList));
        return returnMap;
    }

    private Map<String, Object> checkAndGetActionForRoomCleanBegin(long userId, long roomId)
    {
        // Uses the same checks as the finish check, with the 4890 scene, and also returns false
        // when a clean record is already in progress. cleanForDevice uses that to tell a starting
        // scan from a finishing one.
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("result", false);
        String useLightSetting = this.commonService.dictionaryFindByTypeId(userId, 4230L);
        if (Integer.parseInt(useLightSetting) != 1) {
            return returnMap;
        }
        String firstClean = this.commonService.dictionaryFindByTypeId(userId, 4890L);
        if (Integer.parseInt(firstClean) == 5)
        {
            return returnMap;
        }
        CleanRecord cleanRecord = this.cleanRecordService.findIngOneByRoomId(userId, roomId);
        if (cleanRecord != null)
        {
            return returnMap;
        }

        /* 获取此房间IoT Begin */
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<IotDeviceDto>> res = this.basicClient.activeIotDeviceListByRoom(userId, roomId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!res.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + res.getMessage());
        }
        List<IotDeviceDto> iotDeviceDtoList = res.getData();
        if (iotDeviceDtoList.size() == 0)
        {
            return  returnMap;
        }
        /* 获取此房间IoT End */
        Map<String, Object> tempResult = this.getIotSceneByDictionary(Integer.parseInt(firstClean));
        String mode = String.valueOf(tempResult.get("mode"));
        returnMap.put("result", true);
        returnMap.put("data", this.listForIotDeviceList(userId, Integer.parseInt(mode), iotDeviceDtoList));
        return returnMap;
    }

    private Map<String, Object> getIotSceneByDictionary(int defaultScene)
    {
        Map<String, Object> map = new HashMap<>();
        // Scene codes 1 to 4 keep the same mode number, code 6 maps to mode 5, code 5 maps to the
        // non-numeric mode "no", and any other code throws.
        switch (defaultScene)
        {
            case 1: // 标准
                map.put("name", "标准");
                map.put("mode", 1);
                break;
            case 2: // 安静
                map.put("name", "安静");
                map.put("mode", 2);
                break;
            case 3: // 睡眠
                map.put("name", "睡眠");
                map.put("mode", 3);
                break;
            case 4: // 离开
                map.put("name", "离开");
                map.put("mode", 4);
                break;
            case 5: // 不执行
                map.put("name", "不执行");
                map.put("mode", "no");
                break;
            case 6: // 清洁
                map.put("name", "清洁");
                map.put("mode", 5);
                break;
            default:
                throw new RuntimeException("暂不支持该场景值的设置");
        }
        return map;
    }

    private List<Map<String, Object>> listForIotDeviceList(long userId, int sceneMode, List<IotDeviceDto> iotDeviceDtoList)
    {
        List<Map<String, Object>> actionList = new ArrayList<>();
        if (iotDeviceDtoList.size() == 0)
        {
            return actionList;
        }
        /* 获取IoT服务 Begin */
        List<Long> iotDeviceIds = iotDeviceDtoList.stream().map(IotDeviceDto::getId).collect(Collectors.toList());
        // AuthContext holds this user and employee id 0 only for the scene lookup and is cleared
        // right after it, as with the other basic client calls in this class.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<IotSceneDto>> res = this.basicClient.iotSceneListByIotDeviceAndMode(userId, iotDeviceIds, sceneMode);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!res.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + res.getMessage());
        }
        List<IotSceneDto> iotSceneDtoList = res.getData();
        /* 获取IoT服务 End */
        Map<Long, IotSceneDto> iotSceneDtoMap = iotSceneDtoList.stream().collect(Collectors.toMap(IotSceneDto::getIotDeviceId, Function.identity()));
        // One entry is added for each device that has a scene with non-empty alias text: its
        // Bluetooth tag plus the alias parsed as a JSON list. Devices without a scene are skipped.
        // The scene map is keyed by device id, so two scenes for one device make toMap throw.
        for (int i = 0; i < iotDeviceDtoList.size(); i ++)
        {
            IotDeviceDto iotDeviceDto = iotDeviceDtoList.get(i);
            if (iotSceneDtoMap.containsKey(iotDeviceDto.getId()))
            {
                String sceneData = iotSceneDtoMap.get(iotDeviceDto.getId()).getAlias();
                if (sceneData.length() != 0)
                {
                    Map<String, Object> tempMap = new HashMap<>();
                    tempMap.put("blue_tooth_tag", iotDeviceDto.getBlueTooth());
                    tempMap.put("action_list", JsonUtil.strToObj(sceneData, List.class));
                    actionList.add(tempMap);
                }
            }
        }
        return actionList;
    }

    public boolean updateWorkStatusInner(Operator operator, long roomId, int newWorkStatus)
    {
        // Checks the id and that the target status is a key of ROOM_WORK_STATUS_NAME_ALIAS, then
        // loads the normal room. If the room already has that status, it returns true without any
        // writes.
        if (roomId <= 0L) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (!BasicConstant.ROOM_WORK_STATUS_NAME_ALIAS.containsKey(newWorkStatus))
        {
            throw new ValidationException("工作状态不合法");
        }
        RoomInnerDto roomDto = this.commonService.findNormalRoomDtoById(operator.getUserId(), roomId, "房间不存在");
        if (roomDto.getWorkStatus() == newWorkStatus)
        {
            return true;
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        // The local cleaning side effects run before the remote room update, so a failure in them
        // stops the change before the basic module is called.
        this.handleForUpdateWorkStatus(operator, roomDto, newWorkStatus, transferList);
        AuthContext.setUserId(String.valueOf(operator.getUserId()));
        AuthContext.setEmployeeId("0");
        JsonResult<Map<String, Object>> roomUpdateRes = this.basicClient.roomUpdateWorkStatusById(operator.getUserId(), roomId, newWorkStatus);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!roomUpdateRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + roomUpdateRes.getMessage());
        }
        // The basic module's own change record, when non-empty, goes first in the list, ahead of
        // the cleaning records from handleForUpdateWorkStatus.
        if (roomUpdateRes.getData() != null && roomUpdateRes.getData().size() > 0)
        {
            if (transferList.size() > 0)
            {
                transferList.add(0, roomUpdateRes.getData());
            }
            else {
                transferList.add(roomUpdateRes.getData());
            }
        }
        String businessType;
        // The business type follows the target status: 20 gives room:work_status_clean, 30 gives
        // room:work_status_fault, and anything else gives room:work_status_normal.
        if (20 == newWorkStatus)
        {
            businessType = "room:work_status_clean";
        }
        else if (30 == newWorkStatus) {
            businessType = "room:work_status_fault";
        }
        else {
            businessType = "room:work_status_normal";
        }
        this.transferCommonService.insertList(transferList, businessType);
        return true;
    }
}
