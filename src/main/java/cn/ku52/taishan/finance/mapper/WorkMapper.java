package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Work;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 作品时间
 */
public interface WorkMapper {

    /**
     * 批量写入
     *
     * @param workList 作品列表
     * @return 影响行数
     */
    @Insert("<script>" +
            "INSERT INTO `pre_work` " +
            "(`id`, `user_id`, `bill_id`, `consume_id`, `project_id`, `service_type`, " +
            "`star_level`, `clock_type`, `employee_id`, `quantity`, `status`, `created_at`, `updated_at`) " +
            "VALUES " +
            "<foreach collection='workList' item='item' index='index' separator=',' >" +
            "  (#{item.id}, #{item.userId}, #{item.billId}, #{item.consumeId}, #{item.projectId}, #{item.serviceType}," +
            " #{item.starLevel}, #{item.clockType}, #{item.employeeId}, #{item.quantity}, #{item.status}, #{item.createdAt}, #{item.updatedAt})" +
            " </foreach>" +
            " </script>")
    int insertList(List<Work> workList);

    /**
     * 按 ID 列表作废
     *
     * @param ids       主键 ID 列表
     * @param updatedAt 更新时间
     * @return 影响行数
     */
    @Update("<script>UPDATE `pre_work` SET `status` = 20 ,`updated_at` = #{updatedAt} " +
            "WHERE `id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach> AND `status` = 10" +
            "</script>")
    int invalidByIds(@Param("ids") Collection<String> ids, @Param("updatedAt") long updatedAt);

    /**
     * 按主键修改
     *
     * @param work 工作对象（业务相关）
     * @return 影响行数
     */
    @Update("UPDATE `pre_work` SET `project_id` = #{projectId} ,`employee_id` = #{employeeId} " +
            ",`clock_type` = #{clockType} ,`quantity` = #{quantity} ,`service_type` = #{serviceType} " +
            ",`star_level` = #{starLevel} ,`updated_at` = #{updatedAt} WHERE `id` = #{id}")
    int updateById(Work work);

    /**
     * 批量账单ID更新
     *
     * @param billId    账单ID
     * @param ids       主键ID列表
     * @param updatedAt 更新时间
     * @return 影响行数
     */
    @Update("<script>UPDATE `pre_work` SET `bill_id` = #{billId} ,`updated_at` = #{updatedAt} " +
            "WHERE `id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    int updateBillIdByIds(@Param("billId") String billId, @Param("ids") Collection<String> ids, @Param("updatedAt") long updatedAt);

    /**
     * 批量更新服务类型
     *
     * @param serviceType 服务类型
     * @param ids         主键ID列表
     * @param updatedAt   更新时间
     * @return 影响行数
     */
    @Update("<script>UPDATE `pre_work` SET `service_type` = #{serviceType} ,`updated_at` = #{updatedAt} " +
            "WHERE `id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    int updateServiceTypeByIds(@Param("serviceType") int serviceType, @Param("ids") Collection<String> ids, @Param("updatedAt") long updatedAt);

    /**
     * 按账单ID查询正常状态的列表
     *
     * @param userId 用户ID
     * @param billId 账单ID
     * @return 列表
     */
    @Select("SELECT * FROM `pre_work` WHERE `user_id` = #{userId} AND `bill_id` = #{billId} AND `status` = 10")
    List<Work> findNormalListByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * 按消费ID列表批量查询
     *
     * @param userId     用户ID
     * @param consumeIds 消费ID列表
     * @return 员工作品耗时列表
     */
    @Select("<script> " +
            "SELECT * FROM pre_work " +
            " WHERE `user_id` = #{userId} AND `consume_id` IN" +
            " <foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            " </foreach>" +
            "</script>")
    List<Work> findByConsumeIds(@Param("userId") long userId, @Param("consumeIds") List<String> consumeIds);

    /**
     * 根据消费ID列表批量查询正常状态的耗时纪录
     *
     * @param userId     用户ID
     * @param consumeIds 消费服务ID集合
     * @return 作品耗时列表
     */
    @Select("<script> " +
            "SELECT * " +
            "FROM `pre_work`  WHERE " +
            "`user_id` = #{userId} AND `status` = 10 AND `consume_id` IN" +
            " <foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            " </foreach>" +
            "</script>")
    List<Work> findNormalListByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    /**
     * 根据消费ID列表查询一条正常状态的耗时纪录ID
     *
     * @param userId     用户ID
     * @param consumeIds 消费服务ID集合
     * @return 耗时纪录ID
     */
    @Select("<script> " +
            "SELECT `id` " +
            "FROM `pre_work`  WHERE " +
            "`user_id` = #{userId} AND `status` = 10 AND `consume_id` IN" +
            " <foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            " </foreach>" +
            " LIMIT 1" +
            "</script>")
    String findNormalIdByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    /**
     * 根据消费ID查询正常状态的耗时数据列表
     *
     * @param userId    用户ID
     * @param consumeId 消费ID
     * @return 耗时数据
     */
    @Select("SELECT * " +
            "FROM `pre_work`  WHERE " +
            "`user_id` = #{userId} AND `status` = 10 AND `consume_id` = #{consumeId}")
    List<Work> findNormalListByConsumeId(@Param("userId") long userId, @Param("consumeId") String consumeId);
}
