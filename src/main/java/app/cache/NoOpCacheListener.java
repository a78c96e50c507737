/*
 * A listener whose callbacks all do nothing, for places that need a CacheEventListener but should
 * react to no event. One shared instance is created lazily on the first getInstance call.
 * Synchronization makes concurrent first callers receive that same instance.
 */
package app.cache;

public class NoOpCacheListener implements CacheEventListener {
    public static NoOpCacheListener instance;

    public static synchronized NoOpCacheListener getInstance() {
        if (instance == null) {
            instance = new NoOpCacheListener();
        }

        return instance;
    }

    @Override
    public void onEntryAdded(CacheEntry cacheEntry) {
    }

    @Override
    public void onEntryRemoved(CacheEntry cacheEntry) {
    }

    @Override
    public void onEntryUpdated(CacheEntry cacheEntry) {
    }

    @Override
    public void onEntryEvicted(CacheEntry cacheEntry) {
    }

    @Override
    public void onEntryHit(CacheEntry cacheEntry) {
    }

    @Override
    public void onEntryMissed(CacheEntry cacheEntry) {
    }

    @Override
    public void onEntryExpired(CacheEntry cacheEntry) {
    }
}
