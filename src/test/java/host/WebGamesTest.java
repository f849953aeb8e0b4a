/*
 * From the lobby, opens three web games under the Elec filter and Fish King under All. For each it
 * checks which activity opens and, for the web games, the exact URL the page loads. Between games,
 * a dialog the lobby shows on return is dismissed with back. The test ends by drawing each cell
 * icon of the game grid into a bitmap and requiring every one to be non-blank and unlike the
 * others, with Fish King's cell among them.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class WebGamesTest extends StartJob {
    @Test
    public void eachWebGameOpensItsPageFromTheLobbysMenu() throws Exception {
        reachLobby();
        // the jackpot bar under the marquee shows one counter at a time, its digits in one line
        assertEquals(phone.top().findViewById(R.id.gmae_menu_jp_scrollview).getHeight(),
                phone.top().findViewById(R.id.game_menu_jp_text_01).getHeight());
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        filterGames("Elec");
        tapGame(6);
        waitFor(() -> phone.top() instanceof H5GameWebViewActivity
                && (phone.website.baseUrl() + "/Html/Games/6/index.html?Version=1").equals(pageUrl()));
        assertEquals(0, shown("evo_backToLobby_btn") + shown("evo_goToBank_mask") + shown("goto_game_btn")); // shown and wired for EVO games (types 22, 23) alone
        // The page's script call with Code 0 takes game 6 back to the lobby; game 7 is left with
        // the back key instead.
        pageCalls("Game08ToLobby", "{\"type\":\"Game08ToLobbyLeaveGame\",\"data\":{\"Code\":0}}");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("wait:600");
        // The dialog is checked rather than assumed, since a back press with none open would act
        // on the lobby itself.
        if (phone.dialog() != null) {
            phone.step("back"); // the page the lobby shows after a web game
            phone.step("wait:600");
        }
        tapGame(7);
        waitFor(() -> phone.top() instanceof GameWebViewActivity
                && (phone.website.baseUrl() + "/Html/Games/7/index.html?Version=1").equals(pageUrl()));
        assertEquals(0, shown("evo_backToLobby_btn") + shown("evo_goToBank_mask"));
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("wait:600");
        if (phone.dialog() != null) {
            phone.step("back");
            phone.step("wait:600");
        }
        tapGame(9);
        waitFor(() -> phone.top() instanceof SeriesHallWebViewActivity
                && (phone.website.baseUrl() + "/Html/Games/9/index.html?Version=1&GroupID=1&JoinType=0").equals(pageUrl()));
        phone.step("back");
        phone.step("wait:600");
        filterGames("All"); // Fish King, a hall of its own, is under All alone
        tapGame(1272);
        waitFor(() -> phone.top() instanceof FishKingLobbyActivity);
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // each cell shown, Fish King's among them, has a picture of its own
        RecyclerView grid = phone.top().findViewById(R.id.newGameMenu_rv_gameList);
        List<Bitmap> pictures = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View icon = cellIcon(grid.getChildAt(i));
            // Each icon is drawn at its laid-out size into a fresh ARGB_8888 bitmap and compared
            // with an empty bitmap of the same size, so an icon with no picture fails.
            Bitmap picture = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            icon.draw(new Canvas(picture));
            assertFalse(picture.sameAs(Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888)));
            // sameAs compares pixels, so two cells sharing one picture fail here.
            assertFalse(pictures.stream().anyMatch(picture::sameAs));
            pictures.add(picture);
        }
        // A view holder at Fish King's adapter position shows that its cell is bound, and so was
        // among the cells drawn above.
        assertNotNull(grid.findViewHolderForAdapterPosition(gridGames().indexOf(1272)));
    }
}
