/*
 * Shows a leaderboard for the rank type given in the launching intent. onAfterCreate sets up the
 * toolbar and a list footer, shows a progress indicator, and sends a GetRankListRequest. Its
 * listener either logs an error or appends the returned entries to rankList. Both outcomes dismiss
 * the progress indicator and call refreshList, which builds a new RankAdapter over the shared
 * rankList. The adapter draws a header row at position 0 and one row per entry after it, with
 * medal icons and backgrounds for the top three. The toolbar info button opens a RuleDialog whose
 * text depends on rankType.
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

import sgt.o8app.ui.common.RuleDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.GetRankListRequest;

public class RankListActivity extends BaseActivity {

    private ListView listView = null;
    /**
     * The adapter holds this same list instance. Only the success callback fills it, so after an
     * error with nothing loaded it stays empty and the list shows no rows at all.
     */
    private List<RankData.RankEntry> rankList = new ArrayList<RankData.RankEntry>();
    private RankAdapter adapter = null;
    /**
     * Header text for the value column, taken from the "rank_value_title" extra. It is null if
     * that extra is absent, and getView reads it only when drawing the header row.
     */
    private String rankValueTitle = null;
    /**
     * Used both as the request parameter and to pick the rule text. onAfterCreate overwrites it
     * with the "rank_type" extra, which also falls back to 2.
     */
    private int rankType = 2;

    @Override
    protected void onAfterCreate() {
        this.rankType = this.getIntent().getIntExtra("rank_type", 2);

        initToolbar();
        initViews();

        // The indicator stays up until one of the rankCallback methods dismisses it, whichever way
        // the request ends.
        showProgress(getString(R.string.progress_message_loading));
        GetRankListRequest rankRequest = new GetRankListRequest(rankCallback);
        // Sends the rank type together with a second argument fixed at 0.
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
     * The back and next buttons share topBarClickListener, which tells them apart by view id.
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

        // Builds a spacer footer as tall as the thin margin dimension, scaled to the screen like
        // the rows.
        AbsListView.LayoutParams btnLP2=new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.common_margin_thin));

        View footerView = new View(this);
        footerView.setLayoutParams( btnLP2 );
        ViewScaler.scaleViewHierarchy(footerView, ScreenScale.getScale());

        // connect to list view
        listView = (ListView)findViewById(R.id.onlyList_lv_myList);
        // Passing false for isSelectable keeps the spacer from being selectable. It is attached
        // before any adapter is set.
        listView.addFooterView(footerView, null, false);
    }

    /**
     * Each call replaces the adapter instead of notifying the old one. The new adapter wraps the
     * same rankList, so it shows everything appended so far.
     */
    private void refreshList() {
        adapter = new RankAdapter(this, rankList);
        listView.setAdapter(adapter);
    }

    private View.OnClickListener topBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.topbar_btn_back) {
                RankListActivity.this.finish();
            } else if (v.getId() == R.id.topbar_btn_next) {
                String content ="";
                // Types 1, 5, 7, 15 and 1013 each map to their own rule string. Any other type,
                // including the default 2, opens the dialog with empty content.
                if (RankListActivity.this.rankType == 1) {
                    content = getResources().getString(R.string.rank_win_rule);
                } else if (RankListActivity.this.rankType == 5) {
                    content = getResources().getString(R.string.rank_play_count_rule);
                } else if (RankListActivity.this.rankType == 7) {
                    content = getResources().getString(R.string.rank_jp_win_rule);
                } else if (RankListActivity.this.rankType == 15) {
                    content = getResources().getString(R.string.rank_cost_rule);
                } else if (RankListActivity.this.rankType == 1013) {
                    content = getResources().getString(R.string.rank_mahjong_rule);
                }

                new RuleDialog(RankListActivity.this, RankListActivity.this.getResources().getString(R.string.rank_next_btn), content).show();
            }
        }
    };

    /**
     * Both outcomes dismiss the progress indicator before rebuilding the adapter.
     */
    private GetRankListRequest.GetRankListListener rankCallback = new GetRankListRequest.GetRankListListener() {
        @Override
        public void onError(String errorMsg) {
            Logger.error("receive get rank list response Error:\n" + errorMsg);

            // On error rankList keeps whatever it already held, so the rebuilt list is empty if
            // nothing had loaded.
            RankListActivity.this.dismissProgress();

            // refresh list data
            RankListActivity.this.refreshList();
        }

        @Override
        public void onSuccess(List<RankData.RankEntry> rankEntries) {
            RankListActivity.this.dismissProgress();

            // Entries are appended to the existing contents rather than replacing them.
            RankListActivity.this.rankList.addAll(rankEntries);

            // refresh list data
            RankListActivity.this.refreshList();
        }
    };

    /**
     * Maps list positions to rows with an extra header row at position 0, so entry i appears at
     * position i + 1.
     */
    private class RankAdapter extends BaseAdapter {

        private class RankViewHolder {
            private TextView number;
            private TextView name;
            private TextView points;
            private ImageView rankIcon;
            private ImageView vipIcon;

            public RankViewHolder(TextView number, TextView name, TextView points, ImageView rankIcon, ImageView vipIcon) {
                this.number = number;
                this.name = name;
                this.points = points;
                this.rankIcon = rankIcon;
                this.vipIcon = vipIcon;
            }
        }

        private LayoutInflater inflater;
        private List<RankData.RankEntry> entries;

        public RankAdapter(Context context, List<RankData.RankEntry> datas) {
            inflater = LayoutInflater.from(context);
            entries = datas;
        }

        @Override
        public int getCount() {
            // Adds one row for the header only when data exists. For example, 5 entries give a
            // count of 6: the header at 0 and entries at 1 to 5. No entries give 0, so not even
            // the header is drawn.
            return (entries.size() > 0) ? (entries.size() + 1) : entries.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, the header included, is disabled, so no row reacts to taps.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RankViewHolder holder;

            // A recycled view carries its RankViewHolder as a tag. This means child lookups and
            // scaling run only once for each inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.facaijin_list_item, parent, false);
                holder = new RankViewHolder(
                        (TextView) view.findViewById(R.id.facaijinItem_tv_number),
                        (TextView) view.findViewById(R.id.facaijinItem_tv_name),
                        (TextView) view.findViewById(R.id.facaijinItem_tv_points),
                        (ImageView) view.findViewById(R.id.facaijinItem_iv_number_src),
                        (ImageView) view.findViewById(R.id.facaijinItem_iv_vip_src)
                );
                view.setTag(holder);

                // Scaling happens only here, on a fresh inflate, so a recycled row is never scaled
                // a second time.
                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                holder = (RankViewHolder) view.getTag();
            }

            RankData.RankEntry entry = null;

            // Recycled views move between header and entry positions. Each branch therefore resets
            // the icons, number visibility and colors that the other branch changes.
            if (position == 0) {
                holder.number.setText(RankListActivity.this.getString(R.string.rank_rank));
                holder.name.setText(RankListActivity.this.getString(R.string.rank_nickname));
                holder.points.setText(rankValueTitle);
                holder.vipIcon.setImageDrawable(null);
                holder.rankIcon.setVisibility(View.GONE);
                holder.number.setVisibility(View.VISIBLE);
                holder.number.setTextColor(RankListActivity.this.getResources().getColor(R.color.c19_blue_04));
                holder.name.setTextColor(RankListActivity.this.getResources().getColor(R.color.c19_blue_04));
                holder.points.setTextColor(RankListActivity.this.getResources().getColor(R.color.c19_blue_04));
            } else {
                if (entries.size() > 0) {
                    // The header offset applies here: position 3 shows entries.get(2).
                    entry = entries.get(position-1);
                }

                holder.number.setText(Integer.toString(entry.rank));
                holder.name.setText(entry.nickname);
                holder.points.setText(entry.value);

                holder.vipIcon.setVisibility(View.VISIBLE);

                // Levels 2 to 6 get their matching icon. Level 1 and any other value fall to
                // vip_1.
                switch (entry.vipLevel) {
                    case 1:
                    default:
                        holder.vipIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.vip_1));
                        break;
                    case 2:
                        holder.vipIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.vip_2));
                        break;
                    case 3:
                        holder.vipIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.vip_3));
                        break;
                    case 4:
                        holder.vipIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.vip_4));
                        break;
                    case 5:
                        holder.vipIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.vip_5));
                        break;
                    case 6:
                        holder.vipIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.vip_6));
                        break;
                }

                // Ranks 1 to 3 swap the number text for a medal icon; other ranks hide the icon
                // and show the number. This switch uses entry.rank, while the backgrounds below
                // use the position.
                switch (entry.rank) {
                    case 1:
                        holder.rankIcon.setVisibility(View.VISIBLE);
                        holder.rankIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.rank_list_first_src));
                        holder.number.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.rankIcon.setVisibility(View.VISIBLE);
                        holder.rankIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.rank_list_second_src));
                        holder.number.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.rankIcon.setVisibility(View.VISIBLE);
                        holder.rankIcon.setImageDrawable(RankListActivity.this.getResources().getDrawable(R.drawable.rank_list_third_src));
                        holder.number.setVisibility(View.GONE);
                        break;
                    default:
                        holder.rankIcon.setVisibility(View.GONE);
                        holder.number.setVisibility(View.VISIBLE);
                        break;
                }

                // Colors are set back to black because this view may have drawn the blue header
                // before.
                holder.number.setTextColor(RankListActivity.this.getResources().getColor(R.color.c2_black_01));
                holder.name.setTextColor(RankListActivity.this.getResources().getColor(R.color.c2_black_01));
                holder.points.setTextColor(RankListActivity.this.getResources().getColor(R.color.c2_black_01));
            }

            if(getCount() == 1) {
                view.setBackgroundResource(R.drawable.common_selector_lv_single_item);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = (int) getResources().getDimension(R.dimen.settings_list_height);
            }
            else {
                // Position 0 gets the top background. Positions 1 to 3 get the first, second and
                // third backgrounds whether or not they are last. Later rows get the bottom
                // background if last and the center background otherwise. For example, with a
                // count of 6, position 5 gets the bottom and position 4 the center.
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
