package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTabTest extends StartJob {
    @Test
    public void aMemberWithABoundPhoneTalksInTheLobbysChannel() throws Exception {
        member.phone = "0912000111";
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> phone.dialog() == null && texts().contains("Channel"));
        phone.step("type:realTime_et_input=hello lobby");
        phone.step("click:realTime_btn_send");
        waitFor(() -> texts().contains("hello lobby"));
    }
}
