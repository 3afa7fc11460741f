/*
 * MyBatis mapper for pre_room_remark, where a remark is read while at status 10. It leaves that
 * status either through useByIds, which sets 20, or through invalidById, which sets 30. Both
 * updates require status 10, so a remark can take at most one of these two steps. Once it has, the
 * lookups by room no longer return it.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomRemark;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface RoomRemarkMapper {
    String sqlFindRemarkByRoomId = "SELECT `content` FROM `pre_room_remark` WHERE `user_id` = #{userId} AND `status` = 10 AND " +
            "`room_id` = #{roomId} LIMIT 1";

    /**
     * Fetches only the content column, which is null when the room has no status-10 remark.
     */
    @Select(sqlFindRemarkByRoomId)
    String findRemarkByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFindDefaultByRoomId = "SELECT * FROM `pre_room_remark` WHERE `user_id` = #{userId} AND `status` = 10 " +
            "AND `room_id` = #{roomId} LIMIT 1";

    /**
     * Full-row form of findRemarkByRoomId, with the same filter and LIMIT 1.
     */
    @Select(sqlFindDefaultByRoomId)
    RoomRemark findDefaultByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlUseByIds = "<script>UPDATE `pre_room_remark` SET `status` = 20 ,`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `status` = 10 " +
            "AND `id` IN <foreach collection='ids' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";

    /**
     * Returns how many of the ids were still at status 10. For ids {4, 5} where 5 was already
     * invalidated, the return is 1 and 5 stays at 30. ids must be non-empty.
     */
    @Update(sqlUseByIds)
    int useByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids, @Param("updatedAt") long updatedAt);

    String sqlFindDefaultListByRoomIds = "<script>SELECT * FROM `pre_room_remark` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `room_id` IN " +
            "<foreach collection='roomIds' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";

    /**
     * roomIds must be non-empty so the foreach does not render IN (). A room may contribute more
     * than one row.
     */
    @Select(sqlFindDefaultListByRoomIds)
    List<RoomRemark> findDefaultListByRoomIds(@Param("userId") long userId, @Param("roomIds") Collection<Long> roomIds);

    String sqlInsert = "INSERT INTO `pre_room_remark` (`user_id`, `room_id`, `content`, `operator`, `status`, " +
            "`created_at`, `updated_at`) VALUES (#{userId}, #{roomId}, #{content}, #{operator}, #{status}, " +
            "#{createdAt}, #{updatedAt})";

    /**
     * The new id is written into roomRemark.id after the insert.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert(sqlInsert)
    int insert(RoomRemark roomRemark);

    String sqlInvalidById = "UPDATE `pre_room_remark` SET `status` = 30 ,`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `id` = #{id} AND `status` = 10";

    /**
     * Returns 0 when the remark is not at status 10 or has a different user_id, and 1 when it was
     * moved to 30.
     */
    @Update(sqlInvalidById)
    int invalidById(@Param("userId") long userId, @Param("id") long id, @Param("updatedAt") long updatedAt);
}
