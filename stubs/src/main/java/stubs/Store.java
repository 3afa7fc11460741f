/*
 * Keeps the data as in-memory tables of row maps, loaded once at startup from the JSON file named
 * by stubs.seed, with a fallback to the same path under the stubs folder. Every top-level key
 * whose value is a list becomes a table, and the settings object maps type ids to values. A
 * negative created_at, updated_at or employee_time counts as seconds before load time, so -3600
 * becomes one hour before start. Callers change the returned row maps in place, and rows creates
 * an empty table on first use. The static helpers read loose JSON values as longs, strings or
 * money, and treat blanks as zero.
 */
package stubs;

// Stand-in: the in-memory data of the stand-in for the outside servers, seeded from seed.json.

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

import javax.annotation.PostConstruct;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@Component
public class Store {

    private static final List<String> RELATIVE_TIMES = List.of("created_at", "updated_at", "employee_time");

    public final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

    private Map<String, Object> settings = new HashMap<>();

    @Value("${stubs.seed}")
    String seedPath;

    @PostConstruct
    @SuppressWarnings("unchecked")
    void load() throws IOException {
        File file = new File(seedPath);
        if (!file.exists()) {
            file = new File("stubs", seedPath);
        }
        Map<String, Object> seed = mapper.readValue(file, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        long start = now();
        seed.forEach((key, value) -> {
            if (value instanceof List) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>) value;
                rows.forEach(row -> RELATIVE_TIMES.forEach(k -> {
                    if (row.get(k) instanceof Number && ((Number) row.get(k)).longValue() < 0) {
                        row.put(k, start + ((Number) row.get(k)).longValue());
                    }
                }));
                tables.put(key, rows);
            }
        });
        settings = (Map<String, Object>) seed.getOrDefault("settings", new HashMap<>());
    }

    public List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> filter) {
        return rows(table).stream().filter(filter).collect(Collectors.toList());
    }

    public Map<String, Object> one(String table, Predicate<Map<String, Object>> filter) {
        return rows(table).stream().filter(filter).findFirst().orElse(null);
    }

    public Map<String, Object> shopRow(String table, long userId, Predicate<Map<String, Object>> filter) {
        return one(table, r -> num(r, "user_id") == userId && filter.test(r));
    }

    public List<Map<String, Object>> shopRows(String table, long userId, Predicate<Map<String, Object>> filter) {
        return find(table, r -> num(r, "user_id") == userId && filter.test(r));
    }

    public String setting(long userId, long typeId) {
        if (one("shops", r -> num(r, "user_id") == userId) == null || !settings.containsKey(String.valueOf(typeId))) {
            throw new IllegalStateException("字典类型不存在: " + typeId);
        }
        return String.valueOf(settings.get(String.valueOf(typeId)));
    }

    public String putSetting(long typeId, String value) {
        return String.valueOf(settings.put(String.valueOf(typeId), value));
    }

    public String dictionaryValue(long userId, long id) {
        Map<String, Object> row = shopRow("dictionary", userId, r -> num(r, "id") == id);
        return row == null ? "" : str(row, "value");
    }

    public static long num(Map<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || String.valueOf(value).isEmpty()) {
            return 0L;
        }
        return new BigDecimal(String.valueOf(value)).longValue();
    }

    public static String str(Map<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static BigDecimal money(Object value) {
        return value == null || String.valueOf(value).isEmpty() || "null".equals(String.valueOf(value))
                ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    public static String fmt(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toString();
    }

    /**
     * List parameters may be absent, bare or hold blanks; the answer is the non-empty ids.
     */
    public static <T> List<T> safe(Collection<T> list) {
        return list == null ? new ArrayList<>() : list.stream().filter(Objects::nonNull)
                .filter(item -> !"".equals(item)).collect(Collectors.toList());
    }

    public static List<Long> longs(Object list) {
        if (!(list instanceof Collection)) {
            return new ArrayList<>();
        }
        return ((Collection<?>) list).stream().map(item -> new BigDecimal(String.valueOf(item)).longValue()).collect(Collectors.toList());
    }

    public <T> T as(Object row, Class<T> type) {
        return row == null ? null : mapper.convertValue(row, type);
    }

    public <T> List<T> asList(List<Map<String, Object>> rows, Class<T> type) {
        return rows.stream().map(row -> as(row, type)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap(Object value) {
        if (value instanceof String) {
            return read((String) value, Map.class);
        }
        return value == null ? new HashMap<>() : mapper.convertValue(value, Map.class);
    }

    public <T> T read(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException("数据不合法: " + e.getMessage());
        }
    }

    public String json(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * A change record as the finance service stores it: the row after (data), the changed fields
     * (modifyData) and the row before (conditionData), each as JSON.
     */
    public Map<String, Object> transfer(long userId, String type, Object data, Object modifyData, Object conditionData) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("type", type);
        map.put("data", data == null ? "" : json(data));
        map.put("modifyData", modifyData == null ? "" : json(modifyData));
        map.put("conditionData", conditionData == null ? "" : json(conditionData));
        return map;
    }

    /**
     * Applies the changes to a row and returns its change record.
     */
    public Map<String, Object> update(long userId, String type, Map<String, Object> row, Map<String, Object> changes) {
        Map<String, Object> before = new HashMap<>(row);
        row.putAll(changes);
        return transfer(userId, type, row, changes, before);
    }

    public static String md5(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }

    public static long now() {
        return Instant.now().getEpochSecond();
    }

    public static String dateTime(long seconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * The shop's day whose start is the given setting (seconds after midnight): before it, the
     * day is still yesterday.
     */
    public String shopDate(long userId, long openTypeId) {
        long open = Long.parseLong(setting(userId, openTypeId));
        LocalDateTime now = LocalDateTime.now();
        LocalDate date = now.toLocalDate();
        if (now.toLocalTime().toSecondOfDay() < open) {
            date = date.minusDays(1);
        }
        return date.toString();
    }
}
