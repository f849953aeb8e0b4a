package sgt.utils.website.updator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util.Logger;
import sgt.utils.website.WebsiteFacade;

/**
 * The game module updater. Native games come as modules: a package (zip) per module holding the
 * game's native library for one ABI and its resources, unpacked into
 * {@code <external files>/modules/resource/game_<id>/} with the installed version kept beside it.
 * The version check reads the server's module list ({@code <url 2>/GameModule/ModuleList.json}: an
 * array of {@code {"ModuleID", "Version", "Name"}}); packages are
 * {@code <url 2>/GameModule/<abi>/<id>_<version>.zip}.
 */
public class GameFileManager {
    public static final String ABI_32 = "armeabi-v7a";
    public static final String ABI_64 = "arm64-v8a";
    private static final String LIBRARY = "libgame.so";
    private static final String VERSION_FILE = "version";

    private final File moduleRoot;
    /** The ABI of this process: its packages are the ones downloaded. */
    private final String abi = System.getProperty("os.arch", "").contains("64") ? ABI_64 : ABI_32;
    /** The server's list by module id; null until a version check succeeds. */
    private volatile Map<String, JSONObject> serverModules = null;
    private final Set<String> updating = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> forced = Collections.synchronizedSet(new HashSet<String>());
    /** A download's callbacks run on the main thread, in the order they happen (the last progress before completion). */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GameFileManager(Context context) {
        moduleRoot = new File(context.getExternalFilesDir(null), "modules/resource");
    }

    /** Reads the server's module list on a worker thread, then tells the listener. */
    public void initialize(final ModuleInitListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray list = new JSONArray(new String(read(baseUrl() + "/ModuleList.json"), StandardCharsets.UTF_8));
                    Map<String, JSONObject> modules = new HashMap<String, JSONObject>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject module = list.getJSONObject(i);
                        modules.put(module.getString("ModuleID"), module);
                    }
                    serverModules = modules;
                } catch (Exception e) {
                    Logger.error("Updator", "module list: " + e);
                    listener.onException();
                    return;
                }
                listener.onComplete();
            }
        }, "ModuleVersionCheck").start();
    }

    public ModuleVersionState getModuleState(String id) {
        Map<String, JSONObject> modules = serverModules;
        if (updating.contains(id)) {
            return ModuleVersionState.updating;
        }
        if (modules == null) {
            return ModuleVersionState.verifying;
        }
        if (!modules.containsKey(id)) {
            return ModuleVersionState.unavailable;
        }
        String installed = checkGameVersion(id);
        if (installed == null) {
            return ModuleVersionState.noDownloads;
        }
        if (forced.contains(id) || !installed.equals(modules.get(id).optString("Version"))) {
            return ModuleVersionState.needUpdate;
        }
        return ModuleVersionState.newest;
    }

    /** True when the module is installed and its library for this process is in place. */
    public boolean isModuleEnabled(String id) {
        return checkGameVersion(id) != null && new File(ABI_64.equals(abi) ? getSoPath64(id) : getSoPath(id)).exists();
    }

    /** Downloads the module afresh: the old folder goes once the new package is in. */
    public boolean downloadModule(String id, ModuleUpdateListener listener) {
        return start(id, listener, true);
    }

    /** Downloads the module again and unpacks it over its folder, restoring lost files. */
    public boolean startUpdate(String id, ModuleUpdateListener listener) {
        return start(id, listener, false);
    }

    public void removeModule(String id) {
        delete(getModuleDir(id));
        forced.remove(id);
    }

    /** Makes every installed module read as needing an update until it is downloaded again. */
    public void forceUpdateAll() {
        Map<String, JSONObject> modules = serverModules;
        if (modules != null) {
            for (String id : modules.keySet()) {
                if (checkGameVersion(id) != null) {
                    forced.add(id);
                }
            }
        }
    }

    /** The folder of the module's 64-bit library: it exists only where 64-bit packages are installed. */
    public String getModulePath(String id) {
        return new File(getModuleDir(id), "lib/" + ABI_64).getPath();
    }

    /** The installed version, or null when the module is not installed. */
    public String checkGameVersion(String id) {
        File file = new File(getModuleDir(id), VERSION_FILE);
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    public String getGameDisplayName(String id) {
        Map<String, JSONObject> modules = serverModules;
        return modules != null && modules.containsKey(id) ? modules.get(id).optString("Name") : "";
    }

    public String getSoPath(String id) {
        return new File(getModuleDir(id), "lib/" + ABI_32 + "/" + LIBRARY).getPath();
    }

    public String getSoPath64(String id) {
        return new File(getModuleDir(id), "lib/" + ABI_64 + "/" + LIBRARY).getPath();
    }

    private File getModuleDir(String id) {
        return new File(moduleRoot, "game_" + id);
    }

    private String baseUrl() {
        return WebsiteFacade.getInstance().getUrl(2) + "/GameModule";
    }

    /** False when the list has not been read, does not offer the module, or it is downloading. */
    private boolean start(final String id, final ModuleUpdateListener listener, final boolean fresh) {
        Map<String, JSONObject> modules = serverModules;
        if (modules == null || !modules.containsKey(id) || !updating.add(id)) {
            return false;
        }
        final String version = modules.get(id).optString("Version");
        final String url = baseUrl() + "/" + abi + "/" + id + "_" + version + ".zip";
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(() -> listener.onUpdateStart(id));
                File dir = getModuleDir(id);
                File zip = new File(moduleRoot, id + ".zip");
                // The HTTP status when the server refused the package, else -1.
                int errorCode = -1;
                try {
                    HttpURLConnection connection = open(url);
                    errorCode = connection.getResponseCode();
                    if (errorCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + errorCode + " " + url);
                    }
                    long total = connection.getContentLength();
                    moduleRoot.mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int percent = -1;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0 && done * 100 / total != percent) {
                                percent = (int) (done * 100 / total);
                                final int shown = percent;
                                mainHandler.post(() -> listener.onUpdateProgress(id, shown));
                            }
                        }
                    }
                    errorCode = -1;
                    if (fresh) {
                        delete(dir);
                    }
                    unpack(zip, dir);
                    try (OutputStream out = new FileOutputStream(new File(dir, VERSION_FILE))) {
                        out.write(version.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    Logger.error("Updator", "module " + id + " download: " + e);
                    zip.delete();
                    updating.remove(id);
                    final int code = errorCode;
                    mainHandler.post(() -> listener.onUpdateError(id, code));
                    return;
                }
                zip.delete();
                forced.remove(id);
                updating.remove(id);
                mainHandler.post(() -> listener.onUpdateComplete(id));
            }
        }, "ModuleDownload-" + id).start();
        return true;
    }

    private static void unpack(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                String path = file.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("entry outside module folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(readAll(in));
                }
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = open(url);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
