/*
 * Shows the participants of a one-to-one chat or a group room as a grid of avatar tiles, followed
 * by an invite tile and, for room owners, an edit tile. The activity reads the entry page, room,
 * subject and member jids from its launch intent and builds the tile list. GridAdapter then
 * renders that list directly. Tapping a tile opens a member dialog, starts the invite screen, or
 * switches to edit mode. In edit mode, tapping a member removes them from the room. A tap on the
 * grid background or the back key leaves edit mode. Results from the invite, settings and
 * quit-confirmation screens come back through onActivityResult under request codes 0, 1 and 2.
 */
package sgt.o8app.ui.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import history.ChatHistoryManager;
import muc.MucManager;
import roster.ChatRoster;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.ui.common.ChatMemberInfoDialog;
import sgt.o8app.ui.common.CommonSwipeBox;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteFriendRequest;
import sgt.utils.website.request.QuitRoomRequest;

public class ChatOptionActivity extends BaseActivity {
    /**
     * One grid tile: a member has type 0 and its jid, nickname and avatar filled, while the invite
     * and edit tiles carry only their type.
     */
    private static class ChatItem {
        public String jid = null;
        public String nickname = null;
        public String avatarUrl = null;
        public int type = 0;   // 0: normal item, 1: add friend item, 2: edit friend item
    }

    /**
     * Reads the activity's items list live, so every change to items must be followed by
     * notifyDataSetChanged or refreshItems before the grid shows it.
     */
    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // find item
            View contentView = View.inflate(ChatOptionActivity.this, R.layout.chat_option_gridview_item, null);
            // A fresh view is inflated for every call and convertView is ignored, so per-position
            // click listeners never go stale.
            RelativeLayout gridLayout = (RelativeLayout) contentView.findViewById(R.id.chatOptionItem_rl_grid);
            ImageView headIcon = (ImageView) gridLayout.findViewById(R.id.chatOptionItem_iv_headIcon);
            ImageView deleteIcon = (ImageView) gridLayout.findViewById(R.id.chatOptionItem_iv_deleteIcon);
            TextView nickname = (TextView) gridLayout.findViewById(R.id.chatOptionItem_tv_nickname);

            // map to layout data
            final ChatItem item = (ChatItem)getItem(position);

            // Captures this tile's item and position, so the action depends on the tile type and
            // on whether the activity is in edit mode.
            headIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    switch (item.type) {
                        case 0:
                            // In edit mode, a member tile other than the user's own removes that
                            // member from the room. The user's own tile falls through to the info
                            // branch, where the self check below stops it with only a warning.
                            if (isEditing && !item.jid.equals(ModelHelper.getSelfJid())) {
                                MucManager mucManager = ChatHistoryManager.getInstance().getMucManager();
                                mucManager.removeMember(roomJid, item.jid, item.nickname);

                                // Member lists and tiles are changed together under the items
                                // lock, and the count text reflects roomMemberJids, not the tile
                                // count.
                                synchronized (items) {
                                    roomMemberJids.remove(item.jid);
                                    invitedJids.remove(item.jid);
                                    // Uses the position captured when this view was built, which
                                    // stays valid because notifyDataSetChanged rebuilds every view
                                    // right after the removal.
                                    removeItem(position);
                                    setCountText("(" + roomMemberJids.size() + ")");
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                UserInfo peerUser = UserInfoCache.getUser(item.jid);
                                // Users missing from the cache, and the user's own jid, open no
                                // dialog; the warning is logged and the switch breaks.
                                if (peerUser == null || peerUser.jid.equals(ModelHelper.getSelfJid())) {
                                    Logger.warn("got a invalid user in chat, jid: " + item.jid);
                                    break;
                                }
                                boolean isFriend = FriendManager.isFriend(peerUser.jid);
                                showMemberInfo(peerUser, isFriend);
                            }
                            break;
                        case 1:
                            // Request code 0 is handled in onActivityResult. The current member
                            // jids are passed along in "invited_jid".
                            Intent inviteIntent = new Intent(ChatOptionActivity.this, SelectFriendActivity.class);
                            inviteIntent.putExtra("entry_page", fromPage);
                            inviteIntent.putExtra("from_page", 3);
                            inviteIntent.putExtra("invited_jid", roomMemberJids.toArray(new String[roomMemberJids.size()]));
                            startActivityForResult(inviteIntent, 0);
                            break;
                        case 2:
                            // Entering edit mode removes the trailing invite and edit tiles, which
                            // are the last two at this point. With 3 members plus both tiles (size
                            // 5), index 4 goes first and then index 3, so the second index is
                            // still valid. The members remain.
                            if (!isEditing) {
                                isEditing = true;
                                // Cleared so that refreshItems appends a new edit tile when edit
                                // mode ends.
                                hasPlaceholderItem = false;

                                int pos = items.size();
                                removeItem(pos - 1);
                                removeItem(pos - 2);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                }
            });

            // init layout data
            if (item.type == 0) {
                // The first tile never shows a delete icon; in a one-to-one chat that tile is the
                // user's own.
                if (isEditing && position != 0) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    deleteIcon.setVisibility(View.GONE);
                }
                nickname.setText(item.nickname);
                // Falls back to the default avatar drawable both while loading and on failure.
                ImageLoader.loadImage(item.avatarUrl, headIcon,
                        AppConstants.HeadIconDimens.headIconWidth, AppConstants.HeadIconDimens.headIconHeight,
                        AppConstants.HeadIconDimens.radiusCommonIcon,
                        2, R.drawable.ic_default_avatar, R.drawable.ic_default_avatar, null);
            } else {
                // Invite and edit tiles show only an icon; INVISIBLE keeps the nickname's space so
                // every tile has the same height.
                nickname.setVisibility(View.INVISIBLE);
                deleteIcon.setVisibility(View.GONE);
                if (item.type == 1) {
                    headIcon.setImageResource(R.drawable.chat_btn_friend_add_0001);
                } else if (item.type == 2) {
                    headIcon.setImageResource(R.drawable.chat_btn_friend_delete_0001);
                }
            }

            // view auto scale
            ViewScaler.scaleViewHierarchy(contentView, ScreenScale.getScale());
            // Returns the inner grid layout rather than the inflated root.
            return gridLayout;
        }
    }

    private GridView gridView = null;
    private RelativeLayout settingLayout = null;
    private CustomButton settingButton = null;
    private CustomButton dismissButton = null;

    private ChatMemberInfoDialog memberInfoDialog = null;
    /**
     * In a one-to-one chat this holds the peer's jid, read from "from_jid"; for a room it holds
     * the room jid.
     */
    private String roomJid = null;
    private String subject = null;
    /**
     * Only set for a one-to-one chat, from the peer's cached profile, and passed back to
     * ChatActivity by navigateBack.
     */
    private String avatarUrl = null;
    private int fromPage = 1;
    /**
     * Jids added through the invite screen during this visit; navigateBack hands them to
     * MucActivity as "invite_list".
     */
    private List<String> invitedJids = new ArrayList<>();
    /**
     * Stays null when the launch intent has no "jid_in_room" extra.
     */
    private List<String> roomMemberJids = null;
    private boolean isPublic = false;

    /**
     * Member tiles first, then the invite tile, then the optional edit tile; insertion and removal
     * indexes rely on this order.
     */
    private List<ChatItem> items = new ArrayList<>();;
    private boolean isEditing = false;
    private boolean isOwner = false;
    /**
     * True while the trailing edit tile is in items; refreshItems and the invite-result insertion
     * both depend on it.
     */
    private boolean hasPlaceholderItem = false;
    private GridAdapter adapter = null;

    /**
     * Shared by the top-bar back button, the settings button and the dismiss/quit button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.topbar_btn_back:
                    navigateBack();
                    break;
                case R.id.chatOption_btn_setting:
                    // The intent carries the settings broadcast action string, but setClass makes
                    // it an explicit launch of MucSettingActivity with request code 1.
                    Intent intent = new Intent(AppConstants.BroadcastActions.updateMucSettingAction);
                    intent.setClass(ChatOptionActivity.this, MucSettingActivity.class);
                    intent.putExtra("room_jid", roomJid);
                    intent.putExtra("subject", subject);
                    intent.putExtra("is_public", isPublic);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.chatOption_btn_dismissGroup:
                    Intent quitConfirmIntent = new Intent(ChatOptionActivity.this, CommonSwipeBox.class);
                    // Owners are offered to dismiss the group and members to quit it; either way,
                    // confirmation returns under request code 2.
                    if (isOwner) {
                        quitConfirmIntent.putExtra("text", getString(R.string.chatRoomSetting_dissmissGroupText));
                        quitConfirmIntent.putExtra("first_btn", getString(R.string.chatRoomSetting_dissmissGroupBtn));
                    } else {
                        quitConfirmIntent.putExtra("text", getString(R.string.chatRoomSetting_quitText));
                        quitConfirmIntent.putExtra("first_btn", getString(R.string.chatRoomSetting_quitBtn));
                    }
                    quitConfirmIntent.putExtra("first_btn_bg", R.drawable.common_selector_window_btn_white);
                    quitConfirmIntent.putExtra("first_btn_color", R.color.c2_black_01);
                    quitConfirmIntent.putExtra("cancel_btn_bg", R.drawable.common_selector_window_btn_black);
                    startActivityForResult(quitConfirmIntent, 2);
                default:
                    break;
            }
        }
    };

    private int downX = -1;
    private int downY = -1;
    private boolean isPressed = false;
    /**
     * Detects a tap on the grid itself while editing and uses it to leave edit mode.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.chatOption_gridview) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isPressed = true;
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moving more than 10 pixels on either axis since the down event cancels the
                    // tap.
                    if (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) {
                        isPressed = false;
                    }
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (isPressed) {
                        isPressed = false;
                        // Leaving edit mode appends the invite tile again. refreshItems then
                        // appends the edit tile when the owner still has more than two tiles, and
                        // rebuilds the adapter.
                        if (isEditing) {
                            ChatItem item = new ChatItem();
                            item.type = 1;
                            addItem(item);
                            refreshItems();
                            isEditing = false;
                        }
                    }
                }
            }
            // Returning false leaves the event to the GridView's own handling.
            return false;
        }
    };

    private AddFriendRequest.AddFriendListener addFriendCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive add friend response Error:\n" + message);
            String tipText = getString(R.string.contact_add_friend_fail);
            Toast.makeText(ChatOptionActivity.this, tipText, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(int resultCode, ContactInfo friendInfo) {
            // add friend into pool
            String tipText;
            // Only result code 0 counts as success. The new contact gets bit 0x01 set in its flags
            // and friendState 0 before it joins the friend pool.
            if (resultCode == 0) {
                friendInfo.flags |= 0x01;
                friendInfo.friendState = 0;
                FriendManager.addFriend(friendInfo);
                tipText = getString(R.string.contact_add_friend_success);
            } else {
                tipText = getString(R.string.contact_add_friend_fail);
            }
            Toast.makeText(ChatOptionActivity.this, tipText, Toast.LENGTH_LONG).show();
        }
    };

    private AddFriendRequest.AddFriendListener addBlacklistCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive add friend response Error:\n" + message);
            String tipText = getString(R.string.contact_add_blacklist_fail);
            Toast.makeText(ChatOptionActivity.this, tipText, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(int resultCode, ContactInfo friendInfo) {
            // move user into blacklist
            String tipText;
            // Result 0 sets the contact's friend state to 3 and adds it to the blacklist. Result 3
            // shows the already-blacklisted tip, and any other code shows the failure tip.
            if (resultCode == 0) {
                FriendManager.setFriendState(friendInfo.sid, 3);
                BlacklistManager.add(friendInfo);
                tipText = getString(R.string.contact_add_blacklist_success);
            } else if (resultCode == 3) {
                tipText = getString(R.string.contact_already_in_blacklist);
            } else {
                tipText = getString(R.string.contact_add_blacklist_fail);
            }
            Toast.makeText(ChatOptionActivity.this, tipText, Toast.LENGTH_LONG).show();
        }
    };

    private DeleteFriendRequest.DeleteFriendListener delFriendCallback = new DeleteFriendRequest.DeleteFriendListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive del friend response Error:\n" + message);
            String tipText = getString(R.string.contact_del_friend_fail);
            Toast.makeText(ChatOptionActivity.this, tipText, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(int resultCode, String jid) {
            // remove friend from pool
            String tipText;
            // Only result code 0 removes the jid from the friend pool; every other code just shows
            // the failure toast.
            if (resultCode == 0) {
                FriendManager.removeFriend(jid);
                tipText = getString(R.string.contact_del_friend_success);
            } else {
                tipText = getString(R.string.contact_del_friend_fail);
            }
            Toast.makeText(ChatOptionActivity.this, tipText, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_option;
    }

    @Override
    protected void onAfterCreate() {
        // get extra
        roomJid = getIntent().getStringExtra("from_jid");
        subject = getIntent().getStringExtra("subject");
        // An absent subject becomes an empty string so the title and the back-navigation extras
        // never carry null.
        if (subject == null) {
            subject = "";
        }
        fromPage = getIntent().getIntExtra("from_page", 1);
        String[] members = getIntent().getStringArrayExtra("jid_in_room");
        if (members != null) {
            roomMemberJids = new ArrayList<>(Arrays.asList(members));
        }

        isOwner = getIntent().getBooleanExtra("is_owner",false);
        isPublic = getIntent().getBooleanExtra("is_public", false);

        // init
        initTopBar();

        // A one-to-one chat has no group to dismiss. It gets the user's own tile first and then
        // the peer's tile, if the peer is in the cache.
        if (fromPage == 1) {    // enter from single chat
            dismissButton.setVisibility(View.GONE);

            // add self and peer
            ChatItem item = new ChatItem();
            item.jid = ModelHelper.getSelfJid();
            item.nickname = ModelHelper.getString(GlobalModel.MemberFields.NICKNAME);
            item.avatarUrl = ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL);
            addItem(item);
            UserInfo info = UserInfoCache.getUser(roomJid);
            if (info != null) {
                item = new ChatItem();
                item.jid = roomJid;
                item.nickname = info.nickname;
                item.avatarUrl = info.avatarUrl;
                addItem(item);
                avatarUrl = item.avatarUrl;
            } else {
                Logger.warn("something is wrong because the participant (" + roomJid + ") info do not exist.");
            }
        } else if (fromPage == 2) {   // enter from muc chat
            // Rooms get one tile per cached member, but the count text uses every jid, so a member
            // missing from the cache is counted without a tile.
            if (roomMemberJids != null) {
                for (String jid : roomMemberJids) {
                    UserInfo info = UserInfoCache.getUser(jid);
                    if (info != null) {
                        ChatItem item = new ChatItem();
                        item.jid = info.jid;
                        item.nickname = info.nickname;
                        item.avatarUrl = info.avatarUrl;
                        addItem(item);
                    } else {
                        Logger.warn("something is wrong because the participant (" + roomJid + ") info do not exist.");
                    }
                }
                setCountText("(" + roomMemberJids.size() + ")");
            }
        }

        // add friend
        ChatItem item = new ChatItem();
        item.type = 1;
        addItem(item);

        // edit friend
        if (isOwner && items.size() > 2) {
            // A one-to-one chat with a cached peer has self, peer and invite tiles (3 > 2), so an
            // owner gets the edit tile. A room with one member has only 2 tiles and gets none.
            hasPlaceholderItem = true;
            item = new ChatItem();
            item.type = 2;
            addItem(item);
        }
    }

    /**
     * Finds the views and wires the listeners. It also installs the first adapter via refreshItems
     * while items is still empty; since the adapter reads items directly, the tiles added
     * afterwards by onAfterCreate are the ones it renders.
     */
    private void initTopBar() {
        setTitleText(subject);
        setBackClickListener(onClickListener);
        setNextVisible(false);
        gridView = (GridView) findViewById(R.id.chatOption_gridview);
        gridView.setOnTouchListener(onTouchListener);

        settingLayout = (RelativeLayout) findViewById(R.id.chatOption_rl_setting);
        settingButton = (CustomButton) findViewById(R.id.chatOption_btn_setting);
        settingButton.setOnClickListener(onClickListener);

        dismissButton = (CustomButton) findViewById(R.id.chatOption_btn_dismissGroup);
        dismissButton.setOnClickListener(onClickListener);

        refreshItems();

        // if only 1v1, do not show the group setting
        if (fromPage == 1) {
            settingLayout.setVisibility(View.GONE);
        }
        if (!isOwner) {
            settingLayout.setVisibility(View.GONE);
            dismissButton.setText(R.string.chatRoomSetting_quit);
        }
    }

    /**
     * Four tiles fit in a row, so the grid height is recomputed only when the list grows past 4 or
     * 8. For example, adding a 5th tile to 4 moves the grid from one row to two.
     */
    private void addItem(ChatItem item) {
        int size = items.size();
        items.add(item);
        if (size == 4 || size == 8) {
            updateGridLayout();
        }
    }

    /**
     * Uses the same row thresholds as addItem, because inserting changes the count in the same
     * way.
     */
    private void insertItem(int position, ChatItem item) {
        int size = items.size();
        items.add(position, item);
        if (size == 4 || size == 8) {
            updateGridLayout();
        }
    }

    /**
     * Mirrors addItem: dropping from 5 to 4 or from 9 to 8 tiles removes a row, so the height is
     * recomputed.
     */
    private void removeItem(int position) {
        int size = items.size();
        items.remove(position);
        if (size == 5 || size == 9) {
            updateGridLayout();
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateGridLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int num = items.size();
        double lineHeight = getResources().getDimension(R.dimen.chat_option_grid_line_height)
                * ScreenScale.getScale();
        double singleMargin = getResources().getDimension(R.dimen.common_margin_normal)
                * ScreenScale.getScale();
        double doubleMargin = getResources().getDimension(R.dimen.common_margin_thin)
                * ScreenScale.getScale() * 2;

        // Rows are the tile count divided by 4, rounded up. For 5 tiles, 5/4+1 gives 2 and the
        // remainder is non-zero, so 2 rows. For 8 tiles, 8/4+1 gives 3 and the zero remainder
        // takes it back to 2.
        int line = num / 4 + 1;
        line -= (num % 4 == 0 ? 1 : 0);

        // Height is the rows times the row height, plus one normal margin between each pair of
        // rows, plus two thin margins. All values are scaled by ScreenScale.
        int height = (int)(lineHeight * line + singleMargin * (line - 1) + doubleMargin);
        params.height = height;
        params.leftMargin = (int)(getResources().getDimension(R.dimen.common_margin_thin)
                * ScreenScale.getScale());
        params.rightMargin = (int)(getResources().getDimension(R.dimen.common_margin_thin)
                * ScreenScale.getScale());
        params.topMargin = (int)(getResources().getDimension(R.dimen.common_margin_normal)
                * ScreenScale.getScale());
        gridView.setLayoutParams(params);
    }

    /**
     * Keeps the edit tile consistent with the list, then replaces the adapter so every tile view
     * is rebuilt.
     */
    private void refreshItems() {
        if (hasPlaceholderItem) {
            // When only 3 tiles remain (one member, the invite tile and the edit tile), the edit
            // tile at the end is dropped.
            if (items.size() == 3) {
                hasPlaceholderItem = false;
                removeItem(items.size() - 1);
            }
        } else if (isOwner && items.size() > 2) {
            hasPlaceholderItem = true;
            ChatItem item = new ChatItem();
            item.type = 2;
            addItem(item);
        }

        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Also clears the field, so a later showMemberInfo starts from no dialog.
     */
    private void dismissMemberDialog() {
        if (memberInfoDialog != null) {
            memberInfoDialog.dismiss();
            memberInfoDialog = null;
        }
    }

    /**
     * Any open dialog is closed first, so at most one member dialog is held at a time.
     */
    private void showMemberInfo(final UserInfo info, final boolean isFriend) {
        dismissMemberDialog();
        memberInfoDialog = new ChatMemberInfoDialog(this, ChatMemberInfoDialog.Style.NORMAL,
                ScreenScale.getScale());
        memberInfoDialog.setButtonMode(ChatMemberInfoDialog.ButtonMode.SIMPLE);
        memberInfoDialog.setNickname(info.nickname);
        memberInfoDialog.loadAvatar(info.avatarUrl);
        memberInfoDialog.setLevel(info.level);
        memberInfoDialog.setVipLevel(info.vipLevel);
        // The left button deletes an existing friend or adds a new one, depending on the
        // friendship flag passed in.
        if (isFriend) {
            memberInfoDialog.setLeftButton(R.string.memberInfoDialog_deleteFriend, R.drawable.chat_memberinfo_delete_btn);
        } else {
            memberInfoDialog.setLeftButton(R.string.memberInfoDialog_addFriend, R.drawable.chat_memberinfo_plus_btn);
        }
        memberInfoDialog.setRightButton(R.string.memberInfoDialog_blackList, R.drawable.chat_memberinfo_black_btn);

        // set button listener
        memberInfoDialog.setCallback(new ChatMemberInfoDialog.MemberInfoCallback() {
            @Override
            public void onCloseClick() {
                memberInfoDialog.dismiss();
            }

            @Override
            public void onLeftClick() {
                memberInfoDialog.dismiss();
                if (isFriend) {
                    DeleteFriendRequest request = new DeleteFriendRequest(delFriendCallback);
                    request.setParameter(1, 1, info.sid);
                    request.send();
                } else {
                    AddFriendRequest request = new AddFriendRequest(addFriendCallback);
                    request.setParameter(1, 1, info.sid);
                    request.send();
                }
            }

            @Override
            public void onRightClick() {
                memberInfoDialog.dismiss();
                AddFriendRequest request = new AddFriendRequest(addBlacklistCallback);
                // Blacklisting uses AddFriendRequest with the blacklist callback; it differs from
                // the add-friend call only in its first argument.
                request.setParameter(2, 1, info.sid);
                request.send();
            }

            @Override
            public void onReportClick() {
                memberInfoDialog.dismiss();
                new NewCommonDialog.Builder(getString(R.string.memberInfoDialog_report_msg),
                        R.drawable.common_dialog_text_agree, R.drawable.common_dialog_text_cancel_2)
                        .build(ChatOptionActivity.this, new NewCommonDialog.DialogListener() {
                            @Override
                            public void onButtonClick(NewCommonDialog dialog, NewCommonDialog.WitchBtn which) {
                                switch (which) {
                                    // Only the LEFT button files the report, logging the user's
                                    // own id next to the reported member's id; the other button
                                    // just closes the dialog.
                                    case LEFT:
                                        Logger.report("ChatMessageReport", "MemberID:"
                                                + ModelHelper.getInt(GlobalModel.MemberFields.USER_ID)
                                                + " otherID: " + info.memberId);
                                        break;
                                }
                            }
                        }).show();
            }

            @Override
            public void onCenterClick() {
                memberInfoDialog.dismiss();
            }
        });
        memberInfoDialog.show();
    }

    /**
     * Returns by starting the parent chat screen again with its extras and then finishing this
     * one.
     */
    private void navigateBack() {
        Intent intent = new Intent();
        if (fromPage == 1) {
            intent.setClass(this, ChatActivity.class);
            intent.putExtra("jid", roomJid);
            intent.putExtra("subject", subject);
            intent.putExtra("avatar_url", avatarUrl);
        } else if (fromPage == 2) {
            intent.setClass(this, MucActivity.class);
            intent.putExtra("room_jid", roomJid);
            intent.putExtra("subject", subject);
            // The room screen is reopened with do_join set. The invite list is added only when
            // members were invited during this visit.
            intent.putExtra("do_join", true);
            if (invitedJids.size() > 0) {
                String[] array = invitedJids.toArray(new String[invitedJids.size()]);
                intent.putExtra("invite_list", array);
            }
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored when the base activity reports its service unavailable.
        if (isServiceUnavailable()) {
            return;
        }

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // An invite from a one-to-one chat just finishes this screen on success.
                if (fromPage == 1) {
                    finish();
                } else {
                    String[] jidArray = data.getStringArrayExtra("invite_list");
                    if (jidArray != null) {
                        for (String jid : jidArray) {
                            // Jids already in the room are skipped, so duplicates from the invite
                            // screen add nothing.
                            if (!roomMemberJids.contains(jid)) {
                                UserInfo info = UserInfoCache.getUser(jid);
                                if (info != null) {
                                    int pos = items.size();
                                    ChatItem item = new ChatItem();
                                    item.jid = info.jid;
                                    item.nickname = info.nickname;
                                    item.avatarUrl = info.avatarUrl;

                                    // New tiles go before the trailing tiles. With 3 members, the
                                    // invite tile and the edit tile (size 5), the insert lands at
                                    // index 3; without the edit tile (size 4), it also lands at
                                    // index 3.
                                    if (hasPlaceholderItem) {
                                        insertItem(pos - 2, item);
                                    } else {
                                        insertItem(pos - 1, item);
                                    }
                                } else {
                                    Logger.warn("something is wrong because the participant ("
                                            + roomJid + ") info do not exist.");
                                }
                                // The jid is recorded even when its profile is not cached, so it
                                // is still counted and handed to MucActivity.
                                invitedJids.add(jid);
                                roomMemberJids.add(jid);
                            }
                        }
                        setCountText("(" + roomMemberJids.size() + ")");
                        refreshItems();
                    }
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Saved settings update the title and the roster name locally.
                subject = data.getStringExtra("subject");
                isPublic = data.getBooleanExtra("is_public", isPublic);
                setTitleText(subject);
                setCountText("(" + roomMemberJids.size() + ")");
                ChatRoster.updateName(roomJid, subject);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The room and its history are removed locally, and the website is told, for both
                // owner and member: the owner's quit closes the room, a member's leaves it.
                ChatRoster.removeContact(roomJid);
                ChatHistoryManager.getInstance().deleteChatHistory(roomJid);
                QuitRoomRequest request = new QuitRoomRequest();
                request.setParameter(roomJid, ModelHelper.getSelfJid());
                request.send();
                // Finishes directly instead of going through navigateBack, so the removed room's
                // screen is not reopened.
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves edit mode, the same way a tap on the grid does; only a back press
        // outside edit mode navigates away.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isEditing) {
                ChatItem item = new ChatItem();
                item.type = 1;
                addItem(item);
                refreshItems();
                isEditing = false;
            } else {
                navigateBack();
            }
            // Back presses are reported as unhandled after either action.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
