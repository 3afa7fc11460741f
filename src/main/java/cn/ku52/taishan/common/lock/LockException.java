/*
 * Checked exception thrown by LockService.acquire when a key cannot be locked in time.
 */
package cn.ku52.taishan.common.lock;

public class LockException extends Exception {

    public LockException(String message) {
        super(message);
    }
}
