/*
 * Builds printer-ready data for the cash desk and the PAD assistant: call-service slips, consume,
 * cancel and transfer slips, post-payment receipts with a second leave slip, pre-settlement leave
 * slips, hand-number summaries and bill-creation slips. Most builders read a layout from
 * printConfigByRule, usually chosen by dictionary type 3140, and append rows as maps of
 * fontFamily, text, fontSize and lineHeight. assemblePrint, tableHeader, tableData and
 * consumeByHandId add those rows, while subStr and sumLength keep text inside column widths by
 * counting any char above 255 as two columns. Records come from the finance mappers and from
 * CommonService lookups for hands, rooms, projects, employees and store info, and dictionary type
 * 2360 decides whether room numbers are resolved from the consumes' room ids. Public methods
 * return JSON strings or result maps with flags such as print, needPrint and error, and the cloud
 * variants forward raw order data through BillService instead of building rows.
 */
package cn.ku52.taishan.finance.service;

import cn.hutool.core.date.DateUtil;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.DeviceRegisterDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.PayTypeDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.UserInfoInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.AutoConsumeMapper;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.BillTransferMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderBillMapper;
import cn.ku52.taishan.finance.mapper.OrderConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderFreeConsumeMapper;
import cn.ku52.taishan.finance.mapper.OrderMapper;
import cn.ku52.taishan.finance.mapper.PaymentMapper;
import cn.ku52.taishan.finance.mapper.PrepayBillMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.BillTransfer;
import cn.ku52.taishan.finance.model.CallServe;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.Order;
import cn.ku52.taishan.finance.model.OrderConsume;
import cn.ku52.taishan.finance.model.OrderFreeConsume;
import cn.ku52.taishan.finance.model.Payment;
import cn.ku52.taishan.finance.model.Work;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state beyond injected beans; every call builds a fresh layout map from
 * printConfigByRule, so rows and layout maps are not shared between calls.
 */
@Service
public class PrintService {
    @Resource
    BillMapper billMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    BillTransferMapper billTransferMapper;
    @Resource
    AutoConsumeMapper autoConsumeMapper;
    @Resource
    OrderFreeConsumeMapper orderFreeConsumeMapper;
    @Resource
    PrepayBillMapper prepayBillMapper;
    @Resource
    OrderMapper orderMapper;
    @Resource
    OrderConsumeMapper orderConsumeMapper;
    @Resource
    PaymentMapper paymentMapper;
    @Resource
    OrderBillMapper orderBillMapper;
    @Resource
    ConsumeMapper consumeMapper;

    /**
     * Used only for orderPayByCloud, which forwards assembled order data to the cloud print
     * endpoints.
     */
    @Autowired
    BillService billService;

    /**
     * Used only by padPrintOrder to look up the device registered under a device tag.
     */
    @Autowired
    BasicClient basicClient;

    /**
     * Supplies dictionary values, lookups of hands, rooms, projects, employees, pay types and
     * store info, and date formatting; many lookups are passed a message string alongside the ids.
     */
    @Autowired
    CommonService commonService;

    /**
     * Used only to ask whether an order was paid through the cloud path before
     * printAfterPayForNewPay picks a branch.
     */
    @Autowired
    OrderExecutionService orderExecutionService;

    /**
     * 叫号打印
     */
    public List<Map<String, Object>> callServePrint(CallServe callServe) {
        // A null request yields an empty row list rather than an error.
        if (callServe == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> printList = new ArrayList<>();
        // The value of dictionary 3140 must parse as an int, otherwise NumberFormatException
        // escapes; printConfigByRule treats 1 as the 28-column layout and any other value as 44
        // columns.
        String dictionaryPrintRes = commonService.dictionaryFindByTypeId(callServe.getUserId(), 3140L);
        int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
        Map<String, Object> printRuleMap = printConfigByRule(dictionaryPrint);
        String fontStyle = (String) printRuleMap.get("fontStyle");
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");
        Map<String, Integer> consumeConfig = (Map<String, Integer>) printRuleMap.get("consume");
        int textNum = (int) printRuleMap.get("textNum");
        String employeeName = "";
        // An employee id of zero or below skips the lookup and leaves the caller name blank.
        if (callServe.getEmployeeId() > 0) {
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(callServe.getUserId(), callServe.getEmployeeId(), "获取员工信息失败");
            employeeName = employeeInfoDto.getName();
        }
        // These four lines use canWrap=false, so each is cut to textNum columns by subStr rather
        // than wrapped onto more rows.
        assemblePrint(printList, textNum, fontStyle, ruleInfo, "呼叫员工:" + employeeName, false);
        assemblePrint(printList, textNum, fontStyle, ruleInfo, "房间号:" + callServe.getRoomNumber(), false);
        assemblePrint(printList, textNum, fontStyle, ruleInfo, "呼叫时间:" + commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", callServe.getCreatedAt()), false);
        assemblePrint(printList, textNum, fontStyle, ruleInfo, "打印时间:" + DateUtil.now(), false);
        // Divider row; the two rows after it form a one-line table of service and quantity.
        printList.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        printList.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            // Pad counts come from the consume widths: with the 28-column layout project is 6, so
            // 品名 gets one pad space and 数量 none; a negative count adds nothing, since
            // StringUtils.rightPad returns its input when no padding is needed.
            put("text", "品名" + StringUtils.rightPad("", consumeConfig.get("project") - 5, " ") + "数量" + StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " "));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // The service name is cut to the project width and then right-padded to fill it, e.g. with
        // width 6 a 4-column name like 足疗 gets 2 spaces, while a name wider than 6 is cut and gets
        // none.
        String projectName = subStr(callServe.getServiceValue(), consumeConfig.get("project")) + StringUtils.rightPad("", consumeConfig.get("project") - sumLength(callServe.getServiceValue()), " ");
        // Quantity is right-aligned: the padding comes first, so 2 in a 4-column field becomes
        // three spaces followed by 2.
        String quantity = StringUtils.rightPad("", consumeConfig.get("quantity") - sumLength(String.valueOf(callServe.getQuantity())), " ") + subStr(String.valueOf(callServe.getQuantity()), consumeConfig.get("quantity"));
        printList.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", projectName + quantity);
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        return printList;
    }

    /**
     * 转移打印
     *
     * @param transferIds : id集合
     */
    public String printForTransfer(long userId, String transferIds) {
        // The id string must parse through arrStrToArrayList into longs; a parse failure is
        // reported with the same empty-id message.
        if (StringUtils.isEmpty(transferIds)) {
            throw new ValidationException("转移ID不允许为空");
        }
        List<Long> transferIdList;
        try {
            transferIdList = commonService.arrStrToArrayList(transferIds);
        } catch (Exception e) {
            throw new ValidationException("转移ID不允许为空");
        }
        if (transferIdList.size() == 0) {
            throw new ValidationException("转移ID不允许为空");
        }
        // Duplicates are rejected up front; the count check that follows expects one transfer row
        // per requested id.
        if (transferIdList.size() != new HashSet<>(transferIdList).size()) {
            throw new ValidationException("转移ID不允许重复");
        }
        List<BillTransfer> billTransferList = billTransferMapper.findListByIds(userId, transferIdList);
        // Any id without a matching transfer row fails the whole print.
        if (billTransferList.size() != transferIdList.size()) {
            throw new DataNotExistException("转移数据不存在");
        }
        // Distinct target bills of the transfers are loaded, and each must be found or a
        // RuntimeException is thrown.
        List<String> transferBillIdList = billTransferList.stream().map(BillTransfer::getTransferBillId).distinct().collect(Collectors.toList());
        List<Bill> billList = billMapper.findListByIds(userId, transferBillIdList);
        if (billList.size() != transferBillIdList.size()) {
            throw new RuntimeException("获取被转移账单数据失败");
        }
        List<Long> handNumberList = billList.stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
        List<HandNumberDto> handNumberDtoList = commonService.findHandNumberDtoListByHandIds(userId, handNumberList, "获取手牌数据失败");
        // Hand numbers are left-padded to three digits and comma-joined, e.g. 7 and 12 become
        // 007,012; the same string stands in for the room line unless the room branch below
        // replaces it.
        String handNumber = handNumberDtoList.stream().map(item -> StringUtils.leftPad(item.getNumber(), 3, "0")).collect(Collectors.joining(","));
        String roomNumber = handNumber;
        String beginBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // When dictionary 2360 returns "1" the room line is rebuilt from the rooms of the
        // transferred consumes, every one of which must load; room ids of zero or below are
        // skipped.
        if (beginBillType.equals("1")) {
            List<String> consumeIds = billTransferList.stream().map(BillTransfer::getConsumeId).distinct().collect(Collectors.toList());
            List<Consume> consumeList = consumeMapper.findListByIds(userId, consumeIds);
            if (consumeList.size() != consumeIds.size()) {
                throw new RuntimeException("获取消费数据失败");
            }
            List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
            List<RoomInnerDto> roomInnerDtoList = commonService.findRoomDtoListByIds(userId, roomIds, "获取房间失败");
            roomNumber = roomInnerDtoList.stream().map(item -> StringUtils.leftPad(item.getNumber(), 3, "0")).collect(Collectors.joining(","));
        }
        String dictionaryPrintRes = commonService.dictionaryFindByTypeId(userId, 3140L);
        int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
        Map<String, Object> printRuleMap = printConfigByRule(dictionaryPrint);
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");
        String fontFamily = (String) printRuleMap.get("fontStyle");
        List<Map<String, Object>> printTitleList = new ArrayList<>();
        // Hand and room lines take the size from shoesFontStyle, which may enlarge them relative
        // to the base info style used by the title and time lines.
        Map<String, Integer> shoesFontStyle = shoesFontStyle(userId, ruleInfo.get("fontSize"), ruleInfo.get("height"));
        printTitleList.add(new HashMap<String, Object>() {{
            put("fontFamily", fontFamily);
            put("text", "    消费转移");
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        printTitleList.add(new HashMap<String, Object>() {{
            put("fontFamily", fontFamily);
            put("text", "手牌:" + handNumber);
            put("fontSize", shoesFontStyle.get("fontSize"));
            put("lineHeight", shoesFontStyle.get("height"));
        }});
        // Copied into an effectively final local because roomNumber is reassigned above and the
        // anonymous map initializer below must capture it.
        String finalRoomNumber = roomNumber;
        printTitleList.add(new HashMap<String, Object>() {{
            put("fontFamily", fontFamily);
            put("text", "房间:" + finalRoomNumber);
            put("fontSize", shoesFontStyle.get("fontSize"));
            put("lineHeight", shoesFontStyle.get("height"));
        }});
        printTitleList.add(new HashMap<String, Object>() {{
            put("fontFamily", fontFamily);
            // The transfer time comes from the first transfer row in mapper order, formatted as a
            // date string.
            put("text", "转移时间:" + commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", billTransferList.get(0).getCreatedAt()));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // Only these four header rows are returned; no consume table is added for this print.
        return JsonUtil.objToStr(printTitleList);
    }

    /**
     * 打印消费单列表
     */
    private List<Map<String, Object>> print(Operator operator, List<Consume> consumeList, String userNameOther, String handNumber) {
        // Shared by reserve, consumeCancel and billTransfer; handNumber is null for the first two
        // and holds the target hand string for transfers. An empty or null consume list produces
        // no rows.
        if (consumeList == null || consumeList.size() == 0) {
            return new ArrayList<>();
        }
        //获取打印配置基本信息
        String dictionaryPrintRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3140L);
        int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
        Map<String, Object> printRuleMap = printConfigByRule(dictionaryPrint);
        long now = Instant.now().getEpochSecond();
        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        // Bills of the consumes supply the hand ids; if no bill is found the print fails.
        List<Bill> billList = billMapper.findListByIds(operator.getUserId(), billIds);
        List<Long> handIds = billList.stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
        if (handIds.size() == 0) {
            throw new RuntimeException("获取账单数据失败");
        }
        //获取手牌号
        List<HandNumberDto> handNumberDtoMapByHandIds = commonService.findHandNumberDtoListByHandIds(operator.getUserId(), handIds, "房间开单模式数据异常[HAND]")
                .stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0")))
                .collect(Collectors.toList());
        String handNumberStr = handNumberDtoMapByHandIds.stream().map(HandNumberDto::getNumber).collect(Collectors.joining(","));
        Map<String, String> billHandNumberMap = new HashMap<>();
        String roomNumber = "";
        // The room line and per-bill hand labels are built only for non-transfer prints; a
        // transfer print prints its own hand header line instead and leaves billHandNumberMap
        // empty.
        if (StringUtils.isEmpty(handNumber)) {
            //开单模式
            String beginBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
            //房间模式
            if (beginBillType.equals("1")) {
                // Room mode: room ids of zero or below are skipped, and the remaining rooms are
                // padded to three digits for the room line.
                List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
                List<RoomInnerDto> roomInnerDtoList = commonService.findRoomDtoListByIds(operator.getUserId(), roomIds, "获取房间失败").stream()
                        .peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());

                // Maps each bill id to its padded hand number so consumeByHandId can label each
                // bill group; every bill's hand must be present in the lookup, since
                // Collectors.toMap rejects null values.
                Map<Long, String> handNumberDtoMap = handNumberDtoMapByHandIds.stream().collect(Collectors.toMap(HandNumberDto::getId, HandNumberDto::getNumber));
                billHandNumberMap.putAll(billList.stream().collect(Collectors.toMap(Bill::getId, item -> handNumberDtoMap.get(item.getHandId()))));
                roomNumber = "房间号:" + roomInnerDtoList.stream().map(RoomInnerDto::getNumber).collect(Collectors.joining(","));
            } else {
                //手牌模式
                roomNumber = "房间号:" + handNumberStr;
            }
        }
        List<Map<String, Object>> printOne = new ArrayList<>();
        String fontStyle = (String) printRuleMap.get("fontStyle");
        Map<String, Integer> ruleTitle = (Map<String, Integer>) printRuleMap.get("title");
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");
        Map<String, Integer> consumeConfig = (Map<String, Integer>) printRuleMap.get("consume");
        UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(operator.getUserId(), "获取门店数据失败");
        int textNum = (int) printRuleMap.get("textNum");
        // The title row appends the print-kind suffix, e.g. the store name followed by (退单); title
        // rows wrap instead of being cut.
        assemblePrint(printOne, textNum, fontStyle, ruleTitle, userInfoInnerDto.getName() + userNameOther, true);
        if (!StringUtils.isEmpty(userInfoInnerDto.getNameEn())) {
            assemblePrint(printOne, textNum, fontStyle, ruleTitle, userInfoInnerDto.getNameEn(), true);
        }
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "门店名称:" + userInfoInnerDto.getName(), true);
        if (StringUtils.isEmpty(handNumber)) {
            //非转移消费单
            assemblePrint(printOne, textNum, fontStyle, ruleInfo, "手牌号:" + handNumberStr, false);
            assemblePrint(printOne, textNum, fontStyle, ruleInfo, roomNumber, false);
        } else {
            //消费转移消费单
            assemblePrint(printOne, textNum, fontStyle, ruleInfo, "手牌号:" + handNumber + "消费转移至" + handNumberStr, false);
        }
        // Only cancel and delete prints show the earliest service start among the consumes.
        if ("(删除消费)".equals(userNameOther) || "(退单)".equals(userNameOther)) {
            Long serviceBeginMin = consumeList.stream().map(Consume::getServiceBegin).reduce(Long::min).orElse(now);
            String serviceBeginDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", serviceBeginMin);
            assemblePrint(printOne, textNum, fontStyle, ruleInfo, "起钟时间:" + serviceBeginDate, false);
        }
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "打印时间:" + DateUtil.now(), false);
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        // Technician numbers are grouped per consume id and comma-joined, e.g. two works with
        // employees 12 and 15 give 12,15, which consumeByHandId later cuts to four columns as
        // 12,1.
        List<Work> workList = workMapper.findByConsumeIds(operator.getUserId(), consumeIds);
        Map<String, String> workMap = new HashMap<>();
        if (workList.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
            workMap.putAll(workList.stream().collect(Collectors.groupingBy(Work::getConsumeId, Collectors.mapping(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber(), Collectors.joining(",")))));
        }
        //按手牌分组打印消费单
        consumeByHandId(operator, consumeList, printRuleMap, billHandNumberMap, projectDtoMap, workMap, printOne);
        // Transfer prints add a divider and a grand total of price × quantity over all consumes.
        if (!StringUtils.isEmpty(handNumber)) {
            printOne.add(new HashMap<String, Object>() {{
                put("fontFamily", printRuleMap.get("fontStyle"));
                put("text", printRuleMap.get("divider"));
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
            //总计
            String totalMoney = consumeList.stream().map(item -> new BigDecimal(item.getQuantity()).multiply(new BigDecimal(item.getPrice())).setScale(2, RoundingMode.HALF_UP).toString()).reduce("0", (original, total) -> new BigDecimal(original).add(new BigDecimal(total)).setScale(2, RoundingMode.DOWN).toString());
            // middleNum equals the sum of the consume column widths, 6+4+4+4+8 = 26 for 28 columns
            // and 20+4+4+4+8 = 40 otherwise, so totals line up with the 小计 column.
            int middleNum = 40;
            if (textNum == 28) {
                middleNum = 26;
            }
            Map<String, Object> basicMap = new HashMap<>();
            basicMap.put("fontFamily", printRuleMap.get("fontStyle"));
            // 总计 counts as 4 columns, so with 40 columns and total 195.90 (6 columns) the pad is
            // 40-4-6 = 30 spaces, giving a 40-column line.
            basicMap.put("text", "总计" + StringUtils.rightPad("", middleNum - 4 - sumLength(totalMoney), " ") + totalMoney);
            basicMap.put("fontSize", ruleInfo.get("fontSize"));
            basicMap.put("lineHeight", ruleInfo.get("height"));
            printOne.add(basicMap);
        }
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // Footer lines wrap over as many rows as their length needs.
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "地址:" + userInfoInnerDto.getAddress(), true);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "电话:" + userInfoInnerDto.getPhone(), true);
        return printOne;
    }

    /**
     * Display width of text, counting any char above 255 as two columns and others as one, e.g.
     * A1中 is 4; it matches subStr's measure, so pad counts computed from it line up with cut text.
     */
    private int sumLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length = text.charAt(i) > 255 ? length + 2 : length + 1;
        }
        return length;
    }

    /**
     * 表格数据
     */
    private void tableData(String projectNameStr, String employeeNumStr, String clockTypeStr, String quantityStr, String totalStr, List<Map<String, Object>> printOne, int textNum, Map<String, Integer> consumeConfig, Map<String, Integer> ruleInfo, String fontStyle) {
        //产品
        String projectName = subStr(projectNameStr, consumeConfig.get("project")) + StringUtils.rightPad("", consumeConfig.get("project") - sumLength(projectNameStr), " ");
        //技师
        String employeeNumber = StringUtils.rightPad("", consumeConfig.get("employee") - sumLength(employeeNumStr), " ") + subStr(employeeNumStr, consumeConfig.get("employee"));
        //卡钟
        String clockType = " " + subStr(clockTypeStr, 2) + " ";
        //数量
        String quantity = StringUtils.rightPad("", consumeConfig.get("quantity") - sumLength(quantityStr), " ") + subStr(quantityStr, consumeConfig.get("quantity"));
        //小计
        String total = StringUtils.leftPad("", consumeConfig.get("total") - sumLength(totalStr), " ") + subStr(totalStr, consumeConfig.get("total"));
        // Row width is project + employee + 4 + quantity + total, which equals middleNum (26 or
        // 40) when every field fits: the name is left-aligned and cut, technician, quantity and
        // subtotal are right-aligned, and the clock type is cut to two columns between single
        // spaces.
        String text = projectName + employeeNumber + clockType + quantity + total;
        Map<String, Object> map = new HashMap<>();
        map.put("fontFamily", fontStyle);
        map.put("text", text);
        map.put("fontSize", ruleInfo.get("fontSize"));
        map.put("lineHeight", ruleInfo.get("height"));
        printOne.add(map);
    }

    /**
     * 消费转移打印
     *
     * @param ids : id集合
     */
    public String billTransfer(Operator operator, String ids) {
        // Same id validation as printForTransfer, except that a parse failure keeps its cause.
        if (StringUtils.isEmpty(ids)) {
            throw new ValidationException("消费转移ID不允许为空");
        }
        List<Long> idList;
        try {
            idList = commonService.arrStrToArrayList(ids);
        } catch (Exception e) {
            throw new ValidationException("消费转移ID不允许为空", e);
        }
        if (idList.size() == 0) {
            throw new ValidationException("消费转移ID不允许为空");
        }
        if (idList.size() != new HashSet<>(idList).size()) {
            throw new ValidationException("消费转移ID不允许重复");
        }
        List<BillTransfer> billTransferList = billTransferMapper.findListByIds(operator.getUserId(), idList);
        if (billTransferList.size() != idList.size()) {
            throw new DataNotExistException("消费转移数据不存在");
        }
        // Every distinct consume named by the transfers must exist.
        List<String> consumeIds = billTransferList.stream().map(BillTransfer::getConsumeId).distinct().collect(Collectors.toList());
        List<Consume> consumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIds);
        if (consumeList.size() != consumeIds.size()) {
            throw new DataNotExistException("消费数据不存在");
        }
        //获取转移后的手牌号
        List<String> billIds = billTransferList.stream().map(BillTransfer::getTransferBillId).distinct().collect(Collectors.toList());
        // The transfer target bills give the hand numbers passed to print, which shows them in its
        // transfer header before the hands of the consumes' own bills.
        List<Bill> billList = billMapper.findListByIds(operator.getUserId(), billIds);
        List<Long> handIds = billList.stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
        if (handIds.size() == 0) {
            throw new RuntimeException("获取账单数据失败");
        }
        List<HandNumberDto> handNumberDtoMapByHandIds = commonService.findHandNumberDtoListByHandIds(operator.getUserId(), handIds, "房间开单模式数据异常[HAND]")
                .stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0")))
                .collect(Collectors.toList());
        String handNumberStr = handNumberDtoMapByHandIds.stream().map(HandNumberDto::getNumber).collect(Collectors.joining(","));

        List<Map<String, Object>> printData = print(operator, consumeList, "(消费转移)", handNumberStr);
        return JsonUtil.objToStr(printData);
    }

    /**
     * Plain-text row for device slips, without a subtotal column: with 28 columns the pieces are
     * 6+4+4+3+4+3+4 = 28 wide, and with 44 columns the wider gaps give 20+4+4+4+4+4+4 = 44.
     */
    private void devicePrintTableData(String projectNameStr, String employeeNumStr, String clockTypeStr, String quantityStr, List<String> printOne, int textNum, Map<String, Integer> consumeConfig) {
        //产品
        String projectName = subStr(projectNameStr, consumeConfig.get("project")) + StringUtils.rightPad("", consumeConfig.get("project") - sumLength(projectNameStr), " ");
        //技师
        String employeeNumber = StringUtils.rightPad("", consumeConfig.get("employee") - sumLength(employeeNumStr), " ") + subStr(employeeNumStr, consumeConfig.get("employee"));
        //卡钟
        String clockType = " " + subStr(clockTypeStr, 2) + " ";
        //数量
        String quantity = StringUtils.rightPad("", consumeConfig.get("quantity") - sumLength(quantityStr), " ") + subStr(quantityStr, consumeConfig.get("quantity"));
        String text = projectName + "    " + employeeNumber + "   " + clockType + "   " + quantity;
        if (textNum == 44) {
            text = projectName + "    " + employeeNumber + "    " + clockType + "    " + quantity;
        }
        printOne.add(text);
    }

    /**
     * 设备消费单打印
     *
     * @param operator : 操作人
     * @return 打印数据
     */
    public String printDeviceConsume(Operator operator, String consumeIds) {
        // Ids arrive as a JSON array of strings; malformed JSON is reported with the empty-id
        // message.
        if (StringUtils.isEmpty(consumeIds)) {
            throw new ValidationException("消费单ID不允许为空");
        }
        List<String> consumeIdList;
        try {
            consumeIdList = (List<String>) JsonUtil.strToObj(consumeIds, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费单ID不允许为空");
        }
        if (consumeIdList.size() == 0) {
            throw new ValidationException("消费单ID不允许为空");
        }
        if (consumeIdList.size() != new HashSet<>(consumeIdList).size()) {
            throw new ValidationException("消费单ID不允许重复");
        }
        // Only an empty result fails; if some ids match, the slip prints just the consumes that
        // were found.
        List<Consume> consumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIdList);
        if (consumeList.size() == 0) {
            throw new RuntimeException("获取消费单数据失败");
        }
        //获取打印配置基本信息
        String dictionaryPrintRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3140L);
        int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
        Map<String, Object> printRuleMap = printConfigByRule(dictionaryPrint);
        // Two outputs are built: styled title rows, and plain lines that are later joined with
        // newlines into one text block.
        List<Map<String, Object>> printTitleList = new ArrayList<>();
        List<String> printList = new ArrayList<>();
        String fontStyle = (String) printRuleMap.get("fontStyle");
        Map<String, Integer> ruleTitle = (Map<String, Integer>) printRuleMap.get("title");
        Map<String, Integer> consumeConfig = (Map<String, Integer>) printRuleMap.get("consume");
        UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(operator.getUserId(), "获取门店数据失败");
        int textNum = (int) printRuleMap.get("textNum");
        assemblePrint(printTitleList, textNum, fontStyle, ruleTitle, userInfoInnerDto.getName(), true);
        if (!StringUtils.isEmpty(userInfoInnerDto.getNameEn())) {
            assemblePrint(printTitleList, textNum, fontStyle, ruleTitle, userInfoInnerDto.getNameEn(), true);
        }
        List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
        List<RoomInnerDto> roomInnerDtoList = commonService.findRoomDtoListByIds(operator.getUserId(), roomIds, "获取房间失败");
        // A room whose name equals its unpadded number prints only the padded number; otherwise
        // the name follows, e.g. number 8 named 8 prints 008, number 8 named A prints 008 A.
        String roomName = roomInnerDtoList.stream().map(item -> {
            String number = item.getNumber();
            String numberNew = StringUtils.leftPad(item.getNumber(), 3, "0");
            if (number.equals(item.getName())) {
                return numberNew;
            } else {
                return numberNew + " " + item.getName();
            }
        }).collect(Collectors.joining(","));
        //开单模式
        String beginBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        // With dictionary 2360 equal to "1" the slip shows hand numbers before rooms, otherwise
        // rooms only; each line is cut to textNum columns.
        if (beginBillType.equals("1")) {
            List<String> billIds = consumeList.stream().map(Consume::getBillId).collect(Collectors.toList());
            List<Long> handIds = billMapper.findListByIds(operator.getUserId(), billIds).stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
            if (handIds.size() == 0) {
                throw new RuntimeException("获取账单数据失败");
            }
            List<HandNumberDto> handNumberDtoMapByHandIds = commonService.findHandNumberDtoListByHandIds(operator.getUserId(), handIds, "获取手牌数据失败[HAND]")
                    .stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0")))
                    .collect(Collectors.toList());
            String handNumberStr = handNumberDtoMapByHandIds.stream().map(HandNumberDto::getNumber).collect(Collectors.joining(","));
            printList.add(subStr("手牌号:" + handNumberStr, textNum));
            printList.add(subStr("房间:" + roomName, textNum));
        } else {
            printList.add(subStr("房间:" + roomName, textNum));
        }
        // The time shown is the first consume's createdAt, formatted, rather than the current
        // clock.
        printList.add(subStr("打印时间:" + commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", consumeList.get(0).getCreatedAt()), textNum));
        Map<Long, ProjectDto> projectDtoMap = commonService.findNormalProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        List<Work> workList = workMapper.findByConsumeIds(operator.getUserId(), consumeIdList);
        Map<String, String> workMap = new HashMap<>();
        if (workList.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
            workMap.putAll(workList.stream().collect(Collectors.groupingBy(Work::getConsumeId, Collectors.mapping(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber(), Collectors.joining(",")))));
        }
        printList.add((String) printRuleMap.get("divider"));
        // Header labels are padded to the column widths and separated as in devicePrintTableData,
        // so each heading sits over its field.
        if (textNum == 28) {
            printList.add("品名" + StringUtils.rightPad("", consumeConfig.get("project") - 4, " ") + "    " + "技师" + StringUtils.rightPad("", consumeConfig.get("employee") - 4, " ") + "   " + "类型" + StringUtils.rightPad("", consumeConfig.get("type") - 4, " ") + "   " + "数量" + StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " "));
        } else {
            printList.add("品名" + StringUtils.rightPad("", consumeConfig.get("project") - 4, " ") + "    " + "技师" + StringUtils.rightPad("", consumeConfig.get("employee") - 4, " ") + "    " + "类型" + StringUtils.rightPad("", consumeConfig.get("type") - 4, " ") + "    " + "数量" + StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " "));
        }
        printList.add((String) printRuleMap.get("divider"));
        for (Consume consume : consumeList) {
            String projectNameStr = projectDtoMap.get(consume.getProjectId()).getName();
            // Consumes without work show "  --"; technician lists are cut to four columns.
            String employeeNumStr = "  --";
            if ((workMap.size() > 0) && (workMap.containsKey(consume.getId()))) {
                employeeNumStr = subStr(workMap.get(consume.getId()), 4);
            }
            // The clock type label comes from BasicConstant.CLOCK_TYPE_NAME_ALIAS and is cut to
            // two columns by devicePrintTableData.
            String clockTypeStr = BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(consume.getClockType());
            String quantityStr = consume.getQuantity();
            devicePrintTableData(projectNameStr, employeeNumStr, clockTypeStr, quantityStr, printList, textNum, consumeConfig);
        }
        printList.add((String) printRuleMap.get("divider"));
        // Title rows are trimmed for the device: fontFamily and lineHeight are removed and
        // fontSize becomes a string; peek changes the maps in printTitleList itself.
        List<Map<String, Object>> resMapList = printTitleList.stream().peek(item -> {
            item.remove("fontFamily");
            item.remove("lineHeight");
            item.put("fontSize", String.valueOf(item.get("fontSize")));
        }).collect(Collectors.toList());
        // The body is sent as one map holding only text, appended after the title rows.
        String content = String.join("\n", printList);
        resMapList.add(new HashMap<String, Object>() {{
            put("text", content);
        }});
        return JsonUtil.objToStr(resMapList);
    }

    /**
     * 打印
     *
     * @param printRuleMap : 规则
     */
    private List<Map<String, Object>> printOne(Operator operator, Map<String, Object> printRuleMap, Order order, List<Consume> consumeList, String handNumberStr, String roomNumber, Map<String, String> billHandNumberMap) {
        // Builds the full post-payment receipt in this order: header, normal table, timed section,
        // free section, totals, payments and footer. Called only by printAfterPayGetData.
        List<Map<String, Object>> printOne = new ArrayList<>();
        String fontStyle = (String) printRuleMap.get("fontStyle");
        Map<String, Integer> ruleTitle = (Map<String, Integer>) printRuleMap.get("title");
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");
        Map<String, Integer> consumeConfig = (Map<String, Integer>) printRuleMap.get("consume");
        UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(operator.getUserId(), "获取门店数据失败");
        int textNum = (int) printRuleMap.get("textNum");
        assemblePrint(printOne, textNum, fontStyle, ruleTitle, userInfoInnerDto.getName(), true);
        if (!StringUtils.isEmpty(userInfoInnerDto.getNameEn())) {
            assemblePrint(printOne, textNum, fontStyle, ruleTitle, userInfoInnerDto.getNameEn(), true);
        }
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "门店名称:" + userInfoInnerDto.getName(), true);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "订单流水:" + order.getNumber(), true);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "手牌号:" + handNumberStr, false);
        // The cashier line names the operator's own employee record.
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取收银员数据失败");
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "收银员:" + employeeInfoDto.getName(), false);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, roomNumber, false);
        long now = Instant.now().getEpochSecond();
        // The start time is the earliest service begin among all consumes in the order.
        Long serviceBeginMin = consumeList.stream().map(Consume::getServiceBegin).reduce(Long::min).orElse(now);
        String serviceBeginDate = commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", serviceBeginMin);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "起钟时间:" + serviceBeginDate, false);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "打印时间:" + DateUtil.now(), false);
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(operator.getUserId(), consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        List<Work> workList = workMapper.findByConsumeIds(operator.getUserId(), consumeIds);
        Map<String, String> workMap = new HashMap<>();
        if (workList.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), workList.stream().map(Work::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
            workMap.putAll(workList.stream().collect(Collectors.groupingBy(Work::getConsumeId, Collectors.mapping(item -> employeeInfoDtoMap.get(item.getEmployeeId()).getNumber(), Collectors.joining(",")))));
        }
        // Consumes returned by the auto-consume mapper (queried with 10) are split out as timed
        // items and the rest go to the normal table; both groups still count towards basicTotal.
        List<String> autoConsumeIds = autoConsumeMapper.findConsumeIdsByConsumeIds(operator.getUserId(), 10, consumeIds).stream().distinct().collect(Collectors.toList());
        List<Consume> consumeNormalList = consumeList.stream().filter(item -> !autoConsumeIds.contains(item.getId())).collect(Collectors.toList());
        List<Consume> consumeTimingList = consumeList.stream().filter(item -> autoConsumeIds.contains(item.getId())).collect(Collectors.toList());
        // 应收 sums quantity × basePrice over every consume, each rounded HALF_UP to two places,
        // e.g. 2 × 98.00 + 1 × 30.00 = 226.00; table rows use price instead.
        String basicTotal = consumeList.stream().map(item -> new BigDecimal(item.getQuantity()).multiply(new BigDecimal(item.getBasePrice())).setScale(2, RoundingMode.HALF_UP).toString()).reduce("0", (original, total) -> new BigDecimal(original).add(new BigDecimal(total)).setScale(2, RoundingMode.DOWN).toString());
        //按手牌分组打印普通消费单
        consumeByHandId(operator, consumeNormalList, printRuleMap, billHandNumberMap, projectDtoMap, workMap, printOne);
        //限时消费单
        if (consumeTimingList.size() > 0) {
            // Timed section: its own divider and standard header, then rows grouped by bill with a
            // hand label when room mode filled billHandNumberMap.
            printOne.add(new HashMap<String, Object>() {{
                put("fontFamily", printRuleMap.get("fontStyle"));
                put("text", printRuleMap.get("divider"));
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
            tableHeader(textNum, printOne, fontStyle, consumeConfig, ruleInfo, true);
            printOne.add(new HashMap<String, Object>() {{
                put("fontFamily", printRuleMap.get("fontStyle"));
                put("text", printRuleMap.get("divider"));
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
            Map<String, List<Consume>> consumeTimingListMap = consumeTimingList.stream().collect(Collectors.groupingBy(Consume::getBillId));
            for (Iterator<Map.Entry<String, List<Consume>>> it = consumeTimingListMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, List<Consume>> entry = it.next();
                //每个账单前打印手牌号
                if (billHandNumberMap.size() > 0) {
                    String billId = entry.getKey();
                    String handNumber = StringUtils.leftPad(billHandNumberMap.get(billId), 3, "0");
                    assemblePrint(printOne, textNum, fontStyle, ruleInfo, "手牌号: " + handNumber, false);
                }
                for (Consume consume : entry.getValue()) {
                    // Timed rows show no technician or clock type, and their subtotal is price ×
                    // quantity.
                    String employeeNumber = " --";
                    String clockType = "- ";
                    String quantity = consume.getQuantity();
                    String total = new BigDecimal(consume.getPrice()).multiply(new BigDecimal(consume.getQuantity())).setScale(2, RoundingMode.HALF_UP).toString();
                    tableData(projectDtoMap.get(consume.getProjectId()).getName(), employeeNumber, clockType, quantity, total, printOne, textNum, consumeConfig, ruleInfo, fontStyle);
                }
                // A blank row separates bill groups, but only between groups and only when they
                // are labelled.
                if (it.hasNext() && (billHandNumberMap.size() > 0)) {
                    printOne.add(new HashMap<String, Object>() {{
                        put("fontFamily", printRuleMap.get("fontStyle"));
                        put("text", " ");
                        put("fontSize", ruleInfo.get("fontSize"));
                        put("lineHeight", ruleInfo.get("height"));
                    }});
                }
            }
        }
        // Free records of this order are kept only when their consume belongs to this print.
        List<OrderFreeConsume> orderFreeConsumeList = orderFreeConsumeMapper.findListByOrderId(operator.getUserId(), order.getId())
                .stream().filter(item -> consumeIds.contains(item.getConsumeId())).collect(Collectors.toList());
        // Stays 0.00 when there are no free records, so 减免 then prints 0.00.
        String minusTotal = "0.00";
        //免单消费单
        if (orderFreeConsumeList.size() > 0) {
            // The free section uses the header 减免 in place of 品名.
            printOne.add(new HashMap<String, Object>() {{
                put("fontFamily", printRuleMap.get("fontStyle"));
                put("text", printRuleMap.get("divider"));
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
            tableHeader(textNum, printOne, fontStyle, consumeConfig, ruleInfo, false);
            printOne.add(new HashMap<String, Object>() {{
                put("fontFamily", printRuleMap.get("fontStyle"));
                put("text", printRuleMap.get("divider"));
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
            // Index of this order's consumes by id; Collectors.toMap requires the ids to be
            // unique.
            Map<String, Consume> consumeMap = consumeList.stream().collect(Collectors.toMap(Consume::getId, Function.identity()));
            // Each free record gets its own copy of the matching Consume from consumeList. Its
            // quantity becomes the negated free quantity rounded to a whole number, and its price
            // becomes the freed line total. basicTotal and the normal and timed rows are built
            // above, so they still see the original values. consumeList itself keeps the original
            // values.
            Map<String, List<Consume>> consumeOrderFreeListMap = orderFreeConsumeList.stream().map(orderFreeConsume -> {
                Consume consume = JsonUtil.strToObj(JsonUtil.objToStr(consumeMap.get(orderFreeConsume.getConsumeId())), Consume.class);
                String quantity = new BigDecimal(-1).multiply(new BigDecimal(orderFreeConsume.getQuantity())).setScale(0, RoundingMode.HALF_UP).toString();
                // Each free record writes to its own copy, so two records for the same consume
                // keep their own values.
                consume.setQuantity(quantity);
                String total = new BigDecimal(orderFreeConsume.getPrice()).multiply(new BigDecimal(orderFreeConsume.getQuantity())).setScale(2, RoundingMode.HALF_UP).toString();
                consume.setPrice(total);
                return consume;
            }).collect(Collectors.groupingBy(Consume::getBillId));
            for (Iterator<Map.Entry<String, List<Consume>>> it = consumeOrderFreeListMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, List<Consume>> entry = it.next();
                //每个账单前打印手牌号
                if (billHandNumberMap.size() > 0) {
                    String billId = entry.getKey();
                    String handNumber = StringUtils.leftPad(billHandNumberMap.get(billId), 3, "0");
                    assemblePrint(printOne, textNum, fontStyle, ruleInfo, "手牌号: " + handNumber, false);
                }
                for (Consume consume : entry.getValue()) {
                    String projectName = projectDtoMap.get(consume.getProjectId()).getName();
                    String employeeNumber = " --";
                    String clockType = "- ";
                    String quantity = consume.getQuantity();
                    String total = consume.getPrice();
                    // 减免 accumulates each free row's total, e.g. 2 × 50.00 and 1 × 20.00 give
                    // 120.00.
                    minusTotal = new BigDecimal(total).add(new BigDecimal(minusTotal)).setScale(2, RoundingMode.HALF_UP).toString();
                    tableData(projectName, employeeNumber, clockType, quantity, total, printOne, textNum, consumeConfig, ruleInfo, fontStyle);
                }
                if (it.hasNext() && (billHandNumberMap.size() > 0)) {
                    printOne.add(new HashMap<String, Object>() {{
                        put("fontFamily", printRuleMap.get("fontStyle"));
                        put("text", " ");
                        put("fontSize", ruleInfo.get("fontSize"));
                        put("lineHeight", ruleInfo.get("height"));
                    }});
                }
            }
        }
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // Same 26/40 width as in print; each summary line is a 4-column label, a pad and the
        // amount.
        int middleNum = 40;
        if (textNum == 28) {
            middleNum = 26;
        }
        Map<String, Object> basicMap = new HashMap<>();
        basicMap.put("fontFamily", printRuleMap.get("fontStyle"));
        basicMap.put("text", "应收" + StringUtils.rightPad("", middleNum - 4 - sumLength(basicTotal), " ") + basicTotal);
        basicMap.put("fontSize", ruleInfo.get("fontSize"));
        basicMap.put("lineHeight", ruleInfo.get("height"));
        printOne.add(basicMap);
        Map<String, Object> minusMap = new HashMap<>();
        minusMap.put("fontFamily", printRuleMap.get("fontStyle"));
        minusMap.put("text", "减免" + StringUtils.rightPad("", middleNum - 4 - sumLength(minusTotal), " ") + minusTotal);
        minusMap.put("fontSize", ruleInfo.get("fontSize"));
        minusMap.put("lineHeight", ruleInfo.get("height"));
        printOne.add(minusMap);
        // 折扣 is what remains after the paid total and the free amount, basicTotal − totalFee −
        // minusTotal, e.g. 226.00 − 180.00 − 20.00 = 26.00.
        String discountTotal = new BigDecimal(basicTotal).subtract(new BigDecimal(order.getTotalFee())).subtract(new BigDecimal(minusTotal)).setScale(2, RoundingMode.HALF_UP).toString();
        Map<String, Object> discountMap = new HashMap<>();
        discountMap.put("fontFamily", printRuleMap.get("fontStyle"));
        discountMap.put("text", "折扣" + StringUtils.rightPad("", middleNum - 4 - sumLength(discountTotal), " ") + discountTotal);
        discountMap.put("fontSize", ruleInfo.get("fontSize"));
        discountMap.put("lineHeight", ruleInfo.get("height"));
        printOne.add(discountMap);
        Map<String, Object> realMap = new HashMap<>();
        realMap.put("fontFamily", printRuleMap.get("fontStyle"));
        // 实收 prints the order's totalFee string as stored, padded by its own width.
        realMap.put("text", "实收" + StringUtils.rightPad("", middleNum - 4 - sumLength(order.getTotalFee()), " ") + order.getTotalFee());
        realMap.put("fontSize", ruleInfo.get("fontSize"));
        realMap.put("lineHeight", ruleInfo.get("height"));
        printOne.add(realMap);

        // An order with no payment rows cannot be printed.
        List<Payment> paymentList = paymentMapper.findListByOrderId(operator.getUserId(), order.getId());
        if (paymentList.size() == 0) {
            throw new RuntimeException("获取支付方式失败");
        }
        // Sums realMoney per pay type, e.g. two payments of 50.00 and 30.00 on one type become a
        // single 80.00 line.
        Map<Long, String> payTypeMap = paymentList.stream()
                .collect(Collectors
                        .groupingBy(Payment::getPayTypeId, Collectors.mapping(Payment::getRealMoney, Collectors
                                .reducing("0", (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(2, RoundingMode.HALF_UP).toString()))));
        Map<Long, PayTypeDto> payTypeDtoMap;
        try {
            // Lookup failures are rethrown as a RuntimeException that keeps only the message.
            payTypeDtoMap = commonService.findPayTypeDtoMapByIds(operator.getUserId(), payTypeMap.keySet(), "获取支付方式失败");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "支付方式", false);
        for (Map.Entry<Long, String> entry : payTypeMap.entrySet()) {
            // Pay lines put the name left and the amount right, padded to middleNum by the widths
            // of both.
            String payName = payTypeDtoMap.get(entry.getKey()).getName();
            String payMoney = entry.getValue();
            Map<String, Object> map = new HashMap<>();
            map.put("fontFamily", printRuleMap.get("fontStyle"));
            map.put("text", payName + StringUtils.rightPad("", middleNum - sumLength(payName) - sumLength(payMoney), " ") + payMoney);
            map.put("fontSize", ruleInfo.get("fontSize"));
            map.put("lineHeight", ruleInfo.get("height"));
            printOne.add(map);
        }
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "地址:" + userInfoInnerDto.getAddress(), true);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "电话:" + userInfoInnerDto.getPhone(), true);
        return printOne;
    }

    /**
     * Appends divider, standard header, divider and one row per consume, grouped by bill id. When
     * room mode filled billHandNumberMap, each group starts with a hand-number line and groups are
     * separated by a blank row; otherwise the rows run together. Consumes last transferred to
     * another bill get the target hand number after the project name. Called here by print and
     * printOne; an empty list adds nothing, not even the header.
     */
    public void consumeByHandId(Operator operator, List<Consume> consumeList, Map<String, Object> printRuleMap,
                                Map<String, String> billHandNumberMap, Map<Long, ProjectDto> projectDtoMap, Map<String, String> workMap, List<Map<String, Object>> printList) {
        if (consumeList.size() == 0) {
            return;
        }
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");
        Map<String, Integer> consumeConfig = (Map<String, Integer>) printRuleMap.get("consume");
        String fontStyle = (String) printRuleMap.get("fontStyle");
        int textNum = (int) printRuleMap.get("textNum");

        List<String> consumeNormalIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        // The latest transfer per consume, as returned by findLastListByConsumeIds, decides the
        // transfer label.
        List<BillTransfer> billTransferList = billTransferMapper.findLastListByConsumeIds(operator.getUserId(), consumeNormalIds);
        Map<String, String> consumeHandMap = new HashMap<>();
        if (billTransferList.size() > 0) {
            List<String> transferBillIds = billTransferList.stream().map(BillTransfer::getTransferBillId).distinct().collect(Collectors.toList());
            Map<String, Long> transferBillMap = billMapper.findListByIds(operator.getUserId(), transferBillIds).stream().collect(Collectors.toMap(Bill::getId, Bill::getHandId));
            Map<Long, HandNumberDto> transferHandNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(operator.getUserId(), transferBillMap.values(), "获取手牌数据失败");
            // Transfers whose target bill was not found are dropped, then peek overwrites each
            // transferBillId with the target hand number, so toMap yields consume id → hand
            // number; these BillTransfer objects are changed in place.
            consumeHandMap.putAll(billTransferList.stream().filter(billTransfer -> transferBillMap.containsKey(billTransfer.getTransferBillId())).peek(billTransfer -> {
                Long handId = transferBillMap.get(billTransfer.getTransferBillId());
                String handNumber = transferHandNumberDtoMap.get(handId).getNumber();
                billTransfer.setTransferBillId(handNumber);
            }).collect(Collectors.toMap(BillTransfer::getConsumeId, BillTransfer::getTransferBillId)));
        }
        printList.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        tableHeader(textNum, printList, fontStyle, consumeConfig, ruleInfo, true);
        printList.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // groupingBy returns a map whose iteration order is not the order of consumeList, so bill
        // groups may print in any order.
        Map<String, List<Consume>> consumeNormalListMap = consumeList.stream().collect(Collectors.groupingBy(Consume::getBillId));
        for (Iterator<Map.Entry<String, List<Consume>>> it = consumeNormalListMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<Consume>> entry = it.next();
            //每个账单前打印手牌号
            if (billHandNumberMap.size() > 0) {
                String billId = entry.getKey();
                // Labels are padded to three digits; numbers already that long stay as they are,
                // since leftPad only adds when shorter.
                String handNumber = StringUtils.leftPad(billHandNumberMap.get(billId), 3, "0");
                assemblePrint(printList, textNum, fontStyle, ruleInfo, "手牌号: " + handNumber, false);
            }
            for (Consume consume : entry.getValue()) {
                String projectNameStr = projectDtoMap.get(consume.getProjectId()).getName();
                // e.g. project 足疗 moved to hand 12 becomes 足疗(12转移), which the 6-column project
                // field of the 28-column layout then cuts to 足疗(1.
                if (consumeHandMap.containsKey(consume.getId())) {
                    projectNameStr += "(" + consumeHandMap.get(consume.getId()) + "转移)";
                }
                String employeeNumStr = "  --";
                if ((workMap.size() > 0) && (workMap.containsKey(consume.getId()))) {
                    employeeNumStr = subStr(workMap.get(consume.getId()), 4);
                }
                String clockTypeStr = BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(consume.getClockType());
                String quantityStr = consume.getQuantity();
                // The subtotal uses price, not basePrice, rounded HALF_UP to two places.
                String totalStr = new BigDecimal(consume.getPrice())
                        .multiply(new BigDecimal(consume.getQuantity())).setScale(2, RoundingMode.HALF_UP).toString();
                tableData(projectNameStr, employeeNumStr, clockTypeStr, quantityStr, totalStr, printList, textNum, consumeConfig, ruleInfo, fontStyle);
            }
            if (it.hasNext() && (billHandNumberMap.size() > 0)) {
                printList.add(new HashMap<String, Object>() {{
                    put("fontFamily", printRuleMap.get("fontStyle"));
                    put("text", " ");
                    put("fontSize", ruleInfo.get("fontSize"));
                    put("lineHeight", ruleInfo.get("height"));
                }});
            }
        }
    }

    /**
     * 表格头部
     */
    private void tableHeader(int textNum, List<Map<String, Object>> printOne, String fontStyle, Map<String, Integer> consumeConfig, Map<String, Integer> ruleInfo, boolean canNormalHeader) {
        // headerOne is 品名 for normal and timed tables and 减免 for the free section.
        String headerOne = "品名";
        if (!canNormalHeader) {
            headerOne = "减免";
        }
        HashMap<String, Object> map = new HashMap<>();
        // Both variants come out exactly middleNum wide: 4+1+4+1+4+1+4+3+4 = 26 for 28 columns,
        // and 4+14+4+1+4+1+4+1+3+4 = 40 otherwise.
        if (textNum == 28) {
            map.put("fontFamily", fontStyle);
            map.put("text", headerOne + StringUtils.rightPad("", consumeConfig.get("project") - 5, " ") + "技师" + StringUtils.rightPad("", consumeConfig.get("employee") - 4, " ") + " " + "类型" + StringUtils.rightPad("", consumeConfig.get("type") - 4, " ") + " " + "数量" + StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " ") + StringUtils.rightPad("", consumeConfig.get("total") - 5, " ") + "小计");
            map.put("fontSize", ruleInfo.get("fontSize"));
            map.put("lineHeight", ruleInfo.get("height"));
        } else {
            map.put("fontFamily", fontStyle);
            map.put("text", headerOne + StringUtils.rightPad("", consumeConfig.get("project") - 6, " ") + "技师" + StringUtils.rightPad("", consumeConfig.get("employee") - 4, " ") + " " + "类型" + StringUtils.rightPad("", consumeConfig.get("type") - 4, " ") + " " + "数量" + StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " ") + " " + StringUtils.rightPad("", consumeConfig.get("total") - 5, " ") + "小计");
            map.put("fontSize", ruleInfo.get("fontSize"));
            map.put("lineHeight", ruleInfo.get("height"));
        }
        printOne.add(map);
    }

    /**
     * 收银后打印公用
     *
     * @param orderId : 订单ID
     * @param res     : 返回
     * @param canPad  : 是否PAD调用
     */
    private void printAfterPayGetData(Operator operator, String orderId, Map<String, Object> res, boolean canPad) {
        //订单
        Order order = orderMapper.findOneById(operator.getUserId(), orderId);
        if (order == null) {
            throw new RuntimeException("订单不存在");
        }
        //获取打印配置基本信息
        Map<String, Object> printRuleMap;
        // PAD output always uses the 28-column layout; the desk reads dictionary 3140.
        if (canPad) {
            printRuleMap = printConfigByRule(1);
        } else {
            String dictionaryPrintRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3140L);
            int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
            printRuleMap = printConfigByRule(dictionaryPrint);
        }
        // Bills come through the order-bill link, and an order with none fails.
        List<String> billIds = orderBillMapper.findBillIdsByOrderId(operator.getUserId(), order.getId());
        if (billIds.size() == 0) {
            throw new RuntimeException("获取账单数据失败");
        }
        List<Bill> billList = billMapper.findListByIds(operator.getUserId(), billIds);
        List<Long> handIds = billList.stream().map(Bill::getHandId).distinct().collect(Collectors.toList());
        if (handIds.size() == 0) {
            throw new RuntimeException("获取账单数据失败");
        }
        //获取手牌号
        List<HandNumberDto> handNumberDtoMapByHandIds = commonService.findHandNumberDtoListByHandIds(operator.getUserId(), handIds, "房间开单模式数据异常[HAND]")
                .stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0")))
                .collect(Collectors.toList());
        // Every consume linked to the order must load, or the print fails.
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(operator.getUserId(), order.getId());
        List<String> consumeIdsByOrderId = orderConsumeList.stream().map(OrderConsume::getConsumeId).collect(Collectors.toList());
        if (consumeIdsByOrderId.size() == 0) {
            throw new RuntimeException("获取消费单数据失败");
        }
        List<Consume> consumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIdsByOrderId);
        if (consumeList.size() != consumeIdsByOrderId.size()) {
            throw new RuntimeException("获取消费单数据失败");
        }
        String handNumberStr = handNumberDtoMapByHandIds.stream().map(HandNumberDto::getNumber).collect(Collectors.joining(","));
        //开单模式
        Map<String, String> billHandNumberMap = new HashMap<>();
        String roomName;
        List<RoomInnerDto> roomInnerDtoList = new ArrayList<>();
        String beginBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        //房间模式
        if (beginBillType.equals("1")) {
            // Room mode: room numbers come from the consumes, and bill ids are mapped to hand
            // numbers so the tables can label each bill.
            List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
            roomInnerDtoList = commonService.findRoomDtoListByIds(operator.getUserId(), roomIds, "获取房间失败").stream()
                    .peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());

            roomName = "房间号:" + roomInnerDtoList.stream().map(RoomInnerDto::getNumber).collect(Collectors.joining(","));
            Map<Long, String> handNumberDtoMap = handNumberDtoMapByHandIds.stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toMap(HandNumberDto::getId, HandNumberDto::getNumber));
            billHandNumberMap.putAll(billList.stream().collect(Collectors.toMap(Bill::getId, item -> handNumberDtoMap.get(item.getHandId()))));
        } else {
            //手牌模式
            roomName = "房间号:" + handNumberStr;
        }
        List<Map<String, Object>> printOneList = printOne(operator, printRuleMap, order, consumeList, handNumberStr, roomName, billHandNumberMap);
        // PAD callers get the row list itself and no leave slip; the desk gets a JSON string and
        // goes on to build the second print.
        if (canPad) {
            res.put("data", printOneList);
            return;
        } else {
            res.put("data", JsonUtil.objToStr(printOneList));
        }
        //过滤预结账账单ID
        List<String> prepayBillIds = prepayBillMapper.findBillIdsByIds(billIds);
        List<Long> prepayHandIds = billList.stream().filter(item -> prepayBillIds.contains(item.getId())).map(Bill::getHandId).collect(Collectors.toList());
        String handNumberStrPrintSecond = handNumberDtoMapByHandIds.stream().filter(item -> !prepayHandIds.contains(item.getId())).map(item -> StringUtils.leftPad(item.getNumber(), 3, "0")).collect(Collectors.joining(","));
        String roomNameSecond;
        // With dictionary 2360 equal to "2" the leave slip's room line repeats the remaining hand
        // numbers; otherwise rooms of consumes marked isPrepay 10 are removed, and if room mode
        // was not taken above the room list is empty and the line is blank.
        if (beginBillType.equals("2")) {
            roomNameSecond = handNumberStrPrintSecond;
        } else {
            List<String> prepayConsumeIds = orderConsumeList.stream().filter(item -> item.getIsPrepay() == 10).map(OrderConsume::getConsumeId).collect(Collectors.toList());
            List<Long> prepayRoomIds = consumeList.stream().filter(item -> prepayConsumeIds.contains(item.getId())).map(Consume::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
            roomNameSecond = roomInnerDtoList.stream().filter(item -> !prepayRoomIds.contains(item.getId())).map(RoomInnerDto::getNumber).collect(Collectors.joining(","));
        }
        List<Map<String, Object>> printTwoList = secondPrint(operator.getUserId(), printRuleMap, handNumberStrPrintSecond, roomNameSecond, "结账离场");
        res.put("secondPrintArr", JsonUtil.objToStr(printTwoList));
    }

    /**
     * 二次打印,公用
     */
    private List<Map<String, Object>> secondPrint(long userId, Map<String, Object> printRuleMap, String handNumberStr, String roomNameStr, String title) {
        // Leave slip shared by printAfterPayGetData (结账离场) and billForShoot (预结离场).
        List<Map<String, Object>> printTwoList = new ArrayList<>();
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");
        String fontStyle = (String) printRuleMap.get("fontStyle");
        int textNum = (int) printRuleMap.get("textNum");
        printTwoList.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            // Right-aligns a four-character title: textNum-8 spaces plus 8 columns, e.g. 20 + 8 =
            // 28 or 36 + 8 = 44.
            put("text", StringUtils.leftPad("", textNum - 8, " ") + title);
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        Map<String, Integer> shoesFontStyle = shoesFontStyle(userId, ruleInfo.get("fontSize"), ruleInfo.get("height"));
        // Copies ruleInfo before overriding size and height, so the shared info map and the
        // leave-time line keep the base style.
        Map<String, Integer> tempContentRuleInfo = new HashMap<>();
        for (String k : ruleInfo.keySet()) {
            tempContentRuleInfo.put(k, ruleInfo.get(k));
        }
        tempContentRuleInfo.put("fontSize", shoesFontStyle.get("fontSize"));
        tempContentRuleInfo.put("height", shoesFontStyle.get("height"));
        // Hand and room lines are cut, not wrapped, at textNum columns.
        assemblePrint(printTwoList, textNum, fontStyle, tempContentRuleInfo, "手牌号:" + handNumberStr, false);
        assemblePrint(printTwoList, textNum, fontStyle, tempContentRuleInfo, "房间号:" + roomNameStr, false);

        long now = Instant.now().getEpochSecond();
        assemblePrint(printTwoList, textNum, fontStyle, ruleInfo, "离场时间:" + DateUtil.now(), false);
        return printTwoList;
    }

    /**
     * PAD助手创建账单时候打印
     */
    private void padPrintCreateBillGetData(long userId, List<String> consumeIds, Map<String, Object> res) {
        // No ids leaves res untouched.
        if ((consumeIds == null) || (consumeIds.size() == 0)) {
            return;
        }
        // Every id must match a consume in status 10; a partial match fails.
        List<Consume> consumeList = consumeMapper.findListByIdsAndStatus(userId, 10, consumeIds);
        if (consumeList.size() != consumeIds.size()) {
            throw new RuntimeException("消费单ID不合法");
        }
        List<String> billIds = consumeList.stream().map(Consume::getBillId).distinct().collect(Collectors.toList());
        // All consumes must share one bill, whose hand and creation time head the slip.
        if (billIds.size() > 1) {
            throw new ValidationException("这些消费IDS不是来自同一个账单,请重试");
        }
        UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(userId, "获取门店数据失败");
        String title = userInfoInnerDto.getName();
        // The title is the store name, plus the English name on a second line when present.
        String ln = "\n";
        if (!StringUtils.isEmpty(userInfoInnerDto.getNameEn())) {
            title = title + ln + userInfoInnerDto.getNameEn();
        }
        res.put("title", title);
        StringBuilder content = new StringBuilder();
        // Always uses the 28-column layout.
        Map<String, Object> printRuleMap = printConfigByRule(1);
        Bill bill = billMapper.findOneById(userId, billIds.get(0));
        String beginBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        // The hand number is shown only when dictionary 2360 returns "1", and it is not padded
        // here.
        if (beginBillType.equals("1")) {
            HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId, bill.getHandId(), "获取手牌数据失败");
            content.append("手牌号:").append(handNumberDto.getNumber()).append(ln);
        }
        content.append("下单时间:").append(commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", bill.getCreatedAt()));
        List<Long> roomIds = consumeList.stream().map(Consume::getRoomId).filter(item -> item > 0).distinct().collect(Collectors.toList());
        List<RoomInnerDto> roomInnerDtoList = commonService.findRoomDtoListByIds(userId, roomIds, "获取房间数据失败").stream()
                .peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());

        int textNum = (int) printRuleMap.get("textNum");
        // Rooms print as padded number plus name, comma-joined and cut to textNum columns.
        content.append(ln).append(subStr("房间:" + roomInnerDtoList.stream().map(item -> (item.getNumber() + " " + item.getName())).collect(Collectors.joining(",")), textNum));
        content.append(ln).append(printRuleMap.get("divider"));
        Map<String, Integer> consumeConfig = (Map<String, Integer>) printRuleMap.get("consume");
        // The project column spans the project, employee and type widths, since this slip has no
        // technician or type columns: 6+4+4 = 14 at 28 columns.
        int textNumProject = consumeConfig.get("project") + consumeConfig.get("employee") + consumeConfig.get("type");
        if (textNum == 28) {
            //28
            content.append(ln).append("品名").append(StringUtils.rightPad("", (textNumProject) - 4, " "))
                    .append("数量").append(StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " "))
                    .append("  ").append(StringUtils.rightPad("", consumeConfig.get("total") - 4, " ")).append("小计");
        } else {
            //44
            content.append(ln).append("品名")
                    .append(StringUtils.rightPad("", (textNumProject) - 4, " "))
                    .append("数量").append(StringUtils.rightPad("", consumeConfig.get("quantity") - 4, " "))
                    .append("   ").append(StringUtils.rightPad("", consumeConfig.get("total") - 4, " ")).append("小计  ");
        }
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId, consumeList.stream().map(Consume::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        for (Consume consume : consumeList) {
            //品名
            String projectName = subStr((projectDtoMap.get(consume.getProjectId())).getName(), textNumProject) + StringUtils.rightPad("", (textNumProject) - sumLength(projectDtoMap.get(consume.getProjectId()).getName()), " ");
            //数量
            String quantity = StringUtils.rightPad("", consumeConfig.get("quantity") - sumLength(consume.getQuantity()), " ") + subStr(consume.getQuantity(), consumeConfig.get("quantity"));
            //小计
            String totalStr = new BigDecimal(consume.getBasePrice()).multiply(new BigDecimal(consume.getQuantity())).setScale(2, RoundingMode.DOWN).toString();
            String total = StringUtils.leftPad("", consumeConfig.get("total") - sumLength(totalStr), " ") + subStr(totalStr, consumeConfig.get("total"));
            if (textNum == 44) {
                //44
                content.append(ln).append(projectName).append(quantity).append("  ").append(total).append("  ");
            } else {
                //28
                content.append(ln).append(projectName).append(quantity).append("  ").append(total);
            }
        }
        content.append(ln).append(printRuleMap.get("divider"));
        content.append(ln).append("说明:");
        // Dictionary 3850 supplies the note text, cut to a single line of textNum columns.
        String spec = commonService.dictionaryFindByTypeId(userId, 3850L);
        content.append(ln).append(subStr(spec, textNum));
        content.append(ln).append(printRuleMap.get("divider"));
        res.put("content", content);
    }

    /**
     * 从PAD助手创建账单后打印
     */
    public Map<String, Object> padPrintCreateBill(long userId, String consumeIdsStr, boolean canCreateBill) {
        //消费IDS
        if (org.springframework.util.StringUtils.isEmpty(consumeIdsStr)) {
            throw new ValidationException("消费ID不允许为空[consumeIds]");
        }
        List<String> consumeIds;
        try {
            // Ids must be a JSON array; unparseable input is reported as illegal ids.
            consumeIds = new ArrayList<>((List<String>) JsonUtil.strToObj(consumeIdsStr, ArrayList.class));
        } catch (Exception e) {
            throw new ValidationException("消费ID不合法[consumeIds]");
        }
        if (consumeIds.size() == 0) {
            throw new ValidationException("消费ID不允许为空[consumeIds]");
        }
        if (consumeIds.size() != new HashSet<>(consumeIds).size()) {
            throw new ValidationException("消费ID不允许重复");
        }
        Map<String, Object> res = new HashMap<>();
        // The defaults mean no print: print 2 and null data are returned when the switch below is
        // off.
        res.put("print", 2);
        res.put("data", null);
        // Dictionary 3830 gates prints made while creating a bill and 3840 gates prints the
        // assistant triggers itself; only the value 1 enables printing, and a non-numeric value
        // throws.
        if (canCreateBill) {
            //创建账单
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 3830L);
            if (Integer.parseInt(dictionaryRes) != 1) {
                return res;
            }
        } else {
            //小助手自己打印
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 3840L);
            if (Integer.parseInt(dictionaryRes) != 1) {
                return res;
            }
        }
        res.put("print", 1);
        Map<String, Object> data = new HashMap<>();
        // Fills title and content; exceptions from it propagate to the caller.
        padPrintCreateBillGetData(userId, consumeIds, data);
        data.put("need_print", 1);
        res.put("data", data);
        return res;
    }

    /**
     * PAD助手收银后打印
     */
    public Map<String, Object> padPrintOrder(Operator operator, String orderId, String deviceTag) {
        if (org.springframework.util.StringUtils.isEmpty(orderId)) {
            throw new ValidationException("订单ID不允许为空");
        }
        if (org.springframework.util.StringUtils.isEmpty(deviceTag)) {
            throw new ValidationException("设备标识不允许为空");
        }
        // print 0 means nothing to print, and every gate check below returns this default.
        Map<String, Object> res = new HashMap<>();
        res.put("print", 0);
        res.put("data", "");
        try {
            // Both dictionaries 3730 and 3480 must equal 1.
            String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3730L);
            if (Integer.parseInt(dictionaryRes) != 1) {
                return res;
            }
            String dictionaryPrint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3480L);
            if (Integer.parseInt(dictionaryPrint) != 1) {
                return res;
            }
            // A failed call to the basic module is turned into an error entry by the catch below,
            // still with print 0.
            JsonResult<DeviceRegisterDto> deviceRegisterRes = basicClient.deviceRegisterFindNormalByDeviceTag(operator.getUserId(), deviceTag);
            if (!deviceRegisterRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误:" + deviceRegisterRes.getMessage());
            }
            if (deviceRegisterRes.getData() == null) {
                return res;
            }
            DeviceRegisterDto deviceRegisterDto = deviceRegisterRes.getData();
            // Only a registered device with check 20 and device type 10 passes; a missing device
            // returns the default without an error.
            if (deviceRegisterDto.getCheck() != 20) {
                return res;
            }
            if (deviceRegisterDto.getDeviceType() != 10) {
                return res;
            }
        } catch (Exception e) {
            res.put("error", e.getMessage());
            return res;
        }
        // From here print stays 1 even if building the data fails; the failure is reported through
        // error.
        res.put("print", 1);
        try {
            printAfterPayGetData(operator, orderId, res, true);
        } catch (Exception e) {
            res.put("error", e.getMessage());
            return res;
        }
        // With canPad true, printAfterPayGetData stores the row list itself, not JSON, under data.
        List<Map<String, Object>> dataPrintOne = (List<Map<String, Object>>) res.get("data");
        Map<String, Object> data = new HashMap<>();
        //截取标题部分
        String contentOneString = (String) dataPrintOne.get(1).get("text");
        int index;
        if (contentOneString.contains("门店名称:")) {
            index = 1;
        } else {
            //英文标题
            index = 2;
        }
        data.put("title", dataPrintOne.subList(0, index).stream().map(item -> String.valueOf(item.get("text"))).collect(Collectors.joining("\n")));
        data.put("content", dataPrintOne.subList(index, dataPrintOne.size()).stream().map(item -> String.valueOf(item.get("text"))).collect(Collectors.joining("\n")));
        res.put("data", data);
        res.put("need_print", 1);
        return res;
    }

    /**
     * 收银后打印
     *
     * @param operator : 参数
     * @param orderId  : 订单ID
     * @return : 打印信息
     */
    public Map<String, Object> printAfterPay(Operator operator, String orderId) {
        // All four keys start empty so callers always see them; needPrint 0 means printing is off.
        Map<String, Object> res = new HashMap<>();
        res.put("needPrint", 0);
        res.put("data", "");
        res.put("secondPrintArr", "");
        res.put("error", "");
        try {
            // Dictionary 3730 must equal 1; errors here are returned through error with needPrint
            // 0.
            String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3730L);
            if (Integer.parseInt(dictionaryRes) != 1) {
                return res;
            }
        } catch (Exception e) {
            res.put("error", e.getMessage());
            return res;
        }
        res.put("needPrint", 1);
        try {
            // Fills data and secondPrintArr with JSON strings; on failure needPrint stays 1, error
            // holds the message, and data may already be set if the failure came after the first
            // print.
            printAfterPayGetData(operator, orderId, res, false);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            res.put("error", e.getMessage());
            return res;
        }
    }

    /**
     * 预结离场打印
     *
     * @param billId : 账单ID
     */
    public String billForShoot(long userId, String billId) {
        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空");
        }
        // The bill must be in the prepay table, which is queried by bill id alone.
        String billIdExists = prepayBillMapper.findOneByBillId(billId);
        if (billIdExists == null) {
            throw new RuntimeException("该账单不在预结账单中");
        }

        Long handId = billMapper.findHandIdById(userId, billId);
        if (handId == null) {
            throw new RuntimeException("该账单不存在");
        }
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId, handId, "获取手牌号失败");
        String handNumber = StringUtils.leftPad(handNumberDto.getNumber(), 3, "0");

        String beginBillType = commonService.dictionaryFindByTypeId(userId, 2360L);
        String roomName = "";
        // With dictionary 2360 equal to "2" the room line repeats the hand number; otherwise rooms
        // come from this bill's consumes whose pay is 20, and at least one such consume must
        // exist.
        if (beginBillType.equals("2")) {
            roomName = handNumber;
        } else {
            //房间模式
            List<Consume> consumeList = consumeMapper.findNormalListByBillId(userId, billId).stream().filter(item -> item.getPay() == 20).collect(Collectors.toList());
            if (consumeList.size() == 0) {
                throw new DataNotExistException("没有已结账的消费");
            }
            List<Long> prepayRoomIds = consumeList.stream().map(Consume::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
            // When none of those consumes has a room, the room line stays empty.
            if (prepayRoomIds.size() > 0) {
                List<RoomInnerDto> roomInnerDtoList = commonService.findRoomDtoListByIds(userId, prepayRoomIds, "获取房间数据失败")
                        .stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());
                roomName = roomInnerDtoList.stream().map(RoomInnerDto::getNumber).collect(Collectors.joining(","));
            }
        }
        String dictionaryPrintRes = commonService.dictionaryFindByTypeId(userId, 3140L);
        int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
        Map<String, Object> printRuleMap = printConfigByRule(dictionaryPrint);
        List<Map<String, Object>> printList = secondPrint(userId, printRuleMap, handNumber, roomName, "预结离场");
        return JsonUtil.objToStr(printList);
    }

    /**
     * 反结账
     *
     * @param operator   : *
     * @param consumeIds : 消费单ids
     * @return 打印数据
     */
    public String reserve(Operator operator, String consumeIds) {
        if (StringUtils.isEmpty(consumeIds)) {
            throw new ValidationException("消费单ID不允许为空");
        }
        List<String> consumeIdList;
        try {
            //格式要求json格式
            consumeIdList = (List<String>) JsonUtil.strToObj(consumeIds, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费单ID不允许为空");
        }
        if (consumeIdList.size() == 0) {
            throw new ValidationException("消费单ID不允许为空");
        }
        if (consumeIdList.size() != new HashSet<>(consumeIdList).size()) {
            throw new ValidationException("消费单ID不允许重复");
        }
        // All ids must resolve to consumes before the slip is built.
        List<Consume> consumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIdList);
        if (consumeList.size() != consumeIdList.size()) {
            throw new DataNotExistException("消费数据不存在");
        }
        // A null hand string makes print build the room line and the per-bill hand labels.
        List<Map<String, Object>> printData = print(operator, consumeList, "(反结账)", null);
        return JsonUtil.objToStr(printData);
    }

    /**
     * 手牌统计
     *
     * @param operator : *
     * @return 统计
     */
    public String billPresent(Operator operator) {
        // Runs only when dictionary 2360 returns "1"; any other value fails.
        String beginBillType = commonService.dictionaryFindByTypeId(operator.getUserId(), 2360L);
        if (!beginBillType.equals("1")) {
            throw new RuntimeException("手牌模式下有效");
        }
        // Hands of this user's bills, ordered by commonService.parseNumber and commonService.sort
        // applied to the hand numbers.
        List<Long> handIds = billMapper.findHandIdsByUserId(operator.getUserId());
        List<HandNumberDto> handNumberDtoList = commonService.findHandNumberDtoListByHandIds(operator.getUserId(), handIds, "获取手牌数据失败").stream().sorted((o1, o2) -> {
            int n1 = commonService.parseNumber(o1.getNumber());
            int n2 = commonService.parseNumber(o2.getNumber());
            return commonService.sort(n1, n2, 1);
        }).collect(Collectors.toList());
        // Types of zero or below are not looked up and print as 未知类型 in the subtotal.
        List<Long> typeIds = handNumberDtoList.stream().map(HandNumberDto::getType).filter(item -> item > 0).distinct().collect(Collectors.toList());
        Map<Long, String> typeMap = commonService.dictionaryFindValuesByIds(operator.getUserId(), typeIds, "获取类型数据失败");
        //获取打印配置基本信息
        String dictionaryPrintRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3140L);
        int dictionaryPrint = Integer.parseInt(dictionaryPrintRes);
        Map<String, Object> printRuleMap = printConfigByRule(dictionaryPrint);
        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> printOne = new ArrayList<>();
        String fontStyle = (String) printRuleMap.get("fontStyle");
        Map<String, Integer> ruleTitle = (Map<String, Integer>) printRuleMap.get("title");
        Map<String, Integer> ruleInfo = (Map<String, Integer>) printRuleMap.get("info");

        UserInfoInnerDto userInfoInnerDto = commonService.userInfoFindOneByUserId(operator.getUserId(), "获取门店数据失败");
        int textNum = (int) printRuleMap.get("textNum");
        assemblePrint(printOne, textNum, fontStyle, ruleTitle, userInfoInnerDto.getName(), true);
        if (!StringUtils.isEmpty(userInfoInnerDto.getNameEn())) {
            assemblePrint(printOne, textNum, fontStyle, ruleTitle, userInfoInnerDto.getNameEn(), true);
        }
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "门店名称:" + userInfoInnerDto.getName(), true);
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取收银员数据失败");
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "收银员:" + employeeInfoDto.getName(), false);
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "打印时间:" + DateUtil.now(), false);
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // Numbers are padded to five digits and laid out five per line: 5×5 plus four 4-space gaps
        // is 41 columns at 44, or 25 columns with no gaps at 28.
        List<String> handNumberList = handNumberDtoList.stream().map(HandNumberDto::getNumber).map(item -> StringUtils.leftPad(item, 5, "0")).collect(Collectors.toList());
        List<List<String>> list = commonService.paginationForString(handNumberList, 5);
        for (List<String> stringList : list) {
            String numberLine;
            if (textNum == 44) {
                numberLine = stringList.stream().map(item -> subStr(item, 5)).collect(Collectors.joining("    "));
            } else {
                numberLine = stringList.stream().map(item -> subStr(item, 5)).collect(Collectors.joining(""));
            }
            printOne.add(new HashMap<String, Object>() {{
                put("fontFamily", printRuleMap.get("fontStyle"));
                put("text", numberLine);
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
        }
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", printRuleMap.get("divider"));
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        // The total is the count of hand ids from the bill mapper.
        int countNum = handIds.size();
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, "手牌总数:" + countNum, false);
        StringBuilder subtotal = new StringBuilder();
        // Per-type counts are appended as name:count followed by a space, e.g. two types with 12
        // and 3 hands give A:12 B:3, and the line wraps if long.
        Map<Long, List<HandNumberDto>> typeCountMap = handNumberDtoList.stream().collect(Collectors.groupingBy(HandNumberDto::getType));
        for (Map.Entry<Long, List<HandNumberDto>> entry : typeCountMap.entrySet()) {
            long typeId = entry.getKey();
            String typeName = typeMap.getOrDefault(typeId, "未知类型");
            subtotal.append(typeName).append(":").append(entry.getValue().size()).append(" ");
        }
        assemblePrint(printOne, textNum, fontStyle, ruleInfo, subtotal.toString(), true);
        // Two blank rows end the slip.
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", " ");
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        printOne.add(new HashMap<String, Object>() {{
            put("fontFamily", printRuleMap.get("fontStyle"));
            put("text", " ");
            put("fontSize", ruleInfo.get("fontSize"));
            put("lineHeight", ruleInfo.get("height"));
        }});
        return JsonUtil.objToStr(printOne);
    }

    /**
     * 退单/删除消费打印
     */
    public String consumeCancel(Operator operator, String consumeIds, int type) {
        if (StringUtils.isEmpty(consumeIds)) {
            throw new ValidationException("消费单ID不允许为空");
        }
        List<String> consumeIdList;
        try {
            //格式要求json格式
            consumeIdList = (List<String>) JsonUtil.strToObj(consumeIds, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("消费单ID不允许为空");
        }
        if (consumeIdList.size() == 0) {
            throw new ValidationException("消费单ID不允许为空");
        }
        if (consumeIdList.size() != new HashSet<>(consumeIdList).size()) {
            throw new ValidationException("消费单ID不允许重复");
        }
        // type 10 prints as 退单 and 20 as 删除消费; any other value is rejected.
        int typeCancel = 10;
        int typeConsume = 20;
        if ((type != typeCancel) && (type != typeConsume)) {
            throw new ValidationException("类型不合法[type]");
        }
        List<Consume> consumeList = consumeMapper.findListByIds(operator.getUserId(), consumeIdList);
        if (consumeList.size() != consumeIdList.size()) {
            throw new DataNotExistException("消费数据不存在");
        }
        // Every consume must have status 20; one consume in another status fails the whole print.
        List<Consume> consumeNormalList = consumeList.stream().filter(item -> item.getStatus() != 20).collect(Collectors.toList());
        if (consumeNormalList.size() > 0) {
            throw new RuntimeException("消费不是作废状态,不允许操作");
        }
        List<Map<String, Object>> printData = print(operator, consumeList, (type == typeCancel) ? "(退单)" : "(删除消费)", null);
        return JsonUtil.objToStr(printData);
    }

    /**
     * 组装打印行
     *
     * @param list   : 最终集合
     * @param text   : 原始数据
     * @param canWrap : 是否换行
     * @param textNum : 限制每行字符数
     */
    private void assemblePrint(List<Map<String, Object>> list, int textNum, String fontStyle, Map<String, Integer> ruleInfo, String text, boolean canWrap) {
        // Without wrap the text is cut to textNum columns by subStr and the rest is lost; with
        // wrap it is split by GB2312 byte length into as many rows as needed, all sharing the
        // given style.
        if (!canWrap) {
            list.add(new HashMap<String, Object>() {{
                put("fontFamily", fontStyle);
                put("text", subStr(text, textNum));
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
            return;
        }
        List<String> listStr;
        try {
            // An UnsupportedEncodingException from substring is replaced by a generic
            // RuntimeException.
            listStr = substring(text, textNum);
        } catch (Exception e) {
            throw new RuntimeException("操作失败");
        }
        for (String textEnd : listStr) {
            list.add(new HashMap<String, Object>() {{
                put("fontFamily", fontStyle);
                put("text", textEnd);
                put("fontSize", ruleInfo.get("fontSize"));
                put("lineHeight", ruleInfo.get("height"));
            }});
        }
    }

    /**
     * 按GB2312字节长度将文本分行
     */
    private List<String> substring(String text, int length) throws UnsupportedEncodingException {
        // Null text gives no rows.
        if (text == null) {
            return new ArrayList<>();
        }
        String encode = "GB2312";
        char[] chars = text.toCharArray();
        List<String> rowList = new ArrayList<>();
        StringBuilder rowData = new StringBuilder();
        int currentLength = 0;
        // Each char costs its GB2312 byte length, 2 for a Chinese character and 1 for ASCII; a
        // char that would overflow the row starts the next one, and a char that fills it exactly
        // closes it, e.g. 中a中 with length 3 gives 中a then 中.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int lengthNow = String.valueOf(c).getBytes(encode).length;
            currentLength += lengthNow;
            if (currentLength > length) {
                rowList.add(rowData.toString());
                rowData.delete(0, rowData.length());
                currentLength = lengthNow;
                rowData.append(c);
            } else if (currentLength == length) {
                rowData.append(c);
                rowList.add(rowData.toString());
                rowData.delete(0, rowData.length());
                currentLength = 0;
            } else {
                rowData.append(c);
            }
            // On the last char the partial row is flushed; an empty input never enters the loop
            // and gives no rows.
            if (i == (chars.length - 1)) {
                if (currentLength < length) {
                    rowList.add(rowData.toString());
                }
            }
        }
        return rowList;
    }

    /**
     * 截取指定长度汉字字符串
     *
     * @param string : 原始字符串
     * @param len    : 截取长度
     */
    private String subStr(String string, int len) {
        // Keeps the longest prefix whose width, with chars above 255 counting two, is at most len,
        // e.g. subStr on 中文ab with 3 returns 中 because 中文 needs 4; unlike substring it measures by
        // char code, not by encoded bytes.
        int length = 0;
        for (int i = 0; i < string.length(); i++) {
            length = (string.charAt(i) > 255) ? length + 2 : length + 1;
            if (length > len) {
                return string.substring(0, i);
            }
        }
        return string;
    }

    /**
     * 打印配置
     */
    public Map<String, Object> printConfigByRule(int rule) {
        // Fills fontStyle, the title and info styles (16/30 and 9/13), textNum, a dash divider
        // textNum long, and column widths for the consume, buttery and frontService tables. Only
        // rule 1 gives 28 columns; every other value, including 0 or negatives, falls through to
        // 44.
        Map<String, Object> res = new HashMap<>();
        //通用字体
        res.put("fontStyle", "宋体");
        //标题
        res.put("title", new HashMap<String, Integer>(){{
            put("fontSize", 16);
            put("height", 30);
        }});
        //其他
        res.put("info", new HashMap<String, Integer>(){{
            put("fontSize", 9);
            put("height", 13);
        }});
        //每行28字符
        if (rule == 1) {
            int textNum = 28;
            // Consume columns sum to 26, two short of textNum; middleNum in the total lines uses
            // the same 26.
            Map<String, Integer> consumeConfig = new HashMap<String, Integer>() {{
                put("project", 6);
                put("employee", 4);
                put("type", 4);
                put("quantity", 4);
                put("total", 8);
            }};
            Map<String, Integer> frontServiceConfig = new HashMap<String, Integer>() {{
                put("project", 18);
                put("quantity", 4);
            }};
            Map<String, Integer> butteryConfig = new HashMap<String, Integer>() {{
                put("project", 18);
                put("quantity", 4);
            }};
            //分割线
            String divider = StringUtils.rightPad("", textNum, "-");

            res.put("textNum", textNum);
            res.put("divider", divider);
            res.put("consume", consumeConfig);
            res.put("buttery", butteryConfig);
            res.put("frontService", frontServiceConfig);
            return res;
        }
        //每行44字符
        int textNum = 44;
        // Consume columns sum to 40 here, matching middleNum in the total lines.
        Map<String, Integer> consumeConfig = new HashMap<String, Integer>() {{
            put("project", 20);
            put("employee", 4);
            put("type", 4);
            put("quantity", 4);
            put("total", 8);
        }};
        Map<String, Integer> frontServiceConfig = new HashMap<String, Integer>() {{
            put("project", 32);
            put("quantity", 4);
        }};
        Map<String, Integer> butteryConfig = new HashMap<String, Integer>() {{
            put("project", 32);
            put("quantity", 4);
        }};
        String divider = StringUtils.rightPad("", textNum, "-");
        res.put("textNum", textNum);
        res.put("divider", divider);
        res.put("consume", consumeConfig);
        res.put("buttery", butteryConfig);
        res.put("frontService", frontServiceConfig);
        return res;
    }

    /**
     * 手牌字体样式
     *
     * @return Map
     */
    public Map<String, Integer> shoesFontStyle(long userId, int defaultFontSize, int defaultHeight) {
        // Starts from the given defaults, which are returned when dictionary 5480 is zero or below
        // or equals the default size; a non-numeric value throws.
        Map<String, Integer> res = new HashMap<>();
        res.put("fontSize", defaultFontSize);
        res.put("height", defaultHeight);
        int setting = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5480L));
        if (setting <= 0) {
            return res;
        }
        if (setting == defaultFontSize) {
            return res;
        }
        res.put("fontSize", setting);
        //行高按字号比例缩放
        if ((defaultFontSize != 0) && (defaultHeight != 0)) {
            res.put("height", new BigDecimal(defaultHeight)
                    .divide(new BigDecimal(defaultFontSize), 6, RoundingMode.CEILING)
                    .multiply(new BigDecimal(setting))
                    .setScale(0, RoundingMode.CEILING)
                    .intValue());
        }
        return res;
    }

    /**
     * 收银后打印
     */
    public Map<String, Object> printAfterPayPadForNewPay(Operator operator, String orderId, String deviceTag) {
        // Validation and lookup errors from assembleDataForPrintAfterPayNew are thrown here,
        // before the try, so they reach the caller directly.
        Map<String, Object> data = assembleDataForPrintAfterPayNew(operator.getUserId(), orderId);
        HashMap<String, Object> infoData = new HashMap<>();
        infoData.put("data", JsonUtil.objToStr(data));
        infoData.put("employeeId", operator.getEmployeeId());
        infoData.put("deviceTag", deviceTag);
        String url = "/transfer/pay/print-order-for-pad";
        try {
            // On success the cloud reply's data map is returned as is; every failure path returns
            // print 1 with empty data and an error text.
            JsonResult jsonResult = billService.orderPayByCloud(url, infoData);
            if (jsonResult == null) {
                return new HashMap<String, Object>() {{
                    put("print", 1);
                    put("data", "");
                    put("error", "[new]打印失败:" + url);
                }};
            }
            if (!jsonResult.isSuccess()) {
                return new HashMap<String, Object>() {{
                    put("print", 1);
                    put("data", "");
                    put("error", jsonResult.getMessage());
                }};
            }
            return (Map<String, Object>) jsonResult.getData();
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<String, Object>() {{
                put("print", 1);
                put("data", "");
                put("error", e.getMessage());
            }};
        }
    }

    /**
     * 收银后打印
     *
     * @param operator : 参数
     * @param orderId  : 订单ID
     * @return : 打印信息
     */
    public Map<String, Object> printAfterPayForNewPay(Operator operator, String orderId) {
        // Orders not paid through the cloud path fall back to the local printAfterPay.
        boolean checkCloud = orderExecutionService.checkOrderCloudPayYes(operator.getUserId(), orderId);
        if (!checkCloud) {
            return printAfterPay(operator, orderId);
        }

        // Unlike printAfterPay, needPrint starts at 1 and no dictionary switch is checked.
        Map<String, Object> res = new HashMap<>();
        res.put("needPrint", 1);
        res.put("data", "");
        res.put("secondPrintArr", "");
        res.put("error", "");
        // Errors from assembling the data are thrown before the try and are not turned into an
        // error entry.
        Map<String, Object> data = assembleDataForPrintAfterPayNew(operator.getUserId(), orderId);
        HashMap<String, Object> infoData = new HashMap<>();
        infoData.put("data", JsonUtil.objToStr(data));
        infoData.put("employeeId", operator.getEmployeeId());
        String url = "/transfer/pay/print-order";
        try {
            JsonResult jsonResult = billService.orderPayByCloud(url, infoData);
            if (jsonResult == null) {
                res.put("error", "[new]打印失败: " + url);
                return res;
            }
            if (!jsonResult.isSuccess()) {
                res.put("error", jsonResult.getMessage());
                return res;
            }
            // On success the cloud reply replaces res entirely, so the keys are whatever the
            // endpoint returns.
            return (Map<String, Object>) jsonResult.getData();
        } catch (Exception e) {
            e.printStackTrace();
            res.put("error", e.getMessage());
            return res;
        }
    }

    /**
     * Collects the raw records of a paid order into one map for the cloud print endpoints: the
     * order, its consumes, works, bills, timed consume ids, free records, prepay consume ids and
     * last transfers with their target bills. The order must have status 10 and paymentStatus 20,
     * and every distinct consume id linked to it must load with status 10 and pay 20, otherwise a
     * RuntimeException stops the print.
     */
    private Map<String, Object> assembleDataForPrintAfterPayNew(long userId, String orderId) {
        if (!org.springframework.util.StringUtils.hasText(orderId)) {
            throw new ValidationException("订单ID不允许为空");
        }
        Order order = orderMapper.findOneById(userId, orderId);
        if (order == null) {
            throw new DataNotExistException("订单不存在");
        }
        if (order.getStatus() != 10) {
            throw new RuntimeException("该订单不是正常状态,不允许操作");
        }
        if (order.getPaymentStatus() != 20) {
            throw new RuntimeException("该订单不是已支付状态,不允许操作");
        }
        Map<String, Object> infoData = new HashMap<>();
        infoData.put("order", order);
        //查询订单消费单关联
        List<OrderConsume> orderConsumeList = orderConsumeMapper.findListByOrderId(userId, orderId);
        List<String> consumeIds = orderConsumeList.stream().map(OrderConsume::getConsumeId).distinct().collect(Collectors.toList());
        if (consumeIds.size() == 0) {
            throw new RuntimeException("该订单下没有关联的消费数据,不允许操作");
        }
        //实际消费单
        List<Consume> consumeList = consumeMapper.findListByIdsAndStatusAndPay(userId, 10, 20, consumeIds);
        if (consumeList.size() != consumeIds.size()) {
            throw new RuntimeException("获取消费单数据失败");
        }
        infoData.put("consumeList", consumeList);
        //消费单对应这些技师工作
        List<Work> workList = workMapper.findNormalListByConsumeIds(userId, consumeIds);
        infoData.put("allWorkList", workList);
        //账单
        List<Bill> billList = billMapper.findListByIds(userId, orderBillMapper.findBillIdsByOrderId(userId, orderId));
        infoData.put("billList", billList);
        //自动消费
        List<String> timingConsumeIds = autoConsumeMapper.findConsumeIdsByConsumeIds(userId, 10, consumeIds);
        infoData.put("timingConsumeIds", timingConsumeIds);
        //免单
        List<OrderFreeConsume> orderFreeConsumeList = orderFreeConsumeMapper.findListByOrderId(userId, orderId);
        infoData.put("orderFreeConsumeList", orderFreeConsumeList);
        //预结账
        List<String> prepayConsumeIds = orderConsumeList.stream().filter(item -> item.getIsPrepay() == 10).map(OrderConsume::getConsumeId).collect(Collectors.toList());
        infoData.put("prePayConsumeIds", prepayConsumeIds);

        List<Map<String, Object>> billTransferMapList = new ArrayList<>();
        List<BillTransfer> billTransferList = billTransferMapper.findLastListByConsumeIds(userId, consumeIds);
        if (billTransferList.size() > 0) {
            List<String> transferBillIds = billTransferList.stream().map(BillTransfer::getTransferBillId).distinct().collect(Collectors.toList());
            Map<String, Bill> transferBillMap = billMapper.findListByIds(userId, transferBillIds).stream().collect(Collectors.toMap(Bill::getId, Function.identity()));
            for (BillTransfer billTransfer : billTransferList) {
                // Each transfer becomes a generic map through a JSON round trip and then gains a
                // billTransfer entry holding its whole target Bill; a missing target bill fails
                // the call.
                Map<String, Object> billTransferMap = (Map<String, Object>) JsonUtil.strToObj(JsonUtil.objToStr(billTransfer), Map.class);
                if (!transferBillMap.containsKey(billTransfer.getTransferBillId())) {
                    throw new RuntimeException("转移的账单不存在");
                }
                billTransferMap.put("billTransfer", transferBillMap.get(billTransfer.getTransferBillId()));
                billTransferMapList.add(billTransferMap);
            }
        }
        infoData.put("billTransferList", billTransferMapList);
        return infoData;
    }

}
