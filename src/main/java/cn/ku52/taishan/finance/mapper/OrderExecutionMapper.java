/*
 * Records execution state per order in pre_order_execution. A row is inserted with a caller-chosen
 * id. It is later finished by updateStatusById, which only acts while the status is still 10.
 * findLastOneByOrderId reads back the newest row for an order.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.OrderExecution;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OrderExecutionMapper {
    /**
     * The caller must supply `id`, since no generated key is requested.
     */
    @Insert("INSERT INTO `pre_order_execution` (`id`, `user_id`, `order_id`, `data`, `status`, `created_at`, `updated_at`) VALUES (#{id}, #{userId}, #{orderId}, #{data}, #{status}, #{createdAt}, #{updatedAt})")
    int insert(OrderExecution orderExecution);

    /**
     * The `status` = 10 guard lets a row leave status 10 only once. A second call, or one racing
     * it, matches nothing and returns 0, so callers can tell who won. `data` is replaced in the
     * same write.
     */
    @Update("UPDATE `pre_order_execution` SET `status` = #{status} ," +
            "`updated_at` = #{updatedAt} ," +
            "`data` = #{data} " +
            "WHERE `id` = #{id} " +
            "AND `status` = 10 " +
            "AND `user_id` = #{userId}")
    int updateStatusById(@Param("userId") long userId, @Param("id") long id, @Param("data") String data, @Param("status") int status, @Param("updatedAt") long updatedAt);

    /**
     * Newest by `created_at`; rows with equal timestamps are ordered by higher `id`, so the result
     * stays deterministic. Returns null when the order has no rows.
     */
    @Select("SELECT * FROM `pre_order_execution` WHERE `user_id` = #{userId} AND `order_id` = #{orderId} ORDER BY `created_at` DESC,`id` DESC LIMIT 1")
    OrderExecution findLastOneByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);
}
