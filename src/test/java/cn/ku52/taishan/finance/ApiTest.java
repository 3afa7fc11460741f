package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the API tests: the whole service against the test database and the running stand-in,
 * called through MockMvc with the gateway's headers. FINANCE_TEST_DB and STUB_PORT choose another
 * database and stand-in. The scheduled tasks stay off (setup.service-can-use) unless a test turns
 * them on.
 */
@SpringBootTest(classes = FinanceApplication.class, properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/${FINANCE_TEST_DB:finance_test}",
        "basic.url=${stub.url}", "schedule.url=${stub.url}", "gate.url=${stub.url}", "transfer.url=${stub.url}",
        "stub.url=http://localhost:${STUB_PORT:8091}", "setup.service-can-use=false"})
@AutoConfigureMockMvc
public abstract class ApiTest {

    protected static final long SHOP = 1;
    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected JdbcTemplate jdbc;

    @Value("${stub.url}")
    protected String stub;

    protected final RestTemplate rest = new RestTemplate();

    /** Changes one shop setting at the stand-in, as the shop's manager would; returns the answer's data. */
    protected String setting(long typeId, String value) throws Exception {
        return JSON.readTree(rest.postForObject(stub + "/stub/setting?type_id=" + typeId + "&value=" + value, null, String.class)).path("data").asText();
    }

    /** A request as the gateway forwards it: the shop, the employee and any extra headers. */
    protected Call call(String method, String path, long employeeId) {
        return new Call(MockMvcRequestBuilders.request(HttpMethod.valueOf(method), path)
                .header("X-User-Id", SHOP).header("X-Employee-Id", employeeId).header("X-Gateway", "1"));
    }

    /** A call from another service of the system, as its Feign client sends it. */
    protected Call service(String method, String path) {
        return new Call(MockMvcRequestBuilders.request(HttpMethod.valueOf(method), path)
                .header("X-User-Id", SHOP).header("X-Employee-Id", 0).header("X-Service", "schedule"));
    }

    protected Call post(String path, long employeeId) {
        return call("POST", path, employeeId);
    }

    protected Call get(String path, long employeeId) {
        return call("GET", path, employeeId);
    }

    /** The data of a successful result; fails the test with the message otherwise. */
    protected static JsonNode ok(JsonNode result) {
        assertTrue(result.path("success").asBoolean(), result.toString());
        return result.path("data");
    }

    public class Call {
        final MockHttpServletRequestBuilder builder;

        Call(MockHttpServletRequestBuilder builder) {
            this.builder = builder;
        }

        public Call header(String name, Object value) {
            builder.header(name, value);
            return this;
        }

        /** Form or query parameters as name, value pairs. */
        public Call params(Object... pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                builder.param(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
            }
            return this;
        }

        public Call body(String json) {
            builder.contentType("application/json").content(json);
            return this;
        }

        public JsonNode send() throws Exception {
            String text = mockMvc.perform(builder).andReturn().getResponse()
                    .getContentAsString(StandardCharsets.UTF_8);
            return JSON.readTree(text);
        }
    }
}
