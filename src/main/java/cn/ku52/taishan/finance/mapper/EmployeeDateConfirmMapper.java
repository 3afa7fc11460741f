/*
 * Maps the pre_employee_date_confirm table through MyBatis: it finds a user's confirmation rows
 * for a set of employees on one date, then sets a status on chosen row ids. A caller can take the
 * ids from the rows it finds and pass them to the update.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.EmployeeDateConfirm;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface EmployeeDateConfirmMapper {

    /**
     * Despite the name, this returns whole rows of the given date.
     */
    @Select("<script>" +
            "SELECT * FROM `pre_employee_date_confirm` WHERE `user_id` = #{userId} AND `date` = #{date} AND `employee_id` IN " +
            "<foreach collection='employeeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<EmployeeDateConfirm> findIdsByEmployeeIds(@Param("userId") long userId, @Param("employeeIds") Collection<Long> employeeIds, @Param("date") String date);

    /**
     * Sets the same status and updatedAt on every listed id, but only on rows of this user, so ids
     * of another user stay unchanged. The int result is the count of updated rows. The ids
     * collection must be non-empty, since the IN list is built only from its elements.
     */
    @Update("<script>" +
            "UPDATE `pre_employee_date_confirm` SET `status` = #{status} ,`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    int updateStatusByIds(@Param("userId") long userId, @Param("status") int status, @Param("updatedAt") long updatedAt, @Param("ids") Collection<Long> ids);
}
