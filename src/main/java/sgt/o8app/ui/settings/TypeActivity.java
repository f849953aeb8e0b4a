/*
 * Lets the user pick one of three types and hands the chosen value back to the caller. initViews
 * adds thin header and footer spacers, sets the click listener and fills the list from titleResIds
 * through TypeAdapter. A tap maps the row back to typeValues and finishes with RESULT_OK and the
 * value in the Type extra, while back finishes with RESULT_CANCELED. titleResIds and typeValues
 * are parallel arrays, so entry i of one pairs with entry i of the other.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;

import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.HashMap;

import sgt.o8app.ui.common.ViewScaler;

public class TypeActivity extends BaseActivity {

    /**
     * The name TITLE, via toString, serves as the map key for each row's text.
     */
    private enum ListItem {TITLE}

    private ListView listView;
    private int[] titleResIds = new int[]{R.string.myTreasure_allCard, R.string.myTreasure_treasure, R.string.myTreasure_buyFeature};
    /**
     * Parallel to titleResIds: the row at index i returns typeValues[i], so both arrays have to
     * keep the same length and order.
     */
    private final int[] typeValues = new int[]{0, 1, 2};

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.topbar_btn_back) {
                // The caller receives RESULT_CANCELED with no result intent, so no Type extra.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    private void setUpTopBar() {
        setTitleResId(R.string.myTreasure_type);
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            //扣掉header
            int realPosition = position - listView.getHeaderViewsCount();

            Intent i = new Intent();
            i.putExtra("Type", typeValues[realPosition]);
            setResult(RESULT_OK, i);
            finish();
        }

    };

    private void initViews() {
        listView = (ListView) findViewById(R.id.onlyList_lv_myList);

        // Thin spacers of common_margin_thin height, each scaled once, placed above and below the
        // rows.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_margin_thin));
        View view = new View(TypeActivity.this);
        view.setLayoutParams(layoutParams);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        View footerView = new View(TypeActivity.this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_margin_thin)));
        ViewScaler.scaleViewHierarchy(footerView, ScreenScale.getScale());

        // The false flag makes the spacers unselectable, so they never trigger itemClickListener.
        listView.addHeaderView(view, null, false);
        listView.addFooterView(footerView, null, false);

        listView.setOnItemClickListener(itemClickListener);

        // The spacers are added before the adapter is set, because older Android versions reject
        // addHeaderView after setAdapter.
        loadTypeList();
    }

    private void loadTypeList() {
        // Each row is a one-entry map from the TITLE key to the resolved title string.
        ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();

        for (int i = 0; i < titleResIds.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(ListItem.TITLE.toString(), getString(titleResIds[i]));
            listItems.add(map);
        }

        TypeAdapter adapter = new TypeAdapter(this, listItems);
        listView.setAdapter(adapter);
    }

    private class TypeAdapter extends BaseAdapter {
        private class TypeViewHolder {
            private TextView titleView;
            private View lineView;

            public TypeViewHolder(TextView titleView, View lineView) {
                this.titleView = titleView;
                this.lineView = lineView;
            }
        }


        private LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> items;

        public TypeAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
            TypeViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.common_list_option, viewGroup, false);

                holder = new TypeViewHolder((TextView) convertView.findViewById(R.id.optionItem_tv_title), convertView.findViewById(R.id.line));
                convertView.setTag(holder);
                // Scaling happens once, on inflation; recycled rows keep their scaled sizes.
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (TypeViewHolder) convertView.getTag();
            }

            holder.titleView.setText(items.get(position).get(ListItem.TITLE.toString()).toString());
            // The text color is set on every bind, so recycled rows always show the same color.
            holder.titleView.setTextColor(getResources().getColor(R.color.c2_black_01));

            // The background is chosen by position: with 3 rows, position 0 gets the top drawable,
            // 1 the center and 2 the bottom, while a lone row gets the single-item drawable.
            if (items.size() == 1) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
            } else {
                if (position == 0) {
                    convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
                } else if (position == items.size()-1) {
                    convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
                } else {
                    convertView.setBackgroundResource(R.drawable.common_selector_lv_center);
                }
            }

            // The divider line is hidden only under the last row; with 3 rows it shows under
            // positions 0 and 1.
            holder.lineView.setVisibility(position == items.size()-1 ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    @Override
    protected void onAfterCreate() {
        setUpTopBar();
        initViews();
    }

    @Override
    protected void onResumed() {
        showToastNow("bag_gamecard_filter_card_page");
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }
}
