/*
 * Hands out snowflake ids from one shared Hutool Snowflake built with its default settings.
 */
package cn.ku52.taishan.common.util;

import cn.hutool.core.lang.Snowflake;

public class SnowUtil {

    private static final Snowflake SNOWFLAKE = new Snowflake();

    public static long snowId() {
        return SNOWFLAKE.nextId();
    }
}
