/*
 * MyBatis mapper for pre_room_clean rows, which finishById moves from status 10 to status 20.
 * insert creates a row with whatever status the caller sets, and findOneByRoomId finds it while it
 * is still at 10. finishById then closes it and stamps clean_at, after which findFinishOneByRoomId
 * looks for a status-20 row cleaned at or after a given time. count tallies a user's rows for one
 * date.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomClean;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface RoomCleanMapper {

    String sqlFindOneByRoomId = "SELECT * FROM `pre_room_clean` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND `status` = 10 LIMIT 1";

    /**
     * Only status-10 rows are seen, and a room with none gives null.
     */
    @Select(sqlFindOneByRoomId)
    RoomClean findOneByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);


    String sqlFindFinishOneByRoomId = "SELECT * FROM `pre_room_clean` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND `clean_at` >= #{time} " +
            "AND `status` = 20 LIMIT 1";

    /**
     * clean_at is the value finishById writes, so passing time = 1000 matches a row finished with
     * updatedAt 1000 or later but not one finished at 999.
     */
    @Select(sqlFindFinishOneByRoomId)
    RoomClean findFinishOneByRoomId(@Param("userId") long userId, @Param("roomId") long roomId, @Param("time") long time);


    /**
     * Unlike findOneByRoomId, this ignores status: the room's latest row, in any state.
     */
    String sqlFindByRoomId = "SELECT * FROM `pre_room_clean` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} ORDER BY `id` DESC LIMIT 1";

    @Select(sqlFindByRoomId)
    RoomClean findByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    String sqlFinishById = "UPDATE `pre_room_clean` SET `status` = 20 ,`clean_employee_id` = #{cleanEmployeeId} ," +
            "`clean_at` = #{updatedAt} ,`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `user_id` = #{userId} AND `status` = 10";

    /**
     * The status = 10 guard makes finishing a one-time step. The first call returns 1, while a
     * repeat call or a row already at 20 returns 0, so the count tells the caller whether this
     * call did the finishing.
     */
    @Update(sqlFinishById)
    int finishById(@Param("userId") long userId, @Param("id") long id, @Param("cleanEmployeeId") long cleanEmployeeId, @Param("updatedAt") long updatedAt);


    String sqlInsert = "INSERT INTO `pre_room_clean` (`room_id`, `user_id`, `date`, `num`, `status`, `create_employee_id`, " +
            "`created_at`, `updated_at`) VALUES (#{roomId}, #{userId}, #{date}, #{num}, #{status}, #{createEmployeeId}, " +
            "#{createdAt}, #{updatedAt})";

    /**
     * The generated id is written back into roomClean.id once the insert succeeds.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert(sqlInsert)
    int insert(RoomClean roomClean);

    String sqlCount = "SELECT COUNT(`id`) FROM `pre_room_clean` WHERE `user_id` = #{userId} and `date` = #{date}";

    /**
     * COUNT always yields exactly one row, so the primitive long return never meets null, and a
     * date with no rows gives 0.
     */
    @Select(sqlCount)
    long count(@Param("userId") long userId, @Param("date") String date);

}
