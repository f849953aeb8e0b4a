package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest extends StartJob {
    @Test
    public void aVoiceHeldLongEnoughGoesToTheOtherMemberAndComesBack() throws Exception {
        reachChannelWith("pal02", "Pally");
        phone.step("click:chatMsg_iv_iconLeft");
        phone.step("click:memberInfoDialog_iv_leftImage");
        phone.step("wait:600");
        phone.step("click:chat_btn_voice"); // asks for the microphone: the host grants it as the user
        waitFor(() -> shown("chat_btn_voiceRecord") == 1);
        phone.step("longclick:chat_btn_voiceRecord=1500");
        waitFor(() -> shown("chatListItem_rl_voice") == 2); // the voice sent, and Pally's echo of it
    }
}
