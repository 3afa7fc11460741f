package cn.ku52.taishan.finance.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectPriceDto;
import cn.ku52.taishan.basic.dto.ProjectPriceRequest;
import cn.ku52.taishan.basic.dto.RoomDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillGetConsumePriceRequest;
import cn.ku52.taishan.finance.dto.BillUpdateRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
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
    TransferCommonService transferCommonService;

    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    BasicClient basicClient;

    @Autowired
    CommonService commonService;


    /**
     * Collects only the fields present in the request, keyed by column name, so absent fields stay
     * out of the map. Each parse failure surfaces as a ValidationException.
     */
    private Map<String, Object> updateCheckRequest(long userId, BillUpdateRequest request) {
        Map<String, Object> map = new HashMap<>();

        if (!StringUtils.isEmpty(request.getProjectId())) {
            try {
                map.put("projectId", Long.parseLong(request.getProjectId()));
            } catch (Exception ex) {
                throw new ValidationException("项目ID不合法");
            }
        }

        if (!StringUtils.isEmpty(request.getRoomId())) {
            try {
                map.put("roomId", Long.parseLong(request.getRoomId()));
            } catch (Exception ex) {
                throw new ValidationException("房间ID不合法");
            }
            // When dictionary type 2360 returns "2", the room of a bill cannot be changed; the
            // same setting switches padCheckNumber to room numbers.
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2360L);
            if (dictionaryRes.equals("2")) {
                throw new RuntimeException("房间开单模式下，不允许修改房间");
            }
            map.put("roomDto", commonService.findNormalRoomDtoById(userId, commonService.objectToLong(map.get("roomId")), "房间不存在"));
        }

        if (!StringUtils.isEmpty(request.getQuantity())) {
            commonService.checkStringQuantity(request.getQuantity(), "数量不合法", false);
            map.put("quantity", request.getQuantity());
        }

        if (!StringUtils.isEmpty(request.getEmployeeId())) {
            try {
                map.put("employeeId", Long.parseLong(request.getEmployeeId()));
            } catch (Exception ex) {
                throw new ValidationException("技师ID不合法");
            }

            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, commonService.objectToLong(map.get("employeeId")), "技师不存在");
            // Only employees of type 20 are accepted; their star level is kept alongside so later
            // pricing can use it.
            if (employeeInfoDto.getType() != 20) {
                throw new ValidationException("选择人员: " + employeeInfoDto.getName() + " 非技师身份，不能操作");
            }
            map.put("starLevel", employeeInfoDto.getStarLevel());
            map.put("employeeInfoDto", employeeInfoDto);
        }

        if (!StringUtils.isEmpty(request.getClockType())) {
            try {
                // The ValidationException thrown inside the try is caught by the same block and
                // rethrown with the same message.
                if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(Integer.parseInt(request.getClockType()))) {
                    throw new ValidationException("钟类型不合法");
                }
            } catch (Exception ex) {
                throw new ValidationException("钟类型不合法");
            }
            map.put("clockType", Integer.parseInt(request.getClockType()));
        }

        if (!StringUtils.isEmpty(request.getServiceBegin())) {
            checkServiceBegin(request.getServiceBegin());
            map.put("serviceBegin", getServiceBegin(request.getServiceBegin().trim()));
        }

        if (!StringUtils.isEmpty(request.getBillTypeId())) {
            long billTypeId;
            try {
                billTypeId = Long.parseLong(request.getBillTypeId());
                // Only -1 and 0 are accepted. -1 requires a member id and 0 forbids one.
                if (billTypeId != -1 && billTypeId != 0) {
                    throw new ValidationException("账单类型不合法");
                }
            } catch (Exception ex) {
                throw new ValidationException("账单类型不合法");
            }
            map.put("billTypeId", billTypeId);
            if (billTypeId == -1 && StringUtils.isEmpty(request.getBillMemberId())) {
                throw new ValidationException("账单会员不允许为空");
            } else if (billTypeId == 0 && !StringUtils.isEmpty(request.getBillMemberId())) {
                throw new ValidationException("不需要账单会员ID");
            }
        }


        // Parsed whenever present, even when billTypeId is absent from the request.
        if (!StringUtils.isEmpty(request.getBillMemberId())) {
            try {
                map.put("billMemberId", Long.parseLong(request.getBillMemberId()));
            } catch (Exception ex) {
                throw new ValidationException("会员ID不合法");
            }
        }

        if (!StringUtils.isEmpty(request.getRemark())) {
            map.put("remark", request.getRemark());
        }

        if (!StringUtils.isEmpty(request.getTotalPerson())) {
            // Accepts an optional sign followed by digits.
            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
            boolean bool = pattern.matcher(request.getTotalPerson()).matches();
            if (!bool) {
                throw new ValidationException("客流量必须是整数");
            }
            map.put("totalPerson", Integer.parseInt(request.getTotalPerson()));
        }

        return map;
    }


    /**
     * Merges the other hands into the batch of the master hand handId, creating bills for hands
     * that have none. Everything runs in one transaction, so any exception thrown below undoes
     * every insert and batch change made here.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean group(Operator operator, long handId, String handIdListString) throws Exception {
        if (handId <= 0) {
            throw new ValidationException("手牌ID不合法[handId]");
        }

        List<Long> handIdList;
        try {
            handIdList = commonService.arrStrToArrayList(handIdListString);
        } catch (Exception ex) {
            throw new ValidationException("手牌数据不合法[handIdsList]");
        }
        if (handIdList.size() == 0) {
            throw new ValidationException("手牌数据不允许为空[handIdsList]");
        }
        // Duplicates are rejected by comparing the list size with the size of its set, e.g.
        // [3,3,5] gives 3 against 2.
        if (handIdList.size() != new HashSet<>(handIdList).size()) {
            throw new ValidationException("手牌数据不允许重复[handIdsList]");
        }


        List<Long> handIdListError = handIdList.stream().filter(item -> item == null || item <= 0).collect(Collectors.toList());
        if (handIdListError.size() > 0) {
            throw new ValidationException("手牌数据不允许为空[handIdList]");
        }
        // The master hand may not appear in its own list.
        if (handIdList.contains(handId)) {
            throw new RuntimeException("不允许与自己,拼为团体手牌");
        }

        List<Bill> billList = billMapper.findServiceByHandIds(operator.getUserId(), new ArrayList<Long>() {{
            addAll(handIdList);
            add(handId);
        }});

        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();

        // The master hand must have exactly one current bill; it supplies the batch id every other
        // bill joins.
        List<Bill> billMasterList = billList.stream().filter(item -> item.getHandId() == handId).collect(Collectors.toList());
        if (billMasterList.size() != 1) {
            throw new RuntimeException("主手牌不存在 handId:" + handId);
        }
        Bill billMaster = billMasterList.get(0);

        List<Bill> bills = billList.stream().filter(item -> item.getHandId() != handId).collect(Collectors.toList());

        // Some hands have no current bill. Their hand records are looked up first, so an unknown
        // hand fails with "手牌不存在" before the setting check and before any bill is created.
        if (bills.size() != handIdList.size()) {
            List<Long> handIdExists = bills.stream().map(Bill::getHandId).collect(Collectors.toList());
            List<Long> handIdNotExists = handIdList.stream().filter(item -> !handIdExists.contains(item)).collect(Collectors.toList());

            commonService.findHandNumberDtoMapByHandIds(operator.getUserId(), handIdNotExists, "手牌不存在");

            if (handIdNotExists.size() > 0) {
                // When dictionary type 4770 returns 2, hands without a bill may not join a group;
                // any other value creates their bills directly in the master batch.
                String noBillCanGroup = commonService.dictionaryFindByTypeId(operator.getUserId(), 4770L);
                if (Integer.parseInt(noBillCanGroup) == 2) {
                    throw new RuntimeException("未开牌手牌不可以合为团体");
                }
            }

            for (Long handIdNotExist : handIdNotExists) {
                createBill(operator.getUserId(), handIdNotExist, billMaster.getBatchId(), operator.getEmployeeId(), 10, transferList, "", true);
            }
        }

        createBillAfter(operator.getUserId(), transferList);

        // Only newly created bills were involved, so there is no existing batch to move.
        if (bills.size() == 0) {
            transferCommonService.insertList(transferList, "bill:group");
            return true;
        }

        // Pulls in every other bill already sharing a batch with the listed hands, so an existing
        // group moves into the master batch as a whole instead of being split.
        List<Bill> billsOther = billMapper.findServiceByBatchIds(operator.getUserId(), bills.stream().map(Bill::getBatchId).distinct().collect(Collectors.toList())).stream().filter(item -> !handIdList.contains(item.getHandId())).collect(Collectors.toList());
        bills.addAll(billsOther);

        // Any bill already in the master batch rejects the whole call, including a hand that was
        // only reached through its batch mates.
        List<Bill> billError = bills.stream().filter(item -> item.getBatchId().equals(billMaster.getBatchId())).limit(1).collect(Collectors.toList());
        if (billError.size() == 1) {
            throw new RuntimeException("手牌ID: " + billError.get(0).getHandId() + " 已经在当前批次中");
        }

        // The updated row count must equal the bill count; a shortfall throws, which rolls back
        // the bills created above.
        int res = billMapper.updateBatchIdByIds(billMaster.getBatchId(), now, bills.stream().map(Bill::getId).collect(Collectors.toList()));
        if (res != bills.size()) {
            throw new RuntimeException("操作失败");
        }

        for (Bill bill : bills) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "bill:update");

            // Captured before the batch id is overwritten, so conditionData carries the old batch
            // while data carries the new one.
            transferMap.put("conditionData", JsonUtil.objToStr(bill));

            bill.setBatchId(billMaster.getBatchId());
            bill.setUpdatedAt(now);

            transferMap.put("data", JsonUtil.objToStr(bill));

            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("batch_id", bill.getBatchId());
                put("updated_at", bill.getUpdatedAt());
            }};

            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

            transferList.add(transferMap);
        }


        transferCommonService.insertList(transferList, "bill:group");
        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean leftOut(Operator operator, long handId, int serviceType, String batchId) throws Exception {
        if (handId <= 0) {
            throw new ValidationException("手牌ID不合法[handId]");
        }
        if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new ValidationException("服务方式不合法[serviceType]");
        }

        // When dictionary type 2360 returns "2", the hand must be linked to a normal room before a
        // bill is opened.
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (dictionaryRes.equals("2")) {
            // The remote call reads user and employee ids from AuthContext; they are set only for
            // this call and removed right after.
            AuthContext.setUserId(String.valueOf(operator.getUserId()));
            AuthContext.setEmployeeId("0");
            JsonResult<RoomDto> roomRes = basicClient.roomFindOneNormalByHandId(operator.getUserId(), handId);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!roomRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
            }
            if (roomRes.getData() == null) {
                throw new DataNotExistException("手牌不存在");
            }
        }


        List<Map<String, Object>> transferList = new ArrayList<>();
        Bill billExists = billMapper.findServiceByHandId(operator.getUserId(), handId);
        if (billExists != null) {
            // A current bill must be in status 10 or 20. Status 10 is left untouched and still
            // reports success; status 20 is moved back to 10.
            if (billExists.getStatus() != 10 && billExists.getStatus() != 20) {
                throw new RuntimeException("该手牌下的账单不是服务中的状态,不允许操作");
            }
            if (billExists.getStatus() == 20) {
                updateStatus(billExists, 10, transferList);
                transferCommonService.insertList(transferList, "bill:left_out");
            }
            return true;
        }

        commonService.findHandNumberDtoByHandId(operator.getUserId(), handId, "手牌不存在");

        createBill(operator.getUserId(), handId, batchId, operator.getEmployeeId(), serviceType, transferList, "", true);
        createBillAfter(operator.getUserId(), transferList);

        transferCommonService.insertList(transferList, "bill:left_out");

        return true;
    }


    /**
     * Returns the price for a project on an existing consume record. Clock type and project come
     * from the request; service type comes from the consume record.
     */
    public String getConsumePrice(long userId, BillGetConsumePriceRequest request) {
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(request.getClockType())) {
            throw new ValidationException("钟类型不合法");
        }

        List<Long> employeeIdList;
        try {
            employeeIdList = commonService.arrStrToArrayList(request.getEmployeeIdsList());
        } catch (Exception ex) {
            throw new ValidationException("技师ID不合法");
        }

        Consume consume = consumeMapper.findOneById(userId, request.getConsumeId());
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }

        commonService.findNormalProjectDtoById(userId, request.getProjectId().intValue(), "项目ID不合法");

        // Star level defaults to 0 when no technician is given.
        ProjectPriceRequest projectPriceRequest = ProjectPriceRequest.builder()
                .userId(userId)
                .projectId(request.getProjectId().intValue())
                .clockType(request.getClockType())
                .starLevel(0L)
                .serviceType(consume.getServiceType())
                .build();
        if (employeeIdList.size() > 0) {
            if (employeeIdList.size() != new HashSet<>(employeeIdList).size()) {
                throw new ValidationException("技师ID不允许重复");
            }

            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, employeeIdList, "技师ID不合法");
            // With several technicians, only the first one's star level decides the price.
            projectPriceRequest.setStarLevel(employeeInfoDtoMap.get(employeeIdList.get(0)).getStarLevel());
        }

        // 时间取账单时间
        Bill bill = billMapper.findServiceById(userId, consume.getBillId());
        // The bill's creation time is passed only when a current bill is found; otherwise pricing
        // gets no bill time.
        if (bill != null) {
            projectPriceRequest.setBillCreatedAt(bill.getCreatedAt());
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<ProjectPriceDto> priceRes = basicClient.projectPrice(projectPriceRequest);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!priceRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + priceRes.getMessage());
        }
        return priceRes.getData().getPrice();
    }

    /**
     * Passes only when the resolved hand has no current bill.
     */
    public void padCanCreate(long userId, String number) {
        long handId = padCheckNumber(userId, number);

        String billId = billMapper.findServiceIdByHandId(userId, handId);
        if (billId != null) {
            throw new RuntimeException(number + "对应已存在账单");
        }
    }

    /**
     * Passes only when the resolved hand already has a current bill.
     */
    public void padCanAdd(long userId, String number) {
        long handId = padCheckNumber(userId, number);

        String billId = billMapper.findServiceIdByHandId(userId, handId);
        if (billId == null) {
            throw new RuntimeException(number + "无可添加消费账单");
        }

    }


    /**
     * Resolves number to a hand id. When dictionary type 2360 returns "2", number is a room number
     * and the room's hand is used; otherwise it is a hand number.
     */
    private long padCheckNumber(long userId, String number) {
        String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
        if (beginBill.equals("2")) {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("房间号不允许为空");
            }
            RoomInnerDto roomDto = commonService.findNormalRoomDtoByNumber(userId, number, "房间号不合法");
            return roomDto.getHandId();
        } else {
            if (StringUtils.isEmpty(number)) {
                throw new ValidationException("手牌号不允许为空");
            }

            HandNumberDto handNumberDto = commonService.findHandNumberDtoByNumber(userId, number, "手牌号不存在");
            return handNumberDto.getId();
        }
    }
}
