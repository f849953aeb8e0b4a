package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class GoogleLogInTest extends StartJob {
    @Test
    public void theDevicesGoogleAccountJoinedToAnAccountReachesTheLobbyUnderItsAccount() throws Exception {
        member.externalId = "Google:g-erin";
        phone.googleUser = "g-erin";
        phone.other("wren0066", "Sparrow99", "Wren", 610.4);
        phone.launch();
        waitFor(() -> phone.dialog() == null);
        logIn("wren0066", "Sparrow99"); // another member logs in and out before
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        logOut();
        phone.step("click:btnGoogleLogin");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        assertEquals(member.id, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        closeStartUpDialogs();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> phone.top() instanceof MemberPortfolioActivity && texts().contains("Erin"));
        assertTrue(texts().toString(), texts().contains("erin001") && !texts().contains("wren0066"));
    }
}
