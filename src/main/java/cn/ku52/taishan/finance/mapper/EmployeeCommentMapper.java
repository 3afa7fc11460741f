/*
 * Checks for and writes per-employee comments tied to an order, kept in pre_employee_comment.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.EmployeeComment;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface EmployeeCommentMapper {
    /**
     * Selects only the id; the boxed Long is null when the user has no comment for this order,
     * which lets callers test for existence.
     */
    @Select("SELECT `id` FROM `pre_employee_comment` WHERE `user_id` = #{userId} AND `order_id` = #{orderId} LIMIT 1")
    Long findOneByOrderId(@Param("userId") long userId, @Param("orderId") String orderId);

    /**
     * One multi-row INSERT for the whole list, with generated keys requested for each item. An
     * empty list produces an INSERT with no VALUES rows and fails.
     */
    @Insert("<script>" +
            "INSERT INTO `pre_employee_comment` (`user_id`, `employee_id`, `star_level`, `order_id`, `score`, `created_at`, `updated_at`) " +
            "VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.employeeId}, #{item.starLevel}, #{item.orderId}, #{item.score}, #{item.createdAt}, #{item.updatedAt}) </foreach> " +
            "</script>")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insertList(List<EmployeeComment> employeeComments);
}
