/*
 * MyBatis mapper for pre_batch with two statements: a lookup of one batch by its string id within
 * a user, and an insert that writes a caller-supplied id and timestamps.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Batch;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface BatchMapper {

    /**
     * Returns null when no row matches both user_id and id.
     */
    @Select("SELECT * FROM `pre_batch` WHERE `user_id` = #{userId} AND `id` = #{id} LIMIT 1")
    Batch findOneById(@Param("userId") long userId, @Param("id") String id);

    @Insert("INSERT INTO `pre_batch` (`id`, `user_id`, `employee_id`, `created_at`, `updated_at`) " +
            "VALUES " +
            "(#{id}, #{userId}, #{employeeId}, #{createdAt}, #{updatedAt})")
    int insert(Batch batch);

}
