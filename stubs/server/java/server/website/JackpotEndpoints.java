package server.website;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import server.website.WebsiteState.Game;

/**
 * Stand-in website: the jackpot pools. Each setting "Jackpot.<id>" = "seed,share" is a pool
 * (WebsiteState.jackpots, from its seed on): the lobby's (9201-9204, the bar under the marquee) take the share
 * (a fraction) of each round's bet on the game server, a game's own (its id: Fish King's 1272, its tile)
 * that of the rounds of the games in its lobby room (its kind). They go out with each heartbeat as push 1005,
 * Kind 2 (the lobby's): {"Kind", "List": [{"GameID", "Data"}]}. The jackpot rules page (the remote config's
 * static_url_jp) tells each pool's share and amount.
 */
final class JackpotEndpoints {

    private JackpotEndpoints() {
    }

    static void register(WebsiteServer server) {
        server.handle("/MVC/DynamicPages/MobileApp/GameIntro/JPIntro", call -> {
            StringBuilder page = new StringBuilder("<html><body><h3>Jackpot rules</h3>");
            synchronized (call.state()) {
                for (Map.Entry<Integer, Double> pool : pools(call.state()).entrySet()) {
                    Game game = call.state().game(pool.getKey());
                    page.append(String.format(Locale.US, "<p>Jackpot %s takes %.1f%% of each bet %s: now %,.2f</p>",
                            game == null ? pool.getKey() : game.name, share(call.state(), pool.getKey()) * 100,
                            game == null ? "in every game" : "in its lobby's games", pool.getValue()));
                }
            }
            call.reply("text/html; charset=utf-8", page.append("</body></html>").toString()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    /** A round's bet on a game: each pool it feeds takes its share. */
    static void round(WebsiteState state, Game game, double bet) {
        synchronized (state) {
            for (Map.Entry<Integer, Double> pool : pools(state).entrySet()) {
                Game owner = state.game(pool.getKey());
                if (owner == null || owner.kind == game.kind) {
                    pool.setValue(pool.getValue() + bet * share(state, pool.getKey()));
                }
            }
        }
    }

    /** The heartbeat's push of the pools as they stand (1005, Kind 2). */
    static void push(WebsiteState state, JSONArray pushes) {
        JSONArray list = new JSONArray();
        synchronized (state) {
            for (Map.Entry<Integer, Double> pool : pools(state).entrySet()) {
                list.put(WebCall.obj("GameID", pool.getKey(), "Data", String.format(Locale.US, "%.2f", pool.getValue())));
            }
        }
        pushes.put(WebCall.obj("Cmd", 1005, "Data", WebCall.obj("Kind", 2, "List", list)));
    }

    /** The pools, each setting's from its seed on (under the state's lock). */
    private static Map<Integer, Double> pools(WebsiteState state) {
        for (Map.Entry<String, String> setting : state.settings.entrySet()) {
            if (setting.getKey().startsWith("Jackpot.")) {
                state.jackpots.putIfAbsent(Integer.valueOf(setting.getKey().substring(8)),
                        Double.valueOf(setting.getValue().split(",")[0]));
            }
        }
        return state.jackpots;
    }

    private static double share(WebsiteState state, int pool) {
        return Double.parseDouble(state.settings.get("Jackpot." + pool).split(",")[1]);
    }
}
