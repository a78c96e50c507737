package app.cache;

/**
 * An entry of the cache, as CacheEventListener hears of it.
 */
public interface CacheEntry {
}
