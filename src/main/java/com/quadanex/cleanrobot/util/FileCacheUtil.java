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

/**
 * Stores objects by Java serialization in files under the app cache directory, named by storeName.
 * Errors are logged, never thrown.
 */
public class FileCacheUtil {

    private static final String TAG = "Robot/" + FileCacheUtil.class.getSimpleName();

    public static void writeObject(Object object, Context context, String storeName) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // A file path, not a directory; the file is created if absent.
            File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
            if (!cacheDir.exists())
                cacheDir.createNewFile();
            Log.d(TAG, "serializ cacheDir = " + cacheDir.getPath() );
            fos = new FileOutputStream(cacheDir);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
        } catch (Exception e) {
            Logger.e(TAG, "serializ Exception", e);
        } finally {
            try {
                if (oos != null) oos.flush();
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list when the file is missing or cannot be read. The cast is unchecked, so
     * elements are not checked as PlanTimeInfo here.
     */
    public static ArrayList<PlanTimeInfo> readList(Context context, String storeName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        ArrayList<PlanTimeInfo> changeData = new ArrayList<>();
        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
        // Logs the hash of the empty default list, not of the data read.
        Log.e(TAG, "derializ changeData list = " + changeData.hashCode());
        if (cacheDir.exists()) {
            try {
                fis = new FileInputStream(cacheDir);
                ois = new ObjectInputStream(fis);
                if (ois != null) changeData = (ArrayList<PlanTimeInfo>) ois.readObject();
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
        return changeData;
    }

    /**
     * Returns null when the file is missing or reading fails; callers must cast the result.
     */
    public static Object readObject(Context context, String storeName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object object = null;
        try {
            File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
            if (cacheDir.exists()) {
                Log.d(TAG, "derializObject cacheDir filePath = " + cacheDir.getPath());
                fis = new FileInputStream(cacheDir);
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
        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/" + storeName);
        if (cacheDir.exists()) {
            cacheDir.delete();
            Log.d(TAG, "deletePlanFile: shanchu success");
        }
        Log.d(TAG, "deletePlanFile: cacheDir.exists()     " + cacheDir.exists());
    }
}
