/*
 * Composite key over an ordered list of subkeys. Equality and hash code follow the list, so two
 * instances with equal subkeys in the same order are equal. getKey comes from the first subkey
 * only, and the key is never literal.
 */
package app.cache;

import java.util.List;

public class MultiCacheKey implements CacheKey {
    public List<CacheKey> keys;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof MultiCacheKey) {
            MultiCacheKey ck = (MultiCacheKey) obj;
            return keys.equals(ck.keys);
        } else {
            return false;
        }
    }

    @Override
    public boolean isLiteral() {
        return false;
    }

    @Override
    public String getKey() {
        // Throws IndexOutOfBoundsException when the list is empty.
        return keys.get(0).getKey();
    }

    public List<CacheKey> getKeys() {
        return keys;
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }

    @Override
    public String toString() {
        return "MultiCacheKey:" + keys.toString();
    }
}
