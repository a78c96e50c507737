/*
 * Turns cache keys into hash strings by passing the UTF-8 bytes of a key's text to HashUtil.hash.
 * getHashKey yields one string, and for a MultiCacheKey it uses only the first subkey. getHashKeys
 * yields one string per subkey. The checked encoding exception is rethrown wrapped in an unchecked
 * RuntimeException.
 */
package app.cache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import hashing.HashUtil;

public final class CacheKeyHelper {
    /**
     * Hashes even a literal key, so its result can differ from the single entry getHashKeys
     * returns for that same key.
     */
    public static String getHashKey(CacheKey cacheKey) {
        try {
            String key;
            if (cacheKey instanceof MultiCacheKey) {
                // A multi key is identified by its first key
                key = computeHash(((MultiCacheKey) cacheKey).getKeys().get(0));
            } else {
                key = computeHash(cacheKey);
            }

            return key;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> getHashKeys(CacheKey cacheKey) {
        try {
            List<String> hashKeys;
            if (cacheKey instanceof MultiCacheKey) {
                List<CacheKey> realKeys = ((MultiCacheKey) cacheKey).getKeys();
                hashKeys = new ArrayList<>(realKeys.size());
                // Each subkey is hashed, even one flagged literal, and the result keeps the order
                // of the subkey list.
                for (int i = 0; i < realKeys.size(); i++) {
                    String key = computeHash(realKeys.get(i));
                    hashKeys.add(key);
                }
            } else {
                hashKeys = new ArrayList<>(1);

                // A literal key's text is used unhashed; any other key goes through computeHash.
                hashKeys.add(cacheKey.isLiteral() ? cacheKey.getKey() : computeHash(cacheKey));
            }

            return hashKeys;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * UTF-8 is a charset every JVM must support, so this checked exception does not occur in
     * practice.
     */
    public static String computeHash(CacheKey cacheKey) throws UnsupportedEncodingException {
        return HashUtil.hash(cacheKey.getKey().getBytes("UTF-8"));
    }
}
