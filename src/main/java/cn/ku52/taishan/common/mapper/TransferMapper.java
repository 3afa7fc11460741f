/*
 * MyBatis mapper that writes change records to the transfer table in one statement.
 */
package cn.ku52.taishan.common.mapper;

import cn.ku52.taishan.common.entity.Transfer;

import java.util.List;

import org.apache.ibatis.annotations.Insert;

public interface TransferMapper {

    /**
     * One multi-row INSERT; pass at least one item.
     */
    String sqlInsertList = "<script>INSERT INTO `transfer` (`user_id`, `type`, `business_type`, `data`, `modify_data`, " +
            "`condition_data`, `created_at`) VALUES <foreach collection='list' item='item' separator=','> (#{item.userId}, " +
            "#{item.type}, #{item.businessType}, #{item.data}, #{item.modifyData}, #{item.conditionData}, #{item.createdAt}) " +
            "</foreach></script>";

    /**
     * Returns the affected row count, which TransferCommonService compares with the list size; id
     * is not among the written columns.
     */
    @Insert(sqlInsertList)
    int insertList(List<Transfer> list);
}
