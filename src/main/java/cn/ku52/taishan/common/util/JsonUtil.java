/*
 * Static JSON conversion through one shared Jackson ObjectMapper, with processing errors rethrown
 * unchecked.
 */
package cn.ku52.taishan.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

    /**
     * Unknown properties are skipped instead of failing, so extra keys in the JSON do not break
     * reading.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String objToStr(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // Wrapped unchecked with the cause kept, so callers need no try/catch.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T strToObj(String str, Class<T> clazz) {
        try {
            return MAPPER.readValue(str, clazz);
        } catch (JsonProcessingException e) {
            // Same wrapping as objToStr.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
