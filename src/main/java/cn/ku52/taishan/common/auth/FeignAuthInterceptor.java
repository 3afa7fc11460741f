/*
 * Adds the top user and employee ids from AuthContext as headers to each outgoing Feign request.
 */
package cn.ku52.taishan.common.auth;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import org.springframework.stereotype.Component;

/**
 * Carries the caller's user and employee ids on to the other services.
 */
@Component
public class FeignAuthInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        // Only null is skipped: an id pushed as "" still goes out as an empty header, while a
        // thread with nothing pushed adds none.
        if (AuthContext.getUserId() != null) {
            template.header("X-User-Id", AuthContext.getUserId());
        }
        if (AuthContext.getEmployeeId() != null) {
            template.header("X-Employee-Id", AuthContext.getEmployeeId());
        }
    }
}
