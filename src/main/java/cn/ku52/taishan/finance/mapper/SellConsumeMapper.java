/*
 * MyBatis mapper for pre_sell_consume rows, each tied to a consume id and a project. Rows enter
 * through insertList with whatever status the caller sets. They are changed by cancelByIds (10 to
 * 20), by updatePayByIds (10 to 30, stamping finish_at) or by updateStatusById with caller-chosen
 * statuses. Lookups come in two strengths: the Default ones see status 10 only, while
 * findIdByConsumeId and the Normal ones also accept 30. A row moved by updatePayByIds therefore
 * stays visible to the latter but not to the former.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.SellConsume;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SellConsumeMapper {

    String sqlInsertList = "<script>INSERT INTO `pre_sell_consume` (`user_id`, `star_level`, `consume_id`, " +
            "`project_id`, `quantity`, `sell_employee_id`, `status`, `consume_created_at`, `created_at`," +
            " `updated_at`, `service_type`, `clock_type`) VALUES <foreach collection='list' item='item" +
            "' index='index' separator=',' >  (#{item.userId}, #{item.starLevel}, " +
            "#{item.consumeId}, #{item.projectId}, #{item.quantity}, #{item.sellEmployeeId}, #{item.status}, " +
            "#{item.consumeCreatedAt}, #{item.createdAt}, #{item.updatedAt}, #{item.serviceType}, #{item.clockType}) </foreach> </script>";

    /**
     * The id column is absent from the insert list, so the database assigns ids and
     * useGeneratedKeys asks MyBatis to write them into each item's id property. The list must be
     * non-empty.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert(sqlInsertList)
    int insertList(List<SellConsume> list);

    String sqlUpdateStatusById = "UPDATE `pre_sell_consume` SET `status` = #{status} ," +
            "`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `status` = #{statusOriginal} AND `user_id` = #{userId}";

    /**
     * Guarded on statusOriginal and user_id, so a return of 1 means this call moved the row and 0
     * means the row was not at statusOriginal for that user.
     */
    @Update(sqlUpdateStatusById)
    int updateStatusById(@Param("userId") long userId, @Param("id") long id, @Param("statusOriginal") int statusOriginal,
                         @Param("status") int status, @Param("updatedAt") long updatedAt);

    String sqlUpdatePayByIds = "<script>UPDATE `pre_sell_consume` SET `finish_at` = #{updatedAt} ," +
            "`updated_at` = #{updatedAt} ,`status` = 30 WHERE `user_id` = #{userId} AND `status` = 10 AND `id` IN" +
            " <foreach collection='ids' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";

    /**
     * finish_at and updated_at receive the same updatedAt. For ids {7, 8} where 8 was already
     * cancelled, the return is 1 and 8 stays at 20. ids must be non-empty.
     */
    @Update(sqlUpdatePayByIds)
    int updatePayByIds(@Param("userId") long userId, @Param("updatedAt") long updatedAt, @Param("ids") Collection<Long> ids);


    String sqlFindDefaultOneByConsumeId = "SELECT * FROM `pre_sell_consume` WHERE `user_id` = #{userId} AND " +
            "`consume_id` = #{consumeId} AND `status` = 10 LIMIT 1";

    /**
     * Status 10 only, so the result is null when no row exists or the row has moved to 20 or 30.
     */
    @Select(sqlFindDefaultOneByConsumeId)
    SellConsume findDefaultOneByConsumeId(@Param("userId") long userId, @Param("consumeId") String consumeId);


    String sqlFindIdByConsumeId = "SELECT `id` FROM `pre_sell_consume` WHERE `user_id` = #{userId} AND " +
            "`consume_id` = #{consumeId} AND `status` IN ( 10,30) LIMIT 1";

    /**
     * Accepts status 10 or 30, so a row moved by updatePayByIds still returns its id. The result
     * is null only when neither status matches.
     */
    @Select(sqlFindIdByConsumeId)
    Long findIdByConsumeId(@Param("userId") long userId, @Param("consumeId") String consumeId);

    String sqlFindNormalIdByConsumeIds = "<script> SELECT `id` FROM `pre_sell_consume` WHERE `user_id` = #{userId}" +
            " AND `status` IN ( 10,30) AND `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item}  </foreach> LIMIT 1</script>";

    /**
     * Returns one id if any of the consume ids has a row at status 10 or 30, and null otherwise.
     * consumeIds must be non-empty.
     */
    @Select(sqlFindNormalIdByConsumeIds)
    Long findNormalIdByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);


    String sqlFindNormalListByConsumeIds = "<script> SELECT * FROM `pre_sell_consume` WHERE `user_id` = #{userId} AND " +
            "`status` IN ( 10,30) AND `consume_id` IN <foreach collection='consumeIds' " +
            "item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item}  </foreach></script>";

    /**
     * Returns all status 10 or 30 rows for the listed consume ids, and consumeIds must be
     * non-empty.
     */
    @Select(sqlFindNormalListByConsumeIds)
    List<SellConsume> findNormalListByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);

    String sqlFindDefaultListByConsumeIds = "<script> SELECT * FROM `pre_sell_consume` WHERE `user_id` = #{userId} AND " +
            "`status` = 10 AND `consume_id` IN <foreach collection='consumeIds' " +
            "item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item}  </foreach></script>";

    /**
     * Same as findNormalListByConsumeIds but restricted to status 10, so rows already moved to 30
     * are left out.
     */
    @Select(sqlFindDefaultListByConsumeIds)
    List<SellConsume> findDefaultListByConsumeIds(@Param("userId") long userId, @Param("consumeIds") Collection<String> consumeIds);


    String sqlCancelByIds = "<script>UPDATE `pre_sell_consume` SET `status` = 20 ,`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `status` = 10 " +
            "AND `id` IN <foreach collection='ids' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";

    /**
     * Returns how many listed ids were still at status 10. A row already at 30 or 20 is not
     * changed here, and ids must be non-empty.
     */
    @Update(sqlCancelByIds)
    int cancelByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids, @Param("updatedAt") long updatedAt);
}
