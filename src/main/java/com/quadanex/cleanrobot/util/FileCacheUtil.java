/*
 * Stores and loads Java-serialized objects as named files in the app's cache directory. Every
 * method builds the same path from the cache dir plus storeName, so a name written by writeObject
 * is found by the readers and by deleteFile. Failures are logged or printed and never thrown. On
 * failure readList falls back to an empty list and readObject to null.
 */
package com.quadanex.cleanrobot.util;

import android.content.Context;
import android.util.Log;

import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.mivevo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FileCacheUtil {

    private static final String TAG = "Robot/" + FileCacheUtil.class.getSimpleName();

    /**
     * Overwrites any existing file of that name. If serializing throws, the exception is caught
     * and logged, and the output stream has already truncated the file by then.
     */
    public static void writeObject(Object object, Context context, String storeName) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // The file is created if absent.
            File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
            if (!cacheFile.exists())
                cacheFile.createNewFile();
            Log.d(TAG, "serializ cacheDir = " + cacheFile.getPath() );
            fos = new FileOutputStream(cacheFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } catch (Exception e) {
            Logger.e(TAG, "serializ Exception", e);
        } finally {
            try {
                // Flushing before close pushes buffered bytes to the file. Closing the object
                // stream also closes fos, so the later fos.close repeats a close.
                if (oos != null) oos.flush();
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing file, a read failure, or content that is not an ArrayList (the cast throws and is
     * caught) all return the new empty list. The element type is not checked by the cast.
     */
    public static ArrayList<PlanTimeInfo> readList(Context context, String storeName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        ArrayList<PlanTimeInfo> plans = new ArrayList<>();
        File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
        Log.e(TAG, "derializ changeData list = " + plans.hashCode());
        if (cacheFile.exists()) {
            try {
                fis = new FileInputStream(cacheFile);
                ois = new ObjectInputStream(fis);
                if (ois != null) plans = (ArrayList<PlanTimeInfo>) ois.readObject();
            } catch (Exception e) {
                Logger.e(TAG, "derializ Exception", e);
            } finally {
                try {
                    if (fis != null) fis.close();
                    if (ois != null) ois.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return plans;
    }

    /**
     * Untyped form of readList. Returns whatever object the file holds, or null when the file is
     * missing or reading fails, and the caller must cast.
     */
    public static Object readObject(Context context, String storeName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object object = null;
        try {
            File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
            if (cacheFile.exists()) {
                Log.d(TAG, "derializObject cacheDir filePath = " + cacheFile.getPath());
                fis = new FileInputStream(cacheFile);
                ois = new ObjectInputStream(fis);
                if (ois != null) object = ois.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) ois.close();
                if (fis != null) fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * delete plan cache file
     */
    public static void deleteFile(Context context, String storeName) {
        // The final log reports whether the file still exists after the delete attempt.
        File cacheFile = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
        if (cacheFile.exists()) {
            cacheFile.delete();
            Log.d(TAG, "deletePlanFile: shanchu success");
        }
        Log.d(TAG, "deletePlanFile: cacheDir.exists()     " + cacheFile.exists());
    }
}
