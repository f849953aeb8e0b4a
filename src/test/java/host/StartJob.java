package host;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.more.laozi.MyApp;
import com.sgt.apk.R;

import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseDiffAdapter;
import adapter.DiffItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.website.WebsiteState;
import sgt.o8app.main.ConnectivityManager2;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuItem;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.member.MemberPortfolioActivity;

/**
 * The start jobs as a person runs them on the phone host, one job per test class: pom.xml runs each of these
 * classes in a JVM of its own, as a phone starts the app in a fresh process.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the host: text has its size, so the views lie where a finger finds them
@Config(qualifiers = PhoneHost.SCREEN, shadows = {PlayServices.class, Microphone.class, Downloads.class}, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public abstract class StartJob {
    final PhoneHost phone = new PhoneHost();
    WebsiteState.Member member;
    final List<OtherPhone> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a fresh process: no page recorded as in front, no connection listener left from an earlier test
        MyApp.setCurrentPageTag("");
        MyApp.setCurrentActivityName("");
        ConnectivityManager2.release();
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        member = phone.standIns("erin001", "secret1", "Erin", 1234.5);
    }

    @After
    public void tearDown() {
        ConnectivityManager2.release();
        others.forEach(OtherPhone::stop);
        phone.website.stop();
        phone.chat.stop();
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            phone.step("wait:50");
        }
        assertTrue("timed out on " + phone.top().getClass().getSimpleName() + " " + texts(), condition.getAsBoolean());
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = phone.dialog();
        View root = (dialog != null ? dialog.getWindow() : phone.top().getWindow()).getDecorView();
        for (View v : PhoneHost.visible(root, new ArrayList<>())) {
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    void logIn(String account, String password) throws Exception {
        phone.step("click:btnAccountLogin");
        phone.step("type:newLogin_edit_account=" + account);
        phone.step("type:newLogin_edit_password=" + password);
        phone.step("click:newLogin_btn_submit");
    }

    /** The settings' logout from the lobby, back on the start screen. */
    void logOut() throws Exception {
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:1000");
        phone.step("click:fragment_settings_ll_logout");
        phone.step("wait:600");
        phone.step("click:swipeBox_btn_01");
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
    }

    void reachLobby() throws Exception {
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
    }

    /** The lobby's start-up dialogs come first: the new VIP level's card, then the bulletin page. */
    void closeStartUpDialogs() throws Exception {
        waitFor(() -> phone.dialog() != null);
        phone.step("click:upgrade_card_btn_close");
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        waitFor(() -> phone.dialog() != null);
        phone.step("back");
        phone.step("wait:600");
    }

    /** Another member on a phone of their own (host.OtherPhone), online before this phone logs in. */
    OtherPhone other(String account, String nickname) throws Exception {
        others.add(OtherPhone.start(phone.website, phone.chat, phone.other(account, "pw" + account, nickname, 100)));
        return others.get(others.size() - 1);
    }

    /** With a bound phone, in the lobby's channel, where another member on their own phone has greeted them. */
    OtherPhone reachChannelWith(String account, String nickname) throws Exception {
        member.phone = "0912000111";
        OtherPhone other = other(account, nickname);
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains(nickname));
        return other;
    }

    /** The app started, another member (Wren) logs in on this phone and out again, before this test's member. */
    void anotherMemberLogsInAndOut() throws Exception {
        phone.other("wren0066", "Sparrow99", "Wren", 610.4);
        phone.launch();
        waitFor(() -> phone.dialog() == null);
        logIn("wren0066", "Sparrow99");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        logOut();
    }

    /** The member page names the member who logged in last (Erin, erin001), not the one before. */
    void memberPageNamesErinNotTheOneBefore() throws Exception {
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> phone.top() instanceof MemberPortfolioActivity && texts().contains("Erin"));
        assertTrue(texts().toString(), texts().contains("erin001") && !texts().contains("wren0066"));
    }

    /** How many views with this id show now (dialog first, as the user sees it). */
    int shown(String id) {
        int res = phone.top().getResources().getIdentifier(id, "id", phone.top().getPackageName());
        Dialog dialog = phone.dialog();
        View root = (dialog != null ? dialog.getWindow() : phone.top().getWindow()).getDecorView();
        return (int) PhoneHost.visible(root, new ArrayList<>()).stream().filter(v -> v.getId() == res).count();
    }

    /** The lobby's bank (its tab bar's fifth icon), then one of the bank's tabs, tapped. */
    void openBank(String tab) throws Exception {
        phone.step("click:toolBarItem_iv_icon#5");
        phone.step("wait:600");
        phone.step("tap:" + tab);
    }

    /** The games of the lobby grid's cells, in order. */
    List<Integer> gridGames() {
        RecyclerView grid = phone.top().findViewById(R.id.newGameMenu_rv_gameList);
        List<Integer> games = new ArrayList<>();
        for (DiffItem<?> cell : ((BaseDiffAdapter) grid.getAdapter()).getDataList()) {
            games.add(((GameMenuItem) cell).gameId);
        }
        return games;
    }

    /** The lobby's game-type filter (All, Slot, Video, Pachinko, Elec, Battle) tapped, as a finger. */
    void filterGames(String type) throws Exception {
        phone.step("tap:gameType" + type);
        phone.step("wait:600");
    }

    /** Drags the lobby's game grid (the shown tab's) as a finger until the game's cell shows in it, and taps its icon. */
    void tapGame(int gameId) throws Exception {
        int at = gridGames().indexOf(gameId);
        assertTrue("game " + gameId + " has no cell in " + gridGames(), at >= 0);
        for (int drags = 0; drags < 12; drags++) {
            int off = cellOffset(at);
            if (off == 0) {
                break;
            }
            phone.step("drag:newGameMenu_rv_gameList=" + (off > 0 ? -200 : 200)); // the cell lies below: the grid drawn up
            phone.step("wait:300");
        }
        RecyclerView.ViewHolder cell = ((RecyclerView) phone.top().findViewById(R.id.newGameMenu_rv_gameList)).findViewHolderForAdapterPosition(at);
        View icon = cell == null ? null : cellIcon(cell.itemView);
        int id = icon == null ? R.id.gameMenuItem_iv_icon : icon.getId();
        List<View> icons = PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v.getId() == id).toList();
        phone.step("tap:" + phone.top().getResources().getResourceEntryName(id) + "#" + (icons.indexOf(icon) + 1)); // fails where a finger can't reach it
        phone.step("wait:100");
    }

    /** In the lobby's 1-1 tab, the Slot's module fetched from its first cell and a round of it played (100 points, won: 200), back in the lobby. */
    void playSlotRound() throws Exception {
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_download#1");
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        phone.step("wait:600");
        int rounds = member.records.size();
        phone.step("click:gameMenuItem_iv_icon#1");
        waitFor(() -> phone.top() instanceof GameActivity && member.records.size() == rounds + 1);
        phone.step("back"); // the game leaves for the lobby
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("wait:600");
        if (phone.dialog() != null) {
            phone.step("back"); // the offer the lobby shows after a game
        }
    }

    /** The picture a game's cell shows: the animated (fish lobby) one of an enabled game, else its icon. */
    static View cellIcon(View cell) {
        View animated = cell.findViewById(R.id.gameMenuItem_iv_fish_lobby_icon);
        return animated.getVisibility() == View.VISIBLE ? animated : cell.findViewById(R.id.gameMenuItem_iv_icon);
    }

    /** Where the cell's icon lies, as the eye sees the grid: 0 its centre shows in the grid, 1 below it, -1 above it. */
    private int cellOffset(int at) {
        RecyclerView grid = phone.top().findViewById(R.id.newGameMenu_rv_gameList);
        android.graphics.Rect shown = new android.graphics.Rect();
        grid.getGlobalVisibleRect(shown);
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(at);
        if (cell == null) { // not laid out: above the first shown cell, or below the last
            return at < grid.getChildAdapterPosition(grid.getChildAt(0)) ? -1 : 1;
        }
        View icon = cellIcon(cell.itemView);
        int[] o = new int[2];
        icon.getLocationOnScreen(o);
        int y = o[1] + icon.getHeight() / 2;
        return y < shown.top ? -1 : y >= shown.bottom ? 1 : 0;
    }

    /** The top screen's web page (its first WebView that loaded one, shown or still covered), null: none yet. */
    WebView webPage() {
        List<View> views = new ArrayList<>(List.of(phone.top().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof WebView && shadowOf((WebView) views.get(i)).getLastLoadedUrl() != null) {
                return (WebView) views.get(i);
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        return null;
    }

    /** The address of the top screen's page, null: none yet. */
    String pageUrl() {
        return webPage() == null ? null : shadowOf(webPage()).getLastLoadedUrl();
    }

    /** The page the shown tab's web view loaded ("" when none shows). */
    String shownPage() {
        return PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream().filter(v -> v instanceof WebView)
                .map(v -> String.valueOf(shadowOf((WebView) v).getLastLoadedUrl())).findFirst().orElse("");
    }

    /** The page calls the app's JS bridge ("MobileApp") as its script does: method(argument). */
    void pageCalls(String method, String argument) throws Exception {
        Object bridge = shadowOf(webPage()).getJavascriptInterface("MobileApp");
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, argument);
        phone.step("wait:100");
    }
}
