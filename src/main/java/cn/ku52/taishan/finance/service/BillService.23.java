package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.UserInfoInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.constant.Asset;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillDto;
import cn.ku52.taishan.finance.dto.BillPadServeDto;
import cn.ku52.taishan.finance.dto.BillServeDto;
import cn.ku52.taishan.finance.dto.ConsumePadServeDto;
import cn.ku52.taishan.finance.dto.ConsumeServeDto;
import cn.ku52.taishan.finance.dto.RoomOpenDto;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.BillTransferMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.RoomOpenMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.BillTransfer;
import cn.ku52.taishan.finance.model.SellConsume;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class BillService {
    @Resource
    SellConsumeMapper sellConsumeMapper;
    @Resource
    BillMapper billMapper;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    ModelMapper modelMapper;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    PrepayBillMapper prepayBillMapper;
    @Autowired
    CommonService commonService;
    @Resource
    BillTransferMapper billTransferMapper;
    @Resource
    RoomOpenMapper roomOpenMapper;
    @Value("${transfer.url}")
    String cloudHttpUrl;

    public List<BillPadServeDto> padServe(long userId) {
        List<BillPadServeDto> billPadServeDtoList = billMapper.findServiceByUserId(userId)
                .stream().map(item -> modelMapper.map(item, BillPadServeDto.class))
                .collect(Collectors.toList());

        // Returning early avoids lookups with empty id lists.
        if (billPadServeDtoList.size() == 0) {
            return billPadServeDtoList;
        }

        // 从手牌或房间获取对应数据
        List<Long> handIds = billPadServeDtoList.stream()
                .map(BillPadServeDto::getHandId).collect(Collectors.toList());
        // The dictionary value "1" selects hand numbers. Any other value selects rooms keyed by
        // handId.
        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        //如果为1的话证明是手牌
        if(beginBill.equals("1")){
            Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(userId, handIds, "获取手牌数据失败");
            billPadServeDtoList.forEach(item -> item.setNumber(handNumberDtoMap.get(item.getHandId()).getNumber()));
        }else{
            Map<Long, RoomInnerDto> roomDtoMap = commonService.roomFindNormalListByHandIds(userId, handIds, "获取房间数据失败").stream()
                    .collect(Collectors.toMap(RoomInnerDto::getHandId, Function.identity()));
            billPadServeDtoList.forEach(item -> {
                item.setNumber(roomDtoMap.get(item.getHandId()).getNumber());
                item.setRoomName(roomDtoMap.get(item.getHandId()).getName());
            });
        }

        // 获取该账单所有有效服务
        List<ConsumePadServeDto> consumePadServeDtoList = consumeMapper.findNormalListByBillIds(userId, billPadServeDtoList.stream().map(BillPadServeDto::getId).collect(Collectors.toList()))
                .stream().map(item -> modelMapper.map(item, ConsumePadServeDto.class)).collect(Collectors.toList());

        // Bills with no valid services are returned without a consumeList or computed total.
        if (consumePadServeDtoList.size() == 0) {
            return billPadServeDtoList;
        }

        // 获取项目信息和房间信息
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId,
                consumePadServeDtoList.stream().map(ConsumePadServeDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(userId,
                consumePadServeDtoList.stream().map(ConsumePadServeDto::getRoomId).collect(Collectors.toList()), "获取房间数据失败");

        List<WorkDto> workDtos = workMapper.findNormalListByConsumeIds(userId,
                consumePadServeDtoList.stream().map(ConsumePadServeDto::getId).collect(Collectors.toList()))
                .stream().map(item -> modelMapper.map(item, WorkDto.class)).collect(Collectors.toList());
        Map<String, List<WorkDto>> workDtoMap = workDtos.stream().collect(Collectors.groupingBy(WorkDto::getConsumeId));
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId,
                workDtos.stream().map(WorkDto::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");

        // 服务输出
        for (ConsumePadServeDto item : consumePadServeDtoList) {
            item.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(item.getClockType(), ""));
            // 服务关联的项目
            if (projectDtoMap.containsKey(item.getProjectId())) {
                item.setProjectName(projectDtoMap.get(item.getProjectId()).getName());
            }
            // 服务关联的房间
            if (roomDtoMap.containsKey(item.getRoomId())) {
                item.setRoomInfo(new HashMap<String, String>() {{
                    put("number", roomDtoMap.get(item.getRoomId()).getNumber());
                    put("name", roomDtoMap.get(item.getRoomId()).getName());
                }});
            }
            // 服务总金额
            String totalMoney = new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getQuantity())).setScale(2, RoundingMode.DOWN).toString();
            item.setTotalMoney(totalMoney);
            // 服务的技师
            if (workDtoMap.containsKey(item.getId())) {
                for (WorkDto workDto : workDtoMap.get(item.getId())) {
                    item.getWorkList().add(new HashMap<String, String>() {{
                        put("number", employeeInfoDtoMap.get(workDto.getEmployeeId()).getNumber());
                        put("name", employeeInfoDtoMap.get(workDto.getEmployeeId()).getName());
                        put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(workDto.getClockType(), ""));
                    }});
                }
            }
        }

        // 账单合并
        Map<String, List<ConsumePadServeDto>> consumeMap = consumePadServeDtoList.stream().collect(Collectors.groupingBy(ConsumePadServeDto::getBillId));
        for (BillPadServeDto billPadServeDto: billPadServeDtoList) {
            if (consumeMap.containsKey(billPadServeDto.getId())) {
                billPadServeDto.setConsumeList(consumeMap.get(billPadServeDto.getId()));
                // The bill total sums the already truncated line totals, starting from "0" and
                // truncating after each addition. For example, "37.03" + "10.50" gives "47.53".
                // Bills with no services keep their mapped totalMoney.
                String total = billPadServeDto.getConsumeList().stream()
                        .map(ConsumePadServeDto::getTotalMoney)
                        .reduce("0", (original, item) -> new BigDecimal(original)
                                .add(new BigDecimal(item)).setScale(2, RoundingMode.DOWN).toString());
                billPadServeDto.setTotalMoney(total);
            }
        }
        return billPadServeDtoList;
    }

    /**
     * 获取账单服务数据，不含关房数据
     */
    public List<BillServeDto> tvServe(long userId) {
        // This runs the full serve computation and then clears the close-room info for each bill.
        return this.serve(userId).stream()
                .peek(item -> item.setCloseRoomOpenInfo(null))
                .collect(Collectors.toList());
    }

    /**
     * 获取账单服务数据
     */
    public List<BillServeDto> serve(long userId) {
        //账单基本数据
        List<BillServeDto> billServeDtoList = billMapper.findServiceByUserId(userId)
                .stream().map(item -> modelMapper.map(item, BillServeDto.class)).collect(Collectors.toList());
        if (billServeDtoList.size() == 0) {
            return billServeDtoList;
        }

        // 获取服务数据
        List<ConsumeServeDto> consumeServeDtoList = consumeMapper.findNormalListByBillIds(userId, billServeDtoList.stream().map(BillServeDto::getId).collect(Collectors.toList()))
                .stream().map(item -> modelMapper.map(item, ConsumeServeDto.class)).collect(Collectors.toList());
        // Store, star, project, work and sell lookups are done only when at least one service
        // exists.
        if (consumeServeDtoList.size() > 0) {
            // 获取店家信息
            UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(userId, "获取门店数据失败");
            // 获取星级信息
            Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(userId,
                    consumeServeDtoList.stream().map(ConsumeServeDto::getStarLevel).collect(Collectors.toList()), "获取星级数据失败");
            // 获取项目信息
            Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId,
                    consumeServeDtoList.stream().map(ConsumeServeDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
            //日期转换
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            //日期格式为yyyy-MM-dd HH:mm
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            //技师上钟记录
            Map<String, List<WorkDto>> workDtoMap = workMapper.findNormalListByConsumeIds(userId, consumeServeDtoList.stream()
                            .map(ConsumeServeDto::getId).collect(Collectors.toList()))
                    .stream().map(item -> modelMapper.map(item, WorkDto.class))
                    .collect(Collectors.groupingBy(WorkDto::getConsumeId));
            //售卖栏
            List<String> consumeIds = consumeServeDtoList.stream().map(ConsumeServeDto::getId).collect(Collectors.toList());
            // toMap without a merge function throws IllegalStateException if two sell records
            // share a consume id.
            Map<String, Long> sellConsumeMap = sellConsumeMapper.findNormalListByConsumeIds(userId, consumeIds)
                    .stream().collect(Collectors.toMap(SellConsume::getConsumeId, SellConsume::getSellEmployeeId));
            for (ConsumeServeDto consumeServeDto : consumeServeDtoList) {
                // A service without a sell record gets seller id 0.
                consumeServeDto.setSellEmployeeId(sellConsumeMap.getOrDefault(consumeServeDto.getId(), 0L));

                // Every service carries the same store name and address, fetched once per call.
                consumeServeDto.setUserName(userInfoInnerDto.getName());
                consumeServeDto.setUserAddress(userInfoInnerDto.getAddress());
                consumeServeDto.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(consumeServeDto.getClockType(), ""));
                consumeServeDto.setStarLevelString(starLevelMap.getOrDefault(consumeServeDto.getStarLevel(), ""));
                if (projectDtoMap.containsKey(consumeServeDto.getProjectId())) {
                    ProjectDto projectDto = projectDtoMap.get(consumeServeDto.getProjectId());
                    consumeServeDto.setProjectName(projectDto.getName());//项目名称
                    consumeServeDto.setProjectName2(projectDto.getName());//项目名称
                    // A null or empty cover falls back to the placeholder image.
                    if (projectDto.getCover() == null || projectDto.getCover().length() == 0) {
                        consumeServeDto.setProjectCoverUrl(Asset.NO_PIC);
                    } else {
                        consumeServeDto.setProjectCoverUrl(projectDto.getCoverUrl());
                    }
                }
                String serviceBeginString;
                try{
                    // serviceBegin is in seconds, so it is multiplied by 1000 for the
                    // millisecond-based formatter. The formatter uses the JVM default time zone.
                    // Any failure is rethrown with a fixed message, and the cause is dropped.
                    serviceBeginString = sdf.format(consumeServeDto.getServiceBegin()*1000L);
                }catch (Exception e){
                    throw new RuntimeException("起钟时间不合法");
                }
                String serviceBeginDate;
                try{
                    serviceBeginDate = sdf2.format(consumeServeDto.getServiceBegin()*1000L);
                }catch (Exception e){
                    throw new RuntimeException("起钟时间不合法");
                }
                consumeServeDto.setServiceBeginString(serviceBeginString);
                consumeServeDto.setServiceBeginDate(serviceBeginDate);
                // A service with no work records gets an empty list, not null.
                consumeServeDto.setWork(workDtoMap.getOrDefault(consumeServeDto.getId(), new ArrayList<>()));
            }
        }

        //账单表类型
        List<Long> typeIds = billServeDtoList.stream().map(BillServeDto::getTypeId).collect(Collectors.toList());
        if (typeIds.size() > 0) {
            Map<Long, String> typeMap = commonService.dictionaryFindValuesByIds(userId, typeIds, "获取类型数据失败");
            for (BillServeDto billServeDto : billServeDtoList) {
                // Type id 0 is skipped here because the loop below labels such bills "未知". Ids
                // missing from the dictionary leave typeString as mapped.
                if (billServeDto.getTypeId() != 0 && typeMap.containsKey(billServeDto.getTypeId())) {
                    billServeDto.setTypeString(typeMap.get(billServeDto.getTypeId()));
                }
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        List<String> prepayIds = prepayBillMapper.findBillIdsByIds(billServeDtoList.stream().map(BillServeDto::getId).collect(Collectors.toList()));

        //转账栏
        List<String> consumeIds = consumeServeDtoList.stream().map(ConsumeServeDto::getId).collect(Collectors.toList());
        List<BillTransfer> billTransferList = new ArrayList<>();
        // The transfer query is skipped when there are no services, leaving an empty list.
        if(consumeIds.size()>0){
            // Sorting by id ascending matters: the merge function below keeps the later entry, so
            // each service ends up with its highest-id transfer.
            billTransferList = billTransferMapper.findListByReceiveConsumeIds(userId, consumeIds).stream().sorted(Comparator.comparing(BillTransfer::getId)).collect(Collectors.toList());
        }
        if (billTransferList.size() > 0 ) {
            List<String> billSendIds = billTransferList.stream().map(BillTransfer::getTransferBillId).distinct().collect(Collectors.toList());
            List<Bill> billSendList = billMapper.findListByIds(userId, billSendIds);
            // Every distinct sending bill must be found. One missing bill aborts the whole call.
            // The distinct above keeps repeated ids from inflating the expected count.
            if(billSendList.size()!=billSendIds.size()){
                throw new RuntimeException("获取被转移的账单失败");
            }
            Map<String, String> sendBillHandNumberMap = commonService.getHandNumberMapByBillList(userId, billSendList);
            Map<String, Map<String, String>> transferHandNumberMap = billTransferList
                    .stream()
                    .collect(Collectors.toMap(BillTransfer::getConsumeId, item -> {
                        if (sendBillHandNumberMap.containsKey(item.getTransferBillId())) {
                            return new HashMap<String, String>(){{
                                put("handNumber", sendBillHandNumberMap.get(item.getTransferBillId()));
                                put("billId", item.getReceiveBillId());
                            }};
                        }
                        // A sending bill without a hand number entry still yields a map, with an
                        // empty hand number, so the check below never sees a missing billId.
                        return new HashMap<String, String>(){{
                            put("handNumber", "");
                            put("billId", item.getReceiveBillId());
                        }};

                    }, (f1, f2) -> f2));
            for (ConsumeServeDto consumeServeDto : consumeServeDtoList) {
                if (transferHandNumberMap.containsKey(consumeServeDto.getId())) {
                    Map<String, String> handNumberMap = transferHandNumberMap.get(consumeServeDto.getId());
                    // The sending hand number is shown only if the kept transfer's receiving bill
                    // is the bill this service is in now.
                    if (handNumberMap.get("billId").equals(consumeServeDto.getBillId())) {
                        consumeServeDto.setTransferHandNumber(handNumberMap.get("handNumber"));
                    }
                }
            }
        }

        Map<String, List<ConsumeServeDto>> consumeServeDtoMap = consumeServeDtoList.stream().collect(Collectors.groupingBy(ConsumeServeDto::getBillId));
        //关房牌关联数据
        List<String> billIds = billServeDtoList.stream().map(BillServeDto::getId).distinct().collect(Collectors.toList());
        Map<String, List<RoomOpenDto>> roomOpenListMapForClose = roomOpenMapper.findCloseListByBillIds(userId, billIds)
                .stream().map(item -> modelMapper.map(item, RoomOpenDto.class))
                .collect(Collectors.groupingBy(RoomOpenDto::getBillId));

        for (BillServeDto billServeDto : billServeDtoList) {
            if(roomOpenListMapForClose.containsKey(billServeDto.getId())){
                // If one room has several close records, the one with the later close time is
                // kept. On equal times the later element in the list wins.
                billServeDto.setCloseRoomOpenInfo(roomOpenListMapForClose.get(billServeDto.getId()).stream().collect(Collectors.toMap(RoomOpenDto::getRoomId, Function.identity(), (f1, f2) -> f1.getCloseTime() > f2.getCloseTime() ? f1 : f2)));
            }
            //如果账单类型为空
            if(billServeDto.getTypeId() == 0){
                billServeDto.setTypeString("未知");
            }
            String createdAtString;
            try{
                createdAtString = sdf.format(billServeDto.getCreatedAt()*1000L);
            }catch (Exception e){
                throw new RuntimeException("创建时间不合法");
            }
            billServeDto.setCreatedAtString(createdAtString);
            // The flag is only ever set to 1. Non-prepaid bills keep whatever value was mapped.
            if (prepayIds.contains(billServeDto.getId())) billServeDto.setIsPrepay(1);
            // A bill with no services gets an empty consume list, not null.
            billServeDto.setConsume(consumeServeDtoMap.getOrDefault(billServeDto.getId(), new ArrayList<>()));
        }
        return billServeDtoList;
    }

    /**
     * 通过账单id查询账单，状态须为10或20
     */
    public BillDto findOneById(long userId, String id) {
        Bill bill = billMapper.findOneById(userId, id);
        // A missing bill and a bill whose status is not 10 or 20 both return null, so callers
        // cannot tell them apart.
        if (bill == null) {
            return null;
        } else if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            return null;
        }
        return modelMapper.map(bill, BillDto.class);
    }

    /**
     * 通过云端处理付款
     */
    public JsonResult orderPayByCloud(String url, Map<String, Object> params) {
        // The caller's params are passed through transferCommonService before being sent as the
        // JSON body.
        Map<String, Object> httpParams = transferCommonService.getAndHandleParams(params);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> formEntity = new HttpEntity<>(JsonUtil.objToStr(httpParams), headers);
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Both the connect and read timeouts are 20 seconds. A new RestTemplate is built on every
        // call.
        requestFactory.setReadTimeout(20000);
        requestFactory.setConnectTimeout(20000);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // The path is appended directly to the configured transfer.url. With the default error
        // handler, 4xx and 5xx responses throw instead of returning a JsonResult.
        return restTemplate.postForObject(cloudHttpUrl + url, formEntity, JsonResult.class);
    }

}
