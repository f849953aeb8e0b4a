/*
 * Plays two web games from the one-to-one menu, 7 then 9, leaving each with back. It then opens
 * the favourites tab and expects the grid to list 9 before 7. Between games, any dialog the lobby
 * raises is dismissed so that the next tap reaches the menu.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.GameWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class FavouriteGamesTest extends StartJob {
    @Test
    public void theGamesPlayedFromTheMenuAreListedUnderFav() throws Exception {
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        filterGames("Elec"); // the web games
        for (int game : new int[] {7, 9}) {
            tapGame(game);
            // Any screen other than the lobby counts as the game having opened.
            waitFor(() -> !(phone.top() instanceof NewMainActivity));
            phone.step("back");
            waitFor(() -> phone.top() instanceof NewMainActivity);
            phone.step("wait:600");
            if (phone.dialog() != null) {
                phone.step("back"); // the page the lobby shows after a web game
                phone.step("wait:600");
            }
        }
        phone.step("click:outsideMenuFavor");
        // The game played last is expected first.
        waitFor(() -> gridGames().equals(List.of(9, 7)));
    }
}
