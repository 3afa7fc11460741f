/*
 * MyBatis mapper for pre_room_open rows, each of which ties a bill id to a room, with open and
 * close times and employees. Rows are written with caller-chosen string ids by insert or
 * insertList. They are read at status 10 through the bill, room and user lookups, and moved to
 * another status by the two guarded updates. updateStatusByIdAndCloseEmployeeId also stamps
 * close_time, which findLastOneByBillIdAndRoomId sorts on to fetch the latest status-20 row.
 * findCloseListByBillIds reads status-20 rows for several bills.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomOpen;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface RoomOpenMapper {
    String sqlFindListByBillId = "SELECT * FROM `pre_room_open` WHERE `user_id` = #{userId} AND `bill_id` = #{billId} AND " +
            "`status` = 10";

    /**
     * Returns every status-10 row for the bill, which may span several rooms, or an empty list if
     * there are none.
     */
    @Select(sqlFindListByBillId)
    List<RoomOpen> findListByBillId(@Param("userId") long userId, @Param("billId") String billId);

    String sqlFindOpenListByRoomIds = "<script>SELECT * FROM `pre_room_open` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `room_id` IN " +
            "<foreach collection='roomIds' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";


    /**
     * roomIds must be non-empty, otherwise the foreach renders IN ().
     */
    @Select(sqlFindOpenListByRoomIds)
    List<RoomOpen> findOpenListByRoomIds(@Param("userId") long userId, @Param("roomIds") List<Long> roomIds);

    String sqlFindCloseListByBillIds = "<script>SELECT * FROM `pre_room_open` " +
            "WHERE `user_id` = #{userId} AND `status` = 20 AND `bill_id` IN " +
            "<foreach collection='billIds' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";

    /**
     * Unlike the other list queries, which read status 10, this one reads status-20 rows. billIds
     * must be non-empty.
     */
    @Select(sqlFindCloseListByBillIds)
    List<RoomOpen> findCloseListByBillIds(@Param("userId") long userId, @Param("billIds") List<String> billIds);

    String sqlFindBillIdListByUserIdAndRoomId = "SELECT `bill_id` FROM `pre_room_open` " +
            "WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND `status` = 10";

    /**
     * Returns only the bill_id column, one string per status-10 row of the room. A room with two
     * such rows yields two entries, and equal values are not merged.
     */
    @Select(sqlFindBillIdListByUserIdAndRoomId)
    List<String> findBillIdListByUserIdAndRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFindListByRoomId = "SELECT * FROM `pre_room_open` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND " +
            "`status` = 10";

    /**
     * Returns full rows, with the same filter as findBillIdListByUserIdAndRoomId.
     */
    @Select(sqlFindListByRoomId)
    List<RoomOpen> findListByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFindIdByBillIdAndRoomId = "SELECT `id` FROM `pre_room_open` WHERE `user_id` = #{userId} AND " +
            "`bill_id` = #{billId} AND `room_id` = #{roomId} AND `status` = 10 LIMIT 1";

    /**
     * id is a string column here, hence the String return, which is null when no status-10 row
     * links this bill and room.
     */
    @Select(sqlFindIdByBillIdAndRoomId)
    String findIdByBillIdAndRoomId(@Param("userId") long userId, @Param("billId") String billId, @Param("roomId") long roomId);

    String sqlFindIdByRoomId = "SELECT `id` FROM `pre_room_open` WHERE `user_id` = #{userId} " +
            "AND `room_id` = #{roomId} AND `status` = 10 LIMIT 1";

    /**
     * Works like findIdByBillIdAndRoomId without the bill filter, and LIMIT 1 returns a single id
     * even when the room has several status-10 rows.
     */
    @Select(sqlFindIdByRoomId)
    String findIdByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);


    String sqlFindListByUserId = "SELECT * FROM `pre_room_open` WHERE `user_id` = #{userId} AND `status` = 10";

    /**
     * Returns all of a user's status-10 rows, unpaged.
     */
    @Select(sqlFindListByUserId)
    List<RoomOpen> findListByUserId(@Param("userId") long userId);

    String sqlFindOneByBillIdAndRoomId = "SELECT * FROM `pre_room_open` WHERE `user_id` = #{userId} AND " +
            "`bill_id` = #{billId} AND `room_id` = #{roomId} AND `status` = 10 LIMIT 1";

    /**
     * Full-row counterpart of findIdByBillIdAndRoomId, which gives null when no row matches.
     */
    @Select(sqlFindOneByBillIdAndRoomId)
    RoomOpen findOneByBillIdAndRoomId(@Param("userId") long userId, @Param("billId") String billId, @Param("roomId") long roomId);

    String sqlFindLastOneByBillIdAndRoomId = "SELECT * FROM `pre_room_open` WHERE `user_id` = #{userId} AND " +
            "`bill_id` = #{billId} AND `status` = 20 AND `room_id` = #{roomId} ORDER BY `close_time` DESC LIMIT 1";

    /**
     * ORDER BY close_time DESC makes the most recently closed row win. With close times 100 and
     * 200, the row closed at 200 is returned.
     */
    @Select(sqlFindLastOneByBillIdAndRoomId)
    RoomOpen findLastOneByBillIdAndRoomId(@Param("userId") long userId, @Param("billId") String billId, @Param("roomId") long roomId);

    String sqlUpdateStatusById = "UPDATE `pre_room_open` SET `status` = #{status} ," +
            "`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `status` = #{statusOriginal}";

    /**
     * The update is conditional on statusOriginal, so it returns 1 only to the call that found the
     * row in the expected status, and 0 to a repeat or a call that lost a race.
     */
    @Update(sqlUpdateStatusById)
    int updateStatusById(@Param("id") String id, @Param("statusOriginal") int statusOriginal,
                         @Param("status") int status, @Param("updatedAt") long updatedAt);

    String sqlUpdateStatusByIdAndCloseEmployeeId = "UPDATE `pre_room_open` SET `status` = #{status} ," +
            "`close_time` = #{updatedAt} ,`close_employee_id` = #{closeEmployeeId} ,`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `status` = #{statusOriginal}";

    /**
     * Sets close_time and updated_at to the same updatedAt, which is the value
     * findLastOneByBillIdAndRoomId later sorts on. The statusOriginal guard gives the same 1-or-0
     * result as updateStatusById.
     */
    @Update(sqlUpdateStatusByIdAndCloseEmployeeId)
    int updateStatusByIdAndCloseEmployeeId(@Param("id") String id, @Param("statusOriginal") int statusOriginal,
                                           @Param("status") int status, @Param("closeEmployeeId") long closeEmployeeId,
                                           @Param("updatedAt") long updatedAt);

    String sqlInsert = "INSERT INTO `pre_room_open` (`id`, `user_id`, `bill_id`, `room_id`, `open_time`, `close_time`, `open_employee_id`, " +
            "`close_employee_id`, `status`, `created_at`, `updated_at`) VALUES (#{id}, #{userId}, #{billId}, #{roomId}, #{openTime}, #{closeTime}, #{openEmployeeId}, " +
            "#{closeEmployeeId}, #{status}, #{createdAt}, #{updatedAt})";

    /**
     * There is no generated-key option and id is in the column list, so roomOpen.id must be filled
     * before calling.
     */
    @Insert(sqlInsert)
    int insert(RoomOpen roomOpen);


    String sqlInsertList = "<script>INSERT INTO `pre_room_open` (`id`, `user_id`, `bill_id`, `room_id`, `open_time`, `close_time`, `open_employee_id`, " +
            "`close_employee_id`, `status`, `created_at`, `updated_at`) VALUES <foreach collection='list' item='item" +
            "' index='index' separator=',' >  (#{item.id}, #{item.userId}, #{item.billId}, #{item.roomId}, #{item.openTime}, #{item.closeTime}, #{item.openEmployeeId}, " +
            "#{item.closeEmployeeId}, #{item.status}, #{item.createdAt}, #{item.updatedAt}) </foreach> </script>";

    /**
     * Batch form of insert, sent as a single statement. The list must be non-empty and every item
     * needs its id set.
     */
    @Insert(sqlInsertList)
    int insertList(List<RoomOpen> list);

}
