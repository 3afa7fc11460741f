/*
 * Maps the pre_auto_consume table through MyBatis: two lookups by a set of consume ids scoped to a
 * user, and a batch insert. The IN lists are built by <foreach> from the given collection, and
 * each value is bound with #{} as a statement parameter.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.AutoConsume;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AutoConsumeMapper {

    /**
     * Returns the subset of the given consume ids that have a row of this user and type; the
     * result carries no set order and no dedupe, so a consume id with two rows appears twice. The
     * collection must hold at least one id, because the IN list is built only from its elements.
     */
    @Select("<script>" +
            "SELECT `consume_id` FROM `pre_auto_consume` WHERE `user_id` = #{userId} AND `type` = #{type} AND `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<String> findConsumeIdsByConsumeIds(@Param("userId") long userId, @Param("type") int type, @Param("consumeIds") Collection<String> consumeIds);

    /**
     * Unlike the lookup above it does not filter by type, so it returns project ids of every type.
     * Several rows can share a project, so the list can hold duplicates. It needs a non-empty
     * collection for the same reason.
     */
    @Select("<script>" +
            "SELECT `project_id` FROM `pre_auto_consume` WHERE `user_id` = #{userId} AND `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<Long> findProjectIdsByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    @Insert("<script>" +
            "INSERT INTO `pre_auto_consume` (`user_id`, `type`, `consume_id`, `project_id`, `quantity`, `created_at`, `updated_at`) VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' > " +
            " (#{item.userId}, #{item.type}, #{item.consumeId}, #{item.projectId}, #{item.quantity}, #{item.createdAt}, #{item.updatedAt}) </foreach>" +
            "</script>")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insertList(List<AutoConsume> autoConsumes);
}
