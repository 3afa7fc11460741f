/*
 * Stores per-order free consumption lines (project, price, quantity) and lists them back by order.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.OrderFreeConsume;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface OrderFreeConsumeMapper {

    /**
     * Inserts all lines in one statement and requests a generated id for each; an empty list
     * produces invalid SQL.
     */
    @Insert("<script>INSERT INTO `pre_order_free_consume` (`user_id`, `order_id`, `consume_id`, `project_id`, `price`, `quantity`, `created_at`, `updated_at`) VALUES <foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.orderId}, #{item.consumeId}, #{item.projectId}, #{item.price}, #{item.quantity}, #{item.createdAt}, #{item.updatedAt}) </foreach> </script>")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insertList(List<OrderFreeConsume> orderFreeConsumes);

    /**
     * Returns every line for the user's order in no set order, or an empty list.
     */
    @Select("SELECT * FROM `pre_order_free_consume` WHERE `user_id` = #{userId} AND `order_id` = #{orderId}")
    List<OrderFreeConsume> findListByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);
}
