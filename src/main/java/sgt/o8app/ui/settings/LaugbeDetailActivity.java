/*
 * Shows one passbook record as a read-only list of label and value rows. The values come from the
 * intent extras that LaugbeActivity puts in. onAfterCreate copies the extras into values, then
 * sets the title from point_type and builds the list. populateList turns each label into a row,
 * leaving out empty text and amounts that are not positive. DetailAdapter draws each row with
 * backgrounds chosen by its position.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.ViewScaler;

public class LaugbeDetailActivity extends BaseActivity {
    /**
     * Entry i labels values[i]; values has one more entry, the date at index 7, which is shown as
     * the value of the number row.
     */
    private final int[] labels = { R.string.laugbe_number, R.string.laugbe_name,
            R.string.laugbe_nickname, R.string.laugbe_status, R.string.laugbe_in,
            R.string.laugbe_out, R.string.laugbe_remainder };

    /**
     * The defaults match the defaults given to the getExtra calls. The (Double) cast in
     * populateList relies on indexes 4–6 holding Double, which is only true after onAfterCreate
     * replaces these Integer defaults.
     */
    private final Object[] values = { -1, null, null, null, -1, -1, 0, null };

    private ListView listView;

    private View.OnClickListener backClickListener;

    public LaugbeDetailActivity() {
        listView = null;

        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.topbar_btn_back) {
                    finish();
                }
            }
        };
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    @Override
    protected void onAfterCreate() {
        // values must be filled before initViews, because populateList reads them when it builds
        // the list.
        values[0] = getIntent().getIntExtra("number", -1);
        values[1] = getIntent().getStringExtra("name");
        values[2] = getIntent().getStringExtra("nickname");
        values[3] = getIntent().getStringExtra("status");
        values[4] = getIntent().getDoubleExtra("in_point", -1);
        values[5] = getIntent().getDoubleExtra("out_point", -1);
        values[6] = getIntent().getDoubleExtra("remainder_point", 0);
        values[7] = getIntent().getStringExtra("date");

        initToolbar();
        initViews();
    }

    private void initToolbar() {
        String title = getIntent().getStringExtra("point_type");
        setTitleText(title);
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }

    private void initViews() {
        //make header
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.common_margin_thin));

        View listHeaderFooter = new View(this);
        listHeaderFooter.setLayoutParams(params);
        ViewScaler.scaleViewHierarchy(listHeaderFooter, ScreenScale.getScale());

        listView = (ListView) findViewById(R.id.onlyList_lv_myList);
        // The spacer is added with no data and is not selectable, so it only pads the top of the
        // list.
        listView.addHeaderView(listHeaderFooter, null, false);

        populateList();
    }

    private void populateList() {
        List<DetailRow> records = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            DetailRow row = new DetailRow();
            row.label = getString(labels[i]);

            switch (i) {
                case 0:
                    // Example: number 12 gives the label text followed by " 12", with the date on
                    // the right. A missing number extra shows -1.
                    row.label = getString(labels[i]) + " " + values[0];
                    row.value = (String) values[7];
                    break;

                case 1:
                case 2:
                case 3:
                    // empty text fields are left out of the list
                    if (values[i] != null && values[i].toString().length() > 0) {
                        row.value = (String) values[i];
                    }
                    else {
                        continue;
                    }
                    break;

                case 4:
                case 5:
                case 6:
                    // only positive amounts are shown
                    double point = (Double) values[i];
                    if (point > 0) {
                        row.value = String.format("%.2f", point);
                    }
                    else {
                        continue;
                    }
                    break;

                default:
                    break;
            }

            records.add(row);
        }

        listView.setAdapter(new DetailAdapter(this, records));
    }

    /**
     * One list row: label for the left text view, value for the right one.
     */
    private static class DetailRow {
        String label;
        String value;
    }

    private class DetailViewHolder {
        private TextView dateView;
        private TextView memoView;

        public DetailViewHolder(TextView dateView, TextView memoView) {
            this.dateView = dateView;
            this.memoView = memoView;
        }
    }

    private class DetailAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<DetailRow> items;

        public DetailAdapter(Context c, List<DetailRow> items) {
            inflater = LayoutInflater.from(c);
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the rows give no touch feedback and take no clicks.
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DetailViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.laugbe_detail_list_item, parent, false);

                holder = new DetailViewHolder(
                        (TextView) convertView.findViewById(R.id.laugbeDetailItem_tv_date),
                        (TextView) convertView.findViewById(R.id.laugbeDetailItem_tv_memo));

                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }

            DetailRow u = (DetailRow) getItem(position);
            holder.dateView.setText(u.label);

            // Only a row whose label equals this exact text gets a memo view stretched to the full
            // row width.
            if (u.label.equals("科目名稱")) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.memoView.setLayoutParams(layoutParams);
            }

            holder.memoView.setText(u.value);

            // With a single row, position 0 gets the top background, since the top check comes
            // first.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_center);
            }

            return convertView;
        }
    }
}
