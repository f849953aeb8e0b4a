/*
 * Shows the member's VIP card screen: current card and expiry, charge and spin progress toward
 * three phase levels with marquee notices, a twelve-month level record, and three tabs for the
 * rule, requirement and record panels. onLazyLoad shows a progress dialog and sends
 * MemberCardDataRequest. A code-1 reply is stored in memberData and drawn by update(), which also
 * reports level progress to the host through OnVipInfoListener and dismisses the progress dialog.
 * Clicks either send a CopyWritingRequest with a topic key, saving the dialog title in a field
 * that copyWritingCallback later reads to show a RuleDialog, or open WebViewActivity, or swap tab
 * panels. The host must implement OnVipInfoListener and is cast to MemberPortfolioActivity, and
 * update() relies on the view fields that initViews() fills.
 */
package sgt.o8app.ui.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;

import com.gongwen.marqueen.MarqueeFactory;
import com.gongwen.marqueen.SimpleMarqueeView;
import com.sgt.apk.R;

import listener.ClickListenerAdapter;
import marquee.TextMarqueeFactory;
import response.CopyWritingResponse;
import protocol.MemberCardParser;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.RuleDialog;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CopyWritingRequest;
import sgt.utils.website.request.MemberCardDataRequest;

public class MemberVipFragment extends BaseFragment {
	private ImageView currentLevelImage;
	private ImageView upgradeInfoButton;
	private TextView chargeText;
	private TextView chargeValueText;
	private ImageView chargePercentImage;
	private ImageView fullSpinIcon;
	private SimpleMarqueeView fullChargeMarquee;
	private TextView spinText;
	private TextView spinValueText;
	private ImageView spinPercentImage;
	private ImageView fullChargeIcon;
	private SimpleMarqueeView fullBetMarquee;
	private TextView yearText;
	/**
	 * Twelve view ids in January-to-December order; initViews() uses them to fill historyIcons by
	 * index, so historyIcons[i] lines up with record.monthLevels[i] in update().
	 */
	private int[] historyMonthIds;
	/**
	 * Pixel width of the charge bar background; set in initViews() and set again on every
	 * setProgressWidth() call.
	 */
	private float chargeBarWidth;
	private ImageView ruleButton;
	private ImageView requirementButton;
	private ImageView recordButton;
	private RelativeLayout cardRuleContainer;
	private RelativeLayout cardRecordContainer;
	private OnVipInfoListener vipInfoListener;
	private View rootView = null;
	/**
	 * Small level icons indexed by card level 0 to 6; slot 0 holds 0, so level 0 clears the
	 * background instead of showing an icon.
	 */
	private int[] vipLevelIcons = null;
	/**
	 * Seven display names indexed by card level 0 to 6, filled in initViews() from string
	 * resources.
	 */
	private String[] vipLevelNames = null;
	// center image data
	private int[] memberVipIcons = null;
	// expire date text
	private TextView expireText = null;
	/**
	 * One icon per phase (1, 2, 3) of the charge track, filled from phase1Level to phase3Level.
	 */
	private ImageView[] chargeCardIcons = new ImageView[3];
	private TextView[] chargePhaseTexts = new TextView[3];
	/**
	 * Only phases 2 and 3 have a count text, so these two slots take count2 and count3.
	 */
	private TextView[] chargeCountTexts = new TextView[2];
	private ImageView[] spinCardIcons = new ImageView[3];
	private TextView[] spinPhaseTexts = new TextView[3];
	private TextView[] spinCountTexts = new TextView[2];
	// record data
	private ImageView[] historyIcons = new ImageView[12];
	/**
	 * Last reply with code 1; replies with any other code leave it unchanged.
	 */
	private MemberCardParser.MemberCardData memberData = null;
	/**
	 * Written on each copy-writing click and read when the reply arrives, so the dialog takes the
	 * title of the latest click even if an earlier request answers later.
	 */
	private String dialogTitle = "";
	// --------------------------------
	// on click listener
	// --------------------------------
	private View.OnClickListener clickListener = new ClickListenerAdapter() {
		@Override
		public void onViewClick(View v) {
			// Repeat taps that isFastClick() flags are dropped, so a double tap does not send two
			// requests or open two pages.
			if (ClickGuard.isFastClick())
				return;
			// Copy-writing cases differ only in title and topic key ("Level", "Bet", "Fortune" and
			// so on); the reply is shown by copyWritingCallback.
			switch (v.getId()) {
			case R.id.member_card_description_iv_account_level:
				dialogTitle = getString(R.string.dialog_card_title_03);
				new CopyWritingRequest(copyWritingCallback)
						.setParameter("Level").send();
				break;
			// The spin button and the upgrade-info button both ask for the "Bet" text under the
			// same title.
			case R.id.member_card_description_iv_spin:
			case R.id.member_vip_iv_upgradeInfo:
				dialogTitle = getString(R.string.dialog_card_title_02);
				new CopyWritingRequest(copyWritingCallback)
						.setParameter("Bet").send();
				break;
			case R.id.member_card_rule_fortune_money:
				dialogTitle = getString(R.string.dialog_card_title_05);
				new CopyWritingRequest(copyWritingCallback)
						.setParameter("Fortune").send();
				break;
			case R.id.member_card_rule_iv_first_vip_level:
				dialogTitle = getString(R.string.dialog_card_title_01);
				new CopyWritingRequest(copyWritingCallback)
						.setParameter("FirstVIPLevelLuckyBag").send();
				break;
			case R.id.member_card_rule_iv_irregular_login_gift:
				dialogTitle = getString(R.string.dialog_card_title_06);
				new CopyWritingRequest(copyWritingCallback)
						.setParameter("NoncyclicLoginGift").send();
				break;
			case R.id.member_card_rule_iv_mario:
				// The level comes from GlobalModel, not from memberData, so this works before the
				// card data has loaded.
				final int vipLevel = ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL);
				// event page flag per card level; other levels use 1
				int mario = (vipLevel == 6) ? (32) : ((vipLevel == 5) ? (16) : ((vipLevel == 4) ? (2) : (1)));
				Intent intent = new Intent(getContext(), WebViewActivity.class);
				intent.putExtra("title", getString(R.string.vip_rule_mario));
				// The computed flag is appended as the flag query parameter of the page address.
				intent.putExtra("url", "https://static.portal.example/Event/AT/2020/E03_20092401/?flag="
						+ mario);
				startActivity(intent);
				break;
			case R.id.member_card_rule_iv_seat:
				Intent intentSeat = new Intent(getContext(), WebViewActivity.class);
				intentSeat.putExtra("title", getString(R.string.vip_seat_info));
				intentSeat.putExtra("url", "https://static.portal.example/mobile/Explanation/NoviceInterface.html?plat=app");
				startActivity(intentSeat);
				break;
			// Tab switching: the chosen button gets its _01 drawable and the other two get _02;
			// the record tab only toggles visibility and rebuilds nothing.
			case R.id.member_vip_btn_record:
				ruleButton.setBackgroundResource(R.drawable.vip_rule_02);
				requirementButton.setBackgroundResource(R.drawable.vip_requirement_02);
				recordButton.setBackgroundResource(R.drawable.vip_record_01);
				cardRuleContainer.setVisibility(View.GONE);
				cardRecordContainer.setVisibility(View.VISIBLE);
				break;
			// Both the requirement and rule tabs share cardRuleContainer; showCardPanel() replaces
			// its content with the matching layout.
			case R.id.member_vip_btn_requirement:
				ruleButton.setBackgroundResource(R.drawable.vip_rule_02);
				requirementButton.setBackgroundResource(R.drawable.vip_requirement_01);
				recordButton.setBackgroundResource(R.drawable.vip_record_02);
				cardRuleContainer.setVisibility(View.VISIBLE);
				showCardPanel(1);
				cardRecordContainer.setVisibility(View.GONE);
				break;
			case R.id.member_vip_btn_rule:
				ruleButton.setBackgroundResource(R.drawable.vip_rule_01);
				requirementButton.setBackgroundResource(R.drawable.vip_requirement_02);
				recordButton.setBackgroundResource(R.drawable.vip_record_02);
				cardRuleContainer.setVisibility(View.VISIBLE);
				showCardPanel(0);
				cardRecordContainer.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	// --------------------------------
	// network message handle and callback
	// --------------------------------
	private MemberCardDataRequest.MemberCardDataListener memberDataCallback = new MemberCardDataRequest.MemberCardDataListener() {
		@Override
		public void onError(String message) {
			// Messages from java.net exceptions are replaced with the localized "network
			// unavailable" text before they are shown.
			if (message.startsWith("java.net.") && getActivity() != null) {
				message = requireActivity().getString(R.string.network_unavailiable);
			}
			// Progress is dismissed before the confirm dialog opens; 999 is passed through to
			// showConfirmDialog unchanged.
			if (getActivity() != null) {
				((MemberPortfolioActivity) getActivity()).dismissProgress();
			}
			if (getActivity() != null) {
				((MemberPortfolioActivity) getActivity()).showConfirmDialog(message, 999);
			}
		}

		@Override
		public void onSuccess(MemberCardParser.MemberCardData result) {
			// Only code 1 counts as success; for any other code the server's message is shown and
			// the old memberData stays.
			if (result.code == 1) {
				memberData = result;
				update();
			} else {
				if (getActivity() != null) {
					((MemberPortfolioActivity) getActivity()).dismissProgress();
				}
				if (getActivity() != null) {
					((MemberPortfolioActivity) getActivity()).showConfirmDialog(result.message, 999);
				}
			}
		}
	};
	private CopyWritingRequest.Callback copyWritingCallback = new CopyWritingRequest.Callback() {
		@Override
		public void onSuccess(CopyWritingResponse.Result result) {
			// The rule text is shown only for code 1 while the fragment has a context; other codes
			// are dropped without notice.
			if (result.code == 1 && getContext() != null) {
				new RuleDialog(getContext(), dialogTitle, result.content).show();
			}
		}

		@Override
		public void onError(String message) {
			// Copy-writing failures are only logged; the user sees no dialog.
			Logger.error("receive get copy writing response error:\n" + message);
		}
	};

	// --------------------------------
	// custom methods
	// --------------------------------
	private void setProgressWidth(ImageView view, double percent) {
		// The bar width is read again here, so the value is taken at update time rather than
		// before layout; unitWidth is one percent of it.
		double unitWidth = (chargeBarWidth = ((ImageView) rootView
				.findViewById(R.id.member_vip_iv_charge_percent_bg)).getWidth()) / 100.0F;
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Example: a 300 px background and percent 42.5 give unitWidth 3.0 and 127.5, which the
		// int cast truncates to 127; a zero-width background gives 0.
		layoutParams.width = Math.round((int) (unitWidth * percent));
		view.setLayoutParams(layoutParams);
	}

	private void initViews() {
		// Full-size card images by level 0 to 6; index 0 is 0, so level 0 leaves currentLevelImage
		// without a background.
		memberVipIcons = new int[] { 0, R.drawable.member_vip_1, R.drawable.member_vip_2, R.drawable.member_vip_3,
				R.drawable.member_vip_4, R.drawable.member_vip_5, R.drawable.member_vip_6 };
		vipLevelIcons = new int[] { 0, R.drawable.vip_1, R.drawable.vip_2, R.drawable.vip_3, R.drawable.vip_4,
				R.drawable.vip_5, R.drawable.vip_6 };
		vipLevelNames = new String[] { getString(R.string.vip_general), getString(R.string.vip_common),
				getString(R.string.vip_silver), getString(R.string.vip_gold), getString(R.string.vip_platinum),
				getString(R.string.vip_diamond), getString(R.string.vip_black) };
		// Order matters: index 0 is January and index 11 is December, matching the record loop in
		// update().
		historyMonthIds = new int[] { R.id.member_vip_iv_history_jan, R.id.member_vip_iv_history_feb,
				R.id.member_vip_iv_history_mar, R.id.member_vip_iv_history_apr, R.id.member_vip_iv_history_may,
				R.id.member_vip_iv_history_jun, R.id.member_vip_iv_history_jul, R.id.member_vip_iv_history_aug,
				R.id.member_vip_iv_history_sep, R.id.member_vip_iv_history_oct, R.id.member_vip_iv_history_nov,
				R.id.member_vip_iv_history_dec };
		currentLevelImage = (ImageView) rootView.findViewById(R.id.member_vip_iv_current_level);
		expireText = (TextView) rootView.findViewById(R.id.member_vip_tv_expire);
		upgradeInfoButton = (ImageView) rootView.findViewById(R.id.member_vip_iv_upgradeInfo);
		chargeText = (TextView) rootView.findViewById(R.id.member_vip_tv_charge);
		chargeCardIcons[0] = (ImageView) rootView.findViewById(R.id.member_vip_iv_card_charge_1);
		chargeCardIcons[1] = (ImageView) rootView.findViewById(R.id.member_vip_iv_card_charge_2);
		chargeCardIcons[2] = (ImageView) rootView.findViewById(R.id.member_vip_iv_card_charge_3);
		chargePhaseTexts[0] = (TextView) rootView.findViewById(R.id.member_vip_tv_charge_phase_1);
		chargePhaseTexts[1] = (TextView) rootView.findViewById(R.id.member_vip_tv_charge_phase_2);
		chargePhaseTexts[2] = (TextView) rootView.findViewById(R.id.member_vip_tv_charge_phase_3);
		chargePercentImage = (ImageView) rootView.findViewById(R.id.member_vip_iv_charge_percent);
		fullChargeIcon = (ImageView) rootView.findViewById(R.id.member_vip_iv_full_charge);
		chargeCountTexts[0] = (TextView) rootView.findViewById(R.id.member_vip_tv_charge_count_2);
		chargeCountTexts[1] = (TextView) rootView.findViewById(R.id.member_vip_tv_charge_count_3);
		chargeValueText = (TextView) rootView.findViewById(R.id.member_vip_iv_charge_value);
		fullChargeMarquee = (SimpleMarqueeView) rootView.findViewById(R.id.member_vip_tv_full_charge);
		spinText = (TextView) rootView.findViewById(R.id.member_vip_tv_spin);
		spinCardIcons[0] = (ImageView) rootView.findViewById(R.id.member_vip_iv_card_spin_1);
		spinCardIcons[1] = (ImageView) rootView.findViewById(R.id.member_vip_iv_card_spin_2);
		spinCardIcons[2] = (ImageView) rootView.findViewById(R.id.member_vip_iv_card_spin_3);
		spinPhaseTexts[0] = (TextView) rootView.findViewById(R.id.member_vip_tv_spin_phase_1);
		spinPhaseTexts[1] = (TextView) rootView.findViewById(R.id.member_vip_tv_spin_phase_2);
		spinPhaseTexts[2] = (TextView) rootView.findViewById(R.id.member_vip_tv_spin_phase_3);
		spinPercentImage = (ImageView) rootView.findViewById(R.id.member_vip_iv_spin_percent);
		fullSpinIcon = (ImageView) rootView.findViewById(R.id.member_vip_iv_full_spin);
		spinCountTexts[0] = (TextView) rootView.findViewById(R.id.member_vip_tv_spin_count_2);
		spinCountTexts[1] = (TextView) rootView.findViewById(R.id.member_vip_tv_spin_count_3);
		spinValueText = (TextView) rootView.findViewById(R.id.member_vip_iv_spin_value);
		fullBetMarquee = (SimpleMarqueeView) rootView.findViewById(R.id.member_vip_tv_full_bet);
		yearText = (TextView) rootView.findViewById(R.id.member_vip_tv_year);
		ruleButton = (ImageView) rootView.findViewById(R.id.member_vip_btn_rule);
		requirementButton = (ImageView) rootView.findViewById(R.id.member_vip_btn_requirement);
		recordButton = (ImageView) rootView.findViewById(R.id.member_vip_btn_record);
		cardRuleContainer = (RelativeLayout) rootView.findViewById(R.id.member_vip_rl_card_rule_and_requirement);
		cardRecordContainer = (RelativeLayout) rootView.findViewById(R.id.member_vip_rl_card_record);
		// Resolves the twelve month icons through historyMonthIds so the loop index matches the
		// month.
		for (int i = 0; i < 12; i++) {
			historyIcons[i] = (ImageView) rootView.findViewById(historyMonthIds[i]);
		}
		// getWidth() returns 0 until the view has been laid out, so setProgressWidth() reads the
		// width again.
		chargeBarWidth = ((ImageView) rootView.findViewById(R.id.member_vip_iv_charge_percent_bg)).getWidth();
		upgradeInfoButton.setOnClickListener(clickListener);
		ruleButton.setOnClickListener(clickListener);
		requirementButton.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		// The screen opens on the rule panel, matching the tab buttons' starting drawables.
		showCardPanel(0);
	}

	/**
	 * Rebuilds cardRuleContainer for panel 0 (rule) or any other value (requirement); each call
	 * inflates a new layout and drops the old children, so highlights and listeners are set up
	 * again on every tab switch.
	 */
	private void showCardPanel(int panel) {
		int vipLevel = ModelHelper.getInt(GlobalModel.MemberFields.VIP_LEVEL);
		if (panel == 0) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.member_card_rule, null, false);
			cardRuleContainer.removeAllViews();
			cardRuleContainer.addView(view);
			View seatButton = (ImageView) view.findViewById(R.id.member_card_rule_iv_seat);
			View firstVipLevelButton = (ImageView) view.findViewById(R.id.member_card_rule_iv_first_vip_level);
			View marioButton = (ImageView) view.findViewById(R.id.member_card_rule_iv_mario);
			View fortuneMoneyButton = (ImageView) view.findViewById(R.id.member_card_rule_fortune_money);
			View loginGiftButton = (ImageView) view.findViewById(R.id.member_card_rule_iv_irregular_login_gift);
			ImageView cardNormal = (ImageView) view.findViewById(R.id.member_card_rule_iv_card_normal);
			ImageView cardSilver = (ImageView) view.findViewById(R.id.member_card_rule_iv_card_silver);
			ImageView cardGolden = (ImageView) view.findViewById(R.id.member_card_rule_iv_card_golden);
			ImageView cardPlatinum = (ImageView) view.findViewById(R.id.member_card_rule_iv_card_platinum);
			ImageView cardDiamond = (ImageView) view.findViewById(R.id.member_card_rule_iv_card_diamond);
			ImageView cardBlack = (ImageView) view.findViewById(R.id.member_card_rule_iv_card_black);
			ImageView highLightNormal = (ImageView) view.findViewById(R.id.member_card_rule_iv_highLight_normal);
			ImageView highLightSilver = (ImageView) view.findViewById(R.id.member_card_rule_iv_highLight_silver);
			ImageView highLightGolden = (ImageView) view.findViewById(R.id.member_card_rule_iv_highLight_golden);
			ImageView highLightPlatinum = (ImageView) view.findViewById(R.id.member_card_rule_iv_highLight_platinum);
			ImageView highLightDiamond = (ImageView) view.findViewById(R.id.member_card_rule_iv_highLight_diamond);
			ImageView highLightBlack = (ImageView) view.findViewById(R.id.member_card_rule_iv_highLight_black);
			// Level 0 highlights nothing; levels 1 to 6 select from seven-slot arrays where slots
			// 0 and 1 both point at the normal card, so level 1 marks the normal card, and a level
			// above 6 would throw.
			if (vipLevel > 0) {
				// levels 0 and 1 share the normal card
				(new ImageView[] { cardNormal, cardNormal, cardSilver, cardGolden, cardPlatinum, cardDiamond,
						cardBlack })[vipLevel].setBackgroundResource(R.drawable.vip_info_current_card);
				(new ImageView[] { highLightNormal, highLightNormal, highLightSilver, highLightGolden,
						highLightPlatinum, highLightDiamond, highLightBlack })[vipLevel]
						.setBackgroundResource(R.drawable.vip_level_hight);
			}
			// Only these five rule buttons are wired here; their clicks go to the shared
			// clickListener switch.
			seatButton.setOnClickListener(clickListener);
			firstVipLevelButton.setOnClickListener(clickListener);
			marioButton.setOnClickListener(clickListener);
			fortuneMoneyButton.setOnClickListener(clickListener);
			loginGiftButton.setOnClickListener(clickListener);
		} else {
			// The requirement layout wires just the spin and account-level buttons, which fetch
			// the "Bet" and "Level" texts.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.member_card_description, null, false);
			cardRuleContainer.removeAllViews();
			cardRuleContainer.addView(view);
			View spinButton = (ImageView) view.findViewById(R.id.member_card_description_iv_spin);
			View accountLevelButton = (ImageView) view.findViewById(R.id.member_card_description_iv_account_level);
			ImageView cardNormal = (ImageView) view.findViewById(R.id.member_card_description_iv_card_normal);
			ImageView cardSilver = (ImageView) view.findViewById(R.id.member_card_description_iv_card_silver);
			ImageView cardGolden = (ImageView) view.findViewById(R.id.member_card_description_iv_card_golden);
			ImageView cardPlatinum = (ImageView) view.findViewById(R.id.member_card_description_iv_card_platinum);
			ImageView cardDiamond = (ImageView) view.findViewById(R.id.member_card_description_iv_card_diamond);
			ImageView cardBlack = (ImageView) view.findViewById(R.id.member_card_description_iv_card_black);
			ImageView highLightNormal = (ImageView) view.findViewById(R.id.member_card_description_iv_highLight_normal);
			ImageView highLightSilver = (ImageView) view.findViewById(R.id.member_card_description_iv_highLight_silver);
			ImageView highLightGolden = (ImageView) view.findViewById(R.id.member_card_description_iv_highLight_golden);
			ImageView highLightPlatinum = (ImageView) view
					.findViewById(R.id.member_card_description_iv_highLight_platinum);
			ImageView highLightDiamond = (ImageView) view
					.findViewById(R.id.member_card_description_iv_highLight_diamond);
			ImageView highLightBlack = (ImageView) view.findViewById(R.id.member_card_description_iv_highLight_black);
			if (vipLevel > 0) {
				// levels 0 and 1 share the normal card
				(new ImageView[] { cardNormal, cardNormal, cardSilver, cardGolden, cardPlatinum, cardDiamond,
						cardBlack })[vipLevel].setBackgroundResource(R.drawable.vip_info_current_card);
				(new ImageView[] { highLightNormal, highLightNormal, highLightSilver, highLightGolden,
						highLightPlatinum, highLightDiamond, highLightBlack })[vipLevel]
						.setBackgroundResource(R.drawable.vip_level_hight);
			}
			spinButton.setOnClickListener(clickListener);
			accountLevelButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Copies memberData into the views; called from memberDataCallback after a code-1 reply. Every
	 * level field indexes the seven-slot arrays, so it must be 0 to 6.
	 */
	private void update() {
		// Card data that arrives after the fragment has left its activity is not shown.
		if (getActivity() == null) {
			return;
		}
		// The large card image uses memberVipIcons, while the phase and history icons use the
		// smaller vipLevelIcons.
		currentLevelImage.setBackgroundResource(memberVipIcons[memberData.currentCard.level]);
		expireText.setText(memberData.currentCard.expireDate);
		chargeText.setText(memberData.charge.summary);
		chargeCardIcons[0].setBackgroundResource(vipLevelIcons[memberData.charge.phase1Level]);
		chargeCardIcons[1].setBackgroundResource(vipLevelIcons[memberData.charge.phase2Level]);
		chargeCardIcons[2].setBackgroundResource(vipLevelIcons[memberData.charge.phase3Level]);
		chargePhaseTexts[0].setText(vipLevelNames[memberData.charge.phase1Level]);
		chargePhaseTexts[1].setText(vipLevelNames[memberData.charge.phase2Level]);
		chargePhaseTexts[2].setText(vipLevelNames[memberData.charge.phase3Level]);
		chargeCountTexts[0].setText(memberData.charge.count2);
		chargeCountTexts[1].setText(memberData.charge.count3);
		// Percent is applied as a share of the background width; see setProgressWidth().
		setProgressWidth(chargePercentImage, memberData.charge.percent);
		chargeValueText.setText(String.valueOf(memberData.charge.value));
		// The per-track marquee text and the top-level notice are combined; null or empty strings
		// are skipped, so the list holds zero, one or two entries.
		String chargeMarqueeText = memberData.charge.marqueeText;
		String chargeNotice = memberData.chargeMarqueeText;
		List<String> chargeMessages = new ArrayList<>();
		if (!TextUtils.isEmpty(chargeMarqueeText)) {
			chargeMessages.add(chargeMarqueeText);
		}
		if (!TextUtils.isEmpty(chargeNotice)) {
			chargeMessages.add(chargeNotice);
		}
		MarqueeFactory chargeFactory = new TextMarqueeFactory<>(getContext());
		chargeFactory.setData(chargeMessages);
		fullChargeMarquee.setMarqueeFactory(chargeFactory);
		// Flipping starts only with two messages; one message stays fixed and an empty list shows
		// nothing.
		if (chargeMessages.size() > 1) {
			fullChargeMarquee.startFlipping();
		}
		// The full icon is hidden with GONE rather than INVISIBLE, so it takes no layout space
		// when the track is not full.
		fullChargeIcon.setVisibility(memberData.charge.full ? View.VISIBLE : View.GONE);
		// -- spin ------------
		spinText.setText(memberData.spin.summary);
		// The spin track mirrors the charge track above, using the spin fields and the same level
		// arrays.
		spinCardIcons[0].setBackgroundResource(vipLevelIcons[memberData.spin.phase1Level]);
		spinCardIcons[1].setBackgroundResource(vipLevelIcons[memberData.spin.phase2Level]);
		spinCardIcons[2].setBackgroundResource(vipLevelIcons[memberData.spin.phase3Level]);
		spinPhaseTexts[0].setText(vipLevelNames[memberData.spin.phase1Level]);
		spinPhaseTexts[1].setText(vipLevelNames[memberData.spin.phase2Level]);
		spinPhaseTexts[2].setText(vipLevelNames[memberData.spin.phase3Level]);
		spinCountTexts[0].setText(memberData.spin.count2);
		spinCountTexts[1].setText(memberData.spin.count3);
		setProgressWidth(spinPercentImage, memberData.spin.percent);
		spinValueText.setText(memberData.spin.value);
		String spinMarqueeText = memberData.spin.marqueeText;
		String spinNotice = memberData.spinMarqueeText;
		List<String> spinMessages = new ArrayList<>();
		if (!TextUtils.isEmpty(spinMarqueeText)) {
			spinMessages.add(spinMarqueeText);
		}
		if (!TextUtils.isEmpty(spinNotice)) {
			spinMessages.add(spinNotice);
		}
		MarqueeFactory spinFactory = new TextMarqueeFactory<>(getContext());
		spinFactory.setData(spinMessages);
		fullBetMarquee.setMarqueeFactory(spinFactory);
		// As with charge, flipping starts only when both spin messages are present.
		if (spinMessages.size() > 1) {
			fullBetMarquee.startFlipping();
		}
		fullSpinIcon.setVisibility(memberData.spin.full ? View.VISIBLE : View.GONE);
		// -- record ------------
		yearText.setText(memberData.record.year);
		// Each of the twelve months takes its level from monthLevels[i], which must have at least
		// twelve entries.
		for (int i = 0; i < 12; i++) {
			historyIcons[i].setBackgroundResource(vipLevelIcons[memberData.record.monthLevels[i]]);
		}
		MemberCardParser.LevelProgress levelProgress = memberData.levelProgress;
		// The host receives level, nextLevel and progress after every successful update.
		vipInfoListener.onVipInfoUpdate(levelProgress.level, levelProgress.nextLevel, levelProgress.progress);
		((MemberPortfolioActivity) getActivity()).dismissProgress();
		// Logs the member id with the spin value, charge value and current card level for
		// debugging.
		Logger.debug("MemberCardData",
				"MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " /\u904a\u6232\u62bc\u5206: "
						+ memberData.spin.value + " /\u7d2f\u7a4d\u5132\u503c: " + memberData.charge.value
						+ " /\u7576\u524d\u5361\u5225: " + memberData.currentCard.level);
	}

	// --------------------------------
	// life cycle
	// --------------------------------
	@Override
	protected void onLazyLoad() {
		showMessage("account_vip_page");
		((MemberPortfolioActivity) getContext()).showProgress(getString(R.string.progress_message_loading));
		new MemberCardDataRequest(memberDataCallback).send();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement OnVipInfoListener; otherwise attaching fails with a
			// ClassCastException carrying a short message.
			vipInfoListener = (OnVipInfoListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("must implement listner");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		// rootView is built once and reused when the view is recreated, so initViews() runs only
		// the first time and only when isLazyInit() returns false.
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
			if (!isLazyInit()) {
				initViews();
			}
		}
		// A view can have only one parent, so the cached rootView is removed from its old
		// container before it is returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	protected void onInitView() {
	}

	@Override
	protected int getLayoutId() {
		// Layout resource for this screen, supplied to BaseFragment.
		return R.layout.member_card_type;
	}

	/**
	 * Implemented by the host activity; gets the current level, next level and progress after each
	 * successful load.
	 */
	public interface OnVipInfoListener {
		void onVipInfoUpdate(int level, int nextLevel, double progress);
	}
}
