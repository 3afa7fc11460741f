/*
 * Maps the pre_timeout_add_consume table through MyBatis: it stores consume ids with a timeout_at
 * time, finds a user's records that are due at a given time or belong to given consumptions, and
 * deletes records singly or in bulk. Every query is scoped by user_id, so one user's records are
 * never read or deleted by another user's call.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.TimeoutAddConsume;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface TimeoutAddConsumeMapper {

    /**
     * Records whose timeout_at has been reached at time.
     */
    @Select("SELECT * FROM `pre_timeout_add_consume` WHERE `user_id` = #{userId} AND `timeout_at` <= #{time}")
    List<TimeoutAddConsume> findListByUserId(@Param("userId") long userId, @Param("time") long time);

    /**
     * Returns whole rows for the given consume ids of this user. A consume id with several rows
     * yields several records. The collection must be non-empty, since the IN list is built only
     * from its elements.
     */
    @Select("<script>" +
            "SELECT * FROM `pre_timeout_add_consume` WHERE `user_id` = #{userId} AND `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<TimeoutAddConsume> findListByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    /**
     * Deletes at most the one row with this id, and only when it belongs to the user; the result
     * is 0 or 1.
     */
    @Delete("DELETE FROM `pre_timeout_add_consume` WHERE `user_id` = #{userId} AND `id` = #{id}")
    int deleteById(@Param("userId") long userId, @Param("id") long id);

    /**
     * Bulk form of the delete above: ids of other users are left alone. The result counts the rows
     * actually removed, which can be fewer than the ids given. The collection must be non-empty.
     */
    @Delete("<script>" +
            "DELETE FROM `pre_timeout_add_consume` WHERE `user_id` = #{userId} AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    int deleteByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids);

    @Insert("<script>" +
            "INSERT INTO `pre_timeout_add_consume` (`user_id`, `consume_id`, `timeout_at`, `created_at`, `updated_at`) VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' > " +
            " (#{item.userId}, #{item.consumeId}, #{item.timeoutAt}, #{item.createdAt}, #{item.updatedAt}) </foreach>" +
            "</script>")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insertList(List<TimeoutAddConsume> timeoutAddConsumes);
}
