/*
 * Hashes a string to 32 lower-case hex characters through Spring's DigestUtils; a null input
 * throws.
 */
package cn.ku52.taishan.common.util;

import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5Hex(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }
}
