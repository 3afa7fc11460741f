/*
 * Reads pre_buttery_notice rows scoped by user_id and filtered on notice_type, buttery_id, room_id
 * and type_value. Rows with room_id -1 are handled specially: one query accepts them alongside a
 * given room, and others select only them. Some queries fix notice_type at 40 or 10 instead of
 * taking it as a parameter.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.ButteryNotice;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ButteryNoticeMapper {

    /**
     * IN (roomId, -1) matches both the room's own row and a -1 row. When both exist, the database
     * decides which id LIMIT 1 returns.
     */
    @Select("SELECT `id` FROM `pre_buttery_notice` WHERE `user_id` = #{userId} AND `notice_type` = #{type} AND `room_id` IN (#{roomId} , -1) AND `type_value` = #{typeValue} LIMIT 1")
    Long findIdByRoomIdAndTypeValue(@Param("userId") long userId, @Param("type") int type, @Param("roomId") long roomId, @Param("typeValue") long typeValue);

    @Select("SELECT * FROM `pre_buttery_notice` WHERE `user_id` = #{userId} AND `notice_type` = #{type} AND `buttery_id` = #{butteryId}")
    List<ButteryNotice> findListByButteryId(@Param("userId") long userId, @Param("butteryId") long butteryId, @Param("type") int type);

    /**
     * Fixes notice_type at 40 and has no room_id filter, so -1 entries appear in the list
     * alongside real room ids.
     */
    @Select("SELECT `room_id` FROM `pre_buttery_notice` WHERE `user_id` = #{userId} AND `notice_type` = 40 AND `buttery_id` = #{butteryId}")
    List<Long> findRoomIdsByButteryId(@Param("userId") long userId, @Param("butteryId") long butteryId);

    @Select("SELECT `type_value` FROM `pre_buttery_notice` WHERE `user_id` = #{userId} AND `buttery_id` = #{butteryId} AND `notice_type` = #{type} AND `room_id` = -1")
    List<Long> findTypeValueListByButteryIdAndType(@Param("userId") long userId, @Param("butteryId") long butteryId, @Param("type") int type);

    /**
     * Returns the type_value, not the id, of the first room_id -1 row with notice_type 40, or null
     * when there is none.
     */
    @Select("SELECT `type_value` FROM `pre_buttery_notice` WHERE `user_id` = #{userId} AND `buttery_id` = #{butteryId} AND `notice_type` = 40 AND `room_id` = -1 LIMIT 1")
    Long findIdByButteryIdAndTypeVoice(@Param("userId") long userId, @Param("butteryId") long butteryId);

    /**
     * Requires type_value -1, notice_type 10 and room_id -1 together, and returns null when no
     * such row exists.
     */
    @Select("SELECT `id` FROM `pre_buttery_notice` WHERE `user_id` = #{userId} AND `buttery_id` = #{butteryId} AND `type_value` = -1 AND `notice_type` = 10 AND `room_id` = -1 LIMIT 1")
    Long findIdByButteryId(@Param("userId") long userId, @Param("butteryId") long butteryId);

}
