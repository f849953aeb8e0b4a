/*
 * Loads the member's honor records through a request and shows them in an XListView. The first row
 * is a column header; each other row shows one record's game name, bet amount and date, plus a
 * video link when the record has one. onCreateView builds the view once and wires the list and
 * adapter unless the service is unavailable. onSetup shows progress and sends the request. The
 * callback copies the records into the list the adapter shares, then refreshes it. The adapter
 * shifts every position by one to make room for the header. Rows are recycled through a holder
 * kept in the view tag, so each bind resets text, size, colour, click listener and background.
 */
package app.gamerecord;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sgt.apk.R;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.ScreenScale;
import app.util.Logger;

import data.HonorRankResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.member.VideoWebViewActivity;
import sgt.utils.website.request.GetMemberHonorListRequest;

public class HonorRankFragment extends BaseFragment
{
    private View rootView = null;

    private List<GameRecordFragment.DateItem> items = new ArrayList<>();
    /**
     * This same list instance is handed to RankAdapter. The callback refills it in place, so the
     * adapter sees new records without being rebuilt.
     */
    private List<HonorRankResponse.HonorRecord> records = new ArrayList<HonorRankResponse.HonorRecord>();

    private XListView listView = null;
    private RankAdapter adapter = null;

    /**
     * Runs when the honor-list request finishes; it hides progress and either refreshes the list
     * or reports a failure.
     */
    private GetMemberHonorListRequest.HonorListCallback requestCallback = new GetMemberHonorListRequest.HonorListCallback()
    {
        @Override
        public void onSuccess(int requestResult, List<HonorRankResponse.HonorRecord> requestItems, List<HonorRankResponse.HonorRecord> requestRecords)
        {
            // Progress is dismissed whenever the fragment is attached, even when the result does
            // not count as success.
            if (getContext() != null)
            {
                ((MemberPortfolioActivity) getContext()).dismissProgress();
            }

            // Only a result of 1 with a non-null list replaces the records. Any other result keeps
            // the previous rows and shows no message.
            if (requestResult == 1)
            {
                if (requestRecords != null)
                {
                    // Clearing and adding keeps the same list object the adapter holds.
                    records.clear();
                    records.addAll(requestRecords);

                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(String requestError)
        {
            // Once detached there is no context for the toast, so nothing is shown or logged.
            if (getContext() == null)
            {
                return;
            }
            ((MemberPortfolioActivity) getContext()).dismissProgress();

            Toast.makeText(getContext(), R.string.bank_top_up_get_data_fail, Toast.LENGTH_SHORT).show();

            Logger.error("receive GetMemberHonorListRequest error:\n" + requestError);
        }
    };

    @Override
    protected int getLayoutId()
    {
        return R.layout.member_honor_rank;
    }

    /**
     * Shows progress before sending, and the callback dismisses it on both success and error. The
     * casts here and in the callback require the host to be a MemberPortfolioActivity.
     */
    @Override
    protected void onSetup()
    {
        ((MemberPortfolioActivity) getContext()).showProgress(getString(R.string.progress_message_loading));

        GetMemberHonorListRequest request = new GetMemberHonorListRequest(requestCallback);

        request.send();
    }

    private boolean isFirstLoad = true;
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates and wires the list only once; later calls reuse the same root view.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                initListView();
                initAdapter();
            }
        }

        // A reused root view must leave its old container before it can be returned and attached
        // again.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initListView()
    {
        listView = rootView.findViewById(R.id.honor_record_lv_list);
        // Pull-to-load and pull-to-refresh are both off, so the list shows only the records from
        // the single request.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
    }

    private void initAdapter()
    {
        // Gives the adapter the fragment's records list so that in-place updates reach it.
        adapter = new RankAdapter(getContext(), records);

        listView.setAdapter(adapter);
    }

    /**
     * Position 0 is a column header, and position n shows record n-1.
     */
    private class RankAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        private List<HonorRankResponse.HonorRecord> records;

        @Override
        public int getCount()
        {
            // One extra row for the header; with no records, the header still shows.
            return records.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            // The header has no item. Position 3, for example, maps to record index 2.
            return position == 0 ? null : records.get(position - 1);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // The header row cannot be clicked or selected.
            if (position == 0) {
                return false;
            }

            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            RankItemHolder holder;

            // A new row is inflated, gets a holder stored in its tag and is scaled once. A
            // recycled view reuses its holder and keeps its scaling.
            if (view == null)
            {
                view = inflater.inflate(R.layout.honor_rank_list_item, parent, false);
                holder = new RankItemHolder(
                        (TextView) view.findViewById(R.id.record_item_tv_gameName),
                        (TextView) view.findViewById(R.id.record_item_tv_value),
                        (TextView) view.findViewById(R.id.honor_item_tv_date),
                        (LinearLayout) view.findViewById(R.id.item_background),
                        (ImageView) view.findViewById(R.id.video_btn));
                view.setTag(holder);

                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            }
            else
            {
                holder = (RankItemHolder) view.getTag();
            }

            // Header and record rows share one layout, so each branch sets text size and colour
            // again. This undoes whatever the other branch left on a recycled view.
            if (position == 0)
            {
                holder.gameName.setText(R.string.honor_item_game_name);
                holder.gameName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                // Scaling follows setTextSize because the size was just reset to the unscaled
                // dimension; skipping it would leave the text unscaled.
                ViewScaler.scaleText(holder.gameName, ScreenScale.getScale());
                holder.gameName.setTextColor(getResources().getColor(R.color.c1_white_01));

                holder.betValue.setText(R.string.honor_item_bet);
                holder.betValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                ViewScaler.scaleText(holder.betValue, ScreenScale.getScale());
                holder.betValue.setTextColor(getResources().getColor(R.color.c1_white_01));

                holder.dateText.setText(R.string.honor_item_date);
                holder.dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                ViewScaler.scaleText(holder.dateText, ScreenScale.getScale());
                holder.dateText.setTextColor(getResources().getColor(R.color.c1_white_01));

                // INVISIBLE still reserves the button's space in the row. A recycled record row
                // must not keep its video click.
                holder.videoButton.setVisibility(View.INVISIBLE);
                holder.itemLayout.setOnClickListener(null);
            }
            else
            {
                final HonorRankResponse.HonorRecord record = records.get(position - 1);
                holder.gameName.setText(record.gameName);
                holder.gameName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.gameName, ScreenScale.getScale());
                holder.gameName.setTextColor(getResources().getColor(R.color.c2_black_01));

                String priceText;
                // Groups thousands with the locale's separator, so 1234567 becomes "1,234,567"
                // under a comma locale.
                DecimalFormat decimalFormat = new DecimalFormat("#,###");
                priceText = decimalFormat.format(record.betAmount);

                holder.betValue.setText(priceText);
                holder.betValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.betValue, ScreenScale.getScale());
                holder.betValue.setTextColor(getResources().getColor(R.color.c2_black_01));

                // Only the part before the first "T" is shown, which drops the time from a
                // date-time value. A value without "T" is shown whole.
                String[] dateParts = record.dateTime.split("T");
                holder.dateText.setText(dateParts[0]);
                holder.dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.dateText, ScreenScale.getScale());
                holder.dateText.setTextColor(getResources().getColor(R.color.c2_black_01));

                // With no video URL, or once the fragment is detached, the click is cleared and
                // the button hidden, so a recycled row does not keep another record's link.
                if (record.videoUrl.isEmpty() || getActivity() == null)
                {
                    holder.itemLayout.setOnClickListener(null);
                    holder.videoButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    holder.videoButton.setVisibility(View.VISIBLE);
                    holder.itemLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Drops rapid repeat taps so one burst opens one video screen.
                            if (ClickGuard.isFastClick()) {
                                return;
                            }

                            // Passes the record's URL and game id, plus a landscape flag taken
                            // from GameIconMapping.isModeTwo for that game id.
                            Intent intent = new Intent(getActivity(), VideoWebViewActivity.class);
                            intent.putExtra("url", record.videoUrl);
                            intent.putExtra("type", true);
                            intent.putExtra("gameID", record.gameId);
                            intent.putExtra("isHorizontal", GameIconMapping.isModeTwo(record.gameId));
                            startActivity(intent);
                        }
                    });
                }
            }

            // Record rows get the selector background; the header's background is cleared with 0,
            // including on recycled views.
            if (position > 0) 
            {
                view.setBackgroundResource(R.drawable.common_selector_lv_single_item);
            }
            else
            {
                view.setBackgroundResource(0);
            }

            return view;
        }

        /**
         * Keeps a reference to the fragment's list rather than a copy, so refills are seen on the
         * next notify.
         */
        public RankAdapter(Context context, List<HonorRankResponse.HonorRecord> records)
        {
            this.inflater = LayoutInflater.from(context);
            this.records = records;
        }
    }

    /**
     * Holds the row's views found once at inflate time, so binding avoids repeated findViewById
     * calls.
     */
    private class RankItemHolder
    {
        private TextView gameName;
        private TextView betValue;
        private TextView dateText;
        private LinearLayout itemLayout;
        private ImageView videoButton;

        public RankItemHolder(TextView gameName, TextView betValue, TextView dateText, LinearLayout layout, ImageView videoButton)
        {
            this.gameName = gameName;
            this.betValue = betValue;
            this.dateText = dateText;
            this.itemLayout = layout;
            this.videoButton = videoButton;
        }
    }
}
