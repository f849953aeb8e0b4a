package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class PhoneLogInTest extends StartJob {
    @Test
    public void theSmsCodeListsThePhonesAccountsAndOneLogsIn() throws Exception {
        member.phone = "0912345678";
        WebsiteState.Member fay = phone.other("fay002", "secret2", "Fay", 0);
        fay.phone = member.phone;
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("click:btnPhoneLogin");
        phone.step("type:register_et_phoneNumber=0912345678");
        phone.step("click:register_btn_submit");
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("The code was sent by SMS"));
        phone.step("click:dialog_btn_single");
        phone.step("type:register_et_authenticateCode=000000");
        phone.step("click:topbar_btn_next");
        waitFor(() -> texts().contains("The code is wrong"));
        phone.step("click:dialog_btn_single");
        phone.step("sms:register_et_authenticateCode=0912345678");
        phone.step("click:topbar_btn_next");
        waitFor(() -> texts().contains("Erin") && texts().contains("Fay"));
        phone.step("click:login_btn#2");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        assertEquals(fay.id, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
    }
}
