/*
 * Reads and writes orders in pre_order. Inserts use a caller-supplied string id. Updates either
 * change fixed column sets (pay fields, number, or a full snake_case map) or set any map of
 * columns through updateByIdForCloud. invalidById moves an order to status 20 only while both
 * status and payment_status are 10. findColumnName reads the table's column names from
 * INFORMATION_SCHEMA.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Order;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OrderMapper {

    /**
     * The order id comes from the caller, and no generated key is read back.
     */
    @Insert("INSERT INTO `pre_order` (`id`, `user_id`, `total_fee`, `project_fee`, `employee_id`, `payment_status`, `remark`, `status`, `split_bill`, `created_at`, `updated_at`) VALUES (#{id}, #{userId}, #{totalFee}, #{projectFee}, #{employeeId}, #{paymentStatus}, #{remark}, #{status}, #{splitBill}, #{createdAt}, #{updatedAt})")
    int insert(Order order);

    /**
     * Returns null when the user has no order with this id.
     */
    @Select("SELECT * FROM `pre_order` WHERE `user_id` = #{userId} AND `id` = #{id} LIMIT 1")
    Order findOneById(@Param("userId") long userId, @Param("id") String orderId);

    /**
     * Only an order whose status and payment_status are both 10 changes. Any other state, or a
     * repeat call, returns 0, so the row count tells whether the order was invalidated.
     */
    @Update("UPDATE `pre_order` SET `status` = 20 ," +
            "`updated_at` = #{updatedAt} WHERE `id` = #{id} " +
            "AND `payment_status` = 10 AND `status` = 10")
    int invalidById(@Param("id") String id, @Param("updatedAt") long updatedAt);

    /**
     * Writes the payment-time fields by `id` only, with no `user_id` condition. `status`,
     * `project_fee` and `created_at` are left unchanged.
     */
    @Update("UPDATE `pre_order` SET `small_change` = #{smallChange} ," +
            "`surcharge_fee` = #{surchargeFee} ," +
            "`remark` = #{remark} ," +
            "`number` = #{number} ," +
            "`total_fee` = #{totalFee} ," +
            "`member_id` = #{memberId} ," +
            "`card_id` = #{cardId} ," +
            "`percentage` = #{percentage} ," +
            "`split_bill` = #{splitBill} ," +
            "`payment_status` = #{paymentStatus} ," +
            "`updated_at` = #{updatedAt} ," +
            "`discount` = #{discount} ," +
            "`finish_at` = #{finishAt} " +
            "WHERE `id` = #{id}")
    int updateByIdForPay(Order order);

    /**
     * Each map key becomes a column name spliced into the SQL text inside backticks, with any
     * backtick in the key doubled so it stays inside the quoted identifier. Each value is bound as
     * a parameter. An empty map leaves SET with nothing after it, so the statement fails.
     */
    @Update("<script>UPDATE `pre_order` SET <foreach item='value' index='key' collection='map.entrySet()' separator=','> `${key.replaceAll(\"`\", \"``\")}`=#{value} </foreach> WHERE `id` = #{id}</script>")
    int updateByIdForCloud(@Param("id") String orderId, @Param("map") Map<String, Object> map);

    /**
     * Returns the column names that INFORMATION_SCHEMA reports for tables named pre_order; no
     * schema condition is applied.
     */
    @Select("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = 'pre_order'")
    List<String> findColumnName();

    /**
     * Keys here are snake_case column names, unlike the camelCase properties used by the other
     * statements. Every listed column, including `created_at` and `status`, is overwritten. The
     * map therefore must carry a value for each of them, and the row must match both `id` and
     * `user_id`.
     */
    @Update("UPDATE `pre_order` SET `number` = #{number} ," +
            "`total_fee` = #{total_fee} ," +
            "`project_fee` = #{project_fee} ," +
            "`service_fee` = #{service_fee} ," +
            "`room_fee` = #{room_fee} ," +
            "`tip_fee` = #{tip_fee} ," +
            "`surcharge_fee` = #{surcharge_fee} ," +
            "`member_id` = #{member_id} ," +
            "`card_id` = #{card_id} ," +
            "`percentage` = #{percentage} ," +
            "`discount` = #{discount} ," +
            "`small_change` = #{small_change} ," +
            "`employee_id` = #{employee_id} ," +
            "`status` = #{status} ," +
            "`payment_status` = #{payment_status} ," +
            "`split_bill` = #{split_bill} ," +
            "`remark` = #{remark} ," +
            "`finish_at` = #{finish_at} ," +
            "`clear_time` = #{clear_time} ," +
            "`created_at` = #{created_at} ," +
            "`updated_at` = #{updated_at} " +
            "WHERE `id` = #{id} AND `user_id` = #{user_id}")
    int updateForMap(Map<String, Object> map);

    /**
     * Changes only `number` and `updated_at`, matching by `id` alone.
     */
    @Update("UPDATE `pre_order` SET `number` = #{number} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id}")
    int updateNumberById(@Param("number") String number, @Param("updatedAt") long updatedAt, @Param("id") String id);
}
