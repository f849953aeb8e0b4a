/*
 * Shows the signed-in member's honor records as a list, with a header row above the data rows.
 * onSetup shows a progress indicator on the hosting MemberPortfolioActivity and sends one
 * GetMemberHonorListRequest. Its callback dismisses that indicator, fills modelList in place and
 * tells the adapter to redraw. The adapter shares modelList with the fragment. It maps each row
 * after the header to one record, and a row opens VideoWebViewActivity when its record has a video
 * URL. The root view is built once and reused each time onCreateView runs.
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
import app.util.Logger;
import app.util.ScreenScale;

import data.HonorRankResponse.HonorRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.member.VideoWebViewActivity;
import sgt.utils.website.request.GetMemberHonorListRequest;

public class HonorRankFragment2 extends BaseFragment {
	private View rootView = null;
	private List<GameRecordFragment.DateItem> dateList = new ArrayList<GameRecordFragment.DateItem>();
	/**
	 * The adapter holds this same list instance, so the callback changes its contents in place
	 * rather than replacing the field, and the adapter sees the new rows.
	 */
	private List<HonorRecord> modelList = new ArrayList<HonorRecord>();
	private XListView listView = null;
	private HonorRankAdapter adapter = null;
	private boolean isLoaded = false;

	/**
	 * Pull-to-load and pull-to-refresh are both off, so the only data the list gets comes from the
	 * single request sent in onSetup.
	 */
	private void initListView() {
		listView = rootView.findViewById(R.id.honor_record_lv_list);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
	}

	private void initAdapter() {
		adapter = new HonorRankAdapter(this.getContext(), modelList);
		listView.setAdapter(adapter);
	}

	/**
	 * The cast assumes the host is a MemberPortfolioActivity; any other host throws
	 * ClassCastException here. Both callback paths dismiss the progress shown here.
	 */
	@Override
	protected void onSetup() {
		//得到榮譽榜資訊
		((MemberPortfolioActivity) getContext()).showProgress(getString(R.string.progress_message_loading));
		GetMemberHonorListRequest request = new GetMemberHonorListRequest(callback);
		request.send();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only on the first call; later calls return the cached tree with its
		// list state. When the base class reports the service unavailable, listView and adapter
		// are not created.
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
			if (!isServiceUnavailable()) {
				initListView();
				initAdapter();
			}
		}
		// A view can have only one parent, so the cached view is detached from its old container
		// first; the framework would otherwise throw when adding it to the new one.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.member_honor_rank;
	}


	/**
	 * Row 0 is a fixed header and rows 1..n show items 0..n-1, so three records give four rows.
	 */
	private class HonorRankAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<HonorRecord> items;

		public HonorRankAdapter(Context context, List<HonorRecord> records) {
			mInflater = LayoutInflater.from(context);
			items = records;
		}

		// One extra row for the column header at position 0
		@Override
		public int getCount() {
			return items.size() + 1;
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
		public boolean isEnabled(int position) {
			// The header row cannot be clicked or selected.
			if (position == 0) return false;
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HonorItemHolder holder;
			// Rows are recycled; the holder stored in the tag avoids repeated findViewById, and
			// the whole hierarchy is scaled only once, when it is inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.honor_rank_list_item, parent, false);
				holder = new HonorItemHolder(
						(TextView) convertView.findViewById(R.id.record_item_tv_gameName),
						(TextView) convertView.findViewById(R.id.record_item_tv_value),
						(TextView) convertView.findViewById(R.id.honor_item_tv_date),
						(LinearLayout) convertView.findViewById(R.id.item_background),
						(ImageView) convertView.findViewById(R.id.video_btn)
				);
				convertView.setTag(holder);
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			} else {
				holder = (HonorItemHolder) convertView.getTag();
			}

			// Each bind sets every text size from its dimension resource before scaleText runs, so
			// a recycled row starts from the resource size and not from an earlier scaled size.
			if (position == 0) {
				holder.nameView.setText(R.string.honor_item_game_name);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				ViewScaler.scaleText(holder.nameView, ScreenScale.getScale());
				holder.nameView.setTextColor(getResources().getColor(R.color.c1_white_01));
				holder.valueView.setText(R.string.honor_item_win);
				holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				ViewScaler.scaleText(holder.valueView, ScreenScale.getScale());
				holder.valueView.setTextColor(getResources().getColor(R.color.c1_white_01));
				holder.dateView.setText(R.string.honor_item_date);
				holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				ViewScaler.scaleText(holder.dateView, ScreenScale.getScale());
				holder.dateView.setTextColor(getResources().getColor(R.color.c1_white_01));
				// A recycled data row may still carry a video button and a click listener, so the
				// header clears both.
				holder.btnVideo.setVisibility(View.INVISIBLE);
				holder.containerView.setOnClickListener(null);
			} else {
				// The header takes position 0, so row 1 shows items.get(0).
				final HonorRecord model = items.get(position - 1);
				holder.nameView.setText(model.gameName);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
				ViewScaler.scaleText(holder.nameView, ScreenScale.getScale());
				holder.nameView.setTextColor(getResources().getColor(R.color.c2_black_01));

				// Groups thousands with commas, so a winAmount of 1234567 shows as "1,234,567".
				DecimalFormat df=new DecimalFormat("#,###");
				String format = df.format(model.winAmount);
				holder.valueView.setText(format);
				holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
				ViewScaler.scaleText(holder.valueView, ScreenScale.getScale());
				holder.valueView.setTextColor(getResources().getColor(R.color.c2_black_01));

				// Keep only the date part of the timestamp
				String[] dateParts = model.dateTime.split("T");
				// If the value has no "T", split returns one element and the whole string is
				// shown.
				holder.dateView.setText(dateParts[0]);
				holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_16sp));
				ViewScaler.scaleText(holder.dateView, ScreenScale.getScale());
				holder.dateView.setTextColor(getResources().getColor(R.color.c2_black_01));

				// The video link needs a non-empty URL and an attached activity, because the
				// Intent is built from getActivity().
				if (!model.videoUrl.isEmpty() && getActivity() != null) {
					holder.btnVideo.setVisibility(View.VISIBLE);
					holder.containerView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Returns at once when ClickGuard flags the tap as too fast, so that
							// tap starts nothing.
							if (ClickGuard.isFastClick()) return;
							Intent intent = new Intent(getActivity(), VideoWebViewActivity.class);
							intent.putExtra("url", model.videoUrl);
							// These extra keys must match the ones VideoWebViewActivity reads; the
							// orientation comes from GameIconMapping.isModeTwo for the record's
							// game id.
							intent.putExtra("type", true);
							intent.putExtra("gameID", model.gameId);
							intent.putExtra("isHorizontal", GameIconMapping.isModeTwo(model.gameId));
							startActivity(intent);
						}
					});
				} else {
					// Clears any listener and button left over from the record this recycled row
					// showed before.
					holder.containerView.setOnClickListener(null);
					holder.btnVideo.setVisibility(View.INVISIBLE);
				}
			}
			// Only data rows get the selector background; passing 0 removes any background from
			// the header.
			if (position > 0)
				convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
			else
				convertView.setBackgroundResource(0);

			return convertView;
		}
	}

	/**
	 * Holds a row's views so getView can find them again through the view's tag.
	 */
	private class HonorItemHolder {
		private TextView nameView;
		private TextView valueView;
		private TextView dateView;
		private LinearLayout containerView;
		private ImageView btnVideo;

		public HonorItemHolder(TextView nameView, TextView valueView, TextView dateView, LinearLayout containerView, ImageView btnVideo) {
			this.nameView = nameView;
			this.valueView = valueView;
			this.dateView = dateView;
			this.containerView = containerView;
			this.btnVideo = btnVideo;
		}
	}


	private GetMemberHonorListRequest.HonorListCallback callback = new GetMemberHonorListRequest.HonorListCallback() {
		@Override
		public void onError(String e) {
			// The response may come after the fragment has detached; with no context, nothing is
			// cast or shown.
			if (getContext() == null) return;
			((MemberPortfolioActivity) getContext()).dismissProgress();
			Toast.makeText(getContext(), R.string.bank_top_up_get_data_fail, Toast.LENGTH_SHORT).show();
			Logger.error("receive GetMemberHonorListRequest error:\n" + e);
		}

		@Override
		public void onSuccess(int code, List<HonorRecord> list, List<HonorRecord> extraList) {
			Context context = getContext();
			if (context == null) return;
			((MemberPortfolioActivity) context).dismissProgress();
			// The rows are replaced only when code is 1 and list is non-null; in any other case
			// the old rows stay, though the progress indicator is still dismissed.
			if (code == 1 && list != null) {
				modelList.clear();
				modelList.addAll(list);
				adapter.notifyDataSetChanged();
			}
		}
	};
}
