/*
 * MyBatis mapper that batch-inserts pre_room_open_detail rows, using ids supplied by the caller.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.RoomOpenDetail;

import java.util.List;

import org.apache.ibatis.annotations.Insert;

public interface RoomOpenDetailMapper {

    String sqlInsertList ="<script>INSERT INTO `pre_room_open_detail` (`id`, `user_id`, `room_open_id`, " +
            "`type`, `consume_id`, `project_id`, `quantity`, `created_at`, `updated_at`) VALUES <foreach collection='list' item='item" +
            "' index='index' separator=',' >  (#{item.id}, #{item.userId}, #{item.roomOpenId}, #{item.type}, " +
            "#{item.consumeId}, #{item.projectId}, #{item.quantity}, #{item.createdAt}, #{item.updatedAt}) </foreach> </script>";

    /**
     * This is one multi-row INSERT: each list item becomes a value tuple and the return is the row
     * count. The list must be non-empty, or nothing follows VALUES.
     */
    @Insert(sqlInsertList)
    int insertList(List<RoomOpenDetail> list);
}
