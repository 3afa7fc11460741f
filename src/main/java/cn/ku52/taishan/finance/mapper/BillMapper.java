/*
 * MyBatis statements over pre_bill, some joined to pre_consume, for finding, updating and
 * inserting bills. Every select except findActiveStatusList filters on user_id. The updates match
 * rows by id alone, so a caller must already know that the id belongs to the user. Finders with
 * "Service" in their name keep only rows with status 10 or 20. The collection finders expand their
 * argument into an IN list. Finders with a single-row return type return null when nothing
 * matches.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Bill;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BillMapper {

    /**
     * The foreach turns the collection into IN (?, ?, ...) with one bind per element. An empty
     * collection would render IN (), which MySQL rejects, so callers must pass at least one hand
     * id.
     */
    @Select("<script>" +
        "SELECT * FROM `pre_bill` " +
        "WHERE " +
        "`user_id` = #{userId} AND " +
        "`status` IN (10,20) AND " +
        "`hand_id` IN <foreach collection='handIds' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach>" +
        "</script>")
    List<Bill> findServiceByHandIds(@Param("userId") long userId, @Param("handIds") Collection<Long> handIds);

    /**
     * Uses the same filter as findServiceByHandIds but returns only bill ids, one per matching
     * row, so a hand id with two status 10/20 bills contributes two ids.
     */
    @Select("<script>" +
        "SELECT `id` FROM `pre_bill` " +
        "WHERE " +
        "`user_id` = #{userId} AND " +
        "`status` IN (10,20) AND " +
        "`hand_id` IN <foreach collection='handIds' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach>" +
        "</script>")
    List<String> findServiceIdsByHandIds(@Param("userId") long userId, @Param("handIds") Collection<Long> handIds);

    @Select("<script>" +
        "SELECT * FROM `pre_bill` " +
        "WHERE " +
        "`user_id` = #{userId} AND " +
        "`status` IN (10,20) AND " +
        "`batch_id` IN <foreach collection='batchIds' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach>" +
        "</script>")
    List<Bill> findServiceByBatchIds(@Param("userId") long userId, @Param("batchIds") Collection<String> batchIds);

    /**
     * LIMIT 1 with no ORDER BY makes this an existence probe. It returns the hand_id of whichever
     * matching row the database picks, or null when none of the given hand ids has a status 10 or
     * 20 bill.
     */
    @Select("<script>" +
        "SELECT `hand_id` FROM `pre_bill` " +
        "WHERE " +
        "`user_id` = #{userId} AND " +
        "`status` IN (10,20) AND " +
        "`hand_id` IN <foreach collection='handIds' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach>" +
        " LIMIT 1</script>")
    Long findHandIdServiceByHandIds(@Param("userId") long userId, @Param("handIds") Collection<Long> handIds);

    /**
     * Same status filter, keyed by bill id. Ids whose bill has any other status are left out of
     * the result without an error.
     */
    @Select("<script>" +
        "SELECT * FROM `pre_bill` " +
        "WHERE " +
        "`user_id` = #{userId} AND " +
        "`status` IN (10,20) AND " +
        "`id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach>" +
        "</script>")
    List<Bill> findServiceByIds(@Param("userId") long userId, @Param("ids") Collection<String> ids);

    /**
     * Unlike findServiceByIds, this query has no status filter, so bills in any status are
     * returned.
     */
    @Select("<script>" +
        "SELECT * FROM `pre_bill` " +
        "WHERE " +
        "`user_id` = #{userId} AND " +
        "`id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>" +
        " #{item} " +
        "</foreach>" +
        "</script>")
    List<Bill> findListByIds(@Param("userId") long userId, @Param("ids") Collection<String> ids);

    /**
     * There is no ORDER BY, so if several status 10/20 bills share the hand id, the database
     * decides which one LIMIT 1 returns.
     */
    @Select("SELECT * FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20) AND `hand_id` = #{handId} LIMIT 1")
    Bill findServiceByHandId(@Param("userId") long userId, @Param("handId") long handId);

    @Select("SELECT * FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20) AND `id` = #{id} LIMIT 1")
    Bill findServiceById(@Param("userId") long userId, @Param("id") String id);

    /**
     * Returns full bill rows, not only hand ids, for every status 10/20 bill in the batch.
     */
    @Select("SELECT * FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20) AND `batch_id` = #{batchId}")
    List<Bill> findHandIdByBatchId(@Param("userId") long userId, @Param("batchId") String batchId);

    /**
     * The WHERE clause tests consume columns, so bills without a consume row drop out and the LEFT
     * JOIN acts like an inner join. Only consume rows with status 10 on the room count.
     */
    @Select("SELECT bill.`id` FROM `pre_bill` AS bill LEFT JOIN `pre_consume` AS consume ON consume.`bill_id` = bill.`id` " +
        "WHERE bill.`user_id` = #{userId} AND bill.`status` IN (10,20) AND consume.`room_id` = #{roomId} AND consume.`status` = 10 LIMIT 1")
    String findServiceIdByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    @Select("SELECT bill.* FROM `pre_bill` AS bill LEFT JOIN `pre_consume` AS consume ON consume.`bill_id` = bill.`id` " +
        "WHERE bill.`user_id` = #{userId} AND bill.`status` IN (10,20) AND consume.`room_id` = #{roomId} AND consume.`status` = 10 LIMIT 1")
    Bill findServiceByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * A bill with several status-10 consume rows on the same room appears once per consume row, so
     * the list can contain duplicate ids.
     */
    @Select("SELECT bill.`id` FROM `pre_bill` AS bill LEFT JOIN `pre_consume` AS consume ON consume.`bill_id` = bill.`id` " +
        "WHERE bill.`user_id` = #{userId} AND bill.`status` IN (10,20) AND consume.`room_id` = #{roomId} AND consume.`status` = 10")
    List<String> findServiceIdsByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    @Select("SELECT bill.* FROM `pre_bill` AS bill LEFT JOIN `pre_consume` AS consume ON consume.`bill_id` = bill.`id` " +
        "WHERE bill.`user_id` = #{userId} AND bill.`status` IN (10,20) AND consume.`room_id` = #{roomId} AND consume.`status` = 10")
    List<Bill> findServiceListByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);


    @Select("SELECT `id` FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20) AND `hand_id` = #{handId} LIMIT 1")
    String findServiceIdByHandId(@Param("userId") long userId, @Param("handId") long handId);

    @Select("SELECT `id` FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20) AND `hand_id` = #{handId}")
    List<String> findServiceIdsByHandId(@Param("userId") long userId, @Param("handId") long handId);

    /**
     * This lookup has no status filter, so it finds a bill in any status.
     */
    @Select("SELECT * FROM `pre_bill` WHERE `user_id` = #{userId} AND `id` = #{id} LIMIT 1")
    Bill findOneById(@Param("userId") long userId, @Param("id") String id);

    /**
     * Returns the same rows as findServiceHandIdsByUserId below; only the order of the conditions
     * differs.
     */
    @Select("SELECT `hand_id` FROM `pre_bill` WHERE `status` IN (10,20) AND `user_id` = #{userId}")
    List<Long> findHandIdsByUserId(@Param("userId") long userId);

    @Select("SELECT `hand_id` FROM `pre_bill` WHERE `user_id` = #{userId} AND `id` = #{id} LIMIT 1")
    Long findHandIdById(@Param("userId") long userId, @Param("id") String id);

    @Select("SELECT * FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20)")
    List<Bill> findServiceByUserId(@Param("userId") long userId);

    @Select("SELECT `hand_id` FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20)")
    List<Long> findServiceHandIdsByUserId(@Param("userId") long userId);

    @Select("SELECT `id` FROM `pre_bill` WHERE `user_id` = #{userId} AND `status` IN (10,20)")
    List<String> findServiceIdsByUserId(@Param("userId") long userId);

    /**
     * This is the only select with no user_id filter. It returns status-10 bills of all users and
     * excludes status 20.
     */
    @Select("SELECT * FROM `pre_bill` WHERE `status` = 10")
    List<Bill> findActiveStatusList();

    /**
     * handId is bound as an int here while the other finders take a long, so hand ids above
     * Integer.MAX_VALUE cannot be passed.
     */
    @Select("SELECT * FROM `pre_bill` WHERE `user_id` = #{userId} AND `batch_id` = #{batchId} AND `hand_id` = #{handId} AND `status` IN (10,20) LIMIT 1")
    Bill findOneByBatchIdAndHandId(@Param("userId") long userId, @Param("batchId") String batchId, @Param("handId") int handId);

    @Select("SELECT `id` FROM `pre_bill` WHERE `user_id` = #{userId} AND `batch_id` = #{batchId} AND `status` IN (10,20)")
    List<String> findServiceIdsByBatchId(@Param("userId") long userId, @Param("batchId") String batchId);

    /**
     * Writes the new status unconditionally. Use updateStatusByIdAndStatusOriginal when the change
     * must depend on the current status.
     */
    @Update("UPDATE `pre_bill` SET `status` = #{status} ,`updated_at` = #{updatedAt} WHERE `id` = #{id}")
    int updateStatusById(@Param("id") String id, @Param("status") int status, @Param("updatedAt") long updatedAt);

    /**
     * Compare-and-set: the row changes only if its status still equals statusOriginal. For
     * example, a move from 10 to 20 on a row that is already at 20 updates nothing and returns 0,
     * so the caller can detect a concurrent change from the count.
     */
    @Update("UPDATE `pre_bill` SET `status` = #{status} ,`updated_at` = #{updatedAt} WHERE `id` = #{id} AND `status` = #{statusOriginal}")
    int updateStatusByIdAndStatusOriginal(@Param("id") String id, @Param("statusOriginal") int statusOriginal, @Param("status") int status, @Param("updatedAt") long updatedAt);

    /**
     * Overwrites only type_id, total_person, member_id, remark and updated_at. Any other fields
     * set on the Bill object are ignored.
     */
    @Update("UPDATE `pre_bill` SET " +
            "`type_id` = #{typeId} ," +
            "`total_person` = #{totalPerson} ," +
            "`member_id` = #{memberId} ," +
            "`remark` = #{remark} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id}")
    int updateById(Bill bill);

    /**
     * Sets the same service_type and updated_at on every listed bill in one statement. As with the
     * other IN lists, ids must not be empty.
     */
    @Update("<script>" +
            "UPDATE `pre_bill` SET " +
            "`service_type` = #{serviceType} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            "</foreach>" +
            "</script>")
    int updateServiceTypeByIds(@Param("serviceType") int serviceType, @Param("updatedAt") long updatedAt, @Param("ids") Collection<String> ids);

    @Update("UPDATE `pre_bill` SET `remark` = #{remark} ,`updated_at` = #{updatedAt} WHERE `id` = #{id}")
    int updateRemarkById(@Param("id") String id, @Param("remark") String remark, @Param("updatedAt") long updatedAt);

    @Update("UPDATE `pre_bill` SET `total_person` = #{totalPerson} ,`updated_at` = #{updatedAt} WHERE `id` = #{id}")
    int updateTotalPersonById(@Param("id") String id, @Param("totalPerson") int totalPerson, @Param("updatedAt") long updatedAt);

    /**
     * Moves all listed bills into the given batch in one statement, with the same non-empty
     * requirement on ids.
     */
    @Update("<script>UPDATE `pre_bill` SET" +
            " `batch_id` = #{batchId} ," +
            "`updated_at` = #{updatedAt}" +
            " WHERE `id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>" +
            " #{item} " +
            "</foreach></script>")
    int updateBatchIdByIds(@Param("batchId") String batchId, @Param("updatedAt") long updatedAt, @Param("ids") Collection<String> ids);

    /**
     * The id is taken from the Bill rather than generated, so the caller must assign a unique
     * string id first. All thirteen column values come from the object.
     */
    @Insert("INSERT INTO `pre_bill` " +
            "(`id`, `user_id`, `employee_id`, `batch_id`, `hand_id`, `service_type`, `status`, `remark`, `total_person`, `created_at`, `updated_at`, `type_id`, `member_id`) " +
            "VALUES " +
            "(#{id}, #{userId}, #{employeeId}, #{batchId}, #{handId}, #{serviceType}, #{status}, #{remark}, #{totalPerson}, #{createdAt}, #{updatedAt}, #{typeId}, #{memberId})")
    int insertForLeftOut(Bill bill);

}
