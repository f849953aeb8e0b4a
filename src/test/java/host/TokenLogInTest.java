package host;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class TokenLogInTest extends StartJob {
    @Test
    public void theNextColdStartLogsInAgainWithTheStoredToken() throws Exception {
        reachLobby();
        // the process ends in the background: what it held in memory goes, the stored token stays
        phone.step("endprocess");
        phone.step("launch"); // the app's icon tapped
        waitFor(() -> phone.top() instanceof NewMainActivity);
        assertEquals(member.id, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
    }
}
