/*
 * Maps the pre_consume_lock table through MyBatis: one insert and a lookup of which consume ids
 * already have a lock row.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.ConsumeLock;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ConsumeLockMapper {

    /**
     * The generated id is written back into the given object's id; no user_id column is written.
     */
    @Insert("INSERT INTO `pre_consume_lock` (`consume_id`, `employee_id`, `created_at`, `updated_at`) " +
            "VALUES (#{consumeId}, #{employeeId}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(ConsumeLock consumeLock);

    /**
     * Filters only by consume id, with no user scope, and returns the given ids that have a lock
     * row. Without DISTINCT, an id with several rows appears more than once. The collection must
     * be non-empty, since the IN list is built only from its elements.
     */
    @Select("<script>" +
            "SELECT `consume_id` FROM `pre_consume_lock` WHERE `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<String> findConsumeIdsByConsumeIds(@Param("consumeIds") Collection<String> consumeIds);
}
