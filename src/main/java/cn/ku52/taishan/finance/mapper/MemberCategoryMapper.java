/*
 * Reads the member category row of a user from pre_member_category.
 */
package cn.ku52.taishan.finance.mapper;

import cn.ku52.taishan.finance.model.MemberCategory;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface MemberCategoryMapper {

    /**
     * Rows with status 90 are skipped. Without ORDER BY, which remaining row comes back is not
     * defined, and null is returned when none is left.
     */
    @Select(" SELECT * FROM `pre_member_category` WHERE `user_id` = #{userId} AND `status` != 90 LIMIT 1")
    MemberCategory findOneByUserId(@Param("userId") long userId);
}
