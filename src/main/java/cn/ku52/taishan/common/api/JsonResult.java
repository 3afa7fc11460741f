/*
 * Envelope for every reply: a success flag, a code, a message and typed data.
 */
package cn.ku52.taishan.common.api;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class JsonResult<T> {

    private boolean success;

    /**
     * Starts as "" rather than null, so a result built without a code still carries an empty one.
     */
    private String code = "";

    private String message = "";

    private T data;

    public JsonResult(T data) {
        this.success = true;
        this.data = data;
    }

    public JsonResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public JsonResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * The constructor taking a code always marks the result as a failure.
     */
    public JsonResult(String code, String message, T data) {
        this.success = false;
        this.code = code;
        this.message = message;
        this.data = data;
    }
}
