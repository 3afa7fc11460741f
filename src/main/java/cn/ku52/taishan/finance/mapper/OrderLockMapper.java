/*
 * Keeps one row per (user, order) in pre_order_lock, which callers look up either as an id or as a
 * full row and add with insert.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.OrderLock;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface OrderLockMapper {

    /**
     * Fetches only the id; null means no row exists for the order, which makes this a cheap
     * existence test.
     */
    @Select("SELECT `id` FROM `pre_order_lock` WHERE `user_id` = #{userId} AND `order_id` = #{orderId} LIMIT 1")
    Long findIdByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    @Select("SELECT * FROM `pre_order_lock` WHERE `user_id` = #{userId} AND `order_id` = #{orderId} LIMIT 1")
    OrderLock findOneByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    /**
     * Inserts without requesting a generated key, so the object's `id` stays unset after the call.
     */
    @Insert("INSERT INTO `pre_order_lock` " +
            "(`user_id`, `order_id`, `created_at`, `updated_at`) " +
            "VALUES " +
            "(#{userId}, #{orderId}, #{createdAt}, #{updatedAt})")
    int insert(OrderLock orderLock);
}
