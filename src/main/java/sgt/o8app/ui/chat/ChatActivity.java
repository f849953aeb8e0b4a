/*
 * Runs a one-to-one chat screen. It opens or creates the ChatSession for the jid passed in the
 * launching intent, copies that session's history into the messages list, and draws each entry
 * through ChatMessageAdapter according to its ChatType and ChatStyle. Text, expressions and
 * stickers leave through sendMessage, while voice clips and photos leave through
 * ChatSession.sendMediaMessage; session callbacks write into messages and post their list
 * refreshes to uiHandler. onResumed builds the MediaPlayer, registers the proximity sensor and the
 * XMPP status receiver, and loads the session; onPaused releases or unregisters each of them
 * again. The bottom panel shows either an option row or a sticker pager whose pages
 * LoadStickersTask builds in the background, and clickListener dispatches on generated view ids:
 * 100 onward for expressions then stickers, and 500 onward for delete keys.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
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
import app.chat.AppraisalDetailDialog;
import app.debug.Diagnostics;
import history.ChatHistoryManager;
import graphics.BitmapUtil;
import app.message.CsAdHelper;
import app.message.GiftHelper;
import media.MediaBodyParser;
import media.UploadBodyParser;
import app.message.ReserveHelper;
import app.message.TransferHelper;
import protocol.SingleMemberModel;
import session.ChatSession;
import session.ChatSessionManager;
import muc.MessageCallback;
import muc.MucRoomListener;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import sgt.o8app.main.StickerManager;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.message.ChatMessage.ChatStyle;
import sgt.o8app.message.ChatMessage.ChatType;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.bank.TransferLobbyFragment;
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
import sgt.o8app.ui.settings.LaugbeActivity;
import sgt.o8app.xmpp.XmppManager;
import sgt.o8app.xmpp.chat.Contact;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteFriendRequest;
import sgt.utils.website.request.SearchSingleMemberDetailRequest;

/**
 * The fields below are shared by the listeners, the adapter and the lifecycle hooks.
 * LoadStickersTask fills stickerPageViews and the expression and sticker counters on a worker
 * thread. Lifecycle work goes through the BaseActivity hooks onAfterCreate, onResumed, onPaused
 * and onCleanup, not through the platform lifecycle methods directly.
 */
public class ChatActivity extends BaseActivity {
	// UI References
	private TextView fullMaskView = null;
	/**
	 * Root layout. Its size changes are read as the soft keyboard opening or closing. On each
	 * resume its background is replaced by the chosen chat background or by a plain colour.
	 */
	private ResizeLayout contentLayout = null;
	private LinearLayout appraisalLayout = null;
	private TextView appraisalText = null;
	private CustomButton queryAppraisalButton = null;
	private TextView appraisalHintText = null;
	private CustomButton voiceButton = null;
	private CustomButton optionButton = null;
	private CustomButton sendButton = null;
	private EditText inputEdit = null;
	private ListView chatListView = null;

	private RelativeLayout bottomPanel = null;
	/**
	 * One dot per sticker pager page. The array size is stickerPageCount, the larger of the
	 * expression page count and StickerManager.getMaxFrameCount(), so the same dots serve both
	 * expression pages and the pages of any sticker group.
	 */
	private ImageView[] pageIndicators = null;
	/**
	 * One tab per sticker group, plus tab 0 for the expressions, so the length is
	 * StickerManager.getStickerCount() + 1.
	 */
	private RelativeLayout[] stickerTabs = null;
	private ScrollControlViewPager stickerViewPager = null;
	private CustomButton stickerButton = null;
	private CustomButton photoButton = null;
	private LinearLayout photoLayout = null;
	private CustomButton transferButton = null;
	private LinearLayout transferLayout = null;
	private RelativeLayout voiceRecordingLayout = null;
	private ImageView voiceRecordImage = null;
	private TextView voiceRecordText = null;

	private ChatMemberInfoDialog memberInfoDialog = null;
	private RelativeLayout stickerPreloadLayout = null;
	private ImageView stickerPreloadImage = null;
	private HorizontalScrollView stickerScrollView = null;
	private RelativeLayout inputBoxLayout = null;
	private RelativeLayout chatControlLayout = null;

	// UI business object
	private MediaPlayer voicePlayer = null;
	private VoiceRecorder voiceRecorder = null;
	/**
	 * isRecording becomes true as soon as the record button is pressed. isRecordingStarted becomes
	 * true only when voiceRecordTimeoutTask actually starts the recorder 100 ms later, so a quick
	 * tap ends without a recording ever starting.
	 */
	private boolean isRecording = false;
	private boolean isRecordingStarted = false;
	/**
	 * Tracks whether the recorder has been told that a cancel is pending after an upward slide.
	 * stopVoiceRecording and onRecordFinished reset it.
	 */
	private boolean isRecordingCancelPending = false;
	/**
	 * Adapter position of the voice row that is playing now, or -1 when none is. getView animates
	 * the row at this position, and the proximity listener reroutes audio only while the value is
	 * 0 or more.
	 */
	private int playingVoicePosition = -1;
	/**
	 * Latest proximity reading reduced to near or not near. A voice row that starts playing routes
	 * its audio by this value through setSpeakerphoneOn.
	 */
	private boolean isSensorNear = false;

	// Contact information
	private String subject = null;
	/**
	 * Bare address of the peer, read from the "jid" extra. It equals the self jid in self chat and
	 * the customer service jid in the customer service chat.
	 */
	private String jid = null;
	private String avatarUrl = null;

	// Business object
	private MessageHandler uiHandler = new MessageHandler(Looper.getMainLooper());
	private ChatSession chatSession = null;
	/**
	 * loadChatMessages attaches both callbacks to the session. releaseChatSession and onPaused
	 * detach them through unregisterListeners.
	 */
	private final MessageCallback chatMessageCallback = new ChatMessageCallback();
	private final MucRoomListener chatSessionCallback = new ChatSessionCallback();

	/**
	 * Backing list for ChatMessageAdapter. appendMessage caps it at 999 entries by dropping the
	 * oldest one.
	 */
	private final List<ChatMessage> messages = new ArrayList<>();
	private ChatMessageAdapter messageAdapter = null;
	/**
	 * Row index returned by markRead(true) in loadChatMessages. It decides where the list is
	 * positioned after loading.
	 */
	private int messageSelection = -1;
	private Contact contact = null;
	/**
	 * isSelfChat is true when the peer jid equals the signed-in member's own jid, and
	 * isCustomerService is true when it equals the customer service jid. onAfterCreate fixes both,
	 * and they steer the layout, the top bar, the menus and the avatars.
	 */
	private boolean isSelfChat = false;
	private boolean isCustomerService = false;
	/**
	 * Expression page count, items per page and total item count, read in initViews. The page
	 * count decides how many pager pages come before the sticker pages.
	 */
	private ExpressionUtils.PageInfo expressionPageInfo;
	/**
	 * In showBottomPanel, -1 shows the option row and 0 shows the sticker pager. hideBottomPanel
	 * resets it to -1.
	 */
	private int bottomPanelType = -1;
	/**
	 * Number of expression views and sticker views that LoadStickersTask created. Together they
	 * fix the id ranges clickListener tests: expressions run from 100 to 100 + expressionCount -
	 * 1, and stickers follow directly after.
	 */
	private int expressionCount = 0;
	private int tuzkiCount = 0;
	private int stickerPageCount = 0;
	private int stickerTabCount = 0;
	/**
	 * True while a long-press preview is showing on a sticker page. Pager scrolling is locked for
	 * that time.
	 */
	private boolean isStickerLongPressing = false;
	/**
	 * Left offsets (row 0) and top offsets (row 1) of the 8 sticker slots in a page grid of 2 rows
	 * by 4 columns. initViews computes them once; they serve hit tests and preview placement.
	 */
	private float[][] stickerPositions = new float[2][8];
	/**
	 * the PagerAdapter will take care of managing the pages; we only need to
	 * supply each page's content.
	 */
	private ArrayList<View> stickerPageViews = new ArrayList<>();
	/**
	 * Stays null until LoadStickersTask has finished and onPostExecute has created it.
	 */
	private StickerPagerAdapter stickerPagerAdapter;

	/**
	 * Pixel sizes of the message text and of the system or timestamp text. onAfterCreate sets them
	 * from the member's text size index before any row is built.
	 */
	private int messageTextSize = 0;
	private int timeTextSize = 0;
	private SoundEffectPlayer soundEffectPlayer = null;

	/**
	 * Audio routing for voice playback and the proximity sensor that drives it. getDefaultSensor
	 * returns null on a device without a proximity sensor.
	 */
	private AudioManager audioManager = null;
	private SensorManager sensorManager = null;
	private Sensor proximitySensor = null;

	// Business control
	private boolean isListScrolling = false;
	/**
	 * True when the input holds any character other than a space or a line break. inputTextWatcher
	 * sets it, and sendInputText checks it before sending.
	 */
	private boolean hasInputText = false;
	/**
	 * Guards against registering or unregistering xmppStatusReceiver twice across resume and
	 * pause.
	 */
	private boolean isReceiverRegistered = false;
	/**
	 * Set while photo capture is being launched, so that the resize which follows leaves the
	 * bottom panel alone. Any click through clickListener clears it.
	 */
	private boolean isCapturing = false;
	/**
	 * Executor handed over by the AndPermission rationale callback. The SHOW_RATIONALE dialog
	 * buttons call execute or cancel on it.
	 */
	private RequestExecutor permissionRequest = null;

	/**
	 * Chooses the dialog layout in showCommonDialog and also what the buttons do in
	 * commonDialogListener.
	 */
	private enum DialogType {
		MESSAGE, // just show a message.
		XMPP, // xmpp disconnect warning.

		SHOW_RATIONALE, // warning for denied once before.
		ALWAYS_DENIED, // warning for always denied.
		IM_CHECK_PHONE
	}

	/**
	 * Type of the last dialog that showCommonDialog actually displayed. commonDialogListener reads
	 * it to decide what a button press does.
	 */
	private DialogType dialogType = DialogType.MESSAGE;
	
	/**
	 * Reacts to the two XMPP broadcasts registered in onResumed. Status 1 means connected and
	 * reloads the session. Any other status masks the chat and offers a reconnect. A failed retry
	 * only drops the progress and shows the reconnect dialog again.
	 */
	private BroadcastReceiver xmppStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AppConstants.BroadcastActions.xmppConnectionChangedAction)) {
				int status = intent.getIntExtra(AppConstants.BroadcastActions.xmppNewStatusAction, 0);
				if (status == 1) {
					// On reconnect the session is looked up again. If no session manager is
					// available yet, the screen is treated as disconnected.
					if (ensureChatSession()) {
						loadChatMessages();
						setFullMaskVisible(false);
						dismissProgress();
					} else {
						releaseChatSession();
						setFullMaskVisible(true);
						showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP);
					}
				} else {
					releaseChatSession();
					setFullMaskVisible(true);
					showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP);
				}
			} else if (action.equals(AppConstants.BroadcastActions.xmppConnectionRetryFailAction)) {
				dismissProgress();
				showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP);
			}
		}
	};

	/**
	 * Every button dismisses the dialog first. What follows depends on dialogType, so a dialog
	 * that showCommonDialog refused to show leaves the previous type in place.
	 */
	private CommonDialog.ButtonListener commonDialogListener = new CommonDialog.ButtonListener() {
		@Override
		public void onLeftClick() { // left button click.
			dismissDialog();
			// Only the rationale dialog holds a pending permission request, so only that dialog
			// cancels it.
			if (dialogType == DialogType.SHOW_RATIONALE)
				permissionRequest.cancel();
		}

		@Override
		public void onSingleClick() { // single button click.
			dismissDialog();
		}

		@Override
		public void onRightClick() {
			dismissDialog();
			// A reconnect starts only if XMPP is still disconnected. The outcome arrives through
			// xmppStatusReceiver, which also dismisses the progress.
			if (dialogType == DialogType.XMPP) {
				if (!XmppManager.getInstance().isConnected()) {
					showProgress(getString(R.string.progress_message_connecting));
					XmppManager.getInstance().connect();
				}
			} else if (dialogType == DialogType.SHOW_RATIONALE) {
				// Resumes the pending AndPermission request. Its result reaches
				// permissionGrantedListener or permissionDeniedListener.
				permissionRequest.execute();
			} else if (dialogType == DialogType.ALWAYS_DENIED) {
				// Opens the app's permission settings with request code 2. onActivityResult checks
				// the audio permission again when the user returns.
				AndPermission.with(ChatActivity.this).runtime().setting().start(2);
			} else if (dialogType == DialogType.IM_CHECK_PHONE) {
				dismissDialog();
				// RegisterActivity opens in its non-register mode with the signed-in account, an
				// existing-account flag and the member's source id.
				Intent intent = new Intent(ChatActivity.this, RegisterActivity.class);
				intent.putExtra("is_register", false);
				intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
				intent.putExtra("account_existed", true);
				intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
				startActivity(intent);
			}
		}
	};

	/**
	 * Switches the input row to voice mode: it shows the record button and its label, turns the
	 * voice button into a keyboard button and hides the text field. checkRecordPermission and
	 * onActivityResult repeat the same four steps.
	 */
	private Action<List<String>> permissionGrantedListener = new Action<List<String>>() {
		@Override
		public void onAction(List<String> data) {
			voiceRecordImage.setVisibility(View.VISIBLE);
			voiceRecordText.setVisibility(View.VISIBLE);
			voiceButton.setBackgroundResource(R.drawable.chat_input_btn_keyboard);
			inputEdit.setVisibility(View.GONE);
		}
	};

	/**
	 * Only a permanent denial gets a dialog, and that dialog leads to the settings screen. A plain
	 * denial leaves the text mode unchanged.
	 */
	private Action<List<String>> permissionDeniedListener = new Action<List<String>>() {
		@Override
		public void onAction(List<String> permissions) {
			if (AndPermission.hasAlwaysDeniedPermission(ChatActivity.this, permissions)) {
				showDialog(getString(R.string.permission_dialog_audio), null, DialogType.ALWAYS_DENIED);
			}
		}
	};

	/**
	 * Registered in onResumed and removed in onPaused.
	 */
	private SensorEventListener proximityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Any nonzero reading counts as near. Routing changes here only while a voice row
			// is playing; otherwise the value waits for the next playback start.
			isSensorNear = (event.values[0] != 0);
			if (playingVoicePosition >= 0) {
				setSpeakerphoneOn(isSensorNear);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Translates a layout size change into stickerPanelMode 2 (keyboard judged open) or 1
	 * (keyboard judged closed). MessageHandler then acts on the mode.
	 */
	private ResizeLayout.OnResizeListener resizeListener = new ResizeLayout.OnResizeListener() {
		@Override
		public void onResize(int w, int h, int oldw, int oldh) {
			// When keyboard pop out: h <= oldh
			// When keyboard closed: h > oldh, w = oldw

			if (!isCapturing && h <= oldh) {
				// A shrink that happens while capturing is counted as mode 1, and MessageHandler
				// ignores the event anyway while isCapturing is set.
				stickerPanelMode = 2;
			} else {
				stickerPanelMode = 1;
			}

			// The panel change goes out as message 1 instead of being made here, so MessageHandler
			// applies it on a later pass of the main looper, after this resize callback has
			// returned.
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Runs on every edit, including its own rewrites of the text. It caps the number of line
	 * breaks and tints the send button.
	 */
	private TextWatcher inputTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int enterTimes = 0;
			hasInputText = false;
			int removePosition = 0;
			// limit the input to at most 6 line breaks
			String string = inputEdit.getText().toString();
			// One pass decides whether the text has visible characters and finds the seventh line
			// break. The scan stops at that break, but the nested call caused by the rewrite below
			// scans the trimmed text in full.
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) != ' ' && string.charAt(i) != '\n')
					hasInputText = true;
				
				if (string.charAt(i) == '\n') {
					enterTimes++;
					if(enterTimes > 6) {
						removePosition = i;
						break;// > 6
					}
				}
			}
			
			// Drops the seventh and any later line break. Example: "a\nb\nc\nd\ne\nf\ng\nh" has its
			// seventh break at index 13; removeEnd is the length 15 and the text
			// becomes "a\nb\nc\nd\ne\nf\ngh".
			if (removePosition > 0) {
				int removeEnd = string.length();
				String beforeBreak = string.substring(0, removePosition);
				String afterBreak = string.substring(removePosition + 1, removeEnd);
				afterBreak = afterBreak.replace("\n", "");
				string = beforeBreak + afterBreak;
				// setText followed by append fires this watcher again with the trimmed text. That
				// text has no seventh break, so the recursion ends there, and append leaves the
				// cursor at the end.
				inputEdit.setText("");
				inputEdit.append(string);
			}
			
			// White send text means there is something to send. Gray means sendInputText will
			// refuse the input.
			if(hasInputText){
				sendButton.setTextColor(getResources().getColor(R.color.c1_white_01));
			}else {
				sendButton.setTextColor(getResources().getColor(R.color.c20_gray_06));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Single handler for every clickable view, including the generated expression, sticker and
	 * delete views. Any click first clears isCapturing and ends voice playback and recording, so
	 * nothing keeps playing or recording after a button press.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isCapturing = false;
			stopVoicePlayback(true);
			stopVoiceRecording();

			switch (v.getId()) {
			case R.id.topbar_btn_back:
				// In self chat the session is left explicitly before the screen finishes.
				if (isSelfChat && chatSession != null) {
					chatSession.leave();
				}
				finish();
				break;
			case R.id.topbar_btn_next:
				if (ClickGuard.isFastClick()) {
					return;
				}
				
				// The group options screen needs a verified phone. Without one, the verification
				// dialog offers RegisterActivity instead.
				if(ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
					Intent intent = new Intent(ChatActivity.this, ChatOptionActivity.class);
					intent.putExtra("from_page", 1);
					intent.putExtra("from_jid", jid);
					intent.putExtra("subject", subject);
					// The options screen receives both members of this chat, self first, and this
					// screen finishes behind it.
					intent.putExtra("jid_in_room", new String[] {ModelHelper.getSelfJid(), jid});
					startActivity(intent);
					finish();
				} else {
					showDialog(getString(R.string.checkPhone_title), getString(R.string.checkPhone_message), DialogType.IM_CHECK_PHONE);
				}

				break;
			case R.id.chat_btn_option:
				// Hides the keyboard and requests the option row. stickerPanelState 2 tells
				// MessageHandler to show the row once the keyboard has closed. If the keyboard is
				// already judged closed (mode 1), the row is shown at once.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

				stickerPanelState = 2;
				bottomPanelType = -1;
				if (stickerPanelMode == 1) {
					showBottomPanel();
				}
				voiceRecordImage.setVisibility(View.GONE);
				voiceRecordText.setVisibility(View.GONE);

				voiceButton.setBackgroundResource(R.drawable.chat_input_btn_sound);
				inputEdit.setVisibility(View.VISIBLE);
				break;
			case R.id.chat_btn_send:
				sendInputText();
				break;
			case R.id.chat_btn_voice:
				// Voice mode hides the keyboard and the bottom panel before any check, so both
				// close even when voice is blocked.
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(chatListView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				hideBottomPanel();

				// A nonzero chatRevoked member field blocks voice and photo, and both show the
				// same toast text.
				if (ModelHelper.getInt(GlobalModel.MemberFields.chatRevoked) != 0) {
					Toast.makeText(ChatActivity.this, getString(R.string.chatRoom_voice_revoke_action_disable), Toast.LENGTH_SHORT).show();	
					return;
				}
				
				// The record button's visibility is the voice-mode flag. Hidden means text mode,
				// so the press asks for the audio permission to enter voice mode; visible means
				// the press returns to text input.
				if (voiceRecordImage.getVisibility() == View.GONE) {
					checkRecordPermission();
				} else {
					voiceRecordImage.setVisibility(View.GONE);
					voiceRecordText.setVisibility(View.GONE);
					voiceButton.setBackgroundResource(R.drawable.chat_input_btn_sound);
					inputEdit.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.chat_ib_photo:
				if (ClickGuard.isFastClick()) {
					return;
				}

				if (ModelHelper.getInt(GlobalModel.MemberFields.chatRevoked) != 0) {
					Toast.makeText(ChatActivity.this, getString(R.string.chatRoom_voice_revoke_action_disable), Toast.LENGTH_SHORT).show();	
					return;
				}
				
				// The swipe box returns the pressed button under request code 0. onActivityResult
				// maps buttons 1 and 2 to CaptureActivity types.
				Intent intent = new Intent(ChatActivity.this, CommonSwipeBox.class);
				intent.putExtra("first_btn", getString(R.string.capture_takePicture));
				intent.putExtra("first_btn_bg", R.drawable.common_selector_window_btn_white);
				intent.putExtra("first_btn_color", R.color.c2_black_01);

				intent.putExtra("second_btn", getString(R.string.capture_selectFromPhone));
				intent.putExtra("second_btn_bg", R.drawable.common_selector_window_btn_white);
				intent.putExtra("second_btn_color", R.color.c2_black_01);

				intent.putExtra("cancel_btn_bg", R.drawable.common_selector_window_btn_black);
				startActivityForResult(intent, 0);

				break;
			case R.id.chat_ib_sticker:
				bottomPanelType = 0;
				showBottomPanel();
				break;
			case R.id.chat_ib_transfer:
				// A transfer needs a verified phone and pointHosting not equal to 1.
				// NewMainActivity is brought forward on its bank transfer tab, with the peer's
				// cached nickname and appraisal passed as extras.
				if(ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
					if (ModelHelper.getInt(GlobalModel.GameFields.pointHosting) == 1 ) {
						Toast.makeText(ChatActivity.this, getString(R.string.action_point_hosting), Toast.LENGTH_SHORT).show();
						return;
					}

					Intent intent2 = new Intent(ChatActivity.this, NewMainActivity.class);
					intent2.putExtra("transfer_target", UserInfoCache.getNickname(contact.getJid()));
					intent2.putExtra("transfer_appraisal", UserInfoCache.getAppraisal(contact.getJid()));
					intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent2.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
					intent2.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
					intent2.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.TRANSFER.ordinal());
					startActivity(intent2);
				} else {
					showDialog(getString(R.string.checkPhone_title), getString(R.string.checkPhone_message), DialogType.IM_CHECK_PHONE);
				}

				break;
			// Tapping the disconnect mask starts a reconnect unless XMPP is already connected.
			case R.id.chat_tv_fullMask:
				if (!XmppManager.getInstance().isConnected()) {
					dismissDialog();
					showProgress(getString(R.string.progress_message_connecting));
					XmppManager.getInstance().connect();
				}
				break;
			case R.id.chat_ll_appraisal:
				openAppraisalExplanation();
				break;
			case R.id.chat_btn_queryAppraisal: {
				if (ClickGuard.isFastClick()) {
					return;
				}

				// Asks the server for the peer's member detail. appraisalCallback shows the answer
				// in a dialog.
				SearchSingleMemberDetailRequest request = new SearchSingleMemberDetailRequest(appraisalCallback);
				request.setParameter(jid);
				request.send();
			}
				break;
			default:
				// ids from 500: delete buttons; from 100: expressions, then stickers
				if (v.getId() >= 500 && v.getId() < 500 + expressionPageInfo.pages) {
					inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				} else if (v.getId() >= 100 + expressionCount && v.getId() < 100 + tuzkiCount + expressionCount) {
					int currentItem = Integer.parseInt(v.getTag().toString());
					int index = v.getId() - 100 - expressionCount - StickerManager.getFrameStart(currentItem) * 8;

					sendMessage(StickerManager.getStickerCode(currentItem, index), ChatType.MY_SPEAK, ChatStyle.GIF);
				} else if (v.getId() >= 100 && v.getId() < 100 + expressionCount) {
					// Maps the id back to an expression drawable. The expression's code text is
					// inserted with an ImageSpan scaled by ScreenScale, so the field shows the
					// picture while the text itself holds the code.
					int id = ExpressionUtils.getExpressionId(v.getId() - 100);
					SpannableString expressionCode = new SpannableString(ExpressionUtils.getExpressionCode(id));
					Drawable drawable = getResources().getDrawable(id);
					drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * ScreenScale.getScale()), (int) (drawable.getIntrinsicHeight() * ScreenScale.getScale()));
					ImageSpan span = new ImageSpan(drawable);
					expressionCode.setSpan(span, 0, expressionCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					inputEdit.append(expressionCode);
				}
				break;
			}
		}
	};

	/**
	 * Flips isListScrolling when scrolling starts and stops, and redraws each time. The adapter
	 * shows still sticker bitmaps while the list scrolls and animations when it is idle.
	 */
	private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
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

	/**
	 * Returns true for every row, so the list treats each long click as consumed. Text rows set
	 * their own long-click listener on the bubble.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return true;
		}
	};

	/**
	 * Tap detection for the chat list. A move of more than 10 px from the down point cancels the
	 * tap; an up that is still a tap hides the keyboard and the bottom panel.
	 */
	private boolean isTouchingList = false;
	private int touchDownX = 0;
	private int touchDownY = 0;

	/**
	 * Reference Y for the slide-to-cancel gesture. It follows the finger in the current direction,
	 * so a reversal is measured from the furthest point reached.
	 */
	private int recordTouchY = 0;
	/**
	 * One listener serves the record button, the chat list, the input field, the voice button and
	 * the root layout. Each branch tests the view id, and the method always returns false.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.chat_btn_voiceRecord) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// A second down while already recording is ignored.
					if (isRecording) {
						return false;
					}

					stopVoicePlayback(true);

					isRecording = true;
					voiceRecordImage.setBackgroundResource(R.drawable.chat_input_btn_release);
					voiceRecordText.setTextColor(getResources().getColor(R.color.c1_white_01));
					voiceRecordText.setText(R.string.chatRoom_voice_stop);
					voiceButton.setClickable(false);
					optionButton.setClickable(false);
					// The recorder starts only after 100 ms, through voiceRecordTimeoutTask. An up
					// before then calls stopVoiceRecording, which removes the task, so no
					// recording starts.
					uiHandler.removeCallbacks(voiceRecordTimeoutTask);
					uiHandler.postDelayed(voiceRecordTimeoutTask, 100L);
					recordTouchY = (int) event.getY();
					break;
				}
				case MotionEvent.ACTION_UP:
					stopVoiceRecording();
					break;
				case MotionEvent.ACTION_MOVE:
					if (isRecordingStarted) {

						// Sliding up by more than common_50dp_height from recordTouchY marks a
						// cancel as pending, and sliding that far back down clears it. Example:
						// with a 50 px threshold, a down at y 400 and a move to y 340 give -60, so
						// the cancel becomes pending.
						if (event.getY() - recordTouchY < -getResources().getDimension(R.dimen.common_50dp_height)) {
							// up
							if (!isRecordingCancelPending) {
								voiceRecorder.markCancelPending();
								isRecordingCancelPending = true;
							}

							if (event.getY() < recordTouchY) {
								recordTouchY = (int) event.getY();
							}
						} else if (event.getY() - recordTouchY > getResources().getDimension(R.dimen.common_50dp_height)) {
							// down
							if (isRecordingCancelPending) {
								voiceRecorder.clearCancelPending();
								isRecordingCancelPending = false;
							}

							if (event.getY() > recordTouchY) {
								recordTouchY = (int) event.getY();
							}
						}
					}
					break;
				default:
					break;
				}
			}

			if (v.getId() == R.id.chat_lv_chatView) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isTouchingList = true;
					touchDownX = (int) event.getX();
					touchDownY = (int) event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (Math.abs(event.getX() - touchDownX) > 10 || Math.abs(event.getY() - touchDownY) > 10) {
						isTouchingList = false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isTouchingList) {
						isTouchingList = false;

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(chatListView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						hideBottomPanel();
					}
				}
			} else if (v.getId() == R.id.chat_et_input) {
				// Touching the input closes the bottom panel and asks for the keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideBottomPanel();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			}
			// Returns false so that the views still run their own touch handling, such as clicks
			// and list scrolling.
			return false;
		}
	};

	/**
	 * Recorder results. onRecordFinished decides whether a finished clip is sent, and
	 * onRecordCancelled restores the idle record button.
	 */
	private VoiceRecorder.VoiceRecordListener voiceRecordListener = new VoiceRecorder.VoiceRecordListener() {

		@Override
		public void onRecordFinished(boolean recordTimeout) {
			isRecordingStarted = false;
			isRecordingCancelPending = false;
			
			// Members without a verified phone cannot send voice outside self chat. The recording
			// is discarded and the verification dialog is shown.
			if(!ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED) && !isSelfChat) {
				showDialog(getString(R.string.checkPhone_title), getString(R.string.checkPhone_message), DialogType.IM_CHECK_PHONE);
				voiceRecorder.cancelRecording();
				return;
			}
			
			// A timeout finishes the recording while the finger may still be down, so isRecording
			// is cleared here. The later ACTION_UP then finds nothing to stop.
			if (recordTimeout) {
				// reset the voice recorder when reach the time limitation.
				Logger.debug("audio recorder - time limit.");
				isRecording = false;
			}

			// For a blacklisted peer the clip is not sent; a local system notice goes into the
			// session instead.
			if (BlacklistManager.isBlacklisted(contact.getJid())) {
				chatSession.addMessage(new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.chatRoom_message_be_ignored), ChatType.SYSTEM, ChatStyle.TEXT));
				return;
			}

			File voiceFile = voiceRecorder.getRecordedFile();
			if (voiceFile != null) {
				final String path = voiceFile.getPath();

				try {
					// The duration text is divided by 1000 to give the whole seconds that are
					// sent. Example: "3400" gives 3. A missing text, or a result of 0 or less, is
					// sent as 1.
					final String durationText = VoiceRecorder.readDuration(voiceFile);

					if (path != null && path.length() > 0) {
						// The send is posted to uiHandler, so it runs on the main looper and
						// checks chatSession there.
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (chatSession != null) {
									long duration = 0;
									if (durationText != null) {
										duration = Long.parseLong(durationText) / 1000;
										Logger.debug("recorder time: " + duration);
									}
									chatSession.sendMediaMessage(path, null, ChatStyle.VOICE.toString(), (duration <= 0) ? 1 : duration);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		@Override
		public void onRecordCancelled() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Re-enables the record image, which stopVoiceRecording disabled after a
					// recording had started.
					voiceRecordImage.setEnabled(true);
					voiceRecordImage.setBackgroundResource(R.drawable.chat_input_btn_voice);
					voiceRecordText.setTextColor(getResources().getColor(R.color.c71_gray_07));
					voiceRecordText.setText(R.string.chatRoom_voice_start);
				}
			});
		}

		@Override
		public void onRecordStart() {
		}

	};

	/**
	 * Starts the recorder once the record button has been held long enough.
	 */
	private Runnable voiceRecordTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// Drops any other pending copy of this task before acting.
			uiHandler.removeCallbacks(voiceRecordTimeoutTask);
			// isRecording may already be false if the finger lifted within the delay; in that case
			// nothing starts.
			if (isRecording) {
				isRecordingStarted = true;
				try {
					voiceRecorder.startRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Main-looper handler for deferred UI work. Only message 1, sent by resizeListener, is
	 * handled.
	 */
	private class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// With the keyboard judged closed and the option row requested, the row is shown; in
			// every other case the bottom panel is hidden. Afterwards the state returns to 1, so
			// one request opens the row only once.
			case 1:
				if (isCapturing) {
					return;
				}

				if (stickerPanelMode == 1 && stickerPanelState == 2) {
					bottomPanelType = -1;
					showBottomPanel();
				} else {
					bottomPanel.setVisibility(View.GONE);
				}

				stickerPanelState = 1;
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Binds the views and their listeners and starts LoadStickersTask. It needs messageAdapter,
	 * isSelfChat and isCustomerService to be set already, which is why onAfterCreate calls it
	 * after those.
	 */
	private void initViews() {
		contentLayout = (ResizeLayout) findViewById(R.id.chat_rl_content);
		contentLayout.setOnResizeListener(resizeListener);
		contentLayout.setOnTouchListener(touchListener);

		fullMaskView = (TextView) findViewById(R.id.chat_tv_fullMask);

		// The appraisal bar exists only in ordinary peer chats. In other chats appraisalText stays
		// null, and onResumed checks for that.
		if (!isSelfChat && !isCustomerService) {
			appraisalLayout = (LinearLayout) findViewById(R.id.chat_ll_appraisal);
			appraisalLayout.setOnClickListener(clickListener);
			appraisalLayout.setVisibility(View.VISIBLE);

			appraisalText = (TextView) findViewById(R.id.chat_tv_appraisal);

			queryAppraisalButton = (CustomButton) findViewById(R.id.chat_btn_queryAppraisal);
			queryAppraisalButton.setOnClickListener(clickListener);

			appraisalHintText = (TextView) findViewById(R.id.chat_tv_appraisalWarnningHint);
		}

		chatListView = (ListView) findViewById(R.id.chat_lv_chatView);
		chatListView.setAdapter(messageAdapter);

		chatListView.setOnItemLongClickListener(itemLongClickListener);
		chatListView.setOnScrollListener(listScrollListener);
		chatListView.setOnTouchListener(touchListener);

		voiceButton = (CustomButton) findViewById(R.id.chat_btn_voice);
		voiceButton.setOnClickListener(clickListener);
		voiceButton.setOnTouchListener(touchListener);

		optionButton = (CustomButton) findViewById(R.id.chat_btn_option);
		optionButton.setOnClickListener(clickListener);

		sendButton = (CustomButton) findViewById(R.id.chat_btn_send);
		sendButton.setOnClickListener(clickListener);

		inputEdit = (EditText) findViewById(R.id.chat_et_input);
		// The input grows from one item height up to one and a half, both scaled by ScreenScale.
		inputEdit.setMinHeight((int) (getResources().getDimension(R.dimen.chat_input_item_height) * ScreenScale.getScale()));
		inputEdit.setMaxHeight((int) (getResources().getDimension(R.dimen.chat_input_item_height) * ScreenScale.getScale() * 3 / 2));
		inputEdit.addTextChangedListener(inputTextWatcher);
		// Setting empty text fires the watcher once, so the send button starts gray.
		inputEdit.setText("");
		inputEdit.setOnTouchListener(touchListener);

		inputBoxLayout = (RelativeLayout) findViewById(R.id.chat_rl_inputBox);
		chatControlLayout = (RelativeLayout) findViewById(R.id.chat_rl_chat_control);

		bottomPanel = (RelativeLayout) findViewById(R.id.chat_rl_bottomPanel);
		// The panel starts hidden; showBottomPanel fills it on demand.
		bottomPanel.setVisibility(View.GONE);

		voiceRecordingLayout = (RelativeLayout) findViewById(R.id.chat_rl_voice_recording);
		voiceRecordImage = (ImageView) findViewById(R.id.chat_btn_voiceRecord);
		voiceRecordImage.setOnTouchListener(touchListener);
		voiceRecordText = (TextView) findViewById(R.id.chat_tv_voiceRecord);

		stickerPreloadLayout = (RelativeLayout) findViewById(R.id.chat_rl_sticker_preload_view);
		stickerPreloadImage = (ImageView) findViewById(R.id.chat_iv_sticker_preload_image);

		{
			// initialize sticker panel
			expressionPageInfo = ExpressionUtils.getPageInfo();
			// The pager needs as many indicator dots as the longer of the two kinds of page run.
			int expressionPageCount = expressionPageInfo.pages;
			int tuzkiPageCount = StickerManager.getMaxFrameCount();
			stickerPageCount = Math.max(expressionPageCount, tuzkiPageCount);
			// The extra tab is the expression tab.
			stickerTabCount = StickerManager.getStickerCount() + 1;

			pageIndicators = new ImageView[stickerPageCount];
			stickerTabs = new RelativeLayout[stickerTabCount];

			// Slot layout for a sticker page. Slots 0 and 4 start at the margin that centres four
			// icons with their margins; each later slot in a row adds one icon width plus two
			// margins. Row 1 sits one icon height plus two thin margins below row 0. Example:
			// width 720, icon 100, margin 10 and scale 1 give x values 130, 250, 370 and 490.
			for (int i = 0; i < 8; i++) {
				// x axis
				if (i % 4 != 0) {
					stickerPositions[0][i] = (float) ((getResources().getDimension(R.dimen.chat_tuzki_width) + 2 * getResources().getDimension(R.dimen.chat_tuzki_margin_left)) * ScreenScale.getScale()) + stickerPositions[0][i - 1];
				} else {
					stickerPositions[0][i] = (float) (getResources().getDisplayMetrics().widthPixels - (4 * getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale() + 2
							* getResources().getDimension(R.dimen.chat_tuzki_margin_left) * 3 * ScreenScale.getScale())) / 2f;
				}
				// y axis
				if (i / 4 == 0) {
					stickerPositions[1][i] = (float) (2 * getResources().getDimension(R.dimen.common_margin_thin) * ScreenScale.getScale());
				} else {
					stickerPositions[1][i] = (float) ((getResources().getDimension(R.dimen.chat_tuzki_height) + 2 * getResources().getDimension(R.dimen.common_margin_thin)) * ScreenScale.getScale()) + stickerPositions[1][0];
				}
			}
			// The sticker pages are built off the main thread. Until onPostExecute runs,
			// stickerPagerAdapter is null.
			final LoadStickersTask task = new LoadStickersTask(ChatActivity.this);
			task.execute();
		}

		// Customer service chats have no input row or controls. A form button opens
		// CsFillInTheFormActivity with the subject, the member's mobile number and the email.
		if (isCustomerService) {
			inputBoxLayout.setVisibility(View.GONE);
			chatControlLayout.setVisibility(View.GONE);
			// customer service is answered through its contact form
			View formButton = findViewById(R.id.chat_btn_csForm);
			formButton.setVisibility(View.VISIBLE);
			formButton.setOnClickListener(v -> startActivity(new Intent(this, CsFillInTheFormActivity.class).putExtra("title", subject)
					.putExtra("phone", ModelHelper.getString(GlobalModel.UserKeys.mobile)).putExtra("email", ModelHelper.getString(GlobalModel.UserInfoKeys.EMAIL))));
		}
	}

	/**
	 * Adds one received message. For customer service, the empty-chat placeholder that
	 * loadChatMessages adds is removed first when it is the only entry, so it never sits above
	 * real messages.
	 */
	private void appendMessage(ChatMessage message) {
		// drop the placeholder shown when the customer service chat is empty
		if (isCustomerService && messages.size() == 1 && messages.get(0).getBody().equals(getString(R.string.chatRoom_no_gift_message))) {
			messages.remove(0);
		}

		messages.add(message);
		// Caps the list at 999 entries by dropping the oldest one.
		if (messages.size() > 999)
			messages.remove(0);
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * true gives MODE_NORMAL with the speakerphone on; false gives MODE_IN_CALL with it off.
	 */
	private void setSpeakerphoneOn(boolean isOn) {
		if (isOn) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		audioManager.setSpeakerphoneOn(isOn);
	}

	/**
	 * Attaches the callbacks and rebuilds messages from the session, then positions the list at
	 * the row returned by markRead(true).
	 */
	private void loadChatMessages() {
		chatSession.addMessageCallback(chatMessageCallback);
		chatSession.addListener(chatSessionCallback);

		messages.clear();

		// Ordinary peer chats open with the anti-fraud notice. The adapter draws it as a clickable
		// system row.
		if (!jid.equals(ModelHelper.getSelfJid()) && !jid.equals(ModelHelper.getCustomerServiceJid())) {
			ChatMessage message = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.realTime_fraud_message), ChatType.SYSTEM, ChatStyle.FRAUD_QUESTIONS_ANSWERS);
			messages.add(message);
		}

		messages.addAll(chatSession.getMessages());

		// placeholder for an empty customer service chat
		if (isCustomerService && messages.size() == 0) {
			ChatMessage message = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.chatRoom_no_gift_message), ChatType.SYSTEM, ChatStyle.TEXT);
			messages.add(message);
		}

		messageAdapter.notifyDataSetChanged();
		// The selection goes two rows above the marked row when there is room. Example: markRead
		// returns 10 with 20 messages, so row 8 is selected; a return of 1 selects row 1.
		messageSelection = chatSession.markRead(true);
		if (messageSelection > 2 && messageSelection < messages.size() - 1) {
			chatListView.setSelection(messageSelection - 2);
		} else {
			chatListView.setSelection(messageSelection);
		}
	}

	/**
	 * Clears the unread mark, detaches the callbacks and closes the session, then drops the
	 * reference so the next ensureChatSession looks the session up again.
	 */
	private void releaseChatSession() {
		if (chatSession != null) {
			chatSession.markRead(false);
			chatSession.unregisterListeners();
			chatSession.close();
		}
		chatSession = null;
	}

	/**
	 * Closes the member card if one is open. Any later show starts from a fresh dialog.
	 */
	private void dismissMemberInfoDialog() {
		if (memberInfoDialog != null) {
			memberInfoDialog.dismiss();
			memberInfoDialog = null;
		}
	}

	private int findStickerIndex(View v, float x, float y) {
		// Hit test against the 8 fixed slots, using the icon width for both sides. Returns -1
		// between or outside the icons, and on a slot the page v has no sticker in.
		float iconSize = (float) (getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale());
		for (int i = 0; i < 8; i++) {
			if (x < stickerPositions[0][i] || x > stickerPositions[0][i] + iconSize) {
				continue;
			}

			if (y < stickerPositions[1][i] || y > stickerPositions[1][i] + iconSize) {
				continue;
			}

			// The slot's view id is 100 + expressionCount + slot + (current page - expression
			// pages) * 8. Example: expressionCount 60, 3 expression pages, current page 5 and slot
			// 2 give id 178.
			return v.findViewById(i + 100 + expressionCount + (stickerViewPager.getCurrentItem() - expressionPageInfo.pages) * 8) != null ? i : -1;
		}

		return -1;
	}

	/**
	 * The pager pages are removed before the panel is cleared. The cached page views built by
	 * LoadStickersTask then have no parent and can be added to the next pager, which Android would
	 * refuse while they were still attached.
	 */
	private void hideBottomPanel() {
		if (stickerViewPager != null) {
			stickerViewPager.removeAllViews();
		}
		bottomPanel.removeAllViews();
		bottomPanel.setVisibility(View.GONE);

		bottomPanelType = -1;
	}

	/**
	 * Hides the preview and unpresses all 8 slots of the current sticker page. Slots missing on a
	 * short page are skipped.
	 */
	private void resetStickerPressState(View v) {
		stickerPreloadLayout.setVisibility(View.GONE);
		stickerPreloadImage.setImageDrawable(null);
		stickerPreloadImage.setTag(null);

		for (int j = 0; j < 8; j++) {
			View slot = v.findViewById(j + 100 + expressionCount + (stickerViewPager.getCurrentItem() - expressionPageInfo.pages) * 8);
			if (slot != null) {
				slot.setPressed(false);
			}
		}
	}

	/**
	 * Self and customer service chats hide the next button. Other chats use it to open the group
	 * options screen.
	 */
	private void setupTopBar() {
		setTitleText(subject);
		setBackClickListener(clickListener);

		if (isSelfChat || isCustomerService) {
			setNextVisible(false);
		} else {
			setNextBackground(R.drawable.group_chat);
			setNextClickListener(clickListener);
		}
	}

	/**
	 * Reuses the current session if there is one; otherwise it finds a session for the contact,
	 * and failing that creates one. It returns false when the history manager has no session
	 * manager.
	 */
	private boolean ensureChatSession() {
		if (null == chatSession) {
			ChatSessionManager chatSessionManager = ChatHistoryManager.getInstance().getSessionManager();
			if (chatSessionManager == null) {
				return false;
			}

			chatSession = chatSessionManager.findSession(contact);

			if (chatSession == null) {
				chatSession = chatSessionManager.createSession(contact);
			}
		}

		return chatSession != null;
	}

	/**
	 * Opens the appraisal explanation page in WebViewActivity. The URL comes from ConfigSource,
	 * with a built-in default.
	 */
	private void openAppraisalExplanation() {
		if (ClickGuard.isFastClick()) {
			return;
		}

		String url = ConfigSource.getString("static_url_qa_exponent", "https://static.gameportal.example/mobile/Views/Explanation/GP/Exponent.html");
		Intent intent = new Intent(ChatActivity.this, WebViewActivity.class);
		intent.putExtra("title", getString(R.string.chat_appraisal_qa_title));
		intent.putExtra("url", url);
		startActivity(intent);
	}

	private AddFriendRequest.AddFriendListener addFriendCallback = new AddFriendRequest.AddFriendListener() {

		@Override
		public void onSuccess(int type, ContactInfo user) {
			// The failure text is the default, and only success replaces it.
			String message = getString(R.string.contact_add_friend_fail);
			// Only type 0 counts as added; the friend is stored locally with flag bit 1 set and
			// friend state 0.
			if (type == 0) {
				user.flags |= 1;
				user.friendState = 0;

				FriendManager.addFriend(user);
				message = getString(R.string.contact_add_friend_success);
			}

			Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(String message) {
			Logger.error("receive add friend response Error:\n" + message);
			message = getString(R.string.contact_add_friend_fail);
			Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Type 0 puts the user on the blacklist and sets their friend state to 3. Type 3 means the
	 * user was already listed. Any other type counts as a failure.
	 */
	private AddFriendRequest.AddFriendListener addBlacklistCallback = new AddFriendRequest.AddFriendListener() {

		@Override
		public void onSuccess(int type, ContactInfo user) {
			String message = getString(R.string.contact_add_blacklist_fail);
			if (type == 0) {
				FriendManager.setFriendState(user.sid, 3);

				BlacklistManager.add(user);
				message = getString(R.string.contact_add_blacklist_success);
			} else if (type == 3) {
				message = getString(R.string.contact_already_in_blacklist);
			}

			Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(String message) {
			Logger.error("receive add friend response Error:\n" + message);
			message = getString(R.string.contact_add_blacklist_fail);
			Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * On code 0, the errorMessage argument is passed to FriendManager.removeFriend. Any other code
	 * shows the failure toast.
	 */
	private DeleteFriendRequest.DeleteFriendListener deleteFriendCallback = new DeleteFriendRequest.DeleteFriendListener() {
		@Override
		public void onResult(int code, String errorMessage) {
			String message = getString(R.string.contact_del_friend_fail);
			if (code == 0) {
				FriendManager.removeFriend(errorMessage);
				message = getString(R.string.contact_del_friend_success);
			}
			
			Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(String message) {
			Logger.error("receive del friend response Error:\n" + message);
			message = getString(R.string.contact_del_friend_fail);
			Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * A dialog appears only for result 1. Negative points are left out of the text, and the dialog
	 * is not shown while the activity is finishing.
	 */
	private SearchSingleMemberDetailRequest.SearchSingleMemberDetailCallback appraisalCallback = new SearchSingleMemberDetailRequest.SearchSingleMemberDetailCallback() {
		@Override
		public void onSuccess(SingleMemberModel.SingleMemberDetail data) {
			if (data.result == 1) {
				String detail = getString(R.string.appraisal_detail_create_time, data.createTime);

				if (data.points >= 0) {
					// %.0f rounds the points to a whole number; 1234.6 prints as 1235.
					detail += getString(R.string.appraisal_detail_points, String.format("%.0f", data.points));
				}

				detail += getString(R.string.appraisal_detail_level, data.level);
				detail += getString(R.string.appraisal_detail_appraisal, data.appraisal);

				AppraisalDetailDialog dialog = new AppraisalDetailDialog(ChatActivity.this);
				dialog.setContent(detail);
				if (!isFinishing()) {
					dialog.show();
				}
			}
		}

		@Override
		public void onError(String message) {
			Logger.warn("receive single member detail response Error:\n" + message);
		}
	};

	/**
	 * request media permission before start voice recorder.
	 */
	private void checkRecordPermission() {
		// Runtime permissions exist only from Android 6.0 (API 23). Below that, voice mode opens
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AndPermission.with(ChatActivity.this).runtime()
					.permission(Manifest.permission.RECORD_AUDIO)
					.rationale(new Rationale<List<String>>() {
						@Override
						public void showRationale(Context context, List<String> list, RequestExecutor request) {
							// The rationale appears in this screen's own dialog. The executor is
							// kept so the dialog buttons can resume or cancel the request.
							permissionRequest = request;
							showDialog(getString(R.string.permission_dialog_audio), null, DialogType.SHOW_RATIONALE);
						}
					})
					.onGranted(permissionGrantedListener).onDenied(permissionDeniedListener).start();
		} else {
			voiceRecordImage.setVisibility(View.VISIBLE);
			voiceRecordText.setVisibility(View.VISIBLE);
			voiceButton.setBackgroundResource(R.drawable.chat_input_btn_keyboard);
			inputEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Blank input shows an error. The field is cleared either way.
	 */
	private void sendInputText() {
		String message = inputEdit.getText().toString();
		if (hasInputText) {
			sendTextMessage(message);
		} else {
			showDialog(getString(R.string.chatRoom_blank_error), null, DialogType.MESSAGE);
		}

		inputEdit.setText(null);
	}

	/**
	 * Common send path for text and stickers. Members without a verified phone get the
	 * verification dialog outside self chat. Nothing is sent when the content is empty or when
	 * there is no session.
	 */
	private void sendMessage(String content, ChatType chatType, ChatStyle chatStyle) {
		if (!ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED) && !isSelfChat) {
			showDialog(getString(R.string.checkPhone_title), getString(R.string.checkPhone_message), DialogType.IM_CHECK_PHONE);
			return;
		}

		// For a blacklisted peer nothing is sent; a local system notice is added to the session
		// instead.
		if (BlacklistManager.isBlacklisted(contact.getJid())) {
			chatSession.addMessage(new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.chatRoom_message_be_ignored), ChatType.SYSTEM, ChatStyle.TEXT));
		} else {
			if (content != null && content.length() > 0 && chatSession != null) {
				ChatMessage chatMessage = new ChatMessage(ModelHelper.getSelfJid(), contact.getJid(), content, chatType, chatStyle);
				// Self chat sends a group message; any other chat sends a private one.
				if (isSelfChat) {
					chatSession.sendGroupMessage(chatMessage);
				} else {
					chatSession.sendPrivateMessage(chatMessage);
				}

				// Scrolls to the last row present now. The sent message arrives later through
				// onMessageReceived, which scrolls again for the member's own messages.
				chatListView.setSelection(messages.size() - 1);
			}
		}
	}

	/**
	 * Rebuilds the panel content from scratch on each call. The whole tree is scaled by
	 * ScreenScale at the end, which is why several sizes set inside are first divided by the
	 * scale.
	 */
	private void showBottomPanel() {
		double scale = ScreenScale.getScale();

		bottomPanel.setVisibility(View.VISIBLE);
		bottomPanel.removeAllViews();

		switch (bottomPanelType) {
		case -1: { // option button.
			View view = View.inflate(ChatActivity.this, R.layout.chat_bottom_option_layout, null);

			RelativeLayout.LayoutParams optionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.chat_bottom_panel_height));

			stickerButton = (CustomButton) view.findViewById(R.id.chat_ib_sticker);
			stickerButton.setOnClickListener(clickListener);
			photoButton = (CustomButton) view.findViewById(R.id.chat_ib_photo);
			photoLayout = (LinearLayout) view.findViewById(R.id.chat_ib_photoLayout);
			// Photos are offered only in self chat and transfers only in other chats. A hidden
			// entry gets no click listener.
			if (isSelfChat) {
				photoButton.setOnClickListener(clickListener);
			} else {
				photoLayout.setVisibility(View.GONE);
			}
			transferButton = (CustomButton) view.findViewById(R.id.chat_ib_transfer);
			transferLayout = (LinearLayout) view.findViewById(R.id.chat_ib_transferLayout);
			if (isSelfChat) {
				transferLayout.setVisibility(View.GONE);
			} else {
				transferButton.setOnClickListener(clickListener);
			}
			bottomPanel.addView(view, optionLayoutParams);
			break;
		}
		case 0: {// sticker button.
			// Sticker mode builds a pager at the expression panel height, with the indicator and
			// tab strip laid over its bottom. Each opening creates a new pager.
			RelativeLayout viewPagerLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.chat_bottom_panel_height_expression));
			bottomPanel.addView(viewPagerLayout, layoutParams);

			stickerViewPager = new ScrollControlViewPager(this);

			RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.chat_bottom_panel_height_expression));

			// Taking the stickerPageViews lock waits while LoadStickersTask is still adding pages.
			// If the task has not posted yet, the adapter set here is null, and onPostExecute sets
			// it later.
			synchronized (stickerPageViews) {
				stickerViewPager.setAdapter(stickerPagerAdapter);
			}

			stickerViewPager.setOnPageChangeListener(stickerPageChangeListener);

			viewPagerLayout.addView(stickerViewPager, pagerLayoutParams);

			View indicatorView = View.inflate(this, R.layout.chat_bottom_expression_page_layout, null);
			RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			viewPagerLayout.addView(indicatorView, indicatorLayoutParams);

			LinearLayout pageBoxLayout = ((LinearLayout) indicatorView.findViewById(R.id.chatExpression_stickerPageBox));
			LinearLayout pageTabsLayout = ((LinearLayout) indicatorView.findViewById(R.id.chatExpression_ll_tabBox));

			// divided by scale, the whole panel is scaled afterwards
			LinearLayout.LayoutParams pageIndicatorLayoutParams = new LinearLayout.LayoutParams((int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale), (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale));

			pageIndicatorLayoutParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
			pageIndicatorLayoutParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
			pageIndicatorLayoutParams.leftMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
			pageIndicatorLayoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);

			// create indicators.
			for (int i = 0; i < stickerPageCount; i++) {
				// Each opening adds a fresh dot for every page. Dot 0 starts lit because the pager
				// opens on page 0.
				pageIndicators[i] = new ImageView(this);
				pageIndicators[i].setImageResource(R.drawable.chat_sticker_page_0001);
				pageBoxLayout.addView(pageIndicators[i], pageIndicatorLayoutParams);
			}
			pageIndicators[0].setVisibility(View.VISIBLE);
			pageIndicators[0].setImageResource(R.drawable.chat_sticker_page_0002);

			// create tabs
			int tabBoxSize = (int) getResources().getDimension(R.dimen.chat_sticker_btn_width);
			int tabBoxHeightSize = (int) getResources().getDimension(R.dimen.chat_sticker_btn_height);
			RelativeLayout.LayoutParams pageTabsLayoutParams = new RelativeLayout.LayoutParams(tabBoxSize, tabBoxHeightSize);
			RelativeLayout.LayoutParams pageTabsIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pageTabsIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			// Tab views are rebuilt on each opening, and each one keeps its index in a
			// StickerTabClickListener. Tab 0 shows the expression icon; tab i shows the icon of
			// sticker group i - 1.
			for (int i = 0; i < stickerTabCount; i++) {
				stickerTabs[i] = new RelativeLayout(ChatActivity.this);
				stickerTabs[i].setClickable(true);
				stickerTabs[i].setFocusable(true);
				stickerTabs[i].setBackgroundResource(R.drawable.sticker_page_box_0001);
				pageTabsLayout.addView(stickerTabs[i], pageTabsLayoutParams);
				stickerTabs[i].setOnClickListener(new StickerTabClickListener(i));

				ImageView tabImageView = new ImageView(ChatActivity.this);

				if (i == 0) {
					tabImageView.setImageResource(ExpressionUtils.getIconResId());
				} else {
					tabImageView.setImageBitmap(StickerManager.getIcon(i - 1));
				}

				stickerTabs[i].addView(tabImageView, pageTabsIconLayoutParams);
				// Tab icons are first scaled by 1 / scale, because the final scaleViewHierarchy on
				// the panel scales them up again.
				ViewScaler.scaleViewHierarchy(tabImageView, 1 / ScreenScale.getScale());
			}

			RelativeLayout.LayoutParams stickerIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			stickerIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			stickerIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			stickerIconParams.bottomMargin = (int) (getResources().getDimension(R.dimen.chat_hint_margin) / scale);
			stickerIconParams.rightMargin = (int) (getResources().getDimension(R.dimen.chat_hint_margin) / scale);

			// Groups of type 2 get an extra badge in the bottom-right corner of their tab.
			for (int i = 1; i < stickerTabCount; i++) {
				if (StickerManager.getType(i - 1) == 2) {
					ImageView stickerIcon = new ImageView(this);
					stickerIcon.setImageResource(R.drawable.sticker_icon_ani);
					stickerTabs[i].addView(stickerIcon, stickerIconParams);
				}
			}

			// The pager opens on page 0, which is an expression page, so tab 0 starts lit.
			stickerTabs[0].setBackgroundResource(R.drawable.sticker_page_box_0002);

			// Kept so that scrollStickerTab can move the strip when the page changes.
			stickerScrollView = (HorizontalScrollView) indicatorView.findViewById(R.id.chatExpression_sv_scroll);

			break;
		}
		default:
			break;
		}
		
		ViewScaler.scaleViewHierarchy(bottomPanel, scale);
	}

	/**
	 * Keeps the dots and the tab highlight in step with the pager. Only onPageSelected acts.
	 */
	private ViewPager.OnPageChangeListener stickerPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// All dots are hidden first. The loops below reveal only the dots for the kind of page
			// now shown.
			for (int i = 0; i < stickerPageCount; i++) {
				pageIndicators[i].setVisibility(View.GONE);
			}

			// An expression page shows one dot per expression page and lights the dot at its own
			// position.
			if (position < expressionPageInfo.pages) {
				for (int i = 0; i < expressionPageInfo.pages; i++) {
					pageIndicators[i].setVisibility(View.VISIBLE);
					pageIndicators[i].setImageResource(R.drawable.chat_sticker_page_0001);
				}

				pageIndicators[position].setImageResource(R.drawable.chat_sticker_page_0002);
			} else {
				// A sticker page shows dots only when its group spans more than one page. Example:
				// with 3 expression pages, page 5 is frame 2; if its group starts at frame 1 and
				// has 2 rows, dots 0 and 1 show and dot 5 - 3 - 1 = 1 is lit.
				int i = StickerManager.getGroupStart(position - expressionPageInfo.pages);
				if (StickerManager.getRowCount(i) > 1) {
					for (int j = 0; j < StickerManager.getRowCount(i); j++) {
						pageIndicators[j].setVisibility(View.VISIBLE);
						pageIndicators[j].setImageResource(R.drawable.chat_sticker_page_0001);
					}

					pageIndicators[position - expressionPageInfo.pages - StickerManager.getFrameStart(i)].setImageResource(R.drawable.chat_sticker_page_0002);
				}
			}

			scrollStickerTab(position);
		}
	};

	/**
	 * Expression pages light tab 0, and a sticker page lights the tab of its group (tab group +
	 * 1). The strip scrolls to the tab when the tab lies left of the current
	 * scroll or more than one panel width to its right; otherwise it stays. Example: tab width 100
	 * at scale 1, page 4 gives tab 3 at 300; with scroll 0 and a 720 px panel the strip stays at
	 * 0.
	 */
	private void scrollStickerTab(int index) {
		// Every tab is reset first, so only one tab is highlighted.
		for (RelativeLayout bgLayout : stickerTabs) {
			bgLayout.setBackgroundResource(R.drawable.sticker_page_box_0001);
		}

		if (index < expressionPageInfo.pages) {
			stickerTabs[0].setBackgroundResource(R.drawable.sticker_page_box_0002);
			stickerScrollView.scrollTo(0, 0);
		} else {
			// A sticker page maps to tab group + 1, because tab 0 is the expression tab.
			index = StickerManager.getGroupStart(index - expressionPageInfo.pages) + 1;
			stickerTabs[index].setBackgroundResource(R.drawable.sticker_page_box_0002);

			float tabBoxSize = getResources().getDimension(R.dimen.chat_sticker_btn_width);
			int result = (int) (tabBoxSize * ScreenScale.getScale() * index);

			Logger.debug("PageScroll: " + stickerScrollView.getScrollX() + " , " + result);
			if (result - stickerScrollView.getScrollX() <= bottomPanel.getWidth()) {
				if (result - stickerScrollView.getScrollX() <= 0) {
					result = Math.abs(result);
				} else {
					result = stickerScrollView.getScrollX();
				}
			}

			stickerScrollView.scrollTo(result, 0);
		}
	}

	/**
	 * Shows nothing while the activity is finishing or while another dialog is up, so a second
	 * request is dropped rather than queued. dialogType is set only when a dialog will actually
	 * appear.
	 */
	private void showCommonDialog(SpannableString text, SpannableString messageText, DialogType type) {
		if (isFinishing()) {
			return;
		}

		if (isDialogShowing()) {
			return;
		}

		dialogType = type;

		CommonDialog dialog = null;
		switch (type) {
		case MESSAGE: {	
			dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
			dialog.setTitleSpanned(text);
			dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
			dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
			break;
		}
		case XMPP: {
			dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
			dialog.setTitleSpanned(text);
			dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
			dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
			dialog.setRightButtonIcon(R.drawable.common_dialog_text_reconnect, R.drawable.common_btn_yell);
			break;
		}
		// SHOW_RATIONALE falls through and shares the cancel and authorize buttons with
		// ALWAYS_DENIED. The listener tells the two apart by dialogType.
		case SHOW_RATIONALE: {
		}
		case ALWAYS_DENIED: {
			dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
			dialog.setTitleSpanned(text);
			dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
			dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
			dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
			break;
		}
		case IM_CHECK_PHONE: {
			dialog = showCommonDialog(this, CommonDialog.Style.NORMAL);
			dialog.setTitleSpanned(text);
			dialog.setMessageSpanned(messageText);
			dialog.setMessageTextSize(16);
			dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
			dialog.setRightButtonIcon(R.drawable.common_dialog_text_gocheck, R.drawable.common_btn_yell);
			dialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);
			break;
		}
		default:
			break;
		}

		dialog.setListener(commonDialogListener);
		dialog.show();
	}

	/**
	 * Wraps plain strings for showCommonDialog. A null or empty message is passed on as null; only
	 * IM_CHECK_PHONE sets a message area.
	 */
	private void showDialog(String title, String message, DialogType type) {
		if (message == null || message.length() == 0) {
			showCommonDialog(new SpannableString(title), null, type);
		} else {
			showCommonDialog(new SpannableString(title), new SpannableString(message), type);
		}
	}
	
	/**
	 * The mask covers the chat while it is disconnected. Its click listener exists only while it
	 * is shown, and a tap reconnects through clickListener.
	 */
	private void setFullMaskVisible(boolean isShow) {
		if (isShow) {
			fullMaskView.setVisibility(View.VISIBLE);
			fullMaskView.setOnClickListener(clickListener);
		} else {
			fullMaskView.setVisibility(View.GONE);
			fullMaskView.setOnClickListener(null);
		}
	}

	/**
	 * Builds the peer's info card with a delete-friend or add-friend button, a blacklist button
	 * and a report button. Any earlier card is dismissed first, so only one is open at a time.
	 */
	private void showMemberInfoDialog(final UserInfo user, final boolean isFriend) {
		dismissMemberInfoDialog();

		memberInfoDialog = new ChatMemberInfoDialog(this, ChatMemberInfoDialog.Style.NORMAL, ScreenScale.getScale());
		memberInfoDialog.setButtonMode(ChatMemberInfoDialog.ButtonMode.SIMPLE);

		memberInfoDialog.setNickname(user.nickname);
		memberInfoDialog.loadAvatar(user.avatarUrl);
		memberInfoDialog.setLevel(user.level);
		memberInfoDialog.setVipLevel(user.vipLevel);

		if (isFriend) {
			memberInfoDialog.setLeftButton(R.string.memberInfoDialog_deleteFriend, R.drawable.chat_memberinfo_delete_btn);
		} else {
			memberInfoDialog.setLeftButton(R.string.memberInfoDialog_addFriend, R.drawable.chat_memberinfo_plus_btn);
		}
		memberInfoDialog.setRightButton(R.string.memberInfoDialog_blackList, R.drawable.chat_memberinfo_black_btn);

		memberInfoDialog.setCallback(new ChatMemberInfoDialog.MemberInfoCallback() {
			@Override
			public void onCloseClick() {
				memberInfoDialog.dismiss();
			}

			@Override
			public void onLeftClick() {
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

			@Override
			public void onRightClick() {
				memberInfoDialog.dismiss();
				// Blacklisting reuses AddFriendRequest, with 2 as the first parameter where the
				// friend actions pass 1, and uses its own callback.
				AddFriendRequest request = new AddFriendRequest(addBlacklistCallback);
				request.setParameter(2, 1, user.sid);
				request.send();
			}

			@Override
			public void onCenterClick() {
				memberInfoDialog.dismiss();
			}

			@Override
			public void onReportClick() {
				memberInfoDialog.dismiss();
				new NewCommonDialog.Builder(getString(R.string.memberInfoDialog_report_msg), R.drawable.common_dialog_text_agree, R.drawable.common_dialog_text_cancel_2)
						.build(ChatActivity.this, (d, which) -> {
							// Only the LEFT button files the report, which logs the member's id
							// and the peer's member id.
							switch (which) {
								case LEFT:
									Logger.report("ChatMessageReport", "MemberID:" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " otherID: " + user.memberId);
									break;
								default:
									break;
							}
						}).show();
			}

		});

		memberInfoDialog.show();
	}

	/**
	 * The preview is repositioned and restarted only when the slot under the finger changes, which
	 * the preview image's tag tracks. Leaving every slot hides the preview.
	 */
	private void showStickerPreview(View v, float x, float y) {
		int currentStickerIndex = findStickerIndex(v, x, y);
		if (currentStickerIndex != -1) {
			float iconSize = (float) (getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale());
			float stickerPreviewWidth = (float) (getResources().getDimension(R.dimen.chat_sticker_preload_view_width) * ScreenScale.getScale());

			if (stickerPreloadImage.getTag() == null || Integer.parseInt(stickerPreloadImage.getTag().toString()) != currentStickerIndex) {
				float positionX;
				// Previews for column 0 and column 3 are pinned to the panel edges so they stay on
				// screen, while middle columns are centred over the icon. Example: slot 5 is
				// column 1, so the preview sits at the slot's left + iconSize / 2 - previewWidth /
				// 2.
				if (currentStickerIndex % 4 == 0) {
					positionX = (float) (getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_left) * ScreenScale.getScale());
				} else if (currentStickerIndex % 4 == 3) {
					positionX = (float) (bottomPanel.getWidth() - getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_right) * ScreenScale.getScale() - stickerPreviewWidth);
				} else {
					positionX = stickerPositions[0][currentStickerIndex] + iconSize / 2 - stickerPreviewWidth / 2;
				}

				// Places the preview above the slot: slot top plus the panel's Y, minus the bottom
				// margin and minus the preview width, which also serves as its height.
				float positionY = (float) (stickerPositions[1][currentStickerIndex] + bottomPanel.getY() - getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_bottom) * ScreenScale.getScale() - stickerPreviewWidth);

				stickerPreloadLayout.setVisibility(View.VISIBLE);
				stickerPreloadLayout.setX(positionX);
				stickerPreloadLayout.setY(positionY);

				stickerPreloadImage.setTag(currentStickerIndex);
				// The frame is the sticker page index counted after the expression pages. It
				// selects the group and the image of the animated preview.
				int frame = stickerViewPager.getCurrentItem() - expressionPageInfo.pages;
				AnimationDrawable preview = StickerManager.getAnimation(StickerManager.getGroupStart(frame), StickerManager.getImageIndex(frame, currentStickerIndex));
				stickerPreloadImage.setImageDrawable(preview);
				preview.start();
				((ImageView) v.findViewById(100 + currentStickerIndex + expressionCount + (stickerViewPager.getCurrentItem() - expressionPageInfo.pages) * 8)).setPressed(true);

			}
		} else {
			resetStickerPressState(v);
		}
	}

	/**
	 * Resets the player and, if the playing row is on screen, restores its icon. With isReset the
	 * position is cleared and the speaker turned back on. Without it the position is kept, so a
	 * row click can tell whether the same row was tapped to stop it.
	 */
	private void stopVoicePlayback(boolean isReset) {
		if (playingVoicePosition >= 0) {
			voicePlayer.reset();
			// Only a row that is on screen has a child view to update. getChildAt takes the offset
			// from the first visible row.
			if (playingVoicePosition >= chatListView.getFirstVisiblePosition() && playingVoicePosition <= chatListView.getLastVisiblePosition()) {
				((ImageView) chatListView.getChildAt(playingVoicePosition - chatListView.getFirstVisiblePosition()).findViewById(R.id.chatListItem_iv_voiceImage)).setImageResource(R.drawable.chat_icon_voice_normal);
			}

			if (isReset) {
				playingVoicePosition = -1;
				setSpeakerphoneOn(true);
			}
		}
	}

	/**
	 * Acts only while isRecording is true. A recording that had started also disables the record
	 * image, and onRecordCancelled enables it again.
	 */
	private void stopVoiceRecording() {
		if (isRecording) {
			isRecording = false;

			uiHandler.removeCallbacks(voiceRecordTimeoutTask);
			voiceRecorder.stopRecording();
			if (isRecordingStarted) {
				isRecordingStarted = false;
				voiceRecordImage.setEnabled(false);
			}

			voiceRecordImage.setBackgroundResource(R.drawable.chat_input_btn_voice);
			voiceRecordText.setTextColor(getResources().getColor(R.color.c71_gray_07));
			voiceRecordText.setText(R.string.chatRoom_voice_start);

			isRecordingCancelPending = false;
			voiceButton.setClickable(true);
			optionButton.setClickable(true);
		}
	}
	
	/**
	 * Handles three request codes: 0 from the photo source picker, 1 from CaptureActivity with the
	 * chosen image, and 2 on return from the permission settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// prevent NPE.
		if (isServiceUnavailable()) {
			return;
		}
		
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {

				int btnId = data.getIntExtra("onButtonClick", 0);
				if (btnId == 1 || btnId == 2) {
					int type = btnId == 1 ? 1 : 2;

					// isCapturing is set before the capture screen starts, so the resize caused by
					// leaving this screen leaves the bottom panel alone.
					this.isCapturing = true;
					Intent i = new Intent(this, CaptureActivity.class);
					i.putExtra("type", type);
					i.putExtra("isCrop", false);
					i.putExtra("width", (int) getResources().getDimension(R.dimen.video_view_height));
					i.putExtra("height", (int) getResources().getDimension(R.dimen.video_view_width));
					startActivityForResult(i, 1);
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				final String filePath = data.getStringExtra("file_path");
				final String smallPath = data.getStringExtra("small_file_path");

				// For a blacklisted peer the captured file is removed and only a local notice is
				// shown.
				if (BlacklistManager.isBlacklisted(contact.getJid())) {
					CaptureActivity.removeFile(filePath);
					chatSession.addMessage(new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.chatRoom_message_be_ignored), ChatType.SYSTEM, ChatStyle.TEXT));
				} else if (filePath != null && filePath.length() > 0) {
					// The send waits 300 ms and is skipped if chatSession is null by then.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (chatSession != null) {
								chatSession.sendMediaMessage(filePath, smallPath, ChatStyle.PICTURE.toString(), -1);
							}
						}
					}, 300);
				}
			}
		} else if (requestCode == 2) {
			
			// Back from the settings screen, the audio permission is read again. If it is granted,
			// voice mode opens; if it is still missing, the settings dialog appears again.
			if( AndPermission.hasPermissions(this, Manifest.permission.RECORD_AUDIO) ) {
				voiceRecordImage.setVisibility(View.VISIBLE);
				voiceRecordText.setVisibility(View.VISIBLE);
				voiceButton.setBackgroundResource(R.drawable.chat_input_btn_keyboard);
				inputEdit.setVisibility(View.GONE);
			} else {
				showDialog(getString(R.string.permission_dialog_audio), null, DialogType.ALWAYS_DENIED);
			} 
		}
	}

	/**
	 * Back with the bottom panel open only closes the panel. super is not called, so the activity
	 * stays.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bottomPanel.getVisibility() == View.VISIBLE) {
				hideBottomPanel();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onAfterCreate() {

		// An out-of-range text size index falls back to 0, is saved, and the exception is reported
		// to Diagnostics.
		int typeIndex = ModelHelper.getInt(GlobalModel.GameFields.chatTextSizeIndex);
		try {
			messageTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[typeIndex]);
		} catch (ArrayIndexOutOfBoundsException e) {
			typeIndex = 0;
			messageTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[typeIndex]);
			ModelHelper.setInt(GlobalModel.GameFields.chatTextSizeIndex, typeIndex);
			Diagnostics.recordThrowable(e);
		}

		// Time text uses the chatTextSizes entry just before the message size. Example: index 2
		// takes entry 2 for messages and entry 1 for times; index 0 uses entry 0 for both.
		if (typeIndex > 0)
			timeTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[typeIndex - 1]);
		else
			timeTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[typeIndex]);

		// The jid extra must be present, because the equals calls below would throw on null.
		jid = getIntent().getStringExtra("jid");
		contact = new Contact(jid);

		isSelfChat = jid.equals(ModelHelper.getSelfJid());
		isCustomerService = jid.equals(ModelHelper.getCustomerServiceJid());

		avatarUrl = getIntent().getStringExtra("avatar_url");
		// A missing or empty avatar URL is stored on the contact as an empty string rather than
		// null.
		if (avatarUrl == null || avatarUrl.length() <= 0) {
			contact.setAvatarUrl("");
		} else {
			contact.setAvatarUrl(avatarUrl);
		}

		subject = getIntent().getStringExtra("subject");
		if (subject == null) {
			subject = "";
		}

		// The adapter must exist before initViews hands it to the list, and setupTopBar and
		// initViews both rely on the flags set above.
		messageAdapter = new ChatMessageAdapter(this);
		setupTopBar();
		initViews();

		// The recorder draws into voiceRecordingLayout, so it is created after initViews has bound
		// that view.
		voiceRecorder = new VoiceRecorder(ChatActivity.this, voiceRecordingLayout, ScreenScale.getScale(), 1);
		voiceRecorder.setListener(voiceRecordListener);

		soundEffectPlayer = new SoundEffectPlayer(this);
		// The send sound is loaded once here; ChatSessionCallback plays it.
		soundEffectPlayer.load("activity/effect/sendmsg.ogg");

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The sensor is only looked up here. onResumed registers the listener and onPaused removes
		// it.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	/**
	 * Final release of the sound player, the recorder and any open member card. onPaused frees the
	 * resources that are tied to resume.
	 */
	@Override
	protected void onCleanup() {
		if (soundEffectPlayer != null) {
			soundEffectPlayer.release();
			soundEffectPlayer = null;
		}

		if (voiceRecorder != null)
			voiceRecorder.release();

		dismissMemberInfoDialog();
	}

	@Override
	protected void onPaused() {
		// stop the media recorder and player.
		stopVoicePlayback(true);
		stopVoiceRecording();
		setSpeakerphoneOn(true);
		// The proximity listener is removed while paused, so no audio rerouting happens in the
		// background.
		sensorManager.unregisterListener(proximityListener);

		// The player is released here and rebuilt in onResumed.
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}

		if (chatSession != null) {
			chatSession.markRead(false);
			chatSession.unregisterListeners();
			chatSession.close();
		}

		// Unregisters only if onResumed registered, using the flag to avoid a second unregister.
		if (isReceiverRegistered) {
			isReceiverRegistered = false;
			unregisterReceiver(xmppStatusReceiver);
		}

		// Marks the list as scrolling, so rows redraw with still sticker bitmaps instead of
		// running animations while paused.
		isListScrolling = true;
		messageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResumed() {
		// A fresh MediaPlayer on each resume pairs with its release in onPaused.
		voicePlayer = new MediaPlayer();

		String bgPath = ModelHelper.getString(GlobalModel.GameFields.chatBackgroundPath);
		// A saved background path is decoded and used as the screen background. Without one, the
		// layout gets a plain colour.
		if (bgPath != null && bgPath.length() > 0) {
			ClickGuard.applyBackground(contentLayout, Drawable.createFromPath(bgPath));
		} else {
			ClickGuard.applyBackground(contentLayout, null);
			contentLayout.setBackgroundColor(getResources().getColor(R.color.cC));
		}

		// Paired with unregisterListener in onPaused.
		sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		if (!isReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AppConstants.BroadcastActions.xmppConnectionChangedAction);
			intentFilter.addAction(AppConstants.BroadcastActions.xmppConnectionRetryFailAction);
			registerReceiver(xmppStatusReceiver, intentFilter);
			isReceiverRegistered = true;
		}

		// History loads only if XMPP is connected and a session is available. Otherwise the screen
		// is masked and a reconnect is offered.
		if (XmppManager.getInstance().isConnected() && ensureChatSession()) {
			setFullMaskVisible(false);
			loadChatMessages();
		} else {
			setFullMaskVisible(true);
			showDialog(getString(R.string.dialog_message_xmpp_disconnect), null, DialogType.XMPP);
		}
		
		// Resumed rows go back to animated stickers.
		isListScrolling = false;
		messageAdapter.notifyDataSetChanged();

		// The appraisal bar is filled from the cached user only for ordinary peers, and only when
		// appraisalText was bound in initViews.
		if(!isSelfChat && !isCustomerService) {
			UserInfo user = UserInfoCache.getUser(jid);

			if (user != null && appraisalText != null) {
				String appraisal = AppConstants.formatAppraisalSymbol(this, user.appraisal, false);
				SpannableString appraisalString = new SpannableString(appraisal);
				UnderlineSpan underlineSpan = new UnderlineSpan();
				appraisalString.setSpan(underlineSpan, 0, appraisalString.length(), 0);

				appraisalText.setText(appraisalString);
				appraisalText.setTextColor(AppraisalColorUtil.getAppraisalColor(this, user.appraisal));

				// Result 0 shows the unknown-appraisal hint and result 1 the warning hint; any
				// other value hides the hint.
				int levelType = AppraisalColorUtil.getAppraisalResult(user.appraisal);
				if (levelType == 0) {
					appraisalHintText.setBackgroundColor(getResources().getColor(R.color.c72_blue_16));
					appraisalHintText.setText(R.string.appraisal_unknown);
					appraisalHintText.setVisibility(View.VISIBLE);
				} else if (levelType == 1) {
					appraisalHintText.setBackgroundColor(getResources().getColor(R.color.c73_red_07));
					appraisalHintText.setText(R.string.appraisal_warnning);
					appraisalHintText.setVisibility(View.VISIBLE);
				} else {
					appraisalHintText.setVisibility(View.GONE);
				}
			}
		}

		if (isSelfChat) {
			showToastNow("cs_counsel_page");
		} else if (isCustomerService) {
			showToastNow("award_center_page");
		}
	}

	private void sendTextMessage(String message) {
		sendMessage(message, ChatType.MY_SPEAK, ChatStyle.TEXT);
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_chat;
	}

	/**
	 * Content layout resize listener.(For keyboard pop-up listener)
	 */
	private int stickerPanelState = 1;
	/**
	 * stickerPanelState 2 means the option row was requested while the keyboard was judged open.
	 * stickerPanelMode is 2 while the keyboard is judged open and 1 while it is judged closed.
	 */
	private int stickerPanelMode = 1;

	/**
	 * Adapter that adapt a single 'new message' row view.
	 */
	private class ChatMessageAdapter extends BaseAdapter {
		/**
		 * Each row is one chat_list_msg layout plus a chat_list_view content block. The holder
		 * caches every child, and bindMessageContent hides all of them before showing the ones the
		 * style needs, because convertView may carry any earlier style.
		 */
		private final LayoutInflater inflater;

		/**
		 * Opens the anti-fraud help page in WebViewActivity. Its URL comes from ConfigSource, with
		 * parameters from ClickGuard.buildUrlParams(1) appended.
		 */
		private View.OnClickListener antiFraudListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ClickGuard.isFastClick()) {
					return;
				}

				String questionUrl = ConfigSource.getString("static_url_anti_fraud", "https://static.gameportal.example/mobile/Views/CSCenter/GP/contact.html");
				String params = ClickGuard.buildUrlParams(1);
				questionUrl += params;

				Intent intent = new Intent(ChatActivity.this, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.settings_question));
				intent.putExtra("url", questionUrl);
				startActivity(intent);
			}
		};

		public ChatMessageAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Rows map one to one onto messages, and the item id is simply the position.
		 */
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills the system row according to the style. Only TEXT, TIMESTAMP and
		 * FRAUD_QUESTIONS_ANSWERS are drawn; any other style leaves the row as it was.
		 */
		private void bindSystemMessage(MessageViewHolder holder, ChatMessage message) {
			switch (message.getStyle()) {
			case TEXT:
				holder.systemText.setText(message.getBody());
				holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
				holder.systemText.setOnClickListener(null);
				break;
			case TIMESTAMP:
				// TIMESTAMP bodies hold epoch milliseconds. Today's stamps show only the time with
				// the AM/PM marker, and older ones include the date.
				long timeStamp = Long.parseLong(message.getBody());
				Date date = new Date(timeStamp);

				DateFormat df = null;
				if (DateUtils.isToday(timeStamp)) {
					df = new SimpleDateFormat("aahh:mm", Locale.getDefault());
				} else {
					df = new SimpleDateFormat("yyyy/MM/dd aahh:mm", Locale.getDefault());
				}

				holder.systemText.setText(df.format(date));
				holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
				holder.systemText.setOnClickListener(null);
				break;
			case FRAUD_QUESTIONS_ANSWERS:
				SpannableString spannableString = new SpannableString(message.getBody());
				// Underlines characters 3 to 8 of the notice. The body must be at least 9
				// characters long, or setSpan throws.
				spannableString.setSpan(new UnderlineSpan(), 3, 9, 0);

				holder.systemText.setText(spannableString);
				holder.systemText.setTextColor(getResources().getColor(R.color.c26_blue_06));
				holder.systemText.setOnClickListener(antiFraudListener);
				break;
			default:
				break;
			}
		}

		private void bindMessageContent(MessageViewHolder holder, ChatMessage message) {
			// Every content view is hidden and cleared first, then each case reveals only its own
			// views.
			final double scale = ScreenScale.getScale();

			// hide views, you must notice this routine.
			holder.textView.setVisibility(View.GONE);

			holder.transferLayout.setVisibility(View.GONE);

			holder.uploadFailView.setVisibility(View.GONE);
			holder.uploadFailView.setOnTouchListener(null);
			holder.pictureView.setVisibility(View.GONE);
			holder.voiceLayout.setVisibility(View.GONE);
			holder.csAdLayout.setVisibility(View.GONE);
			holder.giftCenterLayout.setVisibility(View.GONE);
			holder.voiceLoadProgress.setVisibility(View.GONE);

			holder.pictureLoadProgress.setVisibility(View.GONE);
			holder.pictureMaskView.setVisibility(View.GONE);
			holder.gifView.setVisibility(View.GONE);

			holder.gifView.setImageDrawable(null);

			// switch on the ChatStyle ordinal
			switch (message.getStyle().ordinal()) {
			case 0: { // text
				holder.textView.setVisibility(View.VISIBLE);

				if (isSelfChat) {
					holder.textView.setAutoLinkMask(Linkify.WEB_URLS);
				}

				holder.textView.setText(holder.textView.getText(), TextView.BufferType.SPANNABLE);
				SpannableString spannableString = ExpressionUtils.toSpannableText(ChatActivity.this, message.getBody(), ScreenScale.getScale());

				// A nonzero font colour tints the whole message. A value of 0 keeps the layout's
				// colour.
				if (message.getFontColorInt() != 0) {
					int color = message.getFontColorInt();
					spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				holder.textView.setText(spannableString);
				// A long press opens ChatMessageInfoDialog for the sender when the sender is in
				// UserInfoCache, with a customer service flag for CS_SPEAK. Returning false leaves
				// the long click unconsumed.
				holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						UserInfo user = UserInfoCache.getUser(message.getFromBareAddress());
						if(user == null)
							return false;
						
						new ChatMessageInfoDialog.DialogFactory(message, user, message.getType() == ChatType.CS_SPEAK)
								.create(ChatActivity.this).show();
						
						return false;
					}
				});
				
				// Bubble colour by speaker: MY_SPEAK, CS_SPEAK and every other type each get their
				// own bubble.
				if (message.getType() == ChatType.MY_SPEAK) {
					holder.textView.setBackgroundResource(R.drawable.chat_text_bubble_w);
				} else if (message.getType() == ChatType.CS_SPEAK) {
					holder.textView.setBackgroundResource(R.drawable.chat_text_bubble_o);
				} else {
					holder.textView.setBackgroundResource(R.drawable.chat_text_bubble_g);
				}

				break;
			}
			case 1: { // sticker
				holder.gifView.setVisibility(View.VISIBLE);

				// Special codes always show a static bitmap. Other stickers show a still frame
				// while the list scrolls and a started animation when it is idle.
				if (StickerManager.isSpecialCode(message.getBody())) {
					holder.gifView.setImageBitmap(StickerManager.getStaticStickerBitmap(message.getBody()));
				} else if (isListScrolling) {
					holder.gifView.setImageBitmap(StickerManager.getStickerBitmapByCode(message.getBody()));
				} else {
					AnimationDrawable ani = StickerManager.getAnimationByCode(message.getBody());
					holder.gifView.setImageDrawable(ani);
					if (ani != null)
						ani.start();
				}

				break;
			}
			case 2: { // picture
				holder.pictureView.setVisibility(View.VISIBLE);
				if (message.getType() == ChatType.OTHER_SPEAK) {
					holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_g);
				} else if (message.getType() == ChatType.CS_SPEAK) {
					holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_o);
				} else {
					holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_w);
				}

				// The thumbnail and full-image URLs are the media host from
				// WebsiteFacade.getUrl(2) plus the parsed paths. Tapping the thumbnail previews
				// the full image.
				MediaBodyParser.Info info = MediaBodyParser.parse(message.getBody());
				final String picUrl = WebsiteFacade.getInstance().getUrl(2) + info.thumbPath;
				final String fullPath = WebsiteFacade.getInstance().getUrl(2) + info.remotePath;
				Logger.debug("Picture : " + picUrl);
				Logger.debug("Big Picture : " + fullPath);

				// The image reloads only when the URL tag changes, so a rebound row keeps its
				// image. Rows from other senders are cleared first, so a recycled picture does not
				// show while the new one loads.
				if (holder.pictureView.getTag() == null || !holder.pictureView.getTag().toString().equals(picUrl)) {

					if (message.getType() != ChatType.MY_SPEAK) {
						holder.pictureView.setImageDrawable(null);
					}

					holder.pictureView.setTag(picUrl);
					ImageLoader.loadImage(picUrl, holder.pictureView, AppConstants.ChatPictureDimens.chatPictureMaxWidth, AppConstants.ChatPictureDimens.chatPictureMaxHeight, 0, 2, picUrl);
					holder.pictureView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChatActivity.this, PreviewActivity.class);
							intent.putExtra("picture_url", fullPath);
							startActivity(intent);
						}
					});
				}
				
				break;
			}
			case 3: { // voice
				holder.voiceLayout.setVisibility(View.VISIBLE);
				holder.voiceRightText.setVisibility(View.GONE);
				holder.voiceLeftText.setVisibility(View.GONE);

				MediaBodyParser.Info voiceInfo = MediaBodyParser.parse(message.getBody());
				int intervalWidth = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width_interval) * scale);
				ViewGroup.LayoutParams params = holder.voiceBgView.getLayoutParams();
				int maxWidth = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width) * scale);
				params.width = maxWidth;

				// The bubble widens by one interval per second from 3 to 10 seconds, and beyond
				// that by duration / 10 + 7 intervals. Example: 5 seconds gives base + 3, 10 gives
				// base + 8, 30 gives base + 10, and 2 or less stays at base.
				if (voiceInfo.duration > 2 && voiceInfo.duration <= 10) {
					params.width = (int) (maxWidth + (voiceInfo.duration - 2) * intervalWidth);
				} else if (voiceInfo.duration > 10) {
					params.width = (int) (maxWidth + (voiceInfo.duration / 10 + 7) * intervalWidth);
				}

				// Own clips put the icon, rotated 180 degrees, at the right of the bubble with the
				// length on the left, and never show the unread dot. Received clips mirror this
				// layout.
				if (message.getType() == ChatType.MY_SPEAK) {
					holder.voiceBgView.setBackgroundResource(R.drawable.chat_text_bubble_w);
					holder.voiceImageView.setRotation(180);

					RelativeLayout.LayoutParams voiceImageLayoutParams = new RelativeLayout.LayoutParams((int) ((getResources().getDimension(R.dimen.chat_voice_icon_width) * scale)), (int) ((getResources().getDimension(R.dimen.chat_voice_icon_height) * scale)));
					voiceImageLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.chatListItem_iv_voiceBg);
					voiceImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					voiceImageLayoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_wide) * scale);
					holder.voiceImageView.setLayoutParams(voiceImageLayoutParams);

					holder.voiceLeftText.setVisibility(View.VISIBLE);
					holder.voiceLeftText.setText(voiceInfo.duration + "\"");

					holder.voiceHintView.setVisibility(View.GONE);
				} else {
					if (message.getType() == ChatType.OTHER_SPEAK) {
						holder.voiceBgView.setBackgroundResource(R.drawable.chat_text_bubble_g);
					} else {
						holder.voiceBgView.setBackgroundResource(R.drawable.chat_text_bubble_o);
					}
					holder.voiceImageView.setRotation(0);

					RelativeLayout.LayoutParams voiceImageLayoutParams = new RelativeLayout.LayoutParams((int) ((getResources().getDimension(R.dimen.chat_voice_icon_width) * scale)), (int) ((getResources().getDimension(R.dimen.chat_voice_icon_height) * scale)));
					voiceImageLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.chatListItem_iv_voiceBg);
					voiceImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					voiceImageLayoutParams.leftMargin = (int) (getResources().getDimension(R.dimen.common_margin_wide) * scale);
					holder.voiceImageView.setLayoutParams(voiceImageLayoutParams);

					holder.voiceRightText.setVisibility(View.VISIBLE);
					holder.voiceRightText.setText(voiceInfo.duration + "\"");

					// A received clip shows the unread dot until its body carries the read flag.
					if (voiceInfo.read) {
						holder.voiceHintView.setVisibility(View.GONE);
					} else {
						holder.voiceHintView.setVisibility(View.VISIBLE);
					}
				}

				break;
			}
			case 4: { // upload progress
				// Upload rows describe a local file still being sent; the style name inside the
				// body says whether it is a voice clip or a picture.
				final UploadBodyParser.Info info = UploadBodyParser.parse(message.getBody());

				Logger.debug("ProgressState : " + info.state);

				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				// ImageLoader.computeScale fits them into the chat picture limits.
				BitmapFactory.Options uploadOpts = new BitmapFactory.Options();
				uploadOpts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(info.localPath, uploadOpts);

				double imageScale = ImageLoader.computeScale(uploadOpts.outWidth, uploadOpts.outHeight, AppConstants.ChatPictureDimens.chatPictureMaxWidth, AppConstants.ChatPictureDimens.chatPictureMaxHeight);
				int targetWidth = (int) (uploadOpts.outWidth * imageScale);
				int targetHeight = (int) (uploadOpts.outHeight * imageScale);

				if (info.styleName.equals(ChatStyle.VOICE.toString())) {
					holder.voiceLayout.setVisibility(View.VISIBLE);
					holder.voiceRightText.setVisibility(View.GONE);
					holder.voiceLeftText.setVisibility(View.GONE);

					float chatVoiceBubbleWidthInterval = getResources().getDimension(R.dimen.chat_voice_bubble_width_interval);
					ViewGroup.LayoutParams voiceParams = holder.voiceBgView.getLayoutParams();
					// A voice upload uses the base bubble width plus two intervals, the width case
					// 3 gives a 4-second clip.
					voiceParams.width = (int) (getResources().getDimension(R.dimen.chat_voice_bubble_width) * scale) + (int) (chatVoiceBubbleWidthInterval * scale) * 2;

					holder.voiceBgView.setBackgroundResource(R.drawable.chat_text_bubble_w);
					holder.voiceImageView.setRotation(180);

					RelativeLayout.LayoutParams voiceImageLayoutParams = new RelativeLayout.LayoutParams((int) ((getResources().getDimension(R.dimen.chat_voice_icon_width) * scale)),
							(int) ((getResources().getDimension(R.dimen.chat_voice_icon_height) * scale)));
					voiceImageLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.chatListItem_iv_voiceBg);
					voiceImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					voiceImageLayoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_wide) * scale);
					holder.voiceImageView.setLayoutParams(voiceImageLayoutParams);

					holder.voiceHintView.setVisibility(View.GONE);
				} else {
					// Pictures are decoded in full and drawn through BitmapUtil.combineBitmaps at
					// the fitted size. A size of zero or less is reported through Diagnostics
					// instead.
					List<Bitmap> bitmaps = new ArrayList<Bitmap>();

					uploadOpts.inJustDecodeBounds = false;
					bitmaps.add(BitmapFactory.decodeFile(info.localPath, uploadOpts));

					if (targetWidth > 0 && targetHeight > 0) {
						Bitmap newBitmap = BitmapUtil.combineBitmaps(bitmaps, targetWidth, targetHeight, 3);
						holder.pictureView.setVisibility(View.VISIBLE);
						holder.pictureView.setOnClickListener(null);
						holder.pictureView.setImageBitmap(newBitmap);
						holder.pictureView.setTag(info.localPath);
						holder.pictureView.setBackgroundResource(R.drawable.chat_text_bubble_w);
					} else {
						Diagnostics.getReportListener().onError(
								new RuntimeException("imageScale :" + imageScale + "targetWidth :" + targetWidth +
										"targetHeight :" + targetHeight +
										"ChatPictureParams.maxWidth :" + AppConstants.ChatPictureDimens.chatPictureMaxWidth +
										"ChatPictureParams.maxHeight :" + AppConstants.ChatPictureDimens.chatPictureMaxHeight +
										"options.outWidth :" + uploadOpts.outWidth +
										"options.outHeight :" + uploadOpts.outHeight), null);
					}
				}

				// States 3 and 4 show a retry icon; states 0 and 1 show progress. A retry sets
				// state 3 back to 0 and state 4 back to 1, then writes the new body through
				// updateMessageState and updateExtra.
				switch (info.state) {
				case 3:
				case 4:
					holder.uploadFailView.setVisibility(View.VISIBLE);
					holder.uploadFailView.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP: {
								// The retry icon is darkened while pressed and restored on release
								// or cancel.
								v.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00000000));
								if (ChatActivity.this.chatSession != null) {
									stopVoicePlayback(true);

									// retry the failed upload
									if (info.state == 3) {
										info.state = 0;
									} else {
										info.state = 1;
									}

									ChatActivity.this.chatSession.updateMessageState(ModelHelper.getSelfJid(), message.getType().toString(), message.getStyle().toString(), message.getBody(), info.toString());
									ChatActivity.this.chatSession.updateExtra(info.toString());
								}
								break;
							}
							case MotionEvent.ACTION_DOWN:
								v.getBackground().setColorFilter(new LightingColorFilter(0x88808080, 0x00000000));
								break;
							}

							return false;
						}
					});

					break;
				case 0:
				case 1:
					// While uploading, a voice clip shows its own spinner. A picture gets a mask
					// and a spinner sized and placed over the image.
					if (info.styleName.equals(ChatStyle.VOICE.toString())) {
						holder.voiceLoadProgress.setVisibility(View.VISIBLE);
					} else {

						ViewGroup.LayoutParams layoutParams = holder.pictureMaskView.getLayoutParams();
						layoutParams.width = targetWidth;
						layoutParams.height = targetHeight;
						holder.pictureMaskView.setVisibility(View.VISIBLE);

						holder.pictureLoadProgress.setVisibility(View.VISIBLE);
						int chatBoxMarginLeft = (int) (getResources().getDimension(R.dimen.chat_box_w_margin_left));

						RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.pictureLoadProgress.getLayoutParams();
						// Centres the spinner over the image. Example: image width 300, progress
						// width 40 at scale 1 and a box margin of 20 give a left margin of 130 +
						// 20 = 150.
						layoutParams1.leftMargin = (int) ((layoutParams.width - getResources().getDimension(R.dimen.chat_progress_width) * scale) / 2 + chatBoxMarginLeft);

						layoutParams1 = (RelativeLayout.LayoutParams) holder.pictureMaskView.getLayoutParams();
						layoutParams1.leftMargin = chatBoxMarginLeft;
						layoutParams1.topMargin = (int) (getResources().getDimension(R.dimen.chat_box_w_margin_top));
					}

					break;
				default:
					break;
				}

				break;
			}
			case 5: { // customer service ad
				// Customer service ad: a title, link text with a default, an HTML body with
				// working links, and an image and link that are used only for http and https URLs.
				CsAdHelper.AdInfo ad = CsAdHelper.parse(message.getBody());
				if (ad != null) {
					int imageWidth = (int) (getResources().getDimension(R.dimen.chat_cs_ad_image_width));
					int imageHeight = (int) (getResources().getDimension(R.dimen.chat_cs_ad_image_height));

					holder.csTitleText.setText(ad.title);
					if (ad.linkText != null && ad.linkText.length() > 0) {
						holder.csOpenLinkText.setText(ad.linkText);
					} else {
						holder.csOpenLinkText.setText(getResources().getString(R.string.chatRoom_cs_ad_open_link));
					}
					Spanned msg = Html.fromHtml(ad.html);
					holder.csMessageText.setText(msg);
					holder.csMessageText.setMovementMethod(LinkMovementMethod.getInstance());

					if (ad.imageUrl.startsWith("http://") || ad.imageUrl.startsWith("https://")) {
						ImageLoader.loadImage(ad.imageUrl, holder.csImageView, imageWidth, imageHeight, 0, 0);
					} else {
						holder.csImageView.setImageDrawable(null);
					}

					holder.csAdLayout.setVisibility(View.VISIBLE);

					View.OnClickListener clickedListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ad.linkUrl.startsWith("http://") || ad.linkUrl.startsWith("https://")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(ad.linkUrl));
								startActivity(intent);
							}
						}
					};

					holder.csImageView.setOnClickListener(clickedListener);
					holder.csOpenLinkLayout.setOnClickListener(clickedListener);
				} else {
					Logger.error("got an exception during parse cs ad message\n" + message.getBody());
				}

				break;
			}
			case 6: { // transfer
				TransferHelper.TransferInfo transfer = TransferHelper.parse(message.getBody());
				// Transfer card. States 1, 2 and 3 pick the button text and other states use a
				// default; state 5 also shows the completed mark.
				if (transfer != null) {
					holder.transferInfoLayout.setVisibility(View.VISIBLE);
					holder.transferHintText.setVisibility(View.GONE);

					holder.serialText.setText(transfer.serialNo);
					holder.transferNicknameText.setText(transfer.nickname);
					holder.statusText.setText(transfer.status);
					holder.statusContentText.setText(transfer.statusContent);
					switch (transfer.state) {
					case 1:
						holder.confirmText.setText(getString(R.string.chatRoom_transfer_query_state));
						break;
					case 2:
						holder.confirmText.setText(getString(R.string.chatRoom_transfer_confirm));
						break;
					case 3:
						holder.confirmText.setText(getString(R.string.chatRoom_transfer_agree));
						break;
					default:
						holder.confirmText.setText(getString(R.string.chatRoom_transfer_query_info));
						break;
					}

					if (transfer.state == 5) {
						holder.completeText.setVisibility(View.VISIBLE);
					} else {
						holder.completeText.setVisibility(View.GONE);
					}

					holder.openTransferLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int serial = 0;
							try {
								serial = Integer.parseInt(transfer.serialNo);
							} catch (NumberFormatException e) {
							}

							Intent intent;
							// States 4 and 5 open the record tab and other states the center tab.
							// A serial that is not a number is sent as 0.
							if (transfer.state != 4 && transfer.state != 5) {
								intent = new Intent(ChatActivity.this, NewMainActivity.class);
								intent.putExtra("serial", serial);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
								intent.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
								intent.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.CENTER.ordinal());
							} else {
								intent = new Intent(ChatActivity.this, NewMainActivity.class);
								intent.putExtra("serial", serial);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
								intent.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
								intent.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.RECORD.ordinal());
							}

							startActivity(intent);
							finish();
						}
					});

					holder.transferLayout.setVisibility(View.VISIBLE);
				} else {
					Logger.error("got an exception during parse transfer message\n" + message.getBody());
				}

				break;
			}
			case 7: { // deleted message
				// A deleted message switches the row to the system layout with a fixed notice,
				// overriding the speak layout that getView chose.
				holder.systemLayout.setVisibility(View.VISIBLE);
				holder.speakLayout.setVisibility(View.GONE);
				holder.systemText.setText(getString(R.string.chatRoom_message_deleted));
				holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
				holder.systemText.setOnClickListener(null);
				break;
			}
			case 8: { // transfer hint
				// Transfer hint rows show the body as hint text and always open the transfer
				// center.
				holder.transferInfoLayout.setVisibility(View.GONE);
				holder.transferHintText.setVisibility(View.VISIBLE);
				holder.transferHintText.setText(message.getBody());
				holder.confirmText.setText(getString(R.string.chatRoom_transfer_query_info));
				holder.openTransferLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatActivity.this, NewMainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
						intent.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
						intent.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.CENTER.ordinal());
						startActivity(intent);
						finish();
					}
				});
				holder.transferLayout.setVisibility(View.VISIBLE);
				break;
			}
			case 10: { // first reserve ad
				// The first-reserve ad reuses the customer service ad views with local text and a
				// local image. Both the image and the link open the top-up tab.
				ReserveHelper.ReserveInfo reserve = ReserveHelper.parse(message.getBody());
				if (reserve != null) {
					holder.csTitleText.setText(reserve.title);
					holder.csMessageText.setText(reserve.text);
					holder.csImageView.setImageResource(reserve.imageRes);
					holder.csOpenLinkText.setText(getString(R.string.ad_firstReserve_link_text));
					holder.csAdLayout.setVisibility(View.VISIBLE);

					View.OnClickListener clickedListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ClickGuard.isFastClick()) {
								return;
							}

							Intent intent = new Intent(ChatActivity.this, NewMainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
							intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
							startActivity(intent);
							finish();
						}
					};

					holder.csImageView.setOnClickListener(clickedListener);
					holder.csOpenLinkLayout.setOnClickListener(clickedListener);
				} else {
					Logger.error("got an exception during parse first reserve ad message\n" + message.getBody());
				}
				break;
			}
			case 11: { // virtual treasure
				// Gift rows hide the title when it is empty, load the icon according to the gift
				// type, and open a destination chosen by type when the link is tapped.
				GiftHelper.GiftInfo gift = GiftHelper.parse(message.getBody());
				if(gift != null) {
					holder.giftCenterLayout.setVisibility(View.VISIBLE);
					
					holder.giftTitleText.setText(gift.title);
					holder.giftMessageText.setText(gift.message); 
					
					if (gift.title == null || gift.title.length() == 0) {
						holder.giftTitleText.setVisibility(View.GONE);
					} else {
						holder.giftTitleText.setVisibility(View.VISIBLE);
					}
					
					// Types 2 and 3 load a remote image, passing whether the type is 3. Local
					// images use iconRes as a drawable resource id.
					if (gift.type == 3 || gift.type == 2) {
						holder.giftImageView.setTag(GiftHelper.getImageUrl(gift.iconRes, gift.type == 3));
						ImageLoader.loadImage(
								GiftHelper.getImageUrl(gift.iconRes, gift.type == 3),
								holder.giftImageView,
								(int) (getResources().getDimension(R.dimen.treasureComposite_fragment_size)),
								(int) (getResources().getDimension(R.dimen.treasureComposite_fragment_size)),
								0,
								2,
								R.drawable.ic_291,
								R.drawable.ic_291,
								GiftHelper.getImageUrl(gift.iconRes, gift.type == 3));
					} else if(gift.isLocal) {
						holder.giftImageView.setImageResource(gift.iconRes);
					} else {
						holder.giftImageView.setTag(GiftHelper.getImageUrl(gift.iconRes));
						ImageLoader.loadImage(
								GiftHelper.getImageUrl(gift.iconRes),
								holder.giftImageView,
								(int) (getResources().getDimension(R.dimen.treasureComposite_fragment_size)),
								(int) (getResources().getDimension(R.dimen.treasureComposite_fragment_size)),
								0,
								2,
								R.drawable.ic_291,
								R.drawable.ic_291,
								GiftHelper.getImageUrl(gift.iconRes));
					}

					holder.giftLinkText.setText(gift.linkText);
					
					View.OnClickListener clickedListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent;
							// Type 1 only shows an info dialog. Types 2, 3, 10 and 11 open the bag
							// box tab, 4 the card tab, 6 the gift tab, 5 LaugbeActivity and 8 the
							// top-up page; other types do nothing.
							switch (gift.type) {
							case 1:
								showDialog(getString(R.string.treasureComposite_title_info), null, DialogType.MESSAGE);
								break;
							case 2:// guide to bag.
							case 3:
								intent = new Intent(ChatActivity.this, NewMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
								intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
								startActivity(intent);
								break;
							case 4:// guide to card tab
								intent = new Intent(ChatActivity.this, NewMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
								intent.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
								startActivity(intent);
								break;
							case 5:
								intent = new Intent(ChatActivity.this, LaugbeActivity.class);
								startActivity(intent);
								break;
							case 6:// guide to gift tab
								intent = new Intent(ChatActivity.this, NewMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
								intent.putExtra("sub_page_index", BagFragment.Tab.GIFT.ordinal());
								startActivity(intent);
								break;
							case 8:// guide top up.
								String topUpTypeUrl = WebsiteFacade.getInstance().getUrl(0) + "/MVC/DynamicPages/MobileApp/Bank/PointBuyType";
								intent = new Intent(ChatActivity.this, WebViewActivity.class);
								intent.putExtra("title", getString(R.string.bank_top_up_title));
								intent.putExtra("url", topUpTypeUrl);

								startActivity(intent);
								break;
							case 10:// guide bag.
							case 11:// guide bag.
								intent = new Intent(ChatActivity.this, NewMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
								intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
								startActivity(intent);
								break;
							default:
								break;
							}
						}
					};
					
					holder.giftLinkLayout.setOnClickListener(clickedListener);
				} else {
					Logger.error("got an exception during parse vt fragment message\n" + message.getBody());
				}
				
				break;
			}
			default:
				Logger.warn("invalid chat style: " + message.getStyle().toString());
				break;
			}
		}

		/**
		 * Holds the fixed row parts passed to the constructor, plus the content views that
		 * bindContent looks up after the content block is inflated.
		 */
		private final class MessageViewHolder {
			public RelativeLayout systemLayout;
			public TextView systemText;

			public RelativeLayout speakLayout;
			public ImageView iconLeftView;
			public ImageView iconRightView;

			public LinearLayout holderLayout;
			public TextView nicknameView;
			public TextView appraisalView;

			// sub views - message content.
			public LinearLayout contentLayout = null;

			// for text
			public TextView textView = null;
			public ImageView gifView = null;
			public ImageView uploadFailView = null;

			// for picture
			public RoundedImageView pictureView = null;
			public ProgressBar pictureLoadProgress = null;
			public RoundedImageView pictureMaskView = null;

			// for transfer
			public LinearLayout transferLayout = null;
			public LinearLayout transferInfoLayout = null;
			public TextView serialText = null;
			public TextView transferNicknameText = null;
			public TextView statusText = null;
			public TextView statusContentText = null;
			public TextView completeText = null;
			public TextView transferHintText = null;
			public RelativeLayout openTransferLayout = null;
			public TextView confirmText = null;

			// for cs ad
			public LinearLayout csAdLayout = null;
			public TextView csTitleText = null;
			public ImageView csImageView = null;
			public TextView csMessageText = null;
			public RelativeLayout csOpenLinkLayout = null;
			public TextView csOpenLinkText = null;

			// for voice
			public ProgressBar voiceLoadProgress = null;
			public RelativeLayout voiceLayout = null;
			public ImageView voiceBgView = null;
			public ImageView voiceImageView = null;
			public TextView voiceLeftText = null;
			public TextView voiceRightText = null;
			public ImageView voiceHintView = null;

			// for gift center (virtual treasure)
			public LinearLayout giftCenterLayout = null;
			public TextView giftTitleText = null;
			public ImageView giftImageView = null;
			public TextView giftMessageText = null;
			public RelativeLayout giftLinkLayout = null;
			public TextView giftLinkText = null;

			public MessageViewHolder(RelativeLayout systemLayout, TextView systemText,
									 RelativeLayout speakLayout, ImageView iconLeftView, ImageView iconRightView, LinearLayout holderLayout,
									 TextView nicknameView, TextView appraisalView) {
				this.systemLayout = systemLayout;
				this.systemText = systemText;
				this.speakLayout = speakLayout;
				this.iconLeftView = iconLeftView;
				this.iconRightView = iconRightView;
				this.holderLayout = holderLayout;
				this.nicknameView = nicknameView;
				this.appraisalView = appraisalView;
			}

			/**
			 * Must run once per holder before any bind. It also attaches the content block under
			 * holderLayout.
			 */
			public void bindContent(LinearLayout view) {
				contentLayout = view;

				// bind views.
				textView = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_textview);
				uploadFailView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_upload_fail);
				pictureView = (RoundedImageView) contentLayout.findViewById(R.id.chatListItem_iv_picture);
				pictureMaskView = (RoundedImageView) contentLayout.findViewById(R.id.chatListItem_iv_pictureMask);
				pictureLoadProgress = (ProgressBar) contentLayout.findViewById(R.id.chatListItem_pb_pictureLoad);

				transferLayout = (LinearLayout) contentLayout.findViewById(R.id.chatListItem_ll_transfer);
				transferInfoLayout = (LinearLayout) contentLayout.findViewById(R.id.chatListItem_ll_transferInfo);
				serialText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_serial);
				transferNicknameText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_nickname);
				statusText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_status);
				statusContentText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_statusContent);
				completeText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_complete);
				transferHintText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_transferHint);
				openTransferLayout = (RelativeLayout) contentLayout.findViewById(R.id.chatListItem_rl_open_transfer);
				confirmText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_confirm);

				csAdLayout = (LinearLayout) contentLayout.findViewById(R.id.chatListItem_ll_cs_ad);
				csTitleText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_cs_title);
				csImageView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_cs_image);
				csMessageText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_cs_message);
				csOpenLinkLayout = (RelativeLayout) contentLayout.findViewById(R.id.chatListItem_rl_cs_open_link);
				csOpenLinkText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_cs_open_link);

				voiceLayout = (RelativeLayout) contentLayout.findViewById(R.id.chatListItem_rl_voice);
				voiceBgView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_voiceBg);
				voiceImageView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_voiceImage);
				voiceLeftText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_voiceLeftText);
				voiceRightText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_voiceRightText);
				voiceHintView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_voiceHint);
				voiceLoadProgress = (ProgressBar) contentLayout.findViewById(R.id.chatListItem_pb_voiceLoad);
				
				giftCenterLayout = (LinearLayout) contentLayout.findViewById(R.id.chatListItem_ll_gift_center);
				giftTitleText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_gift_title);
				giftImageView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_gift_image);
				giftMessageText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_gift_message);
				giftLinkLayout = (RelativeLayout) contentLayout.findViewById(R.id.chatListItem_rl_gift_link);
				giftLinkText = (TextView) contentLayout.findViewById(R.id.chatListItem_tv_gift_linkText);
				
				gifView = (ImageView) contentLayout.findViewById(R.id.chatListItem_iv_gifview);

				holderLayout.addView(contentLayout);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// messages.get(position) is the entry this row shows; the switch below picks its
			// layout by type.
			MessageViewHolder holder = null;
			View view = null;
			final ChatMessage message = messages.get(position);

			// New rows are inflated, get their text sizes from the values set in onAfterCreate,
			// and are scaled once. Recycled rows keep that scaling and reuse the holder stored in
			// their tag.
			if (convertView == null) {
				// create layout.
				view = inflater.inflate(R.layout.chat_list_msg, parent, false);
				view.setClickable(false);

				holder = new MessageViewHolder(
						(RelativeLayout) view.findViewById(R.id.chatMsg_rl_system),
						(TextView) view.findViewById(R.id.chatMsg_tv_systemMessage),
						(RelativeLayout) view.findViewById(R.id.chatMsg_rl_speak),
						(ImageView) view.findViewById(R.id.chatMsg_iv_iconLeft),
						(ImageView) view.findViewById(R.id.chatMsg_iv_iconRight),
						(LinearLayout) view.findViewById(R.id.chatMsg_ll_chatContent),
						(TextView) view.findViewById(R.id.chatMsg_tv_nickname),
						(TextView) view.findViewById(R.id.chatMsg_tv_appraisal));
				// The content views are inflated separately, and bindContent adds them under the
				// holder's content layout.
				holder.bindContent((LinearLayout) inflater.inflate(R.layout.chat_list_view, null));
				holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
				holder.textView.setMaxWidth((int) (getResources().getDimension(R.dimen.chat_text_max_width) * ScreenScale.getScale()));
				holder.systemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);

				view.setTag(holder);

				ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
			} else {
				view = convertView;
				holder = (MessageViewHolder) convertView.getTag();
			}

			// dynamic determine holder content
			switch (message.getType()) {
			// NONE is logged and its body is shown as plain system text.
			case NONE:
				Logger.error("ChatType.ERROR from " + message.getFromBareAddress());
				holder.systemLayout.setVisibility(View.VISIBLE);
				holder.speakLayout.setVisibility(View.GONE);
				holder.systemText.setText(message.getBody());
				holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
				holder.systemText.setOnClickListener(null);
				break;
			case SYSTEM:
				holder.systemLayout.setVisibility(View.VISIBLE);
				holder.speakLayout.setVisibility(View.GONE);
				bindSystemMessage(holder, message);
				break;
			// COMPOSITE rows show content without an avatar, a nickname or an appraisal.
			case COMPOSITE:
				holder.systemLayout.setVisibility(View.GONE);
				holder.speakLayout.setVisibility(View.VISIBLE);

				holder.iconLeftView.setVisibility(View.GONE);
				holder.iconRightView.setVisibility(View.GONE);
				holder.nicknameView.setVisibility(View.GONE);
				holder.appraisalView.setVisibility(View.GONE);

				this.bindMessageContent(holder, message);
				break;
			case OTHER_SPEAK:
				holder.systemLayout.setVisibility(View.GONE);
				holder.speakLayout.setVisibility(View.VISIBLE);

				holder.iconLeftView.setVisibility(View.VISIBLE);
				holder.iconRightView.setVisibility(View.GONE);
				holder.nicknameView.setVisibility(View.VISIBLE);
				holder.appraisalView.setVisibility(View.VISIBLE);

				// In self and customer service chats the other side is always drawn as support,
				// whatever the cache holds.
				if (isSelfChat || isCustomerService) {
					holder.iconLeftView.setImageResource(R.drawable.chat_avatar_support);
					holder.nicknameView.setText(R.string.cs_name);
				} else if ("default".equals(contact.getAvatarUrl())) {
					holder.iconLeftView.setImageResource(R.drawable.ic_default_avatar);
					holder.nicknameView.setText("");
				} else {
					UserInfo user = UserInfoCache.getUser(jid);
					if (user != null) {
						ImageLoader.loadImage(
								user.avatarUrl,
								holder.iconLeftView,
								AppConstants.HeadIconDimens.headIconWidth,
								AppConstants.HeadIconDimens.headIconHeight,
								AppConstants.HeadIconDimens.radiusCommonIcon,
								2,
								R.drawable.ic_default_avatar,
								R.drawable.ic_default_avatar,
								null);
						holder.nicknameView.setText(user.nickname);

						String appraisal = AppConstants.formatAppraisalSymbol(ChatActivity.this, user.appraisal, true);
						SpannableString appraisalString = new SpannableString(appraisal);
						UnderlineSpan underlineSpan = new UnderlineSpan();
						appraisalString.setSpan(underlineSpan, 0, appraisalString.length(), 0);

						holder.appraisalView.setTextColor(AppraisalColorUtil.getAppraisalColor(ChatActivity.this, user.appraisal));
						holder.appraisalView.setText(appraisalString);

						holder.appraisalView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openAppraisalExplanation();
							}
						});
					} else {
						holder.iconLeftView.setImageResource(R.drawable.ic_default_avatar);
						holder.nicknameView.setText("");
					}
				}

				this.bindMessageContent(holder, message);
				break;
			case MY_SPEAK: // for own speak
				holder.systemLayout.setVisibility(View.GONE);
				holder.speakLayout.setVisibility(View.VISIBLE);

				holder.iconLeftView.setVisibility(View.GONE);
				holder.iconRightView.setVisibility(View.VISIBLE);
				holder.nicknameView.setVisibility(View.GONE);
				holder.appraisalView.setVisibility(View.GONE);

				String iconPath = ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL);

				ImageLoader.loadImage(
						iconPath,
						holder.iconRightView,
						AppConstants.HeadIconDimens.headIconWidth,
						AppConstants.HeadIconDimens.headIconHeight,
						AppConstants.HeadIconDimens.radiusCommonIcon,
						2,
						R.drawable.ic_default_avatar,
						R.drawable.ic_default_avatar,
						null);

				this.bindMessageContent(holder, message);
				break;
			case CS_SPEAK:
				holder.systemLayout.setVisibility(View.GONE);
				holder.speakLayout.setVisibility(View.VISIBLE);

				holder.iconLeftView.setVisibility(View.VISIBLE);
				holder.iconRightView.setVisibility(View.GONE);
				holder.nicknameView.setVisibility(View.VISIBLE);
				holder.appraisalView.setVisibility(View.GONE);

				holder.iconLeftView.setImageResource(R.drawable.chat_avatar_support);
				holder.nicknameView.setText(R.string.cs_name);

				this.bindMessageContent(holder, message);
				break;
			default:
				break;
			}

			// A new avatar listener is set on every bind, so it always refers to this row's
			// message.
			if (holder.iconLeftView != null) {
				holder.iconLeftView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// No member card opens in self or customer service chats or while
						// recording. Members without a verified phone get the verification dialog.
						if (isSelfChat || isCustomerService || isRecording) {
							return;
						}

						if (ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
							UserInfo user = UserInfoCache.getUser(message.getFromBareAddress());
							if (user == null) {
								Logger.warn("got a invalid user in chat, jid: " + message.getFromBareAddress());
								return;
							}

							boolean isFriend = FriendManager.isFriend(user.jid);
							showMemberInfoDialog(user, isFriend);

						} else {
							showDialog(getString(R.string.checkPhone_title), getString(R.string.checkPhone_message), DialogType.IM_CHECK_PHONE);
						}

					}
				});
			}

			// The voice animation follows playingVoicePosition rather than the view, so a recycled
			// view that held the playing row stops animating.
			if (playingVoicePosition == position) {
				AnimationDrawable voiceAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_chat_voice_play);
				holder.voiceImageView.setImageDrawable(voiceAnim);
				voiceAnim.start();
			} else {
				holder.voiceImageView.setImageResource(R.drawable.chat_icon_voice_normal);
			}

			// Captured for the click handlers below, which update the icon of the row that was
			// tapped.
			final MessageViewHolder voiceHolder = holder;
			// Upload rows play the local file directly. Other rows download the clip first.
			if (message.getStyle() == ChatStyle.UPLOAD_PROGRESS) {
				holder.voiceBgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final UploadBodyParser.Info info = UploadBodyParser.parse(message.getBody());
						String voicePath = info.localPath;
						try {
							stopVoicePlayback(false);

							// Tapping the playing row again stops it. stopVoicePlayback(false)
							// reset the player but kept the position, and that position is
							// compared here.
							if (playingVoicePosition == position) {
								playingVoicePosition = -1;
							} else {
								setSpeakerphoneOn(isSensorNear);

								voiceHolder.voiceImageView.setImageResource(R.drawable.chat_icon_voice_playing_0001);
								playingVoicePosition = position;

								AnimationDrawable voiceAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_chat_voice_play);
								voiceHolder.voiceImageView.setImageDrawable(voiceAnim);
								voiceAnim.start();

								final FileInputStream fis = new FileInputStream(voicePath);

								voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										playingVoicePosition = -1;
										voicePlayer.reset();
										setSpeakerphoneOn(true);
										try {
											fis.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										voiceHolder.voiceImageView.setImageResource(R.drawable.chat_icon_voice_normal);
									}
								});

								// MediaPlayer allows the descriptor to be closed once
								// setDataSource returns, so the finally block closes it before
								// prepare.
								try {
									voicePlayer.setDataSource(fis.getFD());
								} finally {
									fis.close();
								}
								voicePlayer.prepare();
								voicePlayer.start();
							}
						} catch (Exception e) {
							Logger.debug("Voice Play Error! - \n" + e.toString());
						}

					}
				});
			} else {
				holder.voiceBgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final MediaBodyParser.Info info = MediaBodyParser.parse(message.getBody());
						final String voiceUrl = WebsiteFacade.getInstance().getUrl(2) + info.remotePath;
						try {
							stopVoicePlayback(false);

							if (playingVoicePosition == position) {
								playingVoicePosition = -1;
							} else {
								setSpeakerphoneOn(isSensorNear);

								voiceHolder.voiceImageView.setImageResource(R.drawable.chat_icon_voice_playing_0001);
								playingVoicePosition = position;

								AnimationDrawable voiceAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_chat_voice_play);
								voiceHolder.voiceImageView.setImageDrawable(voiceAnim);
								voiceAnim.start();

								// Remote clips are downloaded with BitmapUtils.downloadFile and
								// played from the downloaded file. A download error is logged.
								BitmapUtils.downloadFile(voiceUrl, new Response.Listener<File>() {
									@Override
									public void onResponse(File response) {
										try {
											final FileInputStream fis = new FileInputStream(response.getPath());

											try {
												voicePlayer.setDataSource(fis.getFD());
											} finally {
												fis.close();
											}
											voicePlayer.prepare();
											voicePlayer.start();

											voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												@Override
												public void onCompletion(MediaPlayer mp) {
													playingVoicePosition = -1;
													voicePlayer.reset();
													setSpeakerphoneOn(true);
													try {
														fis.close();
													} catch (IOException e) {
														e.printStackTrace();
													}
													voiceHolder.voiceImageView.setImageResource(R.drawable.chat_icon_voice_normal);
												}
											});

											// mark the voice message as played
											String updateBody = MediaBodyParser.build(info.remotePath, null, info.duration, true);
											// The new body keeps the path and duration with the
											// read flag set, so the unread dot is gone on the next
											// redraw.
											chatSession.updateMessageState(message.getToBareAddress(), message.getType().toString(), message.getStyle().toString(), message.getBody(), updateBody);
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
							}
						} catch (Exception e) {
							Logger.debug("Voice Play Error! - \n" + e.toString());
						}
					}
				});
			}

			return view;
		}
	}

	/**
	 * Receives session message events and mirrors them into messages. Each one ends with a list
	 * refresh posted to uiHandler.
	 */
	private class ChatMessageCallback implements MessageCallback {
		@Override
		public void onMessageUpdated(String uid, String status, String oldBody, String newBody) {
			// Events missing any of the four values are ignored.
			if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(status) || TextUtils.isEmpty(oldBody) || TextUtils.isEmpty(newBody))
				return;
			
			for (final ChatMessage chatMessage : messages) {
				
				if (TextUtils.isEmpty(chatMessage.getFromBareAddress()) || TextUtils.isEmpty(chatMessage.getBody()))
					continue;
				
				// The first message from uid whose body equals oldBody gets the new body and a
				// style parsed from status. The list is edited in place, and only the redraw is
				// posted.
				if ((chatMessage.getFromBareAddress().equals(uid)) && (chatMessage.getBody().equals(oldBody))) {
					chatMessage.setBody(newBody);
					chatMessage.setStyle(ChatMessage.parseStyle(status));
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

		@Override
		public void onMessageReceived(final ChatMessage chatMessage) {
			Logger.debug("receive message from bare jid: " + chatMessage.getFromBareAddress());

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Messages without a body are dropped.
					if (chatMessage.getBody() != null) {
						appendMessage(chatMessage);

						// Only the member's own messages scroll the list to the bottom; incoming
						// ones leave the position alone.
						if (chatMessage.getFromBareAddress() != null && chatMessage.getFromBareAddress().equals(ModelHelper.getSelfJid()))
							chatListView.setSelection(messages.size() - 1);
					}
				}
			});
		}

		@Override
		public void onHistoryReloaded() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					messages.clear();
					if (chatSession != null) {
						if (!jid.equals(ModelHelper.getSelfJid()) && !jid.equals(ModelHelper.getCustomerServiceJid())) {
							ChatMessage message = new ChatMessage("", ModelHelper.getSelfJid(), getString(R.string.realTime_fraud_message), ChatType.SYSTEM, ChatStyle.FRAUD_QUESTIONS_ANSWERS);
							messages.add(message);
						}
						messages.addAll(chatSession.getMessages());
					}
					messageAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Acts only on avatar updates and on incoming message notices; the other room events are
	 * ignored.
	 */
	private class ChatSessionCallback implements MucRoomListener {
		@Override
		public void onAvatarUpdated(String jid, String avatarUrl) {
			// Updates both the user cache and this chat's contact, so the next redraw picks up the
			// new avatar.
			UserInfoCache.updateAvatar(jid, avatarUrl);
			contact.setAvatarUrl(avatarUrl);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					messageAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onSubjectChanged(String message) {
		}

		@Override
		public void onRoomEvent(String message, String info) {
		}

		@Override
		public void onMessageReceived(String uid, String type, String style, long duration) {
			// The send sound and a 150 ms vibration run only when the first argument equals the
			// string of ChatStyle.VOICE.
			if (uid.equals(ChatStyle.VOICE.toString())) {
				soundEffectPlayer.play("activity/effect/sendmsg.ogg", false);
				Vibrator myVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.vibrate(150);
			}
		}

		@Override
		public void onMemberCountChanged(int status) {
		}

		@Override
		public void onInputStateChanged(boolean successed) {
		}
	}

	/**
	 * Serves the prebuilt page views. instantiateItem adds the cached view to the pager and
	 * returns the view itself as the key, which isViewFromObject compares by identity.
	 */
	private class StickerPagerAdapter extends PagerAdapter {
		private final ArrayList<View> pageViews;

		public StickerPagerAdapter(ArrayList<View> pageViews) {
			this.pageViews = pageViews;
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
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Builds the expression and sticker pages in the background.
	 */
	private class LoadStickersTask extends AsyncTask<Void, Void, ArrayList<View>> {
		/**
		 * Builds views on a worker thread while holding the stickerPageViews lock. showBottomPanel
		 * takes the same lock before it sets the adapter.
		 */
		Context context;

		public LoadStickersTask(Context context) {
			this.context = context;
		}

		@Override
		protected ArrayList<View> doInBackground(Void... params) {
			synchronized (stickerPageViews) {
				double scale = ScreenScale.getScale();
				LayoutInflater layoutInflater = getLayoutInflater();
				// The counters restart at zero because view ids are assigned from them as views
				// are created.
				expressionCount = 0;
				tuzkiCount = 0;

				// expression pages: 3 rows, ids from 100, delete button ids from 500
				for (int page = 0; page < expressionPageInfo.pages; page++) {
					View view = layoutInflater.inflate(R.layout.chat_bottom_expression_layout, null);
					LinearLayout picLayout = (LinearLayout) view.findViewById(R.id.chatExpression_ll_bottomPicLayout);
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					rowParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
					rowParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);

					// Each expression page has three rows of up to seven icons.
					LinearLayout[] rows = new LinearLayout[3];
					for (int row = 0; row < 3; row++) {
						rows[row] = new LinearLayout(context);
						picLayout.addView(rows[row], rowParams);
					}

					int count;
					// The last page holds count % pageSize items, or a full page when that is 0.
					// Example: count 50 and pageSize 20 give 3 pages of 20, 20 and 10.
					if (page == expressionPageInfo.pages - 1) {
						count = expressionPageInfo.count % expressionPageInfo.pageSize;
					} else {
						count = expressionPageInfo.pageSize;
					}
					if (count == 0) {
						count = expressionPageInfo.pageSize;
					}

					for (int i = 0; i < count; i++) {
						ImageView expressionView = new ImageView(context);
						expressionView.setBackgroundResource(R.drawable.chat_selector_btn_sticker);
						// Each expression view's id is 100 plus its running index across all
						// pages, so clickListener maps it back with getExpressionId(id - 100).
						expressionView.setImageResource(ExpressionUtils.getExpressionId(expressionPageInfo.pageSize * page + i));
						expressionView.setId(expressionCount + 100);
						expressionView.setClickable(true);
						expressionView.setOnClickListener(clickListener);
						LinearLayout.LayoutParams expressionParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.chat_expression_width),
								(int) getResources().getDimension(R.dimen.chat_expression_height));
						expressionParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_left);
						expressionParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_right);
						// Seven expressions per row: indexes 0 to 6 go in row 0, 7 to 13 in row 1,
						// and 14 onward in row 2.
						rows[i / 7].addView(expressionView, expressionParams);
						expressionCount++;
					}

					ImageView deleteView = new ImageView(context);
					deleteView.setBackgroundResource(R.drawable.chat_selector_btn_sticker_delete);
					deleteView.setId(page + 500);
					deleteView.setClickable(true);
					deleteView.setOnClickListener(clickListener);
					LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.chat_delete_width),
							(int) getResources().getDimension(R.dimen.chat_delete_height));
					deleteParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_left);
					deleteParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_right);
					deleteParams.gravity = Gravity.CENTER_VERTICAL;
					// On a full page the delete key goes in the last row. On a short last page it
					// goes in row (expressionCount % 20) / 7. Example: 50 expressions leave 10 on
					// the last page, and 50 % 20 / 7 = 1, so row 1.
					if (count == expressionPageInfo.pageSize) {
						rows[2].addView(deleteView, deleteParams);
					} else {
						rows[expressionCount % 20 / 7].addView(deleteView, deleteParams);
					}

					ViewScaler.scaleViewHierarchy(view, scale);
					stickerPageViews.add(view);
				}

				// sticker pages: 2 rows of 4
				int stickerCount = StickerManager.getStickerCount();
				for (int sticker = 0; sticker < stickerCount; sticker++) {
					// Each sticker group fills getRowCount(sticker) pages, placed in order after
					// all the expression pages.
					int rowCount = StickerManager.getRowCount(sticker);
					for (int page = 0; page < rowCount; page++) {
						View view = layoutInflater.inflate(R.layout.chat_bottom_expression_layout, null);
						LinearLayout picLayout = (LinearLayout) view.findViewById(R.id.chatExpression_ll_bottomPicLayout);
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						rowParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_thin) / scale);
						rowParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_thin) / scale);

						LinearLayout[] rows = new LinearLayout[2];
						for (int row = 0; row < 2; row++) {
							rows[row] = new LinearLayout(context);
							picLayout.addView(rows[row], rowParams);
						}

						int count = 8;
						int remainder;
						// Every page of a group but the last is full. The last page holds
						// itemCount % 8 items, or 8 when that is 0. Example: 12 items over 2 pages
						// give 8, then 4.
						if (page < rowCount - 1) {
							remainder = 8;
						} else {
							remainder = StickerManager.getImageCount(sticker) % 8;
						}
						if (remainder != 0) {
							count = remainder;
						}

						for (int i = 0; i < count; i++) {
							ImageView stickerView = new ImageView(context);
							stickerView.setBackgroundResource(R.drawable.chat_selector_btn_sticker);
							// The image index within the group is page * 8 + i.
							stickerView.setImageBitmap(StickerManager.getStickerImage(sticker, page * 8 + i));
							// Sticker ids continue directly after the expression ids, in creation
							// order across all groups.
							stickerView.setId(tuzkiCount + 100 + expressionCount);
							stickerView.setTag(String.valueOf(sticker));
							// Type 1 stickers send on click. Pages of type 2 get a
							// StickerTouchListener instead, for a long-press preview and a send on
							// release.
							if (StickerManager.getType(sticker) == 1) {
								stickerView.setClickable(true);
								stickerView.setOnClickListener(clickListener);
							}
							LinearLayout.LayoutParams stickerParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.chat_tuzki_width),
									(int) getResources().getDimension(R.dimen.chat_tuzki_height));
							stickerParams.leftMargin = (int) getResources().getDimension(R.dimen.chat_tuzki_margin_left);
							stickerParams.rightMargin = (int) getResources().getDimension(R.dimen.chat_tuzki_margin_right);
							// i / 4 % 2 puts slots 0 to 3 in row 0 and slots 4 to 7 in row 1.
							rows[i / 4 % 2].addView(stickerView, stickerParams);
							tuzkiCount++;
						}

						ViewScaler.scaleViewHierarchy(view, scale);
						if (StickerManager.getType(sticker) == 2) {
							view.setOnTouchListener(new StickerTouchListener());
						}
						stickerPageViews.add(view);
					}
				}

				return stickerPageViews;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<View> list) {
			stickerPagerAdapter = new StickerPagerAdapter(list);
			if (stickerViewPager != null) {
				stickerViewPager.setAdapter(stickerPagerAdapter);
			}
		}
	}

	/**
	 * Handles touches on animated sticker pages: a long press shows a preview,
	 * releasing over a sticker sends it.
	 */
	private class StickerTouchListener implements View.OnTouchListener {
		/**
		 * The down position and the touched view, which longPressTask reads when it fires.
		 */
		private float downX;
		private float downY;
		private View touchedView;
		private Runnable longPressTask = new Runnable() {
			@Override
			public void run() {
				// Locks pager scrolling so that moving the finger changes the preview instead of
				// the page.
				isStickerLongPressing = true;
				stickerViewPager.setCanScroll(false);
				showStickerPreview(touchedView, downX, downY);
			}
		};

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				touchedView = view;
				downX = event.getX();
				downY = event.getY();
				// A hold of 1000 ms without moving more than 30 px starts the preview.
				uiHandler.postDelayed(longPressTask, 1000L);
				// The slot under the finger shows as pressed at once, before the long press
				// decides anything.
				int index = findStickerIndex(view, downX, downY);
				if (index != -1) {
					((ImageView) view.findViewById(index + 100 + expressionCount + (stickerViewPager.getCurrentItem() - expressionPageInfo.pages) * 8)).setPressed(true);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				uiHandler.removeCallbacks(longPressTask);
				if (isStickerLongPressing) {
					isStickerLongPressing = false;
					stickerViewPager.setCanScroll(true);
				}
				resetStickerPressState(view);
				// Releasing over a slot sends that sticker whether or not the preview was shown.
				int index = findStickerIndex(view, event.getX(), event.getY());
				if (index != -1) {
					int frame = stickerViewPager.getCurrentItem() - expressionPageInfo.pages;
					sendMessage(StickerManager.getStickerCode(StickerManager.getGroupStart(frame), StickerManager.getImageIndex(frame, index)),
							ChatType.MY_SPEAK, ChatStyle.GIF);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// Movement is measured as |dx| + |dy|. Example: dx 20 and dy 15 give 35, which is
				// over 30, so the long press is dropped.
				if (Math.abs(downX - event.getX()) + Math.abs(downY - event.getY()) > 30) {
					uiHandler.removeCallbacks(longPressTask);
				}
				if (isStickerLongPressing) {
					showStickerPreview(view, event.getX(), event.getY());
				}
				break;
			// Cancel undoes the long-press state without sending anything.
			case MotionEvent.ACTION_CANCEL:
				uiHandler.removeCallbacks(longPressTask);
				if (isStickerLongPressing) {
					isStickerLongPressing = false;
					stickerViewPager.setCanScroll(true);
				}
				resetStickerPressState(view);
				break;
			// A second finger ends the press highlight and the pending preview.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				uiHandler.removeCallbacks(longPressTask);
				resetStickerPressState(view);
				break;
			default:
				uiHandler.removeCallbacks(longPressTask);
				break;
			}
			// Returns true, so this view keeps receiving the rest of the gesture.
			return true;
		}
	}

	/**
	 * A tab click listener created for each tab in showBottomPanel. Tab 0 jumps to page 0.
	 */
	private class StickerTabClickListener implements View.OnClickListener {
		private final int tabIndex;

		public StickerTabClickListener(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		@Override
		public void onClick(View view) {
			if (tabIndex != 0) {
				stickerViewPager.setCurrentItem(tabIndex + 1);
			} else {
				stickerViewPager.setCurrentItem(0);
			}
		}
	}
}
