/*
 * MyBatis mapper for pre_room_occupy with three kinds of operation. It inserts rows, and its reads
 * only see status 10, whether by room list, single room, id only, or a page of a user's rows. Its
 * status changes are guarded by the status the caller expects the row to have, so they act as
 * compare-and-set. The returned count therefore tells the caller how many rows were still in the
 * original status.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomOccupy;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface RoomOccupyMapper {

    String sqlInsert = "INSERT INTO `pre_room_occupy` (`id`, `user_id`, `room_id`, `employee_id`, `status`," +
            " `created_at`, `updated_at`) VALUES (#{id}, #{userId}, #{roomId}, " +
            "#{employeeId}, #{status}, #{createdAt}, #{updatedAt})";

    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert(sqlInsert)
    int insert(RoomOccupy roomOccupy);

    String sqlFindNormalListByRoomIds = "<script> SELECT * FROM `pre_room_occupy` WHERE `user_id` = #{userId} AND `status` = 10 " +
            "AND `room_id` IN <foreach collection='roomIds' item='item' index='index' open='(' separator=',' " +
            "close=')'> #{item}  </foreach></script>";

    /**
     * roomIds must be non-empty so the foreach does not render IN (), and no match gives an empty
     * list.
     */
    @Select(sqlFindNormalListByRoomIds)
    List<RoomOccupy> findNormalListByRoomIds(@Param("userId") long userId, @Param("roomIds") Collection<Long> roomIds);


    String sqlFindNormalIdByRoomId = "SELECT `id` FROM `pre_room_occupy` WHERE `user_id` = #{userId} AND `status` = 10 " +
            "AND `room_id` = #{roomId} LIMIT 1";

    /**
     * The boxed Long is null when the room has no status-10 row, and LIMIT 1 avoids a
     * multiple-results error.
     */
    @Select(sqlFindNormalIdByRoomId)
    Long findNormalIdByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFindNormalByRoomId = "SELECT * FROM `pre_room_occupy` WHERE `user_id` = #{userId} AND `status` = 10 " +
            "AND `room_id` = #{roomId} LIMIT 1";

    @Select(sqlFindNormalByRoomId)
    RoomOccupy findNormalByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFindNormalListByUserId = "SELECT * FROM `pre_room_occupy` WHERE `user_id` = #{userId} AND `status` = 10 " +
            "LIMIT #{limit} OFFSET #{offset}";

    /**
     * limit is the page size and offset is the number of matching rows skipped, so limit 20 with
     * offset 40 returns the 41st to 60th rows of the match.
     */
    @Select(sqlFindNormalListByUserId)
    List<RoomOccupy> findNormalListByUserId(@Param("userId") long userId, @Param("limit") int limit, @Param("offset") int offset);


    String sqlUpdateStatusByIds = "<script> UPDATE `pre_room_occupy` SET `status` = #{status} " +
            ",`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `status` = #{statusOriginal} " +
            "AND `id` IN <foreach collection='ids' " +
            "item='item' index='index' open='(' separator=',' close=')'> #{item}  </foreach></script>";

    /**
     * Only rows still at statusOriginal change. For ids {1, 2, 3} where row 3 has already moved,
     * the return is 2 and row 3 is left alone. ids must be non-empty.
     */
    @Update(sqlUpdateStatusByIds)
    int updateStatusByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids,
                          @Param("statusOriginal") int statusOriginal, @Param("status") int status,
                          @Param("updatedAt") long updatedAt);

    String sqlUpdateStatusById = "UPDATE `pre_room_occupy` SET `status` = #{status} " +
            ",`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `user_id` = #{userId} AND `status` = #{statusOriginal}";

    /**
     * Returns 1 when the row was at statusOriginal and 0 otherwise. When two callers race on the
     * same row, only one gets 1.
     */
    @Update(sqlUpdateStatusById)
    int updateStatusById(@Param("userId") long userId, @Param("id") long id, @Param("statusOriginal") int statusOriginal,
                         @Param("status") int status, @Param("updatedAt") long updatedAt);

}
