package app.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A file cache of images: each URL is kept under a file named by the MD5 of the URL in
 * {@link #cacheDir} (the application sets it at start).
 */
public final class FileUtils {
	public static File cacheDir;
	private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();

	private FileUtils() {
	}

	public static File getCacheFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isCached(Uri uri) {
		return uri != null && getCacheFile(uri.toString()).exists();
	}

	/** Copies the URL (file: or http:) into the file, on a worker thread. */
	public static void download(final File target, final String url) {
		DOWNLOADS.execute(() -> {
			File part = new File(target.getPath() + ".part");
			try {
				target.getParentFile().mkdirs();
				try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				}
				part.renameTo(target);
			} catch (Exception e) {
				part.delete();
				util.ErrorLogger.log(e);
			}
		});
	}
}
