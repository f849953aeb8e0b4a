/*
 * An Android dialog that shows one of several content layouts, chosen by the Style passed to the
 * constructor: reward detail lists, expired coupon or prize lists, an info web page, a
 * script-enabled web page, or scratch-card text. The constructor makes the window full size with a
 * transparent background and sets the shared frame layout through the overridden setContentView,
 * which scales every view by the given factor. initViews then inflates the style's sub-layout into
 * the content area and keeps its views. Callers fill the dialog with the show or load method that
 * matches the style, because those methods touch views that only that style creates. Close, OK and
 * back-key events go to an ActivityListener when one is set, and otherwise dismiss the dialog.
 * Messages appear in a nested CommonDialog, which is replaced rather than stacked.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.sgt.apk.R;

import data.ExpiredItemResponse;
import data.ItemRule;
import app.treasure.VirtualTreasureFragment;
import app.util.ClickGuard;
import app.util.ScreenScale;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.GiftItemRuleManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.utils.website.model.BagItem;
import sgt.utils.website.model.GiftDetail;
import sgt.utils.website.model.ImageUrls;

/**
 * activity dialog
 */
public class ActivityDialog extends Dialog
{

	// controlls
	private final Context context;
	/**
	 * Shared title of the frame; initViews sets it for the detail styles, and setTitleText,
	 * setTitle and showWebPage overwrite it later.
	 */
	private TextView titleText = null;
	private CustomButton closeButton = null;
	/**
	 * Container that receives each style's sub-layout in initViews.
	 */
	private RelativeLayout contentView = null;
	/**
	 * Outer frame; only the SCRATCH_CARD_INFO branch resizes it, pads it and gives it a
	 * background.
	 */
	private RelativeLayout backgroundLayout = null;

	// detail
	private ListView detailList = null;
	/**
	 * Both detail adapters are bound to detailList, so whichever of showDetailList or
	 * showNewDetailList runs last decides the rows.
	 */
	private DetailAdapter detailAdapter = null;
	private NewDetailAdapter newDetailAdapter = null;

	// open url
	private WebView infoWebView = null;
	private ListView infoList = null;
	private ImageView infoImage = null;
	private TextView infoText = null;
	private LinearLayout infoLayout = null;

	// image
	private ImageView fullImage = null;
	private CustomButton fullCloseButton = null;

	// coupon_bag_expired && visual_prize_expired
	private ListView expiredList = null;
	/**
	 * Bound to expiredList by showExpiredList; the visual prize adapter uses the same list view.
	 */
	private ExpiredListAdapter expiredAdapter = null;
	/**
	 * Created by the DETAIL, NEW_DETAIL and both expired styles, which hide the frame's close
	 * button and close through this button instead.
	 */
	private Button okButton = null;

	private ListView visualPrizeList = null;
	private VisualPrizeAdapter visualPrizeAdapter = null;

	//scratch info
    private TextView scratchInfoText = null;

	// status view
	private ImageView cardIcon = null;
	private LinearLayout statusLayout = null;
	private ImageView statusIcon = null;
	private TextView statusText = null;

	// background
	private ImageView bgImage = null;

	// state
	private final Style style;
	/**
	 * When null, close and back actions dismiss the dialog directly; check and picture clicks then
	 * do nothing.
	 */
	private ActivityListener listener = null;

	// web view
	private WebView webView = null;
	/**
	 * Non-null from createCommonDialog until dismissCommonDialog; isCommonDialogShowing and
	 * showMessage rely on this reference rather than on the window state.
	 */
	private CommonDialog commonDialog = null;
	private DialogType dialogType = DialogType.MESSAGE;

	// decorView
	private final View decorView;
	// scaling
	private final double scale;

	/**
	 * Shared handler for the frame and sub-layout buttons. The four close-type ids either notify
	 * the listener or dismiss, while the check and picture ids only notify a listener that is
	 * present.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			switch (view.getId()) {
			case R.id.activityDialog_btn_close:
			case R.id.activityDialog_btn_fullClose:
			case R.id.egg_btn_ok:
			case R.id.charge_special_guide_btn_close:
				if (listener != null) {
					listener.onCloseClicked();
				} else {
					dismiss();
				}
				break;
			case R.id.bonus_offer_ll_check:
			case R.id.proclamation_ll_check:
				if (listener != null) {
					listener.onCheckClicked();
				}
				break;
			case R.id.bonus_offer_iv_pic:
				if (listener != null) {
					listener.onPicClicked();
				}
				break;
			}
		}
	};

	/**
	 * Only the single button is acted on: it clears the nested dialog, so isCommonDialogShowing
	 * turns false and the next showMessage call can open a new one.
	 */
	private CommonDialog.NoOpButtonListener commonDialogListener = new CommonDialog.NoOpButtonListener()
	{

		@Override
		public void onSingleClick()
		{
			dismissCommonDialog();			
		}
		
		@Override
		public void onRightClick()
		{
			// NA
		}
		
		@Override
		public void onLeftClick()
		{
			// NA
		}
	};
	
	/**
	 * dialog style
	 */
	public enum Style
	{
		/**
		 * Each constant selects one branch in initViews; VOID adds no sub-layout, so only the
		 * frame with its close button is shown.
		 */
		VOID,
		DETAIL,
		OPEN_URL,
		COUPON_BAG_EXTRA_EXPIRED,
		VISUAL_PRIZE_EXPIRED,
        WEB_VIEW_WINDOWS,
		SCRATCH_CARD_INFO,
		NEW_DETAIL
	}

	/**
	 * activity listener interface
	 */
	public interface ActivityListener
	{

		void onCloseClicked();

		void onCheckClicked();

		/**
		 * Receives the ordinal of a BagFragment.Tab when a link inside a detail row is tapped; the
		 * dialog dismisses itself right after the call.
		 */
		void onTabSelected(int index);

		void onPicClicked();
	}
    //JS与Java交互
    private class JsBridge
    {
        /**
         * Called by page script through the "MobileApp" name registered in the WEB_VIEW_WINDOWS
         * branch. The status and gameId arguments are not read; the method only decides whether to
         * show a message.
         */
        @JavascriptInterface
        public void webToSys_JoinGame(int status, int gameId)
        {
            // Rapid repeated calls from the page are dropped here before any UI work is queued.
            if (ClickGuard.isFastClick()) {
                return;
            }

            // A message is shown only when at least one of the three game screens reports a live
            // instance; otherwise the call has no effect.
            if (null != GameActivity.getGameActivity()
                    || null != GameWebViewActivity.getInstance()
                    || null != H5GameWebViewActivity.getInstance()) {
                // The bridge runs on the page's thread: the dialog is made on the main thread.
                webView.post(() -> showMessage(context.getString(R.string.op_page_index_text_02),null,DialogType.MESSAGE));
            }
        }
    }
	/**
	 * Rows for showDetailList, built from bag items followed by gift details. Rows cannot be
	 * selected, but the info text may hold a tappable link that switches the bag tab.
	 */
	private class DetailAdapter extends BaseAdapter
	{

		private final LayoutInflater inflater;
		private final List<ActivityItem> items;
		private final FragmentManager fragmentManager;

		public DetailAdapter(Context context, FragmentManager fragmentManager, List<ActivityItem> items)
		{
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Disabling every row stops list selection; the ClickableSpan inside infoText still
			// gets touches through LinkMovementMethod.
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{

			/*
			 * view cache
			 */
			ActivityItem item = items.get(position);
			DetailHolder holder;
			// A new row view is inflated and scaled only once; recycled views keep their holder in
			// the tag, so they are not scaled a second time.
			if (view == null) {
				view = this.inflater.inflate(R.layout.activity_detail_list_item, parent, false);
				holder = new DetailHolder(
						(ImageView) view.findViewById(R.id.activityDetailItem_iv_icon),
						(TextView) view.findViewById(R.id.activityDetailItem_tv_award),
						(TextView) view.findViewById(R.id.activityDetailItem_tv_info),
						view.findViewById(R.id.line));
				view.setTag(holder);
				ViewScaler.scaleViewHierarchy(view, scale);
			} else {
				holder = (DetailHolder) view.getTag();
			}

			/*
			 * set views
			 */
			// icon

			holder.icon.setTag(item.iconUrl);

			// Icon width, height and corner radius come from the detail dimensions, which
			// NewDetailAdapter also uses.
			ImageLoader.loadImage(item.iconUrl, holder.icon,
					AppConstants.DialogDetailDimens.dialogDetailIconWidth,
					AppConstants.DialogDetailDimens.dialogDetailIconHeight,
					AppConstants.DialogDetailDimens.dialogDetailIconRadius,
					0,item.iconUrl);

            // Type -1 is what showDetailList assigns to every gift row, so gift rows always show
            // their info as plain text, as do bag types 6 and 47. Any other type shows the link
            // hint and reads item.flag, which must then be non-null.
            if(item.type == 6 || item.type == 47 || item.type == -1) {
                holder.infoText.setText(item.info);
            }else {
            	// Flag "1" picks hin5 and the CAMPAIGN tab; any other flag picks hin4 and the GIFT
            	// tab.
            	String hint = item.flag.equals("1") ?
						context.getString(R.string.giftRecord_text_hin5) :
						context.getString(R.string.giftRecord_text_hin4);
				SpannableStringBuilder contentBuilder = new SpannableStringBuilder(hint);
				ClickableSpan clickableSpan = new ClickableSpan()
				{
					@Override
					public void onClick(View view)
					{
						// The listener is called without a null check, so setListener must have
						// been called before a link can be tapped.
						listener.onTabSelected(item.flag.equals("1") ? BagFragment.Tab.CAMPAIGN.ordinal() : BagFragment.Tab.GIFT.ordinal());
						dismiss();
					}

					@Override
					public void updateDrawState(@NonNull TextPaint ds)
					{
						super.updateDrawState(ds);
						int color = context.getResources().getColor(R.color.p_ff4ce4);
						ds.setColor(color);
					}
				};
				// The span covers characters 7 and 8 of the hint (end index 9 is exclusive), so
				// both hint strings must be at least 9 characters long or setSpan throws.
				contentBuilder.setSpan(clickableSpan, 7,9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Without LinkMovementMethod the TextView would not pass taps to the
				// ClickableSpan.
				holder.infoText.setMovementMethod(LinkMovementMethod.getInstance());
				holder.infoText.setText(contentBuilder);

            }
			holder.awardText.setText(item.award);
			String award = item.award;
            // A null or empty award hides its TextView, so the row does not keep a blank line for
            // it.
            if (award == null || award.length() == 0)
				holder.awardText.setVisibility(View.GONE);
            else
				holder.awardText.setVisibility(View.VISIBLE);



			// The last row hides its separator line.
			if (position == items.size() - 1) {

				holder.line.setVisibility(View.GONE);
			}

			return view;
		}

		private class DetailHolder
		{

			private ImageView icon;
			private TextView awardText;
			private TextView infoText;
			private View line;

			public DetailHolder(ImageView icon, TextView awardText,
								TextView infoText, View line)
			{
				this.icon = icon;
				this.awardText = awardText;
				this.infoText = infoText;
				this.line = line;
			}
		}
	}
	/**
	 * Rows for showNewDetailList, using a layout with a separate title. Whether a row has a link
	 * depends on item.type here rather than on the flag, and infoText is hidden for other types.
	 */
	private class NewDetailAdapter extends BaseAdapter
	{

		private final LayoutInflater inflater;
		private final List<ActivityItem> items;
		@SuppressWarnings("unused")
		private final FragmentManager fragmentManager;

		public NewDetailAdapter(Context context, FragmentManager fragmentManager, List<ActivityItem> items)
		{
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.fragmentManager = fragmentManager;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ActivityItem item = items.get(position);

			/*
			 * view cache
			 */
			NewDetailHolder holder;
			if (view == null) {
				view = this.inflater.inflate(R.layout.activity_detail_list_item_new, parent, false);
				holder = new NewDetailHolder(
						(ImageView) view.findViewById(R.id.activityDetailItem_iv_icon),
						(TextView) view.findViewById(R.id.activityDetailItem_tv_title),
						(TextView) view.findViewById(R.id.activityDetailItem_tv_award),
						(TextView) view.findViewById(R.id.activityDetailItem_tv_info),
						view.findViewById(R.id.line));
				view.setTag(holder);
				ViewScaler.scaleViewHierarchy(view, scale);
			} else {
				holder = (NewDetailHolder) view.getTag();
			}

			/*
			 * set views
			 */
			// icon

			holder.icon.setTag(item.iconUrl);
			// Clearing the drawable first keeps a recycled row from showing the previous row's
			// icon while the new one loads.
			holder.icon.setImageDrawable(null);

			ImageLoader.loadImage(item.iconUrl, holder.icon,
					AppConstants.DialogDetailDimens.dialogDetailIconWidth,
					AppConstants.DialogDetailDimens.dialogDetailIconHeight,
					AppConstants.DialogDetailDimens.dialogDetailIconRadius,
					0, item.iconUrl);

			// Type 4 gives hin5 and the CAMPAIGN tab, type 3 gives hin4 and the GIFT tab; every
			// other type clears and hides the info text.
			if (item.type == 3 || item.type == 4) {
				holder.infoText.setVisibility(View.VISIBLE);
				String hint = item.type == 4 ?
						context.getString(R.string.giftRecord_text_hin5) :
						context.getString(R.string.giftRecord_text_hin4);
				SpannableStringBuilder contentBuilder = new SpannableStringBuilder(hint);
				ClickableSpan clickableSpan = new ClickableSpan()
				{
					@Override
					public void onClick(View view)
					{
						listener.onTabSelected(item.type == 4 ? BagFragment.Tab.CAMPAIGN.ordinal() : BagFragment.Tab.GIFT.ordinal());
						dismiss();
					}

					@Override
					public void updateDrawState(@NonNull TextPaint ds)
					{
						super.updateDrawState(ds);
						int color = context.getResources().getColor(R.color.p_ff4ce4);
						ds.setColor(color);
					}
				};
				// The same 7 to 9 span range applies as in DetailAdapter, with the same minimum
				// hint length.
				contentBuilder.setSpan(clickableSpan, 7, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.infoText.setMovementMethod(LinkMovementMethod.getInstance());
				holder.infoText.setText(contentBuilder);
			} else {
				holder.infoText.setText("");
				holder.infoText.setVisibility(View.GONE);
			}
			// Only the first space-separated token of info is kept. For example, "abc def" becomes
			// "abc取得" in awardText, and an empty info gives just "取得". info must not be null.
			String[] split = item.info.split(" ");


			// In this layout the award string is shown as the row title.
			holder.titleText.setText(item.award);
			holder.awardText.setText(split[0] + "取得");

			// Visibility is set in both directions, so a recycled view that used to be the last
			// row gets its separator back.
			holder.line.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);

			return view;
		}

		private class NewDetailHolder
		{

			private ImageView icon;
			private TextView titleText;
			private TextView awardText;
			private TextView infoText;
			private View line;

			public NewDetailHolder(ImageView icon, TextView titleText, TextView awardText,
									TextView infoText, View line)
			{
				this.icon = icon;
				this.titleText = titleText;
				this.awardText = awardText;
				this.infoText = infoText;
				this.line = line;
			}
		}
	}
	/**
	 * Row model filled by showDetailList and showNewDetailList from BagItem or GiftDetail data;
	 * both detail adapters read its fields.
	 */
	private final class ActivityItem
	{
		String iconUrl;
		String title;
		String award;
		String info;
		/**
		 * Bag rows copy BagItem.type; gift rows get -1, which DetailAdapter treats as plain-info.
		 */
		int type;
		String flag;
	}

	/**
	 * coupon bag extra expired item
	 */
	private final class ExpiredItem
	{
		public String name;
		public int count;
		public String iconUrl;
		public String date;
	}

	/**
	 * coupon bag extra expired adapter
	 */
	private class ExpiredListAdapter extends BaseAdapter
	{

		private final LayoutInflater inflater;
		private final List<ExpiredItem> items;

		public ExpiredListAdapter(Context context, List<ExpiredItem> items)
		{
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{

			/*
			 * view cache
			 */
			ExpiredItem item = items.get(position);
			ExpiredListHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.activity_detail_expired_list, parent, false);
				holder = new ExpiredListHolder((ImageView)view
						.findViewById(R.id.expired_detail_iv_icon),
						(TextView)view.findViewById(R.id.expired_detail_tv_date),
						(TextView)view.findViewById(R.id.expired_detail_tv_name),
						(TextView)view.findViewById(R.id.expired_detail_tv_count), view.findViewById(R.id.line));
				view.setTag(holder);
				// Scaled only on first inflation, as in the detail adapters.
				ViewScaler.scaleViewHierarchy(view, scale);
			} else {
				holder = (ExpiredListHolder) view.getTag();
			}

			/*
			 * set views
			 */
			// icon

			holder.icon.setTag(item.iconUrl);
			ImageLoader.loadImage(item.iconUrl, holder.icon, 
					AppConstants.TreasureDimens.treasureIconWidth, 
					AppConstants.TreasureDimens.treasureIconHeight, 
					AppConstants.TreasureDimens.treasureIconRadius,
					0,item.iconUrl);

			holder.dateText.setText("期限 : " + item.date);
			holder.nameText.setText(item.name);
			// count is an int, so it is converted explicitly; the int overload of setText would
			// treat it as a string resource id.
			holder.countText.setText(String.valueOf(item.count));

			if (position == items.size() - 1) {

				holder.line.setVisibility(View.GONE);
			}

			return view;
		}

		private class ExpiredListHolder
		{

			private ImageView icon;
			private TextView dateText;
			private TextView nameText;
			private TextView countText;
			private View line;

			public ExpiredListHolder(ImageView icon, TextView dateText, TextView nameText,
									TextView countText, View line)
			{
				this.icon = icon;
				this.dateText = dateText;
				this.nameText = nameText;
				this.countText = countText;
				this.line = line;
			}
		}
	}
	
	/**
	 * Copy of a VirtualTreasureFragment prize, built by showVisualPrizeList; title is stored as
	 * detail.
	 */
	class VisualPrizeItem
	{
		public String name;
		public String detail;
		public String iconUrl;
		public String date;
		public int count;
	}
	
	/**
	 * Same row structure as ExpiredListAdapter but with the visual prize layout.
	 * showVisualPrizeList binds it to expiredList, so it needs one of the two expired styles.
	 */
	private class VisualPrizeAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;
		private final List<VisualPrizeItem> items;
		
		public VisualPrizeAdapter(Context context, List<VisualPrizeItem> items)
		{
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			/* view cache */
			VisualPrizeItem item = items.get(position);
			VisualPrizeHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.activity_detail_visual_prize_item, parent, false);
				holder = new VisualPrizeHolder((ImageView)view
						.findViewById(R.id.visual_prize_iv_icon),
						(TextView)view.findViewById(R.id.visual_prize_tv_date),
						(TextView)view.findViewById(R.id.visual_prize_tv_count),
						(TextView)view.findViewById(R.id.visual_prize_tv_name), view.findViewById(R.id.line));
				view.setTag(holder);
				ViewScaler.scaleViewHierarchy(view, scale);
			} else {
				holder = (VisualPrizeHolder) view.getTag();
			}
			/* set view */
			holder.icon.setTag(item.iconUrl);
			ImageLoader.loadImage(item.iconUrl, holder.icon, 
					AppConstants.TreasureDimens.treasureIconWidth, 
					AppConstants.TreasureDimens.treasureIconHeight, 
					AppConstants.TreasureDimens.treasureIconRadius,
					0,item.iconUrl);
			holder.dateText.setText("期限 : " + item.date);
			// Converted to a string for the same reason as in ExpiredListAdapter: an int passed to
			// setText is read as a resource id.
			holder.countText.setText(String.valueOf(item.count));
			holder.nameText.setText(item.name);
			
			if (position == items.size() - 1) {
				
				holder.line.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		private class VisualPrizeHolder
		{
			private ImageView icon;
			private TextView dateText;
			private TextView countText;
			private TextView nameText;
			private View line;
			
			/**
			 * Argument order is icon, date, count, name, which matches the call in getView.
			 */
			public VisualPrizeHolder(ImageView iconView, TextView dataText,
									TextView countText, TextView nameText,
									View line) {
				this.icon = iconView;
				this.dateText = dataText;
				this.countText = countText;
				this.nameText = nameText;
				this.line = line;
			}
		}
	}

	/**
	 * constuctor 
	 * 
	 * @param context
	 * @param style
	 * @param scale
	 */
	@SuppressWarnings("deprecation")
	public ActivityDialog(Context context, Style style, double scale)
	{

		// The ActivityDialogStyle theme is applied before any content is set.
		super(context, R.style.ActivityDialogStyle);

		// construct
		this.context = context;
		this.style = style;
		// scale must be assigned before setContentView below, because the overridden
		// setContentView reads it to scale the frame.
		this.scale = scale;

		// reste style
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the int override, which inflates the layout and then scales the whole
		// frame.
		this.setContentView(R.layout.activity_dialog);
		// The decor view is read only after content has been set.
		decorView = this.getWindow().getDecorView();

		// set background transparent
		decorView.setBackgroundResource(android.R.color.transparent);
		// The window attributes are widened to fill the screen in both directions.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		// init all views
		initViews();
	}

	
	/**
	 * Looks up the shared frame views, wires the close button, then inflates and configures the
	 * sub-layout for this.style. It runs once, from the constructor.
	 */
	private void initViews()
	{

		// find close && title
		this.titleText = (TextView)this.findViewById(R.id.activityDialog_tv_title);
		this.closeButton = (CustomButton)this.findViewById(R.id.activityDialog_btn_close);

		// root layout
		this.contentView = (RelativeLayout) this.findViewById(R.id.activityDialog_rl_contentView);
		this.backgroundLayout = (RelativeLayout) this.findViewById(R.id.activityDialog_rl_bgLayout);

		// set it
		this.fullCloseButton = (CustomButton) this.findViewById(R.id.activityDialog_btn_fullClose);
		this.fullImage = (ImageView) this.findViewById(R.id.activityDialog_iv_fullImage);

		// set listener
		this.closeButton.setOnClickListener(this.clickListener);

		// inflate specified view
		switch (this.style) {
		case VOID:
			break;
		case DETAIL: {

			// close button
			this.closeButton.setVisibility(View.GONE);

			// title
			this.titleText.setText(R.string.activityDialog_title_allGet);

			// inflate detail layout
			View detailView = View.inflate(this.context, R.layout.activity_dialog_detail,
					this.contentView);

			// scale
			ViewScaler.scaleViewHierarchy(detailView, this.scale);

			// find views
			this.detailList = (ListView) detailView
					.findViewById(R.id.activityDialogDetail_lv_list);
			this.okButton = (Button) detailView.findViewById(R.id.egg_btn_ok);
			this.okButton.setOnClickListener(this.clickListener);
		}
		break;
		// Uses the same layout as DETAIL with a different title; the adapter is chosen later by
		// showNewDetailList.
		case NEW_DETAIL: {

			// close button
			this.closeButton.setVisibility(View.GONE);

			// title
			this.titleText.setText(R.string.activityDialog_title_newGet);

			// inflate detail layout
			View detailView = View.inflate(this.context, R.layout.activity_dialog_detail,
					this.contentView);

			// scale
			ViewScaler.scaleViewHierarchy(detailView, this.scale);

			// find views
			this.detailList = (ListView) detailView
					.findViewById(R.id.activityDialogDetail_lv_list);
			this.okButton = (Button) detailView.findViewById(R.id.egg_btn_ok);
			this.okButton.setOnClickListener(this.clickListener);
		}
		break;
		// Prepares the web view that loadInfoUrl targets, with script enabled and in-view link
		// handling from InnerWebViewClient.
		case OPEN_URL: {

			// load info
			View infoView = View.inflate(this.context, R.layout.activity_dialog_info,
					this.contentView);

			ViewScaler.scaleViewHierarchy(infoView, this.scale);

			// load info list views
			this.infoWebView = (WebView) infoView.findViewById(R.id.activityInfo_wv_webInfo);
			this.infoWebView.setWebViewClient(new InnerWebViewClient());
            this.infoWebView.setVerticalScrollBarEnabled(false);
            this.infoWebView.setHorizontalScrollBarEnabled(false);

			this.infoWebView.getSettings().setJavaScriptEnabled(true);
		}
        break;

		case COUPON_BAG_EXTRA_EXPIRED:
		// Both expired styles share one layout; showExpiredList or showVisualPrizeList fills its
		// list.
		case VISUAL_PRIZE_EXPIRED: {
			// set view
			this.closeButton.setVisibility(View.GONE);

			// add subview
			View detailView = View.inflate(this.context, R.layout.activity_expired_dialog,
					this.contentView);

			// scale
			ViewScaler.scaleViewHierarchy(detailView, this.scale);

			// load
			this.expiredList = (ListView) detailView.findViewById(R.id.egg_expired_list);
			this.okButton = (Button) detailView.findViewById(R.id.egg_btn_ok);
			this.okButton.setOnClickListener(this.clickListener);

		}
		break;
        // Prepares the web view used by showWebPage. Page script can call JsBridge through the
        // "MobileApp" name, and caching is turned off so each load fetches the page again.
        case WEB_VIEW_WINDOWS:{

            View detailView = View.inflate(this.context, R.layout.activity_web_view,
                    this.contentView);

            webView = (WebView) detailView.findViewById(R.id.webview_wv_view);
            // Looked up on the whole dialog, not on detailView, and then hidden.
            CustomButton gotoGameBtn = (CustomButton)findViewById(R.id.goto_game_btn);
            gotoGameBtn.setVisibility(View.GONE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebViewClient(new InnerWebViewClient());
            webView.addJavascriptInterface(new JsBridge(),"MobileApp");//将JS与Java关联
            webView.setBackgroundColor(getContext().getResources().getColor(R.color.cr18_transparent_01));
            ViewScaler.scaleViewHierarchy(detailView, this.scale);

            // setMixedContentMode exists only from Lollipop on, so older versions skip it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            // The default font size is 16 and text zoom is fixed at 100 percent, so page text does
            // not follow the system font scale.
            webView.getSettings().setDefaultFontSize(16);
            webView.getSettings().setTextZoom(100);



        }
		break;
        case SCRATCH_CARD_INFO:{
        	//set background size
			double bgWidth = context.getResources().getDimension(R.dimen.scratch_card_info_width) * scale;
			double bgHeight = context.getResources().getDimension(R.dimen.scratch_card_info_height) * scale;
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) bgWidth, (int) bgHeight);
			// RelativeLayout.TRUE is -1, so this centers the frame in its parent.
			param.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			backgroundLayout.setLayoutParams(param);

			//set background
			backgroundLayout.setBackgroundResource(R.drawable.frame_stroke);
			// The same scaled tiny margin is used on all four sides.
			backgroundLayout.setPadding(
					(int)(context.getResources().getDimension(R.dimen.common_margin_tiny) * scale),
					(int)(context.getResources().getDimension(R.dimen.common_margin_tiny) * scale),
					(int)(context.getResources().getDimension(R.dimen.common_margin_tiny) * scale),
					(int)(context.getResources().getDimension(R.dimen.common_margin_tiny) * scale)
			);

			//set title background
			titleText.setBackgroundResource(R.drawable.frame_box);
			titleText.setTextColor(context.getResources().getColor(R.color.c1_white_01));
            View infoView = View.inflate(this.context, R.layout.activity_dialog_scratch_card_info,
                    this.contentView);

			// Text for this view comes later through setScratchInfo.
			scratchInfoText = infoView.findViewById(R.id.scratch_card_tv_info_content);
			ViewScaler.scaleViewHierarchy(infoView, scale);
        }
        break;
        default:
        break;

		}
	}



	/**
	 * Safe to call repeatedly; the reference is nulled so the nested dialog counts as gone
	 * afterwards.
	 */
	public void dismissCommonDialog()
	{
		if (this.commonDialog != null) {
			this.commonDialog.dismiss();
			this.commonDialog = null;
		}
	}

	/**
	 * Any earlier nested dialog is dismissed first, so at most one is held. It uses the global
	 * ScreenScale value rather than this dialog's scale.
	 */
	protected CommonDialog createCommonDialog(Context context, CommonDialog.Style style)
	{
		this.dismissCommonDialog();
		this.commonDialog = new CommonDialog(context, style, ScreenScale.getScale());
		return this.commonDialog;
	}

	/**
	 * 设置活动打开状态的icon和文字
	 * 
	 * @param isOpen
	 */
	public void setOkState(boolean isOpen)
	{
		// Open gives the first ok icon with red text; closed gives the second icon with gray text.
		// The icon is scaled again after each change.
		if (isOpen) {
			
			this.statusIcon.setImageResource(R.drawable.common_btn_ok_1);
			this.statusText.setTextColor(this.context.getResources().getColor(R.color.c24_red_03));
		} else {
			
			this.statusIcon.setImageResource(R.drawable.common_btn_ok_2);
			this.statusText.setTextColor(this.context.getResources().getColor(R.color.c20_gray_06));
		}

		ViewScaler.scaleViewHierarchy(this.statusIcon, this.scale);
	}

	/**
	 * 展示活动列表
	 * 
	 * @param fragmentManager
	 * @param bagItems
	 * @param awardItems
	 */
	public void showDetailList(FragmentManager fragmentManager, List<BagItem> bagItems,
			List<GiftDetail> awardItems)
	{
		/*
		 * construct data
		 */
		List<ActivityItem> items = new ArrayList<ActivityItem>();
		ActivityItem item;
		BagItem bagItem;
		GiftDetail awardItem;
		for (int i = 0; i < bagItems.size(); ++i) {

			bagItem = bagItems.get(i);
			item = new ActivityItem();
			item.iconUrl = bagItem.iconUrl;
			item.title = bagItem.title;
			item.award = bagItem.award;
			item.info = bagItem.info;
			item.type = bagItem.type;
			item.flag = bagItem.flag;
			items.add(item);
		}
		// Each gift looks up its rule by itemId, and the rule is read on every path, so a rule
		// must exist for each itemId.
		for (int i = 0; i < awardItems.size(); ++i) {

			awardItem = awardItems.get(i);
			ItemRule.ItemRuleEntry ruleItem = GiftItemRuleManager.getRule(awardItem.itemId);
			item = new ActivityItem();
			// The two listed ids always get the "_TB.png" icon. Otherwise a rule of type 4 gives
			// "_0.png" and any other type gives ".png"; for example, id 123 with rule type 4
			// becomes baseUrl + "123_0.png".
			if(awardItem.itemId == 1000006 || awardItem.itemId == 1000042) {
				item.iconUrl = ImageUrls.baseUrl + awardItem.itemId + "_TB.png";
			}else {
				if (ruleItem.type == 4) {
					item.iconUrl = ImageUrls.baseUrl + awardItem.itemId + "_0.png";
				} else {
					item.iconUrl = ImageUrls.baseUrl + awardItem.itemId + ".png";
				}
			}
			// The format is used only when both the value and the format are non-empty; for
			// example, format "x%s" with value "5" gives "x5". In any other case the rule's item
			// name is used.
			if(awardItem.titleValue != null && awardItem.titleValue.length() > 0
					&& ruleItem.titleFormat != null && ruleItem.titleFormat.length() > 0)
				item.title = String.format(ruleItem.titleFormat, awardItem.titleValue);
			else
				item.title = ruleItem.itemName;
			// The award follows the same rule, using infoFormat with infoValue, and falls back to
			// the rule's info text.
			if(awardItem.infoValue != null && awardItem.infoValue.length() > 0
					&& ruleItem.infoFormat != null && ruleItem.infoFormat.length() > 0)
				item.award = String.format(ruleItem.infoFormat, awardItem.infoValue);
			else
				item.award = ruleItem.info;
			item.info = awardItem.info;
			// Forces DetailAdapter to show this row's info as plain text with no link.
			item.type = -1;
			items.add(item);
		}

		/*
		 * set adapter it adapter
		 */
		this.detailAdapter = new DetailAdapter(this.context, fragmentManager, items);
		this.detailList.setAdapter(this.detailAdapter);
	}

	/**
	 * 展示优惠券&额度过期列表
	 * 
	 * @param expiredItems
	 */
	public void showExpiredList(List<ExpiredItemResponse.ExpiredItem> expiredItems)
	{

		// 为view添加数据
		List<ExpiredItem> items = new ArrayList<ActivityDialog.ExpiredItem>();
		ExpiredItemResponse.ExpiredItem expiredItem;
		ExpiredItem item;

		for (int i = 0; i < expiredItems.size(); i++) {

			expiredItem = expiredItems.get(i);
			item = new ExpiredItem();
			item.name = expiredItem.name;
			item.count = expiredItem.count;
			item.iconUrl = expiredItem.iconUrl;
			item.date = expiredItem.date;
			items.add(item);
		}

		// 创建适配器adapter
		this.expiredAdapter = new ExpiredListAdapter(this.context, items);
		this.expiredList.setAdapter(this.expiredAdapter);
	}

	/**
	 * Like showDetailList but with bag items only, shown through NewDetailAdapter in the same list
	 * view.
	 */
	public void showNewDetailList(FragmentManager fragmentManager, List<BagItem> bagItems)
	{
		List<ActivityItem> items = new ArrayList<ActivityItem>();
		ActivityItem item;
		BagItem bagItem;
		for (int i = 0; i < bagItems.size(); ++i) {
			bagItem = bagItems.get(i);
			item = new ActivityItem();
			item.iconUrl = bagItem.iconUrl;
			item.title = bagItem.title;
			item.award = bagItem.award;
			item.info = bagItem.info;
			item.type = bagItem.type;
			item.flag = bagItem.flag;
			items.add(item);
		}


		this.newDetailAdapter = new NewDetailAdapter(this.context, fragmentManager, items);
		this.detailList.setAdapter(this.newDetailAdapter);
	}

    /**
     * Maps imageUrl, expirationDate, count, name and title into rows; the list view must come from
     * one of the two expired styles.
     */
    public void showVisualPrizeList(List<VirtualTreasureFragment.VisualPrizeItem> list)
	{
		List<VisualPrizeItem> items = new ArrayList<ActivityDialog.VisualPrizeItem>();
		for (int i = 0; i < list.size(); ++i) {
			VirtualTreasureFragment.VisualPrizeItem prize = list.get(i);
			VisualPrizeItem item = new VisualPrizeItem();
			item.iconUrl = prize.imageUrl;
			item.date = prize.expirationDate;
			item.count = prize.count;
			item.name = prize.name;
			item.detail = prize.title;
			items.add(item);
		}

		// shown in the expired list of the VISUAL_PRIZE_EXPIRED layout
		this.visualPrizeAdapter = new VisualPrizeAdapter(context, items);
		this.expiredList.setAdapter(this.visualPrizeAdapter);
	}

	/**
	 * Back without a listener dismisses and returns false, leaving the event unconsumed. With a
	 * listener, the listener decides and the event is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(null == listener){
				dismiss();
				return false;
			}
			listener.onCloseClicked();
			return true;
		}
		return false;
	}

	/**
	 * Only WEB_VIEW_WINDOWS creates webView; in other styles this call just sets the title.
	 */
	public void showWebPage(String title, String url)
	{
		titleText.setText(title);
		if (webView != null) {
			webView.loadUrl(url);
		}
	}
	/**
	 * Shared by both web views: every link is loaded in the same view, and returning true keeps
	 * the WebView from handing the URL elsewhere.
	 */
	private class InnerWebViewClient extends WebViewClient
	{
		@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	  // Defers to the default WebViewClient handling of the certificate error.
    	  super.onReceivedSslError(view, handler, error);
    	}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
	}

    public static enum DialogType
    {
        MESSAGE
    }

	/**
	 * Does nothing while a nested dialog is held, so messages are dropped rather than queued. The
	 * content is shown as the HTML title of a single-button dialog.
	 */
	public void showMessage(String content, String title, DialogType dialog)
	{
		if (isCommonDialogShowing()) {
			return;
		}
		dialogType = dialog;

		dismissCommonDialog();
		switch (dialogType) {
            case MESSAGE:

                this.commonDialog = createCommonDialog(this.context, CommonDialog.Style.SINGLE);
                this.commonDialog.setTitleHtml(content);
                this.commonDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                this.commonDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm,
                        R.drawable.common_btn_yell);

                this.commonDialog.setListener(this.commonDialogListener);
                this.commonDialog.show();
                break;
			default:break;

		}
	}

	/**
	 * Inflates without a parent and passes the result to the View overload, so both overloads
	 * scale the layout.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		setContentView(View.inflate(this.context, layoutResID, null));
	}

	@Override
	public void setContentView(View view)
	{
		ViewScaler.scaleViewHierarchy(view, this.scale);
		super.setContentView(view);
	}

	/**
	 * Reports whether a nested dialog reference is held, which lasts until dismissCommonDialog
	 * runs, not whether its window is on screen.
	 */
	public boolean isCommonDialogShowing()
	{
		if (commonDialog != null) {
			return true;
		}

		return false;
	}



    /**
     * Needs the SCRATCH_CARD_INFO style, the only branch that sets scratchInfoText.
     */
    public void setScratchInfo(String text){
		scratchInfoText.setText(text);
	}

	public void setListener(ActivityListener listener){
		this.listener = listener;
	}

	/**
	 * Installing this listener means the close buttons and the back key no longer dismiss the
	 * dialog, since those paths dismiss only when no listener is set.
	 */
	public static class NoopActivityListener implements ActivityListener{

		@Override
		public void onCloseClicked() {

		}

		@Override
		public void onCheckClicked() {

		}

		@Override
		public void onTabSelected(int index) {

		}

		@Override
		public void onPicClicked() {

		}
	}

	public void setTitleText(String text){
		titleText.setText(text);
	}

	/**
	 * Needs the OPEN_URL style, the only branch that creates infoWebView.
	 */
	public void loadInfoUrl(String url){
		infoWebView.loadUrl(url);
	}

	/**
	 * Writes into the dialog's own title view instead of the window title.
	 */
	@Override
	public void setTitle(int stringResourceId){
		titleText.setText(stringResourceId);
	}
}
