/*
 * Writes and reads pre_bill_transfer rows, each tying a consume_id to a transfer_bill_id and a
 * receive_bill_id under a user. Rows are inserted in bulk by one multi-row INSERT. They are read
 * back by id, by consume id, or as one aggregated row per consume id.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.BillTransfer;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface BillTransferMapper {

    @Insert("<script>" +
        "INSERT INTO `pre_bill_transfer` " +
        "(`user_id`, `type`, `employee_id`, `consume_id`, `transfer_bill_id`, `receive_bill_id`, `created_at`, `updated_at`) " +
        "VALUES " +
        "<foreach collection='billTransferList' item='item' index='index' separator=',' > " +
        " (#{item.userId}, #{item.type}, #{item.employeeId}, #{item.consumeId}, #{item.transferBillId}, #{item.receiveBillId}, #{item.createdAt}, #{item.updatedAt}) </foreach> " +
        "</script>")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    int insertList(List<BillTransfer> billTransferList);

    /**
     * Filters on consume_id only, so it returns every transfer row recorded for the given
     * consumes, one per row, in whatever order the database yields.
     */
    @Select("<script>" +
        "SELECT * FROM `pre_bill_transfer` " +
        "WHERE `user_id` = #{userId} AND " +
        "`consume_id` IN <foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach></script>")
    List<BillTransfer> findListByReceiveConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    @Select("<script>" +
            "SELECT * FROM `pre_bill_transfer` " +
            "WHERE `user_id` = #{userId} AND " +
            "`id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            "</foreach></script>")
    List<BillTransfer> findListByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids);

    /**
     * Groups by consume_id and keeps the largest transfer_bill_id, so each consume id yields one
     * BillTransfer with only transferBillId and consumeId filled. For example, consume c1 with
     * rows b1 and b3 gives one object (c1, b3).
     */
    @Select("<script>" +
            "SELECT MAX(`transfer_bill_id`) transfer_bill_id,`consume_id` FROM `pre_bill_transfer` " +
            "WHERE `user_id` = #{userId} AND " +
            "`consume_id` IN <foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            "</foreach> GROUP BY `consume_id`</script>")
    List<BillTransfer> findLastListByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

}
