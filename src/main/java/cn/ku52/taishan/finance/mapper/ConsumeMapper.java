/*
 * Maps reads and writes of the pre_consume table through MyBatis SQL annotations. Most reads are
 * scoped by a user_id. Updates, apart from updateForMap, match rows by id alone. Reads filter on
 * fixed codes in status, pay and service_end, either for a single row, bill or room, or for a
 * collection of bill or row ids expanded into an IN list by a script foreach. Several reads join
 * pre_work to select by employee, and one joins pre_bill. Writes are mostly guarded: the WHERE
 * clause names the expected current status or pay, so the returned count shows whether the row was
 * in that state. A row reaches pay 20 through payYesById only after updateToPayLockByIds has moved
 * it from 10 to 30.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.Consume;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ConsumeMapper {
    /**
     * Matching on both id and user_id means a row owned by another user is treated like a missing
     * row, so the result is null rather than an error.
     */
    @Select("SELECT * FROM `pre_consume` WHERE `id` = #{id} AND `user_id` = #{userId} LIMIT 1")
    Consume findOneById(@Param("userId") long userId, @Param("id") String id);

    /**
     * Returns only the id, or null when no row of this user has it, which lets callers test
     * existence without loading the whole row.
     */
    @Select("SELECT `id` FROM `pre_consume` WHERE `id` = #{id} AND `user_id` = #{userId} LIMIT 1")
    String findIdById(@Param("userId") long userId, @Param("id") String id);

    /**
     * No DISTINCT is used, so a room with several qualifying rows appears once per row; rows with
     * star_level or room_id equal to 0 are left out.
     */
    @Select("SELECT `room_id` FROM " +
            "`pre_consume` WHERE " +
            "`user_id` = #{userId} AND " +
            "`service_end` = 0 AND " +
            "`star_level` != 0 AND " +
            "`room_id` != 0 AND " +
            "`pay` != 20 AND `status` = 10")
    List<Long> findRoomIdsByUserId(@Param("userId") long userId);

    /**
     * Changes price only while status is 10 and pay is 10; a return of 0 means the row is missing
     * or has left either state. Money values travel as strings.
     */
    @Update("UPDATE `pre_consume` SET " +
            "`modify_money` = #{modifyMoney} ," +
            "`price` = #{price} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `status` = 10 AND `pay` = 10")
    int updatePriceById(@Param("id") String id, @Param("modifyMoney") String modifyMoney, @Param("price") String price, @Param("updatedAt") long updatedAt);

    /**
     * Moves status from 10 to 20 only once: a second call finds status already 20 and returns 0,
     * and updated_at keeps the first call's time.
     */
    @Update("UPDATE `pre_consume` SET " +
            "`status` = 20 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `status` = 10")
    int invalidById(@Param("id") String id, @Param("updatedAt") long updatedAt);

    /**
     * Unguarded by status or pay, so it rewrites service_type and all three price fields whatever
     * state the row is in.
     */
    @Update("UPDATE `pre_consume` SET " +
            "`service_type` = #{serviceType} ," +
            "`price` = #{price} ," +
            "`base_price` = #{basePrice} ," +
            "`price_plan_id` = #{pricePlanId} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id}")
    int updateServiceTypeById(@Param("id") String id, @Param("serviceType") int serviceType,
                              @Param("price") String price, @Param("pricePlanId") long pricePlanId, @Param("basePrice") String basePrice, @Param("updatedAt") long updatedAt);

    /**
     * Like updateServiceTypeById but leaves service_type and base_price as they are.
     */
    @Update("UPDATE `pre_consume` SET " +
            "`price` = #{price} ," +
            "`price_plan_id` = #{pricePlanId} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id}")
    int updatePriceAndPlanIdById(@Param("id") String id, @Param("price") String price, @Param("pricePlanId") long pricePlanId, @Param("updatedAt") long updatedAt);

    /**
     * Builds one multi-row INSERT, one VALUES tuple per list element in list order, and returns
     * the number of rows inserted. The list must not be empty, or the statement ends at VALUES
     * with no tuples. The 20 columns and 20 values must stay in the same order. modify_money,
     * discount_money and finish_at are not written here.
     */
    @Insert({
            "<script>",
            "INSERT INTO `pre_consume` (",
            "`id`, `user_id`, `bill_id`, `base_price`, `allow_discount`, `price_plan_id`, `price`, `project_id`, `room_id`, `service_type`, `quantity`, `star_level`, `clock_type`,",
            "`service_begin`, `service_end`, `service_time`, `status`, `pay`, `created_at`, `updated_at`) VALUES ",
            "<foreach collection='consumeList' item='item' index='index' separator=',' > ",
            " (#{item.id}, #{item.userId}, #{item.billId}, #{item.basePrice}, #{item.allowDiscount}, #{item.pricePlanId}, #{item.price}, #{item.projectId}, ",
            "#{item.roomId}, #{item.serviceType}, #{item.quantity}, #{item.starLevel}, #{item.clockType}, #{item.serviceBegin}, #{item.serviceEnd}, #{item.serviceTime}, ",
            "#{item.status}, #{item.pay}, #{item.createdAt}, #{item.updatedAt}) ",
            "</foreach>",
            "</script>"
    })
    int insertList(List<Consume> consumeList);

    /**
     * billIds must be non-empty, since an empty collection renders IN () and MySQL rejects it;
     * this holds for every foreach IN list below. No status filter is applied, so rows with any
     * status are returned.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findListByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * Same filter as findNormalListByBillIds but returns only the ids.
     */
    @Select({
            "<script>",
            "SELECT `id` FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<String> findNormalIdsByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * Limits the rows to status 10 across all given bills.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findNormalListByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * Adds service_end = 0 to the status 10 filter, so rows whose service_end has been set are
     * excluded.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `service_end` = 0 AND `status` = 10 AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findNotFinishListByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * Selects only rows with pay exactly 20, the complement of findNotPayListByBillIds within
     * status 10.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` = 20 AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findPayListByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * pay != 20 includes both 10 and 30, so rows moved by updateToPayLockByIds are still returned
     * here.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findNotPayListByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * Id-only form of findNotPayListByBillIds with the same conditions.
     */
    @Select({
            "<script>",
            "SELECT `id` FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `bill_id` IN",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<String> findNotPayIdsByBillIds(@Param("userId") long userId, @Param("billIds") Collection<String> billIds);

    /**
     * The user_id condition drops any id that belongs to another user, so the result can be
     * shorter than ids.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findListByIds(@Param("userId") long userId, @Param("ids") Collection<String> ids);

    /**
     * Single-bill form of findNormalListByBillIds.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `bill_id` = #{billId}")
    List<Consume> findNormalListByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Single-bill form of findPayListByBillIds.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` = 20 AND `bill_id` = #{billId}")
    List<Consume> findNormalPayYesListByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Returns every row of the bill whatever its status or pay.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `bill_id` = #{billId}")
    List<Consume> findListByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Id-only form of findListByBillId, also without status filtering.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `bill_id` = #{billId}")
    List<String> findIdsByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * LIMIT 1 makes this an existence check: any id is returned, or null if no unpaid status 10
     * row is in the bill.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `bill_id` = #{billId} LIMIT 1")
    String findIdNotPayByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Same check as findIdNotPayByBillId but keyed by room_id.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `room_id` = #{roomId} LIMIT 1")
    String findIdNotPayByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * Picks rows whose pay is exactly 30, the value that updateToPayLockByIds sets.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` = 30 AND `bill_id` = #{billId}")
    List<String> findIdsLockByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * pay != 20 returns rows at 10 or 30 alike.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `bill_id` = #{billId}")
    List<Consume> findListNotPayByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Id-only form of findListNotPayByBillId.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `bill_id` = #{billId}")
    List<String> findIdListNotPayByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Unlike findIdListNotPayByBillId, this requires pay to be exactly 10, so rows at 30 are
     * excluded.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` = 10 AND `bill_id` = #{billId}")
    List<String> findIdListPayNoByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * Returns one id, or null, for a row that is still at service_end 0, status 10 and not at pay
     * 20.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `service_end` = 0 AND `status` = 10 AND `pay` != 20 AND `bill_id` = #{billId} LIMIT 1")
    String findIdNotFinishByBillId(@Param("userId") long userId, @Param("billId") String billId);

    /**
     * No pay condition here, so rows with pay 20 whose service_end is 0 are included.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `user_id` = #{userId} AND `service_end` = 0 AND `status` = 10 AND `bill_id` = #{billId}")
    List<Consume> findListNotFinishByBillId(@Param("userId") long userId, @Param("billId") String billId);


    /**
     * ids must be non-empty. Ids of other users or of rows with pay 20 drop out of the result.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = 10 AND `pay` != 20 AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findNotPayByIds(@Param("userId") long userId, @Param("ids") Collection<String> ids);

    /**
     * time is an inclusive lower bound on created_at, so rows created exactly at time are
     * included.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` WHERE " +
            "`status` = 10 AND " +
            "`service_end` = 0 AND " +
            "`created_at` >= #{time} AND " +
            "`user_id` = #{userId}")
    List<Consume> findNotEndList(@Param("userId") long userId, @Param("time") long time);

    /**
     * Same as findNotEndList restricted to one room_id.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `status` = 10 AND `service_end` = 0 AND `room_id` = #{roomId} AND `created_at` >= #{time} AND `user_id` = #{userId}")
    List<Consume> findNotFinishListByRoomId(@Param("userId") long userId, @Param("roomId") long roomId, @Param("time") long time);

    /**
     * Runs the same conditions as findNotEndList; only the order of the predicates differs.
     */
    @Select("SELECT * FROM " +
            "`pre_consume` " +
            "WHERE `status` = 10 AND `service_end` = 0 AND `user_id` = #{userId} AND `created_at` >= #{time}")
    List<Consume> findListForNotEnd(@Param("userId") long userId, @Param("time") long time);

    /**
     * status is supplied by the caller rather than fixed at 10.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = #{status} AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findListByIdsAndStatus(@Param("userId") long userId, @Param("status") int status, @Param("ids") Collection<String> ids);

    /**
     * LIMIT 1 follows the IN list, so the result is one matching id or null.
     */
    @Select({
            "<script>",
            "SELECT `id` FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = #{status} AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            " LIMIT 1",
            "</script>"
    })
    String findIdByIdsAndStatus(@Param("userId") long userId, @Param("status") int status, @Param("ids") Collection<String> ids);

    /**
     * Both status and pay are caller-supplied exact matches.
     */
    @Select({
            "<script>",
            "SELECT * FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = #{status} AND `pay` = #{pay} AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<Consume> findListByIdsAndStatusAndPay(@Param("userId") long userId, @Param("status") int status,
                                               @Param("pay") int pay, @Param("ids") Collection<String> ids);

    /**
     * Id-only form of findListByIdsAndStatusAndPay.
     */
    @Select({
            "<script>",
            "SELECT `id` FROM",
            "`pre_consume`",
            "WHERE `user_id` = #{userId} AND `status` = #{status} AND `pay` = #{pay} AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    List<String> findIdsByIdsAndStatusAndPay(@Param("userId") long userId, @Param("status") int status,
                                             @Param("pay") int pay, @Param("ids") Collection<String> ids);

    /**
     * The WHERE clause tests work columns, so consume rows with no matching work row are dropped
     * and the LEFT JOIN behaves as an inner join. work.status must also be 10. Returns one id or
     * null.
     */
    @Select("SELECT consume.`id` FROM" +
            " `pre_consume` consume " +
            " LEFT JOIN `pre_work` AS work" +
            " ON work.`consume_id` = consume.`id`" +
            " WHERE consume.`user_id` = #{userId}" +
            " AND work.`employee_id` = #{employeeId}" +
            " AND consume.`service_end` = 0" +
            " AND consume.`status` = 10" +
            " AND work.`status` = 10" +
            " LIMIT 1")
    String findNotFinishIdByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * Unlike findNotFinishIdByEmployeeId, this reads only pre_consume, keyed by room, and excludes
     * pay 20.
     */
    @Select("SELECT `id` FROM " +
            "`pre_consume` consume " +
            "WHERE `user_id` = #{userId} " +
            "AND `room_id` = #{roomId} " +
            "AND `service_end` = 0 " +
            "AND `pay` != 20 " +
            "AND `status` = 10 " +
            "LIMIT 1")
    String findNotFinishIdByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * Ownership is checked on the bill's user_id, not the consume row's. Rows without a bill, or
     * whose bill status is outside 10 and 20, are filtered out by the WHERE clause.
     */
    @Select("SELECT " +
            "consume.* FROM " +
            "`pre_consume` AS consume " +
            "LEFT JOIN `pre_bill` AS bill " +
            "ON consume.`bill_id` = bill.`id` " +
            "WHERE bill.`user_id` = #{userId} AND bill.`status` IN (10,20) " +
            "AND consume.`room_id` = #{roomId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10")
    List<Consume> findServiceNotFinishByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * Selects rows with service_end != 0, the opposite of the other employee queries. A row joined
     * to several work rows of the same employee is returned once per work row. billIds must be
     * non-empty.
     */
    @Select({
            "<script>",
            "SELECT consume.* FROM",
            "`pre_consume` consume",
            "LEFT JOIN `pre_work` AS work" +
                    " ON work.`consume_id` = consume.`id`" +
                    " WHERE consume.`user_id` = #{userId}" +
                    " AND work.`employee_id` = #{employeeId}" +
                    " AND consume.`service_end` != 0" +
                    " AND consume.`status` = 10" +
                    " AND work.`status` = 10" +
                    " AND consume.`bill_id` IN ",
            "<foreach collection='billIds' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item}",
            "</foreach>",
            "</script>"
    })
    List<Consume> findFinishListByEmployeeIdAndBillIds(@Param("userId") long userId, @Param("employeeId") long employeeId,
                                                       @Param("billIds") Collection<String> billIds);

    /**
     * Adds an inclusive created_at lower bound to findNotFinishIdByEmployeeId.
     */
    @Select("SELECT consume.`id` FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10 " +
            "AND consume.`created_at` >= #{time} " +
            "LIMIT 1")
    String findNotFinishIdByEmployeeIdAndTime(@Param("userId") long userId, @Param("employeeId") long employeeId, @Param("time") long time);

    /**
     * List form of findNotFinishIdByEmployeeIdAndTime, with the same conditions and no LIMIT.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`created_at` >= #{time} " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotFinishByEmployeeIdAndTime(@Param("userId") long userId, @Param("employeeId") long employeeId, @Param("time") long time);

    /**
     * Returns one row per matching work row, so a consume row can repeat if it has several active
     * work rows for the employee.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotFinishByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * Same conditions as findNotFinishByEmployeeId narrowed to one bill; note that billId comes
     * before employeeId here.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`bill_id` = #{billId} " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotFinishByEmployeeIdAndBillId(@Param("userId") long userId, @Param("billId") String billId, @Param("employeeId") long employeeId);

    /**
     * Runs exactly the same SQL as findNotFinishByEmployeeId.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotFinishByEmployeeIdAndNoServiceTime(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * Adds pay != 20 to the employee join, so rows at pay 10 or 30 are returned.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`pay` != 20 " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotPayByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);


    /**
     * Returns the room_id of each matching row without DISTINCT, so a room repeats once per
     * matching row.
     */
    @Select("SELECT consume.`room_id` FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Long> findNotFinishRoomIdsByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * Runs exactly the same SQL as findNotFinishByEmployeeId.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotFinishListByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);


    /**
     * Same as findNotFinishByEmployeeIdAndBillId except for the parameter order, which puts
     * employeeId before billId.
     */
    @Select("SELECT consume.* FROM " +
            "`pre_consume` consume " +
            "LEFT JOIN `pre_work` AS work " +
            "ON work.`consume_id` = consume.`id` " +
            "WHERE consume.`user_id` = #{userId} " +
            "AND work.`employee_id` = #{employeeId} " +
            "AND consume.`bill_id` = #{billId} " +
            "AND consume.`service_end` = 0 " +
            "AND consume.`status` = 10 " +
            "AND work.`status` = 10")
    List<Consume> findNotFinishListByEmployeeIdAndBillId(@Param("userId") long userId, @Param("employeeId") long employeeId, @Param("billId") String billId);

    /**
     * service_end = 0 keeps the first end value: ids already ended are skipped and not counted.
     * For example, with 3 ids of which one has ended, the call returns 2. Rows are matched by id
     * alone, without user_id.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET",
            "`service_end` = #{serviceEnd} ,",
            "`updated_at` = #{updatedAt}",
            "WHERE `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "AND `service_end` = 0",
            "</script>"
    })
    int updateServiceEndByIds(@Param("serviceEnd") long serviceEnd, @Param("updatedAt") long updatedAt, @Param("ids") Collection<String> ids);

    /**
     * Compare-and-set on pay: only rows whose pay equals originalPay change, so the returned count
     * tells how many were in the expected state. ids must be non-empty.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET",
            "`pay` = #{pay} ,",
            "`updated_at` = #{updatedAt}",
            "WHERE `pay` = #{originalPay} AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    int updatePayByIds(@Param("pay") int pay, @Param("originalPay") int originalPay, @Param("updatedAt") long updatedAt, @Param("ids") Collection<String> ids);

    /**
     * Single-row compare-and-set: it returns 1 if pay equalled originalPay, and 0 if the row is
     * missing or already in another pay state.
     */
    @Update({
            "UPDATE `pre_consume` SET",
            "`pay` = #{pay} ,",
            "`updated_at` = #{updatedAt}",
            "WHERE `pay` = #{originalPay} AND `id` = #{id}"
    })
    int updatePayById(@Param("pay") int pay, @Param("originalPay") int originalPay, @Param("updatedAt") long updatedAt, @Param("id") String id);

    /**
     * Moves pay from 10 to 30. Rows at 20 or already at 30 are not touched, so comparing the
     * result with ids.size() shows whether every row was moved.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET",
            "`pay` = 30 ,",
            "`updated_at` = #{updatedAt}",
            "WHERE `pay` = 10 AND `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    int updateToPayLockByIds(@Param("updatedAt") long updatedAt, @Param("ids") List<String> ids);

    /**
     * Only a row at pay 30 moves to 20 and gets finish_at and discount_money, so
     * updateToPayLockByIds must have run first. A row still at 10 returns 0.
     */
    @Update({
            "UPDATE `pre_consume` SET",
            "`pay` = 20 ,",
            "`updated_at` = #{updatedAt} ,",
            "`finish_at` = #{finishAt} ,",
            "`discount_money` = #{discountMoney}",
            "WHERE `pay` = 30 AND `id` = #{id}"
    })
    int payYesById(@Param("discountMoney") String discountMoney,
                   @Param("updatedAt") long updatedAt, @Param("finishAt") long finishAt, @Param("id") String id);

    /**
     * Rewrites every service and price field from the Consume object while pay is 10 and status is
     * 10. Fields left unset in the object overwrite their columns with whatever those fields hold.
     */
    @Update("UPDATE `pre_consume` SET " +
            "`project_id` = #{projectId} ," +
            "`allow_discount` = #{allowDiscount} ," +
            "`room_id` = #{roomId} ," +
            "`quantity` = #{quantity} ," +
            "`clock_type` = #{clockType} ," +
            "`service_begin` = #{serviceBegin} ," +
            "`service_time` = #{serviceTime} ," +
            "`service_type` = #{serviceType} ," +
            "`star_level` = #{starLevel} ," +
            "`price` = #{price} ," +
            "`price_plan_id` = #{pricePlanId} ," +
            "`base_price` = #{basePrice} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `pay` = 10 AND `status` = 10")
    int updateById(Consume consume);

    /**
     * Each placeholder reads the map key of the same snake_case name, including id and user_id for
     * the WHERE clause. The map must carry all eleven keys, because all nine columns are written
     * in one statement.
     */
    @Update("UPDATE `pre_consume` SET " +
            "`base_price` = #{base_price} ," +
            "`price_plan_id` = #{price_plan_id} ," +

            // 调价相关
            "`price` = #{price} ," +
            "`discount_money` = #{discount_money} ," +
            "`modify_money` = #{modify_money} ," +

            "`status` = #{status} ," +
            "`pay` = #{pay} ," +
            "`finish_at` = #{finish_at} ," +
            "`updated_at` = #{updated_at} " +
            "WHERE `id` = #{id} AND `user_id` = #{user_id}")
    int updateForMap(Map<String, Object> map);

    /**
     * Keys are spliced raw into the SQL through ${key}, so only keys made of letters, digits and
     * underscores pass the test; others are dropped from the SET list, while values stay bound
     * through #{value}. At least one key must pass, or SET is left empty.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET",
            "<foreach item='value' index='key' collection='map.entrySet()' separator=','>",
            "<if test=\"key.matches('[A-Za-z0-9_]+')\">",
            " `${key}`=#{value} ",
            "</if>",
            "</foreach>",
            "WHERE `id` = #{id}",
            "</script>"
    })
    int updateByIdForCloud(@Param("id") String id, @Param("map") Map<String, Object> map);


    /**
     * Filters on table_name only, so columns of any visible schema that has a pre_consume table
     * are returned; there is no ORDER BY.
     */
    @Select("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = 'pre_consume'")
    List<String> findColumnName();

    /**
     * Moves only rows still at status 10 and pay 10 to the new room; the count shows how many
     * qualified.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET " +
                    "`room_id` = #{roomId} ," +
                    "`updated_at` = #{updatedAt}" +
                    " WHERE `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "AND `status` = 10 AND `pay` = 10",
            "</script>"
    })
    int updateRoomIdByIdsForPayNo(@Param("roomId") long roomId, @Param("updatedAt") long updatedAt, @Param("ids") Collection<String> ids);


    /**
     * Same room change as updateRoomIdByIdsForPayNo but with no status or pay guard.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET " +
                    "`room_id` = #{roomId} ," +
                    "`updated_at` = #{updatedAt}" +
                    " WHERE `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "</script>"
    })
    int updateRoomIdByIds(@Param("roomId") long roomId, @Param("updatedAt") long updatedAt, @Param("ids") Collection<String> ids);


    /**
     * Moves rows to another bill and room in one statement, limited to status 10 and pay 10 so
     * that rows already at pay 20 or 30 stay on their bill.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET " +
                    "`bill_id` = #{billId} ," +
                    "`room_id` = #{roomId} ," +
                    "`updated_at` = #{updatedAt}" +
                    " WHERE `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "AND `status` = 10 AND `pay` = 10",
            "</script>"
    })
    int updateTransferByIdsAndRoomId(@Param("billId") String billId, @Param("roomId") long roomId,
                                     @Param("ids") Collection<String> ids, @Param("updatedAt") long updatedAt);


    /**
     * Bill-only form of updateTransferByIdsAndRoomId, with the same status and pay guard and
     * room_id left unchanged.
     */
    @Update({
            "<script>",
            "UPDATE `pre_consume` SET " +
                    "`bill_id` = #{billId} ," +
                    "`updated_at` = #{updatedAt}" +
                    " WHERE `id` IN",
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'>",
            " #{item} ",
            "</foreach>",
            "AND `status` = 10 AND `pay` = 10",
            "</script>"
    })
    int updateTransferByIds(@Param("billId") String billId, @Param("ids") Collection<String> ids,
                            @Param("updatedAt") long updatedAt);


}
