/*
 * Looks up one pre_buttery row by numeric id within a user and returns null when the pair matches
 * nothing.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Buttery;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ButteryMapper {

    @Select("SELECT * FROM `pre_buttery` WHERE `user_id` = #{userId} AND `id` = #{id} LIMIT 1")
    Buttery findOneById(@Param("userId") long userId, @Param("id") long id);

}
