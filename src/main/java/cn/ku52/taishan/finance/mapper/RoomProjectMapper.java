/*
 * MyBatis mapper that lists a user's status-10 pre_room_project rows for one room.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomProject;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface RoomProjectMapper {
    String sqlFindListByRoomId = "SELECT * FROM `pre_room_project` WHERE `user_id` = #{userId} AND `status` = 10 AND " +
            "`room_id` = #{roomId}";

    /**
     * Returns an empty list, not null, when the room has no matching rows.
     */
    @Select(sqlFindListByRoomId)
    List<RoomProject> findListByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);
}
