/*
 * Unchecked failure carrying an error code, which GlobalExceptionHandler copies into the
 * response's code.
 */
package cn.ku52.taishan.common.exception;

import lombok.Getter;

@Getter
public class BusinessException extends RuntimeException {

    private final String code;

    public BusinessException(String code, String message) {
        super(message);
        this.code = code;
    }
}
