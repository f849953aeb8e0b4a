/*
 * Shows the transfer roster from the "roster" extra in a swipe list and returns to the caller with
 * the roster in the result intent, including any rows deleted here. Tapping a row picks that
 * member. On a UserInfoCache hit the result is set at once; on a miss a SearchMemberDataRequest
 * runs first, and userInfoListener sets the result when it answers. A long press or a row's delete
 * button stores deletePosition and opens a confirm dialog. Confirming posts deleteRunnable, which
 * removes the row locally and sends DeleteTransferListRequest. Back, from the title bar or the
 * key, returns RESULT_CANCELED but still carries the roster.
 */
package sgt.o8app.ui.bank;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.debug.Diagnostics;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swipe.SwipeListener;
import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.DeleteTransferListRequest;
import sgt.utils.website.request.SearchMemberDataRequest;
import sgt.utils.website.request.SearchMemberDataRequest.SearchMemberDataListener;

/**
 * Show transfer roster.
 * User can load preferred transfer information into lobby page.
 *
 */
public class TransferRosterActivity extends BaseActivity {
    private RelativeLayout searchBar = null;
    private TextView emptyHint = null;
    private SwipeListView rosterList = null;
    private RosterAdapter adapter = null;
    /**
     * Where and when the last ACTION_DOWN happened. onTouch compares the ACTION_UP against these
     * to tell a short tap from a drag.
     */
    private long touchDownTime = 0;
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * Updated from the swipe callbacks. It decides whether a short tap in onTouch calls
     * rosterList.closeOpenedItems() or rosterList.resetScrolling().
     */
    private boolean swipeOpen = true;
    /**
     * Set only when a tapped nickname misses the cache and a member search is sent.
     * userInfoListener compares pendingNickname with the returned nickname and reports the
     * nickname and position on a mismatch. Nothing resets these three fields afterwards.
     */
    private String pendingNickname = "";
    private int pendingPosition = -1;
    private int pendingMemberId = -1;
    
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through finishWithRoster so that the roster, with any deletions, is returned
            // just as it is with the back key.
            if (v.getId() == R.id.topbar_btn_back) {	finishWithRoster();	}
        }
    };
    
    private SwipeListener swipeListener = new SwipeListener() {
        @Override
        public void onOpened(int position, boolean reverse) {
            super.onOpened(position, reverse);
            // The reverse flag of the row that opened becomes the state that onTouch reads.
            swipeOpen = reverse;
        }

        @Override
        public void onClickFrontView(int position) {
            // Taps that ClickGuard.isFastClick flags are ignored completely, including the report
            // at the end.
            if (!ClickGuard.isFastClick()) {
                TransferRosterParcelable itemInfo = (TransferRosterParcelable) adapter.getItem(position);
                
                UserInfo info = UserInfoCache.getUserByNickname(itemInfo.nickname);
                // Cache miss: the search is sent with parameter 2 and the nickname. The page then
                // stays open behind a progress dialog until userInfoListener sets a result and
                // finishes.
                if (info == null) {
                    showProgress(getString(R.string.progress_message_processing));
                    
                    SearchMemberDataRequest request = new SearchMemberDataRequest(userInfoListener);
                    request.setParameter(2, new String[]{itemInfo.nickname});
                    request.send();
                    
                    pendingNickname = itemInfo.nickname;
                    pendingPosition = position;
                    pendingMemberId = itemInfo.memberId;
                }
                else {
                    Intent data = new Intent();
                    // The cast holds because the adapter's list is either the one from
                    // getParcelableArrayListExtra or a new ArrayList made in loadRoster. It
                    // already reflects deletions made on this page.
                    data.putParcelableArrayListExtra("roster", (ArrayList<TransferRosterParcelable>) adapter.getRoster());
                    data.putExtra("nickname", itemInfo.nickname);
                    data.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
                    data.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.TRANSFER.ordinal());
    
                	setResult(Activity.RESULT_OK, data);
    
                    finish();
                }
                // Reported on both the cache-hit and the cache-miss path, along with the current
                // member id read from GlobalModel.
                Logger.report("eflow_69635", "memberID = " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " / itemInfo = " + itemInfo.nickname + "/" + itemInfo.memberId + "/" + position);
            }
        }

        @Override
        public void onStartOpen(int position, int action, boolean opened) {
            // Rows whose relationType equals "信任" open with a zero left offset; all other rows
            // open with one scaled button width. In pixel units applyDimension returns the value
            // unchanged, so a 60 px button at scale 1.5 gives an offset of 90.
            swipeOpen = opened;
            
            if (adapter.items.get(position).relationType.equals("信任")) {
                rosterList.setOffsetLeft(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0, getResources().getDisplayMetrics()));
            }
            else {
                int buttonWidth = (int) getResources().getDimension(R.dimen.userItem_backLayout_button_width);
                
                rosterList.setOffsetLeft(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                                                                   (float) (buttonWidth * ScreenScale.getScale()),
                                                                   getResources().getDisplayMetrics()));
            }
        }

        @Override
        public boolean onLongClickFrontView(int position) {
            // Opens a two-button dialog titled with the nickname. Only the right button does
            // anything: it stores this position and opens the same delete confirmation as the
            // row's delete button. Returning true consumes the long click.
            TransferRosterParcelable itemInfo = (TransferRosterParcelable) adapter.getItem(position);
            
            NewCommonDialog dialog = new NewCommonDialog.Builder(itemInfo.nickname,
                                                                 R.drawable.common_dialog_text_cancel,
                                                                 R.drawable.common_dialog_text_delete).setRightBackground(R.drawable.common_btn_red)
                                                                                                      .build(TransferRosterActivity.this,
                                                                                                             new NewCommonDialog.DialogListener() {
                @Override
                public void onButtonClick(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
                    switch(witchBtn) {
                    default:
                        break;
                    case RIGHT:
                        deletePosition = position;
                        showDeleteConfirmDialog(getString(R.string.transferInfo_delete_hint));
                        break;
                    }
                }
            });
            dialog.show();
            
            return true;
        }

        @Override
        public void onTouch(View v, MotionEvent event) {
            super.onTouch(v, event);
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownTime = System.currentTimeMillis();
                touchDownX = event.getX();
                touchDownY = event.getY();
            }

            if(event.getAction() == MotionEvent.ACTION_UP) {
                float touchUpX = event.getX();
                float touchUpY = event.getY();
                // A release within 50 px of the press on both axes and less than 500 ms after it
                // counts as a tap. For example, a press at (100,200) and a release at (130,240)
                // after 300 ms is a tap, but a release at (160,200) counts as a swipe.
                boolean isSwipe = (Math.abs(touchUpX - touchDownX) > 50 || Math.abs(touchUpY - touchDownY) > 50);
                boolean isTouch = (System.currentTimeMillis() - touchDownTime < 500);
                
                if (rosterList == null) {
                    return;
                }
                
                if (!isSwipe && isTouch) {
                    // On a tap, swipeOpen picks between closing opened rows and only resetting the
                    // list's scroll state.
                    if (swipeOpen) {
                        rosterList.closeOpenedItems();
                    }
                    else {
                        rosterList.resetScrolling();
                    }
                }
            }
        }
    };
    
    /**
     * Listener for user click confirm button.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onRightClick() {
            dismissDialog();  
            
            // The dialog is dismissed first and the deletion is posted to the main looper, so
            // deleteRunnable runs after this click handler has returned.
            Handler mHandler = new Handler(getMainLooper());
            mHandler.post(deleteRunnable);          
        }

        @Override
        public void onLeftClick() {
            // Cancelling leaves deletePosition as it is. Both delete paths overwrite it before the
            // dialog is shown again.
            dismissDialog();
        }
    };
    
    private SearchMemberDataListener userInfoListener = new SearchMemberDataListener() {
        @Override
        public void onResult(List<UserInfo> userList) {
            dismissProgress();
            // Only the first match is used. It is stored with UserInfoCache.updateUser before the
            // result is built.
            if (userList.size() > 0) {
                UserInfo info = userList.get(0);
                UserInfoCache.updateUser(info);
                
                Intent data = new Intent();
                data.putParcelableArrayListExtra("roster", (ArrayList<TransferRosterParcelable>) adapter.getRoster());
                // The result carries the nickname returned by the search, not pendingNickname. A
                // mismatch is still returned and only recorded in Diagnostics.
                data.putExtra("nickname", info.nickname);
                data.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
                data.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.TRANSFER.ordinal());
                setResult(Activity.RESULT_OK, data);
                
                if (!pendingNickname.equals(info.nickname)) {
                    Map<String, String> keyValues = new HashMap<String, String>();
                    keyValues.put("mCheckItemName", pendingNickname);
                    keyValues.put("info.nickname", info.nickname);
                    keyValues.put("info.memberId", "" + info.memberId);
                    keyValues.put("mCheckPosition", "" + pendingPosition);
                    Diagnostics.recordExceptionWithKeys(new Exception("TransferListError"), keyValues);
                }
                
                finish();
            }
            else {
                // No match: the page closes with RESULT_CANCELED and no data, so the roster is not
                // returned, unlike with back navigation.
                Toast.makeText(TransferRosterActivity.this, getString(R.string.transferInfo_load_target_info_fail), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        @Override
        public void onError(String errorString) {
            Logger.warn("receive user data error:\n" + errorString);
            dismissProgress();
            // A failed search ends the same way as an empty one: toast, RESULT_CANCELED with no
            // data, then finish.
            Toast.makeText(TransferRosterActivity.this, getString(R.string.transferInfo_load_target_info_fail), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };
    
    /**
     * Index of the row waiting for confirmation, set by the delete button or the long-press
     * dialog. deleteRunnable reads the item at this index and then sets it back to -1.
     */
    private int deletePosition = -1;
    private Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            // The item is read before removeItem, since its memberId goes into the request. The
            // row is removed locally without waiting for the response. On an error deleteListener
            // logs it and the row is put back into the roster.
            final TransferRosterParcelable itemInfo = (TransferRosterParcelable) adapter.getItem(deletePosition);
            final int removedPosition = deletePosition;
            // Held in the field: the request keeps its listener only weakly.
            DeleteTransferListRequest request = new DeleteTransferListRequest(deleteListener = new DeleteTransferListRequest.Listener() {
                @Override
                public void onError(String errorString) {
                    Logger.error("receive delete transfer list response Error:\n" + errorString);
                    // Math.min keeps the index in range if other rows were removed meanwhile. For
                    // example, with 4 rows, deleting index 3 and then index 0 leaves 2 rows, so if
                    // the first delete fails its row is re-added at index 2, the end.
                    adapter.items.add(Math.min(removedPosition, adapter.items.size()), itemInfo);
                    // Setting the adapter again rebuilds the row views rather than calling
                    // notifyDataSetChanged. The same is done after the local removal below.
                    rosterList.setAdapter(adapter);
                    emptyHint.setVisibility(View.GONE);
                    rosterList.setVisibility(View.VISIBLE);
                }
            });
            request.setParameter(itemInfo.memberId);
            request.send();
            
            // Removes by the same index that was read above; removeItem ignores indexes outside
            // the list.
            adapter.removeItem(deletePosition);
            rosterList.setAdapter(adapter);
            
            // When the last row is gone the list is swapped for the empty hint; the error path
            // above swaps them back.
            if (adapter.getCount() == 0) {
                emptyHint.setVisibility(View.VISIBLE);
                rosterList.setVisibility(View.GONE);
            }
            
            deletePosition = -1;
        }
    };
    
    private DeleteTransferListRequest.Listener deleteListener = null;
    
    @Override
    protected String getPageTag() {
        return getClass().getName();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_player_list_transfer_roster;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // super.onKeyDown is not called for back; the roster result is set and the page
            // finishes here instead.
            finishWithRoster();
            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onAfterCreate() {
        initTitleBar();
        // initViews ends in loadRoster, so the adapter exists once this returns. finishWithRoster
        // and the click paths rely on that.
        initViews();
    }

    @Override
    protected void onResumed() {
        showToastNow("transfer_list_page");
    }

    
    private void initViews() {
        // hide top search bar
        searchBar = (RelativeLayout) findViewById(R.id.playerList_rl_searchBar);
        searchBar.setVisibility(View.GONE);
        
        // empty roster hint, hidden until needed
        emptyHint = (TextView) findViewById(R.id.playerList_tv_nobodyHint);
        emptyHint.setText(R.string.search_noinfo_hint);
        emptyHint.setVisibility(View.GONE);
        
        rosterList = (SwipeListView) findViewById(R.id.playerList_lv_players);
        // A 75 ms swipe animation. The starting left offset is one scaled button width, and
        // onStartOpen replaces it for each row as that row opens.
        rosterList.setAnimationTime(75);
        rosterList.setOffsetLeft(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                                                           (float) (getResources().getDimension(R.dimen.userItem_backLayout_button_width) * ScreenScale.getScale()),
                                                           getResources().getDisplayMetrics()));
        rosterList.setSwipeListViewListener(swipeListener);
        // These two flags decide how a long press on a row's front view is handled;
        // onLongClickFrontView then shows the delete dialog.
        rosterList.setSwipeOpenOnLongPress(false);
        rosterList.setSwipeOnLongClickFront(true);
        
        // Runs last because it needs emptyHint and rosterList, which are assigned above.
        loadRoster();
    }
    
    
    /**
     * Needs the adapter from loadRoster. The result is RESULT_CANCELED, yet it still carries the
     * roster and the transfer tab indexes.
     */
    private void finishWithRoster() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("roster", (ArrayList<TransferRosterParcelable>) adapter.getRoster());
        data.putExtra("sub_page_index", NewBankFragment.Tab.TRANSFER.ordinal());
        data.putExtra("sub_page_index_2", TransferLobbyFragment.Tab.TRANSFER.ordinal());
	    setResult(Activity.RESULT_CANCELED, data);
	    finish();
	}
    
    private void initTitleBar() {
        setTitleResId(R.string.transferInfo_roster);
        
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }
    
    /**
     * Load transfer roster and show on list.
     */
    private void loadRoster() {
        // A missing extra becomes an empty list, which is still wrapped in the adapter so
        // getRoster never returns null.
        List<TransferRosterParcelable> roster = getIntent().getParcelableArrayListExtra("roster");
        if (roster == null) {
            roster = new ArrayList<>();
        }

        // An empty roster shows the hint; a non-empty one makes the list visible.
        if (roster.size() == 0) {
            emptyHint.setVisibility(View.VISIBLE);
        }
        else {
            rosterList.setVisibility(View.VISIBLE);
        }
        
        // The adapter keeps this very list, so removals and re-insertions change the list that is
        // later returned to the caller.
        adapter = new RosterAdapter(this, roster);
        rosterList.setAdapter(adapter);
    }
    
    public void showDeleteConfirmDialog(String text) {
        // Shows no dialog on a page that is finishing, and deletePosition stays set.
        if (isFinishing()) {
            return;
        }
        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(text);
        // The right button confirms and reaches dialogListener.onRightClick; the left button
        // cancels.
        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        dialog.setListener(dialogListener);
        dialog.show();
    }
    
    
    class RosterAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        final private List<TransferRosterParcelable> items;
         
        public RosterAdapter(Context context, List<TransferRosterParcelable> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }
        
        public void removeItem(int position) {
            // Out-of-range positions, including -1, are ignored rather than throwing.
            if ((position >= 0) && (position < items.size())) {
                items.remove(position);
            }
        }
        
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RosterItemHolder holder;
            
            // One-time setup for a new row view: front layout clickable, delete button background,
            // type label shown. Recycled views keep these settings.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.user_list_item, parent, false);
                holder = new RosterItemHolder((ImageView) convertView.findViewById(R.id.userItem_iv_Icon),
                                             (TextView) convertView.findViewById(R.id.userItem_tv_full_title),
                                             (Button) convertView.findViewById(R.id.userItem_btn_blacklist),
                                             (TextView) convertView.findViewById(R.id.userItem_tv_type));
                RelativeLayout frontLayout = (RelativeLayout) convertView.findViewById(R.id.userItem_ll_front);
                frontLayout.setClickable(true);
                
                holder.blacklistButton.setBackgroundResource(R.drawable.common_selector_btn_delete_chat);	
                holder.typeText.setVisibility(View.VISIBLE);
                
                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            }
            else {
                holder = (RosterItemHolder) convertView.getTag();
            }
            
            TransferRosterParcelable item = items.get(position);

            // Replaced on every bind, so a recycled row deletes the position it shows now and not
            // the one it was first created for.
            holder.blacklistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePosition = position;	
                    showDeleteConfirmDialog(getString(R.string.transferInfo_delete_hint));
                }
            });
            
            // The member id string is set as the avatar's tag and is also passed as the last
            // loadImage argument.
            holder.avatarView.setTag("" + item.memberId);
            ImageLoader.loadImage(item.avatarUrl,
                    holder.avatarView,
                    AppConstants.HeadIconDimens.headIconWidth,
                    AppConstants.HeadIconDimens.headIconHeight,
                    AppConstants.HeadIconDimens.radiusCommonIcon,
                    2,
                    R.drawable.ic_default_avatar,
                    R.drawable.ic_default_avatar,
                    "" + item.memberId);
            
            holder.nameText.setText(item.nickname);
            holder.typeText.setText(item.relationType);
            
            return convertView;
        }
        
        public List<TransferRosterParcelable> getRoster() {
            return items;
        }
        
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
            // The position is used as the id, so ids shift whenever a row is removed or
            // re-inserted.
            return position;
        }
        
        final class RosterItemHolder {
            ImageView avatarView;
            TextView nameText;
            Button blacklistButton;
            TextView typeText;

            public RosterItemHolder(ImageView imageView, TextView textView, Button button, TextView textView2) {
                this.avatarView = imageView;
                this.nameText = textView;
                this.blacklistButton = button;
                this.typeText = textView2;
            }
        }
    }
}
