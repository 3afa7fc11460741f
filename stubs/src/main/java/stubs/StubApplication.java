/*
 * Starts the Spring Boot application, runs requests one at a time on a single lock, and turns any
 * exception into a failed JsonResult.
 */
package stubs;

// Stand-in: one small application standing in for the outside servers of the finance service
// (basic service, schedule service, gateway task check, cloud pay) on port 8091.

import cn.ku52.taishan.common.api.JsonResult;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import javax.servlet.Filter;

@SpringBootApplication
@RestControllerAdvice
public class StubApplication {

    private static final Object LOCK = new Object();

    public static void main(String[] args) {
        SpringApplication.run(StubApplication.class, args);
    }

    /**
     * One request at a time, so the in-memory data needs no further locking.
     */
    @Bean
    public Filter oneAtATime() {
        return (request, response, chain) -> {
            synchronized (LOCK) {
                chain.doFilter(request, response);
            }
        };
    }

    /**
     * Failures answer as the servers do: a failed JsonResult carrying the message.
     */
    @ExceptionHandler(Exception.class)
    public JsonResult<Object> failure(Exception e) {
        return new JsonResult<>(false, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
}
