/*
 * Stores, looks up and removes discount tags, each scoped to a user by `user_id`. Lookups and
 * deletes both match on the pair (user, tag).
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.DiscountTag;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface DiscountTagMapper {
    /**
     * Inserts a tag row and writes the generated key back into the object's `id`.
     */
    @Insert("INSERT INTO " +
            "`pre_discount_tag` " +
            "(`user_id`, `tag`, `content`, `valid_end`, `created_at`, `updated_at`) " +
            "VALUES " +
            "(#{userId}, #{tag}, #{content}, #{validEnd}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(DiscountTag discountTag);

    /**
     * Returns the first row for this user and tag, or null when none exists. There is no ORDER BY,
     * so the row chosen among duplicates is not defined.
     */
    @Select("SELECT * FROM `pre_discount_tag` WHERE `user_id` = #{userId} AND `tag` = #{tag} LIMIT 1")
    DiscountTag findOneByTag(@Param("userId") long userId, @Param("tag") String tag);

    /**
     * Removes every row for this user and tag, not just one; the result is the number deleted.
     */
    @Delete("DELETE FROM `pre_discount_tag` WHERE `user_id` = #{userId} AND `tag` = #{tag}")
    int deleteByTag(@Param("userId") long userId, @Param("tag") String tag);
}
