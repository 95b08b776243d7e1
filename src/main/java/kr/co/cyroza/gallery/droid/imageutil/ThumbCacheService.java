package kr.co.cyroza.gallery.droid.imageutil;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Process-wide store of encoded thumbnails, one file per key in the app's cache folder.
 */
public class ThumbCacheService {

    private static final String TAG = "ThumbCacheService";

    private final File mDir;

    public ThumbCacheService(Context context) {
        mDir = new File(context.getCacheDir(), "thumbcache");
        mDir.mkdirs();
    }

    /** Returns the bytes stored under key, or null. */
    public byte[] get(String key) {
        File file = getFile(key);
        if (!file.exists()) return null;
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] data = new byte[(int) in.length()];
                in.readFully(data);
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /** Stores data under key; written to a temporary file first so readers never see half a file. */
    public void put(String key, byte[] data) {
        try {
            // The temporary file is made in the same folder, so the rename below stays within one
            // file system.
            File tmp = File.createTempFile("thumb", null, mDir);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // When the rename fails, the temporary file is deleted and the write is lost without a
            // log.
            if (!tmp.renameTo(getFile(key))) tmp.delete();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    private File getFile(String key) {
        try {
            // The key's MD5 in hex names the file, so any key gives a valid name. BigInteger drops
            // leading zeros, so names have up to 32 digits.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes());
            return new File(mDir, new BigInteger(1, md5).toString(16));
        } catch (NoSuchAlgorithmException e) {
            // In the fallback, distinct keys with equal hash codes share one file.
            return new File(mDir, Integer.toHexString(key.hashCode()));
        }
    }
}
