package com.gardatro.phonedisk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage locations and folder creation for the app and the engine.
 */
public class FileUtil {
    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static boolean mkdir(File dir, Context context) {
        return dir.mkdirs();
    }
}
