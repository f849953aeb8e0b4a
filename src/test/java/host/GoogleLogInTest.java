/*
 * Joins the phone's Google user to the member through its externalId and taps the Google button
 * after another member's session. It then checks that the app stores this member's id and that the
 * member page names it.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class GoogleLogInTest extends StartJob {
    @Test
    public void theDevicesGoogleAccountJoinedToAnAccountReachesTheLobbyUnderItsAccount() throws Exception {
        member.externalId = "Google:g-erin";
        phone.googleUser = "g-erin";
        anotherMemberLogsInAndOut();
        phone.step("click:btnGoogleLogin");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // The stored member id, not just reaching the lobby, shows which account logged in.
        assertEquals(member.id, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        closeStartUpDialogs();
        memberPageNamesErinNotTheOneBefore();
    }
}
