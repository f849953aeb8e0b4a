/*
 * Exercises ModelHelper's typed store keyed by GlobalModel fields after init with the application
 * context. A value set as a string reads back through getInt and getLong, and isLoggedIn follows
 * the stored member fields. reset clears member fields but keeps GameFields.LOGIN_KEY. A value
 * that cannot be read as a number is passed to the report listener and reads as 0.
 */
package sgt.utils.website.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelHelperTest {

    @Test
    public void typedValuesAndResetKeepOnlyPersistentKeys() {
        ModelHelper.init(RuntimeEnvironment.getApplication());
        ModelHelper.setInt(GlobalModel.MemberFields.MEMBER_ID, 42);
        ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
        ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, "k1");
        ModelHelper.setString(GlobalModel.MemberFields.LEVEL, "7");
        assertEquals(42, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        // LEVEL was stored as the string "7" and reads back as 7L, so the typed getters parse
        // stored strings.
        assertEquals(7L, ModelHelper.getLong(GlobalModel.MemberFields.LEVEL));
        assertTrue(ModelHelper.isLoggedIn());

        // After reset, member id reads 0, nickname reads "" and isLoggedIn is false, while
        // LOGIN_KEY still holds "k1".
        ModelHelper.reset();
        assertEquals(0, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        assertFalse(ModelHelper.isLoggedIn());
        assertEquals("", ModelHelper.getString(GlobalModel.MemberFields.NICKNAME));
        assertEquals("k1", ModelHelper.getString(GlobalModel.GameFields.LOGIN_KEY));

        // Storing null reads back as an empty string, not null.
        ModelHelper.setString(GlobalModel.GameFields.LOGIN_KEY, null);
        assertEquals("", ModelHelper.getString(GlobalModel.GameFields.LOGIN_KEY));
    }

    @Test
    public void aValueOfTheWrongKindIsReportedAndReadsAsZero() {
        List<Map<String, String>> reports = new ArrayList<>();
        // The listener is static state, so the test sets it back to null at the end to stop later
        // tests from adding to this list.
        ModelHelper.setReportListener((e, data) -> reports.add(data));
        ModelHelper.setString(GlobalModel.MemberFields.VIP_LEVEL, "gold");
        assertEquals(0, ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL));
        // The report's data map names the failing key in the form "MemberFields.VIP_LEVEL".
        assertEquals("MemberFields.VIP_LEVEL", reports.get(0).get("key"));
        ModelHelper.setReportListener(null);
    }
}
