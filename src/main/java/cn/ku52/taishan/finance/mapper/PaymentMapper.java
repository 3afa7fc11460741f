/*
 * MyBatis mapper for the pre_payment table. It has two lookups by user and order, and both only
 * see rows with status 20 and type 10. It also has a batch insert that writes ids supplied by the
 * caller. Each SQL string constant feeds the annotation just below it, so editing a constant
 * changes the query that the matching method runs.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Payment;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface PaymentMapper {


    String sqlFindListByOrderId = "SELECT * FROM `pre_payment` WHERE `user_id` = #{userId} AND `order_id` = #{orderId} AND " +
            "`status` = 20 AND `type` = 10";

    /**
     * Both arguments are bound as prepared-statement parameters, and an order with no matching row
     * yields an empty list rather than null.
     */
    @Select(sqlFindListByOrderId)
    List<Payment> findListByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    String sqlFindOneByOrderId = "SELECT `id` FROM `pre_payment` WHERE `user_id` = #{userId} AND `order_id` = #{orderId} AND " +
            "`status` = 20 AND `type` = 10 LIMIT 1";

    /**
     * LIMIT 1 keeps MyBatis from throwing when several rows match a single-value return, and no
     * match gives null.
     */
    @Select(sqlFindOneByOrderId)
    String findIdByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    String sqlInsertList = "<script>INSERT INTO `pre_payment` (`id`, `user_id`, `employee_id`, `type`, `order_id`, `pay_type_id`, " +
            "`money`, `status`, `change_money`, `remark`, `real_money`, `created_at`, `updated_at`) VALUES <foreach collection='list' item='item" +
            "' index='index' separator=',' >  (#{item.id}, #{item.userId}, #{item.employeeId}, #{item.type}, " +
            "#{item.orderId}, #{item.payTypeId}, #{item.money}, #{item.status}, #{item.changeMoney}, #{item.remark}, #{item.realMoney}, #{item.createdAt}, " +
            "#{item.updatedAt}) </foreach> </script>";

    /**
     * The foreach renders one value tuple per item, so a list of three payments becomes one INSERT
     * of three rows and returns 3. The list must be non-empty, since an empty one leaves nothing
     * after VALUES.
     */
    @Insert(sqlInsertList)
    int insertList(List<Payment> list);
}
