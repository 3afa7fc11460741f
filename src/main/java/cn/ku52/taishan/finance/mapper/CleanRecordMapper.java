/*
 * MyBatis mapper for `pre_clean_record` in which every query is scoped by `user_id` and room. A
 * record is inserted with `create`, looked up while its status is 10 (in progress, per the query
 * comments), and closed by `finishById`, which only matches rows still at 10. Callers must
 * therefore create a record before finishing it.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.CleanRecord;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface CleanRecordMapper {
    /**
     * 清洁房间时 判断该房间是否存在正在清洁中的数据
     *
     * @param userId 用户id
     * @param roomId 房间id
     * @return 清洁记录数据
     */
    @Select("SELECT * FROM `pre_clean_record` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND `status` = 10 LIMIT 1")
    CleanRecord findIngOneByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * 获取这些房间中正在清洁中的记录列表
     *
     * @param userId  酒店id
     * @param roomIds 房间id列表
     * @return 清洁记录列表
     */
    @Select("<script>" +
            "SELECT * FROM `pre_clean_record` WHERE `user_id` = #{userId} AND `room_id` in " +
            "<foreach collection='roomIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach> AND `status` = 10" +
            "</script>")
    List<CleanRecord> findIngListByRoomIds(@Param("userId") long userId, @Param("roomIds") Collection<Long> roomIds);

    /**
     * The generated key is written back into `cleanRecord.id`, so the caller can pass that id to
     * `finishById`. The return value is the inserted row count.
     */
    @Insert("INSERT INTO `pre_clean_record` (`user_id`, `room_id`, `clean_employee_id`, `clean_at`, `status`, `created_at`, `updated_at`) " +
            "VALUES (#{userId}, #{roomId}, #{cleanEmployeeId}, #{cleanAt}, #{status}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    int create(CleanRecord cleanRecord);

    /**
     * Because the WHERE clause requires status 10, this acts as a one-way move from 10 to 20. It
     * returns 0 if the row is already finished, is missing, or belongs to another user or room.
     */
    @Update("UPDATE `pre_clean_record` SET `status` = 20 ," +
            "`finish_employee_id` = #{finishEmployeeId} ," +
            "`finish_at` = #{finishAt} ," +
            "`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `user_id` = #{userId} AND `room_id` = #{roomId} AND `status` = 10")
    int finishById(@Param("id") long id, @Param("userId") long userId, @Param("roomId") long roomId,
                   @Param("finishEmployeeId") long finishEmployeeId, @Param("finishAt") long finishAt, @Param("updatedAt") String updatedAt);
}
