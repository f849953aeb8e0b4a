/*
 * Shows a list of notification sounds as a dialog page, lets the user preview one by tapping it
 * and returns the chosen index to the calling page. Names and initial check states arrive as
 * parallel intent arrays. A tap moves the single check mark, stops any playing preview and plays
 * the new one. Index 0 stands for the system default notification sound, and later indexes map to
 * RingtoneManager's notification list shifted by one. Save returns the index under "HintSound"
 * with RESULT_OK; back returns RESULT_CANCELED.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ScreenScale;

import app.base.BaseDialogActivity;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ViewScaler;

public class HintSoundActivity extends BaseDialogActivity {

    /**
     * Row data for the adapter; itemClickListener keeps the item at selectedIndex as the checked
     * one.
     */
    private List<MessageActivity.SoundItem> soundItems;
    private HintSoundActivity.OptionAdapter optionAdapter;
    private ListView listView;
    private RingtoneManager ringtoneManager = null;
    /**
     * The preview now playing, kept so the next tap and onCleanup can stop it.
     */
    private Ringtone ringtone = null;
    private CustomButton saveButton = null;
    /**
     * An index into soundItems, not a list position; it is the value returned on save.
     */
    private int selectedIndex;

    /** view event */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.common_dialog_fragment_topbar_btn_back) {
                setResult(RESULT_CANCELED);
                finish();  //finish()之後，會執行上一頁的onActivityResult
            } else {
                if (id == R.id.onlyList_btn_save) {
                    Toast.makeText(HintSoundActivity.this, getString(R.string.settings_ok), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("HintSound", selectedIndex);
                    setResult(RESULT_OK, intent);
                    finish(); //finish()之後，會執行上一頁的onActivityResult
                }
            }
            // Runs after every click, including ones that do not finish the page, and turns off
            // the transition animation.
            HintSoundActivity.this.overridePendingTransition(0, 0);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The old item is unchecked before selectedIndex moves. Header views take the first
            // list positions, so with one top header a tap at position 1 selects soundItems index
            // 0.
            soundItems.get(selectedIndex).checked = false;
            selectedIndex = position - listView.getHeaderViewsCount();
            soundItems.get(selectedIndex).checked = true;
            if (ringtone != null) {
                ringtone.stop();
            }
            // For example, index 3 plays entry 2 of the RingtoneManager list. getCursor loads that
            // list, which getRingtone(position) reads from.
            if(selectedIndex == 0) {
                ringtone = RingtoneManager.getRingtone(HintSoundActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }else{
                ringtoneManager.getCursor();
                ringtone = ringtoneManager.getRingtone(selectedIndex - 1);
            }
            // When no ringtone is found nothing plays, and the previous preview stays stopped.
            if(ringtone != null ){
                ringtone.play();
            }
            optionAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The header and footer are empty spacers of the thin margin height, scaled like the rows.
     * Adding them as not selectable keeps taps on them away from itemClickListener.
     */
    private void initViews() {
        /** top and bottom spacing of the list */
        AbsListView.LayoutParams top = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.common_margin_thin));
        final View top_view = new View(this);
        top_view.setLayoutParams(top);
        ViewScaler.scaleViewHierarchy(top_view, ScreenScale.getScale());
        final View bottom_view = new View(this);
        bottom_view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.common_margin_thin)));
        ViewScaler.scaleViewHierarchy(bottom_view, ScreenScale.getScale());

        saveButton = (CustomButton) findViewById(R.id.onlyList_btn_save);
        saveButton.setOnClickListener(clickListener);
        saveButton.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.onlyList_lv_myList);
        listView.addHeaderView(top_view, null, false);
        listView.addFooterView(bottom_view, null, false);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Both extras must be present, and the check array must be at least as long as the name array.
     * If several entries are true the last becomes selectedIndex; if none is, selectedIndex keeps
     * its previous value, 0 on first load.
     */
    private void loadSounds() {
        soundItems = new ArrayList<>();

        String[] sound_name = getIntent().getStringArrayExtra("HintSoundName");
        boolean[] sound_check = getIntent().getBooleanArrayExtra("HintSoundCheck");

        for(int i = 0; i < sound_name.length; i++){
            MessageActivity.SoundItem soundItem = new MessageActivity.SoundItem();
            soundItem.title = sound_name[i];
            soundItem.checked = sound_check[i];
            soundItems.add(soundItem);
            if(sound_check[i])
                selectedIndex = i;
        }

        bindAdapter();
    }

    private void setupTopBar() {
        setTitleResId(R.string.message_hintSound);
        setBackClickListener(clickListener);
    }

    /**
     * Binds each SoundItem to a recycled row that shows its title and a selected or unselected
     * check icon.
     */
    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<MessageActivity.SoundItem> items;

        public OptionAdapter(Context context, List<MessageActivity.SoundItem> listItems) {
            inflater = LayoutInflater.from(context);
            items = listItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            HintSoundActivity.OptionAdapter.ViewHolder holder;
            MessageActivity.SoundItem item = items.get(i);

            // A new row is inflated, tagged with its holder and scaled once. A recycled row reuses
            // its holder, so it is not scaled a second time.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.common_list_option, viewGroup, false);

                TextView title = (TextView) convertView.findViewById(R.id.optionItem_tv_title);
                ImageView image = (ImageView) convertView.findViewById(R.id.optionItem_iv_check);
                holder = new HintSoundActivity.OptionAdapter.ViewHolder(title, image);

                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            }
            else {
                holder = (HintSoundActivity.OptionAdapter.ViewHolder)convertView.getTag();
            }

            holder.title.setText(item.title);
            if(item.checked){
                holder.checkIcon.setImageResource(R.drawable.chat_btn_select_0002);
            }else{
                holder.checkIcon.setImageResource(R.drawable.chat_btn_select_0001);
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView title;
            private ImageView checkIcon;

            /**
             * The check icon is made visible here, once per inflated row.
             */
            public ViewHolder(TextView title, ImageView icon) {
                this.title = title;
                this.checkIcon = icon;
                this.checkIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindAdapter() {
        optionAdapter = new HintSoundActivity.OptionAdapter(this, soundItems);
        listView.setAdapter(optionAdapter);
    }

    /**
     * Rebuilds the top bar, the list and its items after a configuration change.
     * @param newConfig New configuration setting
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupTopBar();
        initViews();
        loadSounds();
    }

    @Override
    protected void onAfterCreate() {
        // The manager is set to notification sounds before any tap, so getRingtone(selectedIndex -
        // 1) picks from that list.
        ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        setupTopBar();
        initViews();
        loadSounds();
    }

    @Override
    protected void onCleanup() {
        // A sound still playing stops when the page goes, whichever way it is left.
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    @Override
    protected void onResumed(){
        showMessage("main_im_server_push_sound_page");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }
}
