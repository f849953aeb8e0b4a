package host;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.LabelAtlasText;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;

@RunWith(RobolectricTestRunner.class)
public class NativeGameTest extends StartJob {
    @Test
    public void roundsOfADownloadedNativeGameChangeTheLobbysPointsAndAreRecorded() throws Exception {
        reachLobby();
        // the jackpot bar under the marquee shows the website's lobby pools (the heartbeat's push 1005)
        int[] bar = {R.id.game_menu_jp_text_01, R.id.game_menu_jp_text_02, R.id.game_menu_jp_text_03, R.id.game_menu_jp_text_04};
        double[] pools = new double[4];
        for (int i = 0; i < 4; i++) {
            int at = i;
            pools[i] = Double.parseDouble(phone.website.state().settings.get("Jackpot." + (9201 + i)).split(",")[0]); // its seed
            waitFor(() -> jackpot(bar[at]) == pools[at]);
        }
        // Fish King's tile shows its own pool in its jackpot frame, once drawn up into sight
        String fishKing = phone.website.state().settings.get("Jackpot.1272").split(",")[0];
        phone.step("drag:newGameMenu_rv_gameList=-600");
        phone.step("drag:newGameMenu_rv_gameList=-600");
        waitFor(() -> PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream()
                .anyMatch(v -> v.getId() == R.id.gameMenuItem_iv_money && ((LabelAtlasText) v).getText().equals(fishKing)));
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        filterGames("Slot");
        phone.step("click:gameMenuItem_iv_download#1");
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType
                == GameMenuFragment.MenuType.SINGLE_BUTTON);
        // the new member played the slot once: its second round wins twice the bet, the third loses it
        for (double change : new double[] {100, -100}) {
            double before = member.points;
            int rounds = member.records.size();
            phone.step("wait:600");
            tapGame(1);
            waitFor(() -> phone.top() instanceof GameActivity && member.records.size() == rounds + 1);
            phone.step("back"); // the game leaves for the lobby
            waitFor(() -> phone.top() instanceof NewMainActivity);
            waitFor(() -> ((TextView) phone.top().findViewById(R.id.newGameMenu_tv_point)).getText().toString()
                    .equals(String.format(Locale.US, "%,.2f", member.points)));
            assertEquals(before + change, member.points, 0.001);
            WebsiteState.Record round = member.records.get(rounds);
            assertEquals(1, round.gameId);
            assertEquals(100 + change, round.win, 0.001);
            phone.step("wait:600");
            if (phone.dialog() != null) {
                phone.step("back"); // the offer the lobby shows after a game
            }
        }
        // the two rounds' bets went into the pools: the bar rises to them
        for (int i = 0; i < 4; i++) {
            int at = i;
            waitFor(() -> jackpot(bar[at]) > pools[at]);
        }
    }

    /** The amount a jackpot counter of the lobby's bar shows. */
    private double jackpot(int id) {
        return Double.parseDouble(((LabelAtlasText) phone.top().findViewById(id)).getText().replace(",", ""));
    }
}
