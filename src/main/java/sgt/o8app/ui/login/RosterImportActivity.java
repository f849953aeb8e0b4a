/*
 * Shows a one-row checklist for importing the phone's address book, uploads the collected
 * contacts, then moves on to the next screen. Submit either asks for contact permission (row
 * checked) or goes straight to upload with an empty list. Permission grants, the return from the
 * settings screen and the rationale dialog all lead into loadContacts, which feeds uploadContacts.
 * Each error or result callback of the import and friend-list requests ends in onImportFinished,
 * which picks a destination from the start flags. All dialogs share one dialogType field, set when
 * a dialog is shown and read by a single button listener; the back key and connection-loss
 * broadcasts can end in a full session reset that relaunches PreloadActivity.
 */
package sgt.o8app.ui.login;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.debug.Diagnostics;
import app.debug.ErrorMessages;
import app.util.Logger;
import app.util.ScreenScale;

import com.facebook.login.LoginManager;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import protocol.FriendListModel;


import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.ConnectivityManager2;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.FavoriteGameManager;
import sgt.o8app.main.FriendManager;
import history.ChatHistoryManager;
import sgt.o8app.main.ModuleManager;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.main.StartupFlags;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ReelGameWebViewActivity;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.teach.TeachingActivity;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.command.LogoutCleanupCommand;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetFriendListRequest;
import sgt.utils.website.request.ImportFriendListRequest;
import sgt.utils.website.request.LogoutRequest;

public class RosterImportActivity extends BaseActivity
{
    /**
     * Upper bound on address-book rows copied into contacts. The read loop stops once the list
     * reaches this size, so an address book with 1500 phone rows yields 999 entries.
     */
    private final int maxImportCount = 999;
    private ListView rosterList = null;
    private CustomButton submitButton = null;
    /**
     * Each row is a pair of resource ids, {icon drawable, title string}. getView reads index 0 as
     * the icon and index 1 as the title, and the list's row count is the length of this array.
     */
    private final int[][] listItems = {
            {R.drawable.login_icon_contacts, R.string.rosterImport_contactImport},
    };

    /**
     * Holds the executor handed over by the permission rationale callback, so the SHOW_RATIONALE
     * dialog's buttons can later resume or cancel that same request. It stays null until a
     * rationale has been shown.
     */
    private RequestExecutor permissionRequest = null;
    /**
     * Read from the launching intent, defaulting to false when the extra is absent. It is used
     * only to choose the analytics event name in onImportFinished.
     */
    private boolean isRegister = false;

    /**
     * Checked flag for each list position. The item click listener toggles it, and getView redraws
     * the check icon from it. Index 0 decides whether submit asks for contact permission.
     */
    private boolean[] checkedStates = {false, false};
    /**
     * Entries read from the address book. The list is emptied on every submit, appended to by
     * loadContacts and sent as the request body by uploadContacts.
     */
    private List<FriendListModel.FriendEntry> contacts = new ArrayList<>();

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_roster_import;
    }

    @Override
    protected String getPageTag()
    {
        return getClass().getName();
    }

    @Override
    protected void onAfterCreate()
    {
        isRegister = getIntent().getBooleanExtra("isRegister", false);

        setupTitleBar();
        initViews();

        // Registering here pairs with the ConnectivityManager2.release call made in
        // resetAndRelaunch when the session is torn down.
        ConnectivityManager2.registerObserver();
    }

    @Override
    protected void onResumed()
    {
        showToastNow("phone_verify_enteraddress_page");
    }

    //___________________________________________________________________________________________
    //---------------------------------- [UI 相關] ---------------------------------------------
    private void initViews()
    {
        rosterList = findViewById(R.id.rosterImport_list);
        rosterList.setAdapter(new RosterAdapter(this));
        rosterList.setOnItemClickListener(itemClickListener);

        submitButton = (CustomButton)findViewById(R.id.rosterImport_btn_submit);
        submitButton.setOnClickListener(submitClickListener);
    }

    private void setupTitleBar()
    {
        setTitleResId(R.string.rosterImport_title);
        showToastDelayed("register_step3_page", true);
        setBackVisible(false);
        setNextVisible(false);
    }

    /**
     * Inner adapter, so it reads the outer listItems and checkedStates directly. getItem returns a
     * row's int pair, and getItemId is just the position.
     */
    public class RosterAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;

        public RosterAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return listItems.length;
        }

        @Override
        public Object getItem(int index)
        {
            return listItems[index];
        }

        @Override
        public long getItemId(int index)
        {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {	//組出列表資料
            ItemViewHolder holder;

            // Rows are inflated and scaled once. Recycled views reuse the holder stored in their
            // tag, so findViewById and scaleViewHierarchy are not repeated on each bind and a row
            // is not scaled twice.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.common_list_item, null);
                holder = new ItemViewHolder(
                        (ImageView)convertView.findViewById(R.id.listItem_icon),
                        (TextView)convertView.findViewById(R.id.listItem_title),
                        (ImageView)convertView.findViewById(R.id.listItem_check));
                convertView.setTag(holder);

                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            }
            else
                holder = (ItemViewHolder)convertView.getTag();

            holder.iconView.setImageResource(((int[])getItem(position))[0]);
            holder.titleView.setText(((int[])getItem(position))[1]);

            // Every bind sets the check icon from the row's checked state.
            holder.checkView.setImageResource(checkedStates[position] ? R.drawable.common_btn_ok_1 : R.drawable.common_btn_ok_2);

            // The background depends on the row's place in the list: a lone row gets the
            // single-item shape, otherwise top, bottom or center. With the one entry in listItems,
            // getCount is 1 and the single-item shape is chosen.
            if (getCount() == 1)
                convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
            else if (position == 0)
                convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
            else if (position == getCount() - 1)
                convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
            else
                convertView.setBackgroundResource(R.drawable.common_selector_lv_center);

            return convertView;
        }

        class ItemViewHolder
        {
            ImageView iconView, checkView;
            TextView titleView;

            public ItemViewHolder(ImageView img, TextView title, ImageView check)
            {
                iconView = img;
                titleView = title;
                checkView = check;
            }
        }
    }

    //___________________________________________________________________________________________
    //---------------------------------- [事件相關] ---------------------------------------------
    private enum DialogType
    {
        /**
         * Each value picks a button layout in showDialog and the action taken by dialogListener.
         * EXIT offers leave/register, ERROR and RECYCING show one confirm button, and
         * SHOW_RATIONALE and ALWAYS_DENIED offer cancel/authorize.
         */
        EXIT,
        ERROR,
        SHOW_RATIONALE,
        ALWAYS_DENIED,
        RECYCING
    }

    /**
     * Type of the most recently shown dialog. The shared dialogListener branches on it, so button
     * handling follows the last showDialog call.
     */
    private DialogType dialogType;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key opens the EXIT dialog and returns without passing the key to the superclass
        // handler. Choosing leave in that dialog resets the session through resetAndRelaunch(1).
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showDialog(getString(R.string.action_back_to_launch_page), null, DialogType.EXIT);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps a reset cause to the reason text logged with the clear code. 0 means a failure during
     * the contact-import process led to an automatic logout. 1 means the hardware back key was
     * pressed and returning to the start page was confirmed. Any other code yields an empty
     * string.
     */
    private String getLogReason(int code)
    {
        String result = "";
        switch (code)
        {
            case 0:
                result = "執行聯絡人輸入過程失敗，執行自動登出";
                break;
            case 1:
                result = "實體返回鈕按 back 詢問是否要返回首頁，確定返回時執行登出";
                break;
        }
        return result;
    }

    /**
     * Tears down the whole session before relaunching PreloadActivity. It clears the app session,
     * disconnects XMPP, resets the model store and logs the reason, blanks the user key, sends a
     * logout request and logs out of Facebook. It then releases or clears the connectivity,
     * module, game-menu, favorite, friend, blacklist, chat-history and user-info state and runs
     * the cleanup command. logCode only selects the logged reason.
     */
    private void resetAndRelaunch(int logCode)
    {
        MyApp.clearSession();
        XmppManager.getInstance().disconnect();
        Diagnostics.setCustomKey("ModelReset", "RosterImportActivity");
        ModelHelper.reset();
        ErrorMessages.logClearCode("13", getLogReason(logCode));
        ModelHelper.setString(GlobalModel.GameFields.userKey, null);
        new LogoutRequest().send();
        LoginManager.getInstance().logOut();
        ConnectivityManager2.release();
        ModuleManager.reset();
        GameMenuManager.getInstance().clear();
        FavoriteGameManager.release();
        FriendManager.clear();
        BlacklistManager.clear();
        ChatHistoryManager.getInstance().close();
        UserInfoCache.clear();
        new LogoutCleanupCommand().execute();
        // The relaunch carries is_need_logout=true, and finish() removes this screen so it is not
        // left in the back stack.
        Intent intent = new Intent(RosterImportActivity.this, PreloadActivity.class);
        intent.putExtra("is_need_logout", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onUnhandledAction(String action)
    {
        if (isServiceUnavailable())
            return;

        // The initial network-unavailable text is always replaced by one of the branches below:
        // closed or force-kicked connection, login on another device or logout, server
        // maintenance, or session loss for any other action.
        String message = getString(R.string.network_unavailiable);
        if(action.equals(AppConstants.BroadcastActions.connectionClosedAction) || action.equals(AppConstants.BroadcastActions.forceKickAction))
        //if the connection has been closed
            message = getString(R.string.network_disconnect_302_fds_closed);
        else if (action.equals(AppConstants.BroadcastActions.otherDeviceLogInAction) || action.equals(AppConstants.BroadcastActions.loggedOutAction))
            message = getString(R.string.network_disconnect_303_other_device_login);
        else if (action.equals(AppConstants.BroadcastActions.serverMaintainAction))
            message = getString(R.string.action_maintain);
        else
            message = getString(R.string.network_disconnect_301_session_losed);
        // Every action that gets past the service check shows an ERROR dialog, whose confirm
        // button runs resetAndRelaunch(0).
        showDialog(message, null, DialogType.ERROR);
    }

    public void showDialog(String title, String content, final DialogType type)
    {
        // A finishing activity gets no new dialog; the call returns before dialogType is changed.
        if (isFinishing())
            return;

        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        // Set before the listener is attached, so dialogListener knows which kind of dialog its
        // buttons belong to.
        dialogType = type;
        switch (type)
        {
        case RECYCING:
            dialog.setTitleHtml(title);
            dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
            dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
            break;
        case SHOW_RATIONALE:
        case ALWAYS_DENIED:
            dialog.setTitleHtml(title);
            dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
            dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
            dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
            break;
        case EXIT:
            dialog.setTitleHtml(title);
            dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
            dialog.setLeftButtonIcon(R.drawable.common_dialog_text_leave, R.drawable.common_btn_purple);
            dialog.setRightButtonIcon(R.drawable.common_dialog_text_register, R.drawable.common_btn_yell);
            break;
        default:
            // ERROR is handled in the default branch and gets the same single confirm button as
            // RECYCING.
            switch (type)
            {
            case ERROR:
                dialog.setTitleHtml(title);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;
            }
        }

        dialog.setListener(dialogListener);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 equals RESULT_FIRST_USER, the code used when the ALWAYS_DENIED dialog
        // opens the permission settings. This branch therefore runs on return from settings and
        // checks READ_CONTACTS again before loading or showing the dialog again.
        if (requestCode == 1)
        {   //檢查聯絡人權限是否已打開
            if (AndPermission.hasPermissions(this, Manifest.permission.READ_CONTACTS))
            {
                showProgress(getString(R.string.progress_message_processing));
                loadContacts();
            }
            else
                showDialog(getString(R.string.permission_dialog_contact), null, DialogType.ALWAYS_DENIED);
        }
    }

    /***********************
     * [[點選事件]]
     ***********************/
    private View.OnClickListener submitClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.rosterImport_btn_submit)
            {
                // Cleared first so a repeated submit does not upload the previous run's entries
                // again. With the row unchecked, the empty list goes to uploadContacts, which
                // skips the request and finishes with false.
                contacts.clear();
                if (checkedStates[0])
                    requestContactPermission();
                else
                {
                    showProgress(getString(R.string.progress_message_processing));
                    uploadContacts();
                }
            }
        }
    };

    // 切換列表項目的勾選狀態
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Toggles the flag and updates only the clicked row's icon. getView rebinds from the
            // same array, so a recycled row shows the same state.
            checkedStates[position] = !checkedStates[position];
            ImageView checkView = (ImageView)view.findViewById(R.id.listItem_check);
            if (checkedStates[position])
                checkView.setImageResource(R.drawable.common_btn_ok_1);
            else
                checkView.setImageResource(R.drawable.common_btn_ok_2);
        }
    };

    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener()
    {
        @Override
        public void onLeftClick()
        {
            // The left button is cancel or leave. For SHOW_RATIONALE it cancels the stored
            // permission request, and for ALWAYS_DENIED it only closes the dialog. For any other
            // type, such as EXIT, it resets the session with log code 1.
            dismissDialog();
            if (dialogType == DialogType.SHOW_RATIONALE)
                permissionRequest.cancel();
            else if (dialogType == DialogType.ALWAYS_DENIED)
            {
            }
            else
                resetAndRelaunch(1);
        }

        @Override
        public void onRightClick()
        {
            // The right button is authorize or register. SHOW_RATIONALE resumes the stored
            // permission request, and ALWAYS_DENIED opens the app's permission settings with
            // RESULT_FIRST_USER. Other types, such as EXIT, only close the dialog and stay on this
            // page.
            dismissDialog();
            if (dialogType == DialogType.SHOW_RATIONALE)
                permissionRequest.execute();
            else if (dialogType == DialogType.ALWAYS_DENIED)
                AndPermission.with(RosterImportActivity.this).runtime().setting().start(RESULT_FIRST_USER);
        }

        @Override
        public void onSingleClick()
        {
            // The single button confirms ERROR, which resets with code 0, or RECYCING, which
            // relaunches PreloadActivity with is_need_logout but no session teardown. For any
            // other type it retries the upload with the current contacts.
            dismissDialog();
            if (dialogType == DialogType.ERROR)
            {
                resetAndRelaunch(0);
            }
            else if (dialogType == DialogType.RECYCING)
            {
                Intent intent = new Intent(RosterImportActivity.this, PreloadActivity.class);
                intent.putExtra("is_need_logout", true);
                startActivity(intent);
                finish();
            }
            else
                uploadContacts();
        }
    };

    private Action<List<String>> permissionGrantedCallback = new Action<List<String>>()
    {
        @Override
        public void onAction(List<String> permissions)
        {
            showProgress(getString(R.string.progress_message_processing));
            loadContacts();
        }
    };

    private Action<List<String>> permissionDeniedCallback = new Action<List<String>>()
    {// 權限被拒絕時觸發
        @Override
        public void onAction(List<String> permissions)
        {
            // Only a permanent denial shows the ALWAYS_DENIED dialog. An ordinary denial shows
            // nothing, and the page stays as it was until the next submit.
            if (AndPermission.hasAlwaysDeniedPermission(RosterImportActivity.this, permissions))
                showDialog(getString(R.string.permission_dialog_contact), null, DialogType.ALWAYS_DENIED);
        }
    };

    private void requestContactPermission()
    {
        // Below Android 6, permissions are granted at install time, so contacts are read directly.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        { // Android OS version >= Android 6 才檢查
            AndPermission.with(this)
                    .runtime()
                    .permission(Manifest.permission.READ_CONTACTS)
                    .rationale(new Rationale<List<String>>()
                    {
                        @Override
                        public void showRationale(Context context, List<String> permissions, RequestExecutor request)
                        {
                            // Keeps the executor so the SHOW_RATIONALE dialog's buttons can call
                            // execute or cancel on it later.
                            permissionRequest = request;
                            showDialog(getString(R.string.permission_dialog_contact), null, DialogType.SHOW_RATIONALE);
                        } // end of onRationale()
                    })
                    .onGranted(permissionGrantedCallback)
                    .onDenied(permissionDeniedCallback)
                    .start();
        }
        else
        {
            showProgress(getString(R.string.progress_message_processing));
            loadContacts();
        }
    }

    private void loadContacts()
    {
        final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final String[] projections = new String[]
                {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                };
        // Queries phone-number rows. A contact with several numbers gives one row, and so one
        // entry, per number.
        final Cursor cursor = getContentResolver().query(uri, projections, null, null, null);

        if (cursor.getCount() > 0)
        {
            final int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            final int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // The do-while reads the current row before testing, which is why the count is checked
            // above. The loop condition moves to the next row and stops at the end of the cursor
            // or once contacts holds maxImportCount entries.
            cursor.moveToFirst();

            do
            {
                final FriendListModel.FriendEntry entry = new FriendListModel.FriendEntry();
                entry.type = 3; // 手機號碼
                // Every non-digit is stripped, so "(02) 1234-5678" becomes "0212345678"; the name
                // is kept as read.
                entry.phone = cursor.getString(phoneIndex).replaceAll("\\D", ""); // 去掉符號, ex. ()-
                entry.name = cursor.getString(nameIndex);
                contacts.add(entry);
                Logger.info("Address Book", "import friend data: " + entry.name + ", " + entry.phone);
            }
            while (cursor.moveToNext() && contacts.size() < maxImportCount);
        }
        cursor.close();

        // Called even when no rows were found; uploadContacts then sees the empty list and ends
        // the flow with false.
        uploadContacts();
    }

    private void uploadContacts()
    {
        // An empty list is not sent to the server; the flow goes straight to
        // onImportFinished(false).
        if (contacts.size() > 0)
        {
            showProgress(getString(R.string.progress_message_processing));
            ImportFriendListRequest req = new ImportFriendListRequest(rosterImportCallback);
            req.setParameter(contacts);
            req.send();
        }
        else
            onImportFinished(false);
    }

    private ImportFriendListRequest.ImportFriendListCallback rosterImportCallback = new ImportFriendListRequest.ImportFriendListCallback()
    {
        @Override
        public void onError(String content)
        {
            // A failed import is reported with a toast, and the flow still moves on to the next
            // screen, flagged false.
            Logger.error("receive roster import response Error:\n" + content);
            Toast.makeText(RosterImportActivity.this, getString(R.string.rosterImport_fail), Toast.LENGTH_SHORT).show();
            onImportFinished(false);
        }

        @Override
        public void onSuccess(int code, String msg)
        {
            // The server's message is shown for any code. Only code 0 goes on to refresh the
            // friend list, with parameter 1, before finishing.
            Toast.makeText(RosterImportActivity.this, msg, Toast.LENGTH_SHORT).show();

            if (code == 0)
            {
                GetFriendListRequest req = new GetFriendListRequest(friendListCallback);
                req.setParameter(1);
                req.send();
            }
            else
                onImportFinished(false);
        }
    };

    private GetFriendListRequest.FriendListListener friendListCallback = new GetFriendListRequest.FriendListListener()
    {
        @Override
        public void onError(String content)
        {
            Logger.error("receive friend list error:\n" + content);
            Toast.makeText(RosterImportActivity.this, getString(R.string.network_error_402_get_friend_list_fail), Toast.LENGTH_SHORT).show();
            onImportFinished(false);
        }

        @Override
        public void onResult(List<ContactInfo> friendList)
        {
            // A null list leaves the current FriendManager contents in place, while a non-null one
            // replaces them. Either way the flow ends with true, the only call that passes true.
            if (friendList != null)
            {
                FriendManager.clear();
                FriendManager.setFriends(friendList);
            }

            onImportFinished(true);
        }

        @Override
        public void onRawResponse(String content)
        {

        }
    };

    private void onImportFinished(boolean isCheckruleSet)
    {
        // The event name follows isRegister. The value records whether the friend list was
        // refreshed, because isCheckruleSet is true only after GetFriendListRequest returns a
        // result.
        FirebaseAnalyticsHelper.logEventWithValue(RosterImportActivity.class.getName(), (isRegister ? "Register_Click_NextDone" : "BindMobile_Click_NextDone"), (isCheckruleSet ? "cehck" : "notcheck"));

        // Marks teaching as done before the flags are read, whichever destination is chosen below.
        ModelHelper.setBoolean(GlobalModel.GameFields.teachingDoneKey, true);

        long flags = ModelHelper.getLong(GlobalModel.UserKeys.START_FLAGS);
        final Intent target;
        // Teaching mode is checked first, so flags with both the teaching and a game-mode bit set
        // lead to TeachingActivity.
        if (StartupFlags.isTeachingMode(flags))
        {   //新人導向教學
            target = new Intent(RosterImportActivity.this, TeachingActivity.class);
        }
        else if (StartupFlags.isReelGameMode(flags) || StartupFlags.isWebGameMode(flags))
        {   //在遊戲中就直接進入遊戲
            target = new Intent(RosterImportActivity.this, ReelGameWebViewActivity.class);
        }
        else
        {
            target = new Intent(RosterImportActivity.this, NewMainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an already running NewMainActivity forward
            // instead of stacking a new copy.
            target.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        finishGameActivities();

        // onTick does nothing, so the timer acts as a one-second delay before onFinish starts the
        // target. The game-screen finishes queued just before run first.
        new CountDownTimer(1000, 2000)
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish()
            {
                // overridePendingTransition(0, 0), called right after finish(), suppresses the
                // switch animation.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity(target);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }

        }.start();
    }

    // 關閉仍開啟的遊戲頁面
    private void finishGameActivities()
    {
        // Each getter's null result is skipped. runOnUiThread runs the finish at once when already
        // on the UI thread and posts it otherwise.
        final GameActivity gameActivity = GameActivity.getGameActivity();
        final GameWebViewActivity gameWebViewActivity = GameWebViewActivity.getInstance();
        final H5GameWebViewActivity h5GameWebViewActivity = H5GameWebViewActivity.getInstance();

        if (gameActivity != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // GameActivity is closed through its own forceFinish, while the two web-view
                    // screens use plain finish.
                    forceFinishGame(gameActivity);
                }
            });
        }

        if (gameWebViewActivity != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    finishGameWebView(gameWebViewActivity);
                }
            });
        }

        if (h5GameWebViewActivity != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    finishH5GameWebView(h5GameWebViewActivity);
                }
            });
        }
    }

    @Override
    protected void exitActivity()
    {
        // Leaving this page returns to PreloadActivity instead of the previous screen.
        startActivity(new Intent(this, PreloadActivity.class));
        // Unlike resetAndRelaunch, this path clears no session state and adds no is_need_logout
        // extra.
        finish();
    }

    private static void forceFinishGame(GameActivity activity)
    {
        activity.forceFinish();
    }

    private static void finishGameWebView(GameWebViewActivity activity)
    {
        activity.finish();
    }

    private static void finishH5GameWebView(H5GameWebViewActivity activity)
    {
        activity.finish();
    }
}
