/*
 * Links orders to consumption ids in pre_order_consume, with an `is_prepay` flag per link. Inserts
 * are done in bulk. Reads go either from an order to its consume ids or rows, or from a set of
 * consume ids back to their orders. Every read is scoped by `user_id`, but the delete is not.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.OrderConsume;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface OrderConsumeMapper {

    /**
     * Inserts all links in one statement, without generated keys; the list must be non-empty.
     */
    @Insert("<script>INSERT INTO `pre_order_consume` (`user_id`, `order_id`, `consume_id`, `is_prepay`) VALUES <foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.orderId}, #{item.consumeId}, #{item.isPrepay}) </foreach> </script>")
    int insertList(List<OrderConsume> orderConsumes);

    /**
     * Returns consume ids of every link for the order, whatever the `is_prepay` value.
     */
    @Select("SELECT `consume_id` FROM `pre_order_consume` WHERE `user_id` = #{userId} AND `order_id` = #{orderId}")
    List<String> findConsumeIdsByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    @Select("SELECT * FROM `pre_order_consume` WHERE `user_id` = #{userId} AND `order_id` = #{orderId}")
    List<OrderConsume> findListByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    /**
     * Same lookup as findConsumeIdsByOrderId, narrowed to links whose `is_prepay` is 10.
     */
    @Select("SELECT `consume_id` FROM `pre_order_consume` WHERE `user_id` = #{userId} AND `is_prepay` = 10 AND `order_id` = #{orderId}")
    List<String> findPrepayConsumeIdsByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    /**
     * Reverse lookup: one consume id can appear under several orders, so the result may have more
     * rows than ids given. An empty collection leaves the IN list empty and the query fails.
     */
    @Select("<script> SELECT * FROM `pre_order_consume` WHERE `user_id` = #{userId} AND `consume_id` IN <foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item}  </foreach></script>")
    List<OrderConsume> findListByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    /**
     * Deletes by the (consume, order) pair with no user condition, and removes duplicates of that
     * pair together.
     */
    @Delete("DELETE FROM `pre_order_consume` WHERE `consume_id` = #{consumeId} AND `order_id` = #{orderId}")
    int deleteByOrderId(@Param("consumeId") String consumeId, @Param("orderId") String orderId);
}
