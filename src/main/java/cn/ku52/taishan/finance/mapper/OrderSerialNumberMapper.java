/*
 * Keeps a per-user, per-date counter in pre_order_serial_number. A caller reads the row for a date
 * with findNumberByDate. It then either inserts the first row for that date or advances the
 * counter with updateNumberById, which succeeds only if no other caller advanced it first.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.OrderSerialNumber;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OrderSerialNumberMapper {

    /**
     * Returns null when the user has no counter for this date string yet, which is the case where
     * insert is needed.
     */
    @Select("SELECT * FROM `pre_order_serial_number` WHERE `user_id` = #{userId} AND `date` = #{date} LIMIT 1")
    OrderSerialNumber findNumberByDate(@Param("userId") long userId, @Param("date") String date);

    /**
     * Compare-and-set step: the row is changed only if it still holds number − 1. Example: stored
     * 7, call with 8 → 1 row and the counter becomes 8. If another caller already wrote 8, the
     * same call returns 0 and the caller must read again.
     */
    @Update("UPDATE `pre_order_serial_number` SET `number` = #{number} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `number` = #{number} - 1")
    int updateNumberById(@Param("id") long id, @Param("number") int number, @Param("updatedAt") long updatedAt);

    /**
     * Creates the counter row for a date and writes the generated key into the object's `id`,
     * ready for later updateNumberById calls.
     */
    @Insert("INSERT INTO `pre_order_serial_number` " +
            "(`user_id`, `date`, `number`, `created_at`, `updated_at`) " +
            "VALUES " +
            "(#{userId}, #{date}, #{number}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(OrderSerialNumber orderSerialNumber);
}
