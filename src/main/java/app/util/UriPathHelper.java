package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File paths of picked pictures (content Uris). */
public final class UriPathHelper {
    private UriPathHelper() {
    }

    /** The picture's own file when the media store names one, else a copy in the cache folder. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            Logger.warn("UriPathHelper: " + e.getMessage());
        }
        return getFilePath(context, uri, String.valueOf(System.currentTimeMillis()));
    }

    /** Copies the Uri's content to the cache folder as the given name; the copy's path, or null when it can't be read. */
    public static String getFilePath(Context context, Uri uri, String name) {
        File target = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Logger.warn("UriPathHelper: " + e.getMessage());
            return null;
        }
    }
}
