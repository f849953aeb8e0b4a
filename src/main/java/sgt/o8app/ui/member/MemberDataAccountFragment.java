/*
 * Builds the account tab of the member pages. It fills in the account name, active points, level,
 * an experience bar, a password-change row and a phone-binding row from values read through
 * ModelHelper. One shared click listener routes taps by view id: change password, the
 * account-deletion web dialog, level rules text fetched with a CopyWritingRequest, the bind-phone
 * dialog, and the active-point explanation page. The root view is cached, so the views are found
 * and wired only once. showBindDialog stores the dialog type, and dialogCallback reads it back
 * when the right button is pressed; createDialog and dismissDialog keep at most one CommonDialog
 * open.
 */
package sgt.o8app.ui.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.airbnb.lottie.LottieAnimationView;
import com.sgt.apk.R;

import response.CopyWritingResponse;

import org.json.JSONException;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppraisalColorUtil;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.ConfigSource;
import sgt.o8app.main.SettingInfoManager;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.RuleDialog;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.common.WebViewDialogV2;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.settings.ChangePasswordActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CopyWritingRequest;
import listener.ClickListenerAdapter;

public class MemberDataAccountFragment extends BaseFragment {
    private View rootView = null;
    private TextView accountText = null;
    private TextView activePointText = null;
    private TextView levelText = null;
    private TextView expText = null;
    private ImageView percentImage = null;
    private ImageView percentBgImage = null;
    private RelativeLayout passwordButton = null;
    private RelativeLayout passwordLayout = null;
    private RelativeLayout bindFrame = null;
    private TextView bindTitleText = null;
    private ImageView bindHintImage = null;
    private RelativeLayout bindRow = null;
    private TextView bindText = null;
    private ImageView infoButton = null;
    /**
     * Set before the rules request is sent and read by copyWritingCallback when the reply arrives,
     * which becomes the dialog title.
     */
    private String infoTitle = "";
    private LottieAnimationView bindButton = null;
    private ImageView deleteButton = null;
    public enum DialogType {
        MESSAGE, NORMAL, FREE_PLAY
    }
    /**
     * Written by showBindDialog and read by dialogCallback.onRightClick; only FREE_PLAY has any
     * action there.
     */
    private DialogType dialogType = DialogType.MESSAGE;
    /**
     * Holds the dialog made by createDialog, so dismissDialog can close it; null when no dialog is
     * open.
     */
    private CommonDialog dialog = null;

    private View.OnClickListener clickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View v) {
            // Taps that ClickGuard reports as too fast are dropped before any branch runs.
            if (ClickGuard.isFastClick())
                return;

            switch (v.getId()) {
                case R.id.member_data_account_btn_psd:
                    Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                    startActivity(intent);
                    break;
                case R.id.iv_member_delete:
                    // review_state is 1 only when RemoteConfig.getReviewState() returns 297, and 0
                    // otherwise.
                    String url = WebsiteFacade.getInstance().getUrl(0) + "/MVC/Newwebsite/Member/MobileApp/Deleteaccount"
                            + ClickGuard.buildUrlParams(1) + "&review_state=" + (RemoteConfig.getReviewState() == 297 ? 1 : 0);

                    // The page loads from the first site URL, with the parameters from
                    // ClickGuard.buildUrlParams(1) and the review_state flag appended.
                    new WebViewDialogV2(getContext(), url).show();
                    break;
                case R.id.member_data_account_iv_info:
                    infoTitle = getString(R.string.dialog_card_title_04);
                    // Asks for the "Level" text; the reply goes to copyWritingCallback, which
                    // shows it under infoTitle.
                    CopyWritingRequest copyWritingRequest = new CopyWritingRequest(copyWritingCallback);
                    copyWritingRequest.setParameter("Level");
                    copyWritingRequest.send();
                    break;
                case R.id.member_data_account_bind_btn:
                    // SettingInfoManager.getAutoSave() is formatted into both the title and the
                    // message, and FREE_PLAY gives the dialog the buttons that lead to
                    // RegisterActivity.
                    showBindDialog(getString(R.string.teaching_mobile_auth_hint02, SettingInfoManager.getAutoSave()),
                            getString(R.string.teaching_mobile_auth_hint03, SettingInfoManager.getAutoSave()),
                        DialogType.FREE_PLAY);
                    break;
                case R.id.member_data_account_tv_active_point:
                    // Uses the configured explanation URL, or the given static page as the default
                    // for the key.
                    String sUrl = ConfigSource.getString("static_url_qa_exponent", "https://static.gameportal.example/mobile/Views/Explanation/GP/Exponent.html");
                    Intent scoreIntent = new Intent(getActivity(), WebViewActivity.class);
                    scoreIntent.putExtra("title", getString(R.string.chat_appraisal_qa_title));
                    scoreIntent.putExtra("url", sUrl);
                    startActivity(scoreIntent);
                    break;
            }
        }
    };

    private CopyWritingRequest.Callback copyWritingCallback = new CopyWritingRequest.Callback() {
        @Override
        public void onSuccess(CopyWritingResponse.Result response) {
            // Only a reply with code 1 opens the rules dialog; any other code is ignored and
            // nothing is shown.
            if (response.code == 1) {
                new RuleDialog(getContext(), infoTitle, response.content).show();
            }
        }

        @Override
        public void onError(String errorMessage) {
            // A failed request is only logged, so the info tap gives no visible feedback.
            Logger.error("receive get copy writing response error:\n" + errorMessage);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews runs only the first time, and only when the service is available; a reused
        // root view keeps its earlier bindings.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable())
                initViews();
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    @Override
    protected int getLayoutId() { return R.layout.member_data_account; }

    private void initViews() {
        accountText = rootView.findViewById(R.id.member_data_account_tv_account);
        accountText.setText(ModelHelper.getString(GlobalModel.UserKeys.accountName));
        accountText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setAccountSelectable(true);
                // A long press turns on selection and copies the trimmed account text under the
                // label "帳號"; onPause turns selection back off.
                ClickGuard.copyText(getContext(), "帳號", accountText.getText().toString().trim());
                return true;
            }
        });

        activePointText = rootView.findViewById(R.id.member_data_account_tv_active_point);
        // The point value is formatted with its appraisal symbol and coloured by the same value;
        // the underline marks it as the link to the explanation page.
        activePointText.setText(AppConstants.formatAppraisalSymbol(getActivity(), ModelHelper.getInt(GlobalModel.UserKeys.activePoint), false));
        activePointText.getPaint().setUnderlineText(true);
        activePointText.setTextColor(AppraisalColorUtil.getAppraisalColor(getActivity(), ModelHelper.getInt(GlobalModel.UserKeys.activePoint)));
        activePointText.setOnClickListener(clickListener);

        levelText = rootView.findViewById(R.id.member_data_account_tv_level);
        levelText.setText(getString(R.string.member_profile_level, ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)));

        expText = rootView.findViewById(R.id.member_data_account_tv_exp);
        percentImage = rootView.findViewById(R.id.member_data_account_iv_percent);
        percentBgImage = rootView.findViewById(R.id.member_data_account_iv_percent_bg);

        infoButton = rootView.findViewById(R.id.member_data_account_iv_info);
        infoButton.setOnClickListener(clickListener);

        deleteButton = rootView.findViewById(R.id.iv_member_delete);
        deleteButton.setOnClickListener(clickListener);
        try {
            // buildExpJson is called once for each key; if any key is missing, the JSONException
            // skips the rest, so the experience text and bar stay at their layout defaults.
            final int curExp = ((MemberPortfolioActivity) getActivity()).buildExpJson().getInt("current_exp");
            final int nextExp = ((MemberPortfolioActivity) getActivity()).buildExpJson().getInt("next_exp");
            final double percent = ((MemberPortfolioActivity) getActivity()).buildExpJson().getDouble("percent");
            expText.setText(Html.fromHtml(getString(R.string.member_profile_exp, curExp, nextExp)));
            // The background width is only known after layout, so the bar width is set in a posted
            // runnable. For example, a 300 px background with percent 42.5 gives 3.0 px per
            // percent and 127.5, cut to 127 px; percent is expected to lie between 0 and 100.
            percentBgImage.post(new Runnable() {
                @Override
                public void run() {
                    double width = percentBgImage.getWidth() / 100f;
                    ViewGroup.LayoutParams params = percentImage.getLayoutParams();
                    params.width = Math.round((int) (width * (percent)));
                    percentImage.setLayoutParams(params);
                }
            });
        } catch (JSONException e) { e.printStackTrace(); }

        passwordLayout = rootView.findViewById(R.id.member_data_account_rl_psd);
        bindFrame = rootView.findViewById(R.id.member_data_account_rl_bind_frame);
        passwordButton = rootView.findViewById(R.id.member_data_account_btn_psd);
        passwordButton.setOnClickListener(clickListener);

        bindTitleText = rootView.findViewById(R.id.member_data_account_tv_bind_title);
        bindRow = rootView.findViewById(R.id.member_data_account_rl_bind);
        bindRow.setOnClickListener(clickListener);
        bindHintImage = rootView.findViewById(R.id.member_data_account_tv_bind_hint);
        bindButton = rootView.findViewById(R.id.member_data_account_bind_btn);
        bindButton.setOnClickListener(clickListener);
        bindText = rootView.findViewById(R.id.member_data_account_tv_bind);

        // The password row is shown for source 1 accounts whose name does not contain "@guest",
        // and for any source 6 account. For example, source 1 with "abc@guest" hides it.
        if ((ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID) == 1 && !ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT).contains("@guest"))
            || ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID) == 6) {
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }

        // initial status
        if(ModelHelper.getString(GlobalModel.UserKeys.mobile).equals("")) {
            bindHintImage.setVisibility(View.VISIBLE);

            bindRow.setVisibility(View.GONE);
            bindRow.setEnabled(true);
            bindButton.setVisibility(View.VISIBLE);
        } else {
            bindButton.setVisibility(View.GONE);
            bindHintImage.setVisibility(View.GONE);
            bindRow.setVisibility(View.VISIBLE);
            bindTitleText.setText(R.string.portfolio_account_phone_title);
            bindRow.setEnabled(false);
            bindText.setText(ModelHelper.getString(GlobalModel.UserKeys.mobile));
            bindText.setTextColor (getResources().getColor(R.color.c50_blue_09));
            bindRow.setBackgroundColor (getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * The type is stored in the field first, so the button callback sees the type of the dialog
     * that is actually on screen. Types other than FREE_PLAY keep the dialog's default buttons and
     * log nothing.
     */
    private void showBindDialog(String title, String msg, final DialogType dialogType) {
        this.dialogType = dialogType;
        // createDialog also stores this dialog in the field, so dismissDialog can close it from
        // the callbacks.
        CommonDialog dialog = createDialog(getContext(), CommonDialog.Style.NORMAL);
        dialog.setTitleHtml(title);
        dialog.setMessage(msg);
        switch (dialogType) {
            case FREE_PLAY:
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_know, R.drawable.common_btn_purple);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_goset, R.drawable.common_btn_yell);
                FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "Member_MemberInfo_Click_BindPhone");
                break;
        }
        dialog.setListener(dialogCallback);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page returns the account text to its ellipsized, non-selectable state after
        // a long-press copy.
        setAccountSelectable(false);
    }

    /**
     * Turning selection on removes the ellipsis so the whole account can be selected; turning it
     * off restores the end ellipsis and keeps long-click enabled for the next copy.
     */
    private void setAccountSelectable(boolean selectable) {
        if (selectable) {
            accountText.setEllipsize(null);
            accountText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        } else {
            accountText.setEllipsize(TextUtils.TruncateAt.END);
            accountText.setMovementMethod(null);
            accountText.setLongClickable(true);
        }
    }

    private CommonDialog.ButtonListener dialogCallback = new CommonDialog.ButtonListener() {
        @Override
        public void onLeftClick() {
            // Left and single-button clicks only close the dialog.
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            switch (dialogType) {
                case FREE_PLAY:
                    // Opens RegisterActivity in bind mode rather than register mode, passing the
                    // current account, its source id and a flag saying the account already exists.
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.putExtra("is_register", false);
                    intent.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intent.putExtra("account_existed", true);
                    intent.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    startActivity(intent);

                    // Inside this anonymous callback, this.getClass() is the callback's own class,
                    // not the fragment's, so this event is logged under a different name from the
                    // one in showBindDialog.
                    FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "BindMobile_Event_LoadingSuccess");
                    break;
            }
        }

        @Override
        public void onSingleClick() { dismissDialog(); }
    };

    /**
     * Safe to call repeatedly; after the first call the field is null and later calls do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Closes any open dialog first, so opening a new one never leaves an old one showing; the new
     * dialog is sized with ScreenScale's factor.
     */
    protected CommonDialog createDialog(Context context, CommonDialog.Style style) {
        dismissDialog();
        dialog = new CommonDialog(context, style, ScreenScale.getScale());
        return dialog;
    }
}
