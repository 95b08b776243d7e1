/*
 * Copies, moves, renames, deletes and saves media files on external storage, and queues the
 * resulting paths for a MediaScanner pass. Callers share static state: setDestFolder sets the
 * target folder and starts a new pending-path list, setMoveMode adds maps from each new path to
 * the old MediaStore id, the copy/move/delete helpers append to that list, and mediaScan hands the
 * list and maps to MediaScanner and then nulls the list. A batch therefore runs setDestFolder,
 * optionally setMoveMode, the file operations, then mediaScan. rename and delete walk a bucket's
 * image and video rows through the ContentResolver and report progress as Handler messages.
 */
package kr.co.cyroza.gallery.droid.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.LockFolderSet;
import android.util.Log;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.data.VideoObject;

/**
 * 파일 조작 관련 class
 *
 */
public class FileManager {

    private static final String TAG = "FileManager";
    /**
     * Target directory used by getDestFile; it should have no trailing slash, because the appended
     * file name keeps its own leading "/".
     */
    private static String DEST_FOLDER = "";
    /**
     * Paths waiting for the next mediaScan; null until setDestFolder gets a non-null folder and
     * again after each mediaScan.
     */
    private static ArrayList<String> destFiles = null;

    /**
     * New path to original MediaStore image id, filled by moveFile only after setMoveMode; null
     * outside move mode and passed to MediaScanner as is.
     */
    private static HashMap<String, Long> srcImageIds;
    private static HashMap<String, Long> srcVideoIds;
    /**
     * Hour-minute-second stamp added to copy names; one formatter instance is shared by all
     * copyFile calls.
     */
    private static final SimpleDateFormat sf = new SimpleDateFormat("HHmmss");

    /**
     * Lock folder that moveToLock inserts into; callers set it before moving.
     */
    public static long seletedLockFolderId = 0;

    /**
     * Needs a "." in src: the stamp goes before the extension, so "/sd/DCIM/a.jpg" copied at
     * 14:05:09 becomes "a_140509.jpg" under DEST_FOLDER. With no "." lastIndexOf gives -1 and
     * substring throws before the try. Returns the new path, or null if it matches src or any step
     * fails.
     */
    public static String copyFile(String src) {
        String result = null;

        int idx = src.lastIndexOf(".");
        String dest = src.substring(0, idx);
        dest += "_" + sf.format(new Date());
        dest += src.substring(idx);

        dest = getDestFile(dest);
        if (src.equals(dest))
            return null;

        FileInputStream streamIn = null;
        FileOutputStream streamOut = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            File path = new File(DEST_FOLDER);
            // The folder is created before the output stream opens, because FileOutputStream fails
            // on a missing parent directory.
            if (path.exists() == false) {
                path.mkdirs();
            }

            streamIn = new FileInputStream(src);
            streamOut = new FileOutputStream(dest);

            inChannel = streamIn.getChannel();
            outChannel = streamOut.getChannel();

            // flip makes the bytes just read available to write, and clear resets the buffer for
            // the next read; the loop ends when read returns -1 at end of file.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
            while (inChannel.read(buffer) != -1) {

                buffer.flip();
                outChannel.write(buffer);

                buffer.clear();
            }

            Log.d(TAG, "copy complete name :" + dest);

            // destFiles must be non-null here; otherwise add throws inside the try, and result
            // stays null even though the copy was written.
            destFiles.add(dest);
            result = dest;
        } catch (Exception e) {
            Log.w(TAG, e);

        } finally {
            // Each channel and stream is closed in its own try, so a failed close never skips the
            // rest; close errors are ignored.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }

            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException e) {
                }
            }

            if (streamOut != null) {
                try {
                    streamOut.close();
                } catch (IOException e) {
                }
            }

        }

        return result;
    }

    /**
     * Moves the object's file into DEST_FOLDER under the same name. It returns false when the
     * target already exists, and otherwise tries a rename first, then moveTo. On success it queues
     * the path and, in move mode, records the old id so the scan can relate the new entry to the
     * original.
     */
    public static boolean moveFile(Context cx, MediaObject obj) {
        // Calls getDestFile on mData, so a mData without "/" throws here before anything moves.
        Log.d(TAG, "moveFile:" + obj.mData + "--> " + getDestFile(obj.mData) + "/" + obj.mId + "/" + obj.mType);
        boolean result = false;

        String dest = getDestFile(obj.mData);
        if (new File(dest).exists()) // the file itself, or another one that the move would overwrite
            return false;

        File path = new File(DEST_FOLDER);
        if (path.exists() == false) {
            path.mkdirs();
        }

        File src = new File(obj.mData);
        File newSrc = new File(dest);
        result = src.renameTo(newSrc);
        if (!result) {
            // rename fails across storage volumes, fall back to copy and delete
            result = moveTo(obj.mData, dest);
        }

        if (result) {
            destFiles.add(dest);
            // The maps exist only after setMoveMode. Every type other than MEDIA_TYPE_IMAGE goes
            // into the video map.
            if (srcImageIds != null) {
                if (obj.mType == MediaObject.MEDIA_TYPE_IMAGE) {
                    srcImageIds.put(dest, obj.mId);
                } else {
                    srcVideoIds.put(dest, obj.mId);
                }
            }
        } else {
            Log.d(TAG, "moveFile.Fail:" + obj.mData + "--> " + dest);
        }

        return result;
    }

    /**
     * Copies src to dest through channels, then deletes src only after a complete copy. It returns
     * true even when that delete fails, which leaves both files in place. Neither destFiles nor
     * the id maps are touched.
     */
    public static boolean moveTo(String src, String dest) {
        boolean result = false;
        FileInputStream streamIn = null;
        FileOutputStream streamOut = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            streamIn = new FileInputStream(src);
            // FileOutputStream truncates an existing dest file, so whatever was at that path is
            // replaced.
            streamOut = new FileOutputStream(dest);

            inChannel = streamIn.getChannel();
            outChannel = streamOut.getChannel();

            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
            while (inChannel.read(buffer) != -1) {

                buffer.flip();
                outChannel.write(buffer);

                buffer.clear();
            }

            Log.d(TAG, "copy complete name :" + dest);
            result = true;

        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {

            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }

            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException e) {
                }
            }

            if (streamOut != null) {
                try {
                    streamOut.close();
                } catch (IOException e) {
                }
            }
        }

        // The source is deleted only when the copy finished without an exception, so a failed copy
        // never loses the original.
        if (result) {
            Log.d(TAG, "File copy completed :" + dest);
            if (new File(src).delete()) {
                Log.d(TAG, "File was successfully deleted:" + src);
            } else {
                Log.d(TAG, "File was not deleted:" + src);
            }
        } else {
            Log.d(TAG, "File copy failed:" + dest);
        }

        return result;
    }

    /**
     * Only images are handled; videos return false at once. The original is deleted only when
     * LockFolderSet.insert reports success, so a failed insert leaves the media in place.
     */
    public static boolean moveToLock(Context cx, MediaObject obj) {
        boolean result = false;
        if (obj.mType == MediaObject.MEDIA_TYPE_IMAGE) {
            result = LockFolderSet.insert(cx, seletedLockFolderId, obj);
            if (result)
                obj.delete(cx); // ori image delete
        }

        return result;
    }

    /**
     * A missing file or a failed delete does nothing. A deleted path is queued for the next scan
     * only while a batch is open.
     */
    public static void deleteFile(String src) {
        File f = new File(src);
        if (f.exists()) {
            if (f.delete()) {
                if (destFiles != null) {
                    destFiles.add(src);
                }
            }
        }
    }

    /**
     * A plain copy from src to dest: it creates no parent folder, records nothing for scanning and
     * overwrites an existing dest. Returns dest, or null on any exception.
     */
    public static String exportFile(String src, String dest) {
        String result = null;

        FileInputStream streamIn = null;
        FileOutputStream streamOut = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            streamIn = new FileInputStream(src);
            streamOut = new FileOutputStream(dest);

            inChannel = streamIn.getChannel();
            outChannel = streamOut.getChannel();

            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
            while (inChannel.read(buffer) != -1) {

                buffer.flip();
                outChannel.write(buffer);

                buffer.clear();
            }

            result = dest;

        } catch (Exception e) {
            Log.w(TAG, e);

        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }

            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException e) {
                }
            }

            if (streamOut != null) {
                try {
                    streamOut.close();
                } catch (IOException e) {
                }
            }

        }
        return result;
    }

    /**
     * A null folder ends the batch and also clears both id maps. A non-null folder starts an empty
     * pending list but keeps the maps, so setMoveMode must follow if fresh maps are wanted.
     */
    public static void setDestFolder(String dest) {
        DEST_FOLDER = dest;
        if (dest == null) {
            destFiles = null;
            srcImageIds = null;
            srcVideoIds = null;
        } else {
            destFiles = new ArrayList<String>();
        }
    }

    public static String getDestFolder() {
        return DEST_FOLDER;
    }

    /**
     * Must come after setDestFolder, because setDestFolder(null) clears these maps.
     */
    public static void setMoveMode() {
        srcImageIds = new HashMap<String, Long>();
        srcVideoIds = new HashMap<String, Long>();
    }

    /**
     * Keeps src from its last "/" on: "/sd/DCIM/a.jpg" with DEST_FOLDER "/sd/New" gives
     * "/sd/New/a.jpg". A src without "/" makes substring(-1) throw.
     */
    private static String getDestFile(String src) {
        return (DEST_FOLDER + src.substring(src.lastIndexOf("/")));
    }

    /**
     * Returns false if src already exists or the placeholder write fails; the result of mkdirs is
     * not checked, and a failure there shows up when the output stream opens.
     */
    public static boolean createNewFolder(Context cx, String src, MediaScanner.ScanListener listener) {
        boolean result = false;

        File dir = new File(src);

        if (dir.exists() == false) {
            dir.mkdirs();

            // placeholder image so the new folder shows up in the media store
            String destFile = src + "/empty.jpg";
            InputStream streamIn = null;
            FileOutputStream streamOut = null;
            try {
                streamIn = cx.getResources().openRawResource(R.raw.empty);
                streamOut = new FileOutputStream(destFile);

                byte buf[] = new byte[1024];
                int leng;
                while ((leng = streamIn.read(buf, 0, buf.length)) != -1) {
                    streamOut.write(buf, 0, leng);
                }

                // Flushed before mediaScan so the scanner sees the full image; the stream itself
                // is closed only in finally.
                streamOut.flush();

                // Replaces any pending list with just the placeholder, because mediaScan needs a
                // non-null list and clears it afterwards.
                destFiles = new ArrayList<String>();
                destFiles.add(destFile);
                mediaScan(cx, listener);
                result = true;
            } catch (Exception e) {
                Log.w(TAG, e);

            } finally {
                if (streamIn != null) {
                    try {
                        streamIn.close();
                    } catch (IOException e) {
                    }
                }

                if (streamOut != null) {
                    try {
                        streamOut.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Moves every item of the album into a sibling folder named name. "/sd/DCIM/Trip/1.jpg" gives
     * src "/sd/DCIM/Trip" and dest "/sd/DCIM/Holiday". If dest exists it returns false without
     * moving anything. Images and then videos are moved in datetaken order, and the scan then runs
     * with the old-id maps.
     */
    public static boolean rename(Context cx, String name, MediaSetObject setObj, MediaScanner.ScanListener reScanListener, Handler handler) {
        String src = setObj.mData.substring(0, setObj.mData.lastIndexOf("/"));
        String dest = src.substring(0, src.lastIndexOf("/")) + "/" + name;
        boolean chk = false;

        File destF = new File(dest);
        if (destF.exists() == false) {
            setDestFolder(dest);
            setMoveMode();

            Cursor cursor = null;

            try {
                int cnt = 0;
                cursor = cx.getContentResolver().query(ImageObject.URI,
                        new String[]{
                                "_id",
                                "_data"
                        },
                        "bucket_id=?",
                        new String[]{
                                String.valueOf(setObj.mBucket_Id)
                        }, "datetaken");

                // If the query returns a null cursor, moveToNext throws inside the try and rename
                // returns false.
                while (cursor.moveToNext()) {
                    ImageObject obj = ImageObject.newInstance();
                    obj.mId = cursor.getLong(0);
                    obj.mData = cursor.getString(1);
                    obj.mType = MediaObject.MEDIA_TYPE_IMAGE;
                    obj.moveTo(cx);

                    Message msg = new Message();
                    // cnt runs on through the video loop, so arg1 is the total number of items
                    // processed so far; handler must be non-null.
                    msg.arg1 = ++cnt;
                    handler.sendMessage(msg);
                }

                cursor.close();

                cursor = cx.getContentResolver().query(VideoObject.URI,
                        new String[]{
                                "_id",
                                "_data"
                        },
                        "bucket_id=?",
                        new String[]{
                                String.valueOf(setObj.mBucket_Id)
                        }, "datetaken");

                while (cursor.moveToNext()) {
                    VideoObject obj = VideoObject.newInstance();
                    obj.mId = cursor.getLong(0);
                    obj.mData = cursor.getString(1);
                    obj.mType = MediaObject.MEDIA_TYPE_VIDEO;
                    obj.moveTo(cx);

                    Message msg = new Message();
                    msg.arg1 = ++cnt;
                    handler.sendMessage(msg);
                }

                cursor.close();

                File srcF = new File(src);
                // File.delete removes only an empty directory, so any file left behind keeps the
                // old folder, and the result is not checked.
                if (srcF.exists())
                    srcF.delete();

                mediaScan(cx, reScanListener);
                chk = true;

            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                Utils.closeSilently(cursor);
            }
        }

        return chk;
    }

    /**
     * Works only on an existing directory. It deletes each image row and then each video row of
     * bucketId, reporting a running count in arg1. The result is whether the directory itself was
     * removed, so it is false when other files remain or any step throws.
     */
    public static boolean delete(Context cx, String src, long bucketId, Handler handler) {
        boolean chk = false;

        File srcF = new File(src);
        if (srcF.exists() && srcF.isDirectory()) {
            Cursor cursor = null;

            try {
                int cnt = 0;
                cursor = cx.getContentResolver().query(ImageObject.URI,
                        new String[]{
                                "_id",
                                "_data"
                        },
                        "bucket_id=?",
                        new String[]{
                                String.valueOf(bucketId)
                        }, null);

                while (cursor.moveToNext()) {
                    ImageObject obj = ImageObject.newInstance();
                    obj.mId = cursor.getLong(0);
                    obj.mData = cursor.getString(1);
                    obj.delete(cx);

                    Message msg = new Message();
                    msg.arg1 = ++cnt;
                    handler.sendMessage(msg);
                }

                cursor.close();

                cursor = cx.getContentResolver().query(VideoObject.URI,
                        new String[]{
                                "_id",
                                "_data"
                        },
                        "bucket_id=?",
                        new String[]{
                                String.valueOf(bucketId)
                        }, null);

                while (cursor.moveToNext()) {
                    VideoObject obj = VideoObject.newInstance();
                    obj.mId = cursor.getLong(0);
                    obj.mData = cursor.getString(1);
                    obj.delete(cx);

                    Message msg = new Message();
                    msg.arg1 = ++cnt;
                    handler.sendMessage(msg);
                }

                cursor.close();

                // Succeeds only when the directory is empty after the media deletes.
                chk = srcF.delete();

            } catch (Exception e) {
                chk = false;
                Log.w(TAG, e);
            } finally {
                Utils.closeSilently(cursor);
            }

        }
        return chk;
    }

    /**
     * Copies the pending paths to an array and nulls the list, so the next batch must call
     * setDestFolder first. The id maps are passed as they are, which is null outside move mode; a
     * null list throws here.
     */
    public static void mediaScan(Context cx) {
        MediaScanner mScan = new MediaScanner(cx);
        String[] path = new String[destFiles.size()];
        destFiles.toArray(path);

        destFiles = null;

        mScan.connect(path, srcImageIds, srcVideoIds);
    }

    public static void mediaScan(Context cx, MediaScanner.ScanListener listener) {
        MediaScanner mScan = new MediaScanner(cx);

        // The listener is set before connect so it is in place when the scan starts.
        mScan.setListener(listener);
        String[] path = new String[destFiles.size()];
        destFiles.toArray(path);

        destFiles = null;
        mScan.connect(path, srcImageIds, srcVideoIds);
    }

    /**
     * Broadcasts a media-mounted event for the whole external storage root instead of scanning
     * single paths.
     */
    public static void mediaScanWhole(Context cx) {
        Log.d(TAG, "mediascan:file://" + Environment.getExternalStorageDirectory());
        cx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }

    /**
     * Re-encodes the rotated bitmap in the format chosen from the mime type and writes it next to
     * the original as "<millis>_<display name>", e.g. "/sd/DCIM/a.jpg" becomes
     * "/sd/DCIM/12345_a.jpg". As a side effect it makes the original folder DEST_FOLDER and drops
     * any earlier pending paths. Returns the new path, or null on a write error.
     */
    public static String save(Context cx, MediaObject obj, Bitmap roateBitmap, MediaScanner.ScanListener reScanListener) {
        String orgPath = obj.mData.substring(0, obj.mData.lastIndexOf("/"));
        byte[] byteArray = bitmapToByteArray(roateBitmap, obj.mMime_Type);
        String savedPath = orgPath + "/" + System.currentTimeMillis() + "_" + obj.mDisplay_Name;

        File file = new File(savedPath);

        setDestFolder(orgPath);
        destFiles.add(savedPath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(byteArray);
            fos.flush();
            // Closed before scanning so the scanner reads a complete file; the later closeSilently
            // repeats the close.
            fos.close();

            mediaScan(cx, reScanListener);

        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        } finally {
            Utils.closeSilently(fos);
        }

        return savedPath;
    }

    /**
     * mkdir creates only the last folder level, so the parent of savedPath must already exist.
     * With skipIfExists an existing file returns null untouched; otherwise it is overwritten. No
     * media scan is queued.
     */
    public static String save(Context cx, byte[] byteArray, String fileName, String savedPath, boolean skipIfExists) {
        File dFile = new File(savedPath);
        if(dFile.exists()==false){
            dFile.mkdir();
        }

        File file = new File(savedPath + File.separator + fileName);
        FileOutputStream fos = null;
        try {
            if (file.exists() == true && skipIfExists == true) {
                return null;
            }

            fos = new FileOutputStream(file);
            fos.write(byteArray);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        } finally {
            Utils.closeSilently(fos);
        }

        return file.getAbsolutePath();
    }

    /**
     * With a null projection every column is returned, and column 0 is read as the id. If several
     * rows match, the last one wins. Returns null when nothing matches or the query fails, and
     * sets only the id and type.
     */
    public static MediaObject loadId(Context cx, String savedPath) {

        MediaObject resultObj = null;
        Cursor cursor = null;

        try {
            cursor = cx.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    "_data =?",
                    new String[]{
                            savedPath
                    },
                    null);

            while (cursor.moveToNext()) {
                resultObj = new MediaObject();

                resultObj.mId = cursor.getLong(0); // id
                resultObj.mType = MediaObject.MEDIA_TYPE_IMAGE;

            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            Utils.closeSilently(cursor);
        }

        return resultObj;
    }

    /**
     * A type containing "jpeg", or any type without "png", is encoded as JPEG at quality 100; PNG
     * is lossless and ignores the quality. A null type throws.
     */
    public static byte[] bitmapToByteArray(Bitmap image, String type) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (type.contains("jpeg")) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } else if (type.contains("png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else {
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }

        return stream.toByteArray();
    }

    /**
     * Writes readStr to "<saveFolder>/<sFileNm>.txt" in the platform default charset and
     * overwrites an existing file. Only the last folder level is created. Returns false if the
     * write fails.
     */
    public static boolean createBackupFile(Context cx, String saveFolder, String sFileNm, String readStr) {
        boolean result = true;

        File dFile = new File(saveFolder);
        if(dFile.exists()==false){
            dFile.mkdir();
        }

        File file = new File(saveFolder+File.separator+sFileNm+".txt");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(readStr.getBytes());
            fos.flush();
            fos.close();

        } catch (Exception e) {
            Log.w(TAG, e);
            result = false;
        } finally {
            Utils.closeSilently(fos);
        }

        return result;
    }
}
