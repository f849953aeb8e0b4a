/*
 * Shows a settings screen with two toggles, for push-message sound and vibration, and a picker for
 * the hint sound. onAfterCreate sets up the top bar and then calls initViews. initViews binds the
 * views, builds the sound list from the device's notification ringtones, reads the stored flags
 * and renders the toggle list. Tapping a toggle flips the in-memory flag, rebuilds the list and
 * writes the flag through ModelHelper. The hint sound button hands the sound titles and checked
 * flags to HintSoundActivity under request code 0, and onActivityResult moves the check mark to
 * the returned index and stores it.
 */
package sgt.o8app.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseDialogActivity;
import app.util.ClickGuard;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class MessageActivity extends BaseDialogActivity {
	private ListView optionList = null;
	private RelativeLayout hintSoundButton = null;
	private TextView hintSoundInfo = null;
	
	/**
	 * optionTitles and optionChecked are parallel arrays indexed by list position: position 0 is
	 * the sound toggle and 1 the shake toggle, matching the switch in itemClickListener and the
	 * reads in initViews.
	 */
	private int [] optionTitles = {R.string.message_sound, R.string.message_shake};
	private boolean [] optionChecked = {false, false};
	
	private List<SoundItem> soundItems = null;
	/**
	 * Index into soundItems of the checked sound; 0 is the follow-system entry that loadSoundItems
	 * always adds first.
	 */
	private int selectedSound = 0;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ClickGuard.isFastClick()) {
				return;
			}
			
			switch (v.getId()) {
			case R.id.common_dialog_fragment_topbar_btn_back:
				finish();
				break;
			
			case R.id.message_rl_hintSoundBtn:
				// Both arrays are filled in soundItems order, so the index HintSoundActivity
				// returns maps straight back to the same SoundItem.
				int size = soundItems.size();
				String [] soundList = new String[size];
				boolean [] soundCheck = new boolean[soundItems.size()];
				
				for (int i=0; i<size; i++) {
					SoundItem item = soundItems.get(i);
					soundList[i] = item.title;
					soundCheck[i] = item.checked;
				}
				
				Intent intent = new Intent(MessageActivity.this, HintSoundActivity.class);
				intent.putExtra("HintSoundName", soundList);
				intent.putExtra("HintSoundCheck", soundCheck);
				startActivityForResult(intent, 0);
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The flag is flipped before refreshOptions so the redrawn row and the value written
			// below agree.
			optionChecked[position] = !optionChecked[position];
			refreshOptions();
			switch (position) {
			case 0:	// 是否启用推送消息的音效。
				ModelHelper.setBoolean(GlobalModel.GameFields.MESSAGE_SOUND, optionChecked[0]);
				break;
			case 1:	// 是否启用推送消息的震动效果。
				ModelHelper.setBoolean(GlobalModel.GameFields.MESSAGE_SHAKE, optionChecked[1]);
				break;
			}
		}
	};
	
	@Override
	protected void onResumed() {
		showMessage("main_im_server_push_page");
	}
	
	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}
	
	private void initViews() {
		optionList = (ListView) findViewById(R.id.message_lv_option);
		hintSoundButton = (RelativeLayout)findViewById(R.id.message_rl_hintSoundBtn);
		hintSoundInfo = (TextView)findViewById(R.id.message_tv_hintSoundInfo);
		
		optionList.setOnItemClickListener(itemClickListener);
		hintSoundButton.setOnClickListener(clickListener);
		
		// loadSoundItems sets hintSoundInfo's text, so it must run after that view is looked up
		// above.
		loadSoundItems();
		optionChecked[0] = ModelHelper.getBoolean(GlobalModel.GameFields.MESSAGE_SOUND);
		optionChecked[1] = ModelHelper.getBoolean(GlobalModel.GameFields.MESSAGE_SHAKE);
		refreshOptions();
	}
	
	private void loadSoundItems() {
		soundItems = new ArrayList<SoundItem>();
		
		RingtoneManager ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = ringtoneManager.getCursor();
		
		// The follow-system entry takes index 0, so each ringtone row shifts by one: the first
		// cursor row becomes index 1.
		SoundItem item = new SoundItem();
		item.title = getString(R.string.message_followSystem);
		item.checked = false;
		soundItems.add(item);
		if (cursor.moveToFirst()) {
			do {
				item = new SoundItem();
				// Column 1 is RingtoneManager's title column.
				item.title = cursor.getString(1);
				item.checked = false;
				soundItems.add(item);
			} while (cursor.moveToNext());
		}
		// The stored value is used as a list index; a value outside soundItems falls back
		// to 0, which selects "follow system".
		selectedSound = ModelHelper.getInt(GlobalModel.GameFields.HINT_SOUND);
		if (selectedSound < 0 || selectedSound >= soundItems.size()) {
			selectedSound = 0;
		}
		soundItems.get(selectedSound).checked = true;
		hintSoundInfo.setText(soundItems.get(selectedSound).title);
	}
	
	private void setupTopBar() {
		setTitleText(getString(R.string.option_message));
		setBackClickListener(clickListener);
	}
	
	private void refreshOptions() {
		// Each call builds fresh row maps and a new adapter instead of updating the old one, so no
		// adapter state carries over between toggles.
		ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		
		for (int i=0; i<optionTitles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(MessageListItem.TITLE.toString(), getString(optionTitles[i]));
			map.put(MessageListItem.CHECK.toString(), optionChecked[i]);
			
			values.add(map);
		}
		
		OptionAdapter adapter = new OptionAdapter(this, values);
		optionList.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the service is unavailable, the returned choice is ignored and nothing is stored.
		if (isServiceUnavailable()) {
			return;
		}
		
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra gives 0, the follow-system entry. Unchecking the old entry
				// before checking the new one keeps exactly one SoundItem checked.
				int index = data.getIntExtra("HintSound", 0);
				soundItems.get(selectedSound).checked = false;
				soundItems.get(index).checked = true;
				hintSoundInfo.setText(soundItems.get(index).title);
				selectedSound = index;
				
				ModelHelper.setInt(GlobalModel.GameFields.HINT_SOUND, index);
			}
		}
	}
	
	/**
	 * Renders the row maps from refreshOptions, one title plus a check image per row.
	 */
	private class OptionAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<HashMap<String, Object>> items = null;
		
		public OptionAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			super();
			inflater = LayoutInflater.from(context);
			items = data;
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
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionViewHolder holder = null;
			// New rows are inflated, given a holder and scaled once; recycled rows reuse the
			// holder stored as their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.common_list_option, parent, false);
				holder = new OptionViewHolder((TextView)convertView.findViewById(R.id.optionItem_tv_title),
						(ImageView)convertView.findViewById(R.id.optionItem_iv_check));
				convertView.setTag(holder);
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			} else {
				holder = (OptionViewHolder)convertView.getTag();
			}
			
			holder.titleView.setText(items.get(position).get(MessageListItem.TITLE.toString()).toString());
			// The CHECK value is stored as a Boolean and read back by parsing its string form.
			if (Boolean.parseBoolean(items.get(position).get(MessageListItem.CHECK.toString()).toString())) {
				holder.checkView.setImageResource(R.drawable.chat_btn_select_0002);
			} else {
				holder.checkView.setImageResource(R.drawable.chat_btn_select_0001);
			}
			
			//按位置设置lv item的背景
			if (items.size() == 1) {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
			} else if (position == 0) {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
			} else if (position == (items.size() - 1)) {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
			} else {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_center);
			}
			
			return convertView;
		}
	}
	
	/**
	 * One selectable hint sound: its display title and whether it is the current choice.
	 */
	public static class SoundItem {
		public String title;
		public boolean checked;
		
		public SoundItem() {
		}
	}
	
	private class OptionViewHolder {
		private TextView titleView;
		private ImageView checkView;
		
		public OptionViewHolder(TextView tv, ImageView iv) {
			titleView = tv;
			checkView = iv;
			// The check image is always made visible, and getView only swaps its drawable.
			checkView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onAfterCreate() {
		// The top bar is set up before initViews loads the stored state.
		setupTopBar();
		initViews();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_message;
	}

	/**
	 * Keys for the per-row maps, used through toString() when writing and when reading.
	 */
	private enum MessageListItem {
		TITLE,
		CHECK;
	}
}
