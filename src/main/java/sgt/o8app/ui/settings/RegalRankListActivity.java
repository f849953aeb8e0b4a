/*
 * Shows a leaderboard that adds an appraisal column to each row; the rank type comes from the
 * launching intent. onAfterCreate prepares the toolbar and a spacer footer, shows a progress
 * indicator, and sends a GetRankListRequest. Its listener appends results to rankList on success
 * or logs on error. Either way it dismisses the progress indicator and calls refreshList to put a
 * new RegalRankAdapter over that list. The adapter draws a header at position 0 and entries after
 * it, colouring each appraisal through AppraisalColorUtil. The toolbar info button opens a
 * RuleDialog with one fixed rule text.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.util.Logger;
import app.util.ScreenScale;

import app.base.BaseActivity;

import com.sgt.apk.R;

import data.RankData;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.AppraisalColorUtil;
import sgt.o8app.ui.common.RuleDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.GetRankListRequest;

public class RegalRankListActivity extends BaseActivity {

    private ListView listView = null;
    /**
     * The adapter holds this same list instance. It is filled only when the request succeeds, so
     * it stays empty after an error with nothing loaded.
     */
    private List<RankData.RankEntry> rankList = new ArrayList<RankData.RankEntry>();
    private RegalRankAdapter adapter = null;
    /**
     * Header label for the value column, from the "rank_value_title" extra. It is null when that
     * extra is missing, and only the header row uses it.
     */
    private String rankValueTitle = null;
    /**
     * Sent as the request parameter. onAfterCreate replaces it with the "rank_type" extra, which
     * also defaults to 2. The rule dialog here does not depend on it.
     */
    private int rankType = 2;

    @Override
    protected void onAfterCreate() {
        this.rankType = this.getIntent().getIntExtra("rank_type", 2);

        initToolbar();
        initViews();

        // Visible until either rankCallback method dismisses it.
        showProgress(getString(R.string.progress_message_loading));
        GetRankListRequest rankRequest = new GetRankListRequest(rankCallback);
        // The second request argument is fixed at 0.
        rankRequest.setParameter(this.rankType, 0);
        rankRequest.send();

        rankValueTitle = getIntent().getStringExtra("rank_value_title");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    /**
     * The back and next buttons share one listener that branches on view id.
     */
    private void initToolbar() {
        setTitleText(getIntent().getStringExtra("title"));
        setBackClickListener(topBarClickListener);
        setNextVisible(true);
        setNextIcon(R.drawable.rank_info);
        setNextClickListener(topBarClickListener);
    }

    private void initViews() {
        AbsListView.LayoutParams btnLP1=new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.common_40dp_height));

        TextView t = new TextView(this);
        t.setTextColor(getResources().getColor(R.color.c6_gray_04));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_small));
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams( btnLP1 );
        ViewScaler.scaleViewHierarchy(t, ScreenScale.getScale());

        // Spacer footer as tall as the thin margin dimension, scaled to the screen the same way
        // the rows are.
        AbsListView.LayoutParams btnLP2=new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.common_margin_thin));

        View footerView = new View(this);
        footerView.setLayoutParams( btnLP2 );
        ViewScaler.scaleViewHierarchy(footerView, ScreenScale.getScale());

        // connect to list view
        listView = (ListView)findViewById(R.id.onlyList_lv_myList);
        // Passing false for isSelectable keeps the footer from being selectable. It is added
        // before any adapter exists.
        listView.addFooterView(footerView, null, false);
    }

    /**
     * Builds a fresh adapter on each call over the same rankList, so it reflects everything
     * appended so far.
     */
    private void refreshList() {
        adapter = new RegalRankAdapter(this, rankList);
        listView.setAdapter(adapter);
    }

    private View.OnClickListener topBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.topbar_btn_back) {
                RegalRankListActivity.this.finish();
            } else if (v.getId() == R.id.topbar_btn_next) {
                // The same rule string is shown for every rank type.
                String content = getResources().getString(R.string.rank_regal_rule);

                new RuleDialog(RegalRankListActivity.this, RegalRankListActivity.this.getResources().getString(R.string.rank_next_btn), content).show();
            }
        }
    };

    /**
     * Both outcomes end by dismissing the progress indicator and rebuilding the adapter.
     */
    private GetRankListRequest.GetRankListListener rankCallback = new GetRankListRequest.GetRankListListener() {
        @Override
        public void onError(String errorMsg) {
            Logger.error("receive get rank list response Error:\n" + errorMsg);

            // rankList is not touched on error, so the list is empty if nothing had loaded before.
            RegalRankListActivity.this.dismissProgress();

            // refresh list data
            RegalRankListActivity.this.refreshList();
        }

        @Override
        public void onSuccess(List<RankData.RankEntry> rankEntries) {
            RegalRankListActivity.this.dismissProgress();

            // Appends to earlier contents instead of replacing them.
            RegalRankListActivity.this.rankList.addAll(rankEntries);

            // refresh list data
            RegalRankListActivity.this.refreshList();
        }
    };

    /**
     * Adds a header row at position 0 ahead of the entries, so entry i is drawn at position i + 1.
     */
    private class RegalRankAdapter extends BaseAdapter {

        private class RegalViewHolder {
            private TextView number;
            private TextView nickName;
            private TextView points;
            private TextView appraisal;
            private ImageView rankIcon;
            private ImageView vipIcon;

            /**
             * The constructor takes appraisal before points, matching the order of the
             * findViewById calls in getView.
             */
            public RegalViewHolder(TextView number, TextView nickName, TextView appraisal, TextView points,  ImageView rankIcon, ImageView vipIcon) {
                this.number = number;
                this.nickName = nickName;
                this.points = points;
                this.appraisal = appraisal;
                this.rankIcon = rankIcon;
                this.vipIcon = vipIcon;
            }
        }

        private LayoutInflater inflater;
        private List<RankData.RankEntry> entries;

        public RegalRankAdapter(Context context, List<RankData.RankEntry> datas) {
            inflater = LayoutInflater.from(context);
            entries = datas;
        }

        @Override
        public int getCount() {
            // The header row is counted only when entries exist. For example, 3 entries give a
            // count of 4, while an empty list gives 0 and draws no header.
            return (entries.size() > 0) ? (entries.size() + 1) : entries.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // All rows, the header included, are disabled, so none respond to taps.
            return false;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the header and otherwise applies the one-row offset, so position 2
            // returns entries.get(1).
            return (position == 0) ? null : entries.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RegalViewHolder holder;

            // A recycled view already holds its RegalViewHolder as a tag. Inflating, child lookups
            // and scaling run only for new rows.
            if (view == null) {
                view = inflater.inflate(R.layout.regal_list_item, parent, false);
                holder = new RegalViewHolder(
                        (TextView) view.findViewById(R.id.regal_tv_number),
                        (TextView) view.findViewById(R.id.regal_tv_nickName),
                        (TextView) view.findViewById(R.id.regal_tv_appraisal),
                        (TextView) view.findViewById(R.id.regal_tv_points),
                        (ImageView) view.findViewById(R.id.regal_iv_number_src),
                        (ImageView) view.findViewById(R.id.regal_iv_vip_src)
                );
                view.setTag(holder);

                // Scaling is applied only to freshly inflated rows, so a recycled row is never
                // scaled twice.
                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                holder = (RegalViewHolder) view.getTag();
            }

            RankData.RankEntry entry = null;

            // Views are recycled between the header and entry rows. Each branch therefore resets
            // the icon, visibility and colour state the other branch changes.
            if (position == 0) {
                holder.number.setText(RegalRankListActivity.this.getString(R.string.rank_rank));
                holder.nickName.setText(RegalRankListActivity.this.getString(R.string.rank_nickname));
                holder.points.setText(rankValueTitle);
                holder.appraisal.setText(RegalRankListActivity.this.getString(R.string.rank_list_title_appraisal));
                holder.rankIcon.setVisibility(View.GONE);
                holder.vipIcon.setImageDrawable(null);
                holder.number.setVisibility(View.VISIBLE);
                holder.number.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c19_blue_04));
                holder.nickName.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c19_blue_04));
                holder.appraisal.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c19_blue_04));
                holder.points.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c19_blue_04));
            } else {
                if (entries.size() > 0) {
                    // The header offset applies here: position 1 reads entries.get(0).
                    entry = entries.get(position-1);
                }

                holder.number.setText(Integer.toString(entry.rank));
                holder.nickName.setText(entry.nickname);
                // Converts the appraisal value to text for display.
                holder.appraisal.setText(String.valueOf(entry.appraisal));
                holder.points.setText(entry.value);

                holder.vipIcon.setVisibility(View.VISIBLE);

                // Levels 2 to 6 map to their own icon. Level 1 and any other value use vip_1.
                switch (entry.vipLevel) {
                    case 1:
                    default:
                        holder.vipIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.vip_1));
                        break;
                    case 2:
                        holder.vipIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.vip_2));
                        break;
                    case 3:
                        holder.vipIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.vip_3));
                        break;
                    case 4:
                        holder.vipIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.vip_4));
                        break;
                    case 5:
                        holder.vipIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.vip_5));
                        break;
                    case 6:
                        holder.vipIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.vip_6));
                        break;
                }

                // Medal icons replace the number for ranks 1 to 3; other ranks show the number and
                // hide the icon. This switch uses entry.rank, while the backgrounds below use the
                // position.
                switch (entry.rank) {
                    case 1:
                        holder.rankIcon.setVisibility(View.VISIBLE);
                        holder.rankIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.rank_list_first_src));
                        holder.number.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.rankIcon.setVisibility(View.VISIBLE);
                        holder.rankIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.rank_list_second_src));
                        holder.number.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.rankIcon.setVisibility(View.VISIBLE);
                        holder.rankIcon.setImageDrawable(RegalRankListActivity.this.getResources().getDrawable(R.drawable.rank_list_third_src));
                        holder.number.setVisibility(View.GONE);
                        break;
                    default:
                        holder.rankIcon.setVisibility(View.GONE);
                        holder.number.setVisibility(View.VISIBLE);
                        break;
                }

                // Text colours go back to black because a recycled header row would still be blue.
                holder.number.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c2_black_01));
                holder.nickName.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c2_black_01));
                holder.points.setTextColor(RegalRankListActivity.this.getResources().getColor(R.color.c2_black_01));
                // Unlike the other columns, the appraisal colour depends on the entry's appraisal
                // value.
                holder.appraisal.setTextColor(AppraisalColorUtil.getAppraisalColor(RegalRankListActivity.this, entry.appraisal));
            }

            if(getCount() == 1) {
                view.setBackgroundResource(R.drawable.common_selector_lv_single_item);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = (int) getResources().getDimension(R.dimen.settings_list_height);
            }
            else {
                // Position 0 uses the top background and positions 1 to 3 the first, second and
                // third backgrounds, even when last. Later rows use the bottom background if last
                // and the center background otherwise. For example, with a count of 5, position 4
                // gets the bottom background.
                if(position == 0) {
                    view.setBackgroundResource(R.drawable.common_selector_lv_top);
                }
                else if(position == getCount() -1) {
                    if (position == 1) {
                        view.setBackgroundResource(R.drawable.rank_list_first_background);
                    } else if (position == 2) {
                        view.setBackgroundResource(R.drawable.rank_list_second_background);
                    } else if (position == 3) {
                        view.setBackgroundResource(R.drawable.rank_list_third_background);
                    } else {
                        view.setBackgroundResource(R.drawable.common_selector_lv_bottom);
                    }
                }
                else {
                    if (position == 1) {
                        view.setBackgroundResource(R.drawable.rank_list_first_background);
                    } else if (position == 2) {
                        view.setBackgroundResource(R.drawable.rank_list_second_background);
                    } else if (position == 3) {
                        view.setBackgroundResource(R.drawable.rank_list_third_background);
                    } else {
                        view.setBackgroundResource(R.drawable.common_selector_lv_center);
                    }
                }
            }

            return view;
        }
    }
}
