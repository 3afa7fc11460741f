/*
 * Unchecked not-found failure; GlobalExceptionHandler returns only its message.
 */
package cn.ku52.taishan.common.exception;

public class DataNotExistException extends RuntimeException {

    public DataNotExistException(String message) {
        super(message);
    }
}
