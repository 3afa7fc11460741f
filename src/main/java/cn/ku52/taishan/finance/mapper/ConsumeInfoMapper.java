/*
 * Stores per-consume audit data in `pre_consume_info`, keyed by `consume_id`. Creators are written
 * in batches, and cancellation details are stamped later on the same key.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.ConsumeInfo;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ConsumeInfoMapper {
    /**
     * MyBatis returns null when no row matches.
     */
    @Select("SELECT * FROM `pre_consume_info` WHERE `consume_id` = #{consumeId}")
    ConsumeInfo findOneByConsumeId(@Param("consumeId") String consumeId);

    /**
     * Builds a single multi-row INSERT that sets only `consume_id` and the creator. It returns the
     * total number of inserted rows.
     */
    @Insert("<script>" +
            "INSERT INTO `pre_consume_info` (`consume_id`, `create_employee_id`) VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' > " +
            " (#{item.consumeId}, #{item.createEmployeeId}) </foreach>" +
            " </script>")
    int insertList(List<ConsumeInfo> consumeInfos);

    /**
     * There is no `user_id` filter, so every row with this `consume_id` is updated.
     */
    @Update("UPDATE `pre_consume_info` SET `cancel_employee_id` = #{cancelEmployeeId} ,`cancel_at` = #{cancelAt} WHERE `consume_id` = #{consumeId}")
    int updateCancel(@Param("cancelEmployeeId") long cancelEmployeeId, @Param("cancelAt") long cancelAt, @Param("consumeId") String consumeId);
}
