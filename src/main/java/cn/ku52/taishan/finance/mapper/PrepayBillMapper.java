/*
 * Maps the pre_prepay_bill table through MyBatis: it marks bills as prepay by inserting their ids
 * and tells, singly or in bulk, which bill ids are marked.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.PrepayBill;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PrepayBillMapper {

    /**
     * Returns those of the given bill ids that are prepay bills.
     */
    @Select("<script>" +
            "SELECT `bill_id` FROM `pre_prepay_bill` WHERE `bill_id` IN " +
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<String> findBillIdsByIds(@Param("billIds") Collection<String> billIds);

    /**
     * Returns the bill id, or null when the bill is not a prepay bill.
     */
    @Select("SELECT `bill_id` FROM `pre_prepay_bill` WHERE `bill_id` = #{billId} LIMIT 1")
    String findOneByBillId(@Param("billId") String billId);

    /**
     * One multi-row INSERT for the whole list, which must be non-empty. No generated keys are
     * requested, so the objects' ids are not filled in; the result is the count of inserted rows.
     */
    @Insert("<script>" +
            "INSERT INTO `pre_prepay_bill` (`bill_id`, `created_at`, `updated_at`) VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' > " +
            " (#{item.billId}, #{item.createdAt}, #{item.updatedAt}) </foreach>" +
            "</script>")
    int insertList(List<PrepayBill> prepayBills);
}
