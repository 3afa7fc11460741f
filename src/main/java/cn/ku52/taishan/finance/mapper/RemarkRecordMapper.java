/*
 * MyBatis mapper that inserts one row into pre_remark_record.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RemarkRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;

public interface RemarkRecordMapper {

    String sqlInsert = "INSERT INTO `pre_remark_record` (`user_id`, `pre_remark`, `hand_id`, `bill_id`, `remark`, `created_at`, " +
            "`updated_at`, `employee_id`) VALUES (#{userId}, #{preRemark}, #{handId}, #{billId}, #{remark}, #{createdAt}, #{updatedAt}, #{employeeId})";

    /**
     * useGeneratedKeys writes the database-assigned id back into remarkRecord.id after the insert,
     * so the new key is read from the object that was passed. The int return is the affected-row
     * count.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert(sqlInsert)
    int insert(RemarkRecord remarkRecord);
}
