/*
 * A cache key backed by one string, which can be flagged literal so that getHashKeys uses the text
 * unhashed. Equality and hash code use only the string, so a literal key and a non-literal key
 * with the same text are equal.
 */
package app.cache;

import checks.Checks;

public class StringCacheKey implements CacheKey {
    public final String key;
    public final boolean literal;

    /**
     * Keys built this way are not literal, so CacheKeyHelper hashes their text.
     */
    public StringCacheKey(String key) {
        this(key, false);
    }

    public StringCacheKey(String key, boolean isLiteral) {
        this.key = Checks.verify(key);
        this.literal = isLiteral;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof StringCacheKey) {
            StringCacheKey ck = (StringCacheKey) obj;
            return key.equals(ck.key);
        } else {
            return false;
        }
    }

    @Override
    public boolean isLiteral() {
        return literal;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
