/*
 * Lists the blacklisted contacts, copied from BlacklistManager, each with a remove button.
 * Pressing remove stores the row in selectedContact and opens a confirmation box for a result. If
 * the box returns OK with onButtonClick 1, a delete request is sent. On success the contact's
 * friend state is set to 1, the contact is removed from the manager and from the local list, and
 * the screen either redraws in place or switches to the empty message. selectedContact is saved to
 * and restored from instance state, so a confirmation that returns after the screen is rebuilt can
 * still be acted on.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseDialogActivity;

import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.BlacklistManager;
import sgt.o8app.main.FriendManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.common.CommonSwipeBox02;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.ContactInfo;
import sgt.utils.website.request.DeleteFriendRequest;

public class BlackListActivity extends BaseDialogActivity
{
	private ListView listView = null;
	private TextView nobodyText = null;

	/**
	 * A copy of the manager's list, so rows removed here are taken out of the manager separately
	 * through BlacklistManager.remove.
	 */
	private List<ContactInfo> blacklist = null;
	private BlackListAdapter adapter = null;
    /**
     * Set when a remove button is tapped and read when the confirmation returns; after a restore
     * it is a new object holding only sid and friendState.
     */
    private ContactInfo selectedContact = null;

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch (id)
			{
				case R.id.common_dialog_fragment_topbar_btn_back:
					finish();
					overridePendingTransition(0, 0);
					break;
			}
		}
	};

	private DeleteFriendRequest.DeleteFriendListener deleteFriendListener = new DeleteFriendRequest.DeleteFriendListener() 
	{
		@Override
		public void onError(String errMsg) 
		{
			Logger.error("receive delete friend response Error:\n" + errMsg);
			dismissProgress();
            Toast.makeText(BlackListActivity.this, getString(R.string.contact_del_blacklist_fail), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResult(int errCode, String userId) 
		{
			dismissProgress();
			// Local and manager state change only when the server reports error code 0; any other
			// code only shows the failure toast.
			if (errCode == 0)
			{
                Toast.makeText(BlackListActivity.this, getString(R.string.contact_del_blacklist_success), Toast.LENGTH_SHORT).show();

                FriendManager.setFriendState(userId, 1);
				BlacklistManager.remove(userId);
                blacklist.remove(selectedContact);
                // An emptied list goes through refreshList so the empty message shows and the
                // adapter is detached; otherwise the existing adapter just redraws.
                if(blacklist.size()>0)
                    adapter.notifyDataSetChanged();
                else
                    refreshList();
			}
			else
			{
				Toast.makeText(BlackListActivity.this, getString(R.string.contact_del_blacklist_fail), Toast.LENGTH_SHORT).show();
			}
        }
	};

	private void initViews()
	{
		nobodyText = (TextView) findViewById(R.id.blacklist_tv_nobody);
		listView = (ListView) findViewById(R.id.blacklist_lv_list);
		
		this.refreshList();
	}
	
	private void setupTopBar()
	{
		setTitleResId(R.string.option_blacklist);
		setBackClickListener(clickListener);
	}

	/*****************************/
	/** GUI **********************/
	private void refreshList()
	{
		// Rebuilt from the manager on every call together with a new adapter, so the list reflects
		// the manager's current contents.
		blacklist = new ArrayList<ContactInfo>(BlacklistManager.getList());
		if(blacklist.size()>0)
		{
			nobodyText.setVisibility(View.GONE);
			adapter = new BlackListAdapter(this, blacklist);
			listView.setAdapter(adapter);
		}
		else
		{
			nobodyText.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results are ignored while the service is unavailable.
		if (isServiceUnavailable())
		{
			return;
		}

		// Request code 0 is the confirmation box started from a row; only an OK result whose
		// onButtonClick extra is 1 sends the delete.
		if (requestCode == 0 && resultCode == RESULT_OK && data.getIntExtra("onButtonClick", 0) == 1)
		{
			showProgress(getString(R.string.progress_message_processing));
			DeleteFriendRequest request = new DeleteFriendRequest(deleteFriendListener);
			// Friend state and sid come from the stored selection, so they are still present after
			// a restore.
			request.setParameter(2, selectedContact.friendState, selectedContact.sid);
			request.send();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        // Rebinds the top bar and rebuilds the list from the manager when the activity handles a
        // configuration change itself.
        super.onConfigurationChanged(newConfig); 
		this.setupTopBar();
		this.initViews();
	}
	
	/**********************************************************************************************/
	/** Override **********************************************************************************/
	/**********************************************************************************************/
    @Override
    protected void onAfterCreate()
    {
    	this.setupTopBar();
        this.initViews();
    }

	@Override
	protected void onResumed() {
		showMessage("main_im_setting_blacklist_page");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A screen the system rebuilds while the confirmation box is open still knows the row.
		if (selectedContact != null) {
			outState.putString("selectedSid", selectedContact.sid);
			outState.putInt("selectedFriendState", selectedContact.friendState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The selection is restored only when one was saved; sid and friendState are the only
		// fields the delete request reads.
		if (savedInstanceState.containsKey("selectedSid")) {
			selectedContact = new ContactInfo();
			selectedContact.sid = savedInstanceState.getString("selectedSid");
			selectedContact.friendState = savedInstanceState.getInt("selectedFriendState");
		}
	}

	private class BlackListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<ContactInfo> friends;

		public BlackListAdapter(Context context, List<ContactInfo> friends)
		{
			this.inflater = LayoutInflater.from(context);
			this.friends = friends;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final ContactInfo friend = friends.get(position);

			ViewHolder holder;
			// Rows are recycled: a new row is inflated, given a holder and scaled, while a reused
			// row gets its holder back from the tag.
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.option_blacklist_item, parent, false);
                holder = new ViewHolder((ImageView) convertView.findViewById(R.id.userItem_iv_Icon),
                                        (TextView) convertView.findViewById(R.id.userItem_tv_full_title),
                                        (CustomButton) convertView.findViewById(R.id.userItem_btn_remove_friend));

                convertView.setTag(holder);

				// Scaling runs only on newly inflated rows, so a recycled row is not scaled a
				// second time.
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every bind because a recycled row may have shown a different contact before.
			holder.avatarView.setTag(friend.sid);
			
			ImageLoader.loadImage(friend.avatarUrl, holder.avatarView, AppConstants.HeadIconDimens.headIconWidth, AppConstants.HeadIconDimens.headIconHeight, AppConstants.HeadIconDimens.radiusCommonIcon, 2, R.drawable.ic_default_avatar, R.drawable.ic_default_avatar, friend.sid);
			
			holder.titleView.setText(friend.nickname);

            holder.removeButton.setVisibility(View.VISIBLE);
            // A new listener is set on each bind and replaces the one left from the row's previous
            // contact.
            holder.removeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (ClickGuard.isFastClick()) return;

                    // Reads by position from the activity's blacklist, which is the same list
                    // object the adapter was built with.
                    selectedContact = blacklist.get(position);

                    Intent intent = new Intent(BlackListActivity.this, CommonSwipeBox02.class);
                    intent.putExtra("text", friend.nickname);
                    intent.putExtra("icon_url", friend.avatarUrl);
                    intent.putExtra("first_btn", R.drawable.common_dialog_text_remove);
                    intent.putExtra("first_btn_bg", R.drawable.common_btn_red);
                    intent.putExtra("first_btn_color", R.color.c1_white_01);
                    intent.putExtra("cancel_btn_bg", R.drawable.common_btn_purple);
                    // Request code 0 sends the result back to the delete path in onActivityResult.
                    startActivityForResult(intent, 0);
                }
            });

			return convertView;
		}

		@Override
		public int getCount() { return friends.size(); }

		@Override
		public Object getItem(int position) { return friends.get(position); }

		/**
		 * The position also serves as the row id, so ids shift after a row is removed.
		 */
		@Override
		public long getItemId(int position) { return position; }

		final class ViewHolder
		{
			final ImageView avatarView;
			final TextView titleView;
            final CustomButton removeButton;

            public ViewHolder(ImageView avatarView, TextView titleView, CustomButton removeButton)
            {
                this.avatarView = avatarView;
                this.titleView = titleView;
                this.removeButton = removeButton;
            }
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_blacklist;
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}
}
