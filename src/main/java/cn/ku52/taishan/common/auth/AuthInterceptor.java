/*
 * Runs before each Spring MVC handler, loading the identity headers into AuthContext and then
 * deciding from @Authorize whether the handler may run. Denied requests get a JSON failure body
 * and the chain stops.
 */
package cn.ku52.taishan.common.auth;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.util.JsonUtil;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.nio.charset.StandardCharsets;

/**
 * Fills AuthContext from the gateway's headers, checks @Authorize and clears the context afterwards.
 */
@Component
public class AuthInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The context is set before the handler type check, so even non-method handlers run with
        // it; each set here pushes one entry onto the stacks.
        AuthContext.setUserId(request.getHeader("X-User-Id"));
        AuthContext.setEmployeeId(request.getHeader("X-Employee-Id"));
        AuthContext.setRoomId(request.getHeader("X-Room-Id"));
        AuthContext.setButteryId(request.getHeader("X-Buttery-Id"));
        // Any non-empty X-Gateway value counts; its content is not checked.
        AuthContext.setGateway(StringUtils.isNotEmpty(request.getHeader("X-Gateway")));
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        // A method-level @Authorize wins; the class annotation is read only when the method has
        // none.
        Authorize authorize = handlerMethod.getMethodAnnotation(Authorize.class);
        if (authorize == null) {
            authorize = handlerMethod.getBeanType().getAnnotation(Authorize.class);
        }
        if (authorize == null) {
            return true;
        }
        // Values are tried in order and the first match admits; an empty array or an unknown value
        // admits nothing, so @Authorize({}) rejects every request.
        for (String value : authorize.value()) {
            if (admits(value, request)) {
                return true;
            }
        }
        // A rejection keeps HTTP 200 and reports the failure in the body: success false, code "",
        // the message set and data null.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(JsonUtil.objToStr(new JsonResult<>(false, "没有访问权限")));
        return false;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Runs after a handler this interceptor let through has finished, even if it threw, and
        // empties every slot so the next request on a reused thread starts blank.
        AuthContext.clear();
    }

    private boolean admits(String value, HttpServletRequest request) {
        switch (value) {
            case "gateway":
                return AuthContext.isGateway();
            case "operator":
                // Both ids must be non-empty; for example, X-User-Id 5 without X-Employee-Id
                // stores "" for the employee and fails.
                return StringUtils.isNotEmpty(AuthContext.getUserId()) && StringUtils.isNotEmpty(AuthContext.getEmployeeId());
            case "any-service":
                // Reads the X-Service header straight from the request rather than from
                // AuthContext.
                return StringUtils.isNotEmpty(request.getHeader("X-Service"));
            default:
                return false;
        }
    }
}
