/*
 * Declares one callback for each kind of cache entry event (added, removed, updated, evicted, hit,
 * missed, expired), plus an enum of reasons an entry can be removed.
 */
package app.cache;

public interface CacheEventListener {

    void onEntryAdded(CacheEntry entry);

    void onEntryRemoved(CacheEntry entry);

    void onEntryUpdated(CacheEntry entry);

    void onEntryEvicted(CacheEntry entry);

    void onEntryHit(CacheEntry entry);

    void onEntryMissed(CacheEntry entry);

    void onEntryExpired(CacheEntry entry);

    public static enum CacheRemovalReason {
        CACHE_FULL, CONTENT_STALE, USER_FORCED, CACHE_MANAGER_TRIMMED;

        private CacheRemovalReason() {
        }
    }
}
