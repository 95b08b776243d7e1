package kr.co.cyroza.gallery.droid.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hides the files of the lock folders: a file "<lockId>_<name>.<ext>" is kept in LOCK_PATH as
 * ".<lockId>_<name>.monte", its bytes XORed with KEY so that it is no longer a readable image.
 */
public class FileCoder {
	private static final String TAG = "FileCoder";

	/**
	 * A hidden folder under the external storage root.
	 */
	public static final String LOCK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.montelock";
	private static final int KEY = 0x5A;

	public FileCoder(Context context) {
	}

	/** the coded file of a locked item named lockName ("<lockId>_<file name>") */
	static String getLockFile(String lockName) {
		// lockName must contain a dot, or substring throws. The extension is dropped: "12_a.jpg"
		// becomes LOCK_PATH + "/.12_a.monte".
		return LOCK_PATH + File.separator + "." + lockName.substring(0, lockName.lastIndexOf(".")) + ".monte";
	}

	/** Codes srcPath into the lock folder and removes it. */
	public boolean encoder(String srcPath, String lockName) {
		// The mkdirs result is ignored. A missing folder shows up as a failure of code().
		new File(LOCK_PATH).mkdirs();
		if (!code(srcPath, getLockFile(lockName))) {
			return false;
		}
		// The source is removed only after the whole copy has succeeded.
		new File(srcPath).delete();
		return true;
	}

	/** Decodes the locked item back to destPath and removes the coded file; null on failure. */
	public String decoder(String lockName, String destPath) {
		String lockFile = getLockFile(lockName);
		// destPath must have a parent directory.
		new File(destPath).getParentFile().mkdirs();
		if (!code(lockFile, destPath)) {
			return null;
		}
		new File(lockFile).delete();
		return destPath;
	}

	/** The plain bytes of a file: a .monte file is decoded while read. */
	public static InputStream openInputStream(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		if (!path.endsWith(".monte")) {
			return in;
		}
		return new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				// The end-of-stream value -1 is passed through unchanged.
				return b < 0 ? b : (b ^ KEY);
			}

			@Override
			public int read(byte[] buffer, int offset, int count) throws IOException {
				int n = super.read(buffer, offset, count);
				// At end of stream n is -1, and the loop in xor then does nothing.
				xor(buffer, offset, n);
				return n;
			}
		};
	}

	private static void xor(byte[] buffer, int offset, int count) {
		for (int i = offset; i < offset + count; i++) {
			buffer[i] ^= KEY;
		}
	}

	// XOR is its own inverse: the same copy codes and decodes
	private static boolean code(String src, String dest) {
		InputStream in = null;
		OutputStream out = null;
		boolean result = false;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				xor(buffer, 0, n);
				out.write(buffer, 0, n);
			}
			result = true;
		} catch (IOException e) {
			Log.w(TAG, e);
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				// A failed close also counts as failure, so a possibly incomplete dest is removed.
				result = false;
			}
		}
		if (!result) {
			// Only dest is removed on failure. src is left as it was.
			new File(dest).delete();
		}
		return result;
	}
}
