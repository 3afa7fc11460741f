/*
 * Read-only lookups on pre_buttery_manage, whose rows link a buttery_id to a relation_id under a
 * numeric type; every query is scoped by user_id.
 */
package cn.ku52.taishan.finance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ButteryManageMapper {

    /**
     * Returns the id of the first row for that type and relation, or null when none exists.
     */
    @Select("SELECT `id` FROM `pre_buttery_manage` WHERE `user_id` = #{userId} AND `type` = #{type} AND `relation_id` = #{relationId} LIMIT 1")
    Long findIdByRelationId(@Param("userId") long userId, @Param("type") int type, @Param("relationId") long relationId);

    @Select("SELECT `type` FROM `pre_buttery_manage` WHERE `user_id` = #{userId} AND `buttery_id` = #{butteryId}")
    List<Integer> findTypeListByButteryId(@Param("userId") long userId, @Param("butteryId") long butteryId);

    /**
     * In this signature butteryId comes before type, unlike findIdByRelationId, so positional
     * calls must follow this order.
     */
    @Select("SELECT `relation_id` FROM `pre_buttery_manage` WHERE `user_id` = #{userId} AND `type` = #{type} AND `buttery_id` = #{butteryId}")
    List<Long> findRelationIdsByButteryId(@Param("userId") long userId, @Param("butteryId") long butteryId, @Param("type") int type);

    
}
