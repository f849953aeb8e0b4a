/*
 * Chat-data settings screen where a switch toggles the hideChatData user flag and two buttons
 * remove either all chats or only chats with non-friends. Removal takes two steps:
 * showConfirmDialog starts CommonSwipeBox02 with request code 0 or 1, and onActivityResult calls
 * removeChats with that same code only when the dialog returns onButtonClick equal to 1. After
 * either removal the unread chat count is set to 0 and a room-list broadcast is sent so chat lists
 * refresh. Views are bound again after configuration changes.
 */
package sgt.o8app.ui.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.ClickGuard;

import app.base.BaseDialogActivity;

import com.sgt.apk.R;

import org.jivesoftware.smack.util.StringUtils;

import history.ChatHistoryManager;
import session.ChatSessionManager;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.FriendManager;
import sgt.o8app.ui.common.CommonSwipeBox02;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import roster.ChatRoster;

public class ChatDataActivity extends BaseDialogActivity {

    private ImageView hideSwitch;

    private Button removeAllButton;
    private Button removeNoFriendButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ClickGuard drops rapid repeat taps, so one tap cannot open two confirm dialogs.
            if (ClickGuard.isFastClick()) {
                return;
            }

            int id = v.getId();
            if(id == R.id.common_dialog_fragment_topbar_btn_back){

                ChatDataActivity.this.finish();
                ChatDataActivity.this.overridePendingTransition(0, 0);

            } else if (id == R.id.chat_data_hide_switch) {

                DataEntry key = GlobalModel.UserKeys.hideChatData;
                // Flips the stored flag and shows the "on" image when the flag is now true. The
                // broadcast lets room lists apply the new setting.
                boolean visible = !ModelHelper.getBoolean(key);
                ModelHelper.setBoolean(key, visible);
                if (visible) {
                    hideSwitch.setImageDrawable(getResources().getDrawable(R.drawable.on));
                } else {
                    hideSwitch.setImageDrawable(getResources().getDrawable(R.drawable.off));
                }
                sendBroadcast(new Intent(AppConstants.BroadcastActions.updateRoomListAction));

            } else if (id == R.id.chat_data_remove_all_btn) {

                String text = ChatDataActivity.this.getString(R.string.chat_data_text_05);
                // The request codes 0 and 1 also serve as the removal mode that onActivityResult
                // passes to removeChats.
                showConfirmDialog(text, 0);

            } else if (id == R.id.chat_data_remove_nofriend_btn) {

                String text = ChatDataActivity.this.getString(R.string.chat_data_text_08);
                showConfirmDialog(text, 1);

            }
        }
    };

    private void initViews() {
        hideSwitch = (ImageView) findViewById(R.id.chat_data_hide_switch);
        removeAllButton = (Button) findViewById(R.id.chat_data_remove_all_btn);
        removeNoFriendButton = (Button) findViewById(R.id.chat_data_remove_nofriend_btn);

        removeAllButton.setOnClickListener(clickListener);
        removeNoFriendButton.setOnClickListener(clickListener);
        hideSwitch.setOnClickListener(clickListener);
        // The switch image is read from the stored flag, so it matches the setting on open and
        // after a configuration change.
        hideSwitch.setImageDrawable(ModelHelper.getBoolean(GlobalModel.UserKeys.hideChatData) ?
                getResources().getDrawable(R.drawable.on): getResources().getDrawable(R.drawable.off));
    }

    private void showConfirmDialog(String text, int code) {
        Intent i = new Intent(this, CommonSwipeBox02.class);
        i.putExtra("text", text);
        // These extras style the dialog's first button as a red delete action and the cancel
        // button in purple.
        i.putExtra("first_btn", R.drawable.common_dialog_text_comfirmdelete);
        i.putExtra("first_btn_bg", R.drawable.common_btn_red);
        i.putExtra("first_btn_color", R.color.c1_white_01);
        i.putExtra("cancel_btn_bg", R.drawable.common_btn_purple);
        startActivityForResult(i, code);
    }

    private void setupTopBar(){
        setTitleResId(R.string.option_chat_data_title);
        setBackClickListener(clickListener);
    }


    // code 0 removes all chats, code 1 only those with non-friends on the same domain
    private void removeChats(int code){
        if(code == 0){
            // All stored history is cleared first. The roster loop then removes every contact
            // except the user's own jid, which is kept and only has its session cleared.
            ChatHistoryManager.getInstance().clearAll();

            for (ChatRoster.ChatContact info : ChatRoster.getContacts()) {
                if (!info.jid.equals(ModelHelper.getSelfJid()) && !info.jid.equals(ModelHelper.getSelfJid())) {
                    ChatRoster.removeContact(info.jid);
                } else {
                    ChatSessionManager.clearSession(this, info.jid, "", 0L);
                }
            }
        } else if(code == 1){
            for (ChatRoster.ChatContact info : ChatRoster.getContacts()) {

                // A contact is removed, with its history deleted first, only when it is not the
                // user's own jid, is not a friend, and the server part of its jid equals the
                // configured chat domain.
                String domain = ModelHelper.getString(GlobalModel.ProfileKeys.chatDomain);

                if (!info.jid.equals(ModelHelper.getSelfJid()) && !info.jid.equals(ModelHelper.getSelfJid())
                        && !FriendManager.isFriend(info.jid)
                        && StringUtils.parseServer(info.jid).equals(domain)) {
                    ChatHistoryManager.getInstance().deleteChatHistory(info.jid);
                    ChatRoster.removeContact(info.jid);
                }
            }
        }

        // The unread count goes to 0 in both modes, even though mode 1 can leave some chats in
        // place.
        ModelHelper.setInt(GlobalModel.GameFields.unreadChatCount, 0);
        sendBroadcast(new Intent(AppConstants.BroadcastActions.updateRoomListAction));
        Toast.makeText(ChatDataActivity.this, getString(R.string.option_removeChatSuccess), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(isServiceUnavailable()){
            return;
        }

        // Only the two confirm request codes are handled. A missing onButtonClick extra defaults
        // to 0, which removes nothing.
        if(requestCode == 0 || requestCode == 1){
            if (resultCode == RESULT_OK) {
                if(data.getIntExtra("onButtonClick", 0) == 1){
                    removeChats(requestCode);
                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupTopBar();
        // Runs the same setup as onAfterCreate so the top bar, buttons and switch image are bound
        // again.
        initViews();
    }

    @Override
    protected void onAfterCreate(){
        super.onAfterCreate();
        setupTopBar();
        initViews();
    }

    @Override
    protected void onResumed(){
        showMessage("main_im_setting_clear_record_page");
    }

    @Override
    protected String getPageTag(){
        return getClass().getName();
    }

    @Override
    protected int getLayoutId(){
        return R.layout.activity_chat_data;
    }
}
