package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.member.ScratchDetailActivity;
import sgt.o8app.ui.member.TableGameDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class GameRecordsTest extends StartJob {
    @Test
    public void theRoundsPlayedAreListedASlotsRowsPageBothWaysAndATableGamesAndAScratchCardsRoundsOpenTheirDetails() throws Exception {
        phone.addRounds(member, "6:40:90,7:30:0,4:30:90"); // -Drounds: rounds of Poker and Bingo, table games played on their web pages, and a scratch card
        for (int i = 0; i < 1529; i++) { // with the welcome round, 51 pages of 30 Slot rounds, more than the details keep
            member.records.add(new WebsiteState.Record(System.currentTimeMillis() - 400_000 + i, 1, 10, 20));
        }
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Records"));
        phone.step("wait:600"); // the records' first search is a click: one too soon after the lobby's is dropped
        phone.step("click:Records");
        waitFor(() -> texts().contains("Fishing") && texts().contains("Slot"));
        phone.step("wait:600");
        phone.step("click:Slot");
        waitFor(() -> texts().contains("Game: Slot") && texts().contains("100.00"));
        phone.step("drag:onlyXList_lv_myList=1500"); // pulled down at the top of the first page: nothing before it
        phone.step("wait:300");
        assertEquals(List.of(1, 2, 3), rowNumbers().subList(0, 3));
        // pulled up at its end, the list appends the next page each time, up to 50 pages; the 51st drops the first
        List<Integer> shown = rowNumbers();
        for (int i = 0; i < 400 && shown.get(shown.size() - 1) != 1530; i++, shown = rowNumbers()) {
            assertEquals("rows in order " + shown, shown.get(shown.size() - 1) - shown.size() + 1, (int) shown.get(0));
            phone.step("drag:onlyXList_lv_myList=-1500");
            phone.step("wait:300");
        }
        assertEquals(1530, (int) shown.get(shown.size() - 1));
        for (int i = 0; i < 100 && rowNumbers().get(0) != 31; i++) {
            phone.step("drag:onlyXList_lv_myList=1500");
            phone.step("wait:300");
        }
        assertEquals(31, (int) rowNumbers().get(0)); // page 1 was dropped: the list begins at row 31
        // pulled down at its top, the list brings back the page before its first row
        for (int i = 0; i < 5 && rowNumbers().get(0) != 1; i++) {
            phone.step("drag:onlyXList_lv_myList=1500");
            phone.step("wait:300");
        }
        assertEquals(List.of(1, 2, 3), rowNumbers().subList(0, 3));
        phone.step("back");
        phone.step("wait:600");
        phone.step("click:Records"); // the profile comes back on its first tab
        waitFor(() -> texts().contains("Poker") && texts().contains("Bingo"));
        phone.step("wait:600");
        phone.step("click:All games"); // the records' game filter, on its first choice
        waitFor(() -> phone.dialog() != null);
        assertEquals(0, ((ColorDrawable) phone.dialog().getWindow().getDecorView().getBackground()).getAlpha()); // the records show above the wheels, no blank box
        TextView filter = phone.top().findViewById(R.id.game_record_tv_all_game);
        ViewGroup wheel = phone.dialog().findViewById(R.id.wheel_wv_left);
        int row = wheel.getHeight() / wheel.getChildCount(); // a finger's drag of one and a half rows turns the wheel one game on
        for (int i = 0; i < 20 && !filter.getText().toString().equals("Poker"); i++) {
            phone.step("drag:wheel_wv_left=-" + row * 3 / 2);
            phone.step("wait:300");
        }
        assertEquals("Poker", filter.getText().toString());
        phone.step("click:wheel_rl_closeLayout");
        phone.step("wait:600");
        phone.step("click:game_record_btn_search");
        waitFor(() -> texts().contains("Poker") && !texts().contains("Bingo") && !texts().contains("Slot"));
        phone.step("wait:600");
        phone.step("click:record_item_tv_status#2"); // the Poker row, below the column titles (the filter also reads Poker)
        waitFor(() -> phone.top() instanceof TableGameDetailActivity && texts().contains("50.00"));
        phone.step("back");
        phone.step("wait:600");
        phone.step("click:Records");
        waitFor(() -> texts().contains("Scratch cards"));
        phone.step("wait:600");
        phone.step("click:Scratch cards");
        waitFor(() -> texts().contains("Scratch") && !texts().contains("Slot")); // the scratch cards' rounds only
        phone.step("wait:600");
        phone.step("click:Scratch");
        waitFor(() -> phone.top() instanceof ScratchDetailActivity && texts().contains("90.00")); // its prize
        assertTrue(Collections.indexOfSubList(texts(), List.of("Cost", "30.00", "Prize", "90.00", "Net", "60.00")) >= 0); // each value after its label
    }

    /** The numbers of the record rows on screen, top to bottom. */
    private List<Integer> rowNumbers() {
        ViewGroup list = phone.top().findViewById(R.id.onlyXList_lv_myList);
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.gameDetailItem_tv_number);
            if (number != null && number.isShown() && number.getBottom() > 0) {
                numbers.add(Integer.parseInt(number.getText().toString()));
            }
        }
        return numbers;
    }
}
