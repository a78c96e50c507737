/*
 * Checks CacheKeyHelper: a string key hashes to 40 characters, and two URLs hash apart. A multi
 * key hashes like its first key and lists its parts' hashes in order, and a key marked raw keeps
 * its text.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CacheKeyHelperTest {
	@Test
	public void hashKeysOfStringAndMultiKeys() throws Exception {
		StringCacheKey a = new StringCacheKey("http://localhost/a.jpg");
		StringCacheKey b = new StringCacheKey("http://localhost/b.jpg");
		MultiCacheKey multi = new MultiCacheKey();
		multi.keys = Arrays.<CacheKey>asList(a, b);

		String hashA = CacheKeyHelper.getHashKey(a);
		assertEquals(40, hashA.length());
		assertNotEquals(hashA, CacheKeyHelper.getHashKey(b));
		assertEquals(hashA, CacheKeyHelper.getHashKey(multi));
		assertEquals(Arrays.asList(hashA, CacheKeyHelper.getHashKey(b)), CacheKeyHelper.getHashKeys(multi));
		// With true as second argument, the key comes back as its own text, not hashed.
		assertEquals(Collections.singletonList("raw-key"), CacheKeyHelper.getHashKeys(new StringCacheKey("raw-key", true)));
	}
}
