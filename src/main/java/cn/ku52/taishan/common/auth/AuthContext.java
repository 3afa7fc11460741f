package cn.ku52.taishan.common.auth;

import org.apache.commons.lang.StringUtils;

/**
 * The caller of the current request (or of a scheduled run), per thread.
 */
public class AuthContext {

    private static final ThreadLocal<String> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> EMPLOYEE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> ROOM_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> BUTTERY_ID = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> GATEWAY = new ThreadLocal<>();

    public static String getUserId() {
        return USER_ID.get();
    }

    public static void setUserId(String userId) {
        USER_ID.set(userId);
    }

    public static void removeUserId() {
        USER_ID.remove();
    }

    public static String getEmployeeId() {
        return EMPLOYEE_ID.get();
    }

    public static void setEmployeeId(String employeeId) {
        EMPLOYEE_ID.set(employeeId);
    }

    public static void removeEmployeeId() {
        EMPLOYEE_ID.remove();
    }

    public static String getRoomId() {
        return ROOM_ID.get();
    }

    public static void setRoomId(String roomId) {
        ROOM_ID.set(roomId);
    }

    public static long getButteryId() {
        return toLong(BUTTERY_ID.get());
    }

    public static void setButteryId(String butteryId) {
        BUTTERY_ID.set(butteryId);
    }

    public static boolean isGateway() {
        return Boolean.TRUE.equals(GATEWAY.get());
    }

    public static void setGateway(boolean gateway) {
        GATEWAY.set(gateway);
    }

    /**
     * User and employee ids of the caller; a missing id is 0.
     */
    public static Operator getOperator() {
        return Operator.builder().userId(toLong(USER_ID.get())).employeeId(toLong(EMPLOYEE_ID.get())).build();
    }

    public static void clear() {
        USER_ID.remove();
        EMPLOYEE_ID.remove();
        ROOM_ID.remove();
        BUTTERY_ID.remove();
        GATEWAY.remove();
    }

    private static long toLong(String value) {
        return StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
    }
}
