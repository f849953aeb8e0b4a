package sgt.utils.filehelper;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Posts one file to the website's upload address on a background thread: the form fields
 * FileName and File (the content in Base64). The reply text goes to onSuccess with the file size;
 * a network error or an HTTP status other than 200 goes to onError.
 */
public class FileUploader {
    public interface UploadCallback {
        /** Another part of the file (of 8 KB) went out. */
        void onProgress(int numOfPart);

        void onError(String errorMessage);

        void onSuccess(String serverResponse, long totalReceived);
    }

    private static final int PART = 8192;
    private String serverUrl = null;
    private UploadCallback callback = null;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void execute(final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(filePath);
            }
        }, "file_uploader").start();
    }

    private void upload(String filePath) {
        HttpURLConnection connection = null;
        try {
            File file = new File(filePath);
            byte[] form = ("FileName=" + URLEncoder.encode(file.getName(), "UTF-8") + "&File="
                    + URLEncoder.encode(Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP), "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(form.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                for (int offset = 0, part = 1; offset < form.length; offset += PART, part++) {
                    out.write(form, offset, Math.min(PART, form.length - offset));
                    if (callback != null) {
                        callback.onProgress(part);
                    }
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (callback != null) {
                    callback.onError("HTTP " + status);
                }
                return;
            }
            String response;
            try (InputStream in = connection.getInputStream()) {
                response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (callback != null) {
                callback.onSuccess(response, file.length());
            }
        } catch (IOException | RuntimeException e) {
            if (callback != null) {
                callback.onError(e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
