/*
 * Manages employee reminder rows in pre_employee_remind, scoped by `user_id`. Rows are inserted in
 * bulk, and every read filters on status 10. updateById rewrites the room and end-time fields,
 * while updateStatusByIds and updateRemindByIds change status or call and remind times for a set
 * of ids. The id-set statements build an IN list from the collection, so each needs a non-empty
 * collection to form valid SQL.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.EmployeeRemind;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface EmployeeRemindMapper {

    /**
     * Inserts all reminders in one statement and requests the generated id for each; the list must
     * not be empty.
     */
    @Insert("<script>" +
            "INSERT INTO `pre_employee_remind` " +
            "(`user_id`, `bill_id`, `employee_id`, `employee_number`, `employee_name`, `room_id`, `clock_number`, `room_number`, `room_name`, `end_time`, `status`, `created_at`, `updated_at`) " +
            "VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.billId}, #{item.employeeId}, #{item.employeeNumber}, #{item.employeeName}, #{item.roomId}, #{item.clockNumber}, #{item.roomNumber}, #{item.roomName}, #{item.endTime}, #{item.status}, #{item.createdAt}, #{item.updatedAt}) </foreach> " +
            "</script>")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insertList(List<EmployeeRemind> employeeReminds);

    /**
     * Returns only status-10 rows for the bill, as an empty list when none match.
     */
    @Select("SELECT * FROM `pre_employee_remind` WHERE `user_id` = #{userId} AND `bill_id` = #{billId} AND `status` = 10")
    List<EmployeeRemind> findByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * `unix_timestamp(now())` uses the database clock in seconds, so `end_time` must be stored as
     * epoch seconds. Example: with the database time at 1000, a row ending at 1001 is returned and
     * one ending at 1000 is not.
     */
    @Select("SELECT * FROM `pre_employee_remind` WHERE `user_id` = #{userId} AND `end_time` > unix_timestamp(now()) AND `status` = 10")
    List<EmployeeRemind> findNotFinishListByUserId(@Param("userId") long userId);

    /**
     * Picks the status-10 row with the greatest `end_time` for the employee, or null if there is
     * none.
     */
    @Select("SELECT * FROM `pre_employee_remind` WHERE `user_id` = #{userId} AND `employee_id` = #{employeeId} AND `status` = 10 ORDER BY `end_time` DESC LIMIT 1")
    EmployeeRemind findLastByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * Sets the same status and timestamp on every listed id that belongs to the user. Unlike the
     * door-hand update, there is no check on the current status, so the row count is the number of
     * ids matched, not the number changed.
     */
    @Update("<script>" +
            "UPDATE `pre_employee_remind` " +
            "SET `status` = #{status} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `user_id` = #{userId} " +
            "AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    int updateStatusByIds(@Param("userId") long userId, @Param("status") int status, @Param("updatedAt") long updatedAt, @Param("ids") Collection<Long> ids);

    /**
     * Only room, clock, end-time and updated_at columns are written, and status is left as it is.
     * The match also requires `user_id`, so an id owned by another user updates nothing.
     */
    @Update("UPDATE `pre_employee_remind` " +
            "SET `room_id` = #{roomId} ,`clock_number` = #{clockNumber} ,`room_number` = #{roomNumber} ,`room_name` = #{roomName} ," +
            "`end_time` = #{endTime} ,`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `user_id` = #{userId}")
    int updateById(EmployeeRemind employeeRemind);

    /**
     * Both bounds are inclusive. For example, minTime 1000 and maxTime 1600 return status-10 rows
     * of this room ending at 1000 through 1600, newest id first.
     */
    @Select("SELECT * FROM `pre_employee_remind` WHERE `user_id` = #{userId} " +
            "AND `room_id` = #{roomId} AND `end_time` <= #{maxTime} " +
            "AND `end_time` >= #{minTime} AND `status` = 10 ORDER BY `id` DESC")
    List<EmployeeRemind> findNoticeServiceEndByRoomId(@Param("userId") long userId, @Param("roomId") long roomId, @Param("maxTime") long maxTime, @Param("minTime") long minTime);

    /**
     * Writes the same call and remind times to every listed id of the user; the ids collection
     * must not be empty.
     */
    @Update("<script>" +
            "UPDATE `pre_employee_remind` " +
            "SET `call_time` = #{callTime} ," +
            "`remind_time` = #{remindTime} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `user_id` = #{userId}  " +
            "AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    int updateRemindByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids, @Param("callTime") long callTime, @Param("remindTime") long remindTime, @Param("updatedAt") long updatedAt);

    /**
     * Returns the user's rows among the given ids in no defined order, with no status filter; ids
     * that belong to another user are skipped.
     */
    @Select("<script>" +
            "SELECT * FROM `pre_employee_remind` WHERE `user_id` = #{userId} " +
            "AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<EmployeeRemind> findListByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids);
}
