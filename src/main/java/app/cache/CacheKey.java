/*
 * A cache key has a string form and a literal flag, which CacheKeyHelper.getHashKeys checks.
 */
package app.cache;

public interface CacheKey {
    boolean isLiteral();

    String getKey();
}
