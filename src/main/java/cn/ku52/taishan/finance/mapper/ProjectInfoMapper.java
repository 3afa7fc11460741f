/*
 * MyBatis mapper for pre_project_info with two operations: a batch read of one user's rows by
 * project id, and an in-place adjustment of a project's remaining quantity.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.ProjectInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ProjectInfoMapper {

    String sqlFindListByProjectIds = "<script>SELECT * FROM `pre_project_info` WHERE `user_id` = #{userId} AND `project_id` IN <foreach collection='projectIds' item='item' index='index' open='(' " +
            "separator=',' close=')'> #{item} </foreach></script>";

    /**
     * The foreach expands projectIds into IN (a, b, c). The collection must be non-empty, or the
     * statement renders as IN () and the database rejects it.
     */
    @Select(sqlFindListByProjectIds)
    List<ProjectInfo> findListByProjectIds(@Param("userId") long userId, @Param("projectIds") Collection<Long> projectIds);

    String sqlAddRemainQuantity = "UPDATE `pre_project_info` SET `remain_quantity` = `remain_quantity` + #{quantity} " +
            ",`updated_at` = #{updatedAt} WHERE `project_id` = #{projectId}";

    /**
     * The addition happens inside the UPDATE, so two callers adding at once both take effect. For
     * example, remain_quantity 5 plus quantity "3" gives 8, and a negative string lowers it.
     * Returns the number of rows changed, which is 0 when no row has that project_id.
     */
    @Update(sqlAddRemainQuantity)
    int addRemainQuantity(@Param("projectId") long projectId, @Param("quantity") String quantity, @Param("updatedAt") String updatedAt);
}
