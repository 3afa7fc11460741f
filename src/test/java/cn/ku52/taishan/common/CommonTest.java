/*
 * Checks two shared pieces against the full application started by ApiTest. The first is how a
 * route that admits only service callers treats gateway and service requests, including how a
 * validation failure is reported. The second is how LockService keeps a named lock to one holder
 * at a time.
 */
package cn.ku52.taishan.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.finance.ApiTest;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CommonTest extends ApiTest {

    @Autowired
    LockService lockService;

    @Test
    void authorizeAdmitsOnlyTheCallersItNames() throws Exception {
        String path = "/app.php/interior-api/call-serve/findListByIds";
        // A gateway request does not meet "any-service".
        JsonNode refused = get(path, 2).params("userId", SHOP, "ids", 1).send();
        assertFalse(refused.path("success").asBoolean());

        // The same path called through service(), which sends X-Service instead of X-Gateway, is
        // let through and returns an array.
        JsonNode admitted = service("GET", path)
                .params("userId", SHOP, "ids", 1).send();
        assertTrue(ok(admitted).isArray());

        // A ValidationException comes back as a failed result carrying its message.
        JsonNode invalid = service("GET", path)
                .params("userId", 0, "ids", 1).send();
        assertFalse(invalid.path("success").asBoolean());
        assertEquals("门店ID不允许为空", invalid.path("message").asText());
    }

    @Test
    void aHeldLockRefusesASecondHolderUntilReleased() throws Exception {
        long id = lockService.acquire("common-test", 30, 0);
        // While the first id is unreleased, a second acquire on the same name ends in
        // LockException, even with 100 as the third argument.
        assertThrows(LockException.class, () -> lockService.acquire("common-test", 30, 100));
        lockService.release(id);
        // Acquiring and releasing again at once proves that the earlier release freed the name,
        // and it leaves the name free afterwards.
        lockService.release(lockService.acquire("common-test", 30, 0));
    }
}
