/*
 * Shows a dialog-styled list of the chat text sizes, each row drawn in its own size, and saves the
 * row the user taps. On creation and on configuration change the same steps run in order: the top
 * bar is set, the list view is found and given the click listener, then loadTextSizes builds the
 * rows from textSizeLabels and AppConstants.chatTextSizes, marks the stored index and attaches a
 * new adapter. The adapter reads the same items list the activity edits, and selectedIndex is kept
 * in step with the selected flags. A tap moves the flag, stores the new index with ModelHelper,
 * returns RESULT_OK and closes.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseDialogActivity;

import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.AppConstants;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class TextSizeActivity extends BaseDialogActivity {
    /**
     * Holds one row's data; the adapter reads label, fontSize and selected on every bind, so
     * editing these fields and then notifying the adapter is how the list changes on screen.
     */
    private static class TextSizeItem {
        public String label;
        /**
         * Not yet multiplied by ScreenScale; the adapter applies the scale when it binds the row.
         */
        public float fontSize; // in px
        /**
         * loadTextSizes starts every item unselected and marks one, and the click listener clears
         * the old flag before setting the new one, so only one row is marked at a time.
         */
        public boolean selected;
    }


    private ListView listView = null;
    /**
     * Order matters: label index i is paired with AppConstants.chatTextSizes[i], and that same
     * index is what gets stored as the TEXT_SIZE setting.
     */
    private final int[] textSizeLabels = new int[] {
            R.string.textSize_small, R.string.textSize_medium, R.string.textSize_big,
            R.string.textSize_exceed, R.string.textSize_special};

    private TextSizeAdapter adapter = null;
    private List<TextSizeItem> items = null;
    /**
     * Index into items of the marked row; it starts at 0 and is replaced by the stored setting in
     * loadTextSizes.
     */
    private int selectedIndex = 0;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.common_dialog_fragment_topbar_btn_back) {
                finish();
                // Passing 0 and 0 turns off the closing transition animation.
                overridePendingTransition(0, 0);
            }
        }
    };

    private void setUpTopBar() {
        setTitleResId(R.string.option_textSize);
        setBackClickListener(backClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The flag is cleared before selectedIndex changes; for example, with row 1 marked and
            // row 3 tapped, row 1 is unmarked and row 3 marked.
            items.get(selectedIndex).selected = false;
            selectedIndex = position;
            items.get(selectedIndex).selected = true;
            adapter.notifyDataSetChanged();

            Toast.makeText(TextSizeActivity.this, getString(R.string.settings_ok), Toast.LENGTH_SHORT).show();

            // The stored value is the row position, which loadTextSizes reads back on the next
            // open to choose the marked row.
            ModelHelper.setInt(GlobalModel.GameFields.TEXT_SIZE, selectedIndex);
            setResult(RESULT_OK);
            finish();
        }
    };

    private void initViews() {
        listView = (ListView) findViewById(R.id.onlyList_lv_myList);

        listView.setOnItemClickListener(this.itemClickListener);
    }

    private void bindAdapter() {
        adapter = new TextSizeAdapter(this, items);
        listView.setAdapter(adapter);
        View footerView = new View(this);
        listView.addFooterView(footerView);
    }

    private void loadTextSizes() {
        items = new ArrayList<>();

        for (int i = 0; i < textSizeLabels.length; i++) {
            TextSizeItem item = new TextSizeItem();
            item.label = getString(textSizeLabels[i]);
            item.selected = false;
            // AppConstants.chatTextSizes needs at least as many entries as textSizeLabels, because
            // each label index is used here too.
            int resId = AppConstants.chatTextSizes[i];
            // With COMPLEX_UNIT_PX, applyDimension returns its input unchanged. For example, a
            // 20px dimension yields 20px, which the adapter then scales.
            item.fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(resId), getResources().getDisplayMetrics());
            items.add(item);
        }
        // The stored index has to lie within the items list; any other value makes items.get
        // throw.
        selectedIndex = ModelHelper.getInt(GlobalModel.GameFields.TEXT_SIZE);
        items.get(selectedIndex).selected = true;
        // The adapter is built only after items is complete, since it keeps a reference to this
        // list.
        bindAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rerunning the setup rebuilds the items and the adapter from the stored setting.
        setUpTopBar();
        initViews();
        loadTextSizes();
    }

    @Override
    protected void onAfterCreate() {
        setUpTopBar();
        initViews();
        loadTextSizes();
    }

    @Override
    protected void onResumed() {
        showMessage("main_im_setting_word_size_page");
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    private class TextSizeAdapter extends BaseAdapter {
        private class TextSizeViewHolder {
            private TextView titleView;
            private ImageView checkView;

            public TextSizeViewHolder(TextView titleView, ImageView checkView) {
                this.titleView = titleView;
                this.checkView = checkView;
                // The check icon is made visible here, when the holder is created; getView then
                // only switches its image between selected and unselected.
                checkView.setVisibility(View.VISIBLE);
            }
        }

        private LayoutInflater inflater;
        private List<TextSizeItem> items;

        public TextSizeAdapter(Context context, List<TextSizeItem> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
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
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            TextSizeItem item = (TextSizeItem) getItem(position);
            TextSizeViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.option_textsize_item, viewGroup, false);
                holder = new TextSizeViewHolder((TextView) convertView.findViewById(R.id.optionItem_tv_title), (ImageView) convertView.findViewById(R.id.optionItem_iv_check));
                convertView.setTag(holder);
                // Hierarchy scaling runs once, when a row is first inflated; a recycled row reuses
                // a view that was already scaled.
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (TextSizeViewHolder) convertView.getTag();
            }

            holder.titleView.setText(item.label);
            // Because setTextSize writes the unscaled fontSize on every bind, scaleText starts
            // from item.fontSize even on a recycled row.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.fontSize);
            ViewScaler.scaleText(holder.titleView, ScreenScale.getScale());

            // Both branches set the image and the color, since a recycled row still carries
            // whatever the previous row set.
            if (item.selected) {
                holder.checkView.setImageResource(R.drawable.chat_btn_select_0002);
                holder.titleView.setTextColor(getResources().getColor(R.color.p_ae8df3));
            } else {
                holder.checkView.setImageResource(R.drawable.chat_btn_select_0001);
                holder.titleView.setTextColor(getResources().getColor(R.color.c1_white_01));
            }

            return convertView;
        }
    }
}
