/*
 * Inserts one back-bill row through MyBatis.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.BackBill;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;

@Mapper
public interface BackBillMapper {

    @Insert("INSERT INTO `pre_back_bill` (`user_id`, `bill_id`, `employee_id`, `type`, `remark`, `created_at`, `updated_at`) " +
            "VALUES (#{userId}, #{billId}, #{employeeId}, #{type}, #{remark}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(BackBill backBill);
}
