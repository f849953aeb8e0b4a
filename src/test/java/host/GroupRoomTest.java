package host;

import static org.junit.Assert.assertTrue;

import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roster.ChatRoster;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.chat.MucActivity;
import sgt.o8app.ui.chat.MucSettingActivity;
import sgt.o8app.ui.realtime.PlayerListActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupRoomTest extends StartJob {
    @Test
    public void aMembersOnlyRoomIsMadeWithTwoFriendsOneIsRemovedAndTheRoomClosedForTheOther() throws Exception {
        member.phone = "0912000111";
        for (OtherPhone friend : new OtherPhone[] {other("pal02", "Pally"), other("pal03", "Polly")}) {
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
    }

    /** A step after the app's click guard has passed (taps closer together are dropped). */
    private void guarded(String step) throws Exception {
        phone.step("wait:600");
        phone.step(step);
    }
}
