/*
 * Writes consumption records to the pre_consume_record table, either one at a time or as a single
 * multi-row INSERT. Both statements list the same 24 columns in the same order, so a column added
 * to one must be added to the other. Each statement asks MyBatis to copy the database-generated
 * `id` back into the `id` property of the record objects passed in.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.ConsumeRecord;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;

public interface ConsumeRecordMapper {

    /**
     * Inserts one record, binding each column from the matching camelCase property; after it
     * returns, the record's `id` holds the generated key and the int result is the affected row
     * count.
     */
    @Insert("INSERT INTO `pre_consume_record` (`user_id`, `consume_id`, `type`, `hand`, `hand_id`, `room`, `room_id`, `employee`, `employee_ids`, `project`, `project_id`, `before_quantity`, `quantity`, `clock_type_string`, `clock_type`, `begin_time`, `end_time`, `bill_time`, `bill_employee`, `remark`, `operate_type`, `operator`, `created_at`, `updated_at`) VALUES (#{userId}, #{consumeId}, #{type}, #{hand}, #{handId}, #{room}, #{roomId}, #{employee}, #{employeeIds}, #{project}, #{projectId}, #{beforeQuantity}, #{quantity}, #{clockTypeString}, #{clockType}, #{beginTime}, #{endTime}, #{billTime}, #{billEmployee}, #{remark}, #{operateType}, #{operator}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(ConsumeRecord consumeRecord);

    /**
     * Builds one INSERT with a VALUES tuple per list element, joined by commas. An empty list
     * leaves nothing after VALUES, so the statement fails; callers must pass at least one record.
     */
    @Insert("<script>" +
            "INSERT INTO `pre_consume_record` " +
            "(`user_id`, `consume_id`, `type`, `hand`, " +
            "`hand_id`, `room`, `room_id`, `employee`, " +
            "`employee_ids`, `project`, `project_id`, `before_quantity`, " +
            "`quantity`, `clock_type_string`, `clock_type`, `begin_time`, " +
            "`end_time`, `bill_time`, `bill_employee`, `remark`, " +
            "`operate_type`, `operator`, `created_at`, `updated_at`) " +
            "VALUES " +
            "<foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.consumeId}, #{item.type}, #{item.hand}, #{item.handId}, #{item.room}, #{item.roomId}, #{item.employee}, #{item.employeeIds}, #{item.project}, #{item.projectId}, #{item.beforeQuantity}, #{item.quantity}, #{item.clockTypeString}, #{item.clockType}, #{item.beginTime}, #{item.endTime}, #{item.billTime}, #{item.billEmployee}, #{item.remark}, #{item.operateType}, #{item.operator}, #{item.createdAt}, #{item.updatedAt}) </foreach> " +
            "</script>")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insertList(List<ConsumeRecord> consumeRecords);
}
