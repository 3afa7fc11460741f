/*
 * Grants exclusive, expiring locks on string keys within one JVM. acquire installs a Holder in
 * locks atomically through compute and records the id-to-key pair in keys. release looks up the
 * key by id and removes the Holder only if it still belongs to that id. As a result, a late
 * release after expiry and takeover leaves the new owner alone.
 */
package cn.ku52.taishan.common.lock;

import org.springframework.stereotype.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process key locks. A held lock expires after its seconds even if never released.
 */
@Service
public class LockService {

    private final Map<String, Holder> locks = new ConcurrentHashMap<>();

    /**
     * Lets release find a lock's key from its id alone.
     */
    private final Map<Long, String> keys = new ConcurrentHashMap<>();

    /**
     * Every attempt draws a fresh id, so no two attempts share one.
     */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * @param key         the lock key
     * @param lockSeconds how long the lock is held at most
     * @param waitMillis  how long to wait for a held key before failing
     * @return the lock id to release
     */
    public long acquire(String key, int lockSeconds, long waitMillis) throws LockException {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true) {
            long now = System.currentTimeMillis();
            long id = sequence.incrementAndGet();
            // compute runs atomically per key: a missing or expired Holder is replaced by one
            // owned by this attempt, otherwise the old one is kept. For example, lockSeconds 5 at
            // now 1000 gives expireAt 6000.
            Holder holder = locks.compute(key, (k, old) ->
                    old == null || old.expireAt <= now ? new Holder(id, now + lockSeconds * 1000L) : old);
            // Only the attempt whose id was stored owns the lock.
            if (holder.id == id) {
                keys.put(id, key);
                return id;
            }
            // Checked after the first try, so a waitMillis of 0 still makes exactly one attempt.
            if (now >= deadline) {
                throw new LockException("获取锁失败: " + key);
            }
            try {
                // Polls every 50 ms, or less near the deadline, never below 1 ms: with 20 ms left
                // it sleeps 20.
                Thread.sleep(Math.min(50, Math.max(1, deadline - now)));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing so callers can still see it.
                Thread.currentThread().interrupt();
                throw new LockException("获取锁失败: " + key);
            }
        }
    }

    public void release(long id) {
        // Ids start at 1 because incrementAndGet begins from 0, so 0 never names a lock and is
        // ignored.
        if (id == 0) {
            return;
        }
        String key = keys.remove(id);
        if (key != null) {
            // Removes the Holder only if it is still this id's; an expired lock taken over by
            // another id stays.
            locks.computeIfPresent(key, (k, holder) -> holder.id == id ? null : holder);
        }
    }

    private static class Holder {
        private final long id;
        private final long expireAt;

        private Holder(long id, long expireAt) {
            this.id = id;
            this.expireAt = expireAt;
        }
    }
}
