/*
 * Links orders to bill ids through rows of (user_id, order_id, bill_id) in pre_order_bill, with
 * bulk insert, pair delete and lookups by order.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.OrderBill;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface OrderBillMapper {

    /**
     * One multi-row INSERT with no generated keys; an empty list yields invalid SQL.
     */
    @Insert("<script>INSERT INTO `pre_order_bill` (`user_id`, `order_id`, `bill_id`) VALUES <foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.orderId}, #{item.billId}) </foreach> </script>")
    int insertList(List<OrderBill> orderBills);

    /**
     * Matches on the bill and order pair alone, without `user_id`, and removes every row with that
     * pair.
     */
    @Delete("DELETE FROM `pre_order_bill` WHERE `bill_id` = #{billId} AND `order_id` = #{orderId}")
    int deleteByOrderId(@Param("billId") String billId, @Param("orderId") String orderId);

    /**
     * Returns only the bill ids for the user's order, or an empty list when there are none.
     */
    @Select("SELECT `bill_id` FROM `pre_order_bill` WHERE `user_id` = #{userId} AND `order_id` = #{orderId}")
    List<String> findBillIdsByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    @Select("SELECT * FROM `pre_order_bill` WHERE `user_id` = #{userId} AND `order_id` = #{orderId}")
    List<OrderBill> findListByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);
}
