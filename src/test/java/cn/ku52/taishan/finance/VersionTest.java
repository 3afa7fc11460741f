/*
 * Checks that a request to /version, made with the get helper inherited from ApiTest, answers the
 * name "finance" and the version "1.0.0".
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class VersionTest extends ApiTest {

    @Test
    void versionNamesTheService() throws Exception {
        JsonNode version = get("/version", 0).send();
        assertEquals("finance", version.path("name").asText());
        assertEquals("1.0.0", version.path("version").asText());
    }
}
