package hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for cache keys.
 */
public final class HashUtil {
	private HashUtil() {
	}

	/** The SHA-1 of the bytes, as 40 lower-case hex digits. */
	public static String hash(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder(40);
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
