/*
 * Walks a member through the friend actions in the live channel and the players list. Two other
 * phones join: bud is made a friend on the website beforehand, and pal is added from her avatar in
 * the channel. Every helper ends by waiting for a specific toast, so each action is confirmed
 * before the next begins. Chats with both players are created before pal is unfriended, so the
 * later removal of non-friend chats clears only hers and keeps bud's history.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import history.ChatHistoryManager;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.realtime.PlayerListActivity;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends StartJob {
    @Test
    public void aChannelMemberIsAddedDeletedBlacklistedAndReleasedAndNonFriendsChatsDeleted() throws Exception {
        member.phone = "0912000111";
        OtherPhone bud = other("bud03", "Buddy");
        OtherPhone pal = other("pal02", "Pally");
        // The friendship is written to the website state before login, so bud is a friend from the
        // start.
        phone.website.state().befriend(member, bud.member);
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().stream().anyMatch(t -> t.startsWith("hello im")));
        // Her line must be the channel's last, because memberDialog finds her avatar as the bottom
        // one.
        pal.say("who plays tonight?"); // the channel's last line, with Pally's avatar
        memberDialog("centerImage", "Friend added.");
        // The member's friend map must now hold an entry for pal.
        assertEquals(1, member.friends.get(pal.member.id).category);
        phone.step("wait:600");
        phone.step("click:realTime_ll_player_online");
        waitFor(() -> texts().contains("Pally") && texts().contains("Buddy"));
        // No add-friend button may show while both players are friends.
        assertEquals(0, shown("userItem_btn_add_friend")); // both are friends
        chat("Pally", "hi Pally"); // a chat of hers, whom the member unfriends
        chat("Buddy", "hi Buddy"); // a friend's
        behindRow("Pally", "userItem_btn_delete_friend", "Friend deleted.");
        assertEquals(null, member.friends.get(pal.member.id));
        // Exactly one add-friend button returns, the one on pal's row.
        waitFor(() -> shown("userItem_btn_add_friend") == 1); // Pally's: no friend now
        behindRow("Pally", "userItem_btn_blacklist", "Added to the blacklist.");
        waitFor(() -> !texts().contains("Pally")); // a blacklisted player leaves the list
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        memberDialog("rightImage", "This player is already in your blacklist.");
        // The space-separated ids are clicked in order, each after a pause. They lead from the
        // toolbar through settings and chat options to the blacklist, where pal's row is removed
        // and the removal confirmed.
        for (String step : "toolBarItem_iv_icon#3 newGameMenu_btn_settings fragment_settings_ll_chat_option option_btn_blackList userItem_btn_remove_friend swipeBox_btn_01".split(" ")) {
            phone.step("wait:600");
            phone.step("click:" + step);
        }
        waitFor(() -> "Removed from the blacklist.".equals(ShadowToast.getTextOfLatestToast()));
        // Released from the blacklist, pal is still not a friend.
        assertEquals(null, member.friends.get(pal.member.id));

        phone.step("back");
        for (String step : "option_btn_chat_data chat_data_remove_nofriend_btn swipeBox_btn_01".split(" ")) {
            phone.step("wait:600");
            phone.step("click:" + step);
        }
        waitFor(() -> "Chat history deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the non-friend's history is cleared; the friend's must remain.
        assertTrue(ChatHistoryManager.getInstance().load(jid(pal)).isEmpty());
        assertFalse(ChatHistoryManager.getInstance().load(jid(bud)).isEmpty());
    }

    /** Pally's avatar: the channel's last line's. */
    private void memberDialog(String button, String toast) throws Exception {
        phone.step("wait:600");
        atTheEnd("realTime_lv_chatView", () -> texts().contains("who plays tonight?"));
        // The count of visible left-side avatars, used as the index, picks the last one, the
        // avatar on the channel's final line.
        phone.step("click:chatMsg_iv_iconLeft#" + shown("chatMsg_iv_iconLeft"));
        phone.step("click:memberInfoDialog_iv_" + button);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** In the players list, the player's row slid open by a finger, and one of the buttons behind it pressed. */
    private void behindRow(String nickname, String button, String toast) throws Exception {
        phone.step("wait:600");
        phone.step("drag:" + nickname + "=-300,0");
        phone.step("wait:600");
        // The row number counts only the two hard-coded nicknames in screen order, plus one
        // because step indexes start at 1 (as "#1" picks the first elsewhere). The helper
        // therefore works only for these two players.
        int row = texts().stream().filter(t -> t.equals("Pally") || t.equals("Buddy")).toList().indexOf(nickname) + 1;
        phone.step("click:" + button + "#" + row);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the players list, the member's chat with one of them: a text sent and answered, then back. */
    private void chat(String nickname, String text) throws Exception {
        phone.step("wait:600");
        phone.step("tap:" + nickname);
        waitFor(() -> phone.top() instanceof ChatActivity);
        phone.step("type:chat_et_input=" + text);
        phone.step("click:chat_btn_send");
        // The other phone answers with "got: " plus the text, and the list is scrolled until that
        // answer shows.
        atTheEnd("chat_lv_chatView", () -> texts().contains("got: " + text));
        phone.step("back");
        waitFor(() -> phone.top() instanceof PlayerListActivity);
    }

    /** Waits, swiping the list to its end as the person does (it follows only their own lines). */
    private void atTheEnd(String list, java.util.function.BooleanSupplier shown) throws Exception {
        waitFor(() -> {
            try {
                // step throws checked exceptions, which a BooleanSupplier cannot, so they are
                // rethrown unchecked.
                phone.step("scroll:" + list);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return shown.getAsBoolean();
        });
    }

    private static String jid(OtherPhone other) {
        // Chat history is keyed by the other member's IM account at the app's chat domain.
        return other.member.imAccount + "@" + ModelHelper.getChatDomain();
    }
}
