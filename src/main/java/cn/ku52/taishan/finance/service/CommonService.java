/*
 * Shared helper service for the finance module. It wraps remote lookups on BasicClient, makes one
 * generic HTTP GET through RestTemplate, works out business-day and finance-day boundaries from
 * per-user dictionary values, and validates quantity and price strings. The lookup methods mostly
 * follow one sequence. They drop ids that are not above zero and collapse duplicates, set the
 * AuthContext user id to the caller's user and the employee id to "0", call BasicClient and clear
 * both values. An unsuccessful JsonResult becomes a RuntimeException, and a result count that
 * differs from the request raises the caller's message. The batch helpers split id lists into
 * chunks of 100, and the time helpers all build on dictionaryFindByTypeId plus
 * getStartDateWithZero.
 */
package cn.ku52.taishan.finance.service;

import cn.hutool.core.collection.ListUtil;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.DictionaryDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.PayTypeDto;
import cn.ku52.taishan.basic.dto.ProjectBasicPriceRequest;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.ProjectPriceDto;
import cn.ku52.taishan.basic.dto.ProjectPriceRequest;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.UserInfoInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.GuidUtil;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.CommonMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Fields hold only injected collaborators; per-call state lives in AuthContext, which each remote
 * call below sets just before and clears just after the BasicClient call.
 */
@Service
public class CommonService {

    /**
     * Used only by projectPrice, to read the bill whose creation time goes into the price request.
     */
    @Resource
    BillMapper billMapper;

    /**
     * Supplies the sequence value that getUniqueId combines with a type id.
     */
    @Resource
    CommonMapper commonMapper;

    /**
     * Remote client for the basic module; every call in this class is bracketed by AuthContext set
     * and remove calls.
     */
    @Autowired
    BasicClient basicClient;

    /**
     * Used only by doGet.
     */
    @Autowired
    RestTemplate restTemplate;

    /**
     * Rewrites the parameter map before doGet builds its query string.
     */
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * Base URL for doGet; the path and query string are appended to it with no separator added.
     */
    @Value("${transfer.url}")
    String prefixHttpUrl;

    /**
     * 正序比较大小
     *
     * @param n1
     * @param n2
     * @return
     */
    public int sort(int n1, int n2, int sort) {
        // Comparator-style result scaled by the sort argument: with sort = 1, sort(5, 3, 1) gives
        // 1 (ascending); with sort = -1 the same call gives -1, so 5 sorts before 3.
        if (n1 > n2) {
            return sort;
        } else if (n1 == n2) {
            return 0;
        } else {
            return -sort;
        }
    }

    /**
     * @param str
     * @return
     */
    public int parseNumber(String str) {
        // Any input Integer.parseInt rejects, including null, empty or "1.5", yields 0, so callers
        // cannot tell a bad string from a real "0".
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     *
     * httpUrl携带参数
     * @param httpUrl
     * @return
     */
    public Map<String, Object> doGet(String httpUrl, Map<String, Object> params) {
        // The loop below iterates the map returned here, so any keys the transfer service adds or
        // drops end up in the query string.
        params = transferCommonService.getAndHandleParams(params);
        JsonResult result;
        StringBuilder httpUrlBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The first entry opens the query with "?" and later ones use "&"; for a map of a=1
            // and b=2 this builds "?a=1&b=2" in map iteration order, and an empty map adds
            // nothing.
            if (httpUrlBuilder.length() == 0) {
                httpUrlBuilder.append("?").append(entry.getKey()).append("=").append(entry.getValue());
            } else {
                httpUrlBuilder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        // Transport and conversion failures are printed and rethrown as a RuntimeException
        // carrying only the original message.
        try {
            result = restTemplate.getForObject(prefixHttpUrl + httpUrl + httpUrlBuilder, JsonResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        // A null body and a result flagged unsuccessful both abort; the second also carries the
        // remote message.
        if (null == result) {
            throw new RuntimeException("接口错误: " + httpUrl);
        } else if (!result.isSuccess()) {
            throw new RuntimeException("接口错误: " + httpUrl + " 错误信息: " + result.getMessage());
        }
        // The data is written to JSON and read back as a HashMap, so callers get plain maps
        // whatever type JsonResult deserialized it into.
        return JsonUtil.strToObj(JsonUtil.objToStr(result.getData()), HashMap.class);
    }

    /**
     * 计算服务开始时间（秒）
     *
     * @param userId
     * @param serviceBegin
     * @return
     */
    public long calculationServiceBegin(long userId, long serviceBegin) {
        // The dictionary value for type 2610 is read as whole minutes and turned into seconds; for
        // "15" this gives 900 and returns serviceBegin + 900. Zero or a negative value leaves
        // serviceBegin unchanged, and a non-integer value throws NumberFormatException.
        String dictionary = dictionaryFindByTypeId(userId, 2610L);
        // 获取时间
        long time = Integer.parseInt(dictionary) * 60L;
        if (time > 0) {
            return time + serviceBegin;
        }
        return serviceBegin;
    }

    /**
     * 获取营业日期
     *
     * @param userId
     * @return
     */
    public String getBusinessDate(long userId) {
        // Midnight of today is found by formatting now as a date and parsing it back with
        // 00:00:00, both in the JVM default time zone; it stays 0 only if that parse fails.
        long zero = 0;
        long now = Instant.now().getEpochSecond();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String nowDateStr = sdf1.format(new Date(now * 1000));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            zero = sdf2.parse(nowDateStr + " 00:00:00").getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 营业开始时间
        long openTime;
        // The dictionary value for type 2240 is seconds after midnight. Any failure, including a
        // remote error from dictionaryFindByTypeId or a non-numeric value, is replaced by this
        // fixed message.
        try {
            openTime = Long.parseLong(dictionaryFindByTypeId(userId, 2240L));
        } catch (Exception e) {
            throw new RuntimeException("营业开始时间不合法");
        }
        // 当前营业开始时间
        long tempOpenTime = zero + openTime;

        // 返回日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long tempTime = now;
        // Before today's opening moment the business day is still the previous one, so the time
        // moves to zero - 1, one second before midnight. With 21600 (06:00), 03:00 on day D gives
        // D-1 and 07:00 gives D.
        if (now < tempOpenTime) {
            tempTime = zero - 1;
        }
        // Seconds become milliseconds here because Date takes milliseconds.
        tempTime *= 1000;
        return sdf.format(new Date(tempTime));
    }

    /**
     * 获取财务日期
     *
     * @param userId
     * @return
     */
    public String getFinanceDate(long userId) {
        // Same steps as getBusinessDate, but driven by the dictionary value for type 3780, so the
        // finance day can roll over at a different hour than the business day.
        long zero = 0;
        long now = Instant.now().getEpochSecond();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String nowDateStr = sdf1.format(new Date(now * 1000));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            zero = sdf2.parse(nowDateStr + " 00:00:00").getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 财务开始时间
        long openTime;
        // Any failure reading or parsing the finance opening offset is reported with this fixed
        // message, hiding the underlying remote or parse error.
        try {
            openTime = Long.parseLong(dictionaryFindByTypeId(userId, 3780L));
        } catch (Exception e) {
            throw new RuntimeException("财务开始时间不合法");
        }
        // 当前财务开始时间
        long tempOpenTime = zero + openTime;
        // 财务日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long tempTime = now;
        // Before today's finance opening moment the finance date is still the previous calendar
        // day, reached through the last second before midnight.
        if (now < tempOpenTime) {
            tempTime = zero - 1;
        }
        tempTime *= 1000;
        return sdf.format(new Date(tempTime));
    }


    /**
     * 获取营业日开始时间戳（秒）
     *
     * @param userId
     * @return
     */
    public long getStartDateWithZero(long userId) {
        // Midnight, in epoch seconds, of the business date from getBusinessDate. All four start
        // and end methods below use this as their anchor, including the finance ones.
        String businessDate = getBusinessDate(userId);

        return zeroTimeForDate(businessDate);
    }

    /**
     * 获取日期零点时间戳（秒）
     *
     * @param dateStr
     * @return
     */
    public long zeroTimeForDate(String dateStr) {
        // Expects a yyyy-MM-dd string and returns that day's midnight in epoch seconds in the
        // default zone; a parse failure is rethrown as a RuntimeException holding only the
        // message.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(dateStr + " 00:00:00");
            return date.getTime() / 1000;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     *
     * @param pattern
     * @param dateStr
     * @return
     */
    public Date dateStrToDate(String pattern, String dateStr) {
        // A new formatter is built on every call; parse failures are rethrown as a
        // RuntimeException holding only the message.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            return format.parse(dateStr);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 转换时间戳（秒）
     *
     * @param format
     * @param dateStr
     * @return
     */
    public long dateToLong(String format, String dateStr) {
        // Unlike zeroTimeForDate, a bad pattern or date string is only printed and the method
        // returns 0, which callers cannot tell apart from the epoch itself.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            return sdf.parse(dateStr).getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 格式化时间戳
     *
     * @param pattern
     * @param time
     * @return
     */
    public String longToDateStr(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        long longTimeStamp;
        //时间戳长度为13(毫秒)
        int millisecondLength = 13;
        // The unit is chosen by digit count alone: exactly 13 digits counts as milliseconds,
        // anything else as seconds. For example, 1000000000 (10 digits) is multiplied by 1000,
        // while 1000000000000 (13 digits) is used as is.
        if ((time + "").length() == millisecondLength) {
            longTimeStamp = time;
        } else {
            longTimeStamp = time * 1000;
        }
        Date date = new Date(longTimeStamp);
        return format.format(date);
    }

    /**
     * 获取开始时间
     *
     * @param userId
     * @return
     */
    public long getStartDate(long userId) {
        // Business-day midnight plus the opening offset from type 2240; with midnight M and an
        // offset of 36000 the result is M + 36000, 10:00 that day.
        long time = getStartDateWithZero(userId);
        int openTime = Integer.parseInt(dictionaryFindByTypeId(userId, 2240L));

        return time + openTime;
    }

    /**
     * 获取结束时间
     *
     * @param userId
     * @return
     */
    public long getEndDate(long userId) {
        // The closing offset comes from type 2250 and the opening offset from type 2240, both in
        // seconds after midnight; each throws NumberFormatException if the value is not an
        // integer.
        long time = getStartDateWithZero(userId);
        int closeTime = Integer.parseInt(dictionaryFindByTypeId(userId, 2250L));
        int openTime = Integer.parseInt(dictionaryFindByTypeId(userId, 2240L));

        // A closing time at or before the opening time lies on the next calendar day. With opening
        // 36000 and closing 7200, closing becomes 93600 and the end is 02:00 the next day; equal
        // values give a full 24-hour window.
        if (closeTime <= openTime) {
            closeTime += 86400;
        }

        return time + closeTime;
    }

    /**
     * 获取财务开始时间
     *
     * @param userId
     * @return
     */
    public long getFinanceStartDate(long userId) {
        // Adds the finance opening offset (type 3780) to the midnight returned by
        // getStartDateWithZero, which is the midnight of the business date.
        long time = getStartDateWithZero(userId);
        int openTime = Integer.parseInt(dictionaryFindByTypeId(userId, 3780L));

        return time + openTime;
    }

    /**
     * 获取财务结束时间
     *
     * @param userId
     * @return
     */
    public long getFinanceEndDate(long userId) {
        // Finance closing (type 3790) and opening (type 3780) offsets in seconds; the same
        // next-day rollover as getEndDate applies below.
        long time = getStartDateWithZero(userId);
        int closeTime = Integer.parseInt(dictionaryFindByTypeId(userId, 3790L));
        int openTime = Integer.parseInt(dictionaryFindByTypeId(userId, 3780L));
        // With opening 21600 and closing 21600 the closing becomes 108000, so the finance window
        // covers exactly one day.
        if (closeTime <= openTime) {
            closeTime += 86400;
        }

        return time + closeTime;
    }

    /**
     * 校验字符串数量
     *
     * @param quantity  字符串
     * @param message   错误提示
     * @param canZero   true-可以为0   false-不可以为0
     */
    public void checkStringQuantity(String quantity, String message, boolean canZero) {
        // 校验是否为数字
        try {
            // Only checks that the string is numeric; a null or non-numeric string is caught and
            // reported as a ValidationException with the caller's message.
            Float.parseFloat(quantity);
        } catch (Exception e) {
            throw new ValidationException(message);
        }

        // 判断是否不能为0
        if (canZero) {
            // When zero is allowed only negatives are rejected; otherwise zero is rejected too, so
            // "0" passes with canZero true and fails with canZero false.
            if (Float.parseFloat(quantity) < 0) {
                throw new ValidationException(message);
            }
        } else {
            if (Float.parseFloat(quantity) <= 0) {
                throw new ValidationException(message);
            }
        }
        // 判断非0.5倍数
        BigDecimal[] quantityRes = new BigDecimal(quantity).divideAndRemainder(new BigDecimal("0.5"));
        // The remainder after dividing by 0.5 must be zero, so only whole or half quantities pass:
        // "1.5" leaves 0 and passes, "1.2" leaves 0.2 and fails. compareTo ignores scale, so
        // "2.00" passes as well.
        if (quantityRes[1].compareTo(new BigDecimal("0")) != 0) {
            throw new ValidationException(message);
        }
    }

    /**
     * 获取uuid
     *
     * @param type 类型id
     * @return
     */
    public String getUniqueId(long type) {
        // The type id and the value from commonMapper.getUuid are combined by GuidUtil.makeGuid,
        // so each id costs one mapper call.
        return GuidUtil.makeGuid(type, commonMapper.getUuid());
    }

    /**
     * 校验价格
     *
     * @param price
     * @param message
     */
    public void verifyPrice(String price, String message) {
        // Accepts non-negative amounts with no leading zero and at most two decimals. "0", "12",
        // "12.5" and "0.05" pass; "012", "-1", "1.234" and ".5" fail. Because zero fraction digits
        // are allowed, "12." also passes.
        Pattern pattern= Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
        Matcher match = pattern.matcher(price);
        if (!match.matches()) {
            // 价格格式不合法
            throw new ValidationException(message);
        }
    }

    /**
     * 项目定价
     *
     * @param consume
     * @param checkConfig
     */
    public void projectPrice (Consume consume, boolean checkConfig) {
        // The request carries the consume's user, project, clock type, star level and service
        // type, plus the caller's checkConfig flag.
        ProjectPriceRequest projectPriceRequest = ProjectPriceRequest.builder().userId(consume.getUserId()).projectId(consume.getProjectId()).clockType(consume.getClockType()).starLevel(consume.getStarLevel()).serviceType(consume.getServiceType()).checkConfig(checkConfig).build();
        // When the bill exists its creation time is added to the request; otherwise that field is
        // left unset.
        Bill bill =billMapper.findServiceById(consume.getUserId(), consume.getBillId());
        if (bill != null) {
            projectPriceRequest.setBillCreatedAt(bill.getCreatedAt());
        }

        // The remote call runs with the consume's user id and employee id "0" in AuthContext, and
        // both are cleared right after it returns.
        AuthContext.setUserId(String.valueOf(consume.getUserId()));
        AuthContext.setEmployeeId("0");
        JsonResult<ProjectPriceDto> priceRes = basicClient.projectPrice(projectPriceRequest);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!priceRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + priceRes.getMessage());
        }
        // The consume is updated in place with the quoted price and the id of the price plan that
        // produced it; a successful response is expected to carry data.
        consume.setPrice(priceRes.getData().getPrice());
        consume.setPricePlanId(priceRes.getData().getId());
    }

    /**
     * 项目基础定价
     *
     * @param consume
     */
    public void projectBasicPrice(Consume consume) {
        // Same project attributes as projectPrice, but without bill time or checkConfig, and only
        // the base price is written back.
        ProjectBasicPriceRequest projectBasicPriceRequest =
                ProjectBasicPriceRequest.builder()
                        .userId(consume.getUserId())
                        .projectId(consume.getProjectId())
                        .clockType(consume.getClockType())
                        .starLevel(consume.getStarLevel())
                        .serviceType(consume.getServiceType())
                        .build();

        AuthContext.setUserId(String.valueOf(consume.getUserId()));
        AuthContext.setEmployeeId("0");
        JsonResult<ProjectPriceDto> basicPriceRes = basicClient.projectBasicPrice(projectBasicPriceRequest);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if(!basicPriceRes.isSuccess()){
            throw new RuntimeException("basic模块接口错误: " + basicPriceRes.getMessage());
        }
        // Only basePrice is changed; price and pricePlanId on the consume stay as they were.
        consume.setBasePrice(basicPriceRes.getData().getPrice());
    }

    /**
     * 根据用户id查询用户信息
     *
     * @param userId
     * @param message
     * @return
     */
    public UserInfoInnerDto userInfoFindOneByUserId(long userId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Looks up one user through the list endpoint, wrapping the id in an anonymous ArrayList.
        JsonResult<List<UserInfoInnerDto>> jsonResult = basicClient.userInfoFindListByUserIds(new ArrayList<Long>(){{add(userId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // Zero results or more than one both count as not found and raise a ValidationException
        // with the caller's message.
        if (jsonResult.getData().size() != 1) {
            throw new ValidationException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 去重
     *
     * @param keyExtractor
     * @param <T>
     * @return
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        // A stateful filter: the first element seen for each key passes and later ones with the
        // same key are dropped. The ConcurrentHashMap makes it usable in parallel streams, but it
        // also rejects null keys. Each call gives a fresh map, so one predicate must not be reused
        // across streams.
        Map<Object,Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * 根据项目id查询项目信息 - 正常
     *
     * @param userId
     * @param projectIds
     * @param message
     * @return
     */
    public List<ProjectDto> findNormalProjectDtoListByIds(long userId, Collection<Long> projectIds, String message) {
        // Null or empty input returns an empty list without any remote call.
        if (projectIds == null || projectIds.size() == 0) {
            return new ArrayList<>();
        }

        // Ids at or below zero are dropped and duplicates collapsed, so [3, 3, 0, 5] becomes [3,
        // 5] and exactly two projects are expected back.
        List<Long> projectIdList = projectIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());

        if (projectIdList.size() == 0) {
            return new ArrayList<>();
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // A single unchunked call to the normal-project endpoint, unlike the map variant, which
        // goes through batchAcquisitionProject.
        JsonResult<List<ProjectDto>> projectRes = basicClient.projectFindNormalListByIdsAndUserId(userId, projectIdList);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!projectRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectRes.getMessage());
        }
        // Any requested id missing from the normal list, for whatever reason, fails the whole
        // lookup with a ValidationException.
        if (projectRes.getData().size() != projectIdList.size()) {
            throw new ValidationException(message);
        }
        return projectRes.getData();
    }

    /**
     * 根据项目id查询项目信息 - 正常
     *
     * @param userId
     * @param projectIds
     * @param message
     * @return
     */
    public Map<Long, ProjectDto> findNormalProjectDtoMapByIds(long userId, Collection<Long> projectIds, String message) {
        if (projectIds == null || projectIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> projectIdList = projectIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (projectIdList.size() == 0) {
            return new HashMap<>();
        }

        // Batched through the normal-project endpoint (canNormal true) in chunks of 100.
        List<ProjectDto> list = batchAcquisitionProject(userId, projectIdList, true);
        if (list.size() != projectIdList.size()) {
            throw new ValidationException(message);
        }
        // Keyed by project id; the size check above means every requested id has exactly one
        // entry.
        return list.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
    }

    /**
     * 根据项目id查询项目信息
     *
     * @param userId
     * @param projectIds
     * @param message
     * @return
     */
    public Map<Long, ProjectDto> findProjectDtoMapByIds(long userId, Collection<Long> projectIds, String message) {
        if (projectIds == null || projectIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> projectIdList = projectIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (projectIdList.size() == 0) {
            return new HashMap<>();
        }

        // canNormal false uses projectFindListByIds, which has no normal-only restriction in its
        // name, unlike the method above.
        List<ProjectDto> projectDtoList = batchAcquisitionProject(userId, projectIdList, false);
        if (projectDtoList.size() != projectIdList.size()) {
            throw new ValidationException(message);
        }
        return projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
    }

    /**
     * 根据项目id查询项目信息
     *
     * @param userId
     * @param projectIds
     * @param message
     * @return
     */
    public List<ProjectDto> findProjectDtoListByIds(long userId, Collection<Long> projectIds, String message) {
        if (projectIds == null || projectIds.size() == 0) {
            return new ArrayList<>();
        }

        List<Long> projectIdList = projectIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (projectIdList.size() == 0) {
            return new ArrayList<>();
        }

        // Same steps as findProjectDtoMapByIds, but returns the list in the order the remote calls
        // returned it.
        List<ProjectDto> projectDtoList = batchAcquisitionProject(userId, projectIdList, false);
        if (projectDtoList.size() != projectIdList.size()) {
            throw new ValidationException(message);
        }
        return projectDtoList;
    }

    /**
     * 金额处理
     *
     * @param money
     * @param newScale
     * @return
     */
    public String moneySetDecimal(String money, int newScale) {
        // Truncates toward zero rather than rounding: ("12.349", 2) gives "12.34", ("-1.239", 2)
        // gives "-1.23", and ("5", 2) pads to "5.00". A non-numeric string throws
        // NumberFormatException.
        return new BigDecimal(money).setScale(newScale, RoundingMode.DOWN).toString();
    }

    /**
     *
     * @param userId
     * @return
     */
    public String dictionaryFindByTypeId(long userId,long typeId) {
        // Returns the raw dictionary string for the type id unparsed; every time helper above
        // parses it as an integer count of seconds or minutes.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<String> jsonResult = basicClient.dictionaryFindByTypeIdAndUserId(userId, typeId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        return jsonResult.getData();
    }

    /**
     * 根据项目id查询项目信息 - 正常
     *
     * @param userId
     * @param projectId
     * @param message
     * @return
     */
    public ProjectDto findNormalProjectDtoById(long userId, long projectId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Takes the id as given, with no filter on zero or negative values, and raises a plain
        // RuntimeException instead of a ValidationException when the count is not one.
        JsonResult<List<ProjectDto>> jsonResult = basicClient.projectFindNormalListByIdsAndUserId(userId, new ArrayList<Long>(){{add(projectId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 根据项目id查询项目信息
     *
     * @param userId
     * @param projectId
     * @param message
     * @return
     */
    public ProjectDto findProjectDtoById(long userId, long projectId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Same as findNormalProjectDtoById, but through projectFindListByIds.
        JsonResult<List<ProjectDto>> jsonResult = basicClient.projectFindListByIds(userId, new ArrayList<Long>(){{add(projectId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 批处理
     * @param list
     * @param pageSize
     * @return
     */
    public List<List<String>> paginationForString(List<String> list, int pageSize) {
        List<List<String>> listRes = new ArrayList<>();
        int sourceListSize = list.size();
        // Page count is the ceiling of size / pageSize: 7 items with pageSize 3 gives 3 pages,
        // [0..2], [3..5] and [6]. An empty list gives no pages, and pageSize 0 throws
        // ArithmeticException.
        int subCount = (sourceListSize%pageSize==0)?(sourceListSize/pageSize):(sourceListSize/pageSize+1);
        for (int i = 0; i < subCount; i++) {
            // Each page re-streams the source from the start and skips i * pageSize elements; long
            // arithmetic keeps the offset from overflowing int.
            listRes.add(list.stream().skip((long) i * pageSize).limit(pageSize).collect(Collectors.toList()));
        }
        return listRes;
    }

    /**
     * 转long
     *
     * @param object
     * @return
     */
    public long objectToLong(Object object) {
        // Goes through toString, so Integer, Long and numeric strings all convert, while null
        // throws NullPointerException and a non-integer text throws NumberFormatException.
        return Long.parseLong(object.toString());
    }

    /**
     * 根据员工id查询员工
     *
     * @param userId
     * @param employeeId
     * @param message
     * @return
     */
    public EmployeeInnerDto findEmployeeDtoById(long userId, long employeeId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Resolves one employee through the list endpoint; a count other than one raises a
        // ValidationException with the caller's message.
        JsonResult<List<EmployeeInnerDto>> jsonResult = basicClient.employeeFindListByIds(userId, new ArrayList<Long>(){{add(employeeId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new ValidationException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 根据员工id查询员工信息
     *
     * @param userId
     * @param employeeId
     * @param message
     * @return
     */
    public EmployeeInfoDto findEmployeeInfoDtoById(long userId, long employeeId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Same as findEmployeeDtoById, but returns the info DTO from the info endpoint.
        JsonResult<List<EmployeeInfoDto>> jsonResult = basicClient.employeeInfoFindListByEmployeeIdsAndUserId(userId, new ArrayList<Long>(){{add(employeeId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new ValidationException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 根据工号查询员工信息
     *
     * @param userId
     * @param code
     * @param message
     * @return
     */
    public EmployeeInfoDto findEmployeeInfoDtoByCode(long userId, String code, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // The remote call returns a single object, so "not found" shows up as null data instead of
        // a list size.
        JsonResult<EmployeeInfoDto> jsonResult = basicClient.employeeInfoFindOneByCode(userId, code);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (null == jsonResult.getData()) {
            throw new ValidationException(message);
        }
        return jsonResult.getData();
    }

    /**
     * 根据手牌ID查询手牌
     *
     * @param userId
     * @param handId
     * @param message
     * @return
     */
    public HandNumberDto findHandNumberDtoByHandId(long userId, long handId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Single-hand lookup; unlike batchAcquisitionHandNumber, the returned number is not
        // zero-padded here.
        JsonResult<List<HandNumberDto>> handNumberDtoJsonResult = basicClient.handNumberFindListByIdsAndUserId(userId, new ArrayList<Long>(){{add(handId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!handNumberDtoJsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + handNumberDtoJsonResult.getMessage());
        }
        if (handNumberDtoJsonResult.getData().size() != 1) {
            throw new RuntimeException(message);
        }
        return handNumberDtoJsonResult.getData().get(0);
    }

    /**
     * 根据编号
     *
     * @param userId
     * @param number
     * @param message
     * @return
     */
    public HandNumberDto findHandNumberDtoByNumber(long userId, String number, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Looks up by hand number string; null data means no match and raises the caller's
        // message.
        JsonResult<HandNumberDto> handNumberDtoJsonResult = basicClient.handNumberFindOneByNumber(userId, number);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!handNumberDtoJsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + handNumberDtoJsonResult.getMessage());
        }
        if (handNumberDtoJsonResult.getData() == null) {
            throw new RuntimeException(message);
        }
        return handNumberDtoJsonResult.getData();
    }

    /**
     * 根据编码查询手牌
     *
     * @param userId
     * @param code
     * @param employeeCode
     * @param message
     * @return
     */
    public HandNumberDto findHandNumberDtoByCode(long userId, String code, String employeeCode, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Both the hand code and the employee code go to the remote lookup; a null result raises
        // the caller's message.
        JsonResult<HandNumberDto> handNumberDtoJsonResult = basicClient.handNumberFindOneByCode(userId, code, employeeCode);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!handNumberDtoJsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + handNumberDtoJsonResult.getMessage());
        }
        if (handNumberDtoJsonResult.getData() == null) {
            throw new RuntimeException(message);
        }
        return handNumberDtoJsonResult.getData();
    }

    /**
     * 正序比较大小
     *
     * @param x1
     * @param x2
     * @return
     */
    public int sortString(String x1, String x2, int sort) {
        // Like sort, but parses both strings as long first, so "10" orders after "9" with sort = 1
        // where a string comparison would put it first. Non-numeric input throws
        // NumberFormatException.
        long n1 = Long.parseLong(x1);
        long n2 = Long.parseLong(x2);
        if (n1 > n2) {
            return sort;
        } else if (n1 == n2) {
            return 0;
        } else {
            return -sort;
        }
    }

    /**
     * 批量查询手牌
     *
     * @param userId
     * @param list
     * @return
     */
    private List<HandNumberDto> batchAcquisitionHandNumber(long userId, List<Long> list) {
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // Chunks of 100 ids, so 250 ids make three calls of 100, 100 and 50. AuthContext is set
        // and cleared around each chunk separately.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<HandNumberDto> resList = new ArrayList<>();
        for (List<Long> ids : idList) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<List<HandNumberDto>> jsonResult = basicClient.handNumberFindListByIdsAndUserId(userId, ids);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
            }
            resList.addAll(jsonResult.getData());
        }
        // Each hand number is left-padded with zeros to three characters in place, so "7" becomes
        // "007" and "1234" stays as is.
        return resList.stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());
    }

    /**
     * 根据手牌id查询手牌
     *
     * @param userId
     * @param handIds
     * @param message
     * @return
     */
    public List<HandNumberDto> findHandNumberDtoListByHandIds(long userId, Collection<Long> handIds, String message) {
        if (handIds == null || handIds.size() == 0) {
            return new ArrayList<>();
        }

        List<Long> handIdList = handIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (handIdList.size() == 0) {
            return new ArrayList<>();
        }

        // Any hand id that comes back missing makes the sizes differ and raises the caller's
        // message.
        List<HandNumberDto> list = batchAcquisitionHandNumber(userId, handIdList);
        if (list.size() != handIdList.size()) {
            throw new RuntimeException(message);
        }
        return list;
    }

    /**
     * 根据手牌id查询房间
     *
     * @param userId
     * @param handIds
     * @param message
     * @return
     */
    public List<RoomInnerDto> roomFindNormalListByHandIds(long userId, Collection<Long> handIds, String message) {
        if (handIds == null || handIds.size() == 0) {
            return new ArrayList<>();
        }

        List<Long> handIdList = handIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (handIdList.size() == 0) {
            return new ArrayList<>();
        }
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // One unchunked call that must return exactly one room per distinct positive hand id.
        JsonResult<List<RoomInnerDto>> jsonResult = basicClient.roomFindNormalListByHandIds(userId, handIdList);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != handIdList.size()) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData();
    }

    /**
     * 根据手牌id查询房间
     *
     * @param userId
     * @param handId
     * @param message
     * @return
     */
    public RoomInnerDto findRoomDtoByHandId(long userId, long handId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<RoomInnerDto>> jsonResult = basicClient.roomFindListByHandIds(userId, new ArrayList<Long>(){{add(handId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // Rooms with status 90 are dropped before the count check, so exactly one room with
        // another status must remain for the hand.
        List<RoomInnerDto> list = jsonResult.getData().stream().filter(item -> item.getStatus() != 90).collect(Collectors.toList());
        if (list.size() != 1) {
            throw new RuntimeException(message);
        }
        return list.get(0);
    }

    /**
     * 根据id集合获取字典
     *
     * @param list
     * @return
     */
    private Map<Long, String> batchAcquisitionDictionary(long userId, List<Long> list) {
        if (list == null || list.size() == 0) {
            return new HashMap<>();
        }
        // Results of each 100-id chunk are merged into one map keyed by dictionary id.
        List<List<Long>> idList = ListUtil.split(list, 100);
        Map<Long, String> resMap = new HashMap<>();
        for (List<Long> ids : idList) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<Map<Long, String>> jsonResult = basicClient.dictionaryFindValuesByIds(userId, ids);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
            }
            resMap.putAll(jsonResult.getData());
        }
        return resMap;
    }

    /**
     * 根据id集合获取字典
     *
     * @param ids
     * @return
     */
    public Map<Long, String> dictionaryFindValuesByIds(long userId, List<Long> ids, String message) {
        if (ids == null || ids.size() == 0) {
            return new HashMap<>();
        }

        // Ids are filtered and deduplicated before the call, so the size check compares distinct
        // positive ids with returned keys.
        List<Long> list = ids.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (list.size() == 0) {
            return new HashMap<>();
        }

        Map<Long, String> resMap = batchAcquisitionDictionary(userId, list);
        // Any id without a value makes the map smaller than the request and raises the caller's
        // message.
        if (resMap.size() != list.size()) {
            throw new RuntimeException(message);
        }
        return resMap;
    }

    /**
     * 根据id获取字典值
     *
     * @param userId
     * @param id
     * @param message
     * @return
     */
    public String dictionaryFindValueById(long userId, long id, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Single-id version through the same map endpoint; the value is read back by that id.
        JsonResult<Map<Long, String>> jsonResult = basicClient.dictionaryFindValuesByIds(userId, new ArrayList<Long>() {{add(id);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData().get(id);
    }

    /**
     * 根据id获取字典对象
     *
     * @param userId
     * @param id
     * @param message
     * @return
     */
    public DictionaryDto dictionaryFindOneById(long userId, long id, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Returns the whole dictionary DTO instead of just its value; null data raises the
        // caller's message.
        JsonResult<DictionaryDto> jsonResult = basicClient.dictionaryFindById(userId, id);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData() == null) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData();
    }

    /**
     * 根据账单集合获取手牌编号
     *
     * @param userId
     * @param billList
     * @return
     */
    public Map<String, String> getHandNumberMapByBillList(long userId, List<Bill> billList) {
        if (billList == null || billList.size() == 0) {
            return new HashMap<>();
        }
        // Hand ids of all bills are resolved in one batched lookup, and an unknown positive hand
        // id fails there with the fixed message. Bills whose hand id is zero or below are filtered
        // out before the lookup and so get an empty string below.
        Map<Long, HandNumberDto> handNumberDtoMap = findHandNumberDtoMapByHandIds(userId, billList.stream().map(Bill::getHandId).collect(Collectors.toList()), "获取手牌数据失败");
        // Keyed by bill id, so two bills with the same id make toMap throw IllegalStateException.
        return billList.stream().collect(Collectors.toMap(Bill :: getId, item ->{
            if (handNumberDtoMap.containsKey(item.getHandId())) {
                // Pads again to three characters; numbers from the batch helper already have at
                // least three, so this changes nothing for them.
                return StringUtils.leftPad(handNumberDtoMap.get(item.getHandId()).getNumber(),3,"0");
            } else {
                return "";
            }
        }));
    }

    /**
     * 根据手牌id查询手牌
     *
     * @param userId
     * @param handIds
     * @param message
     * @return
     */
    public Map<Long, HandNumberDto> findHandNumberDtoMapByHandIds(long userId, Collection<Long> handIds, String message) {
        if (handIds == null || handIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> handIdList = handIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (handIdList.size() == 0) {
            return new HashMap<>();
        }

        List<HandNumberDto> list = batchAcquisitionHandNumber(userId, handIdList);
        if (list.size() != handIdList.size()) {
            throw new RuntimeException(message);
        }
        // Keyed by hand id; numbers are already zero-padded by batchAcquisitionHandNumber.
        return list.stream().collect(Collectors.toMap(HandNumberDto :: getId, Function.identity()));
    }

    /**
     * 根据房间id查询房间
     *
     * @param userId
     * @param roomId
     * @param message
     * @return
     */
    public RoomInnerDto findRoomDtoById(long userId, long roomId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Unfiltered room lookup by id; a count other than one raises the caller's message.
        JsonResult<List<RoomInnerDto>> jsonResult = basicClient.roomFindListByIds(userId, new ArrayList<Long>(){{add(roomId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 根据房间id查询房间 - 正常
     *
     * @param userId
     * @param roomId
     * @param message
     * @return
     */
    public RoomInnerDto findNormalRoomDtoById(long userId, long roomId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Same as findRoomDtoById, but through the normal-room endpoint.
        JsonResult<List<RoomInnerDto>> jsonResult = basicClient.roomFindNormalListByIdsAndUserId(userId, new ArrayList<Long>(){{add(roomId);}});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != 1) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 根据房间编号查询房间 - 正常
     *
     * @param userId
     * @param roomNumber
     * @param message
     * @return
     */
    public RoomInnerDto findNormalRoomDtoByNumber(long userId, String roomNumber, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Looks up one normal room by its number string; null data raises the caller's message.
        JsonResult<RoomInnerDto> jsonResult = basicClient.roomFindOneNormalByNumber(userId, roomNumber);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!jsonResult.isSuccess()) {
            // Unlike the other lookups, a failed call raises the bare remote message without the
            // basic-module prefix.
            throw new RuntimeException(jsonResult.getMessage());
        }
        if (jsonResult.getData() == null) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData();
    }

    /**
     * 批量查询房间信息
     *
     * @param roomIds
     * @param message
     * @return
     */
    public Map<Long, RoomInnerDto> findRoomDtoNormalMapByIds(long userId, Collection<Long> roomIds, String message) {
        if (roomIds == null || roomIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> roomIdList = roomIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (roomIdList.size() == 0) {
            return new HashMap<>();
        }

        // Batched through the normal-room endpoint; room numbers come back zero-padded to three
        // characters.
        List<RoomInnerDto> list = batchAcquisitionRoom(userId, roomIdList, true);
        if (list.size() != roomIdList.size()) {
            throw new RuntimeException(message);
        }
        return list.stream().collect(Collectors.toMap(RoomInnerDto :: getId, Function.identity()));
    }

    /**
     * 根据房间id查询房间 - 正常
     *
     * @param roomIds
     * @param message
     * @return
     */
    public Map<Long, RoomInnerDto> findNormalRoomDtoMapByIds(Long userId, Collection<Long> roomIds, String message) {
        if (roomIds == null || roomIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> roomIdList = roomIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (roomIdList.size() == 0) {
            return new HashMap<>();
        }

        // Uses the same normal-room endpoint as findRoomDtoNormalMapByIds, but in one unchunked
        // call, and the room numbers are not padded.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<RoomInnerDto>> roomRes = basicClient.roomFindNormalListByIdsAndUserId(userId, roomIdList);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!roomRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
        }
        if (roomRes.getData().size() != roomIdList.size()) {
            throw new RuntimeException(message);
        }
        return roomRes.getData().stream().collect(Collectors.toMap(RoomInnerDto :: getId, Function.identity()));
    }

    /**
     * 批量查询房间信息
     *
     * @param roomIds
     * @param message
     * @return
     */
    public Map<Long, RoomInnerDto> findRoomDtoMapByIds(long userId, Collection<Long> roomIds, String message) {
        if (roomIds == null || roomIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> roomIdList = roomIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (roomIdList.size() == 0) {
            return new HashMap<>();
        }

        // Batched through the unfiltered room endpoint; numbers are padded by
        // batchAcquisitionRoom.
        List<RoomInnerDto> list = batchAcquisitionRoom(userId, roomIdList, false);
        if (list.size() != roomIdList.size()) {
            throw new RuntimeException(message);
        }
        return list.stream().collect(Collectors.toMap(RoomInnerDto :: getId, Function.identity()));
    }

    /**
     * 批量查询房间信息
     *
     * @param userId
     * @param roomIds
     * @param message
     * @return
     */
    public List<RoomInnerDto> findRoomDtoListByIds(long userId, Collection<Long> roomIds, String message) {
        if (roomIds == null || roomIds.size() == 0) {
            return new ArrayList<>();
        }

        List<Long> roomIdList = roomIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (roomIdList.size() == 0) {
            return new ArrayList<>();
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // One unchunked unfiltered call; the list comes back in remote order with numbers
        // unpadded.
        JsonResult<List<RoomInnerDto>> roomRes = basicClient.roomFindListByIds(userId, roomIdList);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!roomRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
        }
        if (roomRes.getData().size() != roomIdList.size()) {
            throw new RuntimeException(message);
        }
        return roomRes.getData();
    }

    /**
     * 批量查询付款方式
     *
     * @param userId
     * @param ids
     * @param message
     * @return
     */
    public Map<Long, PayTypeDto> findPayTypeDtoMapByIds(long userId, Collection<Long> ids, String message) {
        if (ids == null || ids.size() == 0) {
            return new HashMap<>();
        }

        List<Long> list = ids.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (list.size() == 0) {
            return new HashMap<>();
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Only normal pay types are requested, so an id for a pay type that is not in the normal
        // list makes the sizes differ.
        JsonResult<List<PayTypeDto>> jsonResult = basicClient.payTypeFindNormalListByIds(userId, list);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != list.size()) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData().stream().collect(Collectors.toMap(PayTypeDto :: getId, Function.identity()));
    }

    /**
     * 批量查询员工
     *
     * @param userId
     * @param employeeIds
     * @param message
     * @return
     */
    public Map<Long, EmployeeInfoDto> findEmployeeInfoDtoMapByIds(long userId, Collection<Long> employeeIds, String message) {
        if (employeeIds == null || employeeIds.size() == 0) {
            return new HashMap<>();
        }

        List<Long> employeeIdList = employeeIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIdList.size() == 0) {
            return new HashMap<>();
        }

        // Note the argument order: batchAcquisitionEmployee takes the id list first and the user
        // id second, unlike its sibling helpers.
        List<EmployeeInfoDto> list = batchAcquisitionEmployee(employeeIdList, userId);
        if (list.size() != employeeIdList.size()) {
            throw new RuntimeException(message);
        }
        // Keyed by getEmployeeId, the field the ids were requested by.
        return list.stream().collect(Collectors.toMap(EmployeeInfoDto :: getEmployeeId, Function.identity()));
    }

    /**
     * 数组字符串转数组
     *
     * @param arrStr
     * @return
     */
    public List<Long> arrStrToArrayList(String arrStr) {
        // Null or empty input gives an empty list without parsing.
        if (StringUtils.isEmpty(arrStr)) {
            return new ArrayList<>();
        }
        // The JSON array is parsed into an ArrayList and each element goes through objectToLong,
        // so "[1,2]" gives [1, 2] and "[\"3\"]" gives [3].
        return (List<Long>) new ArrayList<>(JsonUtil.strToObj(arrStr,ArrayList.class)).stream().map(this :: objectToLong).collect(Collectors.toList());
    }

    /**
     * 批量查询项目
     *
     * @param list
     * @param canNormal  true - 正常项目列表
     * @return
     */
    private List<ProjectDto> batchAcquisitionProject(long userId, List<Long> list, boolean canNormal) {
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // Ids go out in chunks of 100 and the results are concatenated in chunk order; project
        // DTOs are returned without any field changes.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<ProjectDto> resList = new ArrayList<>();
        for (List<Long> projectIds : idList) {
            JsonResult<List<ProjectDto>> result;
            // canNormal false uses the general project lookup; true restricts the call to the
            // normal-project endpoint.
            if (!canNormal) {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.projectFindListByIds(userId, projectIds);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            } else {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.projectFindNormalListByIdsAndUserId(userId, projectIds);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            }
        }
        return resList;
    }

    /**
     * 批量查询房间
     *
     * @param list
     * @param canNormal  true - 正常房间列表
     * @return
     */
    private List<RoomInnerDto> batchAcquisitionRoom(long userId, List<Long> list, boolean canNormal) {
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // Chunks of 100 ids; the endpoint per chunk is chosen by canNormal, just as in
        // batchAcquisitionProject.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<RoomInnerDto> resList = new ArrayList<>();
        for (List<Long> ids : idList) {
            JsonResult<List<RoomInnerDto>> result;
            if (!canNormal) {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.roomFindListByIds(userId, ids);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            } else {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.roomFindNormalListByIdsAndUserId(userId, ids);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            }
        }
        // Room numbers are left-padded in place to three characters, so "5" becomes "005".
        return resList.stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());
    }

    /**
     * 批量查询员工
     *
     * @param list
     * @return
     */
    private List<EmployeeInfoDto> batchAcquisitionEmployee(List<Long> list, long userId) {
        // Null or empty input returns an empty list before any remote call.
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // Chunks of 100 employee ids, each sent with the same user id and a fresh AuthContext
        // setting.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<EmployeeInfoDto> resList = new ArrayList<>();
        for (List<Long> ids : idList) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<List<EmployeeInfoDto>> jsonResult = basicClient.employeeInfoFindListByEmployeeIdsAndUserId(userId, ids);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
            }
            resList.addAll(jsonResult.getData());
        }
        // Employee numbers are zero-padded in place to three characters, the same way hand and
        // room numbers are.
        return resList.stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());
    }
}
