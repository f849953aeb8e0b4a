package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NicknameChangeTest extends StartJob {
    @Test
    public void aForbiddenCharacterIsDroppedAndANewNicknameIsSaved() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Change nickname"));
        phone.step("wait:600");
        phone.step("click:member_portfolio_btn_edit_nickname");
        phone.step("type:member_portfolio_tv_nickname=!");
        assertTrue(texts().contains("Cancel") && !texts().contains("!"));
        phone.step("type:member_portfolio_tv_nickname=Captain Zed");
        phone.step("wait:600");
        phone.step("click:member_portfolio_btn_edit_nickname");
        waitFor(() -> texts().contains("A nickname can be changed only once. Change it now?"));
        phone.step("click:dialog_btn_right");
        waitFor(() -> "Captain Zed".equals(member.nickname) && !texts().contains("Save"));
    }
}
