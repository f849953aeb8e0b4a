/*
 * Takes a picture in the chat with oneself and opens it in its preview. In the lobby's channel, a
 * sent message puts the member's own avatar on screen, and tapping it opens that chat. The
 * options' photo button and the camera choice lead to the capture screen. Its finished picture
 * must show as a row in the chat before it is tapped.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.common.CaptureActivity;
import sgt.o8app.ui.common.PreviewActivity;

@RunWith(RobolectricTestRunner.class)
public class SelfChatPictureTest extends StartJob {
    @Test
    public void aPictureTakenInTheChatWithOneselfOpensInItsPreview() throws Exception {
        // A bound phone number, as StartJob.reachChannelWith sets before opening the channel.
        member.phone = "0912000111";
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> phone.dialog() == null && texts().contains("Channel"));
        phone.step("type:realTime_et_input=note to self");
        phone.step("click:realTime_btn_send");
        waitFor(() -> texts().contains("note to self"));
        phone.step("click:chatMsg_iv_iconRight"); // one's own avatar: the chat with oneself
        waitFor(() -> phone.top() instanceof ChatActivity && texts().contains("Erin"));
        phone.step("click:chat_btn_option");
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        phone.step("click:chat_ib_photo");
        phone.step("wait:600");
        phone.step("click:swipeBox_btn_01"); // the camera
        waitFor(() -> phone.top() instanceof CaptureActivity);
        phone.step("wait:1000");
        phone.step("picture:800x600");
        phone.step("wait:600");
        phone.step("click:capture_btn_finish");
        // Looks for the picture's row among the views shown on screen, not just anywhere in the
        // view tree.
        waitFor(() -> phone.top() instanceof ChatActivity && PhoneHost.visible(phone.top().getWindow().getDecorView(), new java.util.ArrayList<>())
                .stream().anyMatch(v -> v.getId() == com.sgt.apk.R.id.chatListItem_iv_picture));
        phone.step("wait:600");
        phone.step("click:chatListItem_iv_picture");
        waitFor(() -> phone.top() instanceof PreviewActivity);
    }
}
