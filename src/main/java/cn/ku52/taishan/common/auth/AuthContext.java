/*
 * Keeps the caller's identity in ThreadLocals: AuthInterceptor fills them from request headers,
 * FeignAuthInterceptor reads them for outgoing calls, and clear() empties them. User and employee
 * ids live in per-thread stacks where set pushes, remove pops and get peeks, so only the top value
 * is visible. Room, buttery and gateway are single slots that a later set overwrites.
 */
package cn.ku52.taishan.common.auth;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang.StringUtils;

/**
 * The caller of the current request (or of a scheduled run), per thread. The user and employee
 * ids nest: a service that sets them for one call and removes them afterwards gives the
 * request's own ids back.
 */
public class AuthContext {

    /**
     * withInitial gives each thread its own empty ArrayDeque on first access, so get() never
     * returns null here, and peek on an empty stack yields null.
     */
    private static final ThreadLocal<Deque<String>> USER_ID = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Deque<String>> EMPLOYEE_ID = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<String> ROOM_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> BUTTERY_ID = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> GATEWAY = new ThreadLocal<>();

    public static String getUserId() {
        return USER_ID.get().peek();
    }

    public static void setUserId(String userId) {
        // ArrayDeque rejects null elements, so a null id is pushed as ""; getUserId then returns
        // "", not null.
        USER_ID.get().push(userId == null ? "" : userId);
    }

    public static void removeUserId() {
        // poll rather than pop: on an empty stack it returns null instead of throwing, so an extra
        // remove does nothing.
        USER_ID.get().poll();
    }

    public static String getEmployeeId() {
        return EMPLOYEE_ID.get().peek();
    }

    public static void setEmployeeId(String employeeId) {
        EMPLOYEE_ID.get().push(employeeId == null ? "" : employeeId);
    }

    public static void removeEmployeeId() {
        EMPLOYEE_ID.get().poll();
    }

    public static String getRoomId() {
        return ROOM_ID.get();
    }

    public static void setRoomId(String roomId) {
        ROOM_ID.set(roomId);
    }

    public static long getButteryId() {
        // A missing or empty id reads as 0; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return toLong(BUTTERY_ID.get());
    }

    public static void setButteryId(String butteryId) {
        BUTTERY_ID.set(butteryId);
    }

    public static boolean isGateway() {
        // Comparing with Boolean.TRUE makes an unset slot, which holds null, read as false.
        return Boolean.TRUE.equals(GATEWAY.get());
    }

    public static void setGateway(boolean gateway) {
        GATEWAY.set(gateway);
    }

    /**
     * User and employee ids of the caller; a missing id is 0.
     */
    public static Operator getOperator() {
        // Reads only the top of each stack; for example, user "12" with an employee pushed as ""
        // gives userId 12 and employeeId 0.
        return Operator.builder().userId(toLong(getUserId())).employeeId(toLong(getEmployeeId())).build();
    }

    public static void clear() {
        // remove() drops each whole stack, so ids still pushed by nested calls are discarded too,
        // and the thread's next get starts from a fresh empty stack.
        USER_ID.remove();
        EMPLOYEE_ID.remove();
        ROOM_ID.remove();
        BUTTERY_ID.remove();
        GATEWAY.remove();
    }

    private static long toLong(String value) {
        // isEmpty covers both null and "", so each maps to 0 before any parsing.
        return StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
    }
}
