/*
 * Opens a one-to-one chat with a member reached through their channel and checks three things.
 * Sending with an empty input is refused with a dialog. Each of two texts is answered with "got: "
 * and the text. A sticker sent from the sticker tab leaves two sticker rows on screen.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest extends StartJob {
    @Test
    public void textsAndAStickerGoBothWaysAndAnEmptyMessageIsRefused() throws Exception {
        reachChannelWith("pal02", "Pally");
        phone.step("click:chatMsg_iv_iconLeft");
        phone.step("click:memberInfoDialog_iv_leftImage");
        phone.step("click:chat_btn_send");
        waitFor(() -> texts().contains("The message is empty."));
        // The refusal dialog must be dismissed before typing, because find searches a showing
        // dialog before the activity.
        phone.step("click:dialog_btn_single");
        for (String text : new String[] {"hi pal, one", "second line"}) {
            phone.step("type:chat_et_input=" + text);
            phone.step("click:chat_btn_send");
            // Each text is checked before the next is sent, so a missing reply fails on the text
            // it belongs to.
            atTheEnd(() -> texts().contains("got: " + text));
        }
        phone.step("click:chat_btn_option");
        phone.step("click:chat_ib_sticker");
        phone.step("child:chatExpression_ll_tabBox/2"); // the sticker set's tab, after the expressions'
        phone.step("wait:600"); // its page slides in
        phone.step("clickid:127"); // its first sticker: 100 + 27 expressions
        // A count of two expects this phone's sticker and the one sent back, both as visible gif
        // views in the activity's tree.
        atTheEnd(() -> PhoneHost.visible(phone.top().getWindow().getDecorView(), new java.util.ArrayList<>()).stream()
                .filter(v -> v.getId() == com.sgt.apk.R.id.chatListItem_iv_gifview).count() == 2);
    }

    /** Waits, scrolling the chat to its end as the person does (the list follows only their own messages). */
    private void atTheEnd(java.util.function.BooleanSupplier shown) throws Exception {
        // Each poll scrolls first, since replies from the other side do not move the list to its
        // end.
        waitFor(() -> {
            try {
                phone.step("scroll:chat_lv_chatView");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failing scroll step is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return shown.getAsBoolean();
        });
    }
}
