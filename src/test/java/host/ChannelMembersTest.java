package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelMembersTest extends StartJob {
    @Test
    public void anotherMembersChannelRowNamesThemAndOpensTheirInfo() throws Exception {
        member.phone = "0912000111";
        other("pal02", "Pally");
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains("Pally") && texts().contains("hello im10001, Pally here"));
        phone.step("click:chatMsg_iv_iconLeft");
        waitFor(() -> phone.dialog() != null && texts().contains("Pally") && texts().contains("Add friend"));
    }
}
