/*
 * Answers storage questions for downloaded lessons: whether external storage is mounted, whether
 * write permission is held, and whether a named file exists in, or can be deleted from, either
 * folder.
 */
package com.learning.esllearningenglish.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Downloaded lessons live in ESLLISTENING, on external storage or in the app's files folder, as
 * DownloadTask writes them.
 */
public class FileUtils {
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStoragePermissionGranted(Context context) {
        // Before API 23 the permission is granted at install, so only newer devices need the
        // runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkFileExist(String fileName) {
        // The external path is checked first, but a match in either folder is enough.
        for (File file : getFiles(fileName)) {
            if (file.exists())
                return true;
        }
        return false;
    }

    public static boolean deleteFile(String fileName) {
        boolean deleted = false;
        for (File file : getFiles(fileName)) {
            // The non-short-circuit |= tries both folders even after one delete succeeds, so a
            // copy in each is removed. The result is true if at least one delete worked.
            deleted |= file.delete();
        }
        return deleted;
    }

    private static File[] getFiles(String fileName) {
        // The paths are built without checking that the folders exist or that storage is mounted.
        // In those cases exists and delete return false.
        File external = new File(Environment.getExternalStorageDirectory(), "ESLLISTENING");
        File internal = new File(AppController.getInstance().getContext().getFilesDir(), "ESLLISTENING");
        return new File[]{new File(external, fileName), new File(internal, fileName)};
    }
}
