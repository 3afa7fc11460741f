package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.CallServe;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CallServeMapper {
    @Insert("INSERT INTO `pre_call_serve` (`user_id`, `type`, `consume_id`, `project_id`, `hand_id`, `hand_number`, `room_id`, `room_number`, `room_name`, `service_id`, `service_value`, `quantity`, `employee_id`, `handle_employee_id`, `status`, `source`, `print_at`, `created_at`, `updated_at`) " +
            "VALUES (#{userId}, #{type}, #{consumeId}, #{projectId}, #{handId}, #{handNumber}, #{roomId}, #{roomNumber}, #{roomName}, #{serviceId}, #{serviceValue}, #{quantity}, #{employeeId}, #{handleEmployeeId}, #{status}, #{source}, #{printAt}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyColumn = "id", keyProperty = "id")
    int insert(CallServe callServe);

    /**
     * 根据房间id查找下一个按钮状态为等待服务的按钮（随机）
     *
     * @param userId  酒店id
     * @param roomId  房间id
     * @return 按钮id
     */
    @Select("SELECT `id` FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `room_id` = #{roomId} LIMIT 1")
    Long findPendingOneByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);


    /**
     * 根据房间id查找下一个按钮状态为等待服务的按钮（随机）
     *
     * @param userId  酒店id
     * @param roomId  房间id
     * @return 按钮服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `room_id` = #{roomId} LIMIT 1")
    CallServe findOneByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * 根据房间id查找所有按钮状态为等待服务的按钮
     *
     * @param userId  酒店id
     * @param roomId  房间id
     * @return 呼叫集合
     */
    @Select("SELECT `id` FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `room_id` = #{roomId}")
    List<Long> findIdsByRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * 根据id获取按钮服务
     *
     * @param userId 酒店id
     * @param id     按钮id
     * @return 按钮服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `id` = #{id} LIMIT 1")
    CallServe findOneById(@Param("userId") long userId, @Param("id") long id);

    /**
     * 根据按钮id查询呼叫列表
     *
     * @param userId     酒店id
     * @param serviceIds 按钮id
     * @return 呼叫集合
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `type` = 10 AND `status` = 20 AND `service_id` IN " +
            "<foreach collection='serviceIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findListByServiceIds(@Param("userId") long userId, @Param("serviceIds") Collection<Long> serviceIds);

    /**
     * 根据房间id查询呼叫列表
     *
     * @param userId  酒店id
     * @param roomIds 房间id
     * @return 呼叫
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `room_id` IN " +
            "<foreach collection='roomIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findLPendingListByRoomIds(@Param("userId") long userId, @Param("roomIds") Collection<Long> roomIds);

    /**
     * This is the room filter of findLPendingListByRoomIds with type 30 added. The IN list is
     * built from roomIds, so it must be non-null and non-empty. An empty collection leaves IN with
     * no values and the statement fails. The same holds for every foreach query in this mapper.
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `type` = 30 AND `status` = 20 AND `room_id` IN " +
            "<foreach collection='roomIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findListByRoomIdsForVoice(@Param("userId") long userId, @Param("roomIds") Collection<Long> roomIds);

    /**
     * Unlike the other lookups, this one has no status or type filter, so rows in any status come
     * back. Ids under another user are dropped, and a duplicated id still yields one row. The
     * result can therefore be shorter than ids and has no set order.
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findListByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids);

    /**
     * 根据商品ID 查询服务
     * @param userId 用户ID
     * @param projectIds 项目ID
     * @return 所有服务
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `project_id` IN " +
            "<foreach collection='projectIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findPendingListByProjectIds(@Param("userId") long userId, @Param("projectIds") Collection<Long> projectIds);
  /**
     * 根据按钮ID 查询服务
     * @param userId 用户ID
     * @param serviceIds 按钮id
     * @return 所有服务
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `service_id` IN " +
            "<foreach collection='serviceIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findPendingListByServiceIds(@Param("userId") long userId, @Param("serviceIds") Collection<Long> serviceIds);

    /**
     * Only pending rows of type 20 are returned. findPendingListByProjectIds matches the same
     * projects across all types.
     */
    @Select("<script>" +
            "SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `type` = 20 AND `status` = 20 AND `project_id` IN " +
            "<foreach collection='projectIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<CallServe> findListByProjectIdsForGoods(@Param("userId") long userId, @Param("projectIds") Collection<Long> projectIds);

    /**
     * 获取某段时间以来 已经处理过的按钮
     *
     * @param userId 用户ID
     * @param time   时间戳
     * @return 服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `updated_at` > #{time} AND `status` NOT IN ( 20,90) AND `type` IN (10,20)")
    List<CallServe> findServiceListByTime(@Param("userId") long userId, @Param("time") long time);

    /**
     * 获取某房间 待处理的按钮 最近的20个
     *
     * @param userId 用户ID
     * @param roomId 房间ID
     * @return 服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND `status` = 20 AND `type` IN (10,20) ORDER BY `id` DESC LIMIT 20")
    List<CallServe> findListByUserIdAndRoomId(@Param("userId") long userId, @Param("roomId") long roomId);

    /**
     * 根据酒店id 查询所有待处理的按钮服务列表
     *
     * @param userId 用户ID
     * @param type   按钮服务类型
     * @return 所有服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `type` = #{type}")
    List<CallServe> findListByUserIdAndType(@Param("userId") long userId, @Param("type") int type);

    /**
     * 根据酒店id 房间id 按钮id 查询服务列表
     *
     * @param userId    用户ID
     * @param serviceId 按钮id
     * @param roomId    房间ID
     * @return 服务列表
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `service_id` = #{serviceId} AND `room_id` = #{roomId} AND `status` = 20 AND `type` = 10")
    List<CallServe> findListByRoomIdAndServiceId(@Param("userId") long userId, @Param("roomId") long roomId, @Param("serviceId") long serviceId);


    /**
     * 根据酒店id 房间id 项目id 查询服务列表
     *
     * @param userId    用户ID
     * @param projectId 项目ID
     * @param roomId    房间ID
     * @return 服务列表
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `project_id` = #{projectId} AND `room_id` = #{roomId} AND `status` = 20 AND `type` = 20")
    List<CallServe> findListByRoomIdAndProjectId(@Param("userId") long userId, @Param("roomId") long roomId, @Param("projectId") long projectId);

    /**
     * 获取酒店的按钮列表
     *
     * @param userId 用户信息
     * @return 所有服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20 AND `type` IN ( 20, 10 ) LIMIT 100")
    List<CallServe> findListByUserId(@Param("userId") long userId);


    /**
     * 获取酒店的待处理按钮列表
     *
     * @param userId 用户信息
     * @return 所有服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `status` = 20")
    List<CallServe> findPendingListByUserId(@Param("userId") long userId);


    /**
     * 获取某一段时间内已处理的服务
     *
     * @param userId 用户ID
     * @param start  开始时间戳
     * @param end    结束时间戳
     * @return 所有服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `created_at` >= #{start} AND `created_at` <= #{end} AND `status` NOT IN ( 20,90)")
    List<CallServe> findHandleListByUserId(@Param("userId") long userId, @Param("start") long start, @Param("end") long end);

    /**
     * 获取酒店的按钮列表
     *
     * @param userId 用户信息
     * @param minId  最小的ID
     * @return 所有服务
     */
    @Select("SELECT * FROM `pre_call_serve` WHERE `user_id` = #{userId} AND `id` > #{minId} AND `status` = 20 AND `type` IN ( 20, 10 ) LIMIT 100")
    List<CallServe> findListByMinId(@Param("userId") long userId, @Param("minId") long minId);

}
