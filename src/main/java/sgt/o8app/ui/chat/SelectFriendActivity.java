/*
 * Shows the friend list from FriendManager as a two-group expandable list, online first and
 * offline second. From it the user can open a one-to-one chat, pick several friends for a group
 * chat, or pick phone contacts for an SMS invitation. onAfterCreate copies the friend list into
 * friends, requests online status from the server, and builds the first adapter through initViews
 * and refreshUi. The status reply sets each FriendItem's online flag on the main looper and
 * regroups the rows. The int field mode decides what a row tap, the top-bar next button and each
 * row's rendering do, while refreshList, filterFriends and FriendListAdapter.refreshData each
 * rebuild the two groups from the shared friends list. Swiped rows expose blacklist and delete
 * buttons whose server replies update local data and post a list refresh.
 */
package sgt.o8app.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import data.OnlineStatusResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import router.ResultRouter;
import swipe.SwipeListener;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CommonSwipeBox;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.ui.swipeexpandablelistview.SwipeExpandableListView;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteFriendRequest;
import sgt.utils.website.request.OnlineStatusRequest;
import sgt.utils.website.request.RequestListener;

/**
 * Screen state is spread over mode, fromPage, entryPage, invitedJids and searching; every list
 * rebuild reads these fields, so change them before calling refreshUi or refreshList, not after.
 */
public class SelectFriendActivity extends BaseActivity {

    /**
     * Used only as a lookup set: filterFriends calls indexOf on it with the last typed character,
     * so the order of the characters here has no effect.
     */
    private static final String CN_STROKE = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ";
    private SwipeExpandableListView listView = null;
    private EditText searchEdit = null;
    private ImageView clearButton = null;
    private ImageView activityIcon = null;
    private RelativeLayout giftLayout = null;
    private ImageView getGiftButton = null;
    private TextView nobodyHint = null;
    /**
     * Master list with one FriendItem per ContactInfo, in FriendManager's order. The checked and
     * online flags live on these objects, so they survive each time the adapter is replaced; the
     * group lists only hold references into this list.
     */
    private List<FriendItem> friends = new ArrayList<>();
    /**
     * Filled with exactly two headers in onAfterCreate, index 0 for online and index 1 for
     * offline. Every adapter shares this list, and its size is the group count.
     */
    private List<GroupHeader> groupHeaders = new ArrayList<GroupHeader>();
    /**
     * Replaced by refreshList and filterFriends on every rebuild. refreshRunnable and the
     * online-status task call refreshData on whichever instance is current.
     */
    private FriendListAdapter adapter = null;
    /**
     * True while the search box holds text; refreshData then regroups only the rows already shown
     * instead of the full list.
     */
    private boolean searching = false;
    /**
     * Rebuilt from the checked friends on each onNextStep call and sent on as the invite_list
     * extra.
     */
    private List<String> selectedJids = null;
    /**
     * Non-null only when from_page is 3 and the invited_jid extra is present, with the user's own
     * jid removed. While set, list rebuilds hide these jids and include friends of every category,
     * not only category 1.
     */
    private List<String> invitedJids = null;
    private List<ContactInfo> inviteList = null;
    /**
     * Recipient string for sendSmsInvite. It is set either from the mode-2 selection or from a
     * CommonSwipeBox result, and it is read when the dialog's right button is pressed.
     */
    private String inviteJids = null;
    private String smsContent = null;
    /**
     * Created during activity construction, so it posts to the main thread's looper; the request
     * callbacks use it to run refreshRunnable there.
     */
    private Handler uiHandler = new Handler();
    /**
     * Read from the from_page extra, default 0. Value 0 routes the next step to chat screens, and
     * value 3 makes this screen return a result to its caller.
     */
    private int fromPage = 0;
    /**
     * Read only when fromPage is 3; 2 returns the picks as a result and 1 opens MucSettingActivity
     * with the picks plus the already invited jids.
     */
    private int entryPage = 0;
    /**
     * 0 means a tap opens a chat, 1 means taps toggle checks for a group chat, and 2 means taps
     * toggle checks on uninvited phone contacts for an SMS invite.
     */
    private int mode = 0;


    /**
     * Set by onOpened when a row's swipe finishes opening. While it is true, the next front-view
     * tap only clears the flags instead of acting on the row.
     */
    private boolean swipeOpened = false;
    /**
     * Set when an open row starts closing; onClosed uses it to decide whether to clear
     * swipeOpened.
     */
    private boolean swipeMoved = false;

    // simple list view model for group summary header
    private final class GroupHeader {
        public String title;
    }

    // user item model for child
    private final class FriendItem extends ContactInfo {
        public boolean checked = false;
        public boolean online = false;

        /**
         * Copies eight ContactInfo fields. checked and online start false, so every friend appears
         * unchecked and offline until the status reply arrives.
         */
        public FriendItem(ContactInfo ci) {
            jid = ci.jid;
            friendId = ci.friendId;
            nickname = ci.nickname;
            avatarUrl = ci.avatarUrl;
            statusText = ci.statusText;
            sid = ci.sid;
            category = ci.category;
            friendState = ci.friendState;
        }
    }

    /**
     * Posted through uiHandler by the blacklist and delete callbacks so that refreshData, which
     * closes swiped rows and notifies the list, runs on the main thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("mListDataChangedRunnable");
            adapter.refreshData();
        }
    };

    /**
     * Turns swipe-list events into row actions. The flat position it receives is mapped back to a
     * group and child by the same arithmetic in onClickFrontView and onStartOpen.
     */
    private SwipeListener swipeListener = new SwipeListener() {

        @Override
        public void onStartClose(int position, boolean toRight) {
            super.onStartClose(position, toRight);
            swipeMoved = true;
        }

        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);
            // A tap that arrives while a row is swiped open is used up by the else branch, which
            // only resets the flags; it never opens a chat or toggles a check.
            if (!swipeOpened) {
                FriendItem targetUser;
                int listPos = 0;
                int numChild = 0;
                // The mapping treats position as a flat row index where each group header takes
                // one row and group 1's header follows group 0's visible children.
                numChild = adapter.getChildrenCount(0);
                // rows taken by the online group's children
                int subtract = 0;
                if (listView.isGroupExpanded(0)) {
                    subtract = numChild;
                }
                // Example: group 0 expanded with 3 children gives subtract 3; position 2 maps to
                // online child 1, and position 5 maps to offline child 5-2-3 = 0. If group 0 is
                // collapsed, subtract is 0 and position 2 maps to offline child 0.
                if (position > subtract) {
                    listPos = position - 2 - subtract;
                    targetUser = (FriendItem) adapter.getChild(1, listPos);
                } else {
                    listPos = position - 1;
                    targetUser = (FriendItem) adapter.getChild(0, listPos);
                }

                // Rows with a nonzero friendState are pending invitations. Outside mode 2, tapping
                // one opens CommonSwipeBox with request code 2 instead of a chat, and
                // onActivityResult case 2 handles the outcome.
                if (targetUser.friendState != 0 && mode != 2) {
                    if (!ClickGuard.isFastClick()) {
                        Intent intent = new Intent(SelectFriendActivity.this, CommonSwipeBox.class);
                        // Category 2 and 3 rows get a labelled first button; any other category
                        // starts CommonSwipeBox without a first_btn extra.
                        if (targetUser.category == 2) {
                            intent.putExtra("first_btn", "Facebook 邀請");
                        } else if (targetUser.category == 3) {
                            intent.putExtra("first_btn", "簡訊邀請");
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("friend_source_id", targetUser.category);
                        bundle.putString("friend_sid", targetUser.sid);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                    }
                } else if (mode == 0) {
                    // In mode 0 a tap opens the one-to-one chat and closes this screen, so
                    // returning from the chat skips this list.
                    if (!ClickGuard.isFastClick()) {
                        Intent intent = new Intent(SelectFriendActivity.this, ChatActivity.class);
                        // jid
                        intent.putExtra("jid", targetUser.jid);
                        // subject
                        intent.putExtra("subject", targetUser.nickname);
                        // avatarUrl
                        intent.putExtra("avatar_url", targetUser.avatarUrl);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // 1. change data
                    targetUser.checked = !targetUser.checked;
                    // 2. update checkbox
                    View itemView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    ImageView checkIcon = (ImageView) itemView.findViewById(R.id.userItem_iv_check);
                    if (targetUser.checked) {
                        checkIcon.setImageResource(R.drawable.system_btn_check_cube_0001);
                    } else {
                        checkIcon.setImageResource(R.drawable.system_btn_check_cube_0002);
                    }
                    // 3. update next button
                    if (hasChecked()) {
                        setNextEnabled(true);
                        setNextClickListener(actionClickListener);
                    } else {
                        setNextEnabled(false);
                        setNextClickListener(null);
                    }

                    // 4. update title text
                    int checkedCount = countChecked();
                    if (checkedCount > 0) {
                        Resources res = getResources();
                        String text = res.getString(R.string.selectFriend_title_invite_count, checkedCount);
                        setTitleText(text);
                    } else {
                        // no one is checked
                        if (mode == 1) {
                            setTitleResId(R.string.selectFriend_title);
                        } else {
                            setTitleResId(R.string.selectFriend_title_inviting);
                        }
                    }

                }
            } else {
                swipeOpened = false;
                swipeMoved = false;
            }

        }

        @Override
        public void onListChanged() {
            swipeOpened = false;
            swipeMoved = false;
            super.onListChanged();
        }

        @Override
        public void onStartOpen(int position, int topTop, boolean toRight) {
            // Called before the row opens. It picks how far the row slides from the user it
            // belongs to and the current mode.
            swipeOpened = false;
            super.onStartOpen(position, topTop, toRight);
            int backLayoutWidth = (int) getResources().getDimension(R.dimen.userItem_backLayout_button_width);
            FriendItem targetUser;
            int listPos = 0;
            int numChild = 0;
            numChild = adapter.getChildrenCount(0);
            // rows taken by the online group's children
            int subtract = 0;
            if (listView.isGroupExpanded(0)) {
                subtract = numChild;
            }
            if (position > subtract) {
                listPos = position - 2 - subtract;
                targetUser = (FriendItem) adapter.getChild(1, listPos);
            } else {
                listPos = position - 1;
                targetUser = (FriendItem) adapter.getChild(0, listPos);
            }
            // In mode 0 a user with friendId > 0 shows both blacklist and delete buttons, so the
            // slide doubles. Example: width 60 and scale 1.5 give 180 px. In modes 1 and 2 the
            // width is 0.
            if (mode == 0) {
                if (targetUser.friendId > 0) {
                    backLayoutWidth *= 2;
                }
            } else {
                backLayoutWidth = 0;
            }
            // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so the scaled pixel
            // width is passed on as is.
            listView.setOffsetLeft(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    (float) (backLayoutWidth * ScreenScale.getScale()), getResources().getDisplayMetrics()));
        }

        @Override
        public void onOpened(int position, boolean leftToRight) {
            swipeOpened = true;
            super.onOpened(position, leftToRight);
        }

        @Override
        public void onClosed(int position, boolean leftToRight) {
            super.onClosed(position, leftToRight);
            // Equivalent to !swipeOpened || swipeMoved. Only an open row that closes without a
            // prior onStartClose keeps swipeOpened true, so the next tap is still used up.
            if ((swipeOpened && swipeMoved) || (!swipeOpened)) {
                swipeOpened = false;
                swipeMoved = false;
            }
        }
    };

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Expanding or collapsing changes which rows sit at which flat positions, so any
            // pending swipe state is dropped.
            swipeOpened = false;
            swipeMoved = false;
            ImageView arrowIcon = (ImageView) v.findViewById(R.id.friendListGroup_iv_arrow);
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroup(groupPosition);
                // The arrow is rotated 180 when collapsed and 0 when expanded, and only on the
                // header view that was tapped.
                arrowIcon.setRotation(180);
            } else {
                listView.expandGroup(groupPosition);
                arrowIcon.setRotation(0);
            }
            // Returning true marks the click as handled by this listener, which has already
            // expanded or collapsed the group itself.
            return true;
        }
    };
    /**
     * Shared by the back button, the next button, the gift button and the search clear icon; it
     * branches on the clicked view's id. ClickGuard drops rapid repeat taps.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.topbar_btn_back:
                    // When called from page 3 the caller is waiting for a result, so back always
                    // reports RESULT_CANCELED regardless of mode.
                    if (fromPage == 3) {
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    }
                    if (mode == 0) {
                        finish();
                        break;
                    }
                    // reset all selection
                    for (FriendItem item : friends) {
                        item.checked = false;
                    }
                    // back to normal
                    mode = 0;
                    refreshUi();
                    break;
                case R.id.topbar_btn_next:
                    // Next in mode 0 only switches to multi-select; mode 1 moves on with the
                    // picks, and mode 2 prepares an SMS to the picks.
                    if (mode == 0) {
                        mode = 1;
                        refreshUi();
                    } else if (mode == 1) {
                        onNextStep();
                    } else if (mode == 2) {
                        // Joins the sid of each checked friend with a trailing comma. Example:
                        // sids 111 and 222 give "111,222,". This string becomes the smsto
                        // recipient once the dialog is confirmed.
                        StringBuilder jids = new StringBuilder("");
                        inviteList = new ArrayList<ContactInfo>();
                        for (FriendItem item : friends) {
                            if (item.checked) {
                                ContactInfo ii = new ContactInfo();
                                ii.category = item.category;
                                ii.sid = item.sid;
                                inviteList.add(ii);
                                jids.append(item.sid);
                                jids.append(",");
                            }
                        }
                        inviteJids = jids.toString();
                        // The invitation text is formatted with the member's nickname from
                        // GlobalModel and is sent as the SMS body when the dialog is confirmed.
                        smsContent = getString(R.string.selectFriend_sms_invite, ModelHelper.getString(GlobalModel.MemberFields.NICKNAME));
                        showDialog(getString(R.string.selectFriend_dialogMessage_sendMessage), null);
                        Toast.makeText(SelectFriendActivity.this, getString(R.string.sms_invite, inviteJids), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.selectFriend_btn_getGift:
                    // reset all selection
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                            FriendItem item = (FriendItem) adapter.getChild(i, j);
                            item.checked = false;
                        }
                    }
                    // set mode for list
                    mode = 2;
                    // refresh ui
                    refreshUi();
                    break;
                case R.id.selectFriend_iv_clear:
                    // Emptying the text triggers afterTextChanged, which ends the search; the
                    // explicit setSearching(false) then hides the clear icon again.
                    searchEdit.setText("");
                    setSearching(false);
                    break;
                default:
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The search key re-runs the same filter that the text watcher already applied.
            // Returning false leaves the key's default handling to the editor.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String filter = v.getText().toString();
                filterFriends(filter);
                return false;
            }
            return false;
        }
    };
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit, so the list is filtered live as the user types.
            String filter = s.toString();
            filterFriends(filter);
        }

    };

    /**
     * Wires the search box, the list and the gift button to the shared listeners before refreshUi
     * builds the first adapter. It needs friends and groupHeaders already filled.
     */
    private void initViews() {
        // init search bar
        searchEdit = (EditText) findViewById(R.id.selectFriend_et_search);
        // init search listeners
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(searchTextWatcher);
        clearButton = (ImageView) findViewById(R.id.selectFriend_iv_clear);
        clearButton.setOnClickListener(actionClickListener);
        clearButton.setVisibility(View.INVISIBLE);
        listView = (SwipeExpandableListView) findViewById(R.id.selectFriend_lv_players);
        listView.setSwipeListViewListener(swipeListener);
        listView.setOnGroupClickListener(groupClickListener);
        // Long press does not open rows, so they open only by swipe. The first slide distance
        // covers two back buttons until onStartOpen resets it per row.
        listView.setSwipeOpenOnLongPress(false);
        listView.setSwipeMode(3);
        listView.setAnimationTime(75);
        listView.setOffsetLeft(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                (float) (getResources().getDimension(R.dimen.userItem_backLayout_button_width) * 2.0F * ScreenScale.getScale()),
                getResources().getDisplayMetrics()));
        nobodyHint = (TextView) findViewById(R.id.selectFriend_tv_nobodyHint);
        activityIcon = (ImageView) findViewById(R.id.selectFriend_iv_activity);
        giftLayout = (RelativeLayout) findViewById(R.id.selectFriend_rl_giftLayout);
        getGiftButton = (ImageView) findViewById(R.id.selectFriend_btn_getGift);
        getGiftButton.setOnClickListener(actionClickListener);
        refreshUi();
    }

    /**
     * Turning searching off restores the full list through refreshList; turning it on only shows
     * the clear icon, because filterFriends builds the filtered adapter itself.
     */
    private void setSearching(boolean searching) {
        this.searching = searching;
        if (searching) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
            refreshList();
        }
    }

    /**
     * Counts over the whole friends list, not only the visible rows, so friends checked before a
     * filter still count toward the title.
     */
    private int countChecked() {
        int count = 0;
        for (FriendItem item : friends) {
            if (item.checked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stops at the first checked friend; an empty list gives false.
     */
    private boolean hasChecked() {
        for (FriendItem item : friends) {
            if (item.checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the checked friends in list order, then routes by fromPage and entryPage. Any other
     * fromPage or entryPage value only rebuilds selectedJids and does nothing else.
     */
    private void onNextStep() {
        List<FriendItem> selecteds = new ArrayList<FriendItem>();
        selectedJids = new ArrayList<String>();
        for (FriendItem item : friends) {
            if (item.checked) {
                selecteds.add(item);
                selectedJids.add(item.jid);
            }
        }
        // From page 0, two or more picks open MucSettingActivity with request code 1, and one pick
        // opens a direct chat and finishes. Zero picks cannot reach here, because next is disabled
        // without a check.
        if (fromPage == 0) {
            if (selecteds.size() > 1) {
                Intent intent = new Intent(AppConstants.BroadcastActions.createMucAction);
                intent.setClass(this, MucSettingActivity.class);
                intent.putExtra("invite_list", selectedJids.toArray(new String[selectedJids.size()]));
                startActivityForResult(intent, 1);
            } else if (selecteds.size() == 1) {
                FriendItem item = selecteds.get(0);
                // transfer to chat
                Intent intent = new Intent(this, ChatActivity.class);
                // jid
                intent.putExtra("jid", item.jid);
                // subject
                intent.putExtra("subject", item.nickname);
                // avatarUrl
                intent.putExtra("avatar_url", item.avatarUrl);
                startActivity(intent);
                finish();
            }
        } else if (fromPage == 3) {
            // entryPage 2 hands the picks back to the caller without the already invited jids.
            if (entryPage == 2) {
                Intent intent = new Intent();
                intent.putExtra("invite_list", selectedJids.toArray(new String[selectedJids.size()]));
                setResult(RESULT_OK, intent);
                finish();
            } else if (entryPage == 1) {
                // entryPage 1 appends the already invited jids after the new picks, so
                // MucSettingActivity receives the full member list. Its RESULT_OK finishes this
                // screen in onActivityResult case 1.
                for (String id : invitedJids) {
                    selectedJids.add(id);
                }
                Intent intent = new Intent(AppConstants.BroadcastActions.createMucAction);
                intent.setClass(this, MucSettingActivity.class);
                intent.putExtra("invite_list", selectedJids.toArray(new String[selectedJids.size()]));
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Builds a fresh adapter of category-1 friends whose lowercased nickname contains the
     * lowercased filter, skipping invited jids. Both case changes use the default locale. Empty
     * input ends the search instead.
     */
    private void filterFriends(String filter) {
        swipeOpened = false;
        swipeMoved = false;
        if (filter.length() > 0) {
            setSearching(true);
            filter = filter.toLowerCase(Locale.getDefault());
            // skip filtering while the last char is a bopomofo symbol (input not finished)
            int lastChar = filter.charAt(filter.length() - 1);
            // While the last character is one of the CN_STROKE symbols, the previous list stays on
            // screen unchanged.
            if (CN_STROKE.indexOf(lastChar) == -1) {
                List<List<FriendItem>> groups = new ArrayList<List<FriendItem>>();
                // do filter
                List<FriendItem> onlines = new ArrayList<FriendItem>();
                List<FriendItem> offlines = new ArrayList<FriendItem>();
                for (FriendItem c : friends) {
                    if (invitedJids != null && invitedJids.contains(c.jid)) {
                        continue;
                    }
                    String name = c.nickname.toLowerCase(Locale.getDefault());
                    //如果是朋友的話且輸入字串有在姓名中才搜尋
                    if (c.category == 1 && name.indexOf(filter) != -1) {
                        if (c.online) {
                            onlines.add(c);
                        } else {
                            offlines.add(c);
                        }
                    }
                }
                groups.add(onlines);
                groups.add(offlines);

                // set data
                if (onlines.size() <= 0 && offlines.size() <= 0) {
                    // hide list, show hint
                    nobodyHint.setVisibility(View.VISIBLE);
                    nobodyHint.setText(R.string.search_nobody_hint);
                    listView.setVisibility(View.GONE);
                } else {
                    nobodyHint.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                // The filtered adapter still uses both shared headers, and both groups are
                // expanded so the flat-position mapping in swipeListener starts from an expanded
                // layout.
                adapter = new FriendListAdapter(this, groups, groupHeaders);
                listView.setAdapter(adapter);
                listView.expandGroup(0);
                listView.expandGroup(1);
            }
        } else {
            setSearching(false);
        }
        // Focus is requested again after the list is rebuilt so typing can continue in the search
        // box.
        searchEdit.requestFocus();
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_friend;
    }

    @Override
    protected void onAfterCreate() {
        // A from_page of 3 puts the screen straight into mode 1 and reads the entry_page and
        // invited_jid extras.
        fromPage = getIntent().getIntExtra("from_page", 0);
        if (fromPage == 3) {
            String[] ids = getIntent().getStringArrayExtra("invited_jid");
            if (ids != null) {
                invitedJids = new ArrayList<>();
                String myJid = ModelHelper.getSelfJid();
                for (String id : ids) {
                    // The user's own jid is dropped, so it is never part of the hidden set or of
                    // the list passed to MucSettingActivity.
                    if (myJid.equals(id)) {
                        continue;
                    }
                    invitedJids.add(id);
                }
            }
            mode = 1;
            entryPage = getIntent().getIntExtra("entry_page", 0);
        }

        // The progress shown here is dismissed in the status request's onError or in
        // OnlineStatusTask.onPostExecute.
        showProgress(getString(R.string.progress_message_loading));

        // retrieve data
        List<ContactInfo> infos = FriendManager.getFriendList();
        List<Integer> uids = new ArrayList<Integer>();
        for (ContactInfo info : infos) {
            FriendItem item = new FriendItem(info);
            friends.add(item);
            // Only contacts with a positive friendId are sent for status; everyone else keeps
            // online false and stays in the offline group.
            if (info.friendId > 0) {
                uids.add(info.friendId);
            }
        }

        // Both headers must exist before initViews, because refreshList builds the adapter from
        // them and calls expandGroup(1). getGroupCount is headers.size().
        GroupHeader onlineGroup = new GroupHeader();
        onlineGroup.title = getString(R.string.selectFriend_group_title_online);
        groupHeaders.add(onlineGroup);
        GroupHeader offlineGroup = new GroupHeader();
        offlineGroup.title = getString(R.string.selectFriend_group_title_offline);
        groupHeaders.add(offlineGroup);

        // get online status from server
        OnlineStatusRequest request = new OnlineStatusRequest(onlineStatusCallback);
        // The request is sent before initViews. Its reply is handled later through
        // onlineStatusCallback, which calls refreshData on the adapter built by initViews.
        request.setParameter(uids);
        request.send();

        setupTopBar();
        // initViews ends with refreshUi, which creates the first adapter. The status callbacks
        // later call adapter.refreshData on it.
        initViews();
    }

    private void setupTopBar() {
        setBackClickListener(actionClickListener);
    }

    /**
     * Shows a toast formatted with the uid; no request is sent here.
     */
    private void showFacebookInvite(String uid) {
        Toast.makeText(this, getString(R.string.facebook_invite, uid), Toast.LENGTH_SHORT).show();
    }

    /**
     * ACTION_SENDTO with an smsto URI opens an SMS composer for phoneNum, and the sms_body extra
     * pre-fills the message text.
     */
    private void sendSmsInvite(String phoneNum, String message) {
        Uri smsUri = Uri.parse(String.format("smsto:%s", phoneNum));
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    /**
     * User online status callback listener.
     */
    private OnlineStatusRequest.OnlineStatusListener onlineStatusCallback = new OnlineStatusRequest.OnlineStatusListener() {

        // On failure every friend stays offline, and only the progress indicator is removed.
        @Override
        public void onError(String message) {
            Logger.error("receive member online response Error:\n" + message);
            dismissProgress();
        }

        // The reply list is passed to OnlineStatusTask, which applies it on the main looper.
        @Override
        public void onSuccess(List<OnlineStatusResponse.OnlineStatusItem> items) {
            // process call back in background
            new OnlineStatusTask().execute(items);
        }
    };

    /**
     * Async task for process received list of model, and refresh list.
     */
    private class OnlineStatusTask extends AsyncTask<List<OnlineStatusResponse.OnlineStatusItem>, Void, Void> {

        /**
         * The background step only posts a Runnable, so the matching and the regrouping both run
         * on the main thread alongside other list changes.
         */
        @Override
        protected Void doInBackground(final List<OnlineStatusResponse.OnlineStatusItem>... params) {
            // The flags are written and the groups rebuilt on the main looper, where the list
            // is also modified and refreshData touches views.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // refresh online list
                    for (OnlineStatusResponse.OnlineStatusItem item : params[0]) {
                        // Each status item is matched by friendId against uid, stopping at the
                        // first match. Uids with no matching friend are ignored, and friends with
                        // no item keep their current flag.
                        for (FriendItem user : friends) {
                            if (user.friendId == item.uid) {
                                // Any nonzero online value counts as online. Example: 0 gives
                                // false, while 1 or 2 gives true.
                                user.online = item.online != 0;
                                break;
                            }
                        }
                    }
                    // refreshData first closes any swiped row, then regroups from the updated
                    // flags, or within the current filter while searching.
                    adapter.refreshData();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgress();
            // Runs on the main thread after the posted update. It hides the loading progress
            // shown in onAfterCreate.
            adapter.notifyDataSetChanged();
        }

    }

    private RequestListener requestListener = new RequestListener() {
    };
    /**
     * Reply to the blacklist request sent from a row's blacklist button. Status 0 marks the friend
     * with state 3 in FriendManager, adds them to BlacklistManager and removes them from this
     * screen.
     */
    private AddFriendRequest.AddFriendListener blacklistCallback = new AddFriendRequest.AddFriendListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive add blacklist response Error:\n" + message);
            String strMessage = getString(R.string.contact_add_blacklist_fail);
            Toast.makeText(SelectFriendActivity.this, strMessage, Toast.LENGTH_SHORT).show();
            uiHandler.post(refreshRunnable);
        }

        @Override
        public void onSuccess(int status, ContactInfo contact) {
            String strMessage = "";
            if (status == 0) {
                // add user to blacklist local data
                FriendManager.setFriendState(contact.sid, 3);
                BlacklistManager.add(contact);

                // Removes at most one friend with the matching sid. The loop breaks right after
                // remove, so the for-each iterator is never advanced over the changed list.
                for (FriendItem item : friends) {
                    if (item.sid.equals(contact.sid)) {
                        friends.remove(item);
                        break;
                    }
                }
                strMessage = getString(R.string.contact_add_blacklist_success);
            } else {
                strMessage = getString(R.string.contact_add_blacklist_fail);
            }

            // refresh ui
            uiHandler.post(refreshRunnable);
            Toast.makeText(SelectFriendActivity.this, strMessage, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Reply to the delete request sent from a row's delete button. Status 0 removes the sid from
     * FriendManager and from friends, and picks the toast by the removed row's category.
     */
    private DeleteFriendRequest.DeleteFriendListener deleteFriendCallback = new DeleteFriendRequest.DeleteFriendListener() {
        @Override
        public void onError(String message) {
            Logger.error("receive del friend response Error:\n" + message);
            String strMessage = getString(R.string.contact_del_friend_fail);
            Toast.makeText(SelectFriendActivity.this, strMessage, Toast.LENGTH_SHORT).show();
            uiHandler.post(refreshRunnable);
        }

        @Override
        public void onResult(int status, String sid) {
            String strMessage = "";
            if (status == 0) {
                // delete user from local data
                FriendManager.removeFriend(sid);

                // Default success text, kept when the removed contact is not category 1 or when
                // the sid is not on this screen.
                strMessage = getString(R.string.contact_del_success);
                for (FriendItem item : friends) {
                    if (item.sid.equals(sid)) {
                        // app friends get their own message
                        if (item.category == 1) {
                            strMessage = getString(R.string.contact_del_friend_success);
                        }
                        // As in the blacklist callback, breaking right after remove keeps the
                        // for-each loop from continuing over the modified list.
                        friends.remove(item);
                        break;
                    }
                }
            } else {
                strMessage = getString(R.string.contact_del_friend_fail);
            }
            // refresh ui
            Logger.debug("DeleteFriendRequest");
            uiHandler.post(refreshRunnable);
            Toast.makeText(SelectFriendActivity.this, strMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Does nothing once the activity is finishing. Otherwise it shows a two-button confirm dialog
     * whose right button sends the prepared SMS.
     */
    protected void showDialog(String message, String taskName) {
        if (isFinishing()) {
            return;
        }
        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.setListener(dialogListener);
        dialog.show();
    }

    /**
     * Left and single clicks only dismiss the dialog, so cancelling keeps inviteJids and
     * smsContent for a later confirm.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {

        @Override
        public void onSingleClick() {
            dismissDialog();
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            // Uses the recipient and body set just before the dialog was shown, either by the
            // mode-2 next button or by onActivityResult case 2.
            dismissDialog();
            sendSmsInvite(inviteJids, smsContent);
        }
    };

    /**
     * Sets the top bar for the current mode, then rebuilds the list. Mode 0 shows an enabled
     * group-chat icon, while modes 1 and 2 show a text button that stays disabled until a row is
     * checked.
     */
    private void refreshUi() {
        switch (mode) {
            case 0:
            case 1:
                setTitleResId(R.string.selectFriend_title);
                if (mode == 0) {
                    setNextIcon(R.drawable.group_chat);
                    setNextEnabled(true);
                    setNextClickListener(actionClickListener);
                } else {
                    setNextTextResId(R.string.topbar_btn_open_chat);
                    setNextEnabled(false);
                    setNextClickListener(null);
                }
                giftLayout.setVisibility(View.GONE);
                activityIcon.setVisibility(View.GONE);
                break;
            case 2:
                setTitleResId(R.string.selectFriend_title_inviting);
                setNextTextResId(R.string.selectFriend_not_invite_yet);
                setNextEnabled(false);
                setNextClickListener(null);
                giftLayout.setVisibility(View.GONE);
                activityIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        refreshList();
    }

    /**
     * Rebuilds the two groups from friends using mode and invitedJids, swaps in a new adapter and
     * expands both groups. The search filter is not applied here.
     */
    private void refreshList() {
        // refresh list
        List<List<FriendItem>> groups = new ArrayList<List<FriendItem>>();
        List<FriendItem> onlines = new ArrayList<FriendItem>();
        List<FriendItem> offlines = new ArrayList<FriendItem>();
        // In mode 2 every match goes into the offline group, whatever its online flag, so the
        // online group is empty.
        if (mode == 2) {
            for (FriendItem user : friends) {
                // only SMS contacts that have not been invited yet
                if (user.category == 3
                        && user.friendState == 2) {
                    offlines.add(user);
                }
            }
        }
        // invited user should not be displayed
        else if (invitedJids == null) {
            for (FriendItem user : friends) {
                if (user.category == 1) {
                    if (user.online) {
                        onlines.add(user);
                    } else {
                        offlines.add(user);
                    }
                }
            }
        } else {
            // With an invited list, friends of every category are shown unless their jid is
            // already invited, and they are split by online flag.
            for (FriendItem user : friends) {
                if (invitedJids.contains(user.jid)) {
                    continue;
                }
                if (user.online) {
                    onlines.add(user);
                } else {
                    offlines.add(user);
                }
            }
        }
        groups.add(onlines);
        groups.add(offlines);

        // set data
        if (onlines.size() <= 0 && offlines.size() <= 0) {
            // hide list, show hint
            nobodyHint.setVisibility(View.VISIBLE);
            // The empty-list hint uses a different string than the empty-search hint in
            // filterFriends.
            nobodyHint.setText(R.string.search_noinfo_hint);
            listView.setVisibility(View.GONE);
        } else {
            nobodyHint.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // A new adapter is created on each rebuild; the swipe and click handlers read whichever
        // adapter is current through the adapter field.
        adapter = new FriendListAdapter(this, groups, groupHeaders);
        listView.setAdapter(adapter);
        listView.expandGroup(0);
        listView.expandGroup(1);
    }

    /**
     * Request code 1 is MucSettingActivity and 2 is CommonSwipeBox; any other code is forwarded to
     * ResultRouter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When isServiceUnavailable reports true, no result is acted on, including the forwarding
        // to ResultRouter.
        if (isServiceUnavailable()) {
            return;
        }
        switch (requestCode) {
            case 1:
                // A created group chat closes this screen, and when called from page 3 it first
                // passes RESULT_OK back to the caller.
                if (resultCode == RESULT_OK) {
                    if (fromPage == 3) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The CommonSwipeBox result carries the same friend_source_id and friend_sid
                    // keys that onClickFrontView put in its request.
                    final int sourceId = data.getExtras().getInt("friend_source_id");
                    String sid = data.getExtras().getString("friend_sid");
                    if (sourceId == 2) {
                        inviteList = new ArrayList<ContactInfo>();
                        ContactInfo info = new ContactInfo();
                        info.category = sourceId;
                        info.sid = sid;
                        inviteList.add(info);
                        showFacebookInvite(info.sid);
                    } else if (sourceId == 3) {
                        // The dialog is shown before inviteJids and smsContent are assigned, but
                        // its button can only be clicked after this method returns on the main
                        // thread, so the values are already set by then.
                        Toast.makeText(this, getString(R.string.sms_invite, sid), Toast.LENGTH_SHORT).show();
                        showDialog(getString(R.string.selectFriend_dialogMessage_sendMessage), null);
                        inviteList = new ArrayList<ContactInfo>();
                        ContactInfo info = new ContactInfo();
                        info.sid = sid;
                        info.category = sourceId;
                        inviteList.add(info);
                        inviteJids = sid;
                        smsContent = getString(R.string.selectFriend_sms_invite, ModelHelper.getString(GlobalModel.MemberFields.NICKNAME));
                    }
                }
                break;
            default:
                ResultRouter.RouterHolder.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onResumed() {
        // Runs on every resume, not only on first display.
        showToastNow("friendlist_page");
    }

    /**
     * Adapter over two group lists built by its creator, together with the shared headers.
     * refreshData rebuilds those group lists in place on the same instance.
     */
    final class FriendListAdapter extends BaseExpandableListAdapter {

        private final List<List<FriendItem>> groups;
        private final List<GroupHeader> headers;
        private final LayoutInflater inflater;

        public FriendListAdapter(Context context, List<List<FriendItem>> groups,
                                 List<GroupHeader> headers) {
            inflater = LayoutInflater.from(context);
            this.groups = groups;
            this.headers = headers;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the shared FriendItem itself, so callers that change checked change the
            // master list.
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions, and hasStableIds is false, so ids are not tied to a user
            // across rebuilds.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            final ChildViewHolder holder;
            View view = convertView;
            // Row views are recycled, so every bind below sets each view's visibility, text and
            // listener again for this user.
            final FriendItem user = groups.get(groupPosition).get(childPosition);
            if (convertView == null) {
                view = inflater.inflate(R.layout.user_list_item, parent, false);
                holder = new ChildViewHolder(
                        (RelativeLayout) view.findViewById(R.id.userItem_ll_front),
                        (ImageView) view.findViewById(R.id.userItem_iv_Icon),
                        (ImageView) view.findViewById(R.id.userItem_iv_smallIcon),
                        (TextView) view.findViewById(R.id.userItem_tv_title),
                        (TextView) view.findViewById(R.id.userItem_tv_subTitle),
                        (TextView) view.findViewById(R.id.userItem_tv_full_title),
                        (ImageView) view.findViewById(R.id.userItem_iv_check),
                        (TextView) view.findViewById(R.id.userItem_tv_invite),
                        (ImageView) view.findViewById(R.id.userItem_iv_arrow),
                        (Button) view.findViewById(R.id.userItem_btn_blacklist),
                        (Button) view.findViewById(R.id.userItem_btn_delete_friend));
                view.setTag(holder);
                // we handle click by ourselves
                holder.frontLayout.setClickable(true);
                double scale = ScreenScale.getScale();
                // Scaling is done once when the view is inflated; recycled views arrive already
                // scaled and skip it.
                ViewScaler.scaleViewHierarchy(view, scale);
            } else {
                // Clears a pressed state that may remain from the row's previous user.
                holder = (ChildViewHolder) convertView.getTag();
                // reset press
                holder.frontLayout.setPressed(false);
            }

            // config black list button
            if (user.friendId > 0) {
                // The blacklist button appears only for users with a positive friendId, matching
                // the doubled slide width in onStartOpen. Otherwise its listener is removed so a
                // recycled row cannot send for an earlier user.
                holder.blacklistButton.setVisibility(View.VISIBLE);
                holder.blacklistButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AddFriendRequest request = new AddFriendRequest(blacklistCallback);
                        request.setParameter(2, user.category, user.sid);
                        request.send();
                    }
                });
            } else {
                holder.blacklistButton.setVisibility(View.GONE);
                holder.blacklistButton.setOnClickListener(null);
            }

            // Set on every bind so the click sends a delete for the user now in this row, not the
            // one the recycled view showed before.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeleteFriendRequest request = new DeleteFriendRequest(deleteFriendCallback);
                    request.setParameter(1, user.category, user.sid);
                    request.send();
                }
            });
            // The jid tag is the same value passed as the last argument to loadImage.
            holder.avatarIcon.setTag(user.jid);
            // Confirmed friends (state 0) get a loaded avatar and the delete-friend button style;
            // pending contacts get the default avatar and the delete-chat style.
            if (user.friendState == 0) {
                ImageLoader.loadImage(user.avatarUrl, holder.avatarIcon,
                        AppConstants.HeadIconDimens.headIconWidth,
                        AppConstants.HeadIconDimens.headIconHeight,
                        AppConstants.HeadIconDimens.radiusCommonIcon,
                        2,
                        R.drawable.ic_default_avatar,
                        R.drawable.ic_default_avatar,
                        user.jid);
                holder.deleteButton.setBackgroundResource(R.drawable.common_selector_btn_delete_friend);
            } else {
                holder.avatarIcon.setImageResource(R.drawable.ic_default_avatar);
                holder.deleteButton.setBackgroundResource(R.drawable.common_selector_btn_delete_chat);
            }

            // setup check mark
            if (user.friendState != 0 && mode != 2) {
                // Pending rows outside mode 2 show an invite status label and an arrow instead of
                // a check box. State 1 gets the inviting text in green, and any other nonzero
                // state gets the not-invited text in blue.
                String text = "";
                int textColor = -1;
                holder.inviteText.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                if (user.friendState == 1) {
                    text = getString(R.string.selectFriend_inviting);
                    textColor = getResources().getColor(R.color.c15_green_02);
                } else {
                    text = getString(R.string.selectFriend_not_invite_yet);
                    textColor = getResources().getColor(R.color.c18_blue_03);
                }
                holder.inviteText.setText(text);
                holder.inviteText.setTextColor(textColor);
            } else if (mode == 0) {
                holder.inviteText.setVisibility(View.GONE);
                holder.arrowIcon.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.GONE);
            } else {
                holder.inviteText.setVisibility(View.GONE);
                holder.arrowIcon.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.VISIBLE);
                if (user.checked) {
                    holder.checkIcon.setImageResource(R.drawable.system_btn_check_cube_0001);
                } else {
                    holder.checkIcon.setImageResource(R.drawable.system_btn_check_cube_0002);
                }
            }

            // set data
            if (user.category == 1) {
                // for app user
                holder.smallAvatarIcon.setVisibility(View.GONE);
                // App users show one full-width name; every other category shows a title, a
                // subtitle and a small source icon.
                holder.subtitleText.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.GONE);
                holder.fullTitleText.setVisibility(View.VISIBLE);
                holder.fullTitleText.setText(user.nickname);
            } else {
                // for facebook or phone user
                holder.smallAvatarIcon.setVisibility(View.VISIBLE);
                holder.subtitleText.setVisibility(View.VISIBLE);
                holder.titleText.setVisibility(View.VISIBLE);
                holder.fullTitleText.setVisibility(View.GONE);
                // The full title is cleared because a recycled view may still hold an app user's
                // name.
                holder.fullTitleText.setText("");
                int smallIconResId = 0;
                // White is used when the source id is neither 2 nor 3.
                int subTitleColor = Color.WHITE;
                if (user.category == 2) {
                    smallIconResId = R.drawable.chat_list_icon_fb;
                    subTitleColor = getResources().getColor(R.color.c18_blue_03);
                } else if (user.category == 3) {
                    smallIconResId = R.drawable.chat_list_icon_phone;
                    subTitleColor = getResources().getColor(R.color.c15_green_02);
                }
                // With no source icon chosen, the small icon keeps whatever image the recycled
                // view last had.
                if (smallIconResId != 0) {
                    holder.smallAvatarIcon.setImageResource(smallIconResId);
                }
                holder.subtitleText.setText(user.statusText);
                holder.subtitleText.setTextColor(subTitleColor);
                holder.titleText.setText(user.nickname);
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return headers.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return headers.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            final GroupViewHolder holder;
            View view = convertView;
            GroupHeader header = headers.get(groupPosition);
            if (convertView == null) {
                view = inflater.inflate(R.layout.friend_list_group, parent, false);
                holder = new GroupViewHolder(
                        (TextView) view.findViewById(R.id.friendListGroup_tv_title),
                        (ImageView) view.findViewById(R.id.friendListGroup_iv_arrow));
                view.setTag(holder);
                double scale = ScreenScale.getScale();
                ViewScaler.scaleViewHierarchy(view, scale);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // set data
            holder.titleText.setText(header.title + "(" + groups.get(groupPosition).size() + ")");
            // change style
            if (groupPosition == 0) {
                // The title text is the header plus the group size, e.g. an online header with 3
                // friends reads as that title followed by "(3)". Group 0 is green and group 1 is
                // gray.
                holder.titleText.setTextColor(getResources().getColor(R.color.c75_green_06));
            } else {
                holder.titleText.setTextColor(getResources().getColor(R.color.c70_gray_06));
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Caches the header views on the row's tag so recycled headers skip findViewById.
         */
        final class GroupViewHolder {
            TextView titleText;
            ImageView arrowIcon;

            public GroupViewHolder(TextView titleText, ImageView arrowIcon) {
                this.titleText = titleText;
                this.arrowIcon = arrowIcon;
            }
        }

        /**
         * Caches the child row's views on its tag. The two buttons are final because only their
         * listeners change per bind.
         */
        final class ChildViewHolder {
            RelativeLayout frontLayout;
            ImageView avatarIcon;
            ImageView smallAvatarIcon;
            TextView titleText;
            TextView subtitleText;
            TextView fullTitleText;
            ImageView checkIcon;
            TextView inviteText;
            ImageView arrowIcon;
            final Button blacklistButton;
            final Button deleteButton;

            public ChildViewHolder(RelativeLayout frontLayout, ImageView avatarIcon,
                                   ImageView smallAvatarIcon, TextView titleText, TextView subtitleText,
                                   TextView fullTitleText, ImageView checkIcon, TextView inviteText, ImageView arrowIcon,
                                   Button blacklistButton, Button deleteButton) {
                this.frontLayout = frontLayout;
                this.avatarIcon = avatarIcon;
                this.smallAvatarIcon = smallAvatarIcon;
                this.titleText = titleText;
                this.subtitleText = subtitleText;
                this.fullTitleText = fullTitleText;
                this.checkIcon = checkIcon;
                this.inviteText = inviteText;
                this.arrowIcon = arrowIcon;
                this.blacklistButton = blacklistButton;
                this.deleteButton = deleteButton;
            }

        }

        /**
         * Closes any swiped row first, and regroups only in the close callback, so rows are never
         * rebuilt while a row is open.
         */
        public void refreshData() {
            listView.closeOpenedItems(new SwipeExpandableListView.OnClosedCallback() {

                @Override
                public void onDone() {
                    swipeOpened = false;
                    swipeMoved = false;

                    // if in searching mode, only refresh filters
                    if (searching) {
                        // While searching, the shown membership is kept: each friend found in
                        // either current group is re-split by its online flag, and friends removed
                        // from the master list drop out.
                        List<FriendItem> onlines = new ArrayList<FriendItem>();
                        List<FriendItem> offlines = new ArrayList<FriendItem>();
                        for (FriendItem item : friends) {
                            boolean isOnline = false;
                            // check online
                            List<FriendItem> items = groups.get(0);
                            for (FriendItem fItem : items) {
                                if (item.equals(fItem)) {
                                    (item.online ? onlines : offlines).add(item);
                                    isOnline = true;
                                    break;
                                }
                            }
                            // check offline
                            if (!isOnline) {
                                items = groups.get(1);
                                for (FriendItem fItem : items) {
                                    if (item.equals(fItem)) {
                                        (item.online ? onlines : offlines).add(item);
                                        break;
                                    }
                                }
                            }
                        }
                        // refresh
                        groups.clear();
                        // The old group lists are replaced inside the same groups list, so this
                        // adapter keeps serving the updated data without a new setAdapter call.
                        groups.add(onlines);
                        groups.add(offlines);
                    } else {
                        groups.clear();
                        List<FriendItem> onlines = new ArrayList<FriendItem>();
                        List<FriendItem> offlines = new ArrayList<FriendItem>();

                        // Outside search, the same rules as refreshList are used for modes 0 and
                        // 1: category-1 friends only, or all friends not yet invited when an
                        // invited list exists.
                        if (invitedJids == null) {
                            for (FriendItem user : friends) {
                                if (user.category == 1) {
                                    if (user.online) {
                                        onlines.add(user);
                                    } else {
                                        offlines.add(user);
                                    }
                                }
                            }
                        } else {
                            for (FriendItem user : friends) {
                                if (invitedJids.contains(user.jid)) {
                                    continue;
                                }
                                if (user.online) {
                                    onlines.add(user);
                                } else {
                                    offlines.add(user);
                                }
                            }
                        }
                        groups.add(onlines);
                        groups.add(offlines);
                    }
                    // The notification is issued from inside the close callback, after groups has
                    // been rebuilt.
                    FriendListAdapter.this.notifyDataSetChanged();
                }
            });
        }

    }
}
