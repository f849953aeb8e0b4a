package sgt.utils.filehelper;

import android.os.Environment;

/** File storage checks. */
public final class FileHelper {
    private FileHelper() {
    }

    /** Whether the external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
