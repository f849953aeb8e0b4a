/*
 * Runs a group chat room screen. Each resume joins the room on a background task when the XMPP
 * connection is up. Room callbacks then post their work through a main-looper handler into the
 * shared messages list, and MessageAdapter draws that list row by row. A row's look comes from its
 * message type and style: text, sticker animation, picture, voice, upload progress or system
 * notice. The input row sends text with inline expression images, hold-to-record voice, photos
 * chosen through result activities, and stickers from a pager built in the background.
 * onAfterCreate sets up views and state, onResumed opens the session, and onPaused closes it and
 * releases the media player and listeners.
 */
package sgt.o8app.ui.chat;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.debug.Diagnostics;
import history.ChatHistoryManager;
import graphics.BitmapUtil;
import media.MediaBodyParser;
import media.UploadBodyParser;
import muc.MessageCallback;
import muc.MucManager;
import muc.MucRoom;
import muc.MucRoomListener;
import roster.ChatRoster;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.sgt.apk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import sgt.o8app.dialog.ChatMessageInfoDialog;
import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppraisalColorUtil;
import sgt.o8app.main.BitmapUtils;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.main.ExpressionUtils;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.InviteBlockList;
import sgt.o8app.main.StickerManager;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.message.ChatMessage.ChatStyle;
import sgt.o8app.message.ChatMessage.ChatType;
import sgt.o8app.ui.common.CaptureActivity;
import sgt.o8app.ui.common.ChatMemberInfoDialog;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CommonSwipeBox;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.PreviewActivity;
import sgt.o8app.ui.common.ResizeLayout;
import sgt.o8app.ui.common.ScrollControlViewPager;
import sgt.o8app.ui.common.SoundEffectPlayer;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteFriendRequest;
import sgt.utils.website.request.SearchMemberDataRequest;

/**
 * The base class drives the lifecycle through onAfterCreate, onResumed, onPaused and onCleanup.
 * getLayoutId supplies the content layout, so every findViewById in initViews relies on that
 * layout being in place before onAfterCreate runs.
 */
public class MucActivity extends BaseActivity {
    /**
     * Holds either the option layout or the sticker pager, depending on panelType when
     * showBottomPanel runs. hideBottomPanel empties it, so each show rebuilds its children from
     * scratch.
     */
    private RelativeLayout bottomPanel = null;

    /**
     * Chooses both the layout showDialog builds and what dialogCallback does on its buttons. The
     * last value passed to showDialog is kept in dialogType for that purpose.
     */
    public static enum DialogType {
        ALERT,
        XMPP_DISCONNECT,
        SHOW_RATIONALE,
        ALWAYS_DENIED,
        IM_CHECK_PHONE
    }

    /**
     * Covers the screen while the room is not joined. It only has a click listener while visible,
     * and a tap on it retries the connection or the join.
     */
    private TextView fullMaskView = null;
    private ResizeLayout contentLayout = null;
    private CustomButton voiceButton = null;
    private CustomButton optionButton = null;
    private CustomButton sendButton = null;
    private EditText inputEdit = null;
    /**
     * Shown whenever setInputEnabled(false) disables the input, which happens at start-up and
     * until the room reports that input is allowed.
     */
    private TextView inputMaskView = null;
    private ListView chatListView = null;

    private RelativeLayout voiceRecordLayout = null;
    private ImageView voiceRecordButton = null;
    private TextView voiceRecordText = null;

    private ChatMemberInfoDialog memberInfoDialog = null;

    private CustomButton stickerButton = null;
    private CustomButton photoButton = null;

    private RelativeLayout stickerPreviewLayout = null;
    private ImageView stickerPreviewImage = null;
    private HorizontalScrollView stickerScrollView = null;

    /**
     * A single player shared by every voice row. onResumed creates it and onPaused releases it and
     * sets it to null, so playback code only works between those two calls.
     */
    private MediaPlayer mediaPlayer = null;
    private VoiceRecorder voiceRecorder = null;

    /**
     * Becomes true on the record button's touch-down and false in stopVoiceRecording or on a
     * recording timeout.
     */
    private boolean isRecording = false;
    /**
     * Becomes true only once stopRecordTask has actually started the recorder. Slide-to-cancel in
     * ACTION_MOVE is ignored until then.
     */
    private boolean isVoiceHolding = false;
    /**
     * True while a cancel is pending after an upward slide. It is cleared on a downward slide, on
     * finish and on stop.
     */
    private boolean isSlideHintShown = false;
    /**
     * List index of the voice message that is playing, or -1 when none is. Tapping the same row
     * again compares against this value to stop playback instead of restarting it.
     */
    private int playingPosition = -1;

    /**
     * Decides speakerphone on or off whenever playback starts and while the sensor changes during
     * playback.
     */
    private boolean isProximityNear = false;

    private String roomSubject = null;
    private String roomJid = null;
    private String roomPassword = null;
    private String userPassword = null;

    /**
     * Every piece of work that comes from room callbacks, recorder callbacks or request listeners
     * is posted here before it touches views or the messages list. A message with what 1 asks for
     * the bottom panel to be checked again after a resize.
     */
    private Handler uiHandler = new UiHandler(Looper.getMainLooper());

    private MucRoom roomSession = null;
    /**
     * The adapter's only data. It starts with two system entries, then the room history, then live
     * messages, and addMessage caps it at 999 entries by dropping the oldest.
     */
    private final List<ChatMessage> messages = new ArrayList<>();

    private final MessageCallback messageListener = new MessageListener();
    private final MucRoomListener roomListener = new RoomEventListener();

    private MessageAdapter messageAdapter = null;

    /**
     * Jids passed in the starting intent. loadInitialMessages consumes them once after the first
     * successful join and then sets the field to null, so a later rejoin does not invite again.
     */
    private String[] inviteList = null;

    /**
     * The position returned by markRead(true). loadInitialMessages uses it to scroll the list near
     * the first unread message.
     */
    private int scrollPosition = -1;

    /**
     * -1 selects the option layout and 0 selects the sticker pager in showBottomPanel.
     * hideBottomPanel resets it to -1.
     */
    private int panelType = -1;

    private LinearLayout transferLayout = null;

    /**
     * Counts the expression image views created. Expression cells get ids from 100 to 99 plus this
     * count, sticker cells continue from 100 plus this count plus tuzkiIdCount, and delete buttons
     * use 500 plus the page number. The click dispatch and every sticker hit test depend on these
     * ranges.
     */
    private int emojiIdCount = 0;
    private int tuzkiIdCount = 0;

    /**
     * Gives pages, count and pageSize of the expression set. Pager positions below pages are
     * expression pages, and positions from pages upward are sticker frames.
     */
    private ExpressionUtils.PageInfo stickerInfo;

    /**
     * The larger of the expression page count and the longest sticker group. It sizes
     * pageIndicators, so one row of dots fits any page.
     */
    private int stickerPageCount = 0;
    /**
     * One tab per sticker group plus tab 0 for the expressions.
     */
    private int stickerTabCount = 0;
    private ImageView[] pageIndicators = null;

    /**
     * Set by the one-second long press on an animated sticker frame. While it is true the pager
     * cannot scroll and finger moves update the preview.
     */
    private boolean isStickerDragging = false;
    /**
     * Row 0 holds x and row 1 holds y for the eight cells of a two-by-four sticker frame, in
     * pixels. Index i is column i % 4 of row i / 4. initViews computes the values, and hit testing
     * and preview placement read them.
     */
    private float[][] stickerPositions = new float[2][8];

    private RelativeLayout[] stickerTabs = null;
    private ScrollControlViewPager stickerPager = null;
    private StickerPagerAdapter stickerPagerAdapter;
    /**
     * Filled by BuildStickerPagesTask on a worker thread. That task and showBottomPanel both lock
     * on this list while touching it.
     */
    private ArrayList<View> pageViews = new ArrayList<>();

    /**
     * Pixel sizes picked from AppConstants.chatTextSizes in onAfterCreate. voiceTextSize is one
     * step below the message size and is used for system text.
     */
    private int messageTextSize = 0;
    private int voiceTextSize = 0;

    private SoundEffectPlayer soundEffect = null;
    private AudioManager audioManager = null;
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;

    /**
     * While true, rows bind sticker messages as static bitmaps instead of starting their
     * animations. The scroll listener toggles it, onPaused sets it and onResumed clears it, each
     * followed by a refresh.
     */
    private boolean isListScrolling = false;
    private boolean isReceiverRegistered = false;

    /**
     * Recomputed on every text change. It is true when the input holds any character other than a
     * space or a newline, and sendInputText checks it before sending.
     */
    private boolean hasInputText = false;

    /**
     * Set by the permission rationale callback. The rationale dialog's buttons later execute or
     * cancel this stored request.
     */
    private RequestExecutor permissionRequest = null;
    private DialogType dialogType = DialogType.ALERT;

    /**
     * Registered in onResumed and unregistered in onPaused. It reacts to connection changes and to
     * the end of the reconnect retries.
     */
    private BroadcastReceiver xmppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(AppConstants.BroadcastActions.xmppConnectionChangedAction)) {
                int newStatus = intent.getIntExtra(AppConstants.BroadcastActions.xmppNewStatusAction, 0);
                // A status of 1 rejoins, and passes true so a failed join also leaves the room.
                // Any other value, including the default 0 when the extra is absent, tears the
                // session down, masks the screen and offers a reconnect.
                if (newStatus == 1) {
                    joinRoom(true);
                }
                else {
                    leaveRoom();
                    setFullMaskVisible(true);
                    showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP_DISCONNECT);
                }
            }
            else if (action.equals(AppConstants.BroadcastActions.xmppConnectionRetryFailAction)) {
                dismissProgress();
                showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP_DISCONNECT);
            }
        }
    };

    /**
     * The one listener for every dialog built by showDialog. It tells the cases apart through
     * dialogType, which showDialog stored.
     */
    private CommonDialog.ButtonListener dialogCallback = new CommonDialog.ButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            dismissDialog();

            // The connection state is checked before dialogType. While disconnected, the right
            // button of any two-button dialog starts a reconnect, and the type-specific branches
            // below only run while connected.
            if (!XmppManager.getInstance().isConnected()) {
                showProgress(getString(R.string.progress_message_connecting));
                XmppManager.getInstance().reconnect();
            } else {
                if (dialogType == DialogType.SHOW_RATIONALE) {
                    permissionRequest.execute();
                } else if (dialogType == DialogType.ALWAYS_DENIED) {
                    // Opens the system permission settings with request code 2. onActivityResult
                    // then checks the microphone permission again when the user returns.
                    AndPermission.with(MucActivity.this).runtime().setting()
                            .start(2);
                } else if (dialogType == DialogType.IM_CHECK_PHONE) {
                    dismissDialog();
                    // Sends the user to RegisterActivity in a mode that reuses the current account
                    // and source id, for the phone check that sending, recording and profile
                    // access all require.
                    Intent intent = new Intent(MucActivity.this, RegisterActivity.class);
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
            // Only the rationale dialog has pending work to drop on its left button, namely the
            // stored permission request. For the other types the left button just closes the
            // dialog.
            if (dialogType == DialogType.SHOW_RATIONALE) {
                permissionRequest.cancel();
            }
        }
    };

    /**
     * Switches the input row into voice mode: record button and hint shown, keyboard icon on the
     * toggle, text field hidden. checkRecordPermission on old platforms and onActivityResult do
     * the same steps directly.
     */
    private Action<List<String>> recordPermissionGranted = new Action<List<String>>() {
        @Override
        public void onAction(List<String> permissions) {
            voiceRecordButton.setVisibility(View.VISIBLE);
            voiceRecordText.setVisibility(View.VISIBLE);
            voiceButton.setBackgroundResource(R.drawable.chat_input_btn_keyboard);
            inputEdit.setVisibility(View.GONE);
        }
    };
    /**
     * A denial the user can still be asked about again does nothing. Only a permanent denial leads
     * to the dialog that opens the settings screen.
     */
    private Action<List<String>> recordPermissionDenied = new Action<List<String>>() {
        @Override
        public void onAction(List<String> permissions) {
            if (AndPermission.hasAlwaysDeniedPermission(MucActivity.this, permissions)) {
                showDialog(getString(R.string.permission_dialog_audio), null, DialogType.ALWAYS_DENIED);
            }
        }
    };

    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any non-zero first reading sets the flag, and a zero reading clears it.
            // setSpeakerphone receives the flag unchanged, so a non-zero reading means
            // speakerphone on and zero means in-call mode.
            isProximityNear = (event.values[0] != 0.0f);

            // The audio route only changes here while playingPosition is above 0. Otherwise the
            // new flag only takes effect when the next playback starts.
            if (playingPosition > 0) {
                setSpeakerphone(isProximityNear);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * The first bottom value seen with top below bottom. A later resize whose top equals this
     * value sets the keyboard state back to 1.
     */
    private int keyboardMaxHeight = 0;
    /**
     * Reads the resize arguments into keyboardState, then always posts what 1 so UiHandler decides
     * on the panel. The decision runs after the layout pass instead of inside it.
     */
    private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
        @Override
        public void onResize(int l, int t, int r, int b) {
            if (t < b) {
                if (keyboardMaxHeight == 0) {
                    keyboardMaxHeight = b;
                }
                keyboardState = 2;
            } else if (t == keyboardMaxHeight) {
                keyboardState = 1;
            }

            Message message = uiHandler.obtainMessage();
            message.what = 1;
            uiHandler.sendMessage(message);
        }
    };

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Caps the input at seven lines. At the seventh newline the text is cut. Everything
            // before that newline is kept, that newline and every later one are dropped, and the
            // following text is joined on. Example:
            // "a\nb\nc\nd\ne\nf\ng\nh" has its seventh newline at index 13 and becomes
            // "a\nb\nc\nd\ne\nf\ngh".
            int cutPoint = 0;
            int lineCount = 0;

            // Cleared on every change, so deleting the last visible character turns the send
            // button grey again.
            hasInputText = false;

            // The whole field is read instead of only the changed part, so pasted text is also
            // checked line by line.
            String beforeString = inputEdit.getText().toString();
            for (int i = 0; i < beforeString.length(); i++) {
                if (beforeString.charAt(i) != ' ' && beforeString.charAt(i) != '\n') {
                    hasInputText = true;
                }
                if(beforeString.charAt(i) == '\n') {
                    lineCount++;
                    if (lineCount > 6) {
                        cutPoint = i;
                        break;
                    }
                }
            }

            if (cutPoint > 0) {
                String removedNewLine = beforeString.substring(cutPoint + 1).replace("\n", "");
                String afterString = beforeString.substring(0, cutPoint) + removedNewLine;

                // Clearing and then appending puts the cursor at the end. Both calls fire this
                // watcher again, but the shortened text has only six newlines left, so the nested
                // call makes no further cut.
                inputEdit.setText("");
                inputEdit.append(afterString);
            }

            // White text on the send button marks that there is something to send, and grey marks
            // an empty or blank input.
            if (hasInputText) {
                sendButton.setTextColor(getResources().getColor(R.color.c1_white_01));
            } else {
                sendButton.setTextColor(getResources().getColor(R.color.c20_gray_06));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Shared by the title bar, input row, option panel, mask, expression cells, sticker cells and
     * delete buttons. Any click first stops voice playback and any recording in progress.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopVoicePlayback(true);
            stopVoiceRecording();

            switch (view.getId()) {
                // A tap on the mask reconnects when the XMPP link is down. When the link is
                // already up it only runs the join again, passing false so a failure leaves the
                // session as it is.
                case R.id.chat_tv_fullMask:
                    dismissDialog();
                    showProgress(getString(R.string.progress_message_connecting));
                    if (!XmppManager.getInstance().isConnected()) {
                        XmppManager.getInstance().reconnect();
                    }
                    else {
                        joinRoom(false);
                    }
                    break;
                case R.id.chat_btn_voice:                                    //语音
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(chatListView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    hideBottomPanel();

                    // A non-zero revoked flag blocks voice recording with a toast, and the input
                    // stays in its current mode.
                    if(ModelHelper.getInt(GlobalModel.MemberFields.chatRevoked) != 0){
                        Toast.makeText(MucActivity.this,MucActivity.this.getString(R.string.chatRoom_voice_revoke_action_disable),Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The toggle uses the record button's visibility as its state. Entering voice
                    // mode goes through the permission check, and leaving it restores the text
                    // field directly.
                    if (voiceRecordButton.getVisibility() == View.GONE) {
                        checkRecordPermission();
                    } else {
                        voiceRecordButton.setVisibility(View.GONE);
                        voiceRecordText.setVisibility(View.GONE);
                        voiceButton.setBackgroundResource(R.drawable.chat_input_btn_sound);
                        inputEdit.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.chat_btn_option:          //选项，更多
                    InputMethodManager imm2 = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm2.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

                    // Hiding the keyboard causes a resize, and UiHandler opens the panel on it
                    // because pendingPanelMode is 2. If the keyboard was already hidden, no resize
                    // follows, so the panel opens here at once. panelType 0 makes showBottomPanel
                    // build the sticker pager.
                    pendingPanelMode = 2;
                    panelType = 0;
                    if(keyboardState == 1) {
                        showBottomPanel();
                    }

                    voiceRecordButton.setVisibility(View.GONE);
                    voiceRecordText.setVisibility(View.GONE);
                    voiceButton.setBackgroundResource(R.drawable.chat_input_btn_sound);
                    inputEdit.setVisibility(View.VISIBLE);

                    break;
                case R.id.chat_ib_photo:                                          //图片功能
                    // A quick repeat tap is dropped. The picture chooser returns under request
                    // code 0, and onActivityResult picks up the choice there.
                    if(ClickGuard.isFastClick()) {
                        break;
                    }
                    if(ModelHelper.getInt(GlobalModel.MemberFields.chatRevoked) != 0){
                        Toast.makeText(MucActivity.this,MucActivity.this.getString(R.string.chatRoom_voice_revoke_action_disable),Toast.LENGTH_SHORT).show();
                    }else {
                        Intent cmd = new Intent(MucActivity.this,CommonSwipeBox.class);

                        cmd.putExtra("first_btn",getString(R.string.capture_takePicture));
                        cmd.putExtra("first_btn_bg",R.drawable.common_selector_window_btn_white);
                        cmd.putExtra("first_btn_color",R.color.c2_black_01);

                        cmd.putExtra("second_btn",getString(R.string.capture_selectFromPhone));
                        cmd.putExtra("second_btn_bg",R.drawable.common_selector_window_btn_white);
                        cmd.putExtra("second_btn_color",R.color.c2_black_01);

                        cmd.putExtra("cancel_btn_bg",R.drawable.common_selector_window_btn_black);

                        startActivityForResult(cmd, 0);
                    }
                    break;
                case R.id.topbar_btn_next:                                          //群聊信息
                    if(ClickGuard.isFastClick()) {
                        break;
                    }
                    // The member list is fetched off the main thread. A five-second timeout runs
                    // alongside it, and isPlayLoading decides which of the two acts: the first to
                    // run clears the flag, and the other only tidies up.
                    if(ModelHelper.getBoolean(GlobalModel.MemberFields.phoneChecked)) {
                        showProgress(getString(R.string.progress_message_loading));
                        isPlayLoading = true;
                        new OpenOptionTask().execute();
                        uiHandler.postDelayed(loadTimeoutTask, 5000);
                    }else{
                        showDialog(getString(R.string.checkPhone_title),getString(R.string.checkPhone_message),DialogType.IM_CHECK_PHONE);
                    }
                    break;
                case R.id.chat_btn_send:
                    sendInputText();
                    break;
                case R.id.topbar_btn_back:
                    finish();
                    break;
                case R.id.chat_ib_sticker:                           //表情功能
                    panelType = 0;
                    showBottomPanel();
                    break;
                default:
                    // Ids outside the delete-button range 500 to 499 plus pages are expression or
                    // sticker cells. Example with emojiIdCount 40: id 145 falls from 140 up, so it
                    // is a sticker cell; id 120 is below 140, so it is an expression.
                    if(view.getId() < 500 || view.getId() >= 500 + stickerInfo.pages) {
                        if(view.getId() >= 100 + emojiIdCount && view.getId() < 100 + tuzkiIdCount + emojiIdCount) {
                            int stickerType = Integer.parseInt(view.getTag().toString());
                            // The tag holds the sticker group index. The id becomes an index
                            // within the group by removing the 100 base, all expression ids and
                            // eight cells for each frame before the group. Example: id 161,
                            // emojiIdCount 40 and a frame start of 2 give 161 - 100 - 40 - 16 = 5.
                            int stickerIndex = view.getId() - 100 - emojiIdCount - StickerManager.getFrameStart(stickerType)*8;
                            sendMessage(StickerManager.getStickerCode(stickerType, stickerIndex), ChatType.MY_SPEAK, ChatStyle.GIF);
                        } else if(view.getId() >= 100 && view.getId() < emojiIdCount + 100) {
                            // The expression's code text is appended, with an image span drawn
                            // over it. The sent message therefore carries the code, and
                            // ExpressionUtils turns it back into an image when the row is drawn.
                            int resId = ExpressionUtils.getExpressionId(view.getId() - 100);
                            String code = ExpressionUtils.getExpressionCode(resId);
                            SpannableString spannableString = new SpannableString(code);
                            Drawable drawable = getResources().getDrawable(resId);

                            // Both sides of the intrinsic size are multiplied by the screen scale,
                            // so inline expressions match the scaled layout.
                            double ratio = drawable.getIntrinsicWidth() * ScreenScale.getScale();
                            double drawHeight = drawable.getIntrinsicHeight() * ScreenScale.getScale();
                            drawable.setBounds(0, 0, (int) ratio, (int) drawHeight);
                            spannableString.setSpan(new ImageSpan(drawable), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            inputEdit.append(spannableString);
                        }
                    } else {
                        // A delete button acts like the backspace key on the input field.
                        inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }

                    break;
            }
        }
    };


    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The adapter is refreshed only when the list switches between idle and moving, not on
            // every scroll frame. Rows moving past show static stickers, and animations start
            // again once the list rests.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (isListScrolling) {
                    isListScrolling = false;
                    messageAdapter.notifyDataSetChanged();
                }
            } else {
                if (!isListScrolling) {
                    isListScrolling = true;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
                    // Returning true marks every long press on a row as handled, with no action of
                    // its own.
                    return true;
                }
            };

    private boolean isTouchTap = false;
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int recordStartY = 0;

    /**
     * Attached to the record button, the list, the input field, the voice toggle and the content
     * layout. It always returns false, so each view's own click and scroll handling still runs
     * afterwards.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.chat_btn_voiceRecord) {
                switch (event.getAction()) {
                    // A press only schedules the start, 100 ms later. A release before then
                    // reaches stopVoiceRecording, which removes the pending task and clears
                    // isRecording, so a short tap never starts the recorder.
                    case MotionEvent.ACTION_DOWN:
                        if (!isRecording) {
                            stopVoicePlayback(true);
                            isRecording = true;

                            voiceRecordButton.setBackgroundResource(R.drawable.chat_input_btn_release);
                            voiceRecordText.setTextColor(getResources().getColor(R.color.c1_white_01));
                            voiceRecordText.setText(R.string.chatRoom_voice_stop);

                            voiceButton.setClickable(false);
                            optionButton.setClickable(false);

                            uiHandler.removeCallbacks(stopRecordTask);
                            uiHandler.postDelayed(stopRecordTask, 100);

                            // The baseline for slide-to-cancel. It later follows the finger in the
                            // slide's direction.
                            recordStartY = (int) event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        stopVoiceRecording();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Slides are ignored until the recorder has actually started.
                        if (!isVoiceHolding) {
                            break;
                        }

                        // An upward move of more than the 50dp dimension marks a cancel, and a
                        // downward move beyond it clears the mark. The baseline moves with the
                        // finger, so reversing needs the full distance again. Example with a 50 px
                        // threshold and a start at 400: the finger at 340 marks a cancel and moves
                        // the baseline to 340; at 380 nothing changes; at 395 the mark clears.
                        if ((event.getY() - recordStartY) < -getResources().getDimension(R.dimen.common_50dp_height)) {
                            if (!isSlideHintShown) {
                                voiceRecorder.markCancelPending();
                                isSlideHintShown = true;
                            }

                            if (event.getY() < recordStartY) {
                                recordStartY = (int)event.getY();
                            }
                        } else if ((event.getY() - recordStartY) > getResources().getDimension(R.dimen.common_50dp_height)) {
                            if (isSlideHintShown) {
                                voiceRecorder.clearCancelPending();
                                isSlideHintShown = false;
                            }

                            if (event.getY() > recordStartY) {
                                recordStartY = (int)event.getY();
                            }
                        }
                        break;
                }
            }

            // A touch that stays within 10 px on both axes from down to up counts as a tap on the
            // list. Such a tap hides the keyboard and the bottom panel, while a drag leaves them
            // alone.
            if (v.getId() == R.id.chat_lv_chatView) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouchTap = true;
                    touchDownX = (int)event.getX();
                    touchDownY = (int)event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float diffX = Math.abs(event.getX() - touchDownX);
                    float diffY = Math.abs(event.getY() - touchDownY);
                    if (diffX > 10 || diffY > 10) {
                        isTouchTap = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isTouchTap) {
                        isTouchTap = false;

                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(chatListView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        hideBottomPanel();
                    }
                }
            } else if (v.getId() == R.id.chat_et_input) {
                // Touching the input closes the sticker or option panel and asks for the keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideBottomPanel();

                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            return false;
        }
    };

    /**
     * Called by VoiceRecorder. A finished clip is sent to the room only when the phone check has
     * passed, a file exists and a session is open.
     */
    private VoiceRecorder.VoiceRecordListener recordCallback = new VoiceRecorder.VoiceRecordListener() {
        @Override
        public void onRecordStart() {
        }

        @Override
        public void onRecordFinished(boolean timeout) {
            isVoiceHolding = false;
            isSlideHintShown = false;

            // Without the phone check the clip is cancelled instead of sent, and the verification
            // dialog is shown.
            if(!ModelHelper.getBoolean(GlobalModel.MemberFields.phoneChecked)) {
                showDialog(getString(R.string.checkPhone_title),getString(R.string.checkPhone_message),DialogType.IM_CHECK_PHONE);
                voiceRecorder.cancelRecording();
                return;
            }

            // A timeout ends the recording from the recorder's side, so isRecording is cleared
            // here because no touch-up will clear it.
            if (timeout) {
                Logger.info("audio recorder - time limit.");
                isRecording = false;
            }

            final File audioFile = voiceRecorder.getRecordedFile();
            final String filePath;
            if (audioFile != null) {
                filePath = audioFile.getPath();
            }
            else {
                return;
            }

            try {
                // The duration text is in milliseconds. It is turned into whole seconds, and
                // anything below one second is sent as 1. Example: "1500" gives 1 and "400" gives
                // 0, so 1 is sent.
                final String durationText = VoiceRecorder.readDuration(audioFile);
                if (durationText != null) {
                    Logger.info("Time : " + Long.parseLong(durationText) / 1000);
                }

                if (filePath != null && filePath.length() > 0) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // The session is checked again when the posted task runs, since it may
                            // have been closed in the meantime.
                            if (roomSession != null) {
                                long duration = 0;
                                if (durationText != null) {
                                    duration = Long.parseLong(durationText) / 1000;
                                    Logger.info("recorder time: " + duration);
                                }

                                roomSession.sendMediaMessage(filePath, null, ChatStyle.VOICE.toString(), duration <= 0 ? 1 : duration);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Restores the record button's idle look and enables it again. stopVoiceRecording disables
        // the button whenever the recorder had started.
        @Override
        public void onRecordCancelled() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    voiceRecordButton.setEnabled(true);
                    voiceRecordButton.setBackgroundResource(R.drawable.chat_input_btn_voice);
                    voiceRecordText.setTextColor(getResources().getColor(R.color.c71_gray_07));
                    voiceRecordText.setText(R.string.chatRoom_voice_start);
                }
            });
        }
    };

    /**
     * Updates the dot row and the tab highlight each time a page is selected. All dots are hidden
     * first, then only the ones that apply to the new page are shown.
     */
    private ViewPager.OnPageChangeListener stickerPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            for (int index = 0; index < stickerPageCount; index++) {
                pageIndicators[index].setVisibility(View.GONE);
            }
            // Expression pages show one dot per expression page with the current one highlighted.
            // Sticker frames show dots only for groups with more than one row.
            if (position < stickerInfo.pages) {
                for (int index = 0; index < stickerInfo.pages; index++) {
                    pageIndicators[index].setVisibility(View.VISIBLE);
                    pageIndicators[index].setImageResource(R.drawable.chat_sticker_page_0001);
                }

                pageIndicators[position].setImageResource(R.drawable.chat_sticker_page_0002);
            }
            else {
                int stickerType = StickerManager.getGroupStart(position - stickerInfo.pages);
                if (StickerManager.getRowCount(stickerType) > 1) {
                    for (int index = 0; index < StickerManager.getRowCount(stickerType); index++) {
                        pageIndicators[index].setVisibility(View.VISIBLE);
                        pageIndicators[index].setImageResource(R.drawable.chat_sticker_page_0001);
                    }

                    // The highlighted dot is the frame's offset inside its group. Example: with 3
                    // expression pages, position 6 is frame 3, and if getFrameStart returns 2 for
                    // its group, dot 1 is highlighted.
                    pageIndicators[position - stickerInfo.pages - StickerManager.getFrameStart(stickerType)].setImageResource(R.drawable.chat_sticker_page_0002);
                }
            }

            scrollStickerTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Runs on the main looper. It handles what 1 from resizeListener and passes everything else to
     * the base handler.
     */
    private class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The panel opens only when the keyboard is hidden and the option button asked for
                // it. Any other resize, such as the keyboard opening, hides the panel. The request
                // is then reset, so it applies to one resize only.
                if (keyboardState == 1 && pendingPanelMode == 2) {
                    showBottomPanel();
                }
                else {
                    hideBottomPanel();
                }

                pendingPanelMode = 1;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Caches every user in the reply and redraws the list so rows pick up the new avatars and
     * nicknames. An empty reply changes nothing.
     */
    private SearchMemberDataRequest.SearchMemberDataListener userInfoCallback = new SearchMemberDataRequest.SearchMemberDataListener() {
        @Override
        public void onError(String reason) {
            Logger.warn("receive user data error:\n" + reason);
        }

        @Override
        public void onResult(List<UserInfo> infoList) {
            if (infoList.size() > 0) {
                for (UserInfo user : infoList) {
                    UserInfoCache.updateUser(user);
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Handles a lookup made by nickname for a sender not yet cached. jid is the nickname the
     * lookup was made for.
     */
    private class UserInfoCallback implements SearchMemberDataRequest.SearchMemberDataListener {
        private final String jid;

        public UserInfoCallback(String jid) {
            this.jid =jid;
        }

        @Override
        public void onError(String reason) {
            Logger.warn("receive user data error:\n" + reason);
        }

        @Override
        public void onResult(List<UserInfo> infoList) {
            if (infoList.size() > 0) {
                UserInfo user = infoList.get(0);
                UserInfoCache.updateUser(user);

                // Every message whose resource equals the looked-up nickname gets the user's jid
                // as its sender, so later binds find the user in the cache by bare address.
                for (ChatMessage message : messages) {
                    if (jid.equals(message.getFromResource())) {
                        message.setFrom(user.jid);
                    }
                }

                // A second lookup, by the found jid, goes to the shared callback, which caches the
                // result and refreshes the list.
                SearchMemberDataRequest request = new SearchMemberDataRequest(userInfoCallback);
                request.setParameter(1, new String[]{user.jid});
                request.send();
            }
        }
    }

    private AddFriendRequest.AddFriendListener addFriendCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onError(String reason) {
            Logger.error("receive add friend response Error:\n" + reason);
            String message = getString(R.string.contact_add_friend_fail);
            Toast.makeText(MucActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(int response, ContactInfo contact) {
            String message;

            // Response 0 means success. The contact is stored as a friend with bit 1 set in its
            // flags and friendState 0, and any other response shows the failure toast.
            if (response == 0) {
                contact.flags |= 1;
                contact.friendState = 0;

                FriendManager.addFriend(contact);
                message = getString(R.string.contact_add_friend_success);
            } else {
                message = getString(R.string.contact_add_friend_fail);
            }

            Toast.makeText(MucActivity.this, message, Toast.LENGTH_LONG).show();
        }
    };

    private AddFriendRequest.AddFriendListener blacklistCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onError(String reason) {
            Logger.error("receive add friend response Error:\n" + reason);
            String message = getString(R.string.contact_add_blacklist_fail);
            Toast.makeText(MucActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(int response, ContactInfo contact) {
            String message;

            // Response 0 blacklists the contact and sets its friend state to 3. Response 3 reports
            // that the contact was already blacklisted, and any other code reports a failure.
            if (response == 0) {
                FriendManager.setFriendState(contact.sid, 3);
                BlacklistManager.add(contact);
                message = getString(R.string.contact_add_blacklist_success);
            } else if (response == 3) {
                message = getString(R.string.contact_already_in_blacklist);
            } else {
                message = getString(R.string.contact_add_blacklist_fail);
            }

            Toast.makeText(MucActivity.this, message, Toast.LENGTH_LONG).show();
        }
    };

    private DeleteFriendRequest.DeleteFriendListener deleteFriendCallback = new DeleteFriendRequest.DeleteFriendListener() {
        @Override
        public void onError(String reason) {
            Logger.error("receive del friend response Error:\n" + reason);
            String message = getString(R.string.contact_del_friend_fail);
            Toast.makeText(MucActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(int errorCode, String jid) {
            String message;
            if (errorCode == 0) {
                FriendManager.removeFriend(jid);
                message = getString(R.string.contact_del_friend_success);
            }
            else {
                message = getString(R.string.contact_del_friend_fail);
            }

            Toast.makeText(MucActivity.this, message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Posted 100 ms after the record button is pressed. It starts the recorder only if the finger
     * is still down, and then sets isVoiceHolding, which enables slide-to-cancel.
     */
    private Runnable stopRecordTask = new Runnable() {
        @Override
        public void run() {
            uiHandler.removeCallbacks(stopRecordTask);

            if (isRecording) {
                isVoiceHolding = true;
                try {
                    voiceRecorder.startRecording();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Set when the group info load starts. OpenOptionTask opens the next screen only if the flag
     * is still set, while the timeout and onPaused clear it.
     */
    private boolean isPlayLoading = false;
    private Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isPlayLoading) {
                isPlayLoading = false;
                dismissProgress();
                showDialog(getString(R.string.network_error),null, DialogType.ALERT);
            }
        }
    };

    // 2 once the option button has asked for the bottom panel, reset to 1 after the next resize
    private int pendingPanelMode = 1;
    // 2 while the soft keyboard is shown, 1 once it is hidden again
    private int keyboardState = 1;

    /**
     * Reads the room's member jids on a worker thread, then opens ChatOptionActivity with them on
     * the main thread.
     */
    private class OpenOptionTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... voids) {
            return roomSession.getMemberJids();
        }

        @Override
        protected void onPostExecute(List<String> memberList) {
            // The timeout is cancelled first. If the flag is already cleared, the timeout or a
            // pause got there first, and only the progress is dismissed.
            uiHandler.removeCallbacks(loadTimeoutTask);
            if (isPlayLoading) {
                isPlayLoading = false;

                boolean isPublic = roomSession.isPublic();
                boolean isOwner = roomSession.isOwner();

                Intent cmd = new Intent(MucActivity.this, ChatOptionActivity.class);

                cmd.putExtra("from_page", 2);
                cmd.putExtra("from_jid", roomJid);
                cmd.putExtra("subject", roomSubject);
                cmd.putExtra("is_public", isPublic);
                cmd.putExtra("is_owner", isOwner);
                cmd.putExtra("jid_in_room", memberList.toArray(new String[memberList.size()]));

                startActivity(cmd);
                // This screen finishes, so the room is left through onPaused. ChatOptionActivity
                // gets the room jid, subject, public and owner flags and the member list.
                finish();
            } else {
                dismissProgress();
            }
        }
    }

    /**
     * Reacts to room-level events. Posted work touches views, and the voice alert plays its sound
     * and vibration straight away.
     */
    private class RoomEventListener implements MucRoomListener {
        @Override
        public void onMessageReceived(String type, String from, String body, long duration) {
            // Only voice messages make a sound and a 150 ms vibration. Other types do nothing
            // here, because their rows come through MessageListener.
            if (type.equals(ChatStyle.VOICE.toString())) {
                soundEffect.play("activity/effect/sendmsg.ogg", false);

                Vibrator vibrator = (Vibrator) MucActivity.this.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(150);
            }
        }

        @Override
        public void onAvatarUpdated(String jid, String url) {
            UserInfoCache.updateAvatar(jid, url);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onRoomEvent(String event, String data) {
        }

        /**
         * The subject is stored at once, and the title bar is updated on the main thread.
         */
        @Override
        public void onSubjectChanged(String subject) {
            roomSubject = subject;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setTitleText(roomSubject);
                }
            });
        }

        @Override
        public void onMemberCountChanged(final int count) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // One member or fewer clears the count. Example: 5 members show "(5)".
                    if (count <= 1) {
                        setCountText(null);
                    } else {
                        setCountText("(" + count + ")");
                    }
                }
            });
        }

        @Override
        public void onInputStateChanged(final boolean enabled) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setInputEnabled(enabled);
                }
            });
        }
    }

    /**
     * Delivers live message changes into the shared list.
     */
    private class MessageListener implements MessageCallback {
        @Override
        public void onMessageReceived(final ChatMessage message) {
            Logger.debug("receive message from bare jid: " + message.getFromBareAddress());

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Messages without a body are dropped. The list jumps to the bottom only for
                    // the user's own messages, so incoming messages do not pull the reader away
                    // from older lines.
                    if (message.getBody() != null) {
                        addMessage(message);

                        if (message.getFromBareAddress().equals(ModelHelper.getSelfJid())) {
                            chatListView.setSelection(messages.size() - 1);
                        }
                    }
                }
            });
        }

        @Override
        public void onMessageUpdated(final String from, final String style, final String originalBody, final String newBody) {
            // Only the first message with the same sender and original body is updated. The loop
            // stops there, so an identical earlier duplicate keeps its old body.
            for (ChatMessage message : messages) {
                if (message.getFromBareAddress().equals(from) && message.getBody().equals(originalBody)) {
                    message.setBody(newBody);
                    message.setStyle(ChatMessage.parseStyle(style));
                    break;
                }
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Rebuilds the list from the session's history with the same two system entries at the
         * top. Unlike loadInitialMessages, it does not register listeners, mark messages read,
         * scroll or send invites.
         */
        @Override
        public void onHistoryReloaded() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    messages.clear();

                    if (roomSession != null) {
                        ChatMessage whereAreYou = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.chatRoom_welcome_message), ChatType.SYSTEM, ChatStyle.TEXT);
                        messages.add(whereAreYou);

                        ChatMessage fraudMessage = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.realTime_fraud_message),
                                ChatType.SYSTEM, ChatStyle.FRAUD_QUESTIONS_ANSWERS);
                        messages.add(fraudMessage);

                        List<ChatMessage> allMessages = roomSession.getMessages();
                        messages.addAll(allMessages);
                    }
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Attached to whole sticker frames of groups with type 2, whose cells are not clickable one by
     * one. It hit-tests the finger against stickerPositions, shows an animated preview after a
     * one-second hold and sends the sticker under the finger on release.
     */
    private class StickerTouchListener implements View.OnTouchListener {
        private View touchedView;
        private float downX;
        private float downY;

        /**
         * Runs if the finger stays down for a second without moving far. It locks the pager so
         * horizontal drags move the preview instead of the page.
         */
        private Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                isStickerDragging = true;
                stickerPager.setCanScroll(false);

                getOuterActivity().showStickerPreview(touchedView, downX, downY);
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchedView = v;
                    downX = event.getX();
                    downY = event.getY();

                    uiHandler.postDelayed(longPressRunnable, 1000);

                    // The pressed cell's id is rebuilt from the frame's position. Example: 3
                    // expression pages, current item 5, cell 2 and emojiIdCount 40 give 100 + 2 +
                    // 40 + 16 = 158.
                    int stickerIndex = findStickerIndex(touchedView, downX, downY);
                    if (stickerIndex != -1) {
                        stickerIndex += 100;
                        ((ImageView)touchedView.findViewById(stickerIndex
                                + emojiIdCount
                                + (stickerPager.getCurrentItem() - stickerInfo.pages) * 8)).setPressed(true);
                    }
                    break;
                // A second finger cancels the long press and removes any preview.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    uiHandler.removeCallbacks(longPressRunnable);
                    clearStickerPreview(v);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    uiHandler.removeCallbacks(longPressRunnable);
                    if (isStickerDragging) {
                        isStickerDragging = false;
                        stickerPager.setCanScroll(true);
                    }
                    clearStickerPreview(v);
                    break;
                // Releasing ends any drag and sends whatever sticker lies under the finger. The
                // group comes from the frame and the image index from the frame and the cell.
                case MotionEvent.ACTION_UP:
                    uiHandler.removeCallbacks(longPressRunnable);
                    if (isStickerDragging) {
                        isStickerDragging = false;
                        stickerPager.setCanScroll(true);
                    }
                    clearStickerPreview(v);

                    stickerIndex = findStickerIndex(v, event.getX(), event.getY());
                    if (stickerIndex != -1) {
                        int frame = stickerPager.getCurrentItem() - stickerInfo.pages;
                        sendMessage(StickerManager.getStickerCode(StickerManager.getGroupStart(frame), StickerManager.getImageIndex(frame, stickerIndex)), ChatType.MY_SPEAK, ChatStyle.GIF);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving more than 30 px in total, horizontal plus vertical, before the hold
                    // fires cancels the long press. Example: 20 px across and 15 px down is 35,
                    // which cancels it.
                    if (Math.abs(downX - event.getX()) + Math.abs(downY - event.getY()) > 30) {
                        uiHandler.removeCallbacks(longPressRunnable);
                    }

                    if (isStickerDragging) {
                        showStickerPreview(v, event.getX(), event.getY());
                    }
                    break;
                default:
                    uiHandler.removeCallbacks(longPressRunnable);
                    break;
            }
            // Consuming every event keeps the move and up events coming to this listener. That is
            // also why the frame's cells receive no clicks.
            return true;
        }

        final MucActivity getOuterActivity() {
            return MucActivity.this;
        }
    }

    /**
     * Positions are indexes into messages. The item id is the position, so ids change when
     * addMessage drops the oldest entry.
     */
    private class MessageAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Views are recycled, so every content view is reset to hidden first, and then only the
         * ones the style needs are shown. The sticker image is also cleared, so an old animation
         * does not appear on a reused row.
         */
        private void bindMessageContent(final ViewHolder holder, final ChatMessage message) {
            double scale = ScreenScale.getScale();

            holder.messageText.setVisibility(View.GONE);
            holder.voiceProgress.setVisibility(View.GONE);
            holder.uploadFailIcon.setVisibility(View.GONE);
            holder.uploadFailIcon.setOnTouchListener(null);
            holder.pictureView.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);
            holder.pictureProgress.setVisibility(View.GONE);
            holder.pictureMask.setVisibility(View.GONE);

            holder.gifView.setVisibility(View.GONE);
            holder.gifView.setImageDrawable(null);

            // cases follow the position of the style within ChatStyle
            switch (message.getStyle().ordinal()) {
                // Text content: the body goes through ExpressionUtils so codes become inline
                // images.
                case 0:
                    holder.messageText.setVisibility(View.VISIBLE);
                    holder.messageText.setText(holder.messageText.getText(), TextView.BufferType.SPANNABLE);

                    SpannableString spannableString = ExpressionUtils.toSpannableText(MucActivity.this, message.getBody(), ScreenScale.getScale());
                    // A colour of 0 is treated as no colour, and the bubble's default text colour
                    // stays.
                    if (message.getFontColorInt() != 0) {
                        spannableString.setSpan(new ForegroundColorSpan(message.getFontColorInt()),
                                0, spannableString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.messageText.setText(spannableString);

                    // A long press opens the message info dialog only if the sender is cached. It
                    // returns false in both cases.
                    holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            UserInfo user = UserInfoCache.getUser(message.getFromBareAddress());
                            if (user == null) {
                                return false;
                            }

                            ChatMessageInfoDialog.DialogFactory factory = new ChatMessageInfoDialog.DialogFactory(message, user, false);
                            ChatMessageInfoDialog dialog = factory.create(MucActivity.this);
                            dialog.show();

                            return false;
                        }
                    });

                    // The bubble drawable depends on the message type: _w for own messages, _o for
                    // support messages and _g for everyone else.
                    if (message.getType() == ChatType.MY_SPEAK) {
                        holder.messageText.setBackgroundResource(R.drawable.chat_text_bubble_w);
                    } else if (message.getType() == ChatType.CS_SPEAK) {
                        holder.messageText.setBackgroundResource(R.drawable.chat_text_bubble_o);
                    } else {
                        holder.messageText.setBackgroundResource(R.drawable.chat_text_bubble_g);
                    }
                    break;

                // Picture content. Both the thumbnail and the full image URLs are made from the
                // base address returned by getUrl(2) plus the paths parsed from the body.
                case 2:
                    holder.pictureView.setVisibility(View.VISIBLE);
                    if (message.getType() == ChatType.OTHER_SPEAK) {
                        holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_g);
                    } else {
                        if (message.getType() == ChatType.CS_SPEAK) {
                            holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_o);
                        } else {
                            holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_w);
                        }
                    }

                    final MediaBodyParser.Info info = MediaBodyParser.parse(message.getBody());
                    final String thumbnailUrl = WebsiteFacade.getInstance().getUrl(2) + info.thumbPath;
                    final String originUrl = WebsiteFacade.getInstance().getUrl(2) + info.remotePath;

                    // A recycled view already tagged with this thumbnail skips the reload, and the
                    // click listener from the earlier bind stays in place.
                    if (holder.pictureView.getTag() != null) {
                        if (holder.pictureView.getTag().toString().equals(thumbnailUrl)) {
                            break;
                        }
                    }

                    // Only other users' pictures are cleared before the load. An own picture keeps
                    // whatever the reused view showed until the load replaces it.
                    if (message.getType() != ChatType.MY_SPEAK) {
                        holder.pictureView.setImageDrawable(null);
                    }
                    holder.pictureView.setTag(thumbnailUrl);

                    ImageLoader.loadImage(thumbnailUrl, holder.pictureView,
                            AppConstants.ChatPictureDimens.chatPictureMaxWidth,
                            AppConstants.ChatPictureDimens.chatPictureMaxWidth,
                            AppConstants.HeadIconDimens.radiusCommonIcon,
                            2,
                            thumbnailUrl);

                    holder.pictureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent cmd = new Intent(MucActivity.this, PreviewActivity.class);
                            cmd.putExtra("picture_url", originUrl);
                            startActivity(cmd);
                        }
                    });
                    break;

                // Voice content. The bubble width grows with the duration in seconds.
                case 3:
                    holder.voiceLayout.setVisibility(View.VISIBLE);
                    holder.voiceLeftText.setVisibility(View.GONE);
                    holder.voiceRightText.setVisibility(View.GONE);

                    MediaBodyParser.Info voiceInfo = MediaBodyParser.parse(message.getBody());
                    int scaleWidth = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width_interval) * scale);
                    ViewGroup.LayoutParams boxParams = holder.voiceBackground.getLayoutParams();
                    int defaultWidth = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width) * scale);
                    boxParams.width = defaultWidth;

                    long duration = voiceInfo.duration;

                    // Up to 2 seconds uses the default width. From 3 to 10 seconds adds one
                    // interval per second above 2. Above 10 seconds adds 7 intervals plus one per
                    // full ten seconds. Example: 5 s gives 3 intervals, 10 s gives 8, 11 s gives
                    // 8, 25 s gives 9 and 60 s gives 13.
                    if (duration > 2 && duration <= 10) {
                        boxParams.width = (int) (defaultWidth + (duration - 2) * scaleWidth);
                    } else if (duration > 10) {
                        long value = duration / 10;
                        boxParams.width = (int) (defaultWidth + (7 + value) * scaleWidth);
                    }

                    // Own voice bubbles mirror the icon and align it right, with the duration on
                    // the left and no unread marker. Other bubbles align the icon left, put the
                    // duration on the right and show the marker until the body is marked read.
                    if (message.getType() == ChatType.MY_SPEAK) {
                        holder.voiceBackground.setBackgroundResource(R.drawable.chat_text_bubble_w);
                        holder.voiceIcon.setRotation(180f);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (getResources().getDimension(R.dimen.chat_voice_icon_width) * scale),
                                (int) (getResources().getDimension(R.dimen.chat_voice_icon_height) * scale));
                        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.chatListItem_iv_voiceBg);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_wide) * scale);
                        holder.voiceIcon.setLayoutParams(layoutParams);

                        holder.voiceLeftText.setVisibility(View.VISIBLE);
                        holder.voiceLeftText.setText(voiceInfo.duration + "\"");
                        holder.voiceHint.setVisibility(View.GONE);
                    } else {
                        if (message.getType() == ChatType.OTHER_SPEAK) {
                            holder.voiceBackground.setBackgroundResource(R.drawable.chat_text_bubble_g);
                        } else {
                            holder.voiceBackground.setBackgroundResource(R.drawable.chat_text_bubble_o);
                        }

                        holder.voiceIcon.setRotation(0f);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (getResources().getDimension(R.dimen.chat_voice_icon_width) * scale),
                                (int) (getResources().getDimension(R.dimen.chat_voice_icon_height) * scale));
                        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.chatListItem_iv_voiceBg);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.leftMargin = (int) (getResources().getDimension(R.dimen.common_margin_wide) * scale);
                        holder.voiceIcon.setLayoutParams(layoutParams);

                        holder.voiceRightText.setVisibility(View.VISIBLE);
                        holder.voiceRightText.setText(voiceInfo.duration + "\"");
                        if (voiceInfo.read) {
                            holder.voiceHint.setVisibility(View.GONE);
                        } else {
                            holder.voiceHint.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Upload content comes from the local file. A bounds-only decode reads the image
                // size, and computeScale fits it to the chat picture maximums.
                case 4:
                    final UploadBodyParser.Info uploadInfo = UploadBodyParser.parse(message.getBody());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(uploadInfo.localPath, options);
                    double ratio = ImageLoader.computeScale(options.outWidth, options.outHeight,
                            AppConstants.ChatPictureDimens.chatPictureMaxWidth,
                            AppConstants.ChatPictureDimens.chatPictureMaxHeight);

                    int componentWidth = (int) (options.outWidth * ratio);
                    int componentHeight = (int) (options.outHeight * ratio);

                    // A voice upload shows a fixed-width own voice bubble, the default plus two
                    // intervals. Any other upload decodes the whole local image and shows it
                    // through combineBitmaps at the fitted size.
                    if (uploadInfo.styleName.equals(ChatStyle.VOICE.toString())) {
                        holder.voiceLayout.setVisibility(View.VISIBLE);
                        holder.voiceRightText.setVisibility(View.GONE);
                        holder.voiceLeftText.setVisibility(View.GONE);
                        int width = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width_interval) * scale);
                        ViewGroup.LayoutParams recordBoxParams = holder.voiceBackground.getLayoutParams();
                        int size = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width) * scale);
                        recordBoxParams.width = size + width * 2;
                        holder.voiceBackground.setBackgroundResource(R.drawable.chat_text_bubble_w);
                        holder.voiceIcon.setRotation(180f);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (getResources().getDimension(R.dimen.chat_voice_icon_width) * scale),
                                (int) (getResources().getDimension(R.dimen.chat_voice_icon_height) * scale));
                        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.chatListItem_iv_voiceBg);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_wide) * scale);
                        holder.voiceIcon.setLayoutParams(layoutParams);

                        holder.voiceHint.setVisibility(View.GONE);
                    } else {
                        List<Bitmap> imagesList = new ArrayList<>();
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(uploadInfo.localPath, options);
                        imagesList.add(bitmap);

                        int styleNumber = 3;
                        bitmap = BitmapUtil.combineBitmaps(imagesList, componentWidth, componentHeight, styleNumber);

                        holder.pictureView.setVisibility(View.VISIBLE);
                        holder.pictureView.setOnClickListener(null);
                        holder.pictureView.setImageBitmap(bitmap);

                        holder.pictureView.setTag(uploadInfo.localPath);
                        holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_w);
                    }

                    // States 0 and 1 show progress over the item, and states 3 and 4 show the
                    // failure icon with a retry touch handler. Any other state shows neither.
                    switch (uploadInfo.state) {
                        case 0:
                        case 1:
                            if (uploadInfo.styleName.equals(ChatStyle.VOICE.toString())) {
                                holder.voiceProgress.setVisibility(View.VISIBLE);
                            } else {
                                // The mask is sized to the fitted picture and placed at the
                                // bubble's own margins, so it covers the image exactly.
                                ViewGroup.LayoutParams params = holder.pictureMask.getLayoutParams();
                                params.width = componentWidth;
                                params.height = componentHeight;

                                holder.pictureMask.setVisibility(View.VISIBLE);
                                holder.pictureProgress.setVisibility(View.VISIBLE);

                                int leftMargin = (int) getResources().getDimension(R.dimen.chat_box_w_margin_left);
                                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) holder.pictureProgress.getLayoutParams();

                                // The progress spinner is centred on the picture. Example: a
                                // picture 300 px wide and a spinner 60 px wide give (300 - 60) / 2
                                // = 120 px plus the bubble's left margin.
                                progressParams.leftMargin = (int) ((componentWidth - getResources().getDimension(R.dimen.chat_progress_width) * scale) / 2.0 + leftMargin);

                                RelativeLayout.LayoutParams maskParams = (RelativeLayout.LayoutParams) holder.pictureMask.getLayoutParams();
                                maskParams.leftMargin = leftMargin;
                                maskParams.topMargin = (int) getResources().getDimension(R.dimen.chat_box_w_margin_top);
                            }
                            break;
                        case 3:
                        case 4:
                            holder.uploadFailIcon.setVisibility(View.VISIBLE);
                            holder.uploadFailIcon.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                @SuppressLint("ClickableViewAccessibility")
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // The background is tinted while the icon is held and
                                            // set back to a full white multiplier on release or
                                            // cancel.
                                            v.getBackground().setColorFilter(new LightingColorFilter(0x88808080, 0));
                                            break;
                                        case MotionEvent.ACTION_CANCEL:
                                        case MotionEvent.ACTION_UP:
                                            v.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0));

                                            // A retry stops playback and writes the new state back
                                            // to the stored message and to the room's extra data.
                                            if (roomSession != null) {
                                                stopVoicePlayback(true);

                                                // retry: a failed send restarts sending, a failed upload restarts uploading
                                                if (uploadInfo.state == 3) {
                                                    uploadInfo.state = 0;
                                                } else {
                                                    uploadInfo.state = 1;
                                                }

                                                roomSession.updateMessageState(ModelHelper.getSelfJid(), message.getType().toString(), message.getStyle().toString(), message.getBody(), uploadInfo.toString());
                                                roomSession.updateExtra(uploadInfo.toString());
                                            }
                                            break;
                                    }

                                    // Returning false lets the icon's other touch handling run as
                                    // well.
                                    return false;
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    break;

                // Sticker content. Special codes always show a static bitmap, and so does any
                // sticker bound while the list is moving. Other stickers get an animation that
                // starts at once.
                case 1:
                    holder.gifView.setVisibility(View.VISIBLE);

                    if (StickerManager.isSpecialCode(message.getBody())) {
                        holder.gifView.setImageBitmap(StickerManager.getStaticStickerBitmap(message.getBody()));
                        break;
                    }

                    if (isListScrolling) {
                        holder.gifView.setImageBitmap(StickerManager.getStickerBitmapByCode(message.getBody()));
                        break;
                    }

                    final AnimationDrawable animationDrawable = StickerManager.getAnimationByCode(message.getBody());
                    holder.gifView.setImageDrawable(animationDrawable);
                    if (animationDrawable != null) {
                        animationDrawable.start();
                    }

                    break;
                // These styles have nothing of their own to draw. Their rows keep the reset state
                // set up above.
                case 5:
                case 6:
                case 8:
                case 10:
                case 11:
                    break;
                // Switches the row to the system layout with a deleted notice. This overrides the
                // speak layout that getView showed just before calling here.
                case 7:
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.speakLayout.setVisibility(View.GONE);
                    holder.systemText.setText(MucActivity.this.getString(R.string.chatRoom_message_deleted));
                    holder.systemText.setTextColor(MucActivity.this.getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                default:
                    Logger.warn("invalid chat style: " + message.getStyle().toString());
            }
        }

        /**
         * Fills the system line by style, and every branch also sets the text colour and click
         * listener, since views are recycled. Other styles leave whatever the reused view held.
         */
        private void bindSystemContent(ViewHolder holder, ChatMessage message) {
            switch (message.getStyle()) {
                case TEXT:
                    holder.systemText.setText(message.getBody());
                    holder.systemText.setTextColor(MucActivity.this.getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                // The body is a time in epoch milliseconds. Times from today show as am/pm marker,
                // hour and minute, and other days also show the year, month and day.
                case TIMESTAMP:
                    long timestampValue = Long.parseLong(message.getBody());
                    Date date = new Date(timestampValue);
                    SimpleDateFormat dateFormat;
                    if (DateUtils.isToday(timestampValue)) {
                        dateFormat = new SimpleDateFormat("aahh:mm", Locale.getDefault());
                    } else {
                        dateFormat = new SimpleDateFormat("yyyy/MM/dd aahh:mm", Locale.getDefault());
                    }
                    holder.systemText.setText(dateFormat.format(date));
                    holder.systemText.setTextColor(MucActivity.this.getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                case FRAUD_QUESTIONS_ANSWERS :

                    SpannableString fraudSpan = new SpannableString(message.getBody());
                    // Characters 3 to 8 of the body are underlined. The whole line opens the help
                    // page when tapped.
                    fraudSpan.setSpan(new UnderlineSpan(), 3, 9, 0);
                    holder.systemText.setText(fraudSpan);
                    holder.systemText.setTextColor(MucActivity.this.getResources().getColor(R.color.c26_blue_06));
                    holder.systemText.setOnClickListener(fraudClickListener);
                    break;
                default:
                    break;
            }
        }

        private View.OnClickListener fraudClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // The page address comes from the config source under its key, with a built-in
                // fallback. Parameters from ClickGuard.buildUrlParams(1) are appended.
                String url = ConfigSource.getString("static_url_anti_fraud", "https://static.chat.example/mobile/Views/CSCenter/GP/contact.html");
                url = url + ClickGuard.buildUrlParams(1);

                Intent cmd = new Intent(MucActivity.this, WebViewActivity.class);
                cmd.putExtra("title", getString(R.string.settings_question));
                cmd.putExtra("url", url);
                MucActivity.this.startActivity(cmd);

            }
        };

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View view;
            ViewHolder holder;
            final ChatMessage message = messages.get(position);

            // A new row is built only when there is no view to recycle. The message content layout
            // is inflated separately and placed inside the row's content box by bindViews, and the
            // whole row is scaled once here. Recycled rows skip all of this, so they must not be
            // scaled again.
            if (convertView == null) {
                view = inflater.inflate(R.layout.chat_list_msg, viewGroup, false);
                view.setClickable(false);

                holder = new ViewHolder(
                        (RelativeLayout) view.findViewById(R.id.chatMsg_rl_system),
                        (TextView) view.findViewById(R.id.chatMsg_tv_systemMessage),
                        (RelativeLayout) view.findViewById(R.id.chatMsg_rl_speak),
                        (ImageView) view.findViewById(R.id.chatMsg_iv_iconLeft),
                        (ImageView) view.findViewById(R.id.chatMsg_iv_iconRight),
                        (LinearLayout) view.findViewById(R.id.chatMsg_ll_chatContent),
                        (TextView) view.findViewById(R.id.chatMsg_tv_nickname),
                        (TextView) view.findViewById(R.id.chatMsg_tv_appraisal)
                );
                LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.chat_list_view, null);

                holder.bindViews(contentView);

                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
                holder.messageText.setMaxWidth((int)(getResources().getDimension(R.dimen.chat_text_max_width) * ScreenScale.getScale()));
                holder.systemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, voiceTextSize);

                view.setTag(holder);

                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The type decides which layout, avatar and nickname the row shows. The style is then
            // handled by bindMessageContent or bindSystemContent.
            switch (message.getType()) {
                // A message with no type is shown as a plain system line holding its body.
                case NONE:
                    Logger.error("ChatType.ERROR from " + message.getFromBareAddress());
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.speakLayout.setVisibility(View.GONE);
                    holder.systemText.setText(message.getBody());
                    holder.systemText.setTextColor(MucActivity.this.getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);

                    break;
                case SYSTEM:
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.speakLayout.setVisibility(View.GONE);
                    bindSystemContent(holder, message);
                    break;
                // A composite message shows its content with neither avatar nor name.
                case COMPOSITE:
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);
                    holder.iconLeft.setVisibility(View.GONE);
                    holder.iconRight.setVisibility(View.GONE);
                    holder.nicknameText.setVisibility(View.GONE);
                    holder.appraisalText.setVisibility(View.GONE);
                    bindMessageContent(holder, message);
                    break;
                case OTHER_SPEAK:
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);
                    holder.iconLeft.setVisibility(View.VISIBLE);
                    holder.iconRight.setVisibility(View.GONE);
                    holder.nicknameText.setVisibility(View.VISIBLE);
                    holder.appraisalText.setVisibility(View.VISIBLE);

                    // The sender is looked up by bare address first, then by nickname. When the
                    // nickname finds a user, a non-voice message adopts that user's jid, so later
                    // binds hit the cache directly.
                    UserInfo user = UserInfoCache.getUser(message.getFromBareAddress());
                    if (user == null) {
                        user = UserInfoCache.getUserByNickname(message.getFromResource());

                        if (user != null && message.getStyle() != ChatStyle.VOICE) {
                            message.setFrom(user.jid);
                        }
                    }

                    // An unknown sender shows a default avatar and an empty name, and a lookup is
                    // sent for them. Without a nickname the lookup uses the bare address, but the
                    // room's own jid is skipped. With a nickname, UserInfoCallback looks them up
                    // by nickname. Each bind sends again until the cache holds the user.
                    if (user == null) {
                        holder.iconLeft.setImageResource(R.drawable.ic_default_avatar);
                        holder.nicknameText.setText("");

                        String nickname = message.getFromResource();
                        if (nickname == null || nickname.isEmpty()) {
                            if (!message.getFromBareAddress().equals(roomJid)) {
                                SearchMemberDataRequest request = new SearchMemberDataRequest(userInfoCallback);
                                request.setParameter(1, new String[]{message.getFromBareAddress()});
                                request.send();
                            }
                        }
                        else {
                            SearchMemberDataRequest request = new SearchMemberDataRequest(new UserInfoCallback(message.getFromResource()));
                            request.setParameter(2, new String[]{message.getFromResource()});
                            request.send();
                        }
                    } else {
                        // The support account always gets the fixed support avatar and name, with
                        // no appraisal link.
                        if (user.jid.equals(ModelHelper.getCustomerServiceJid())) {
                            holder.iconLeft.setImageResource(R.drawable.chat_avatar_support);
                            holder.nicknameText.setText(R.string.cs_name);
                        } else {
                            // The avatar view is tagged with the jid it is loading for, and the
                            // same jid goes to the loader.
                            holder.iconLeft.setTag(user.jid);
                            ImageLoader.loadImage(user.avatarUrl, holder.iconLeft,
                                    AppConstants.HeadIconDimens.headIconWidth,
                                    AppConstants.HeadIconDimens.headIconHeight,
                                    AppConstants.HeadIconDimens.radiusCommonIcon,
                                    2,
                                    R.drawable.ic_default_avatar,
                                    R.drawable.ic_default_avatar, user.jid);

                            holder.nicknameText.setText(user.nickname);

                            SpannableString spannableSymbol = new SpannableString(AppConstants.formatAppraisalSymbol(MucActivity.this, user.appraisal, true));
                            spannableSymbol.setSpan(new UnderlineSpan(), 0, spannableSymbol.length(), 0);
                            holder.appraisalText.setTextColor(AppraisalColorUtil.getAppraisalColor(MucActivity.this, user.appraisal));
                            holder.appraisalText.setText(spannableSymbol);

                            holder.appraisalText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAppraisalQa();
                                }
                            });
                        }
                    }
                    bindMessageContent(holder, message);
                    break;
                // Own messages show only the right avatar, loaded from the stored member avatar
                // address.
                case MY_SPEAK:
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);
                    holder.iconLeft.setVisibility(View.GONE);
                    holder.iconRight.setVisibility(View.VISIBLE);
                    holder.nicknameText.setVisibility(View.GONE);
                    holder.appraisalText.setVisibility(View.GONE);

                    ImageLoader.loadImage(ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL), holder.iconRight,
                            AppConstants.HeadIconDimens.headIconWidth,
                            AppConstants.HeadIconDimens.headIconHeight,
                            AppConstants.HeadIconDimens.radiusCommonIcon,
                            2,
                            R.drawable.ic_default_avatar,
                            R.drawable.ic_default_avatar,
                            null);

                    bindMessageContent(holder, message);
                    break;
                case CS_SPEAK:
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);
                    holder.iconLeft.setVisibility(View.VISIBLE);
                    holder.iconRight.setVisibility(View.GONE);
                    holder.nicknameText.setVisibility(View.VISIBLE);
                    holder.appraisalText.setVisibility(View.GONE);

                    holder.iconLeft.setImageResource(R.drawable.chat_avatar_support);
                    holder.nicknameText.setText(R.string.cs_name);
                    bindMessageContent(holder, message);
                    break;
                default:
                    break;
            }

            // Tapping a left avatar opens the member dialog. This is blocked while recording,
            // needs the phone check, and needs the sender in the cache.
            if (holder.iconLeft != null) {
                holder.iconLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isRecording) {
                            if(ModelHelper.getBoolean(GlobalModel.MemberFields.phoneChecked)) {
                                UserInfo user = UserInfoCache.getUser(message.getFromBareAddress());
                                if (user == null) {
                                    Logger.warn("got a invalid user in muc, jid: " + message.getFromBareAddress());
                                    return;
                                }

                                boolean isFriend = FriendManager.isFriend(user.jid);
                                showMemberInfo(user, isFriend);
                            }else{
                                showDialog(getString(R.string.checkPhone_title),getString(R.string.checkPhone_message),DialogType.IM_CHECK_PHONE);
                            }
                        }
                    }
                });
            }

            // Sent and received voice is fetched from the server before playing. Upload-progress
            // items play the local file instead. The listener is set on every row, but only voice
            // bubbles make it visible.
            if (message.getStyle() != ChatStyle.UPLOAD_PROGRESS) {
                holder.voiceBackground.setOnClickListener(new View.OnClickListener() {
                    ViewHolder holderRef = holder;

                    @Override
                    public void onClick(View view) {
                        final MediaBodyParser.Info info = MediaBodyParser.parse(message.getBody());
                        final String voiceUrl = WebsiteFacade.getInstance().getUrl(2) + info.remotePath;

                        try {
                            // Passing false stops the sound and restores the icon but keeps
                            // playingPosition. A second tap on the same row then only stops
                            // playback. Example: row 4 playing and row 4 tapped stops it; row 6
                            // tapped stops row 4 and starts row 6.
                            stopVoicePlayback(false);
                            if (playingPosition == position) {
                                playingPosition = -1;
                                return;
                            }
                            setSpeakerphone(isProximityNear);
                            holderRef.voiceIcon.setImageResource(R.drawable.chat_icon_voice_playing_0001);
                            playingPosition = position;

                            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_chat_voice_play);
                            holderRef.voiceIcon.setImageDrawable(animationDrawable);
                            animationDrawable.start();

                            // The download is asynchronous. Playback starts in the response, and a
                            // failed download is only logged, while the playing icon keeps
                            // running.
                            BitmapUtils.downloadFile(voiceUrl, new Response.Listener<File>() {
                                @Override
                                public void onResponse(File results) {
                                    try {
                                        final FileInputStream fis = new FileInputStream(results.getPath());
                                        try {
                                            mediaPlayer.setDataSource(fis.getFD());
                                        } finally {
                                            fis.close();
                                        }
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();

                                        // On completion, playback state, player and speaker route
                                        // are reset, and the row's icon goes back to normal.
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer player) {
                                                playingPosition = -1;
                                                mediaPlayer.reset();
                                                setSpeakerphone(true);
                                                try {
                                                    fis.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                holderRef.voiceIcon.setImageResource(R.drawable.chat_icon_voice_normal);
                                            }
                                        });

                                        // Playing a received voice marks it read by rebuilding its
                                        // body with the read flag set and storing it in the room
                                        // session. That is what hides the unread marker on the
                                        // next bind.
                                        String newBody = MediaBodyParser.build(info.remotePath, null, info.duration, true);
                                        roomSession.updateMessageState(message.getFrom(), message.getType().toString(), message.getStyle().toString(), message.getBody(), newBody);
                                    } catch (Exception e) {
                                        Logger.warn("Voice Play Error! - \n" + e.toString());
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.error("FileRequest got an error with url: " + voiceUrl);
                                }
                            });
                        } catch (Exception e) {
                            Logger.info("Voice Play Error! - \n" + e.toString());
                        }
                    }
                });

            } else {
                holder.voiceBackground.setOnClickListener(new View.OnClickListener() {
                    ViewHolder holderRef = holder;

                    @Override
                    public void onClick(View view) {
                        UploadBodyParser.Info uploadInfo = UploadBodyParser.parse(message.getBody());
                        String voiceUrl = uploadInfo.localPath;

                        try {
                            stopVoicePlayback(false);
                            if (playingPosition == position) {
                                playingPosition = -1;
                                return;
                            }
                            setSpeakerphone(isProximityNear);

                            holderRef.voiceIcon.setImageResource(R.drawable.chat_icon_voice_playing_0001);
                            playingPosition = position;

                            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_chat_voice_play);
                            holderRef.voiceIcon.setImageDrawable(animationDrawable);
                            animationDrawable.start();

                            // The upload's local path is opened directly, with no download step.
                            final FileInputStream fis = new FileInputStream(voiceUrl);

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    playingPosition = -1;
                                    mediaPlayer.reset();
                                    setSpeakerphone(true);
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    holderRef.voiceIcon.setImageResource(R.drawable.chat_icon_voice_normal);
                                }
                            });

                            try {
                                mediaPlayer.setDataSource(fis.getFD());
                            } finally {
                                fis.close();
                            }
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                            Logger.info("Voice Play Error! - \n" + e.toString());
                        }
                    }
                });
            }
            return view;
        }

        /**
         * The first group of views comes from the row layout through the constructor. The second
         * group comes from the content layout through bindViews.
         */
        private final class ViewHolder {
            public RelativeLayout systemLayout;
            public TextView systemText;

            public RelativeLayout speakLayout;
            public ImageView iconLeft;
            public ImageView iconRight;
            public LinearLayout contentBox;
            public TextView nicknameText;
            public TextView appraisalText;

            public LinearLayout contentView = null;
            public TextView messageText = null;
            public ImageView gifView = null;
            public ImageView uploadFailIcon = null;

            public ImageView pictureView = null;
            public ProgressBar pictureProgress = null;
            public RoundedImageView pictureMask = null;

            public ProgressBar voiceProgress = null;
            public RelativeLayout voiceLayout = null;
            public ImageView voiceBackground = null;
            public ImageView voiceIcon = null;
            public TextView  voiceLeftText = null;
            public TextView  voiceRightText = null;
            public ImageView voiceHint = null;

            public ViewHolder(RelativeLayout systemLayout, TextView systemText,
                              RelativeLayout speakLayout, ImageView iconLeft, ImageView iconRight,
                              LinearLayout contentBox, TextView nicknameText, TextView appraisalText) {
                this.systemLayout = systemLayout;
                this.systemText = systemText;

                this.speakLayout = speakLayout;
                this.iconLeft = iconLeft;
                this.iconRight = iconRight;
                this.contentBox = contentBox;
                this.nicknameText = nicknameText;
                this.appraisalText = appraisalText;
            }

            public void bindViews(LinearLayout contentView) {
                this.contentView = contentView;

                messageText = (TextView) contentView.findViewById(R.id.chatListItem_tv_textview);

                uploadFailIcon = (ImageView) contentView.findViewById(R.id.chatListItem_iv_upload_fail);
                pictureView = (ImageView) contentView.findViewById(R.id.chatListItem_iv_picture);
                pictureMask = (RoundedImageView) contentView.findViewById(R.id.chatListItem_iv_pictureMask);
                pictureProgress = (ProgressBar) contentView.findViewById(R.id.chatListItem_pb_pictureLoad);

                voiceLayout = (RelativeLayout) contentView.findViewById(R.id.chatListItem_rl_voice);
                voiceBackground = (ImageView) contentView.findViewById(R.id.chatListItem_iv_voiceBg);
                voiceIcon = (ImageView) contentView.findViewById(R.id.chatListItem_iv_voiceImage);
                voiceLeftText = (TextView) contentView.findViewById(R.id.chatListItem_tv_voiceLeftText);
                voiceRightText = (TextView) contentView.findViewById(R.id.chatListItem_tv_voiceRightText);
                voiceHint = (ImageView) contentView.findViewById(R.id.chatListItem_iv_voiceHint);
                voiceProgress = (ProgressBar) contentView.findViewById(R.id.chatListItem_pb_voiceLoad);

                gifView = (ImageView) contentView.findViewById(R.id.chatListItem_iv_gifview);

                // Puts the content layout into the row. A holder must be bound once only, as
                // getView does.
                this.contentBox.addView(this.contentView);
            }
        }
    }

    /**
     * Joins or reopens the room on a worker thread. The result is handled on the main thread in
     * onPostExecute.
     */
    private class JoinRoomTask extends AsyncTask<Void, Void, Boolean> {
        private final boolean retryOnFail;
        private String errorMessage = null;

        public JoinRoomTask(boolean failRetry) {
            retryOnFail = failRetry;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MucManager mucManager = ChatHistoryManager.getInstance().getMucManager();
            if(mucManager == null){
                Logger.warn("join " + roomJid + " fail, because mMucManager == null !!!");
                return false;
            }
            // With the do_join extra set, the room is joined first with the intent's password.
            // Without it, only the existing room from the manager is used.
            boolean isJoinFirst = getIntent().getBooleanExtra("do_join", false);

            if (isJoinFirst) {
                int retCode = mucManager.joinRoom(roomJid, roomPassword);
                if (retCode != 1) {
                    // Any code other than 1 is a failure. Code 503 shows a member-limit message,
                    // and others show a generic message that includes the code. The toast is
                    // posted with a short delay, and the screen finishes.
                    if (retCode == 503) {
                        errorMessage = getString(R.string.joinRoom_fail_member_limit);
                    }
                    else {
                        errorMessage = getString(R.string.joinRoom_fail, retCode);
                    }

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getOuterActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }, 100);

                    finish();
                    return false;
                }
            }

            // A missing room turns into a failure with the generic message and code 403. Success
            // records the room in the roster with its subject.
            roomSession = mucManager.getRoom(roomJid);
            if (roomSession == null) {
                errorMessage = getString(R.string.joinRoom_fail, 403);
                Logger.error("can not find valid muc adapter with jid: " + roomJid + " !!");
                return false;
            }

            ChatRoster.upsertRoom(roomJid, roomSubject);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Results that arrive while the service is unavailable are dropped.
            if (isServiceUnavailable()) {
                return;
            }

            // Success loads the history, sets the input from the room's state, and removes the
            // mask and the progress.
            if (success) {
                loadInitialMessages();
                setInputEnabled(roomSession.isInputEnabled());
                setFullMaskVisible(false);
                dismissProgress();

                return;
            }

            setFullMaskVisible(true);
            if (errorMessage != null) {
                Toast.makeText(MucActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
            // Only a join started by a reconnect broadcast leaves the room on failure. Either way
            // the mask and a reconnect dialog are shown.
            if (retryOnFail) {
                leaveRoom();
            }

            dismissProgress();
            showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP_DISCONNECT);
        }

        final MucActivity getOuterActivity() {
            return MucActivity.this;
        }
    }

    /**
     * Builds every page of the sticker pager on a worker thread: expression pages first, then one
     * page for each frame of each sticker group. It holds the lock on pageViews throughout, so
     * showBottomPanel waits for the finished list.
     */
    private class BuildStickerPagesTask extends AsyncTask<Void, Void, ArrayList<View>> {
        Context context;

        public BuildStickerPagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<View> doInBackground(Void... voids) {
            synchronized (pageViews) {
                double scale = ScreenScale.getScale();
                View view = null;

                LayoutInflater inflater = getLayoutInflater();

                // Both counters restart from 0 because they are also the id sequence for the views
                // built below.
                emojiIdCount = 0;
                tuzkiIdCount = 0;

                for (int pageNumber = 0; pageNumber < stickerInfo.pages; pageNumber++) {
                    view = inflater.inflate(R.layout.chat_bottom_expression_layout, null);
                    LinearLayout imagesContainer = (LinearLayout) view.findViewById(R.id.chatExpression_ll_bottomPicLayout);
                    LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    pictureParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
                    pictureParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);

                    final int LINE_COUNT = 3;
                    LinearLayout[] imageLines = new LinearLayout[LINE_COUNT];

                    for (int row = 0; row < LINE_COUNT; row++) {
                        LinearLayout line = new LinearLayout(context);
                        imageLines[row] = line;
                        imagesContainer.addView(line, pictureParams);
                    }

                    int itemCount;
                    // The last page holds count % pageSize expressions, and 0 means a full page.
                    // Example: count 45 and pageSize 20 give pages of 20, 20 and 5.
                    if (pageNumber == stickerInfo.pages - 1) {
                        itemCount = stickerInfo.count % stickerInfo.pageSize;
                    } else {
                        itemCount = stickerInfo.pageSize;
                    }

                    if (itemCount == 0) {
                        itemCount = stickerInfo.pageSize;
                    }

                    for (int i = 0; i < itemCount; i++) {
                        ImageView imageView = new ImageView(context);
                        imageView.setBackgroundResource(R.drawable.chat_selector_btn_sticker);
                        imageView.setImageResource(ExpressionUtils.getExpressionId(stickerInfo.pageSize * pageNumber + i));
                        // Expression ids run on from 100 with no gaps across pages, and the click
                        // dispatch maps them back through getExpressionId.
                        imageView.setId(100 + emojiIdCount);
                        imageView.setClickable(true);
                        imageView.setOnClickListener(clickListener);

                        LinearLayout.LayoutParams separationParams = new LinearLayout.LayoutParams(
                                (int) getResources().getDimension(R.dimen.chat_expression_width),
                                (int) getResources().getDimension(R.dimen.chat_expression_height));

                        separationParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_left);
                        separationParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_right);

                        // seven expressions per line
                        imageLines[i / 7].addView(imageView, separationParams);
                        emojiIdCount++;
                    }

                    ImageView deleteButton = new ImageView(context);
                    deleteButton.setBackgroundResource(R.drawable.chat_selector_btn_sticker_delete);
                    deleteButton.setId(500 + pageNumber);
                    deleteButton.setClickable(true);
                    deleteButton.setOnClickListener(clickListener);

                    LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(
                            (int) getResources().getDimension(R.dimen.chat_delete_width),
                            (int) getResources().getDimension(R.dimen.chat_delete_height));

                    deleteButtonParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_left);
                    deleteButtonParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_right);
                    deleteButtonParams.gravity = Gravity.CENTER_VERTICAL;

                    if (itemCount == stickerInfo.pageSize) {
                        imageLines[LINE_COUNT-1].addView(deleteButton, deleteButtonParams);
                    } else {
                        imageLines[(emojiIdCount % 20) / 7].addView(deleteButton, deleteButtonParams);
                    }

                    ViewScaler.scaleViewHierarchy(view, scale);
                    pageViews.add(view);
                }

                int totalStickers = StickerManager.getStickerCount();
                for (int stickerIndex = 0; stickerIndex < totalStickers; stickerIndex++) {
                    int frames = StickerManager.getRowCount(stickerIndex);

                    for (int frameNumber = 0; frameNumber < frames; frameNumber++) {
                        view = inflater.inflate(R.layout.chat_bottom_expression_layout, null);
                        LinearLayout imagesContainer = (LinearLayout) view.findViewById(R.id.chatExpression_ll_bottomPicLayout);
                        LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        pictureParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_thin) / scale);
                        pictureParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_thin) / scale);

                        final int LINE_COUNT = 2;
                        final int STICKERS_PER_LINE = 4;
                        LinearLayout[] imageLines = new LinearLayout[LINE_COUNT];

                        for (int row = 0; row < LINE_COUNT; row++) {
                            LinearLayout line = new LinearLayout(context);
                            imageLines[row] = line;
                            imagesContainer.addView(line, pictureParams);
                        }

                        int itemCount = STICKERS_PER_LINE * LINE_COUNT;
                        // A sticker frame holds 2 lines of 4. Every frame but the last of a group
                        // is always full; the last frame shows getImageCount % 8
                        // images, and 0 means a full 8. Example: 11 images over 2 frames give 8
                        // and 3. A single-frame group of 5 images gives 5.
                        if (frameNumber == frames - 1) {
                            itemCount = StickerManager.getImageCount(stickerIndex) % itemCount;
                        }
                        if (itemCount == 0) {
                            itemCount = STICKERS_PER_LINE * LINE_COUNT;
                        }

                        for (int i = 0; i < itemCount; i++) {
                            ImageView imageView = new ImageView(context);
                            imageView.setBackgroundResource(R.drawable.chat_selector_btn_sticker);
                            imageView.setImageBitmap(StickerManager.getStickerImage(stickerIndex, frameNumber * STICKERS_PER_LINE * LINE_COUNT + i));
                            // Sticker ids continue after the expressions in one sequence across
                            // all groups. The tag records the group so the click handler can find
                            // it.
                            imageView.setId(100 + tuzkiIdCount + emojiIdCount);
                            imageView.setTag(String.valueOf(stickerIndex));
                            // Only type 1 groups get clickable cells. Type 2 frames are handled as
                            // a whole by StickerTouchListener below.
                            if (StickerManager.getType(stickerIndex) == 1) {
                                imageView.setClickable(true);
                                imageView.setOnClickListener(clickListener);
                            }

                            LinearLayout.LayoutParams separationParams = new LinearLayout.LayoutParams(
                                    (int) getResources().getDimension(R.dimen.chat_tuzki_width),
                                    (int) getResources().getDimension(R.dimen.chat_tuzki_height));

                            separationParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_tuzki_margin_left);
                            separationParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_tuzki_margin_right);

                            imageLines[i / STICKERS_PER_LINE % LINE_COUNT].addView(imageView, separationParams);
                            tuzkiIdCount++;
                        }

                        ViewScaler.scaleViewHierarchy(view, scale);

                        if (StickerManager.getType(stickerIndex) == 2) {
                            view.setOnTouchListener(new StickerTouchListener());
                        }

                        pageViews.add(view);
                    }
                }

                return pageViews;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<View> result) {
            stickerPagerAdapter = new StickerPagerAdapter(result);
            // If the panel is already open when the build finishes, the pager gets the adapter
            // now. Otherwise showBottomPanel sets it when the panel opens.
            if (stickerPager != null) {
                stickerPager.setAdapter(stickerPagerAdapter);
            }
        }
    }

    /**
     * Serves a fixed list of prebuilt page views. Pages are added to and removed from the pager as
     * they are, never recreated.
     */
    private class StickerPagerAdapter extends PagerAdapter {
        private final ArrayList<View> pageViews;

        public StickerPagerAdapter(ArrayList<View> pages) {
            pageViews = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    private class TabClickListener implements View.OnClickListener {
        private final int tabIndex;

        public TabClickListener(int index) {
            tabIndex = index;
        }

        @Override
        public void onClick(View view) {
            // Tab 0 selects page 0, and any other tab i selects page i + 1.
            if(tabIndex != 0) {
                stickerPager.setCurrentItem(tabIndex + 1);
            }
            else {
                stickerPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Both title buttons go through clickListener, which tells them apart by view id.
     */
    private void setupTitleBar() {
        setTitleText(roomSubject);

        setBackClickListener(clickListener);

        setNextIcon(R.drawable.group_chat);
        setNextClickListener(clickListener);
    }

    private void joinRoom(boolean retryOnFail) {
        // Each call creates a new cached thread pool to run the task.
        new JoinRoomTask(retryOnFail).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The click listener exists only while the mask is visible.
     */
    private void setFullMaskVisible(boolean visible) {
        if (visible) {
            fullMaskView.setVisibility(View.VISIBLE);
            fullMaskView.setOnClickListener(clickListener);
        } else {
            fullMaskView.setVisibility(View.GONE);
            fullMaskView.setOnClickListener(null);
        }
    }

    /**
     * Only one member dialog is open at a time. The button layout depends on whether the user is
     * already a friend.
     */
    private void showMemberInfo(final UserInfo user, boolean isFriend) {
        dismissMemberInfo();
        memberInfoDialog = new ChatMemberInfoDialog(this, ChatMemberInfoDialog.Style.NORMAL, ScreenScale.getScale());
        memberInfoDialog.setButtonMode(ChatMemberInfoDialog.ButtonMode.NORMAL);
        memberInfoDialog.setNickname(user.nickname);
        memberInfoDialog.loadAvatar(user.avatarUrl);
        memberInfoDialog.setLevel(user.level);
        memberInfoDialog.setVipLevel(user.vipLevel);

        if (isFriend) {
            memberInfoDialog.setCenterButton(R.string.memberInfoDialog_deleteFriend, R.drawable.chat_memberinfo_delete_btn);
        } else {
            memberInfoDialog.setCenterButton(R.string.memberInfoDialog_addFriend, R.drawable.chat_memberinfo_plus_btn);
        }

        memberInfoDialog.setRightButton(R.string.memberInfoDialog_blackList, R.drawable.chat_memberinfo_black_btn);
        memberInfoDialog.setLeftButton(R.string.memberInfoDialog_chat, R.drawable.chat_memberinfo_chet_btn);

        memberInfoDialog.setCallback(new ChatMemberInfoDialog.MemberInfoCallback() {
            @Override
            public void onLeftClick() {
                // Opens a direct chat with the member and finishes this screen, which leaves the
                // room through onPaused.
                memberInfoDialog.dismiss();

                Intent cmd = new Intent();
                cmd.setClass(MucActivity.this, ChatActivity.class);
                cmd.putExtra("jid", user.jid);
                cmd.putExtra("subject", user.nickname);
                cmd.putExtra("avatar_url", user.avatarUrl);

                startActivity(cmd);
                finish();
            }

            // Deletes or adds the friend depending on isFriend. The results arrive in
            // deleteFriendCallback or addFriendCallback.
            @Override
            public void onCenterClick() {
                memberInfoDialog.dismiss();
                if (isFriend) {
                    DeleteFriendRequest request = new DeleteFriendRequest(deleteFriendCallback);
                    request.setParameter(1, 1, user.sid);
                    request.send();
                } else {
                    AddFriendRequest request = new AddFriendRequest(addFriendCallback);
                    request.setParameter(1, 1, user.sid);
                    request.send();
                }
            }

            // The blacklist goes through the add-friend request with its first parameter set to 2,
            // and the reply is handled by blacklistCallback.
            @Override
            public void onRightClick() {
                memberInfoDialog.dismiss();

                AddFriendRequest request = new AddFriendRequest(blacklistCallback);
                request.setParameter(2, 1, user.sid);
                request.send();
            }

            @Override
            public void onReportClick() {
                memberInfoDialog.dismiss();
                NewCommonDialog.Builder builder = new NewCommonDialog.Builder(getString(R.string.memberInfoDialog_report_msg), R.drawable.common_dialog_text_agree, R.drawable.common_dialog_text_cancel_2);
                NewCommonDialog dialog = builder.build(MucActivity.this, new NewCommonDialog.DialogListener() {
                    @Override
                    public void onButtonClick(NewCommonDialog commonDialog, NewCommonDialog.WitchBtn btnClicked) {
                        // Only the LEFT button files the report, which logs both member ids.
                        switch (btnClicked) {
                            case LEFT:
                                Logger.report("ChatMessageReport",
                                        "MemberID:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " otherID: " + user.memberId);
                                break;
                            default:
                                break;
                        }
                    }
                });

                dialog.show();

            }

            @Override
            public void onCloseClick() {
                memberInfoDialog.dismiss();
            }
        });

        memberInfoDialog.show();
    }

    private void dismissMemberInfo() {
        if (memberInfoDialog != null) {
            memberInfoDialog.dismiss();
            memberInfoDialog = null;
        }
    }

    /**
     * Hit-tests a point in frame coordinates against the eight square cells, each the scaled
     * sticker width on a side. It returns the first cell containing the point, or -1.
     */
    private int findStickerIndex(View v, float x, float y) {
        int index = -1;

        float size = (float) (getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale());
        for (int i = 0; i < 8; i++) {
            if (x >= stickerPositions[0][i] && x <= stickerPositions[0][i] + size
                    && y >= stickerPositions[1][i] && y <= stickerPositions[1][i] + size) {
                // A page of fewer than 8 stickers has no view for its empty cells.
                index = v.findViewById(100 + i + emojiIdCount + (stickerPager.getCurrentItem() - stickerInfo.pages) * 8) != null ? i : -1;
                break;
            }
        }

        return index;
    }

    /**
     * Places an animated preview above the sticker under the point, or clears the preview when
     * there is none. The tag holds the previewed cell, so moves within one cell do not restart the
     * animation.
     */
    private void showStickerPreview(View v, float x, float y) {
        int index = findStickerIndex(v, x, y);

        if (index != -1) {
            float x1, y1;
            float size = (float) (getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale());
            float previewSize = (float) (getResources().getDimension(R.dimen.chat_sticker_preload_view_width) * ScreenScale.getScale());

            if (stickerPreviewImage.getTag() == null || Integer.parseInt(stickerPreviewImage.getTag().toString()) != index) {
                // First-column previews sit at the left margin and last-column previews end at the
                // panel's right margin, so they stay on screen. Middle cells centre the preview
                // over the cell. Example: a cell at x 200, 80 px wide, with a 160 px preview gives
                // 200 + 40 - 80 = 160.
                if (index % 4 == 0) {
                    x1 = (float)(getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_left) * ScreenScale.getScale());
                } else if (index % 4 == 3) {
                    x1 = (float)(bottomPanel.getWidth() - getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_right) * ScreenScale.getScale() - previewSize);
                } else {
                    x1 = stickerPositions[0][index] + size / 2.0f - previewSize / 2.0f;
                }
                // The preview's bottom sits the margin above the cell's top, in screen space, by
                // adding the panel's Y position.
                y1 = (float)(stickerPositions[1][index] + bottomPanel.getY() - getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_bottom) * ScreenScale.getScale() - previewSize);

                stickerPreviewLayout.setVisibility(View.VISIBLE);
                stickerPreviewLayout.setX(x1);
                stickerPreviewLayout.setY(y1);

                stickerPreviewImage.setTag(index);
                int frame = stickerPager.getCurrentItem() - stickerInfo.pages;
                AnimationDrawable animation = StickerManager.getAnimation(StickerManager.getGroupStart(frame), StickerManager.getImageIndex(frame, index));
                stickerPreviewImage.setImageDrawable(animation);
                animation.start();

                ((ImageView)v.findViewById(100 + index
                        + emojiIdCount + (stickerPager.getCurrentItem() - stickerInfo.pages) * 8)).setPressed(true);
            }
        } else {
            clearStickerPreview(v);
        }
    }

    /**
     * Hides the preview and clears the pressed state of all eight cells of the current frame,
     * skipping cells that a short frame lacks.
     */
    private void clearStickerPreview(View v) {
        stickerPreviewLayout.setVisibility(View.GONE);
        stickerPreviewImage.setImageDrawable(null);
        stickerPreviewImage.setTag(null);
        for (int i = 0; i < 8; i++) {
            View cell = v.findViewById(100 + i + emojiIdCount + (stickerPager.getCurrentItem() - stickerInfo.pages) * 8);
            if (cell != null) {
                cell.setPressed(false);
            }
        }
    }

    /**
     * Removing all children means the next showBottomPanel rebuilds the panel from scratch.
     * panelType goes back to -1.
     */
    private void hideBottomPanel() {
        if (stickerPager != null) {
            stickerPager.removeAllViews();
        }

        bottomPanel.removeAllViews();
        bottomPanel.setVisibility(View.GONE);
        panelType = -1;
    }

    /**
     * Rebuilds the panel for the current panelType and scales it as a whole at the end.
     */
    private void showBottomPanel() {
        View view;

        double scale  = ScreenScale.getScale();

        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanel.removeAllViews();

        switch(panelType) {
            case -1:
                view = View.inflate(this, R.layout.chat_bottom_option_layout, null);

                RelativeLayout.LayoutParams optionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)getResources().getDimension(R.dimen.chat_bottom_panel_height));

                stickerButton = (CustomButton) view.findViewById(R.id.chat_ib_sticker);
                stickerButton.setOnClickListener(clickListener);

                photoButton = (CustomButton) view.findViewById(R.id.chat_ib_photo);
                photoButton.setOnClickListener(clickListener);

                transferLayout = (LinearLayout) view.findViewById(R.id.chat_ib_transferLayout);
                transferLayout.setVisibility(View.GONE);

                bottomPanel.addView(view, optionLayoutParams);
                break;
            // A new pager is created on each show. If the background build has not finished, the
            // adapter is still null, and BuildStickerPagesTask sets it on this pager when it
            // finishes.
            case 0:
                view = View.inflate(this, R.layout.chat_bottom_expression_page_layout, null);

                RelativeLayout pagerGroup = new RelativeLayout(this);
                RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.chat_bottom_panel_height_expression));
                bottomPanel.addView(pagerGroup, pagerParams);

                stickerPager = new ScrollControlViewPager(this);

                RelativeLayout.LayoutParams pagerContainerParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.chat_bottom_panel_height_expression));

                synchronized (pageViews) {
                    stickerPager.setAdapter(stickerPagerAdapter);
                }

                stickerPager.setOnPageChangeListener(stickerPageListener);

                pagerGroup.addView(stickerPager, pagerContainerParams);

                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                pagerGroup.addView(view, contentParams);

                LinearLayout pageBar = (LinearLayout) view.findViewById(R.id.chatExpression_stickerPageBox);
                LinearLayout pageBarBox = (LinearLayout) view.findViewById(R.id.chatExpression_ll_tabBox);
                LinearLayout.LayoutParams pageIconParams = new LinearLayout.LayoutParams(
                        (int)(getResources().getDimension(R.dimen.common_margin_tiny) / scale),
                        (int)(getResources().getDimension(R.dimen.common_margin_tiny) / scale));
                pageIconParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
                pageIconParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
                pageIconParams.leftMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
                pageIconParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);

                // New indicator views go into the shared array on each show, with the first one
                // highlighted.
                for (int i = 0; i < stickerPageCount; i++) {
                    pageIndicators[i] = new ImageView(this);
                    pageIndicators[i].setImageResource(R.drawable.chat_sticker_page_0001);
                    pageBar.addView(pageIndicators[i], pageIconParams);
                }

                pageIndicators[0].setVisibility(View.VISIBLE);
                pageIndicators[0].setImageResource(R.drawable.chat_sticker_page_0002);

                RelativeLayout.LayoutParams pagePageLayoutParams = new RelativeLayout.LayoutParams(
                        (int)getResources().getDimension(R.dimen.chat_sticker_btn_width),
                        (int)getResources().getDimension(R.dimen.chat_sticker_btn_height));

                RelativeLayout.LayoutParams tabPageLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                tabPageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // Tab 0 shows the expression icon and tab i shows group i - 1's icon. Each icon is
                // scaled by the inverse factor before the whole panel is scaled at the end.
                for (int i = 0; i < stickerTabCount; i++) {
                    stickerTabs[i] = new RelativeLayout(this);
                    stickerTabs[i].setClickable(true);
                    stickerTabs[i].setFocusable(true);
                    stickerTabs[i].setBackgroundResource(R.drawable.sticker_page_box_0001);

                    pageBarBox.addView(stickerTabs[i], pagePageLayoutParams);
                    stickerTabs[i].setOnClickListener(new TabClickListener(i));

                    ImageView imageView = new ImageView(this);
                    if (i == 0) {
                        imageView.setImageResource(ExpressionUtils.getIconResId());
                    } else {
                        imageView.setImageBitmap(StickerManager.getIcon(i - 1));
                    }
                    stickerTabs[i].addView(imageView, tabPageLayoutParams);
                    ViewScaler.scaleViewHierarchy(imageView, (1.0 / ScreenScale.getScale()));
                }

                RelativeLayout.LayoutParams animationParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                animationParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                animationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                animationParams.bottomMargin = (int) (getResources().getDimension(R.dimen.chat_hint_margin) / scale);
                animationParams.rightMargin = (int) (getResources().getDimension(R.dimen.chat_hint_margin) / scale);

                // Groups of type 2 get an extra marker in the bottom-right corner of their tab.
                for(int i = 1; i < stickerTabCount; i++) {
                    if(StickerManager.getType(i - 1) == 2) {
                        ImageView imageView = new ImageView(this);
                        imageView.setImageResource(R.drawable.sticker_icon_ani);
                        stickerTabs[i].addView(imageView, animationParams);
                    }
                }

                stickerTabs[0].setBackgroundResource(R.drawable.sticker_page_box_0002);
                stickerScrollView = (HorizontalScrollView) view.findViewById(R.id.chatExpression_sv_scroll);
                break;
            default:
                break;
        }

        ViewScaler.scaleViewHierarchy(bottomPanel, scale);
    }

    /**
     * All tabs are reset to the plain background before one is highlighted.
     */
    private void scrollStickerTab(int index) {
        for (RelativeLayout tab : stickerTabs) {
            tab.setBackgroundResource(R.drawable.sticker_page_box_0001);
        }

        // Expression pages highlight the first tab and scroll the tab bar to the start; a sticker
        // page highlights the tab of its group (tab group + 1).
        if (index >= stickerInfo.pages) {
            int tab = StickerManager.getGroupStart(index - stickerInfo.pages) + 1;
            stickerTabs[tab].setBackgroundResource(R.drawable.sticker_page_box_0002);

            // The tab's left edge is its index times the scaled tab width. If that edge is within
            // one panel width past the current scroll and to the right of it, the scroll stays. If
            // it lies to the left, the bar scrolls to the edge, and if it lies further right, the
            // bar also scrolls to it. Example with 100 px tabs and a 720 px panel at scroll 0: tab
            // 3 stays and tab 9 scrolls to 900. At scroll 400, tab 3 scrolls to 300.
            int newPosition  = (int)(getResources().getDimension(R.dimen.chat_sticker_btn_width) * ScreenScale.getScale() * tab);

            Logger.info("PageScroll: " + stickerScrollView.getScrollX() + " , " + newPosition);

            if ((newPosition - stickerScrollView.getScrollX()) <= bottomPanel.getWidth()) {
                if ((newPosition - stickerScrollView.getScrollX()) > 0) {
                    newPosition = stickerScrollView.getScrollX();
                } else {
                    newPosition = Math.abs(newPosition);
                }
            }
            stickerScrollView.scrollTo(newPosition, 0);
        } else {
            stickerTabs[0].setBackgroundResource(R.drawable.sticker_page_box_0002);
            stickerScrollView.scrollTo(0, 0);
        }
    }

    private void checkRecordPermission() {
        // Runtime permissions exist only from API 23 on. Older platforms switch to voice mode at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndPermission.with(this)
                    .runtime()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .rationale(new Rationale<List<String>>() {
                        @Override
                        public void showRationale(Context context, List<String> denied, RequestExecutor rationale) {
                            permissionRequest = rationale;
                            showDialog(getString(R.string.permission_dialog_audio), null, DialogType.SHOW_RATIONALE);
                        }
                    })
                    .onGranted(recordPermissionGranted)
                    .onDenied(recordPermissionDenied)
                    .start();
        } else {
            voiceRecordButton.setVisibility(View.VISIBLE);
            voiceRecordText.setVisibility(View.VISIBLE);
            voiceButton.setBackgroundResource(R.drawable.chat_input_btn_keyboard);
            inputEdit.setVisibility(View.GONE);
        }
    }

    /**
     * The input is cleared in every case, even when the message was blocked or blank.
     */
    private void sendInputText() {
        String inputText = inputEdit.getText().toString();
        if (hasInputText) {
            if(ModelHelper.getBoolean(GlobalModel.MemberFields.phoneChecked)) {
                sendTextMessage(inputText);
            }else{
                showDialog(getString(R.string.checkPhone_title),getString(R.string.checkPhone_message),DialogType.IM_CHECK_PHONE);
            }
        } else {
            showDialog(getString(R.string.chatRoom_blank_error), null, DialogType.ALERT);
        }
        inputEdit.setText(null);
    }

    private void sendTextMessage(String message) {
        sendMessage(message, ChatType.MY_SPEAK, ChatStyle.TEXT);
    }

    /**
     * Nothing is sent for an empty message or without a session. The sent message comes back
     * through MessageListener, which adds it and scrolls for the user's own messages; the scroll
     * here uses the list size as it was before the send.
     */
    private void sendMessage(String message, ChatType chatType, ChatStyle chatStyle) {

        if(ModelHelper.getBoolean(GlobalModel.MemberFields.phoneChecked)) {
            if (message.length() > 0 && roomSession != null) {
                ChatMessage chatMessage = new ChatMessage(ModelHelper.getSelfJid(), roomJid, message, chatType, chatStyle);
                try {
                    roomSession.sendGroupMessage(chatMessage);
                    chatListView.setSelection(messages.size() - 1);
                } catch (Exception e) {
                    Logger.error(String.valueOf(e));
                }
            }
        }else{
            showDialog(getString(R.string.checkPhone_title),getString(R.string.checkPhone_message),DialogType.IM_CHECK_PHONE);
        }
    }

    /**
     * At more than 999 entries the oldest one is removed. Example: adding the 1000th message drops
     * index 0, which is at first the welcome line.
     */
    private void addMessage(ChatMessage message) {
        messages.add(message);

        if (messages.size() > 999) {
            messages.remove(0);
        }

        messageAdapter.notifyDataSetChanged();
    }

    private void openAppraisalQa() {
        if (ClickGuard.isFastClick()) {
            return;
        }
        // The address comes from the config source under its key, with a built-in fallback.
        String url = ConfigSource.getString("static_url_qa_exponent",
                "https://static.chat.example/mobile/Views/Explanation/GP/Exponent.html");

        Intent cmd = new Intent(MucActivity.this, WebViewActivity.class);
        cmd.putExtra("title",getString(R.string.chat_appraisal_qa_title));
        cmd.putExtra("url", url);

        startActivity(cmd);
    }

    /**
     * On means normal mode with the speaker on, and off means in-call mode with the speaker off.
     */
    private void setSpeakerphone(boolean on) {
        if (on) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Rebuilds the list after a join. The two system entries come first, then the listeners are
     * registered and the history is appended, and the history is marked read to get the first
     * unread position.
     */
    private void loadInitialMessages() {
        messages.clear();

        ChatMessage whereAreYou = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.chatRoom_welcome_message), ChatType.SYSTEM, ChatStyle.TEXT);
        messages.add(whereAreYou);

        ChatMessage fraudMessage = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.realTime_fraud_message),
                ChatType.SYSTEM, ChatStyle.FRAUD_QUESTIONS_ANSWERS);
        messages.add(fraudMessage);

        if (roomSession != null) {
            roomSession.addMessageCallback(messageListener);
            roomSession.addListener(roomListener);

            List<ChatMessage> allMessages = roomSession.getMessages();
            messages.addAll(allMessages);

            scrollPosition = roomSession.markRead(true);
        }

        messageAdapter.notifyDataSetChanged();
        // Positions from 3 up to two below the end scroll two rows earlier so context above shows,
        // and other positions scroll as they are. Example with 20 entries: 10 scrolls to 8, 1
        // stays 1, and 19 stays 19.
        if (scrollPosition > 2 && scrollPosition < messages.size() -1) {
            chatListView.setSelection(scrollPosition - 2);
        } else {
            chatListView.setSelection(scrollPosition);
        }

        // Cached users are invited unless they are on the invite block list. Blocked users get a
        // toast with their nickname, and unknown jids are only logged.
        if (inviteList != null) {
            List<String> list = Arrays.asList(inviteList);
            String jids = "";
            final List<String> invited = new ArrayList<>();
            for (String jid : list) {
                UserInfo user =UserInfoCache.getUser(jid);
                if (user != null) {
                    if (InviteBlockList.isInviteBlocked(jid)) {
                        Toast.makeText(this, user.nickname + "拒絕了你的邀請", Toast.LENGTH_SHORT).show();
                    } else {
                        // Nicknames are joined with the "、" separator into one system message.
                        // Each invited entry is the jid, a slash and the nickname.
                        if (jids.length() > 0) {
                            jids = jids + "、";
                        }

                        jids = jids + user.nickname;
                        invited.add(jid + "/" + user.nickname);
                    }
                } else {
                    Logger.warn("user info jid: " + jid + " not existed.");
                }
            }

            if (jids.length() > 0) {
                final String inviteMessage = getResources().getString(R.string.chatRoom_invite_message,
                        ModelHelper.getString(GlobalModel.MemberFields.NICKNAME), jids);
                sendMessage(inviteMessage, ChatType.SYSTEM, ChatStyle.TEXT);

                // The invitations go out 300 ms after the system message is sent.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        roomSession.inviteMembers(invited, inviteMessage);
                    }
                }, 300);
            }
            inviteList = null;
        }
    }

    /**
     * Marks the room unread, drops its listeners, closes it and forgets the session.
     */
    private void leaveRoom() {
        if (roomSession != null) {
            roomSession.markRead(false);
            roomSession.unregisterListeners();
            roomSession.close();
        }

        roomSession = null;
    }

    private void showDialog(String message, String innerMessage, DialogType type) {
        // Nothing is shown while finishing or while another dialog is open. In that case
        // dialogType keeps the earlier type too.
        if (isFinishing()) {
            return;
        }

        if (isDialogShowing()) {
            return;
        }
        CommonDialog dialog = null;
        dialogType = type;

        switch(type) {
            case ALERT:
                dialog = showCommonDialog(MucActivity.this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                break;

            case XMPP_DISCONNECT:
                dialog = showCommonDialog(MucActivity.this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_reconnect, R.drawable.common_btn_yell);
                break;

            case SHOW_RATIONALE:
                dialog = showCommonDialog(MucActivity.this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
                break;

            case ALWAYS_DENIED:
                dialog = showCommonDialog(MucActivity.this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
                break;
            case IM_CHECK_PHONE:
                dialog = showCommonDialog(MucActivity.this, CommonDialog.Style.NORMAL);
                dialog.setTitleHtml(message);
                dialog.setMessage(innerMessage);
                dialog.setMessageTextSize(16);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_gocheck, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);
                break;
        }

        dialog.setListener(dialogCallback);
        dialog.show();
    }

    /**
     * The title bar's next button follows the input state, so group info is reachable only while
     * input is enabled.
     */
    private void setInputEnabled(boolean enabled) {
        setNextEnabled(enabled);
        inputEdit.setEnabled(enabled);

        if (enabled) {
            inputMaskView.setVisibility(View.GONE);
        } else {
            inputMaskView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAfterCreate() {
        // An index outside chatTextSizes falls back to 0, is stored back and is reported. Example:
        // index 2 gives message size 2 and system size 1, while index 0 uses size 0 for both.
        int textSizeType = ModelHelper.getInt(GlobalModel.GameFields.chatTextSize);
        try {
            messageTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[textSizeType]);
        } catch (ArrayIndexOutOfBoundsException e) {
            messageTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[0]);
            ModelHelper.setInt(GlobalModel.GameFields.chatTextSize, 0);
            Diagnostics.recordThrowable(e);

            textSizeType = 0;
        }

        if (textSizeType > 0) {
            voiceTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[textSizeType - 1]);
        } else {
            voiceTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[textSizeType]);
        }

        roomJid = getIntent().getStringExtra("room_jid");
        roomSubject = getIntent().getStringExtra("subject");
        roomPassword = getIntent().getStringExtra("password");
        userPassword = getIntent().getStringExtra("user_password");

        inviteList = getIntent().getStringArrayExtra("invite_list");
        // The adapter must exist before initViews attaches it to the list, and initViews must run
        // before VoiceRecorder, which takes voiceRecordLayout.
        messageAdapter = new MessageAdapter(this);

        setupTitleBar();
        initViews();

        voiceRecorder = new VoiceRecorder(this, voiceRecordLayout, ScreenScale.getScale(), 1);
        voiceRecorder.setListener(recordCallback);

        soundEffect = new SoundEffectPlayer(this);
        soundEffect.load("activity/effect/sendmsg.ogg");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    protected void onCleanup() {
        if (soundEffect != null) {
            soundEffect.release();
            soundEffect = null;
        }

        dismissMemberInfo();
    }

    @Override
    protected void onResumed() {
        showToastNow("group_chat_page");
        // A new player on each resume pairs with the release in onPaused.
        mediaPlayer = new MediaPlayer();

        // A stored background path is loaded as a drawable. Without one the layout gets the
        // default colour.
        String backgroundImage = ModelHelper.getString(GlobalModel.GameFields.chatBackground);
        if (backgroundImage != null && backgroundImage.length() > 0) {
            ClickGuard.applyBackground(contentLayout, Drawable.createFromPath(backgroundImage));
        } else {
            ClickGuard.applyBackground(contentLayout, null);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.cC));
        }

        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // The flag stops a second registration when onResumed runs again without a pause in
        // between.
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.BroadcastActions.xmppConnectionChangedAction);
            filter.addAction(AppConstants.BroadcastActions.xmppConnectionRetryFailAction);

            registerReceiver(xmppReceiver, filter);
            isReceiverRegistered = true;
        }

        // Connected: the input stays disabled until the join result sets it. Disconnected: the
        // mask and a reconnect dialog are shown instead.
        if (XmppManager.getInstance().isConnected()) {
            showProgress(getString(R.string.progress_message_connecting));
            setInputEnabled(false);
            joinRoom(false);
        } else {
            setFullMaskVisible(true);
            showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP_DISCONNECT);
        }

        isListScrolling = false;
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPaused() {
        // Clearing the flag makes a group info task that finishes after the pause only dismiss its
        // progress.
        isPlayLoading = false;
        uiHandler.removeCallbacks(loadTimeoutTask);

        // Playback is stopped before the player is released, because stopVoicePlayback calls reset
        // on it.
        stopVoicePlayback(true);
        stopVoiceRecording();

        setSpeakerphone(true);
        sensorManager.unregisterListener(proximityListener);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (isReceiverRegistered) {
            isReceiverRegistered = false;

            unregisterReceiver(xmppReceiver);
        }

        // The session is marked unread and closed here, and onResumed joins again.
        if (roomSession != null) {
            roomSession.markRead(false);
            roomSession.unregisterListeners();
            roomSession.close();
        }

        // Rows drawn while paused get static sticker bitmaps instead of running animations.
        isListScrolling = true;
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the player and restores the playing row's icon if that row is on screen. With false,
     * playingPosition is kept so the tap handler can tell a stop from a switch.
     */
    private void stopVoicePlayback(boolean isResetPosition) {
        if (playingPosition >= 0) {
            mediaPlayer.reset();

            // The row's child index is its position minus the first visible position. Example:
            // first visible 10 and playing 12 give child 2.
            if (playingPosition >= chatListView.getFirstVisiblePosition() && playingPosition <= chatListView.getLastVisiblePosition()) {
                ImageView voiceIcon = (ImageView) chatListView.getChildAt(playingPosition - chatListView.getFirstVisiblePosition()).findViewById(R.id.chatListItem_iv_voiceImage);
                voiceIcon.setImageResource(R.drawable.chat_icon_voice_normal);
            }

            if (isResetPosition) {
                playingPosition = -1;
                setSpeakerphone(true);
            }
        }
    }

    /**
     * Does nothing unless recording. The pending start is removed first, so a short press never
     * starts the recorder.
     */
    private void stopVoiceRecording() {
        if (!isRecording) {
            return;
        }

        isRecording = false;

        uiHandler.removeCallbacks(stopRecordTask);

        voiceRecorder.stopRecording();

        // The record button is disabled only when the recorder had actually started.
        if (isVoiceHolding) {
            isVoiceHolding = false;
            voiceRecordButton.setEnabled(false);
        }

        voiceRecordButton.setBackgroundResource(R.drawable.chat_input_btn_voice);
        voiceRecordText.setText(R.string.chatRoom_voice_start);
        voiceRecordText.setTextColor(getResources().getColor(R.color.c71_gray_07));

        isSlideHintShown = false;

        // The voice toggle and the option button, locked during the press, are released again.
        voiceButton.setClickable(true);
        optionButton.setClickable(true);
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    private void initViews() {
        contentLayout = (ResizeLayout) findViewById(R.id.chat_rl_content);
        contentLayout.setOnResizeListener(resizeListener);
        contentLayout.setOnTouchListener(touchListener);

        fullMaskView = (TextView) findViewById(R.id.chat_tv_fullMask);

        chatListView = (ListView) findViewById(R.id.chat_lv_chatView);
        chatListView.setAdapter(messageAdapter);
        chatListView.setOnItemLongClickListener(itemLongClickListener);
        chatListView.setOnScrollListener(scrollListener);
        chatListView.setOnTouchListener(touchListener);

        voiceButton = (CustomButton) findViewById(R.id.chat_btn_voice);
        voiceButton.setOnClickListener(clickListener);
        voiceButton.setOnTouchListener(touchListener);

        optionButton = (CustomButton) findViewById(R.id.chat_btn_option);
        optionButton.setOnClickListener(clickListener);

        sendButton = (CustomButton) findViewById(R.id.chat_btn_send);
        sendButton.setOnClickListener(clickListener);

        inputEdit = (EditText) findViewById(R.id.chat_et_input);
        inputEdit.addTextChangedListener(inputWatcher);
        // The input is one item high at least and three items high at most, and longer text
        // scrolls inside it.
        inputEdit.setMinHeight((int) (getResources().getDimension(R.dimen.chat_input_item_height) * ScreenScale.getScale()));
        inputEdit.setMaxHeight((int) (getResources().getDimension(R.dimen.chat_input_item_height) * ScreenScale.getScale() * 3));
        inputEdit.setOnTouchListener(touchListener);

        bottomPanel = (RelativeLayout) findViewById(R.id.chat_rl_bottomPanel);
        bottomPanel.setVisibility(View.GONE);

        voiceRecordLayout = (RelativeLayout) findViewById(R.id.chat_rl_voice_recording);
        voiceRecordButton = (ImageView) findViewById(R.id.chat_btn_voiceRecord);
        voiceRecordButton.setOnTouchListener(touchListener);

        voiceRecordText = (TextView) findViewById(R.id.chat_tv_voiceRecord);
        inputMaskView = (TextView) findViewById(R.id.chat_tv_inputBoxMask);

        stickerPreviewLayout = (RelativeLayout) findViewById(R.id.chat_rl_sticker_preload_view);
        stickerPreviewImage = (ImageView) findViewById(R.id.chat_iv_sticker_preload_image);

        // The page and tab counts here size the indicator and tab arrays that showBottomPanel
        // fills.
        stickerInfo = ExpressionUtils.getPageInfo();
        stickerPageCount = Math.max(stickerInfo.pages, StickerManager.getMaxFrameCount());
        stickerTabCount = StickerManager.getStickerCount() + 1;

        pageIndicators = new ImageView[stickerPageCount];
        stickerTabs = new RelativeLayout[stickerTabCount];

        for (int count = 0; count < 8; count++) {
            // Column 0 centres four cells and three double-margin gaps on the screen width. Each
            // further column adds one cell and two margins. Example with width 1080, cells 100,
            // margins 10 and scale 1: the columns are at 310, 430, 550 and 670.
            if (count % 4 != 0) {
                stickerPositions[0][count] = (float)(stickerPositions[0][count - 1] + (getResources().getDimension(R.dimen.chat_tuzki_width) + getResources().getDimension(R.dimen.chat_tuzki_margin_left) * 2) * ScreenScale.getScale());
            } else {
                stickerPositions[0][count] = (float)((getResources().getDisplayMetrics().widthPixels - (getResources().getDimension(R.dimen.chat_tuzki_width) * 4 + (getResources().getDimension(R.dimen.chat_tuzki_margin_left) * 2 * 3)) * ScreenScale.getScale()) / 2.0f);
            }

            // Row 0 is two thin margins from the top, and row 1 adds one cell height and two thin
            // margins to it.
            if (count / 4 == 0) {
                stickerPositions[1][count] = (float)(getResources().getDimension(R.dimen.common_margin_thin) * 2 * ScreenScale.getScale());
            } else {
                stickerPositions[1][count] = (float)(stickerPositions[1][0] + (getResources().getDimension(R.dimen.chat_tuzki_height) + getResources().getDimension(R.dimen.common_margin_thin) * 2) * ScreenScale.getScale());
            }
        }

        // The sticker pages are built in the background straight away, so they are usually ready
        // before the panel is first opened.
        BuildStickerPagesTask buildStickerTask = new BuildStickerPagesTask(this);
        buildStickerTask.execute();

        // The input stays disabled until a successful join.
        setInputEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isServiceUnavailable()) {
            return;
        }

        // Request 0 is the picture chooser. Choice 1 or 2 opens the capture screen with the same
        // number as its type, and its result comes back under request 1.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                int choice = data.getIntExtra("onButtonClick", 0);
                if (choice == 1 || choice == 2) {
                    int id = (choice == 1) ? 1 : 2;
                    Intent cmd = new Intent(MucActivity.this, CaptureActivity.class);
                    cmd.putExtra("type", id);
                    cmd.putExtra("isCrop", false);
                    cmd.putExtra("width", (int) getResources().getDimension(R.dimen.video_view_height));
                    cmd.putExtra("height", (int) getResources().getDimension(R.dimen.video_view_width));
                    startActivityForResult(cmd, 1);
                }
            }
        } else if (requestCode == 1) {
            // A returned file is sent to the room as a picture with its thumbnail and a duration
            // of -1.
            if (resultCode == RESULT_OK) {
                String absolutePath = data.getStringExtra("file_path");
                String thumbnailPath = data.getStringExtra("small_file_path");

                if (absolutePath != null && absolutePath.length() > 0) {
                    if (roomSession != null) {
                        Logger.info("Upload");
                        roomSession.sendMediaMessage(absolutePath, thumbnailPath, ChatStyle.PICTURE.toString(), -1L);
                    }
                }
            }
        } else if (requestCode == 2) {
            // Request 2 is the return from the permission settings. With the microphone granted,
            // voice mode opens; otherwise the dialog is shown again.
            if (AndPermission.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                voiceRecordButton.setVisibility(View.VISIBLE);
                voiceRecordText.setVisibility(View.VISIBLE);
                voiceButton.setBackgroundResource(R.drawable.chat_input_btn_keyboard);
                inputEdit.setVisibility(View.GONE);
            } else {
                showDialog(getString(R.string.permission_dialog_audio), null, DialogType.ALWAYS_DENIED);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the bottom panel is open, back closes the panel instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && bottomPanel.getVisibility() == View.VISIBLE) {
            hideBottomPanel();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
