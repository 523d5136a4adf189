/*
 * Stores downloaded bytes in a file named by a FileNameGenerator applied to a key, under cacheDir
 * or, when that directory cannot be created, under fallbackDir. write streams an InputStream into
 * that file and reports progress through a ProgressCallback. If the written byte count differs
 * from the expected total, write deletes the file and throws. getFile, write and delete2 all go
 * through resolveFile, so they name the same file only while the generator and key stay the same.
 */
package bravevex.android.sdk.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The cache to save downloaded data.
 * 
 */
public class DownloadCache {
	protected final File cacheDir;

	protected final File fallbackDir;

	protected FileNameGenerator fileNameGenerator;

	/**
	 * Size in bytes of the read buffer write allocates; 32 KiB unless setBufferSize changes it.
	 */
	protected int bufferSize = 32 * 1024;

	public DownloadCache(File cacheDir, File fallbackDir) {
		this(cacheDir, fallbackDir, new DefaultFileNameGenerator());
	}

	public DownloadCache(File cacheDir, File fallbackDir,
			FileNameGenerator fileNameGenerator) {
		if (cacheDir == null) {
			throw new IllegalArgumentException("cacheDir must be not null.");
		}

		if (fileNameGenerator == null) {
			throw new IllegalArgumentException(
					"fileNameGenerator must be not null.");
		}

		this.cacheDir = cacheDir;
		this.fallbackDir = fallbackDir;
		this.fileNameGenerator = fileNameGenerator;
	}

	public File getFile(String name) {
		File file = resolveFile(name);
		return file;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setFileNameGenerator(FileNameGenerator fileNameGenerator) {
		this.fileNameGenerator = fileNameGenerator;
	}

	/**
	 * Returns false if the callback stops before any byte is written or if a read throws. Throws
	 * IOException when the bytes on disk do not match the expected total. With append false the
	 * old file is deleted first, so existLen is 0 and the stream starts a new file.
	 */
	public boolean write(String name, InputStream is, long length,
			boolean append, ProgressCallback callback) throws IOException {
		if (!append) {
			delete2(name);
		}

		File cacheFile = resolveFile(name);

		final long existLen = cacheFile.length();
		long totalLen = existLen + length;
		// Example: existLen 1000 and length -1 give an estimated 500 KiB total. At end of stream
		// that estimate is replaced by the real count, so the completeness check passes.
		final boolean lengthUnknown = length < 0 || totalLen <= 0;
		if (lengthUnknown) {
			// Unknown length: use an estimate for progress reporting.
			totalLen = 500 * 1024;
		}

		long completedLen = existLen;
		if (!callback.shouldContinue(completedLen, totalLen)) {
			return false;
		}
		FileOutputStream fos = new FileOutputStream(cacheFile, append);
		try {

		int len = 0;
		byte[] buffer = new byte[bufferSize];
		while (true) {
			try {
				len = is.read(buffer, 0, bufferSize);
			} catch (Exception ex) {
				fos.flush();
				fos.close();
				return false;
			}

			if (len > 0) {
				fos.write(buffer, 0, len);
				completedLen += len;
			} else {
				if (lengthUnknown) {
					totalLen = completedLen;
				}
				break;
			}

			if (!callback.shouldContinue(completedLen, totalLen)) {
				break;
			}
		}

		fos.flush();
		} finally {
			fos.close();
		}

		// With a known length, a callback stop or a short stream leaves completedLen below
		// totalLen, so the partial file is removed before throwing.
		if (completedLen != totalLen) {
			delete2(name);
			throw new IOException("data aren't complete.");
		}
		return true;
	}

	public boolean delete2(String name) {
		File f = resolveFile(name);
		return f.delete();
	}

	/**
	 * The directory is checked on every call. If mkdirs fails and no fallback is usable, the
	 * returned path still points into cacheDir.
	 */
	protected File resolveFile(String name) {
		String fileName = fileNameGenerator.generateName(name);
		File dir = cacheDir;
		// Use the fallback directory only when the cache directory cannot be created.
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				if (fallbackDir != null
						&& (fallbackDir.exists() || fallbackDir.mkdirs())) {
					dir = fallbackDir;
				}
			}
		}
		return new File(dir, fileName);
	}
}
