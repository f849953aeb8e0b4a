/*
 * Opens the bag's virtual treasures, where two cards show, filters them by game type to Slot,
 * which leaves one card, and uses that card to start its game. cards counts the views carrying the
 * cardLayout id among those PhoneHost.visible collects from the top activity's window.
 */
package host;

import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;

import sgt.o8app.ui.game.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class VirtualCardTest extends StartJob {
    @Test
    public void theGameFilterLeavesTheSlotCardWhichStartsItsGame() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards"));
        phone.step("click:egg_btn_ok");
        phone.step("wait:600");
        phone.step("click:Virtual treasures");
        waitFor(() -> cards() == 2);
        // findViewById returns the first cardImage in the view tree, so only the first card's
        // picture is waited for.
        ImageView picture = phone.top().findViewById(R.id.cardImage); // the first card's, fetched from the website: none on an error
        waitFor(() -> picture.getDrawable() != null);
        phone.step("click:myTreasure_btn_gameType#1");
        waitFor(() -> texts().contains("Slot"));
        phone.step("click:Slot");
        // Slot must still be on screen alongside a single card, so the filter shows the chosen
        // type while the list shrinks.
        waitFor(() -> texts().contains("Slot") && cards() == 1);
        phone.step("wait:600");
        phone.step("click:cardLayout#1");
        waitFor(() -> texts().contains("Use this card to start the game?"));
        phone.step("click:common_dialog_use_vt_card_btn_right");
        waitFor(() -> phone.top() instanceof GameActivity);
    }

    private long cards() {
        return PhoneHost.visible(phone.top().getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v.getId() == R.id.cardLayout).count();
    }
}
