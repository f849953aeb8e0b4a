package app.cachedir;

import android.content.Context;

import androidx.annotation.NonNull;

import app.util.Logger;

import java.io.File;

import sgt.utils.filehelper.FileHelper;

/**
 * This helper class manages the search for the best directory to store cache file.
 * It will prefer external storage unless it's not available.
 */
public class CacheDirectory
{

    public static final String              APP_DIR = "QIN_EMPEROR";

    /**
     * Choose an appropriate directory for all types of cache files.
     *
     * @param context a context
     * @return an appropriate cache directory
     */
    public static File getCacheDirectory(@NonNull Context context)
    {
        File cacheDir;

        // getExternalCacheDir() can return null even when the storage check passes, so both
        // branches fall back to the internal cache directory.
        if (FileHelper.isExternalStorageAvailable())
        {
            // try external cache directory first
            cacheDir = context.getExternalCacheDir();

            // check does a cache directory exist?
            if (cacheDir == null)
                cacheDir = context.getCacheDir();
        }
        else    // external storage not available, use internal cache directory
        {
            Logger.warn("External Storage not available!!!");
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Get a cache directory for this app. It'll return *<b><tt>Cache path/[APP_DIR]</tt></b>*.
     * @param baseDir a base cache directory
     * @return a path of a cache directory for this app.
     */
    public static String getAppCacheDirectoryPath(File baseDir)
    {
        // The path is built by string concatenation, so a baseDir of /data/cache gives
        // /data/cache/QIN_EMPEROR. A null baseDir gives "null/QIN_EMPEROR". Nothing is created on
        // disk here.
        return baseDir + "/" + APP_DIR;
    }

    /** The app's cache folder: [cache directory]/[APP_DIR]. */
    public static String getRootPath(@NonNull Context context)
    {
        return getAppCacheDirectoryPath(getCacheDirectory(context));
    }

    /** The folder of downloaded files under a root folder: [root]/download. */
    public static String getDownloadPath(String rootPath)
    {
        return rootPath + "/download";
    }
}
