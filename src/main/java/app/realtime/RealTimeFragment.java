/*
 * Runs one live group chat room inside the main activity. It joins a multi-user chat room off the
 * main thread, mirrors that room's messages into a list (trimmed to the newest 999 as new messages
 * arrive) and draws them with a ListView adapter that picks a layout by message type and style.
 * Room, request and connection callbacks post their list and view work to a main-looper Handler. A
 * bottom panel offers text input, inline expressions and animated stickers; the sticker pages are
 * built once in the background and reused, and each cell's view id encodes its index so one click
 * listener can decode it. Joins start from onResumed, connection broadcasts, the retry mask and
 * the channel list, and every path goes through joinChannel, which sets roomJid before the join
 * task starts.
 */
package app.realtime;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;
import app.debug.Diagnostics;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sgt.apk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.message.GiftHelper;
import history.ChatHistoryManager;
import muc.MessageCallback;
import muc.MucManager;
import muc.MucRoom;

import sgt.o8app.dialog.ChatMessageInfoDialog;
import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppraisalColorUtil;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.main.ExpressionUtils;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.StickerManager;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.receivers.NetworkConnectivityReceiver;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.common.ChatMemberInfoDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.FixedGridLayoutManager;
import sgt.o8app.ui.common.FixedLinearLayoutManager;
import sgt.o8app.ui.common.ResizeLayout;
import sgt.o8app.ui.common.ScrollControlViewPager;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.common.WheelMarqueeTextView;
import sgt.o8app.ui.realtime.PlayerListActivity;
import sgt.o8app.ui.settings.LaugbeActivity;
import sgt.o8app.ui.settings.MyTreasureActivity;
import sgt.o8app.ui.settings.MyVirtualActivity;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.model.ChannelInfo;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteFriendRequest;
import sgt.utils.website.request.SearchMemberDataRequest;

public class RealTimeFragment extends BaseFragment {

    // view variables
    private View                          rootView             = null;
    /**
     * Root of the chat content; onResumed applies the saved background image or a plain color to
     * it, once per change of the backgroundChanged flag.
     */
    private ResizeLayout                  resizeLayout         = null;
    /**
     * Covers the chat while disconnected; setFullMaskVisible gives it the click listener only
     * while it is shown, and a click retries the connection or the join.
     */
    private TextView                      fullMaskView         = null;
    /**
     * Holds the sticker panel. Its visibility doubles as the panel-open flag: code across the
     * class checks VISIBLE before clearing it and restoring the toolbar.
     */
    private RelativeLayout                bottomPanel          = null;
    /**
     * One dot per page, sized to pageCount in initViews and recreated each time showStickerPanel
     * rebuilds the panel.
     */
    private ImageView[]                   pageIndicators       = null;
    /**
     * Tab 0 selects the expression pages and tab i the sticker group i - 1, so there is one more
     * tab than sticker groups.
     */
    private RelativeLayout[]              tabLayouts           = null;
    /**
     * Created anew by every showStickerPanel call, so it is null until the panel first opens; the
     * touch and preview code read its current item to locate sticker cells.
     */
    private ScrollControlViewPager        stickerPager         = null;
    private CustomButton                  stickerButton        = null;
    private CustomButton                  sendButton           = null;
    private EditText                      inputEdit            = null;
    private ListView                      chatListView         = null;
    private RelativeLayout                stickerPreviewView   = null;
    private ImageView                     stickerPreviewImage  = null;
    private HorizontalScrollView          tabScrollView        = null;

    // im variables
    private String                        roomJid              = null;
    /**
     * Display name of the channel a switch is heading for; non-null from switchChannel until the
     * join task ends, and while it is set the send button does nothing.
     */
    private String                        pendingChannel       = null;
    /**
     * Room joined last, assigned on the join task's background thread; sendMessage drops messages
     * while it is null.
     */
    private MucRoom                       mucRoom              = null;
    /**
     * Backing list of ChatAdapter; addMessage trims it to the newest 999 entries, while
     * refreshMessages and onHistoryReloaded rebuild it from the room's history.
     */
    private final List<ChatMessage>       messages             = new ArrayList<>();
    /**
     * Kept as fields so the same listener instances are registered on each room that
     * refreshMessages sets up.
     */
    private final MessageCallback         messageListener      = new MessageListener();
    private final MucRoomListener         mucListener          = new MucRoomListener();
    /**
     * Created in onSetup and used by nearly every redraw path, so those paths rely on onSetup
     * having run first.
     */
    private ChatAdapter                   chatAdapter          = null;
    /**
     * Index returned by markRead(true) in refreshMessages, used to place the list after a join.
     */
    private int                           scrollIndex          = -1;
    /**
     * Pairs registerReceiver in onResumed with unregisterReceiver in onPaused so neither call runs
     * twice in a row.
     */
    private boolean                       receiverRegistered   = false;

    // sticker variables
    private int                           emojiCount           = 0;
    /**
     * Count of sticker cells built; sticker ids run from 100 + emojiCount to 99 + emojiCount +
     * gifCount.
     */
    private int                           gifCount             = 0;
    /**
     * Number of page dots: the larger of the expression page count and the longest sticker group,
     * so one row of dots serves every page set.
     */
    private int                           pageCount            = 0;
    private int                           tabCount             = 0;
    private StickerPagerAdapter           stickerPagerAdapter;
    /**
     * Expression layout from ExpressionUtils (pages, pageSize, count). Sticker pages follow its
     * pages in the pager, so currentItem - pages is a sticker page index.
     */
    private ExpressionUtils.PageInfo      stickerPack;
    /**
     * True from a one-second hold on a draggable sticker page until the finger lifts; while true
     * the pager cannot swipe and each move updates the preview.
     */
    private boolean                       stickerDragging      = false;
    /**
     * Top-left corners of the 8 sticker cells, row [0] for x and row [1] for y, laid out as 2 rows
     * of 4; filled once in initViews and used for hit tests and preview placement.
     */
    private float[][]                     stickerPositions     = new float[2][8];
    // 貼圖頁陣列
    private ArrayList<View>               pageViews            = new ArrayList<>();
    /**
     * Started in initViews and stopped in onTearDown.
     */
    private WheelMarqueeTextView          marqueeText          = null;
    private RecyclerView                  channelListView      = null;
    /**
     * Width of one channel column as read from the layout; toggleChannelList resets the list to
     * it, or to twice it for two columns.
     */
    private int                           channelListWidth     = 0;
    private ImageView                     channelArrow         = null;
    private LinearLayout                  onlineButton         = null;

    /**
     * Pixel size for message text, with chatNameSize one step smaller for system lines; set in
     * refreshChannelPanel and applied only when a row view is first created.
     */
    private int                           chatTextSize         = 0;
    private int                           chatNameSize         = 0;

    /**
     * While true, animated stickers are drawn as still bitmaps; set during list scrolling and
     * while the fragment is paused.
     */
    private boolean                       isScrolling          = false;
    /**
     * Whether the input holds any character other than a space or newline; inputWatcher sets it
     * and sendInput refuses to send without it.
     */
    private boolean                       hasTextInput         = false;

    /**
     * Main-looper handler: room, request and timer callbacks post here before touching views or
     * the adapter.
     */
    private Handler                       mainHandler          = new Handler(Looper.getMainLooper());
    /**
     * At most one member dialog is kept; showMemberInfoDialog closes the previous one first.
     */
    private ChatMemberInfoDialog          memberInfoDialog     = null;
    /**
     * Shows the stored channel name; a successful switch rewrites it with the pending name.
     */
    private TextView                      channelNameView      = null;
    /**
     * Time in milliseconds of the last channel-list refresh request, for the 10-second throttle in
     * toggleChannelList.
     */
    private long                          lastChannelRefresh   = 0;

    /**
     * Request code passed to PlayerListActivity.start.
     */
    private final int playerRequestCode = 881;

    /**
     * Joins roomJid in the background, then on the main thread either shows the new room or
     * reports the failure. On success the previous room is left only if its jid differs; on
     * failure roomJid and the stored current channel fall back to the previous room, so the
     * fragment keeps pointing at a room it still holds.
     */
    private class JoinChannelTask extends AsyncTask<Void, Void, Boolean> {

        private String errorMessage         = null;
        /**
         * When true, a failed join also shows the disconnect mask and dialog; only the connection
         * broadcast path passes true, while resume, retry and channel switching pass false.
         */
        private final boolean showDisconnectOnFail;

        public JoinChannelTask(boolean showDisconnect) {
            this.showDisconnectOnFail = showDisconnect;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MucManager mucManager = ChatHistoryManager.getInstance().getMucManager();
            // Without a chat manager the task returns false with no error message, so the failure
            // shows no toast.
            if (mucManager == null) {
                Logger.warn("join " + roomJid + " fail, because mMucManager == null !!!");
            } else {
                // Taken before the join so the old room can be left on success or restored on
                // failure.
                MucRoom oldRoom = mucRoom;
                int joinResult = mucManager.joinRoom(roomJid, null);
                // A result of 1 marks a successful join; any other value is an error code, and 503
                // is reported as a full channel.
                if (joinResult == 1) {
                    // join success
                    ModelHelper.setString(GlobalModel.ProfileKeys.currentChannel, roomJid);

                    // If the manager gives back no room object the code falls through to return
                    // false with errorMessage still null.
                    mucRoom = mucManager.getRoom(roomJid);
                    if (mucRoom != null) {
                        // A successful join asks the history manager for a fresh channel list.
                        ChatHistoryManager.getInstance().refreshChannelList();
                        // Rejoining the same jid keeps the room; only a different previous room is
                        // left.
                        if (oldRoom != null && !oldRoom.getRoomJid().equals(roomJid)) {
                            ChatHistoryManager.getInstance().leaveChannel(oldRoom.getRoomJid());
                        }
                        return true;
                    }
                } else {
                    // fall back to the previous room, if any
                    if (oldRoom != null) {
                        // Falls back to the room held before, keeping roomJid and the stored
                        // current channel in step; with no previous room both are cleared.
                        roomJid = oldRoom.getRoomJid();
                        ModelHelper.setString(GlobalModel.ProfileKeys.currentChannel, roomJid);
                    } else {
                        roomJid = null;
                        ModelHelper.setString(GlobalModel.ProfileKeys.currentChannel, "");
                    }

                    // construct error message
                    if (joinResult == 503) {
                        errorMessage = getString(R.string.realTime_channel_is_full);
                    } else {
                        // The numeric result code is passed into the message string.
                        errorMessage = getString(R.string.realTime_channel_join_fail, joinResult);
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // isServiceUnavailable comes from BaseFragment; when it is true the task leaves the UI
            // and pendingChannel untouched.
            if (isServiceUnavailable()) return;

            NewMainActivity activity = (NewMainActivity) getActivity();
            if (activity == null) return;

            if (success) {
                // update message display
                refreshMessages();

                // update channel state
                onChannelStateChanged(true);

                // Hides the disconnect mask now that a room is joined.
                setFullMaskVisible(false);

                // A switch updates the stored and shown channel name only after its join succeeds;
                // a failed switch keeps the old name.
                if (pendingChannel != null) {
                    ModelHelper.setString(GlobalModel.GameFields.channelName, pendingChannel);
                    channelNameView.setText(pendingChannel);
                }

                activity.dismissProgress();
            } else {
                // show toast message
                if (errorMessage != null) {
                    // Failures without a message, the no-manager and no-room cases, show no toast.
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                // restore top bar display
                activity.dismissProgress();

                // should show disconnect
                if (showDisconnectOnFail) {
                    setFullMaskVisible(true);
                    leaveChannel();
                    // Closes an open sticker panel and brings the toolbar back, the same steps the
                    // broadcast receiver takes on disconnect.
                    if (bottomPanel.getVisibility() == View.VISIBLE) {
                        clearBottomPanel();
                        setBottomPanelVisible(true);
                    }
                    activity.showDialog(getString(R.string.dialog_message_realtime_disconnect),
                            null,
                            NewMainActivity.DialogType.REALTIME_DISCONNECT);
                }
            }

            // Ends the switch, which lets the send button work again.
            pendingChannel = null;
        }
    }

    /**
     * Appends one message and drops the oldest once the list passes 999: the add that makes 1000
     * removes index 0, so the size stays 999. The list is redrawn after each call, so callers post
     * it to the main thread.
     */
    private void addMessage(ChatMessage message) {
        messages.add(message);

        if (messages.size() > 999) {
            messages.remove(0);
        }

        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from the current room's history after a join and registers this fragment's
     * callbacks on that room; with no room the list is simply emptied.
     */
    private void refreshMessages() {
        messages.clear();
        if (mucRoom != null) {
            mucRoom.addMessageCallback(messageListener);
            mucRoom.addListener(mucListener);

            messages.addAll(mucRoom.getMessages());

            // markRead(true) returns the index used below to place the list.
            scrollIndex = mucRoom.markRead(true);
        }

        // Also re-reads the text size, which may reset the adapter and rebuild every row.
        refreshChannelPanel();

        // restore the saved scroll position
        if (scrollIndex > 2 && scrollIndex < messages.size() - 1) {
            // Shows two earlier messages above the saved index when it lies strictly between 2 and
            // the last index: with 50 messages and index 10 the list opens at 8. Otherwise the
            // index is used as it is.
            chatListView.setSelection(scrollIndex - 2);
        } else {
            chatListView.setSelection(scrollIndex);
        }
    }

    /**
     * Marks the room read, drops its listeners, closes it and forgets it, so sendMessage sends
     * nothing until the next join.
     */
    private void leaveChannel() {
        if (mucRoom != null) {
            mucRoom.markRead(false);
            mucRoom.unregisterListeners();
            mucRoom.close();
        }
        mucRoom = null;
    }

    /**
     * Closes and forgets the member dialog; safe to call when none is open.
     */
    private void dismissMemberInfo() {
        if (memberInfoDialog != null) {
            memberInfoDialog.dismiss();
            memberInfoDialog = null;
        }
    }

    /**
     * Receives message events from the room; every change to the visible list ends in a redraw
     * posted to mainHandler.
     */
    private class MessageListener implements MessageCallback {
        @Override
        public void onMessageUpdated(final String from, final String style, final String oldMessage, final String message) {
            for (ChatMessage m : messages) {
                // Finds the first message from the same sender whose body equals the old text and
                // replaces its body and style; if none matches, only the redraw happens.
                if (m.getFromBareAddress().equals(from) && m.getBody().equals(oldMessage)) {
                    m.setBody(message);
                    m.setStyle(ChatMessage.parseStyle(style));
                    break;
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    chatAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onHistoryReloaded() {
            // Reloads the whole history on the main thread, leaving the list empty when no room is
            // joined.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    messages.clear();
                    if (mucRoom != null) {
                        messages.addAll(mucRoom.getMessages());
                    }
                    chatAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onMessageReceived(final ChatMessage message) {
            Logger.debug("receive message from jid: " + message.getFromBareAddress());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Messages without a body are skipped.
                    if (message.getBody() != null) {
                        addMessage(message);

                        // Only the user's own messages scroll the list to the end; messages from
                        // others leave the reading position alone.
                        if (message.getFromBareAddress().equals(ModelHelper.getSelfJid())) {
                            chatListView.setSelection(messages.size() - 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reacts only to input-state and avatar events; the other room events need no change here.
     */
    private class MucRoomListener implements muc.MucRoomListener {
        @Override
        public void onMemberCountChanged(int newStatus) {
            // purposely empty
        }

        @Override
        public void onRoomEvent(String roomJid, String occupantJid) {
            // purposely empty
        }

        @Override
        public void onMessageReceived(String roomJid, String occupantJid, String nickname, long timestamp) {
            // purposely empty
        }

        @Override
        public void onSubjectChanged(String roomJid) {
            // purposely empty
        }

        @Override
        public void onInputStateChanged(final boolean connected) {
            // Forwarded to onChannelStateChanged on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    RealTimeFragment.this.onChannelStateChanged(connected);
                }
            });
        }

        @Override
        public void onAvatarUpdated(String memberJid, final String avatarUrl) {
            // The cache is updated before the redraw so rows bound afterwards load the new avatar.
            UserInfoCache.updateAvatar(memberJid, avatarUrl);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    chatAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Handles the connection-changed and retry-failed broadcasts registered in onResumed. Each
     * broadcast first lets the activity open a chat from its intent, then acts only in the online
     * state.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NewMainActivity activity = (NewMainActivity) getActivity();
            if (activity == null) {
                Logger.warn("RealTimeFragment receive broadcast when NewMainActivity has been destroyed.");
                return;
            }

            activity.openChatFromIntent();

            // A non-zero connection state is the one isOnline rejects, so here the broadcast only
            // clears the progress indicator.
            if (ModelHelper.getInt(GlobalModel.GameFields.connectionState) != 0) {
                activity.dismissProgress();
                return;
            }

            final String action = intent.getAction();
            if (action.equals(AppConstants.BroadcastActions.xmppConnectionChangedAction)) {
                // Status 1 rejoins the stored channel and asks for the disconnect dialog should
                // that join fail; any other status leaves the room and shows the mask and the
                // dialog at once.
                if (intent.getIntExtra(AppConstants.BroadcastActions.xmppNewStatusAction, 0) == 1) {
                    joinDefaultChannel(true);
                } else {
                    leaveChannel();
                    setFullMaskVisible(true);
                    // An open sticker panel is cleared and the toolbar shown again through
                    // setBottomPanelVisible(true).
                    if (bottomPanel.getVisibility() == View.VISIBLE) {
                        clearBottomPanel();
                        setBottomPanelVisible(true);
                    }
                    activity.showDialog(
                            getString(R.string.dialog_message_realtime_disconnect),
                            null,
                            NewMainActivity.DialogType.REALTIME_DISCONNECT);
                }
            } else if (action.equals(AppConstants.BroadcastActions.xmppConnectionRetryFailAction)) {
                // A failed reconnect keeps the room reference and only shows the disconnect state.
                activity.dismissProgress();

                setFullMaskVisible(true);
                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    clearBottomPanel();
                    setBottomPanelVisible(true);
                }
                activity.showDialog(
                        getString(R.string.dialog_message_realtime_disconnect),
                        null,
                        NewMainActivity.DialogType.REALTIME_DISCONNECT);
            }
        }
    };

    /**
     * Inflates every expression page and sticker page off the main thread, under the pageViews
     * lock, then wraps them in a pager adapter. Expression pages come first, so pager position p
     * is expression page p while p is below stickerPack.pages, and sticker page p - pages after
     * that.
     */
    private class StickerLoadTask extends AsyncTask<Void, Void, ArrayList<View>> {

        Context context;

        public StickerLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<View> doInBackground(Void... arg0) {

            // Held for the whole build so showStickerPanel cannot attach the adapter while pages
            // are still being added.
            synchronized (pageViews) {
                View page;
                LinearLayout[] lls;
                double scale = ScreenScale.getScale();

                // Uses the activity's inflater; the pages are only created here and get attached
                // when the pager adds them.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Both counters restart at zero because cell ids are derived from them as the
                // pages are built.
                gifCount = 0;
                emojiCount = 0;
                // 產生標準表情頁
                for (int pi = 0; pi < stickerPack.pages; pi++) {
                    // 頁
                    page = inflater.inflate(R.layout.chat_bottom_expression_layout, null);
                    @SuppressWarnings("ResourceType") ViewGroup lla = (LinearLayout) page.findViewById(R.id.chatExpression_ll_bottomPicLayout);

                    // 動態新增 layout
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Row margins are divided by scale, the same factor the finished page is
                    // scaled by below.
                    llp.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
                    llp.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
                    // 3行
                    lls = new LinearLayout[3];
                    // Three rows per expression page; cells go to row ik / 7, so a page's cell
                    // count must stay within 21.
                    for (int j = 0; j < 3; j++) {
                        lls[j] = new LinearLayout(context);
                        lla.addView(lls[j], llp);
                    }

                    // The last page holds count % pageSize cells, where 0 means a full page: with
                    // 50 expressions and 20 per page the third page gets 10, with 40 the second
                    // page gets 20.
                    int cellCount = 0;
                    if (pi == stickerPack.pages - 1) {
                        cellCount = stickerPack.count % stickerPack.pageSize;
                    } else {
                        cellCount = stickerPack.pageSize;
                    }

                    if (cellCount == 0) {
                        cellCount = stickerPack.pageSize;
                    }

                    // 貼圖
                    ImageView iv;
                    for (int ik = 0; ik < cellCount; ik++) {
                        iv = new ImageView(context);
                        iv.setBackgroundResource(R.drawable.chat_selector_btn_sticker);
                        // Expression index pi * pageSize + ik, the same value the click listener
                        // recovers from the id.
                        iv.setImageResource(ExpressionUtils.getExpressionId(pi * stickerPack.pageSize + ik));
                        // The id is 100 plus the running expression count, so expression k gets id
                        // 100 + k.
                        iv.setId(emojiCount + 100);
                        iv.setClickable(true);
                        iv.setOnClickListener(clickListener);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.chat_expression_width), (int) getResources().getDimension(R.dimen.chat_expression_height));
                        lp.leftMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_left);
                        lp.rightMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_right);
                        lls[ik / 7].addView(iv, lp);
                        emojiCount++;
                    }

                    ImageView ivx = new ImageView(context);
                    ivx.setBackgroundResource(R.drawable.chat_selector_btn_sticker_delete);
                    // The delete key of page pi gets id 500 + pi; the click listener checks this
                    // range before the expression range.
                    ivx.setId(pi + 500);
                    ivx.setClickable(true);
                    ivx.setOnClickListener(clickListener);

                    LinearLayout.LayoutParams lpx = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.chat_delete_width), (int) getResources().getDimension(R.dimen.chat_delete_height));
                    lpx.leftMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_left);
                    lpx.rightMargin = (int) getResources().getDimension(R.dimen.chat_expression_margin_right);
                    lpx.gravity = Gravity.CENTER_VERTICAL;
                    // A full page puts the delete key at the end of row 2; a shorter last page
                    // puts it in row (emojiCount % 20) / 7 after its cells. With 50 expressions in
                    // pages of 20, 50 % 20 = 10 and 10 / 7 = 1, so it lands in row 1 after that
                    // row's three cells.
                    if (cellCount == stickerPack.pageSize) {
                        lls[2].addView(ivx, lpx);
                    } else {
                        lls[(emojiCount % 20) / 7].addView(ivx, lpx);
                    }

                    // Scales the finished page once, margins and cell sizes included.
                    ViewScaler.scaleViewHierarchy(page, scale);

                    pageViews.add(page);
                }

                // Sticker groups follow; each group spans getRowCount(f) pages of up to 8 cells in
                // two rows of four.
                int groupCount = StickerManager.getStickerCount();
                // 產生GIF貼圖頁
                for (int f = 0; f < groupCount; f++) {
                    // 該組動圖共有幾頁
                    int groupPages = StickerManager.getRowCount(f);
                    // 一頁
                    for (int p = 0; p < groupPages; p++) {
                        // 頁
                        page = inflater.inflate(R.layout.chat_bottom_expression_layout, null);
                        @SuppressWarnings("ResourceType") ViewGroup lla = (LinearLayout) page.findViewById(R.id.chatExpression_ll_bottomPicLayout);

                        // 動態新增 layout
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Divided by scale like the expression page margins, before the page is
                        // scaled.
                        llp.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_thin) / scale);
                        llp.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_thin) / scale);
                        // 2行
                        lls = new LinearLayout[2];
                        for (int j = 0; j < 2; j++) {
                            lls[j] = new LinearLayout(context);
                            lla.addView(lls[j], llp);
                        }

                        int cellCount = 0;
                        // Every page of a group but the last holds 8 stickers. The last page
                        // holds imageCount % 8, where 0 means 8. A single-page
                        // group of 5 images gets 5.
                        if (p == groupPages - 1) {
                            cellCount = StickerManager.getImageCount(f) % 8;
                        } else {
                            cellCount = 8;
                        }

                        if (cellCount == 0) {
                            cellCount = 8;
                        }

                        // 貼圖
                        ImageView iv;
                        for (int ik = 0; ik < cellCount; ik++) {
                            iv = new ImageView(context);
                            iv.setBackgroundResource(R.drawable.chat_selector_btn_sticker);
                            // Cell ik of page p shows image p * 8 + ik of group f.
                            iv.setImageBitmap(StickerManager.getStickerImage(f, p * 8 + ik));
                            // Sticker ids continue after the expression ids, counting across all
                            // groups.
                            iv.setId(gifCount + 100 + emojiCount);
                            // The tag carries the group index for the click listener.
                            iv.setTag(String.valueOf(f));

                            // Type 1 groups send on a plain click; type 2 pages get
                            // StickerTouchListener instead, and their cells take no clicks.
                            if (StickerManager.getType(f) == 1) {
                                iv.setClickable(true);
                                iv.setOnClickListener(clickListener);
                            }

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.chat_tuzki_width), (int) getResources().getDimension(R.dimen.chat_tuzki_height));
                            lp.leftMargin = (int) getResources().getDimension(R.dimen.chat_tuzki_margin_left);
                            lp.rightMargin = (int) getResources().getDimension(R.dimen.chat_tuzki_margin_right);
                            // (ik / 4) % 2 puts cells 0 to 3 in the first row and 4 to 7 in the
                            // second.
                            lls[(ik / 4) % 2].addView(iv, lp);

                            gifCount++;
                        }

                        ViewScaler.scaleViewHierarchy(page, scale);

                        // The page itself handles touches for a type 2 group, previewing on a long
                        // press and sending on release.
                        if (StickerManager.getType(f) == 2) {
                            page.setOnTouchListener(new StickerTouchListener());
                        }

                        pageViews.add(page);
                    }
                }
            }
            // Returns the shared list itself, which the adapter then keeps.
            return pageViews;
        }

        // 在背景執行緒處理完成後，組成貼圖面板
        @Override
        protected void onPostExecute(ArrayList<View> result) {
            // The pager exists only if the panel opened before loading ended; otherwise
            // showStickerPanel picks this adapter up when it builds its pager.
            stickerPagerAdapter = new StickerPagerAdapter(result);
            if(stickerPager != null) {
                stickerPager.setAdapter(stickerPagerAdapter);
            }
        }
    }

    /**
     * Serves the prebuilt page views as they are: instantiateItem adds the stored view and returns
     * it as the page key, so isViewFromObject is an identity test.
     */
    private class StickerPagerAdapter extends PagerAdapter {

        private final ArrayList<View> pages;

        public StickerPagerAdapter(ArrayList<View> pageViews) {
            this.pages = pageViews;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing rather than recreating the view lets the same page be added again when the
            // user swipes back.
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            // The count follows the shared list at the moment the pager asks.
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * Hit-tests a point in page coordinates against the 8 sticker cells of the current pager page
     * and returns the cell index from 0 to 7.
     */
    private int findStickerAt(View v, float x, float y) {

        // Cell side in screen pixels, the same scaled width initViews used for the cell positions.
        float area = (float) (getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale());

        // Returns the first of the 8 cells that contains the point, or -1, also for a cell the page
        // v has no sticker in (a page of fewer than 8). The cell positions come from initViews.
        for (int i = 0; i < 8; i++) {
            // 判斷座標是否在貼圖區域內
            if (x >= stickerPositions[0][i] && x <= stickerPositions[0][i] + area &&
                    y >= stickerPositions[1][i] && y <= stickerPositions[1][i] + area) {
                // The id checked is 100 + emojiCount + (currentItem - expression pages) * 8 + i:
                // with 60 expressions, 3 expression pages, pager item 4 and cell 2 it is 100 + 60
                // + 8 + 2 = 170.
                return v.findViewById(i + 100 + emojiCount + (stickerPager.getCurrentItem() - stickerPack.pages) * 8) != null ? i : -1;
            }
        }

        return -1;
    }

    /**
     * Drives draggable sticker pages: a one-second hold shows an animated preview that follows the
     * finger and locks paging, and lifting the finger over a cell sends that sticker, whether or
     * not the hold completed.
     */
    private class StickerTouchListener implements View.OnTouchListener {

        private float downX;
        private float downY;
        private View touchedView;

        /**
         * Posted on ACTION_DOWN with a one-second delay and removed by movement, a second finger,
         * release or cancel.
         */
        private Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                stickerDragging = true;
                stickerPager.setCanScroll(false);
                showStickerPreview(touchedView, downX, downY);
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchedView = v;
                    downX = event.getX();
                    downY = event.getY();
                    // Scheduled before the hit test, so a hold between cells still starts
                    // dragging.
                    mainHandler.postDelayed(longPressRunnable, 1000);
                    int index = findStickerAt(v, downX, downY);
                    if (index != -1) {
                        // Highlights the touched cell at once, before any preview appears.
                        v.findViewById(index + 100 + emojiCount + (stickerPager.getCurrentItem() - stickerPack.pages) * 8).setPressed(true);
                    }
                    break;
                // A second finger cancels the pending hold and hides the preview.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_DOWN:
                    mainHandler.removeCallbacks(longPressRunnable);
                    hideStickerPreview(v);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement is measured as the sum of both distances: 20 px across and 15 px
                    // down gives 35, which cancels a pending hold, while a drag already running
                    // keeps updating the preview.
                    if (Math.abs(downX - event.getX()) + Math.abs(downY - event.getY()) > 30) {
                        mainHandler.removeCallbacks(longPressRunnable);
                    }
                    if (stickerDragging) {
                        showStickerPreview(v, event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release cancels a pending hold and unlocks paging after a drag.
                    mainHandler.removeCallbacks(longPressRunnable);
                    if (stickerDragging) {
                        stickerDragging = false;
                        stickerPager.setCanScroll(true);
                    }
                    hideStickerPreview(v);

                    // The cell under the release point is sent, so a quick tap sends as well.
                    int cell = findStickerAt(v, event.getX(), event.getY());
                    if (cell != -1) {
                        // Sticker page index among the sticker pages; getGroupStart turns it into
                        // the group passed to getStickerCode, and getImageIndex gives the image
                        // for that page and cell.
                        int frame = stickerPager.getCurrentItem() - stickerPack.pages;
                        sendEmoji(StickerManager.getStickerCode(StickerManager.getGroupStart(frame), StickerManager.getImageIndex(frame, cell)),
                                ChatMessage.ChatType.MY_SPEAK,
                                ChatMessage.ChatStyle.GIF);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mainHandler.removeCallbacks(longPressRunnable);
                    if (stickerDragging) {
                        stickerDragging = false;
                        stickerPager.setCanScroll(true);
                    }
                    hideStickerPreview(v);
                    break;
                // Other actions only cancel the pending hold.
                default:
                    mainHandler.removeCallbacks(longPressRunnable);
                    break;
            }

            // Returning true from the first event keeps the rest of the gesture coming to this
            // page.
            return true;
        }
    }

    /**
     * Places and starts the animated preview above the cell under (x, y), or hides it when the
     * point is off every cell.
     */
    private void showStickerPreview(View v, float x, float y) {

        int index = findStickerAt(v, x, y);

        if (index == -1) {
            hideStickerPreview(v);
            return;
        }

        float area = (float) (getResources().getDimension(R.dimen.chat_tuzki_width) * ScreenScale.getScale());
        float size = (float) (getResources().getDimension(R.dimen.chat_sticker_preload_view_width) * ScreenScale.getScale());

        // The image tag holds the previewed cell, so the preview moves and restarts only when the
        // finger reaches a different cell.
        if (stickerPreviewImage.getTag() == null ||
                Integer.parseInt(stickerPreviewImage.getTag().toString()) != index) {

            float px, py;
            // Columns 0 and 3 pin the preview to the panel's left or right margin; columns 1 and 2
            // center it over the cell.
            if (index % 4 == 0) {
                px = (float) (getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_left) * ScreenScale.getScale());
            } else if (index % 4 == 3) {
                px = (float) (bottomPanel.getWidth() -
                        getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_right) * ScreenScale.getScale() -
                        size);
            } else {
                px = stickerPositions[0][index] + area / 2 - size / 2;
            }
            // Sits above the cell: the cell's y plus the panel's y, less a margin and the preview
            // height.
            py = (float) (stickerPositions[1][index] + bottomPanel.getY() -
                    getResources().getDimension(R.dimen.chat_sticker_preload_view_margin_bottom) * ScreenScale.getScale() -
                    size);

            stickerPreviewView.setVisibility(View.VISIBLE);
            stickerPreviewView.setX(px);
            stickerPreviewView.setY(py);
            stickerPreviewImage.setTag(index);

            int frame = stickerPager.getCurrentItem() - stickerPack.pages;
            AnimationDrawable ad = StickerManager.getAnimation(StickerManager.getGroupStart(frame), StickerManager.getImageIndex(frame, index));
            stickerPreviewImage.setImageDrawable(ad);
            ad.start();

            v.findViewById(index + 100 + emojiCount + (stickerPager.getCurrentItem() - stickerPack.pages) * 8).setPressed(true);
        }
    }

    /**
     * Hides the preview, clears its tag so the next showStickerPreview places it again, and
     * unpresses every cell id of the current page, skipping ids the page lacks.
     */
    private void hideStickerPreview(View v) {
        stickerPreviewView.setVisibility(View.GONE);
        stickerPreviewImage.setImageDrawable(null);
        stickerPreviewImage.setTag(null);
        for (int i = 0; i < 8; i++) {
            View cell = v.findViewById(i + 100 + emojiCount + (stickerPager.getCurrentItem() - stickerPack.pages) * 8);
            if (cell != null) {
                cell.setPressed(false);
            }
        }
    }

    /**
     * Resolves a sender known only by nickname: the first match is cached, every message with that
     * nickname is rewritten to the found jid, and a second lookup by jid follows, whose handler
     * redraws the list.
     */
    private class UserInfoCallback implements SearchMemberDataRequest.SearchMemberDataListener {
        private final String resource;

        public UserInfoCallback(String resource) {
            super();
            this.resource = resource;
        }

        @Override
        public void onResult(List<UserInfo> members) {
            // No match leaves the messages unchanged, so the row keeps its default avatar.
            if (members.size() > 0) {
                UserInfo info = members.get(0);
                UserInfoCache.updateUser(info);

                for (ChatMessage message : messages) {
                    if (resource.equals(message.getFromResource())) {
                        message.setFrom(info.jid);
                    }
                }

                // The follow-up lookup by the found jid is handled by userInfoCallback.
                SearchMemberDataRequest req = new SearchMemberDataRequest(userInfoCallback);
                String[] array = new String[]{info.jid};
                req.setParameter(1, array);
                req.send();
            }
        }

        @Override
        public void onError(String error) {
            Logger.warn("receive user data error:\n" + error);
        }
    }

    /**
     * Caches every returned user and redraws on the main thread so rows pick up names and avatars;
     * an empty result changes nothing.
     */
    private SearchMemberDataRequest.SearchMemberDataListener userInfoCallback = new SearchMemberDataRequest.SearchMemberDataListener() {

        @Override
        public void onResult(List<UserInfo> members) {
            if (members.size() > 0) {
                for (UserInfo info : members) {
                    UserInfoCache.updateUser(info);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        chatAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onError(String error) {
            Logger.warn("receive user data error:\n" + error);
        }
    };

    /**
     * Result 0 sets flag bit 1 and friend state 0 on the contact before adding it to
     * FriendManager; any other result only shows the failure toast.
     */
    private AddFriendRequest.AddFriendListener addFriendCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onSuccess(int result, ContactInfo contact) {
            String msg = null;
            if (result == 0) {
                contact.flags |= 1;
                contact.friendState = 0;
                FriendManager.addFriend(contact);
                msg = getActivity().getString(R.string.contact_add_friend_success);
            } else {
                msg = getActivity().getString(R.string.contact_add_friend_fail);
            }

            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(String msg) {
            Logger.error("receive add friend response Error:\n" + msg);
            String tip = getActivity().getString(R.string.contact_add_friend_fail);
            Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Result 0 removes the jid from FriendManager; each outcome, error included, ends in a toast.
     */
    private DeleteFriendRequest.DeleteFriendListener deleteFriendCallback = new DeleteFriendRequest.DeleteFriendListener() {

        @Override
        public void onResult(int result, String jid) {
            String msg = null;
            if (result == 0) {
                FriendManager.removeFriend(jid);
                msg = getActivity().getString(R.string.contact_del_friend_success);
            } else {
                msg = getActivity().getString(R.string.contact_del_friend_fail);
            }

            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(String msg) {
            Logger.error("receive del friend response Error:\n" + msg);
            String tip = getActivity().getString(R.string.contact_del_friend_fail);
            Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Blacklisting goes through an add-friend request; result 0 sets friend state 3 and stores the
     * contact in BlacklistManager, 3 means the contact is already there, anything else is a
     * failure.
     */
    private AddFriendRequest.AddFriendListener blacklistCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onSuccess(int result, ContactInfo contact) {
            String msg = null;
            if (result == 0) {
                FriendManager.setFriendState(contact.jid, 3);
                BlacklistManager.add(contact);
                msg = getActivity().getString(R.string.contact_add_blacklist_success);
            }
            else if (result == 3) {
                msg = getActivity().getString(R.string.contact_already_in_blacklist);
            }
            else {
                msg = getActivity().getString(R.string.contact_add_blacklist_fail);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(String msg) {
            Logger.error("receive add friend response Error:\n" + msg);
            String tip = getActivity().getString(R.string.contact_add_blacklist_fail);
            Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Binds messages to rows of a two-part layout: a system section for centered lines and a speak
     * section with avatar, name, appraisal and a content view attached once per row. Rows are
     * recycled, so each bind resets the visibility, text and listeners an earlier message may have
     * changed.
     */
    private class ChatAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public ChatAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        /**
         * Caches a row's views; the content views come from a second layout that attachItemView
         * adds into the content container.
         */
        private final class MessageViewHolder {
            //System Text
            public RelativeLayout systemLayout;
            public TextView       systemText;
            //Normal Text
            public RelativeLayout speakLayout;
            public ImageView      leftIcon;
            public ImageView      rightIcon;
            public LinearLayout   contentContainer;
            public TextView nicknameView;
            public TextView appraisalView;

            public LinearLayout      itemView      = null;
            public TextView          textView      = null;
            public ImageView         gifView       = null;
            // 禮品資訊
            public LinearLayout      giftLayout    = null;
            public TextView          giftTitle     = null;
            public ImageView         giftImage     = null;
            public TextView          giftMessage   = null;
            public RelativeLayout    giftLinkLayout= null;
            public TextView          giftLinkText  = null;

            public MessageViewHolder(RelativeLayout systemLayout,
                                     TextView systemText,
                                     RelativeLayout speakLayout,
                                     ImageView leftIcon,
                                     ImageView rightIcon,
                                     LinearLayout contentContainer,
                                     TextView    nicknameView,
                                     TextView    appraisalView) {
                super();

                this.systemLayout = systemLayout;
                this.systemText = systemText;
                this.speakLayout = speakLayout;
                this.leftIcon = leftIcon;
                this.rightIcon = rightIcon;
                this.contentContainer = contentContainer;
                this.nicknameView = nicknameView;
                this.appraisalView = appraisalView;
            }

            public void attachItemView(LinearLayout view) {
                itemView = view;
                textView = itemView.findViewById(R.id.chatListItem_tv_textview);
                gifView = itemView.findViewById(R.id.chatListItem_iv_gifview);
                // 禮品資訊
                giftLayout = itemView.findViewById(R.id.chatListItem_ll_gift_center);
                giftTitle = itemView.findViewById(R.id.chatListItem_tv_gift_title);
                giftImage = itemView.findViewById(R.id.chatListItem_iv_gift_image);
                giftMessage = itemView.findViewById(R.id.chatListItem_tv_gift_message);
                giftLinkLayout = itemView.findViewById(R.id.chatListItem_rl_gift_link);
                giftLinkText = itemView.findViewById(R.id.chatListItem_tv_gift_linkText);

                // Called once per new row, so the content view is never added twice.
                contentContainer.addView(itemView);
            }
        }

        private View.OnClickListener fraudClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rapid repeat taps are ignored.
                if (ClickGuard.isFastClick()) {
                    return;
                }

                String url = ConfigSource.getString(
                        "static_url_anti_fraud",
                        "https://static.service.example/mobile/Views/CSCenter/GP/contact.html");
                // ClickGuard.buildUrlParams(1) is appended to the configured page address. The literal
                // is used when the config has no value.
                url += ClickGuard.buildUrlParams(1);

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", getString(R.string.settings_question));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        };

        /**
         * Fills the system line; each branch sets color and click listener because a recycled row
         * may still carry the fraud link's listener.
         */
        private void bindTextStyle(MessageViewHolder holder, ChatMessage message) {
            switch (message.getStyle()) {
                case TEXT:
                    holder.systemText.setText(message.getBody());
                    holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                case TIMESTAMP:
                    // The body is a millisecond timestamp; a non-numeric body makes parseLong
                    // throw.
                    long timestamp = Long.parseLong(message.getBody());
                    Date date = new Date(timestamp);

                    SimpleDateFormat format;
                    // Today's messages show only the time; older ones add the date.
                    if (DateUtils.isToday(timestamp)) {
                        format = new SimpleDateFormat("aahh:mm", Locale.getDefault());
                    } else {
                        format = new SimpleDateFormat("yyyy/MM/dd aahh:mm", Locale.getDefault());
                    }
                    holder.systemText.setText(format.format(date));
                    holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                case FRAUD_QUESTIONS_ANSWERS:
                    SpannableString spanString = new SpannableString(message.getBody());
                    // Underlines characters 3 to 8, a range setSpan accepts only for a body of at
                    // least 9 characters.
                    spanString.setSpan(new UnderlineSpan(), 3, 9, 0);

                    holder.systemText.setText(spanString);
                    holder.systemText.setTextColor(getResources().getColor(R.color.c26_blue_06));
                    holder.systemText.setOnClickListener(fraudClickListener);
                    break;
                default:
                    break;
            }
        }

        /**
         * Shows the content view for the message style, chosen by enum ordinal, after hiding all
         * three content views and clearing any sticker image left from a recycled row.
         */
        private void bindStyle(MessageViewHolder holder, final ChatMessage message) {
            holder.textView.setVisibility(View.GONE);
            holder.giftLayout.setVisibility(View.GONE);
            holder.gifView.setVisibility(View.GONE);
            holder.gifView.setImageDrawable(null);
            switch (message.getStyle().ordinal()) {
                case 0:
                    // text
                    holder.textView.setVisibility(View.VISIBLE);
                    // make sure that SpannableString can be processed
                    holder.textView.setText(holder.textView.getText(), TextView.BufferType.SPANNABLE);

                    SpannableString spanText = ExpressionUtils.toSpannableText(getActivity(), message.getBody(), ScreenScale.getScale());
                    // A font color of 0 means none, so the default text color stays.
                    if (message.getFontColorInt() != 0) {
                        spanText.setSpan(new ForegroundColorSpan(message.getFontColorInt()), 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.textView.setText(spanText);
                    // The info dialog opens only for senders already cached; returning false lets
                    // the long press continue to other handlers.
                    holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            UserInfo info = UserInfoCache.getUser(message.getFromBareAddress());
                            if (info == null) {
                                return false;
                            }
                            new ChatMessageInfoDialog.DialogFactory(message, info, false)
                                    .create(getContext()).show();
                            return false;
                        }
                    });
                    // Bubble color follows the sender type: own, customer service, or anyone else.
                    if (message.getType() == ChatMessage.ChatType.MY_SPEAK) {
                        holder.textView.setBackgroundResource(R.drawable.chat_text_bubble_w);
                    } else if (message.getType() == ChatMessage.ChatType.CS_SPEAK) {
                        holder.textView.setBackgroundResource(R.drawable.chat_text_bubble_o);
                    } else {
                        holder.textView.setBackgroundResource(R.drawable.chat_text_bubble_g);
                    }
                    break;
                case 1:
                    // animated sticker
                    holder.gifView.setVisibility(View.VISIBLE);
                    // Special codes show a still image; other stickers animate only while the list
                    // is idle and show a still bitmap during scrolling.
                    if (StickerManager.isSpecialCode(message.getBody())) {
                        holder.gifView.setImageBitmap(StickerManager.getStaticStickerBitmap(message.getBody()));
                    } else {
                        if (isScrolling) {
                            holder.gifView.setImageBitmap(StickerManager.getStickerBitmapByCode(message.getBody()));
                        } else {
                            // A null animation leaves the view empty and starts nothing.
                            AnimationDrawable ad = StickerManager.getAnimationByCode(message.getBody());
                            holder.gifView.setImageDrawable(ad);
                            if (ad != null) {
                                ad.start();
                            }
                        }
                    }
                    break;
                // These ordinals show no content, leaving every content view hidden.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    break;
                // A deleted message turns the whole row into a system line, undoing the speak
                // layout getView just showed.
                case 7:
                    // deleted message
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.speakLayout.setVisibility(View.GONE);
                    holder.systemText.setText(getString(R.string.chatRoom_message_deleted));
                    holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                case 11:
                    // 解析禮品資訊
                    GiftHelper.GiftInfo giftInfo = GiftHelper.parse(message.getBody());
                    // A null parse result leaves the gift layout hidden and is logged with the raw
                    // body.
                    if (giftInfo != null) {
                        holder.giftLayout.setVisibility(View.VISIBLE);
                        holder.giftTitle.setText(giftInfo.title);
                        holder.giftMessage.setText(giftInfo.message);

                        // Types 2 and 3 load a remote image, type 3 at thumbnail size; other types
                        // use a bundled resource when isLocal is set and a remote image otherwise.
                        // The image view is tagged with the address before loading.
                        if (giftInfo.type == 2 || giftInfo.type == 3) {
                            boolean isThumb = false;
                            if(giftInfo.type == 3){
                                isThumb = true;
                            }
                            holder.giftImage.setTag(GiftHelper.getImageUrl(giftInfo.iconRes, isThumb));
                            ImageLoader.loadImage(GiftHelper.getImageUrl(giftInfo.iconRes, isThumb), holder.giftImage, (int)getResources().getDimension(R.dimen.treasureComposite_fragment_size), (int)getResources().getDimension(R.dimen.treasureComposite_fragment_size), 0, 2, R.drawable.ic_291, R.drawable.ic_291, GiftHelper.getImageUrl(giftInfo.iconRes, isThumb));
                        } else {
                            if (giftInfo.isLocal) {
                                holder.giftImage.setImageResource(giftInfo.iconRes);
                            } else {
                                holder.giftImage.setTag(GiftHelper.getImageUrl(giftInfo.iconRes));
                                ImageLoader.loadImage(GiftHelper.getImageUrl(giftInfo.iconRes), holder.giftImage, (int) getResources().getDimension(R.dimen.treasureComposite_fragment_size), (int) getResources().getDimension(R.dimen.treasureComposite_fragment_size), 0, 2, R.drawable.ic_291, R.drawable.ic_291, GiftHelper.getImageUrl(giftInfo.iconRes));
                            }
                        }
                        holder.giftLinkText.setText(giftInfo.linkText);

                        // Link targets: type 1 shows an info dialog, 2 and 3 open
                        // MyTreasureActivity, 4 MyVirtualActivity and 5 LaugbeActivity; other
                        // types do nothing.
                        View.OnClickListener linkClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switch (giftInfo.type) {
                                    case 1:
                                        ((NewMainActivity)getActivity()).showDialog(getString(R.string.treasureComposite_title_info), null, NewMainActivity.DialogType.MESSAGE);

                                        break;
                                    case 2:
                                    case 3:
                                        Intent intent = new Intent(getActivity(), MyTreasureActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 4:
                                        intent = new Intent(getActivity(), MyVirtualActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 5:
                                        intent = new Intent(getActivity(), LaugbeActivity.class);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        };
                        // A new listener is set on every bind so the link always matches the row's
                        // current message.
                        holder.giftLinkLayout.setOnClickListener(linkClick);
                    } else {
                        Logger.error("got an exception during parse vt fragment message\n"+message.getBody());
                    }
                    break;
                default:
                    Logger.warn("invalid chat style: " + message.getStyle().toString());
                    break;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChatMessage message = messages.get(position);
            MessageViewHolder holder;
            View view;

            // A new row is inflated, sized and scaled once; recycled rows keep those settings,
            // which is why refreshChannelPanel re-sets the adapter when the text size changes.
            if (convertView == null) {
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

                // The content layout is inflated without a parent and attached by attachItemView.
                LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.chat_list_view, null);
                holder.attachItemView(itemView);

                holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatTextSize);
                holder.textView.setMaxWidth((int) (getResources().getDimension(R.dimen.chat_text_max_width) * ScreenScale.getScale()));
                // System lines use chatNameSize, one step below the message size.
                holder.systemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, chatNameSize);

                view.setTag(holder);

                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                view = convertView;
                holder = (MessageViewHolder) view.getTag();
            }

            switch (message.getType()) {
                // NONE logs and shows the raw body as a system line.
                case NONE:
                    Logger.error("ChatType.ERROR from " + message.getFromBareAddress());
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.speakLayout.setVisibility(View.GONE);
                    holder.systemText.setText(message.getBody());
                    holder.systemText.setTextColor(getResources().getColor(R.color.c1_white_01));
                    holder.systemText.setOnClickListener(null);
                    break;
                case SYSTEM: // System message
                    holder.systemLayout.setVisibility(View.VISIBLE);
                    holder.speakLayout.setVisibility(View.GONE);
                    bindTextStyle(holder, message);
                    break;
                case COMPOSITE: // Composite style
                    // Composite messages use the speak section with no avatar, name or appraisal.
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);

                    // hide icon and other info
                    holder.leftIcon.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.GONE);
                    holder.nicknameView.setVisibility(View.GONE);
                    holder.appraisalView.setVisibility(View.GONE);

                    bindStyle(holder, message);

                    break;
                case OTHER_SPEAK: // other members' messages
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);

                    holder.leftIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setVisibility(View.GONE);
                    holder.nicknameView.setVisibility(View.VISIBLE);
                    holder.appraisalView.setVisibility(View.VISIBLE);

                    // A sender not cached by jid is tried by nickname; a match rewrites the
                    // message to that jid unless it is a voice message.
                    UserInfo info = UserInfoCache.getUser(message.getFromBareAddress());
                    if (info == null) {
                        info = UserInfoCache.getUserByNickname(message.getFromResource());
                        if (info != null && message.getStyle() != ChatMessage.ChatStyle.VOICE) {
                            message.setFrom(info.jid);
                        }
                    }

                    // Unknown senders show a default avatar and an empty name and start a lookup:
                    // by nickname when the message has one, otherwise by jid unless the message
                    // came from the room itself.
                    if (info == null) {
                        holder.leftIcon.setImageResource(R.drawable.ic_default_avatar);
                        holder.nicknameView.setText("");

                        String remoteNick = message.getFromResource();
                        if (remoteNick != null && !remoteNick.isEmpty()) {
                            SearchMemberDataRequest req = new SearchMemberDataRequest(new UserInfoCallback(message.getFromResource()));
                            req.setParameter(2, new String[]{message.getFromResource()});
                            req.send();
                        } else if (!message.getFromBareAddress().equals(roomJid)) {
                            SearchMemberDataRequest req = new SearchMemberDataRequest(userInfoCallback);
                            String[] array = new String[]{message.getFromBareAddress()};
                            req.setParameter(1, array);
                            req.send();
                        }
                    } else {
                        // 客服帳號
                        if (info.jid.equals(ModelHelper.getCustomerServiceJid())) {
                            // The customer-service jid gets the support avatar and name instead of
                            // a profile.
                            holder.leftIcon.setImageResource(R.drawable.chat_avatar_support);
                            holder.nicknameView.setText(R.string.cs_name);
                        }
                        // 一般使用者訊息
                        else {
                            // The jid tag is set before loading so the avatar request is tied to
                            // this sender.
                            holder.leftIcon.setTag(info.jid);
                            ImageLoader.loadImage(
                                    info.avatarUrl, holder.leftIcon,
                                    AppConstants.HeadIconDimens.headIconWidth,
                                    AppConstants.HeadIconDimens.headIconHeight,
                                    AppConstants.HeadIconDimens.radiusCommonIcon,
                                    2,
                                    R.drawable.ic_default_avatar,
                                    R.drawable.ic_default_avatar,
                                    info.jid);

                            holder.nicknameView.setText(info.nickname);
                            // The appraisal symbol is underlined and colored by its level; a click
                            // opens the explanation page for phone-verified members, and otherwise
                            // the phone check dialog.
                            final SpannableString spanAppraisal = new SpannableString(AppConstants.formatAppraisalSymbol(getActivity(), info.appraisal, true));
                            spanAppraisal.setSpan(new UnderlineSpan(), 0, spanAppraisal.length(), 0);
                            holder.appraisalView.setTextColor(AppraisalColorUtil.getAppraisalColor(getActivity(), info.appraisal));
                            holder.appraisalView.setText(spanAppraisal);

                            holder.appraisalView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
                                        openQaPage();
                                    } else {
                                        ((NewMainActivity) getActivity()).showDialog(
                                                getString(R.string.checkPhone_title),
                                                getString(R.string.checkPhone_message),
                                                NewMainActivity.DialogType.IM_CHECK_PHONE);
                                    }
                                }
                            });
                        }
                    }

                    bindStyle(holder, message);

                    break;
                case MY_SPEAK:
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);

                    holder.leftIcon.setVisibility(View.GONE);
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.nicknameView.setVisibility(View.GONE);
                    holder.appraisalView.setVisibility(View.GONE);
                    // one's own avatar opens the chat with oneself (another member's opens the member-info dialog)
                    holder.rightIcon.setOnClickListener(v -> startActivity(new Intent(getActivity(), ChatActivity.class)
                            .putExtra("jid", ModelHelper.getSelfJid()).putExtra("subject", ModelHelper.getString(GlobalModel.MemberFields.NICKNAME))));

                    // The user's own avatar address comes from the member model.
                    ImageLoader.loadImage(
                            ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL),
                            holder.rightIcon,
                            AppConstants.HeadIconDimens.headIconWidth,
                            AppConstants.HeadIconDimens.headIconHeight,
                            AppConstants.HeadIconDimens.radiusCommonIcon,
                            2,
                            R.drawable.ic_default_avatar,
                            R.drawable.ic_default_avatar,
                            null);

                    bindStyle(holder, message);

                    break;
                // Customer-service messages always use the support avatar and name, with no
                // appraisal.
                case CS_SPEAK:
                    holder.systemLayout.setVisibility(View.GONE);
                    holder.speakLayout.setVisibility(View.VISIBLE);

                    holder.leftIcon.setVisibility(View.VISIBLE);
                    holder.rightIcon.setVisibility(View.GONE);
                    holder.nicknameView.setVisibility(View.VISIBLE);
                    holder.appraisalView.setVisibility(View.GONE);

                    holder.leftIcon.setImageResource(R.drawable.chat_avatar_support);
                    holder.nicknameView.setText(R.string.cs_name);

                    bindStyle(holder, message);
                    break;
                default:
                    break;
            }

            // Each bound row gets the avatar click unless the account type is 4. The click does
            // nothing offline, opens the customer-service chat for CS messages, and otherwise
            // needs a verified phone and a cached sender before showing the member dialog.
            if(holder.leftIcon != null && ModelHelper.getInt(GlobalModel.MemberFields.ACCOUNT_TYPE) != 4) {
                holder.leftIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isOnline()) {
                            return;
                        }

                        // Messages from anyone other than customer service go through the member
                        // dialog.
                        if (message.getType() != ChatMessage.ChatType.CS_SPEAK) {
                            if (ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
                                final UserInfo user = UserInfoCache.getUser(message.getFromBareAddress());
                                if (user == null) {
                                    Logger.warn("got a invalid user in realtimefragment, jid: " + message.getFromBareAddress());
                                    return;
                                }
                                final boolean isFriend = FriendManager.isFriend(user.jid);
                                showMemberInfoDialog(user, isFriend);
                            } else {
                                ((NewMainActivity) getActivity()).showDialog(
                                        getString(R.string.checkPhone_title),
                                        getString(R.string.checkPhone_message),
                                        NewMainActivity.DialogType.IM_CHECK_PHONE);
                            }
                        } else {
                            // Customer-service messages open a direct chat with the service
                            // account.
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            intent.putExtra("jid", ModelHelper.getCustomerServiceJid());
                            intent.putExtra("subject", getString(R.string.cs_name));
                            intent.putExtra("avatar_url", "");
                            startActivity(intent);
                        }
                    }
                });
            }

            return view;
        }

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
            // Row ids are plain positions, so they shift when addMessage drops the oldest entry.
            return position;
        }
    }

    /**
     * A connection state of 0 counts as online.
     */
    private boolean isOnline() {
        return ModelHelper.getInt(GlobalModel.GameFields.connectionState) == 0;
    }

    private void sendTextMessage(String message) {
        sendMessage(message, ChatMessage.ChatType.MY_SPEAK, ChatMessage.ChatStyle.TEXT, 0);
    }

    private void sendEmoji(String code, ChatMessage.ChatType type, ChatMessage.ChatStyle style) {
        sendMessage(code, type, style, 0);
    }

    /**
     * Sends through the room only for a verified phone, a non-empty message and a joined room;
     * otherwise nothing is sent, and an unverified member gets the phone check dialog. The message
     * is not added to the list here: it appears when the room delivers it to onMessageReceived,
     * which also scrolls for the user's own jid.
     */
    private void sendMessage(String message, ChatMessage.ChatType type, ChatMessage.ChatStyle style, int fontColor) {
        if(ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
            if (message != null && message.length() > 0 && mucRoom != null) {
                ChatMessage msg = new ChatMessage(ModelHelper.getSelfJid(), roomJid, message, type, style);
                if (fontColor != 0) {
                    msg.setFontColor(fontColor);
                }

                mucRoom.sendGroupMessage(msg);
                // Scrolls to the current last message, before the sent one arrives.
                chatListView.setSelection(messages.size() - 1);
            }
        } else {
            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.checkPhone_title),
                    getString(R.string.checkPhone_message),
                    NewMainActivity.DialogType.IM_CHECK_PHONE);
        }
    }

    /*
     * initialize views
     * 下方貼圖面板在這裡只準備指示點與分頁按鈕的陣列，實際貼圖頁由非同步工作在背景產生
     */
    private void initViews() {
        // Binds views and listeners, computes the sticker layout tables and starts the background
        // page build; onCreateView runs this once per root view.
        resizeLayout = rootView.findViewById(R.id.realTime_rl_content);
        fullMaskView = rootView.findViewById(R.id.realTime_tv_fullMask);

        // marquee
        marqueeText = rootView.findViewById(R.id.chat_wmtv_marquee);
        marqueeText.setBackgroundResource(R.color.c52_gray_09);

        // top bar
        channelNameView = rootView.findViewById(R.id.realTime_btn_channel);
        // The channel button shares the fragment-wide click listener.
        channelNameView.setOnClickListener(clickListener);
        String channelName = ModelHelper.getString(GlobalModel.GameFields.channelName);
        // An empty or missing stored channel name shows the default label.
        if(channelName == null || channelName.isEmpty()) {
            channelName = getString(R.string.realTime_channel_button_default);
        }

        channelNameView.setText(channelName);

        // channel panel
        channelListView = rootView.findViewById(R.id.real_gv_channel);
        // Read before toggleChannelList changes the width, so it always holds one column.
        channelListWidth = channelListView.getLayoutParams().width;
        channelArrow = rootView.findViewById(R.id.realTime_iv_channel_arrow);

        // online players button
        onlineButton = rootView.findViewById(R.id.realTime_ll_player_online);
        onlineButton.setOnClickListener(clickListener);

        // chat list
        chatListView = rootView.findViewById(R.id.realTime_lv_chatView);
        // Long presses on rows are consumed; scrolling switches stickers between still and
        // animated; touches detect taps.
        chatListView.setOnItemLongClickListener(itemLongClickListener);
        chatListView.setOnScrollListener(scrollListener);
        chatListView.setOnTouchListener(touchListener);

        stickerButton = rootView.findViewById(R.id.realTime_btn_sticker);
        stickerButton.setOnClickListener(clickListener);

        sendButton = rootView.findViewById(R.id.realTime_btn_send);
        sendButton.setOnClickListener(clickListener);

        inputEdit = rootView.findViewById(R.id.realTime_et_input);
        inputEdit.setMinHeight((int) (getResources().getDimension(R.dimen.chat_input_item_height) * ScreenScale.getScale()));
        // The input grows from one item height up to one and a half.
        inputEdit.setMaxHeight((int) (getResources().getDimension(R.dimen.chat_input_item_height) * ScreenScale.getScale() * 3 / 2));
        inputEdit.addTextChangedListener(inputWatcher);
        inputEdit.setOnTouchListener(touchListener);

        bottomPanel = rootView.findViewById(R.id.realTime_rl_bottomPanel);
        // The panel starts closed; its contents are built on first open.
        bottomPanel.setVisibility(View.GONE);

        stickerPreviewView = rootView.findViewById(R.id.realTime_rl_sticker_preload_view);
        stickerPreviewImage = rootView.findViewById(R.id.realTime_iv_sticker_preload_image);

        // Read before the page build is started at the end of this method, since that task uses it
        // on its background thread.
        stickerPack = ExpressionUtils.getPageInfo();

        // page indicators cover the larger of the expression pages and sticker pages
        pageCount = Math.max(stickerPack.pages, StickerManager.getMaxFrameCount());

        // One tab for the expressions plus one per sticker group.
        tabCount = StickerManager.getStickerCount() + 1;

        pageIndicators = new ImageView[pageCount];


        tabLayouts = new RelativeLayout[tabCount];

        // Columns 1 to 3 step right by cell width plus twice the left margin; column 0 centers the
        // four-cell row on the screen width. With scale 1, a 720 px screen, 60 px cells and 10 px
        // margins the row is 4 * 60 + 2 * 10 * 3 = 300 px, so x starts at 210 and steps by 80. Row
        // 0 sits two thin margins down and row 1 one cell height plus two thin margins below it.
        for (int i = 0; i < 8; i++) {
            if (i % 4 != 0) {
                stickerPositions[0][i] = (float) ((getResources().getDimension(R.dimen.chat_tuzki_width) + 2 * getResources().getDimension(R.dimen.chat_tuzki_margin_left)) * ScreenScale.getScale()) + stickerPositions[0][i - 1];
            } else {
                stickerPositions[0][i] = (float) (getResources().getDisplayMetrics().widthPixels - (getResources().getDimension(R.dimen.chat_tuzki_width) * 4 * ScreenScale.getScale() + 2 * getResources().getDimension(R.dimen.chat_tuzki_margin_left) * 3 * ScreenScale.getScale())) / 2;
            }
            if (i / 4 == 0) {
                stickerPositions[1][i] = (float) (2 * getResources().getDimension(R.dimen.common_margin_thin) * ScreenScale.getScale());
            } else {
                stickerPositions[1][i] = (float) ((getResources().getDimension(R.dimen.chat_tuzki_height) + 2 * getResources().getDimension(R.dimen.common_margin_thin)) * ScreenScale.getScale()) + stickerPositions[1][0];
            }
        }

        // 產生貼圖
        new StickerLoadTask(getActivity()).execute();

        marqueeText.startMarquee();
    }

    /**
     * Shows each channel with its occupancy as (current / max). Up to 9 channels fill one column;
     * more use a fixed 18-cell two-column grid, so only the first 18 channels can appear.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

        private final List<ChannelInfo> channels;

        public ChannelAdapter(List<ChannelInfo> infos) {
            channels = infos;
        }

        @Override
        public void onBindViewHolder(@NonNull @NotNull ChannelViewHolder holder, int position) {
            TextView channelText = holder.itemView.findViewById(R.id.tvChatRoom);
            channelText.setGravity(Gravity.CENTER);
            ViewScaler.scaleViewHierarchy(channelText, ScreenScale.getScale());

            // with more than 9 channels, the two columns are filled top to bottom
            if (getItemCount() > 9) {
                // The grid fills row by row, so positions are remapped to fill columns: odd
                // positions map to 9 + position / 2 and even ones to position / 2, so position 1
                // shows channel 9 and position 4 shows channel 2.
                position = (position % 2 != 0) ? position / 2 + 9 : position / 2;
            }
            // Cells past the end of the list get no channel and no touch listener.
            ChannelInfo channel = position >= channels.size() ? null : channels.get(position);
            if (channel != null) {
                channelText.setClickable(true);
                String channelName = channel.name + " (" + channel.currentCount + " / " + channel.maxCount + ")";
                SpannableString spanChannelName = new SpannableString(channelName);
                // Only the bracketed count is recolored, from the first opening bracket through
                // the first closing one.
                int startIndex = channelName.indexOf("(");
                int endIndex = channelName.indexOf(")") + 1;
                spanChannelName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c1_white_01)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                channelText.setText(spanChannelName);

                channelText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Pressed feedback by background color; release closes the list and
                        // switches unless the channel is already current. Returning false leaves
                        // the events to the view's own handling.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                view.setBackgroundResource(R.color.cr10_gray_06);
                                break;
                            case MotionEvent.ACTION_UP:
                                view.setBackgroundResource(R.color.cr11_gray_07);
                                hideChannelList(true);
                                // Compared with the stored current channel, which a failed join
                                // resets to the previous room.
                                if (channel.roomJid.equals(ModelHelper.getString(GlobalModel.ProfileKeys.currentChannel))) {
                                    Toast.makeText(getContext(), getString(R.string.realTime_already_join), Toast.LENGTH_SHORT).show();
                                } else {
                                    ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                                    switchChannel(channel);
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                view.setBackgroundResource(R.color.cr11_gray_07);
                                break;
                        }

                        return false;
                    }
                });
            }
        }

        @NonNull
        @NotNull
        @Override
        public ChannelViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_room_adapter_view, parent, false);

            return new ChannelViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // More than 9 channels always give 18 cells, the spare ones blank.
            return (channels.size() > 9) ? 18 : channels.size();
        }

        class ChannelViewHolder extends RecyclerView.ViewHolder {

            public ChannelViewHolder(@NonNull @NotNull View itemView) {
                super(itemView);
            }
        }
    }

    private class StickerTabClickListener implements View.OnClickListener {

        private int tabIndex;

        public StickerTabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View arg0) {
            // Tab 0 goes to page 0, and tab i goes to page i + 1. scrollToTab maps each page
            // back to the tab of its group.
            if (tabIndex != 0) {
                stickerPager.setCurrentItem(tabIndex + 1);
            } else {
                stickerPager.setCurrentItem(0);
            }
        }
    }

    /**
     * One handler for the fragment's buttons and every generated expression and sticker cell;
     * rapid repeat clicks are dropped by ClickGuard.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.realTime_tv_fullMask:
                    ((NewMainActivity)getActivity()).dismissDialog();
                    ((NewMainActivity)getActivity()).showProgress(getString(R.string.progress_message_connecting));
                    // retry button clicked
                    if (!XmppManager.getInstance().isConnected()) {
                        // disconnected before, need to connect anyway
                        // related network status and action will update fullMask after connection retry
                        XmppManager.getInstance().connect();
                    } else {
                        // join default channel
                        joinDefaultChannel(false);
                    }
                    break;
                default:
            }

            if (v.getId() == R.id.realTime_ll_player_online) {
                if (ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
                    // The player list needs a verified phone.
                    PlayerListActivity.start(getActivity(),playerRequestCode);
                } else {
                    ((NewMainActivity) getActivity()).showDialog(
                            getString(R.string.checkPhone_title),
                            getString(R.string.checkPhone_message),
                            NewMainActivity.DialogType.IM_CHECK_PHONE);
                }

            } else if (v.getId() == R.id.realTime_btn_channel) {
                if(ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // When the keyboard is active it is hidden first and the list opens 200 ms
                    // later.
                    boolean isOpen = imm.isActive();
                    if (isOpen) {
                        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toggleChannelList();
                            }
                        }, 200);
                    } else {
                        toggleChannelList();
                    }
                } else {
                    ((NewMainActivity)getActivity()).showDialog(
                            getString(R.string.checkPhone_title),
                            getString(R.string.checkPhone_message),
                            NewMainActivity.DialogType.IM_CHECK_PHONE);
                }
            } else if (v.getId() == R.id.realTime_btn_sticker) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                hideChannelList(true);

                // The sticker button toggles the panel: closing clears it and brings back the
                // toolbar, opening rebuilds it and hides the toolbar.
                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    clearBottomPanel();
                    setBottomPanelVisible(true);
                } else {
                    showStickerPanel();
                    setBottomPanelVisible(false);
                }
            } else if (v.getId() == R.id.realTime_btn_send) {
                // Sending needs the online state and no channel switch in progress.
                if(isOnline() && pendingChannel == null) {
                    sendInput();
                }
            } else {
                // delete button of an expression page
                if (v.getId() >= 500 && v.getId() < stickerPack.pages + 500) {
                    inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else if (v.getId() >= emojiCount + 100 && v.getId() < gifCount + 100 + emojiCount) {
                    int groupIndex = Integer.parseInt(v.getTag().toString());
                    int imageIndex = v.getId() - 100 - emojiCount - StickerManager.getFrameStart(groupIndex) * 8;
                    sendEmoji(StickerManager.getStickerCode(groupIndex, imageIndex), ChatMessage.ChatType.MY_SPEAK, ChatMessage.ChatStyle.GIF);
                } else if (v.getId() >= 100 && v.getId() < emojiCount + 100) {
                    // An expression is inserted as its text code covered by a scaled image span,
                    // so the input shows the picture but holds the code.
                    int emojiId = ExpressionUtils.getExpressionId(v.getId() - 100);
                    SpannableString emojiSpan = new SpannableString(ExpressionUtils.getExpressionCode(emojiId));
                    Drawable drawable = getResources().getDrawable(emojiId);
                    drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * ScreenScale.getScale()),
                            (int) (drawable.getIntrinsicHeight() * ScreenScale.getScale()));
                    ImageSpan imgSpan = new ImageSpan(drawable);
                    emojiSpan.setSpan(imgSpan, 0, emojiSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inputEdit.append(emojiSpan);
                }
            }
        }

    };

    /**
     * Touch-down point on the chat list and whether that touch still counts as a tap.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    private boolean isTouchTap = false;

    /**
     * A tap on the chat list, moving no more than 10 px each way, closes the keyboard, the channel
     * list and the sticker panel; a touch on the input closes the panel and forces the keyboard
     * open. It always returns false so the list and the input still handle the touch.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v.getId() == R.id.realTime_lv_chatView) {
                        isTouchTap = true;
                        touchDownX = (int) event.getX();
                        touchDownY = (int) event.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (v.getId() == R.id.realTime_lv_chatView) {
                        if (Math.abs(event.getX() - touchDownX) > 10.0F ||
                                Math.abs(event.getY() - touchDownY) > 10.0F) {
                            isTouchTap = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Repeat taps within ClickGuard's window skip the panel changes.
                    if(ClickGuard.isFastClick()) {
                        return false;
                    }

                    if (v.getId() == R.id.realTime_lv_chatView) {
                        if (isTouchTap) {
                            isTouchTap = false;
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                            hideChannelList(true);

                            // close bottom panel
                            if(bottomPanel.getVisibility() == View.VISIBLE) {
                                clearBottomPanel();
                            }
                            // The toolbar is restored even when no panel was open.
                            setBottomPanelVisible(true);
                        }
                    } else if (v.getId() == R.id.realTime_et_input) {
                        // reset bottom panel
                        clearBottomPanel();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
                        hideChannelList(true);
                        setBottomPanelVisible(false);
                    }
                    break;
                default:
            }

            return false;
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Redraws only when the scrolling state actually flips, not on every scroll event.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (isScrolling) {
                    isScrolling = false;
                    chatAdapter.notifyDataSetChanged();    //停止滚动，显示gif
                }
            } else {
                if (!isScrolling) {
                    isScrolling = true;
                    chatAdapter.notifyDataSetChanged();    //开始滚动，显示图片
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // purposely empty
        }
    };

    /**
     * Consumes long presses on rows so the list does nothing more with them; message text has its
     * own long-press listener.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener= new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return true;
        }

    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // purposely empty
        }

        // Rebuilds the page dots for the selected page: expression pages show one dot per
        // expression page, and a sticker page shows dots only when its group has more than one
        // page, marking its place within the group. With 3 expression pages and a group starting
        // at sticker page 2, pager position 6 marks dot 6 - 3 - 2 = 1.
        @Override
        public void onPageSelected(int position) {

            for (int i = 0; i < pageCount; i++) { // 先全部隱藏
                pageIndicators[i].setVisibility(View.GONE);
            }

            if (position < stickerPack.pages) { // 表情
                for (int i = 0; i < stickerPack.pages; i++) { // 再顯示出所有表情該有的指示點
                    pageIndicators[i].setVisibility(View.VISIBLE);
                    pageIndicators[i].setImageResource(R.drawable.chat_sticker_page_0001);
                }

                pageIndicators[position].setImageResource(R.drawable.chat_sticker_page_0002);
            } else { // 貼圖
                int groupStart = StickerManager.getGroupStart(position - stickerPack.pages);
                if (StickerManager.getRowCount(groupStart) > 1) { // 如果貼圖有分頁
                    for (int i = 0; i < StickerManager.getRowCount(groupStart); i++) {
                        pageIndicators[i].setVisibility(View.VISIBLE);
                        pageIndicators[i].setImageResource(R.drawable.chat_sticker_page_0001);
                    }

                    pageIndicators[position - stickerPack.pages - StickerManager.getFrameStart(groupStart)].setImageResource(R.drawable.chat_sticker_page_0002);
                }
            }

            // Then highlights the matching tab.
            scrollToTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // purposely empty
        }
    };

    /**
     * Highlights the tab that owns a pager position and scrolls the tab strip toward it.
     */
    private void scrollToTab(int position) {
        for (RelativeLayout layout : tabLayouts) {
            // Every tab is reset before the selected one is marked.
            layout.setBackgroundResource(R.drawable.sticker_page_box_0001);
        }

        // Expression pages highlight the expression tab; a sticker page highlights the tab of its
        // group.
        int tab = position < stickerPack.pages ? 0 : StickerManager.getGroupStart(position - stickerPack.pages) + 1;
        if (tab == 0) {
            tabLayouts[0].setBackgroundResource(R.drawable.sticker_page_box_0002);
            tabScrollView.scrollTo(0, 0);
        } else {
            tabLayouts[tab].setBackgroundResource(R.drawable.sticker_page_box_0002);
            // The target scroll is the tab's left edge, the scaled tab width times the tab index.
            int scrollX = (int) (getResources().getDimension(R.dimen.chat_sticker_btn_width) * ScreenScale.getScale() * tab);

            Logger.info("PageScroll: " + tabScrollView.getScrollX() + " , " + scrollX);

            // The strip stays put when the target tab is ahead of the current scroll by at most
            // one panel width; otherwise it scrolls to the target. With 60 px tabs, tab 4 aims at
            // 240: from scroll 0 in a 720 px panel it stays at 0, and from scroll 300 it moves
            // back to 240.
            if ((scrollX - tabScrollView.getScrollX()) <= bottomPanel.getWidth()) {
                if ((scrollX - tabScrollView.getScrollX()) > 0) {
                    scrollX = tabScrollView.getScrollX();
                } else {
                    scrollX = Math.abs(scrollX);
                }
            }

            tabScrollView.scrollTo(scrollX, 0);
        }
    }

    /**
     * The mask takes clicks only while shown, so a hidden mask cannot start a retry; before
     * initViews the call does nothing.
     */
    private void setFullMaskVisible(boolean visible) {
        if (fullMaskView != null) {
            if (visible) {
                fullMaskView.setVisibility(View.VISIBLE);
                fullMaskView.setOnClickListener(clickListener);
            } else {
                fullMaskView.setVisibility(View.GONE);
                fullMaskView.setOnClickListener(null);
            }
        }
    }

    /**
     * Builds the member dialog with chat, add or delete friend, blacklist and report actions,
     * replacing any open one. Friend actions send requests whose callbacks show the outcome as
     * toasts.
     */
    private void showMemberInfoDialog(final UserInfo user, final boolean isFriend) {

        dismissMemberInfo();
        memberInfoDialog = new ChatMemberInfoDialog(getActivity(), ChatMemberInfoDialog.Style.NORMAL, ScreenScale.getScale());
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
            public void onReportClick() {
                // Skips the report when the fragment is detached, since the confirmation dialog
                // needs a context.
                if (getContext() == null) return;
                memberInfoDialog.dismiss();
                new NewCommonDialog.Builder(getString(R.string.memberInfoDialog_report_msg),
                        R.drawable.common_dialog_text_agree, R.drawable.common_dialog_text_cancel_2)
                        .build(requireContext(), new NewCommonDialog.DialogListener() {
                            @Override
                            public void onButtonClick(NewCommonDialog dialog, NewCommonDialog.WitchBtn witch) {
                                // Only the LEFT button files the report, as a log entry with both
                                // member ids.
                                switch (witch) {
                                    case LEFT:
                                        Logger.report("ChatMessageReport", "MemberID:"
                                                + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)
                                                + " otherID: " + user.memberId);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();
            }

            @Override
            public void onCenterClick() {
                memberInfoDialog.dismiss();
                if (isFriend) {
                    DeleteFriendRequest req = new DeleteFriendRequest(deleteFriendCallback);
                    req.setParameter(1, 1, user.sid);
                    req.send();
                } else {
                    AddFriendRequest req = new AddFriendRequest(addFriendCallback);
                    req.setParameter(1, 1, user.sid);
                    req.send();
                }
            }

            @Override
            public void onCloseClick() {
                memberInfoDialog.dismiss();
            }

            @Override
            public void onLeftClick() {
                memberInfoDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), ChatActivity.class);
                intent.putExtra("jid", user.jid);
                intent.putExtra("subject", user.nickname);
                intent.putExtra("avatar_url", user.avatarUrl);
                startActivity(intent);
            }

            @Override
            public void onRightClick() {
                memberInfoDialog.dismiss();
                AddFriendRequest req = new AddFriendRequest(blacklistCallback);
                // Blacklisting uses the add-friend request with a first parameter of 2 and its own
                // callback.
                req.setParameter(2, 1, user.sid);
                req.send();
            }
        });
        memberInfoDialog.show();
    }

    /**
     * Runs after each edit to cap the input at six newlines and to color the send button by
     * whether real text is present.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // purposely empty
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            hasTextInput = false;
            // 換行超過 6 行時截斷多餘的換行
            String s1 = inputEdit.getText().toString();
            int position = 0;
            int row = 0;
            // break loop skips the reset below, so position stays above 0 only when a seventh
            // newline was found; a full scan sets it back to 0.
            loop:
            {
                for (position = 0; position < s1.length(); position++) {
                    // 记录是否有不是空格和换行的字符出现，若有说明本次编辑动作“有输入”
                    if (s1.charAt(position) != ' ' && s1.charAt(position) != '\n') {

                        hasTextInput = true;
                    }
                    if (s1.charAt(position) == '\n') {
                        row++;
                        if (row > 6) {
                            break loop;
                        }
                    }
                }
                position = 0;
            }

            if (position > 0) {
                // Keeps the text before the seventh newline, and drops that newline and every
                // later one. For "a\nb\nc\nd\ne\nf\ng\nh" the seventh
                // newline is at index 13, so the result is six newlines ending in the line "gh".
                String display = s1.substring(0, position) + s1.substring(position + 1).replace("\n", "");
                // Setting the text fires this watcher again; that pass finds at most six newlines,
                // so it only recomputes hasTextInput and the color.
                inputEdit.setText("");
                inputEdit.append(display);
            }

            // set send button text color
            if (hasTextInput) {
                sendButton.setTextColor(getResources().getColor(R.color.c1_white_01));
            } else {
                sendButton.setTextColor(getResources().getColor(R.color.c20_gray_06));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // purposely empty
        }
    };

    /**
     * Applies the stored chat text size. A new size re-sets the adapter so each row is inflated
     * again with it; an unchanged size only redraws.
     */
    private void refreshChannelPanel() {

        int chatTextSizeIndex = ModelHelper.getInt(GlobalModel.GameFields.chatTextSizeIndex);
        int newTextSize = 0;
        try {
            // A stored index outside the size table, negative ones included, falls back to index
            // 0, which is saved and recorded.
            newTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[chatTextSizeIndex]);
        } catch (ArrayIndexOutOfBoundsException e) {
            // invalid stored index: fall back to the first size
            chatTextSizeIndex = 0;
            newTextSize = (int) getResources().getDimension(AppConstants.chatTextSizes[chatTextSizeIndex]);
            ModelHelper.setInt(GlobalModel.GameFields.chatTextSizeIndex, chatTextSizeIndex);
            Diagnostics.recordThrowable(e);
        }
        if (newTextSize != chatTextSize) {
            chatTextSize = newTextSize;
            // System lines use the next smaller size, or the same size at index 0.
            if (chatTextSizeIndex > 0) {
                chatNameSize = (int) getResources().getDimension(AppConstants.chatTextSizes[chatTextSizeIndex - 1]);
            } else {
                chatNameSize = (int) getResources().getDimension(AppConstants.chatTextSizes[chatTextSizeIndex]);
            }
            chatListView.setAdapter(chatAdapter);
        } else {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 依照下方面板的狀態切換主畫面的 bonus 標籤
     */
    private void setBottomPanelVisible(boolean visible) {
        // Sets the activity toolbar rather than the panel: true shows it and false hides it, each
        // only when it is in the other state. Callers pass true as the panel or keyboard closes
        // and false as either opens. Needs an attached NewMainActivity.
        NewMainActivity activity = (NewMainActivity)getActivity();

        if(visible && activity.getToolBarVisibility() == View.GONE) {
            activity.setToolBarVisible(true);
        } else if(!visible && activity.getToolBarVisibility() == View.VISIBLE) {
            activity.setToolBarVisible(false);
        }
    }

    /**
     * Closes the channel list, at once or by shrinking it to 10% toward its top-left corner over
     * 100 ms; either way the arrow flips down and the animation is cleared, since fillAfter would
     * otherwise keep the shrunken transform.
     */
    public void hideChannelList(boolean anim) {
        if (channelListView != null && channelListView.getVisibility() != View.GONE) {
            if (!anim) {
                channelArrow.setBackgroundResource(R.drawable.real_channel_arrow_down);
                channelListView.setVisibility(View.GONE);
                channelListView.clearAnimation();
            } else {
                Animation scaleAnimation = new ScaleAnimation(1, 0.1f,
                        1, 0.1f,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
                scaleAnimation.setDuration(100);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        channelArrow.setBackgroundResource(R.drawable.real_channel_arrow_down);
                        channelListView.setVisibility(View.GONE);
                        channelListView.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                channelListView.startAnimation(scaleAnimation);
            }
        }
    }

    /**
     * Reports GONE before the views exist, so callers may ask at any time.
     */
    public int getBottomPanelVisibility() {
        return bottomPanel == null ? View.GONE : bottomPanel.getVisibility();
    }

    /**
     * Empties the panel for the next showStickerPanel. Removing the pager's views detaches the
     * reused page views, which must have no parent before a new pager adds them.
     */
    public void clearBottomPanel() {
        if(stickerPager != null) {
            stickerPager.removeAllViews();
        }

        if(bottomPanel != null) {
            bottomPanel.removeAllViews();
            bottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the target room before the task starts, since the task reads roomJid on its background
     * thread.
     */
    public void joinChannel(boolean showDisconnect, String roomJid) {
        this.roomJid = roomJid;
        new JoinChannelTask(showDisconnect).execute();
    }

    /**
     * Opens the channel list, or closes it when open. Opening hides the keyboard, shows the
     * toolbar and fills the list from ChatHistoryManager; with no channels the list stays closed.
     */
    public void toggleChannelList() {
        if (channelListView == null) {
            return;
        }
        // 房间列表最多每 10 秒刷新一次
        long currentTimeStamp = System.currentTimeMillis();
        // Refresh requests go out at most once per 10 s; the list shown is whatever the history
        // manager holds at that moment.
        if (currentTimeStamp - lastChannelRefresh > 10 * 1000) {
            lastChannelRefresh = currentTimeStamp;
            ChatHistoryManager.getInstance().refreshChannelList(); //刷新房间列表
        }
        if (channelListView.getVisibility() != View.VISIBLE) {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(channelListView.getWindowToken(), 0);
            this.setBottomPanelVisible(true);

            List<ChannelInfo> channels = ChatHistoryManager.getInstance().getChannelList();
            if (channels.isEmpty()) {
                return;
            }
            // record when the channel list was opened
            String currentTime = new SimpleDateFormat().format(Calendar.getInstance().getTime());
            FirebaseCrashlytics.getInstance().setCustomKey("ClickChannelViewTime", currentTime);
            ChannelAdapter channelAdapter = new ChannelAdapter(channels);
            // isApplyAllowed picks the Fixed layout managers; either way more than 9 channels get
            // two columns and twice the base width.
            ViewGroup.LayoutParams lp = channelListView.getLayoutParams();
            // 超过 9 个房间时以 2 列显示
            if (isApplyAllowed()) {
                channelListView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
                lp.width = channelListWidth;
                if(channels.size() > 9) {
                    channelListView.setLayoutManager(new FixedGridLayoutManager(getContext(), 2));
                    lp.width += channelListWidth;
                }
            } else {
                channelListView.setLayoutManager(new LinearLayoutManager(getContext()));
                lp.width = channelListWidth;
                if(channels.size() > 9) {
                    channelListView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                    lp.width += channelListWidth;
                }
            }

            channelListView.setAdapter(channelAdapter);
            channelArrow.setBackgroundResource(R.drawable.real_channel_arrow_up);
            channelListView.setVisibility(View.VISIBLE);

            // Grows from 20% to full size from the top-left corner over 100 ms.
            Animation scaleAnimation = new ScaleAnimation(
                    0.2f, 1, 0.2f, 1,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            scaleAnimation.setDuration(100);
            scaleAnimation.setFillAfter(true);
            channelListView.startAnimation(scaleAnimation);

        } else {
            hideChannelList(true);
        }
    }

    /**
     * Switches only while the chat connection is up; pendingChannel holds the name to show once
     * the join succeeds.
     */
    public void switchChannel(ChannelInfo channelInfo) {
        if (XmppManager.getInstance().isConnected()) {
            pendingChannel = channelInfo.name;
            joinChannel(false, channelInfo.roomJid);
        } else {
            Toast.makeText(getActivity(), getString(R.string.realTime_channel_switch_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rejoins the stored current channel, which the join task records after each success or
     * fallback.
     */
    public void joinDefaultChannel(boolean showDisconnect) {
        joinChannel(showDisconnect, ModelHelper.getString(GlobalModel.ProfileKeys.currentChannel));
    }

    private void onChannelStateChanged(boolean connected) {
        NewMainActivity activity = (NewMainActivity) getActivity();
    }

    /* Android Fragment interface implementation */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built and initialised once and reused on later calls; before it is
        // returned it is detached from any earlier parent, since a view can have only one.
        // initViews is skipped while the service is unavailable.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                initViews();
                onChannelStateChanged(false);
            }
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    protected void onSetup() {
        // backgroundChanged is set so the next onResumed applies the background once.
        chatAdapter = new ChatAdapter(getActivity());
        ModelHelper.setBoolean(GlobalModel.GameFields.backgroundChanged, true);
    }

    @Override
    protected void onTearDown() {
        if (marqueeText != null) {
            marqueeText.stopMarquee();
        }

        dismissMemberInfo();
    }

    @Override
    protected void onStarted() {
        // An open panel keeps the toolbar hidden when the fragment comes back.
        if(bottomPanel.getVisibility() == View.VISIBLE) {
            setBottomPanelVisible(false);
        }
    }

    @Override
    protected void onPaused() {
        // Hides the keyboard and the channel list without animation, unregisters the broadcast
        // receiver and closes the room without clearing mucRoom, so the next join sees it as the
        // previous room.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        hideChannelList(false);

        if(bottomPanel.getVisibility() == View.GONE) {
            setBottomPanelVisible(true);
        }

        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(connectionReceiver);
        }

        if (mucRoom != null) {
            mucRoom.markRead(false);
            mucRoom.unregisterListeners();
            mucRoom.close();
        }

        // Stickers stay still while paused; onResumed restores animation.
        isScrolling = true;
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResumed() {
        // Shows the toolbar, applies a changed background, registers the receiver once and, while
        // online, joins the stored channel or starts a connection.
        setBottomPanelVisible(true);

        // The background is reloaded only when the flag is set, and the flag is then cleared.
        if (ModelHelper.getBoolean(GlobalModel.GameFields.backgroundChanged)) {
            ModelHelper.setBoolean(GlobalModel.GameFields.backgroundChanged, false);

            final String backgroundPath = ModelHelper.getString(GlobalModel.GameFields.backgroundPath);

            if (backgroundPath != null && backgroundPath.length() > 0) {
                Drawable bg = Drawable.createFromPath(backgroundPath);
                ClickGuard.applyBackground(resizeLayout, bg);
            } else {
                ClickGuard.applyBackground(resizeLayout, null);
                resizeLayout.setBackgroundColor(getResources().getColor(R.color.cC));
            }
        }

        if (!receiverRegistered) {
            receiverRegistered = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppConstants.BroadcastActions.xmppConnectionChangedAction);
            intentFilter.addAction(AppConstants.BroadcastActions.xmppConnectionRetryFailAction);
            getActivity().registerReceiver(connectionReceiver, intentFilter);
            if (XmppManager.getInstance().isConnected()) // connected before this page listened: a pending chat intent opens as on the broadcast
                ((NewMainActivity) getActivity()).openChatFromIntent();
        }

        // In the online state a live connection joins directly, while a dead one connects unless a
        // dialog is showing and the connection broadcast then drives the join; without network the
        // disconnect dialog appears.
        if (ModelHelper.getInt(GlobalModel.GameFields.connectionState) == 0) {
            if (NetworkConnectivityReceiver.isNetworkAvailable(getContext())) {
                if (XmppManager.getInstance().isConnected()) {
                    ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                    joinDefaultChannel(false);
                } else if (!((NewMainActivity) getActivity()).isDialogShowing()) {
                    ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                    XmppManager.getInstance().connect();
                }
            } else {
                ((NewMainActivity) getActivity()).showDialog(
                        getString(R.string.dialog_message_realtime_disconnect),
                        null,
                        NewMainActivity.DialogType.REALTIME_DISCONNECT);
            }
        }

        isScrolling = false;
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_real_time;
    }

    @Override
    public void onReload() {
        setFullMaskVisible(false);
    }

    /**
     * Reads the remote config JSON rd_parameter and its viewErrorSwitch object. applyUserType 0
     * allows everyone, 1 no one, 2 only member ids listed in applyMemberID; any other mode, a
     * missing field or invalid JSON gives false. With mode 2, ids [5, 7] and member 7 it returns
     * true.
     */
    private boolean isApplyAllowed() {
        RemoteConfig.init(getContext());

        String params = RemoteConfig.getString("rd_parameter", "");

        boolean apply = false;

        try {
            JSONObject param = new JSONObject(params);
            JSONObject objectParam = param.getJSONObject("viewErrorSwitch");
            int mode = objectParam.getInt("applyUserType");

            JSONArray memberIdParam = objectParam.getJSONArray("applyMemberID");
            int[] memberIdString = new int[memberIdParam.length()];

            for (int m = 0; m < memberIdParam.length(); m++) {
                memberIdString[m] = memberIdParam.getInt(m);
            }

            switch (mode) {
                case 0:
                    apply = true;
                    break;
                case 1:
                    return false;
                case 2:

                    apply = false;
                    for (int i = 0; i < memberIdString.length; i++) {
                        // Ids are compared as decimal strings.
                        if (("" + memberIdString[i]).equals(String.valueOf(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID)))) {
                            apply = true;
                            break;
                        }
                    }
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return apply;
    }

    /**
     * Opens the appraisal explanation page in the web view, with the address from remote config or
     * the literal default.
     */
    private void openQaPage() {
        if (ClickGuard.isFastClick()) {
            return;
        }

        String url = ConfigSource.getString(
                "static_url_qa_exponent",
                "https://static.service.example/mobile/Views/Explanation/GP/Exponent.html");

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("title", getString(R.string.chat_appraisal_qa_title));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Sends the input as text when it holds real characters, otherwise shows the blank-message
     * dialog; the input is cleared in every case, also when nothing was sent.
     */
    private void sendInput(){
        String message = inputEdit.getText().toString();

        if(hasTextInput) {
            // Checked again in sendMessage.
            if(ModelHelper.getBoolean(GlobalModel.MemberFields.PHONE_VERIFIED)) {
                sendTextMessage(message);
            } else {
                ((NewMainActivity) getActivity()).showDialog(
                        getString(R.string.checkPhone_title),
                        getString(R.string.checkPhone_message),
                        NewMainActivity.DialogType.IM_CHECK_PHONE);
            }
        } else {
            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.chatRoom_blank_error),
                    null,
                    NewMainActivity.DialogType.MESSAGE);
        }

        inputEdit.setText(null);
    }

    /*
     * 開啟下方表情面板：建立表情＋貼圖分頁、分頁指示點與貼圖集切換按鈕
     */
    private void showStickerPanel() {
        // Rebuilds the open panel from scratch on each call: a new pager over the prebuilt pages,
        // a fresh row of page dots and one tab per page set, with page 0 and tab 0 selected.
        // Margins here are divided by scale, the factor the whole panel is scaled by at the end,
        // and tab icons get 1 / scale.
        double scale = ScreenScale.getScale();

        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanel.removeAllViews();
        View stickerView;

        RelativeLayout stickerPanel = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.chat_bottom_panel_height_expression));
        bottomPanel.addView(stickerPanel, stickerParams);

        // 表情＋貼圖頁
        stickerPager = new ScrollControlViewPager(getActivity());
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.chat_bottom_panel_height_expression));
        // pageViews is filled by StickerLoadTask in the background
        synchronized (pageViews) {
            // The adapter is still null if the background build has not finished; StickerLoadTask
            // then sets it on this pager.
            stickerPager.setAdapter(stickerPagerAdapter);
        }
        stickerPager.setOnPageChangeListener(pageChangeListener);
        stickerPanel.addView(stickerPager, pagerParams);

        // 按鈕
        stickerView = View.inflate(getActivity(), R.layout.chat_bottom_expression_page_layout, null);
        RelativeLayout.LayoutParams stickerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        stickerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stickerPanel.addView(stickerView, stickerLayoutParams);

        // 每頁的提示點
        LinearLayout pageBox = stickerView.findViewById(R.id.chatExpression_stickerPageBox);
        LinearLayout tabBox = stickerView.findViewById(R.id.chatExpression_ll_tabBox);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale),
                (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale));
        iconParams.topMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
        iconParams.bottomMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
        iconParams.leftMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);
        iconParams.rightMargin = (int) (getResources().getDimension(R.dimen.common_margin_tiny) / scale);

        // Dots are recreated on each open because clearBottomPanel removed the old ones with the
        // panel.
        for (int i = 0; i < pageCount; i++) {
            pageIndicators[i] = new ImageView(getActivity());
            pageIndicators[i].setImageResource(R.drawable.chat_sticker_page_0001);
            pageBox.addView(pageIndicators[i], iconParams);
        }

        // Assumes at least one page dot exists.
        pageIndicators[0].setVisibility(View.VISIBLE);
        pageIndicators[0].setImageResource(R.drawable.chat_sticker_page_0002);

        // tab icons
        int w = (int) getResources().getDimension(R.dimen.chat_sticker_btn_width);
        int h = (int) getResources().getDimension(R.dimen.chat_sticker_btn_height);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(w, h);
        RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        iParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        for (int i = 0; i < tabCount; i++) {
            tabLayouts[i] = new RelativeLayout(getActivity());
            tabLayouts[i].setClickable(true);
            tabLayouts[i].setFocusable(true);
            tabLayouts[i].setBackgroundResource(R.drawable.sticker_page_box_0001);
            tabBox.addView(tabLayouts[i], rParams);
            tabLayouts[i].setOnClickListener(new StickerTabClickListener(i));

            ImageView icon = new ImageView(getActivity());
            if (i == 0) {
                icon.setImageResource(ExpressionUtils.getIconResId());
            } else {
                // Tab i shows the icon of sticker group i - 1.
                icon.setImageBitmap(StickerManager.getIcon(i - 1));
            }

            tabLayouts[i].addView(icon, iParams);

            ViewScaler.scaleViewHierarchy(icon, 1.0 / ScreenScale.getScale());
        }

        RelativeLayout.LayoutParams hParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        hParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        hParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hParams.bottomMargin = (int) (getResources().getDimension(R.dimen.chat_hint_margin) / scale);
        hParams.rightMargin = (int) (getResources().getDimension(R.dimen.chat_hint_margin) / scale);

        // mark tabs of draggable sticker sets
        for (int i = 1; i < tabCount; i++) {
            // Groups of type 2, the long-press ones, get a small marker in the tab's bottom-right
            // corner.
            if (StickerManager.getType(i - 1) == 2) {
                ImageView hintView = new ImageView(getActivity());
                hintView.setImageResource(R.drawable.sticker_icon_ani);
                tabLayouts[i].addView(hintView, hParams);
            }
        }

        // 預設選中表情頁的分頁按鈕
        tabLayouts[0].setBackgroundResource(R.drawable.sticker_page_box_0002);

        // Kept for scrollToTab, which moves this strip when the page changes.
        tabScrollView = stickerView.findViewById(R.id.chatExpression_sv_scroll);

        ViewScaler.scaleViewHierarchy(bottomPanel, scale);
    }
}
