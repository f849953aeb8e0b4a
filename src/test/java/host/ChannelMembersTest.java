package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelMembersTest extends StartJob {
    @Test
    public void anotherMembersChannelRowNamesThemAndOpensTheirInfo() throws Exception {
        reachChannelWith("pal02", "Pally");
        phone.step("click:chatMsg_iv_iconLeft");
        waitFor(() -> phone.dialog() != null && texts().contains("Pally") && texts().contains("Add friend"));
    }
}
