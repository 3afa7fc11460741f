/*
 * Joins a numeric type prefix and a unique string by plain concatenation: type 12 and "345" give
 * "12345".
 */
package cn.ku52.taishan.common.util;

public class GuidUtil {

    /**
     * A unique id: the type followed by a unique number (e.g. from UUID_SHORT()).
     */
    public static String makeGuid(long type, String uuid) {
        return type + uuid;
    }
}
