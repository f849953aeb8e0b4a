/*
 * Initialises the model and device info, stores member id 42 and a token containing '+', '/' and
 * '=', then builds the web-page query. Only the prefix, with the token percent-encoded, and the
 * Type suffix are asserted; the AppVersion value between them is not checked.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class ClickGuardTest {

    /** Web pages get the member's id and login token, URL-encoded, as the query their callers extend with "&...". */
    @Test
    public void webPageQueryCarriesTheMembersAuth() {
        // Both stores are initialised before any value is set or the query is built.
        ModelHelper.init(RuntimeEnvironment.getApplication());
        DeviceInfo.init(RuntimeEnvironment.getApplication());
        ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, 42);
        ModelHelper.setString(GlobalModel.GameFields.TOKEN, "a+b/c=");
        String query = ClickGuard.buildUrlParams(1);
        assertTrue(query, query.startsWith("?MemberID=42&Token=a%2Bb%2Fc%3D&AppVersion="));
        assertTrue(query, query.endsWith("&Type=1"));
    }
}
