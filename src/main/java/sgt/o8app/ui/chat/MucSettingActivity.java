/*
 * Lets the user type a group chat's subject and choose its openness, which can be changed only
 * while creating. The Save button trims and checks the subject, then an AsyncTask does the room
 * work off the main thread through the chat history's MucManager. The background step returns the
 * room's JID, or null on failure. onPostExecute shows a failure toast for null; for a JID it sets
 * the result and closes the screen, first starting MucActivity when a room was made. onAfterCreate
 * reads the mode once from the intent's action into isCreating, which save then uses.
 */
package sgt.o8app.ui.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.ClickGuard;
import com.sgt.apk.R;
import history.ChatHistoryManager;
import muc.MucManager;
import muc.MucRoom;
import sgt.o8app.main.AppConstants;

/**
 * A group chat's name and openness. Opened with createMucAction (and "invite_list") it creates the
 * room and opens it, the invitations going out from there; opened with updateMucSettingAction
 * (and "room_jid", "subject", "is_public") it renames the room. Success gives RESULT_OK, with
 * "subject" and "is_public" in the result.
 */
public class MucSettingActivity extends BaseActivity {

    private EditText subjectEdit;
    private CheckBox publicBox;
    private boolean isCreating;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A quick second tap is ignored, so Save cannot start two background tasks for one
            // edit.
            if (ClickGuard.isFastClick()) {
                return;
            }
            // The only other view given this listener is the Save button, so any id other than
            // back means save.
            if (v.getId() == R.id.topbar_btn_back) {
                finish();
            } else {
                save();
            }
        }
    };

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_muc_setting;
    }

    @Override
    protected void onAfterCreate() {
        // Any action other than createMucAction, including none, counts as renaming an existing
        // room.
        isCreating = AppConstants.BroadcastActions.createMucAction.equals(getIntent().getAction());
        subjectEdit = (EditText) findViewById(R.id.mucSetting_et_subject);
        publicBox = (CheckBox) findViewById(R.id.mucSetting_cb_public);
        String subject = getIntent().getStringExtra("subject");
        // A missing "subject" extra gives an empty field rather than null text.
        subjectEdit.setText(subject == null ? "" : subject);
        publicBox.setChecked(getIntent().getBooleanExtra("is_public", false));
        // openness is chosen when the room is made
        publicBox.setEnabled(isCreating);
        setTitleText(getString(R.string.mucSetting_subject_hint));
        setBackClickListener(onClickListener);
        setNextClickListener(onClickListener);
        setNextTextResId(R.string.topbar_btn_save);
    }

    private void save() {
        final String subject = subjectEdit.getText().toString().trim();
        // A subject of only spaces trims to empty and is rejected here with no message.
        if (ClickGuard.isEmptyText(subject)) {
            return;
        }
        final boolean isPublic = publicBox.isChecked();
        // Used only when renaming; it is null while creating.
        final String roomJid = getIntent().getStringExtra("room_jid");
        showProgress(getString(R.string.progress_message_processing));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                MucManager rooms = ChatHistoryManager.getInstance().getMucManager();
                // With no MucManager, null is returned and onPostExecute reports it as a failure.
                if (rooms == null) {
                    return null;
                }
                if (isCreating) {
                    return rooms.createRoom(subject, isPublic);
                }
                MucRoom room = rooms.getRoom(roomJid);
                // This succeeds only when the room is known and changeSubject returns true; the
                // result is then the JID the screen was opened with.
                return room != null && room.changeSubject(subject) ? roomJid : null;
            }

            @Override
            protected void onPostExecute(String jid) {
                dismissProgress();
                if (jid == null) {
                    Toast.makeText(MucSettingActivity.this, R.string.mucSetting_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new room's chat screen starts before this one finishes, carrying its JID,
                // its subject and the invite list from the launching intent.
                if (isCreating) {
                    Intent intent = new Intent(MucSettingActivity.this, MucActivity.class);
                    intent.putExtra("room_jid", jid);
                    intent.putExtra("subject", subject);
                    intent.putExtra("invite_list", getIntent().getStringArrayExtra("invite_list"));
                    startActivity(intent);
                }
                Intent result = new Intent();
                result.putExtra("subject", subject);
                result.putExtra("is_public", isPublic);
                setResult(RESULT_OK, result);
                finish();
            }
        }.execute();
    }
}
