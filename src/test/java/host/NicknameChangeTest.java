/*
 * Edits the nickname from the member page. A typed "!" is dropped from the field, then a valid
 * nickname is saved after a once-only confirmation, and the website's member holds it.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NicknameChangeTest extends StartJob {
    @Test
    public void aForbiddenCharacterIsDroppedAndANewNicknameIsSaved() throws Exception {
        reachLobby();
        assertTrue(texts().contains("Lv. 1"));
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Change nickname"));
        // the member page's header and its Account tab show the lobby's level
        assertEquals(List.of("Lv. 1", "Lv. 1"), texts().stream().filter(t -> t.startsWith("Lv.")).toList());
        phone.step("wait:600");
        phone.step("click:member_portfolio_btn_edit_nickname");
        phone.step("type:member_portfolio_tv_nickname=!");
        // Cancel shows the field is still in edit mode, and the "!" appears in no shown text.
        assertTrue(texts().contains("Cancel") && !texts().contains("!"));
        phone.step("type:member_portfolio_tv_nickname=Captain Zed");
        phone.step("wait:600");
        phone.step("click:member_portfolio_btn_edit_nickname");
        waitFor(() -> texts().contains("A nickname can be changed only once. Change it now?"));
        phone.step("click:dialog_btn_right");
        // Save disappearing shows the edit mode ended once the website took the name.
        waitFor(() -> "Captain Zed".equals(member.nickname) && !texts().contains("Save"));
    }
}
