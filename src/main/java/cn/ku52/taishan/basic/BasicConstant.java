/*
 * Fixed lookup tables mapping integer codes to Chinese display labels for clock type, service
 * type, room work status and employee sex. Each map is filled once in a static initializer and
 * wrapped read-only, so a put or remove on it throws UnsupportedOperationException.
 */
package cn.ku52.taishan.basic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BasicConstant {
    /**
     * 钟类型
     */
    public static final Map<Integer, String> CLOCK_TYPE_NAME_ALIAS = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(10, "轮钟");
        put(20, "点钟");
        put(30, "加钟");
    }});

    /**
     * 服务方式
     */
    public static final Map<Integer, String> SERVICE_TYPE_NAME_ALIAS = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(10, "店内");
        put(20, "上门");
    }});

    /**
     * 房间工作状态
     */
    public static final Map<Integer, String> ROOM_WORK_STATUS_NAME_ALIAS = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(10, "空闲");
        put(20, "脏房");
        put(30, "维修");
    }});

    /**
     * 员工性别
     */
    public static final Map<Integer, String> EMPLOYEE_SEX_NAME_ALIAS = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        // Sex codes start at 0, while the other tables use 10, 20 and 30.
        put(0, "不限");
        put(1, "男");
        put(2, "女");
    }});
}
