/*
 * Shows the online players as a swipeable list that can be searched, and lets the user open a
 * chat, add a friend, remove a friend or blacklist a player from each row. Players come from
 * ItemCache. It is filled by GetOnlineMemberListRequest when the cache is more than ten seconds
 * old, and otherwise read as it is. refreshList either builds a PlayerListAdapter over allPlayers
 * or asks the current adapter to reconcile its rows after open items close. The callbacks for
 * friend and blacklist requests change ItemCache and FriendManager first and then post a refresh.
 * Search swaps in an adapter over a filtered copy, and leaving search nulls the adapter so the
 * full list is rebuilt.
 */
package sgt.o8app.ui.realtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.main.ItemCache;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.main.AppConstants;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.AddFriendRequest;
import sgt.utils.website.request.DeleteFriendRequest;
import sgt.utils.website.request.GetOnlineMemberListRequest;
import roster.ChatRoster;
import swipe.SwipeListener;

/**
 * Swipe-state fields are shared by the swipe listener, filterPlayers and the adapter's refresh
 * callback, and they all reset them together.
 */
public class PlayerListActivity extends BaseActivity {
	private TextView nobodyHintView = null;
	private SwipeListView playerListView = null;
	private EditText searchEdit = null;
	private ImageView clearButton = null;

	/**
	 * Bound to the main looper, so runnables posted here run on the UI thread whatever thread
	 * posts them.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Null means "rebuild from the cache on the next refreshList"; otherwise it is either the
	 * full-list adapter over allPlayers or a search adapter over a separate result list.
	 */
	private PlayerListAdapter adapter = null;
	/**
	 * The full-list adapter holds this same list instance, so refilling it in place changes what
	 * that adapter shows.
	 */
	private List<ItemCache.CacheEntry> allPlayers = new ArrayList<ItemCache.CacheEntry>();
	private boolean searching = false;

	/**
	 * Set when a close starts and cleared on move; while set, front-view clicks only clear the
	 * flags instead of opening a chat.
	 */
	private boolean swipeOpened = false;
	private boolean swipeHandled = false;
	private float downX = 0F;
	private float downY = 0F;

	/**
	 * 处理单击事件.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();

			// Setting empty text also fires searchWatcher, which runs filterPlayers("") and leaves
			// search mode before the explicit call below.
			if (viewId == R.id.playerList_iv_clear) {
				searchEdit.setText("");
				setSearching(false);
			} else if (viewId == R.id.topbar_btn_back) {
				finish();
			}
		}
	};

	private SwipeListener swipeListener = new SwipeListener() {
		@Override
		public void onStartOpen(int position, int action, boolean toRight) {
			super.onStartOpen(position, action, toRight);
			swipeHandled = true;
		}

		@Override
		public void onClickFrontView(int position) {
			// Drops rapid repeated taps so one gesture cannot start several chat screens.
			if (ClickGuard.isFastClick()) {
				return;
			}

			// A click that ends an open/close swipe only resets state; only a plain click opens
			// the chat with the row's jid, nickname and avatar URL.
			if (!swipeOpened) {
				ItemCache.CacheEntry item = (ItemCache.CacheEntry) adapter.getItem(position);

				Intent intent = new Intent();
				intent.setClass(PlayerListActivity.this, ChatActivity.class);
				intent.putExtra("jid", item.jid);
				intent.putExtra("subject", item.nickname);
				intent.putExtra("avatar_url", item.avatarUrl);
				startActivity(intent);
			} else {
				swipeOpened = false;
				swipeHandled = false;
			}
		}

		@Override
		public void onClickBackView(int position) {
			swipeOpened = false;
			swipeHandled = false;

			super.onClickBackView(position);
		}

		@Override
		public void onMove(int position, float x) {
			super.onMove(position, x);
			swipeOpened = false;

			// The left offset makes the row stop with exactly its visible back buttons showing,
			// and it depends on the row's flags.
			int backLayoutWidth = (int) getResources().getDimension(
					R.dimen.userItem_backLayout_button_width);
			int angerLayoutFlags = ((ItemCache.CacheEntry) adapter.getItem(position)).flags;
			int backLayoutOffset = 0;
			// Flags 0 or 3 reserve one button width, flags 1 reserves two, and any other value
			// reserves none. For example, a 60 px width at scale 1.5 gives 90 px for flags 0 and
			// 180 px for flags 1.
			if (angerLayoutFlags == 0 || angerLayoutFlags == 3) {
				backLayoutOffset = backLayoutWidth;
			} else if (angerLayoutFlags == 1) {
				backLayoutOffset = backLayoutWidth * 2;
			}
			// applyDimension with COMPLEX_UNIT_PX returns its value unchanged, so the offset is
			// the scaled pixel count.
			playerListView.setOffsetLeft(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_PX,
					(float) (backLayoutOffset * ScreenScale.getScale()),
					getResources().getDisplayMetrics()));
		}

		@Override
		public void onStartClose(int position, boolean toRight) {
			swipeOpened = true;

			super.onStartClose(position, toRight);
		}

		@Override
		public void onClosed(int position, boolean toRight) {
			super.onClosed(position, toRight);
			// Same as "not opened, or handled": state is cleared unless a close began without a
			// matching swipe start.
			if ((swipeOpened && swipeHandled) || !swipeOpened) {
				swipeOpened = false;
				swipeHandled = false;
			}
		}

		@Override
		public boolean onLongClickFrontView(int position) {
			if (!swipeOpened) {
				ItemCache.CacheEntry item = (ItemCache.CacheEntry) adapter.getItem(position);

				Intent intent = new Intent();
				intent.setClass(PlayerListActivity.this, ChatActivity.class);
				intent.putExtra("jid", item.jid);
				intent.putExtra("subject", item.nickname);
				intent.putExtra("avatar_url", item.avatarUrl);
				startActivity(intent);
			} else {
				swipeOpened = false;
				swipeHandled = false;
			}

			return false;
		}

		@Override
		public void onTouch(View v, MotionEvent event) {
			super.onTouch(v, event);

			// Keeps the press point so ACTION_UP can tell a tap from a drag.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				float moveX = event.getX();
				float moveY = event.getY();

				downX = moveX;
				downY = moveY;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float moveX = event.getX();
				// A tap means both axes moved 50 px or less. For example, down at (100,200) and up
				// at (130,240) gives dx 30 and dy 40, which is a tap, while dx 51 is a drag.
				boolean single = Math.abs(moveX - downX) > 50;
				float moveY = event.getY();
				single = single || Math.abs(moveY - downY) > 50;

				if (!single) {
					// Raw screen coordinates are matched against global visible rectangles, so the
					// tapped leaf view is found even inside the swiped row.
					View tappedView = findViewAt(v,
							(int) event.getRawX(), (int) event.getRawY());

					if (tappedView != null
							&& tappedView.getId() == R.id.userItem_btn_add_friend) {
						// The row comes from the list's down position, not from the tapped view,
						// so the request targets the row where the gesture began.
						int pos = playerListView.getDownPosition();
						ContactInfo cInfo = (ItemCache.CacheEntry) adapter.getItem(pos);
						AddFriendRequest request = new AddFriendRequest(
								addFriendCallback);
						// The first argument 1 marks a friend add; the blacklist button sends the
						// same request type with 2.
						request.setParameter(1,
								cInfo.category, cInfo.sid);
						request.send();
					} else {
						// A tap anywhere else collapses any row whose back view is open.
						playerListView.closeOpenedItems();
					}
				}
			}
		}

	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search action filters here; other editor actions fall through, and
			// returning false leaves default handling in place.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String title = v.getText().toString();
				filterPlayers(title);
			}
			return false;
		}
	};

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String title = s.toString();
			// Filters on every edit, so results follow typing without pressing search.
			filterPlayers(title);
		}
	};

	private GetOnlineMemberListRequest.OnlineMemberListListener playerListCallback = new GetOnlineMemberListRequest.OnlineMemberListListener() {
		@Override
		public void onError(String error) {
			// 拉取线上玩家列表失败，显示本地数据。
			Logger.error("receive online player list response Error:\n" + error);
			// On failure the list is built from whatever ItemCache still holds.
			refreshList();
			dismissProgress();
		}

		@Override
		public void onResult(List<UserInfo> membserInfo) {
			if (membserInfo == null) {
				Logger.error("receive empty list in online member response.");
				refreshList();
				dismissProgress();
				return;
			}
			// The cache is replaced by the response, so players missing from it disappear from the
			// list.
			ItemCache.clear();
			for (UserInfo userInfo : membserInfo) {
				// The current user and blacklisted jids are never stored, so they never appear as
				// rows.
				if (userInfo.jid.equals(ModelHelper.getSelfJid())) { // 过滤自己
					continue;
				}
				if (BlacklistManager.isBlacklisted(userInfo.jid)) { // 过滤黑名单
					continue;
				}
				ItemCache.CacheEntry cached = new ItemCache.CacheEntry(userInfo);
				cached.flags = FriendManager.getFriendState(Integer
						.toString(userInfo.memberId));
				// Bit 0 of the friend state drives selected, which hides the add-friend button and
				// shows the invite label.
				cached.selected = (cached.flags & 1) > 0;

				ItemCache.store(cached);

				// Also pushes fresh profile data to the user cache and to any existing chat roster
				// entry, so avatars match elsewhere.
				UserInfoCache.updateUser(userInfo);

				if (ChatRoster.contains(userInfo.jid)) {
					ChatRoster.updateAvatar(userInfo.jid, userInfo.avatarUrl);
				}
			}

			// The list update and the progress dismissal are posted to the main looper through
			// handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshList();
					dismissProgress();
				}
			});
		}
	};

	private AddFriendRequest.AddFriendListener addFriendCallback = new AddFriendRequest.AddFriendListener() {
		@Override
		public void onError(String error) {
			Logger.error("receive add friend response Error:\n" + error);
			String message = getString(R.string.contact_add_friend_fail);
			Toast.makeText(PlayerListActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onSuccess(int code, ContactInfo info) {
			String message = null;
			if (code == 0) {
				// Sets bit 0 on the returned info and then ORs it into the cached entry, so the
				// row switches to the friend layout without a reload.
				info.flags |= 1;
				info.friendState = 0;

				ItemCache.CacheEntry item = ItemCache.get(info.sid);
				if (item != null) {
					(item.flags) |= info.flags;
					item.friendState = info.friendState;
					item.selected = (item.flags & 1) > 0;
				}

				FriendManager.addFriend(info);

				message = getString(R.string.contact_add_friend_success);

				postRefreshList();
			} else {
				message = getString(R.string.contact_add_friend_fail);
			}
			Toast.makeText(PlayerListActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}
	};

	private AddFriendRequest.AddFriendListener addBlacklistCallback = new AddFriendRequest.AddFriendListener() {
		@Override
		public void onError(String error) {
			Logger.error("receive add blacklist response Error:\n" + error);
			String message = getString(R.string.contact_add_blacklist_fail);
			Toast.makeText(PlayerListActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onSuccess(int code, ContactInfo info) {
			String message = null;
			if (code == 0) {
				// A blacklisted player is given friend state 3 and removed from the cache, so the
				// refresh drops the row.
				FriendManager.setFriendState(info.sid, 3);
				BlacklistManager.add(info);
				ItemCache.remove(info.sid);

				message = getString(R.string.contact_add_blacklist_success);

				postRefreshList();
			} else {
				message = getString(R.string.contact_add_blacklist_fail);
			}
			Toast.makeText(PlayerListActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}
	};

	private DeleteFriendRequest.DeleteFriendListener deleteFriendCallback = new DeleteFriendRequest.DeleteFriendListener() {
		@Override
		public void onError(String error) {
			Logger.error("receive del friend response Error:\n" + error);
			String message = getString(R.string.contact_del_friend_fail);
			Toast.makeText(PlayerListActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onResult(int code, String ids) {
			String message = null;
			if (code == 0) {
				FriendManager.removeFriend(ids);

				ItemCache.CacheEntry item = ItemCache.get(ids);
				if (item != null) {
					// XOR toggles bit 0 of the cached flags, and selected is cleared so the add
					// button shows again.
					item.flags ^= 1;
					item.selected = false;
				}

				message = getString(R.string.contact_del_friend_success);

				postRefreshList();
			} else {
				message = getString(R.string.contact_del_friend_fail);
			}
			Toast.makeText(PlayerListActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Must run before refreshList or filterPlayers, because they use the views found here.
	 */
	private void initTopBar() {
		setTitleResId(R.string.playerList_title);
		setBackClickListener(clickListener);
		setNextVisible(false);

		searchEdit = (EditText) findViewById(R.id.playerList_et_search);
		searchEdit.setOnEditorActionListener(editorActionListener);
		searchEdit.addTextChangedListener(searchWatcher);

		clearButton = (ImageView) findViewById(R.id.playerList_iv_clear);
		clearButton.setOnClickListener(clickListener);
		clearButton.setVisibility(View.INVISIBLE);

		nobodyHintView = (TextView) findViewById(R.id.playerList_tv_nobodyHint);
		nobodyHintView.setVisibility(View.GONE);

		playerListView = (SwipeListView) findViewById(R.id.playerList_lv_players);
		playerListView.setSwipeListViewListener(swipeListener);
		// Rows open only by swipe, so a long press reaches onLongClickFrontView instead.
		playerListView.setSwipeOpenOnLongPress(false);
		playerListView.setAnimationTime(75L);
	}

	private void setSearching(boolean yes) {
		searching = yes;

		if (searching) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			// Nulling the adapter makes refreshList build a fresh full-list adapter instead of
			// reconciling the search results.
			adapter = null;
			clearButton.setVisibility(View.INVISIBLE);
			refreshList();
		}
	}

	/**
	 * Depth-first by child index; it returns the first leaf whose visible rectangle contains the
	 * point, and it never returns a ViewGroup itself, even one with no matching child.
	 */
	private View findViewAt(View view, int x, int y) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = findViewAt(group.getChildAt(i), x, y);
				if (child != null) {
					return child;
				}
			}

			return null;
		} else {
			Rect rect = new Rect();
			view.getGlobalVisibleRect(rect);
			if (rect.contains(x, y)) {
				return view;
			}
			return null;
		}
	}

	private void filterPlayers(String title) {
		// A new filter replaces the adapter, so swipe state from old rows must not carry over.
		swipeOpened = false;
		swipeHandled = false;

		if (title.length() > 0) {
			setSearching(true);

			// Matching is a case-insensitive substring test in the default locale. For example,
			// "ab" matches "CABle", but "ba" does not.
			String test = title.toLowerCase(Locale.getDefault());
			final String MASK_ENORPED = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ";

			// 最后一个字若为注音符号，表示尚在输入中，要等输入完单字才进行查询。
			if (MASK_ENORPED.indexOf(test.charAt(test.length() - 1)) == -1) {
				// Works on a copy of the cache, so concurrent cache changes do not disturb the
				// loop.
				List<?> cached = new ArrayList(ItemCache.all());
				List<ItemCache.CacheEntry> result = new ArrayList<ItemCache.CacheEntry>();

				for (Iterator<?> iterator = cached.iterator(); iterator
						.hasNext();) {
					ItemCache.CacheEntry info = (ItemCache.CacheEntry) iterator
							.next();
					String nickname = info.nickname;
					if (nickname.toLowerCase(Locale.getDefault()).indexOf(test) != -1) {
						result.add(info);
					}
				}
				// The empty-result hint is shown only here; refreshList always hides it.
				if (result.size() > 0) {
					nobodyHintView.setVisibility(View.GONE);
				} else {
					nobodyHintView.setVisibility(View.VISIBLE);
				}

				adapter = new PlayerListAdapter(this, result);
				playerListView.setAdapter(adapter);
			}

		} else {
			setSearching(false);
		}

		// Keeps keyboard focus in the search box after the adapter swap.
		searchEdit.requestFocus();
	}

	private void refreshList() {
		nobodyHintView.setVisibility(View.GONE);

		// With no adapter, the full list is rebuilt from the cache; otherwise the adapter closes
		// open rows and then re-syncs its list.
		if (adapter == null) {
			allPlayers.clear();
			allPlayers.addAll(ItemCache.all());
			adapter = new PlayerListAdapter(PlayerListActivity.this, allPlayers);
			playerListView.setAdapter(adapter);
		} else {
			adapter.registerSwipeRefresh();
		}
	}

	@Override
	protected void onAfterCreate() {
		showProgress(getString(R.string.progress_message_loading));

		initTopBar();

		// The cache counts as fresh for 10000 ms. For example, an update 4 s ago shows cached rows
		// at once, and one 12 s ago triggers a network fetch whose callback dismisses the progress
		// dialog.
		if (System.currentTimeMillis() - ItemCache.getLastUpdate() > 10000) {
			new GetOnlineMemberListRequest(playerListCallback).send();
		} else {
			refreshList();
			dismissProgress();
		}
	}

	@Override
	protected void onResumed() {
		showToastNow("im_user_page");
	}

	/**
	 * Request callbacks use this so list changes happen on the main looper.
	 */
	private void postRefreshList() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	/**
	 * Starts the screen for a result under the caller's request code; no result is set in this
	 * class.
	 */
	public static void start(Activity act, int requestCode) {
		act.startActivityForResult(
				new Intent(act, PlayerListActivity.class), requestCode);
	}

	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_player_list;
	}

	/**
	 * Binds ItemCache entries to swipeable rows. It reads the list it is given and does not copy
	 * it, and registerSwipeRefresh rewrites that list in place.
	 */
	private class PlayerListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final List<ItemCache.CacheEntry> players;

		public PlayerListAdapter(Context context,
				List<ItemCache.CacheEntry> players) {
			inflater = LayoutInflater.from(context);
			this.players = players;
		}

		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is filtered or reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = null;
			final ItemCache.CacheEntry entry = players.get(position);
			// New rows are inflated, given the static invite label and scaled once; recycled rows
			// reuse the holder from the view tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.user_list_item, parent, false);
				holder = new ViewHolder(
						(RelativeLayout) view
								.findViewById(R.id.userItem_ll_front),
						(ImageView) view.findViewById(R.id.userItem_iv_Icon),
						(ImageView) view
								.findViewById(R.id.userItem_iv_smallIcon),
						(TextView) view.findViewById(R.id.userItem_tv_title),
						(TextView) view
								.findViewById(R.id.userItem_tv_subTitle),
						(TextView) view
								.findViewById(R.id.userItem_tv_full_title),
						(CustomButton) view
								.findViewById(R.id.userItem_btn_add_friend),
						(Button) view.findViewById(R.id.userItem_btn_blacklist),
						(Button) view
								.findViewById(R.id.userItem_btn_delete_friend),
						(TextView) view.findViewById(R.id.userItem_tv_invite));
				view.setTag(holder);

				view.findViewById(R.id.userItem_ll_front).setClickable(true);

				holder.inviteView
						.setTextColor(getResources().getColor(R.color.c5_gray_03));
				holder.inviteView.setText(getString(R.string.playerList_is_friend));

				ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
				// Clears a pressed state left over from the row's previous use.
				holder.frontLayout.setPressed(false);
			}

			// icon
			holder.iconView.setTag(entry.jid);
			ImageLoader.loadImage(entry.avatarUrl,
					holder.iconView,
					AppConstants.HeadIconDimens.headIconWidth,
					AppConstants.HeadIconDimens.headIconHeight,
					AppConstants.HeadIconDimens.radiusCommonIcon,
					2,
					R.drawable.ic_default_avatar,
					R.drawable.ic_default_avatar,
					entry.jid);

			// Flags 3 hides the blacklist button; any other value shows it.
			if (entry.flags == 3) {
				holder.blacklistButton.setVisibility(View.GONE);
			} else {
				holder.blacklistButton.setVisibility(View.VISIBLE);
			}
			// Listeners are reattached on every bind so that recycled rows act on their current
			// entry, not on an earlier one.
			if (entry.selected) {
				holder.addFriendButton.setVisibility(View.GONE);
				holder.addFriendButton
						.setOnClickListener(null);
				holder.inviteView.setVisibility(View.VISIBLE);
			} else {
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.addFriendButton
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AddFriendRequest request =
										new AddFriendRequest(addFriendCallback);
								request.setParameter(1,
										entry.category, entry.sid);
								request.send();
							}
						});
				holder.inviteView.setVisibility(View.GONE);
			}
			holder.blacklistButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AddFriendRequest request =
							new AddFriendRequest(addBlacklistCallback);
					request.setParameter(2,
							entry.category, entry.sid);
					request.send();
				}
			});
			holder.deleteFriendButton
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							DeleteFriendRequest request =
									new DeleteFriendRequest(deleteFriendCallback);
							request.setParameter(1,
									entry.category, entry.sid);
							request.send();
						}
					});

			// Category 1 shows only a single full-width nickname; other categories show a title, a
			// subtitle and a small icon.
			if (entry.category == 1) {
				holder.smallIconView.setVisibility(View.GONE);
				holder.subTitleView.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);
				holder.fullTitleView.setVisibility(View.VISIBLE);
				holder.fullTitleView.setText(entry.nickname);
			} else {
				holder.smallIconView.setVisibility(View.VISIBLE);
				holder.subTitleView.setVisibility(View.VISIBLE);
				holder.titleView.setVisibility(View.VISIBLE);
				holder.fullTitleView.setVisibility(View.GONE);
				holder.fullTitleView.setText("");

				// Categories 2 and 3 set their own icon and subtitle colour; any other category
				// keeps -1 as the colour and leaves the icon unchanged.
				int color = -1;
				switch (entry.category) {
				case 2:
					holder.smallIconView.setImageResource(R.drawable.chat_list_icon_fb);
					color = getResources().getColor(R.color.c18_blue_03);
					break;
				case 3:
					holder.smallIconView.setImageResource(R.drawable.chat_list_icon_phone);
					color = getResources().getColor(R.color.c15_green_02);
					break;
				}
				holder.subTitleView.setText(entry.statusText);
				holder.subTitleView.setTextColor(color);
				holder.titleView.setText(entry.nickname);
			}

			return view;
		}

		/**
		 * Waits until the open rows have closed before it changes data, so that rows do not rebind
		 * while half-swiped.
		 */
		public void registerSwipeRefresh() {
			playerListView
					.closeOpenedItems(new SwipeListView.OnClosedCallback() {

						@Override
						public void onDone() {
							swipeOpened = false;
							swipeHandled = false;

							// In search mode this keeps only the results still in the cache,
							// matched by equals, and new cache entries are not added. Out of
							// search it reloads the shared allPlayers list.
							if (searching) {
								List<?> raw = new ArrayList(ItemCache.all());
								List<ItemCache.CacheEntry> result = new ArrayList<ItemCache.CacheEntry>();
								for (Iterator<ItemCache.CacheEntry> iterator = players
										.iterator(); iterator.hasNext();) {
									ItemCache.CacheEntry info = iterator.next();
									for (Iterator<?> iterator1 = raw
											.iterator(); iterator1.hasNext();) {
										ItemCache.CacheEntry cAll = (ItemCache.CacheEntry) iterator1.next();
										if (info.equals(cAll)) {
											result.add(info);
											break;
										}
									}
								}
								players.clear();
								players.addAll(result);
							} else {
								allPlayers.clear();
								allPlayers.addAll(ItemCache.all());
							}

							adapter.notifyDataSetChanged();
						}
					});
		}

		/**
		 * Caches a row's child views so binding skips repeated findViewById calls; the fields are
		 * set once and never reassigned.
		 */
		final class ViewHolder {
			final RelativeLayout frontLayout;
			final ImageView iconView;
			final ImageView smallIconView;
			final TextView titleView;
			final TextView subTitleView;
			final TextView fullTitleView;
			final CustomButton addFriendButton;
			final Button blacklistButton;
			final Button deleteFriendButton;
			final TextView inviteView;

			public ViewHolder(RelativeLayout frontLayout, ImageView iconView,
					ImageView smallIconView, TextView titleView,
					TextView subTitleView, TextView fullTitleView,
					CustomButton addFriend, Button addBlacklist,
					Button deleteFriend,
					TextView invite) {
				super();
				this.frontLayout = frontLayout;
				this.iconView = iconView;
				this.smallIconView = smallIconView;
				this.titleView = titleView;
				this.subTitleView = subTitleView;
				this.fullTitleView = fullTitleView;
				this.addFriendButton = addFriend;
				this.blacklistButton = addBlacklist;
				this.deleteFriendButton = deleteFriend;
				this.inviteView = invite;
			}
		}
	}
}
