/*
 * Fetches a MySQL `UUID_SHORT()` value, returned as a String.
 */
package cn.ku52.taishan.finance.mapper;

import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

/**
 * 通用 不需要其他条件的 sql
 */
public interface CommonMapper {

    /**
     * Disabling the cache and flushing it ensures that each call reaches the database.
     */
    @Select("SELECT UUID_SHORT()")
    @Options(useCache = false, flushCache = Options.FlushCachePolicy.TRUE)
    String getUuid();
}
