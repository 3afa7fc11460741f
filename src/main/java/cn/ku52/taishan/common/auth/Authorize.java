/*
 * A runtime-retained marker that AuthInterceptor reads by reflection from a handler method or
 * controller class.
 */
package cn.ku52.taishan.common.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Admits a request that meets any of the values: "gateway", "operator" or "any-service".
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorize {

    // Has no default, so every use must list its values.
    String[] value();
}
