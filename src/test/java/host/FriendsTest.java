package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends StartJob {
    @Test
    public void aChannelMemberIsAddedDeletedBlacklistedAndReleased() throws Exception {
        OtherPhone pal = reachChannelWith("pal02", "Pally");
        memberDialog("centerImage", "Friend added.");
        assertEquals(1, member.friends.get(pal.member.id).category);
        memberDialog("centerImage", "Friend deleted.");
        assertEquals(null, member.friends.get(pal.member.id));
        memberDialog("rightImage", "Added to the blacklist.");
        memberDialog("rightImage", "This player is already in your blacklist.");
        for (String step : "toolBarItem_iv_icon#3 newGameMenu_btn_settings fragment_settings_ll_chat_option option_btn_blackList userItem_btn_remove_friend swipeBox_btn_01".split(" ")) {
            phone.step("wait:600");
            phone.step("click:" + step);
        }
        waitFor(() -> "Removed from the blacklist.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, member.friends.get(pal.member.id));
    }

    private void memberDialog(String button, String toast) throws Exception {
        phone.step("wait:600");
        phone.step("click:chatMsg_iv_iconLeft");
        phone.step("click:memberInfoDialog_iv_" + button);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
