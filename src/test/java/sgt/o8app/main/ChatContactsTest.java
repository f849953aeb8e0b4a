/*
 * Checks two unrelated parts of the chat side. The first covers the jid that a member and a friend
 * parsed from website JSON receive, and how a renamed user passes from the user cache to the
 * friend list. The second covers how appraisal scores map to results, and that an invite block on
 * a full address also covers its bare jid.
 */
package sgt.o8app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class ChatContactsTest {

    /** A searched member and a friend reach the chat under Sid@chatDomain; the cache hands the friend managers that jid. */
    @Test
    public void membersAndFriendsGetTheirChatJid() throws Exception {
        ModelHelper.init(RuntimeEnvironment.getApplication());
        // Both profile keys are set before parsing; the expected jid takes chatDomain as its
        // domain, not the imServer address.
        ModelHelper.setString(GlobalModel.ProfileKeys.imServer, "127.0.0.1");
        ModelHelper.setString(GlobalModel.ProfileKeys.chatDomain, "chat.test");
        UserInfo user = UserInfo.parse(new JSONObject("{\"MemberID\":7,\"NickName\":\"bo\",\"Sid\":\"im7\"}"));
        assertEquals("im7@chat.test", user.jid);
        assertEquals("service@chat.test", ModelHelper.getCustomerServiceJid());

        ContactInfo friend = new ContactInfo();
        friend.read(new JSONObject("{\"FriendID\":7,\"Sid\":\"im7\",\"NickName\":\"bo\"}"));
        assertEquals(user.jid, friend.jid);
        FriendManager.setFriends(new java.util.ArrayList<>(java.util.Collections.singletonList(friend)));
        UserInfoCache.updateUser(user);
        user.nickname = "bo2";
        // A clone carrying the new nickname is passed, and the friend, a separate ContactInfo
        // object, must then read bo2, so the change reaches the friend list through the cache.
        UserInfoCache.updateUser(user.clone());
        assertEquals("bo2", FriendManager.getFriendList().get(0).nickname);
        assertTrue(FriendManager.isFriend(user.jid));
    }

    @Test
    public void appraisalZeroIsUnknownBelowZeroWarns() {
        assertEquals(AppraisalColorUtil.RESULT_UNKNOWN, AppraisalColorUtil.getAppraisalResult(0));
        assertEquals(AppraisalColorUtil.RESULT_WARNING, AppraisalColorUtil.getAppraisalResult(-3));
        assertEquals(AppraisalColorUtil.RESULT_NORMAL, AppraisalColorUtil.getAppraisalResult(5));
        assertFalse(InviteBlockList.isInviteBlocked("im9@chat.test"));
        // The block is added with a resource after the slash, yet the check with the bare jid
        // still matches.
        InviteBlockList.add("im9@chat.test/phone");
        assertTrue(InviteBlockList.isInviteBlocked("im9@chat.test"));
    }
}
