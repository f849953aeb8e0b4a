package server.website;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in website: the game module files (static files, URL slot 2). The module list
 * /GameModule/ModuleList.json and, per module and ABI, the package /GameModule/<abi>/<id>_<version>.zip
 * holding lib/<abi>/libgame.so: the stand-in game library (stubs/native) the build made for this
 * machine (target/native/libgame.so). Registered on a WebsiteServer with {@link #register}; a module named to
 * {@link #updateAfterDownload} comes out in a newer version once a phone has fetched the current one.
 */
public final class GameModuleEndpoints {
    private static final String[] ABIS = {"armeabi-v7a", "arm64-v8a"};
    private static final String LIBRARY = "target/native/libgame.so";

    private final WebsiteServer server;
    /** Module id to {version, name}. */
    private final Map<String, String[]> modules = new TreeMap<>();
    /** Modules whose newer version comes out once a phone has fetched the one offered now. */
    private final Set<String> updated = new HashSet<>();

    private GameModuleEndpoints(WebsiteServer server) {
        this.server = server;
    }

    /** Offers each native game of the catalogue (WebsiteState.games) as module 1.0.0. */
    public static GameModuleEndpoints register(WebsiteServer server) {
        GameModuleEndpoints endpoints = new GameModuleEndpoints(server);
        server.handle("/GameModule/ModuleList.json", endpoints::list);
        for (WebsiteState.Game game : server.state().games) {
            if (game.isNative()) {
                endpoints.offer(String.valueOf(game.id), "1.0.0", game.name);
            }
        }
        return endpoints;
    }

    /** Offers a module at a version (a newer one replaces the older in the list). */
    public synchronized void offer(String id, String version, String name) {
        modules.put(id, new String[]{version, name});
        for (String abi : ABIS) {
            server.handle("/GameModule/" + abi + "/" + id + "_" + version + ".zip", call -> {
                call.reply("application/zip", pack(abi));
                published(id, version, name);
            });
        }
    }

    /** The module's next version comes out once a phone has fetched the one offered now (its last number one up). */
    public synchronized void updateAfterDownload(String id) {
        updated.add(id);
    }

    private synchronized void published(String id, String version, String name) {
        if (updated.remove(id)) {
            int last = version.lastIndexOf('.') + 1;
            offer(id, version.substring(0, last) + (Integer.parseInt(version.substring(last)) + 1), name);
        }
    }

    private synchronized void list(WebCall call) throws IOException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> module : modules.entrySet()) {
            list.put(WebCall.obj("ModuleID", module.getKey(), "Version", module.getValue()[0], "Name", module.getValue()[1]));
        }
        call.reply(list);
    }

    private static byte[] pack(String abi) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lib/" + abi + "/libgame.so"));
            zip.write(Files.readAllBytes(Paths.get(LIBRARY)));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
