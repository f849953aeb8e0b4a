package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;
import roster.ChatRoster;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.chat.ChatOptionActivity;
import sgt.o8app.ui.chat.MucActivity;
import sgt.o8app.ui.chat.MucSettingActivity;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.realtime.PlayerListActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupRoomTest extends StartJob {
    @Test
    public void aMembersOnlyRoomIsMadeWithTwoFriendsOneIsRemovedAndTheRoomClosedForTheOtherAndAnothersRoomIsLeft() throws Exception {
        member.phone = "0912000111";
        OtherPhone pally = other("pal02", "Pally"), polly = other("pal03", "Polly");
        for (OtherPhone friend : new OtherPhone[] {pally, polly}) {
            phone.website.state().befriend(member, friend.member);
        }
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> phone.dialog() == null && texts().stream().anyMatch(t -> t.startsWith("hello ")));
        phone.step("click:realTime_ll_player_online");
        waitFor(() -> texts().contains("Pally") && texts().contains("Polly"));
        guarded("tap:Pally");
        waitFor(() -> phone.top() instanceof ChatActivity);
        guarded("click:topbar_btn_next");
        guarded("click:chatOptionItem_iv_headIcon#3"); // "+": invite friends
        waitFor(() -> texts().contains("Polly"));
        assertEquals(0, shown("userItem_btn_add_friend")); // the friend picker's row: no "Add friend", its swipe buttons behind it
        int[] front = new int[2], back = new int[2];
        View row = phone.top().findViewById(R.id.userItem_ll_front), unfriend = phone.top().findViewById(R.id.userItem_btn_delete_friend);
        row.getLocationInWindow(front);
        unfriend.getLocationInWindow(back);
        assertTrue(back[1] >= front[1] && back[1] + unfriend.getHeight() <= front[1] + row.getHeight());
        guarded("tap:Polly");
        phone.step("click:topbar_btn_next");
        guarded("click:topbar_btn_next"); // no name yet: nothing happens
        assertTrue(phone.top() instanceof MucSettingActivity);
        phone.step("type:mucSetting_et_subject=Card friends");
        guarded("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof MucActivity && texts().contains("(3)"));
        String room = phone.top().getIntent().getStringExtra("room_jid");
        // "Anyone may join" left unticked: the chat server keeps the room to its members, the two invited
        assertTrue(phone.chat.room(room).isRoomType(RoomType.MembersOnly));
        guarded("click:topbar_btn_next");
        waitFor(() -> shown("chatOptionItem_iv_headIcon") == 4); // the two friends, "+" and "-", once the room's members came
        guarded("click:chatOptionItem_iv_headIcon#4"); // "-": remove members
        guarded("click:chatOptionItem_iv_headIcon#1");
        waitFor(() -> texts().contains("(2)") && texts().contains("Pally") != texts().contains("Polly"));
        guarded("click:chatOption_btn_dismissGroup");
        guarded("click:swipeBox_btn_01");
        waitFor(() -> phone.top() instanceof PlayerListActivity && !ChatRoster.contains(room));
        waitFor(() -> phone.chat.room(room) == null); // closed on the chat server: the friend left in it is out too

        // a room Pally makes and invites this member and Polly to, which the member opens from its push and leaves
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        guarded("click:toolBarItem_iv_icon#3");
        guarded("click:newGameMenu_btn_settings"); // a user must open the options once: only then do chat pushes show
        guarded("click:fragment_settings_ll_chat_option");
        phone.step("wait:1500");
        phone.step("back");
        guarded("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        String domain = "@" + phone.chat.getDomain(), poker = "room1@conference." + phone.chat.getDomain();
        pally.makeRoom(poker, "Poker night", List.of(member.imAccount + domain, polly.member.imAccount + domain));
        phone.step("push:title=Poker night&message=Pally invited you to the group chat.&msgid=95&from_jid=" + poker + "&to_jid=" + member.imAccount + domain);
        phone.step("notification");
        waitFor(() -> phone.top() instanceof MucActivity && texts().contains("Poker night") && ChatRoster.contains(poker));
        guarded("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof ChatOptionActivity && shown("chatOption_btn_dismissGroup") == 1);
        assertEquals("Leave group", ((CustomButton) phone.top().findViewById(R.id.chatOption_btn_dismissGroup)).getText().toString()); // a member's, not the owner's dismissal
        guarded("click:chatOption_btn_dismissGroup");
        guarded("click:swipeBox_btn_01");
        waitFor(() -> !(phone.top() instanceof ChatOptionActivity) && !ChatRoster.contains(poker));
        assertNotNull(phone.chat.room(poker)); // the room stays for its owner
        waitFor(() -> phone.chat.room(poker).getAffiliations().getAffiliation(EntityImpl.parseUnchecked(member.imAccount + domain)) != Affiliation.Member); // and the member is out of it
    }

    /** A step after the app's click guard has passed (taps closer together are dropped). */
    private void guarded(String step) throws Exception {
        phone.step("wait:600");
        phone.step(step);
    }
}
