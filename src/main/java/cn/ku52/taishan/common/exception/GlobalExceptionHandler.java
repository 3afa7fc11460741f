/*
 * Maps exceptions thrown from request handling to JsonResult bodies. Spring picks the most
 * specific handler by exception type, so business, not-found, validation and bind failures reach
 * their own methods. Everything else falls to other, the only handler that logs.
 */
package cn.ku52.taishan.common.exception;

import cn.ku52.taishan.common.api.JsonResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import javax.validation.ValidationException;

/**
 * Every failure becomes a failed JsonResult carrying the message, with HTTP 200.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(BusinessException.class)
    public JsonResult<String> business(BusinessException e) {
        // Both the message and the code are carried over, unlike the other handlers, which set no
        // code.
        JsonResult<String> result = new JsonResult<>(false, e.getMessage());
        result.setCode(e.getCode());
        return result;
    }

    /**
     * ValidationException also covers javax.validation's ConstraintViolationException; both types
     * return only their message.
     */
    @ExceptionHandler({DataNotExistException.class, ValidationException.class})
    public JsonResult<String> validation(RuntimeException e) {
        return new JsonResult<>(false, e.getMessage());
    }

    @ExceptionHandler(BindException.class)
    public JsonResult<String> bind(BindException e) {
        // Only the first binding error is reported; with none, the exception's own message is
        // used.
        ObjectError error = e.getAllErrors().isEmpty() ? null : e.getAllErrors().get(0);
        return new JsonResult<>(false, error == null ? e.getMessage() : error.getDefaultMessage());
    }

    @ExceptionHandler(Exception.class)
    public JsonResult<String> other(Exception e) {
        // Only unexpected exceptions are logged, with their stack trace; the handled types above
        // are not.
        log.error("request failed", e);
        return new JsonResult<>(false, e.getMessage());
    }
}
