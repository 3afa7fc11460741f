/*
 * Tracks a status per (user, hand_id) in pre_door_hand. Rows are created with insert, found by
 * hand id, and moved between statuses by id. findWaitOff lists the rows of one user that have
 * status 20.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.DoorHand;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface DoorHandMapper {

    /**
     * Returns null when this user has no row for the hand id.
     */
    @Select("SELECT * FROM `pre_door_hand` WHERE `user_id` = #{userId} AND `hand_id` = #{handId} LIMIT 1")
    DoorHand findOneByHandId(@Param("userId") long userId, @Param("handId") long handId);

    @Insert("INSERT INTO `pre_door_hand` (`user_id`, `hand_id`, `status`, `created_at`, `updated_at`) VALUES (#{userId}, #{handId}, #{status}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(DoorHand doorHand);

    /**
     * The `status != #{status}` condition makes the call report whether anything changed. For
     * example, with the row already at 20, calling with status 20 matches nothing and returns 0,
     * while calling with 30 returns 1.
     */
    @Update("UPDATE `pre_door_hand` SET `status` = #{status} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `status` != #{status}")
    int updateStatusById(@Param("id") long id, @Param("status") int status, @Param("updatedAt") long updatedAt);

    /**
     * Rows come back in ascending `id`, so those inserted first come first.
     */
    @Select("SELECT * FROM `pre_door_hand` WHERE `user_id` = #{userId} AND `status` = 20 ORDER BY id asc")
    List<DoorHand> findWaitOff(@Param("userId") long userId);
}
