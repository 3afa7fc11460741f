/*
 * MyBatis mapper that reads a user's pre_room_booking rows with status 10. It returns them for
 * many rooms at once, as a single row for one room, or as just that row's id.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomBooking;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface RoomBookingMapper {

    String sqlFindDefaultListByRoomIds = "<script> SELECT * FROM `pre_room_booking` WHERE `user_id` = #{userId} AND `status` = 10 AND " +
            "`room_id` IN <foreach collection='roomIds' item='item' index='index' open='(' separator=',' close=')'> #{item}  </foreach></script>";

    /**
     * roomIds must be non-empty, since the foreach would otherwise render IN (). The result can
     * hold several bookings for the same room.
     */
    @Select(sqlFindDefaultListByRoomIds)
    List<RoomBooking> findDefaultListByRoomIds(@Param("userId") long userId, @Param("roomIds") Collection<Long> roomIds);

    String sqlFineDefaultByRoomId = "SELECT * FROM `pre_room_booking` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND " +
            "`status` = 10 LIMIT 1";

    /**
     * Uses the same filter as findIdByRoomId. LIMIT 1 keeps the single-object return from failing
     * when several rows match, and no match gives null.
     */
    @Select(sqlFineDefaultByRoomId)
    RoomBooking findDefaultByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFindIdByRoomId = "SELECT `id` FROM `pre_room_booking` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND " +
            "`status` = 10 LIMIT 1";

    /**
     * The return is a boxed Long so that a room with no status-10 booking comes back as null
     * instead of failing on a primitive.
     */
    @Select(sqlFindIdByRoomId)
    Long findIdByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);
}
