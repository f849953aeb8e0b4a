package sgt.utils.website.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a file (a voice message, a picture) into the app's cache folder "download" and hands
 * it on; the file is named from the URL, so the same URL lands in the same file. Either listener
 * may be null (a prefetch).
 */
public class FileDownloadRequest extends Request<File> {
    private final File target;
    private final Response.Listener<File> listener;

    public FileDownloadRequest(Context context, String url, Response.Listener<File> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        File folder = new File(context.getCacheDir(), "download");
        folder.mkdirs();
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        this.target = new File(folder, Integer.toHexString(url.hashCode()) + "_" + name);
        this.listener = listener;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(response.data);
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(target, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
