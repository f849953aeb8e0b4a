/*
 * Runs a point-transfer screen. It loads the member's transfer limits and saved recipients, checks
 * whether the account is unlocked, shows balances, quota and fee, and takes a transfer through
 * several server round trips. Loading goes from onResumed to TransferInfoRequest, then
 * FreezeAccountCheckRequest, then refreshViews, and the results are kept in the TransferState
 * instance and the freeze fields. Submitting first sends TransferOutRequest as a pre-check, then
 * finds the recipient in UserInfoCache or through SearchMemberDataRequest, fetches its detail
 * through MemberDetailCallback, shows the confirm dialog, and finally sends MemberTransferRequest,
 * after which the info is loaded again. The text watcher and setInputsEnabled share the canSubmit
 * flag that gates the submit button.
 */
package app.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseFragment;
import listener.ClickListenerAdapter;
import app.response.TransferInfoResponse;
import model.TransferRosterData;
import protocol.SingleMemberModel;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import data.FreezeAccountCheckResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sgt.o8app.dialog.NewCommonDialog;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.TransferLockDetailActivity;
import sgt.o8app.ui.bank.TransferRosterActivity;
import sgt.o8app.ui.bank.TransferRosterParcelable;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.TransferConfirmDialog;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.FreezeAccountCheckRequest;
import sgt.utils.website.request.MemberTransferRequest;
import sgt.utils.website.request.SearchMemberDataRequest;
import sgt.utils.website.request.SearchSingleMemberDetailRequest;
import sgt.utils.website.request.SupportFundRequest;
import sgt.utils.website.request.TransferInfoRequest;
import sgt.utils.website.request.TransferOutRequest;

/**
 * Every callback casts getActivity() to NewMainActivity to show progress and dialogs, so these
 * casts fail unless the host activity is a NewMainActivity.
 */
public class TransferInfoFragment extends BaseFragment {

    private View rootView = null;
    // The requests hold their callbacks weakly: the callback in flight is held here.
    private MemberDetailCallback memberDetailCallback;
    private LinearLayout freeLayout = null;
    private TextView transferHintText = null;
    private TextView countText = null;
    private TextView countUnitText = null;
    private TextView quotaDailyText = null;
    private TextView quotaText = null;
    private TextView quotaUnitText = null;
    private TextView freePointText = null;
    private TextView lockPointText = null;
    private TextView lockDateText = null;
    private LinearLayout lockDetailLayout = null;
    private TextView lockDetailText = null;
    private EditText nicknameEdit = null;
    private RelativeLayout rosterButton = null;
    private EditText pointEdit = null;
    private TextView feeText = null;
    private ImageView checkImage = null;
    private CustomButton submitButton = null;

    private TransferConfirmDialog confirmDialog = null;
    private TextView appraisalHintText = null;

    /**
     * Starts true and is flipped by the check image. On confirm it is sent as payFee, where true
     * gives 1 and false gives 0.
     */
    private boolean transferChecked = true;
    /**
     * Written only by the text watcher. setInputsEnabled reads it so that re-enabling never turns
     * on submit for fields the watcher has rejected.
     */
    private boolean canSubmit = false;
    private TransferState transferState = new TransferState();
    private ArrayList<TransferRosterParcelable> roster = new ArrayList<>();

    private boolean transferDone = false;

    /**
     * Holds the member's cardType, read on every resume. A value of 0 shows the no-permission
     * dialog and skips loading.
     */
    private int permissionLevel = 0;
    /**
     * Holds the vipLevel of a recipient passed in through the activity intent. It is checked only
     * while targetNickname is non-null.
     */
    private int targetPermissionLevel = 0;
    private String targetNickname = null;

    /**
     * Starts true, so until a freeze check succeeds the submit button takes the support-fund
     * branch instead of starting a transfer.
     */
    private boolean isFrozen = true;
    /**
     * The four values below come only from a successful freeze check and are used to build the
     * support alert. For storedAmount and oldCoinCount, -1 leaves that line out of the alert.
     */
    private int supportPoint = 0;
    private int supportLimit = 0;
    private int storedAmount = 0;
    private int oldCoinCount = 0;

    /**
     * Last link of the load chain, sent from transferInfoCallback.onSuccess. It closes the
     * progress indicator that onResumed opened.
     */
    private final FreezeAccountCheckRequest.FreezeAccountCheckListener freezeCheckCallback = new FreezeAccountCheckRequest.FreezeAccountCheckListener() {
        @Override
        public void onError(String error) {
            Logger.error("FreezeAccountCheckRequest error :" + error);

            // Re-enabling happens after the 2-second delay in setInputsEnabled. isFrozen keeps its
            // earlier value, which is true on a first load.
            setInputsEnabled(true);
            ((NewMainActivity) getActivity()).dismissProgress();
        }

        @Override
        public void onSuccess(FreezeAccountCheckResponse.Result status) {
            ((NewMainActivity)getActivity()).dismissProgress();
            // The server reports an unlocked flag, so the frozen state is its negation. For
            // example, unlocked=false makes isFrozen true.
            isFrozen = !status.unlocked;
            supportPoint = status.supportPoint;
            supportLimit = status.supportLimit;
            storedAmount = status.storedAmount;
            oldCoinCount = status.oldCoinCount;

            // Runs only after both the transfer info and the freeze status have arrived, so
            // refreshViews always sees a filled TransferState at this point.
            refreshViews();
        }
    };

    private View.OnClickListener clickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View view) {
            // Repeated taps arriving too close together are dropped before any request or activity
            // starts.
            if (ClickGuard.isFastClick()) {
                return;
            }
            // Every handled tap first closes the keyboard opened for either edit field.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);

            switch (view.getId()) {
                case R.id.transferInfo_btn_roster:
                    Intent intent = new Intent(getActivity(), TransferRosterActivity.class);
                    // The current roster is passed to the list screen. Its answer comes back in
                    // onActivityResult with request code 0.
                    intent.putParcelableArrayListExtra("roster", roster);
                    startActivityForResult(intent, 0);
                    FirebaseAnalyticsHelper.logEventSimple(TransferInfoFragment.this.getClass().getName(), "Transfer_Click_RecipientList");
                    break;
                case R.id.transferInfo_btn_submit:
                    // Unlocked accounts start the transfer chain with the pre-check. Frozen
                    // accounts get the support-fund alert instead.
                    if (!isFrozen) {
                        ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
                        // The inputs are locked right away. transferOutCallback re-enables them on
                        // both result and error.
                        setInputsEnabled(false);
                        TransferOutRequest request = new TransferOutRequest(transferOutCallback);
                        // The point text is parsed as a double, so "1500" becomes 1500.0. The
                        // nickname is sent exactly as typed.
                        request.setParameter(
                                Double.parseDouble(pointEdit.getText().toString()),
                                nicknameEdit.getText().toString());
                        request.send();
                        FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.TransferInfoFragment", "Transfer_Click_TransferOut");
                    }
                    else {
                        // Reports the blocked attempt with the member account and a fixed label.
                        // Both outcomes of the callback are ignored, and the alert is shown
                        // without waiting for them.
                        SupportFundRequest fundRequest = new SupportFundRequest(new SupportFundRequest.SupportFundListener() {
                            @Override
                            public void onError(String error) {}

                            @Override
                            public void onSuccess() {}
                        });
                        fundRequest.setParameter(
                                ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT),
                                "未解鎖支援金-轉帳中心(確認轉出)");
                        fundRequest.send();

                        showSuppointAlert();
                    }
                    break;
                case R.id.transferInfo_iv_check:
                    // Switches who pays the fee and redraws the check icon to match.
                    transferChecked = !transferChecked;
                    updateCheckImage(transferChecked);
                    break;
                case R.id.transferInfo_tv_count:
                    // This report goes out on every tap of the count text, frozen or not. Only the
                    // analytics event depends on isFrozen.
                    SupportFundRequest fundRequest = new SupportFundRequest(new SupportFundRequest.SupportFundListener() {
                        @Override
                        public void onError(String error) {}

                        @Override
                        public void onSuccess() {}
                    });
                    fundRequest.setParameter(
                            ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT),
                            "未解鎖支援金-轉帳中心(無法轉出)");
                    fundRequest.send();
                    if (isFrozen)
                        FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "suppoint_link_click");

                    // The frozen and unlocked states open different explanation pages, each with
                    // its own title string.
                    String url = (isFrozen)
                            ? "https://static.portal.example/mobile/Views/Explanation/AP/Support.html"
                            : "https://static.portal.example/mobile/Views/Explanation/GP/Exponent.html?btn2";
                    String title = isFrozen
                            ? getString(R.string.transferInfo_freeze)
                            : getString(R.string.transferInfo_exponent);

                    Intent intentWebView = new Intent(getActivity(), WebViewActivity.class);
                    intentWebView.putExtra("title", title);
                    intentWebView.putExtra("url", url);
                    startActivity(intentWebView);
                    break;
                case R.id.transferInfo_tv_quota:
                    Intent intentQuota = new Intent(getActivity(), WebViewActivity.class);
                    String quotaTitle = getString(R.string.transferInfo_noviceEgg);
                    String quotaUrl = "https://static.portal.example/mobile/Explanation/";

                    // Members at level 50 or above get the novice page and keep the default title.
                    if (ModelHelper.getInt(GlobalModel.MemberFields.LEVEL) >= 50) {
                        quotaUrl += "NoviceEgg.html#Novice_link2";
                    }
                    else {
                        // Below level 50 the page follows cardType in reverse: 1 picks the Card4
                        // page and 4 picks the Card1 page. Any other value leaves the base address
                        // unchanged, and the title switches to the card-welfare string.
                        int cardType = ModelHelper.getInt(GlobalModel.UserKeys.cardType);
                        switch (cardType)
                        {
                            case 1: quotaUrl += "CardWelfare_Card4.html"; break;
                            case 2: quotaUrl += "CardWelfare_Card3.html"; break;
                            case 3: quotaUrl += "CardWelfare_Card2.html"; break;
                            case 4: quotaUrl += "CardWelfare_Card1.html"; break;
                        }
                        quotaTitle = getString(R.string.transferInfo_cardWelfare);
                    }
                    intentQuota.putExtra("title", quotaTitle);
                    intentQuota.putExtra("url", quotaUrl);
                    startActivity(intentQuota);
                    break;
                case R.id.transferInfo_tv_lockDetail:
                    Intent lockDetailIntent = new Intent(getActivity(), TransferLockDetailActivity.class);
                    // Passes the lock date and lock point from the most recent successful load.
                    lockDetailIntent.putExtra("LockDate", transferState.lockDate);
                    lockDetailIntent.putExtra("LockPoint", transferState.lockPoint);
                    startActivity(lockDetailIntent);
                    FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.TransferInfoFragment", "Transfer_Click_GoExponent");
                    break;
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The keyboard is forced open on ACTION_UP for both edit fields. The method returns
            // false so the EditText still handles the touch itself, for example focus and cursor
            // placement.
            switch (v.getId()) {
                case R.id.transferInfo_et_nickname:
                case R.id.transferInfo_et_point:
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Despite its name, this watcher is attached to both the nickname and the point fields, so it
     * runs after any change to either one.
     */
    private TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both fields are read again on each pass, so the rules below always see the current
            // pair.
            String nickname = nicknameEdit.getText().toString();
            String point = pointEdit.getText().toString();

            // The fee is recalculated here only when no free transfers remain. While noFeeCount is
            // above 0, the fee text keeps the free-count message set by refreshViews.
            if (transferState.noFeeCount == 0) {
                if (point.length() > 0) {
                    // Collapses a leading zero: "05" becomes "0". setText triggers this watcher
                    // again, which then sees "0".
                    if ((point.startsWith("0")) && (point.length() > 1)) {
                        pointEdit.setText("0");
                        feeText.setText(getString(R.string.transferInfo_fee, 0));
                    } else if (point.startsWith("."))
                        pointEdit.setText("");
                    else if (point.charAt(point.length() - 1) >= '0' && point.charAt(point.length() - 1) <= '9') {
                        // Runs only when the last character is a digit. Text such as "12." skips
                        // the fee update until another digit is typed.
                        double pointValue = Double.parseDouble(point);
                        // Caps the amount at the free balance. With freePoint 800, typing 1000
                        // replaces the text with "800", moves the cursor to the end, and works out
                        // the fee on 800.
                        if (pointValue > transferState.freePoint) {
                            pointEdit.setText(String.format("%.0f", transferState.freePoint));
                            pointEdit.setSelection(pointEdit.getText().toString().length());
                            pointValue = (int) transferState.freePoint;
                        }
                        // The fee is a percentage rounded up. For example, 1234 × 1.5 / 100 =
                        // 18.51, shown as 19. The float literal is widened to double before the
                        // division.
                        double fee = pointValue * transferState.transFee / 100.0f;
                        int ceilFee = (int) Math.ceil(fee);
                        feeText.setText(getString(R.string.transferInfo_fee, ceilFee));
                    }
                } else
                    feeText.setText(getString(R.string.transferInfo_fee, 0));
            }

            // Submit needs both fields non-empty and a point value that does not end in a dot.
            // "12" qualifies and "12." does not.
            if (nickname.length() > 0 && point.length() > 0) {
                if (point.charAt(point.length() - 1) != '.')
                    canSubmit = true;
                else
                    canSubmit = false;
            } else {
                canSubmit = false;
            }
            // Applied on every pass, so clearing either field turns submit off at once.
            submitButton.setEnabled(canSubmit);
        }
    };

    /**
     * Runs when the recipient was not in the cache. Only the first match is used, and an empty
     * list gives the invalid-nickname dialog.
     */
    private SearchMemberDataRequest.SearchMemberDataListener userInfoCallback = new SearchMemberDataRequest.SearchMemberDataListener() {
        @Override
        public void onResult(List<UserInfo> data) {
            if (data.size() > 0) {
                UserInfo user = data.get(0);
                // Caching the user lets MemberDetailCallback fetch it by jid, and lets a later
                // pre-check for the same nickname skip this search.
                UserInfoCache.updateUser(user);

                // Assigning the new callback to the field keeps it reachable until its response
                // arrives. A later lookup replaces it.
                SearchSingleMemberDetailRequest request = new SearchSingleMemberDetailRequest(memberDetailCallback = new MemberDetailCallback(user.jid));
                request.setParameter(user.account);
                request.send();
            }
            else {
                ((NewMainActivity) getActivity()).dismissProgress();
                ((NewMainActivity) getActivity()).showDialog(
                        getString(R.string.transferInfo_invalid_user_nickname), null, NewMainActivity.DialogType.MESSAGE);
            }
        }

        @Override
        public void onError(String error) {
            Logger.warn("receive user data error:\n"+error);

            ((NewMainActivity) getActivity()).dismissProgress();
            ((NewMainActivity) getActivity()).showDialog(getString(R.string.transferInfo_load_error), null, NewMainActivity.DialogType.MESSAGE);
        }
    };

    /**
     * First link of the load chain. It copies every server value into TransferState before the
     * freeze check is sent.
     */
    private TransferInfoRequest.TransferInfoListener transferInfoCallback = new TransferInfoRequest.TransferInfoListener() {
        @Override
        public void onSuccess(TransferInfoResponse.TransferInfo info) {
            Logger.info("Get Transfer Info", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                    "TotalPoint: " + info.totalPoint + " FreePoint: " + info.freePoint + " TransferMax: " + info.transferMax +
                    " LockPoint: " + info.lockPoint + " TransferCntLimit: " + info.transferCountLimit + " TransferCnt: " + info.transferCount +
                    "TransferNofeeCnt: " + info.noFeeCount + "TransFee: " + info.transFee);

            transferState.totalPoint = info.totalPoint;
            transferState.freePoint = info.freePoint;
            transferState.transferMax = info.transferMax;
            transferState.lockPoint = info.lockPoint;
            transferState.lockDate = info.lockDate;
            transferState.transFee = info.transFee;
            transferState.transferCountLimit = info.transferCountLimit;
            transferState.transferCount = info.transferCount;
            transferState.lockThreshold = info.lockThreshold;
            transferState.transferHint = info.transferHint;
            transferState.noFeeCount = info.noFeeCount;

            // The roster is rebuilt from scratch on each load, so recipients the server drops do
            // not linger.
            roster.clear();
            for (TransferRosterData.RosterItem entry : info.roster) {
                TransferRosterParcelable rosterParcelable = new TransferRosterParcelable(entry);
                roster.add(rosterParcelable);
            }

            // The progress indicator stays up until freezeCheckCallback dismisses it.
            FreezeAccountCheckRequest request = new FreezeAccountCheckRequest(freezeCheckCallback);
            request.send();
        }

        @Override
        public void onError(String error) {
            Logger.error("receive transfer info response Error:\n"+error);

            // On failure the freeze check is not sent and refreshViews does not run. The views
            // keep their "--" placeholders or the values from an earlier load.
            Toast.makeText(getActivity(), getString(R.string.transferInfo_load_error), Toast.LENGTH_LONG).show();
            ((NewMainActivity) getActivity()).dismissProgress();
        }
    };

    /**
     * Last step of a transfer. An error code of 0 means success, and any other code shows the
     * server's message.
     */
    private MemberTransferRequest.MemberTransferListener initiateCallback = new MemberTransferRequest.MemberTransferListener() {
        @Override
        public void onSuccess(int error, String message) {
            ((NewMainActivity) getActivity()).dismissProgress();

            if (error == 0) {
                // Clearing both fields runs the watcher, which sets canSubmit to false and
                // disables submit.
                nicknameEdit.setText("");
                pointEdit.setText("");
                // Returns from a preset recipient (set up in onResumed) to the normal form with
                // the roster button and the editable nickname.
                rosterButton.setOnClickListener(clickListener);
                rosterButton.setVisibility(View.VISIBLE);
                RelativeLayout nicknameBackground = rootView.findViewById(R.id.transferinfo_rl_nicknameBackground);
                nicknameBackground.setVisibility(View.VISIBLE);
                TextView nicknameText = rootView.findViewById(R.id.transferInfo_tv_nickname);
                nicknameText.setText(getString(R.string.transferInfo_nickname));
                transferDone = true;
                ((NewMainActivity) getActivity()).showDialog(getString(R.string.transferInfo_success), null, NewMainActivity.DialogType.MESSAGE);

                //更新轉帳資訊
                TransferInfoRequest request = new TransferInfoRequest(transferInfoCallback);
                // Runs the load chain again so balances, counts and quota reflect the finished
                // transfer. No progress indicator is shown for this reload.
                request.send();
            }
            else {
                ((NewMainActivity) getActivity()).showDialog(message, null, NewMainActivity.DialogType.MESSAGE);
            }
        }

        @Override
        public void onError(String error) {
            Logger.error("receive initiate transfer response Error:\n"+error);

            ((NewMainActivity) getActivity()).dismissProgress();
            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.transferInfo_fail_connection_error), null, NewMainActivity.DialogType.MESSAGE);
        }
    };

    /**
     * Result of the pre-check. Code 1 means the transfer may proceed to the recipient lookup, and
     * every other code shows the server's message.
     */
    private TransferOutRequest.TransferOutListener transferOutCallback = new TransferOutRequest.TransferOutListener() {
        @Override
        public void onResult(int error, String message) {
            // Inputs come back after the delay whatever the outcome, since a lookup or dialog
            // follows either way.
            setInputsEnabled(true);
            ((NewMainActivity) getActivity()).dismissProgress();

            if (error == 1) {
                String nickname = nicknameEdit.getText().toString();
                // A cached user skips the nickname search and goes straight to the detail request.
                UserInfo user = UserInfoCache.getUserByNickname(nickname);
                if (user != null) {
                    SearchSingleMemberDetailRequest request = new SearchSingleMemberDetailRequest(memberDetailCallback = new MemberDetailCallback(user.jid));
                    request.setParameter(user.account);
                    request.send();
                }
                else {
                    //送出搜尋暱稱
                    ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
                    // When the cache misses, a progress indicator is shown and userInfoCallback
                    // continues the chain with the search result.
                    SearchMemberDataRequest request = new SearchMemberDataRequest(userInfoCallback);
                    request.setParameter(2, new String[]{nickname});
                    request.send();
                }
            }
            else {
                ((NewMainActivity) getActivity()).showDialog(message, null, NewMainActivity.DialogType.MESSAGE);
            }
        }

        @Override
        public void onError(String error) {
            Logger.error("receive initiate transfer response Error:\n"+error);

            setInputsEnabled(true);
            ((NewMainActivity) getActivity()).dismissProgress();

            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.transferInfo_load_target_info_fail), null, NewMainActivity.DialogType.MESSAGE);
        }
    };

    /**
     * This is the third step of a transfer. It runs after the pre-check and the user lookup, and
     * on success it opens the confirm dialog. Both callers pass user.jid as the constructor
     * argument, and that value becomes the key given to UserInfoCache.getUser.
     */
    private class MemberDetailCallback implements SearchSingleMemberDetailRequest.SearchSingleMemberDetailCallback {
        /**
         * Holds the constructor argument unchanged and is used only as the key for the cache
         * lookup in onSuccess.
         */
        private String nickname;

        private MemberDetailCallback(String nickname) {
            this.nickname = nickname;
        }

        @Override
        public void onSuccess(SingleMemberModel.SingleMemberDetail data) {
            ((NewMainActivity) getActivity()).dismissProgress();

            // Result 1 opens the confirm dialog with the transfer date and point from this detail
            // response. Any other result shows the message that came with the response.
            if (data.result == 1) {
                UserInfo user = UserInfoCache.getUser(nickname);
                showConfirmDialog(user, data.transDate, data.transPoint);
            }
            else {
                ((NewMainActivity) getActivity()).showDialog(data.message, null, NewMainActivity.DialogType.MESSAGE);
            }
        }

        @Override
        public void onError(String error) {
            ((NewMainActivity) getActivity()).dismissProgress();

            Logger.warn("receive single member detail response Error:\n"+error);
            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.transferInfo_load_target_info_fail), null, NewMainActivity.DialogType.MESSAGE);
        }
    }

    /**
     * Holds the last loaded transfer info, overwritten as a whole by each successful load.
     * transferCountLimit or transferCount at -1 means unlimited. A negative transferMax, or one
     * that is Integer.MAX_VALUE or above, also means unlimited. A noFeeCount above 0 shows the
     * free-transfer count in place of the fee.
     */
    private class TransferState {
        public double totalPoint;
        public double freePoint;
        public double transferMax;
        public double lockPoint;
        public String lockDate;
        public double transFee;
        public int transferCountLimit;
        public int transferCount;
        public int lockThreshold;
        public String transferHint;
        public int noFeeCount;
    }

    /**
     * Calling this more than once does nothing extra, because the reference is cleared after
     * dismissing.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Binds the views once and sets "--" placeholders that stay until refreshViews runs. Submit
     * starts disabled because canSubmit is still false here.
     */
    private void initViews() {
        freeLayout = rootView.findViewById(R.id.transferInfo_ll_Layout);
        freeLayout.setOnClickListener(clickListener);

        transferHintText = rootView.findViewById(R.id.transferInfo_tv_transferHint);
        countText = rootView.findViewById(R.id.transferInfo_tv_count);
        countUnitText = rootView.findViewById(R.id.transferInfo_tv_count_unit);
        // setFlags replaces the whole flag set, so anti-aliasing has to be turned back on in the
        // next line.
        countText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        countText.getPaint().setAntiAlias(true);
        countText.setText(getString(R.string.transferInfo_count, "--"));
        countText.setOnClickListener(clickListener);

        quotaDailyText = rootView.findViewById(R.id.transferInfo_tv_quota_daily);
        quotaText = rootView.findViewById(R.id.transferInfo_tv_quota);
        quotaUnitText = rootView.findViewById(R.id.transferInfo_tv_quota_unit);
        quotaText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        quotaText.getPaint().setAntiAlias(true);
        quotaText.setText(getString(R.string.transferInfo_quota_value, "--"));
        quotaText.setOnClickListener(clickListener);

        freePointText = rootView.findViewById(R.id.transferInfo_tv_freePoint);
        freePointText.setText(getString(R.string.transferInfo_freePoint, "--"));

        lockPointText = rootView.findViewById(R.id.transferInfo_tv_lockPoint);
        lockPointText.setText(getString(R.string.transferInfo_lockPoint, "--"));

        lockDateText = rootView.findViewById(R.id.transferInfo_tv_lockDate);
        lockDateText.setText(getString(R.string.transferInfo_lockDate, " --"));

        lockDetailLayout = rootView.findViewById(R.id.transferInfo_lockDetail_Layout);
        lockDetailText = rootView.findViewById(R.id.transferInfo_tv_lockDetail);
        lockDetailText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lockDetailText.getPaint().setAntiAlias(true);
        lockDetailText.setOnClickListener(clickListener);

        nicknameEdit = rootView.findViewById(R.id.transferInfo_et_nickname);
        nicknameEdit.addTextChangedListener(nicknameWatcher);
        nicknameEdit.setOnTouchListener(touchListener);

        rosterButton = rootView.findViewById(R.id.transferInfo_btn_roster);
        rosterButton.setOnClickListener(clickListener);

        pointEdit = rootView.findViewById(R.id.transferInfo_et_point);
        // The point field shares the nickname watcher, so fee, capping and the submit gate are
        // recalculated from whichever field changed.
        pointEdit.addTextChangedListener(nicknameWatcher);
        pointEdit.setOnTouchListener(touchListener);

        feeText = rootView.findViewById(R.id.transferInfo_tv_fee);
        feeText.setText(getString(R.string.transferInfo_fee, 0));

        checkImage = rootView.findViewById(R.id.transferInfo_iv_check);
        checkImage.setOnClickListener(clickListener);

        submitButton = rootView.findViewById(R.id.transferInfo_btn_submit);
        submitButton.setOnClickListener(clickListener);
        submitButton.setEnabled(canSubmit);

        appraisalHintText = rootView.findViewById(R.id.transferInfo_tv_appraisalWarnningHint);
    }

    /**
     * The checked image matches transferChecked true, which sends payFee 1 on confirm.
     */
    private void updateCheckImage(boolean checked) {
        if (checked) {
            checkImage.setImageResource(R.drawable.system_btn_check_cube_0001);
        }
        else {
            checkImage.setImageResource(R.drawable.system_btn_check_cube_0002);
        }
    }

    private void refreshViews() {
        // The screen is locked when a positive lock threshold is above the member's level, or when
        // the account is frozen. For example, threshold 30 with level 20 shows "not working" even
        // if the account is unlocked.
        if ((transferState.lockThreshold > 0 && transferState.lockThreshold > ModelHelper.getInt(GlobalModel.MemberFields.LEVEL)) || isFrozen ) {
            countText.setText(getString(R.string.transferInfo_not_working));
            countUnitText.setVisibility(View.GONE);
            quotaText.setText(getString(R.string.transferInfo_not_working));
            quotaText.setTextColor(getResources().getColor(R.color.c2_black_01));
            // Clearing the paint flags removes the underline, and the quota text stops acting as a
            // link.
            quotaText.getPaint().setFlags(0);
            quotaText.setOnClickListener(null);
            quotaDailyText.setVisibility(View.GONE);
            quotaUnitText.setVisibility(View.GONE);
            freePointText.setText(getString(R.string.transferInfo_not_working));
        } else {
            // A value of -1 in either the limit or the used count shows "unlimited" with no unit.
            if (transferState.transferCountLimit == -1 || (transferState.transferCount == -1)) {
                countText.setText(getString(R.string.transferInfo_quota_unlimited));
                countUnitText.setVisibility(View.GONE);
            } else {
                // The remaining count never goes below zero. A limit of 5 with 7 used shows 0.
                int countValue = transferState.transferCountLimit - transferState.transferCount;
                if (countValue < 0) {
                    countValue = 0;
                }
                countText.setText(getString(R.string.transferInfo_count, String.valueOf(countValue)));
                countUnitText.setVisibility(View.VISIBLE);
            }

            String transferMax;
            // Formatted without decimals in the default locale, so 50000.0 becomes "50000".
            transferMax = String.format(Locale.getDefault(), "%.0f", transferState.transferMax);
            // Casting a double to int saturates, so any maximum at or above Integer.MAX_VALUE
            // matches here, and so does any negative maximum. Both show "unlimited" and hide the
            // daily label and the unit.
            if ((int)transferState.transferMax == Integer.MAX_VALUE ||
                    transferState.transferMax < 0) {
                transferMax = getString(R.string.transferInfo_quota_unlimited);
                quotaDailyText.setVisibility(View.GONE);
                quotaUnitText.setVisibility(View.GONE);
            } else {
                transferMax = getString(R.string.transferInfo_quota_value, transferMax);
                quotaDailyText.setVisibility(View.VISIBLE);
                quotaUnitText.setVisibility(View.VISIBLE);
            }
            // Brings back the underline, colour and click listener that the locked branch may have
            // removed on an earlier refresh.
            quotaText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            quotaText.getPaint().setAntiAlias(true);
            quotaText.setTextColor(getResources().getColor(R.color.c17_blue_02));
            quotaText.setText(transferMax);
            quotaText.setOnClickListener(clickListener);

            freePointText.setText(getString(R.string.transferInfo_freePoint, String.format("%.0f", transferState.freePoint)));
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(freePointText.getText());
            // Colours the text red from its third character up to, but not including, its last
            // one. This depends on the layout of the formatted resource string.
            stringBuilder.setSpan(new ForegroundColorSpan(Color.RED), 2, freePointText.getText().length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            freePointText.setText(stringBuilder);
        }

        // The server hint is shown only when it is non-null and non-empty. Otherwise it is hidden.
        if (transferState.transferHint != null && !transferState.transferHint.isEmpty()) {
            transferHintText.setVisibility(View.VISIBLE);
            transferHintText.setText(transferState.transferHint);
        } else {
            transferHintText.setVisibility(View.GONE);
        }

        // Lock values are shown in both the locked and unlocked states, with the same red span
        // rule as the free point.
        lockPointText.setText(getString(R.string.transferInfo_lockPoint, String.format("%.0f", transferState.lockPoint)));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(lockPointText.getText());
        stringBuilder.setSpan(new ForegroundColorSpan(Color.RED), 2, lockPointText.getText().length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        lockPointText.setText(stringBuilder);

        lockDateText.setText(getString(R.string.transferInfo_lockDate, transferState.lockDate));
        // The lock-detail link appears only when some points are locked.
        if (transferState.lockPoint == 0) {
            lockDetailLayout.setVisibility(View.GONE);
        } else {
            lockDetailLayout.setVisibility(View.VISIBLE);
        }

        // Free transfers left take priority over the fee. Otherwise the fee is worked out from the
        // current point text with the same round-up rule as the watcher.
        if (transferState.noFeeCount > 0) {
            feeText.setText(getString(R.string.transferInfo_nofee, transferState.noFeeCount));
        } else {
            String point = pointEdit.getText().toString();
            if (point.length() > 0) {
                double pointValue = Double.parseDouble(pointEdit.getText().toString());
                double fee = pointValue * transferState.transFee / 100.0;
                int ceilFee = (int) Math.ceil(fee);
                feeText.setText(getString(R.string.transferInfo_fee, ceilFee));
            }
            else
                feeText.setText(getString(R.string.transferInfo_fee, 0));
        }
    }


    private void showSuppointAlert() {
        FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "suppoint_alert");

        // The "#,###" pattern adds grouping separators, so 12345 becomes "12,345".
        String supportStrDes = new DecimalFormat("#,###").format(supportPoint);
        String supportStrline = new DecimalFormat("#,###").format(supportLimit);
        // A value of -1 leaves that bullet line out of the alert. Any value of 0 or above is
        // inserted with inline HTML styling.
        boolean isStored = (storedAmount > -1) ? true : false;
        boolean isOldCoin = (oldCoinCount > -1) ? true : false;
        String supportStrStored = isStored ? "<br>● 累積儲值金額達<b><font color=\"#ce94ff\">" + storedAmount + "元</font></b>" : "";
        String supportStrOld = isOldCoin ? "<br>● 持有老幣低於<b><font color=\"#ce94ff\">" + oldCoinCount + "點</font></b>" : "";
        // The resource string takes five arguments: support point, the remote-config value, limit,
        // and the two optional lines.
        String message = getString(R.string.transfer_freeze_account_check, supportStrDes, RemoteConfig.getSupportValue(), supportStrline, supportStrStored, supportStrOld);

        new NewCommonDialog.Builder(message, R.drawable.common_dialog_text_comfirm)
                .setSingleButtonSize(NewCommonDialog.SingleButtonSize.SMALL)
                .setGravity(Gravity.START)
                .build(getContext(), this::onSuppointUnderstand)
                .show();
    }
    /**
     * The dialog's single button only logs an event. The alert closes through the dialog itself.
     */
    private void onSuppointUnderstand(NewCommonDialog dialog, NewCommonDialog.WitchBtn witchBtn) {
        FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "suppoint_understand");
    }

    /**
     * 顯示轉帳資訊
     */
    private void showConfirmDialog(UserInfo data, String transDate, Double transPoint) {
        // Dismisses any earlier dialog so the fragment holds at most one confirm dialog.
        dismissConfirmDialog();

        confirmDialog = new TransferConfirmDialog(getContext(), ScreenScale.getScale());
        confirmDialog.setNickname(data.nickname);
        confirmDialog.setAvatar(data.avatarUrl);
        confirmDialog.setAppraisal(data.appraisal);
        confirmDialog.setLevel(data.level);
        confirmDialog.setVipLevel(data.vipLevel);
        confirmDialog.setCreateDate(transDate);
        confirmDialog.setPoint(transPoint);
        confirmDialog.setConfirmListener(new TransferConfirmDialog.TransferConfirmListener() {
            @Override
            public void onConfirm() {
                FirebaseAnalyticsHelper.logEventSimple("sgt.o8app.ui.bank.TransferInfoFragment", "Transfer_Click_ConfirmTransferOut");

                dismissConfirmDialog();
                // The amount and nickname are read from the fields when the user confirms, not
                // captured when the dialog was built.
                double point = Double.parseDouble(pointEdit.getText().toString());
                String nickname = nicknameEdit.getText().toString();
                // Sends the fee-payer choice as 1 when checked and 0 otherwise.
                int payFee = transferChecked ? 1 : 0;
                // Checks again against the latest free balance. With freePoint 800, confirming 900
                // shows the over-quota dialog and sends nothing.
                if (point <= transferState.freePoint) {
                    ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_processing));
                    MemberTransferRequest request = new MemberTransferRequest(initiateCallback);
                    request.setParameter(nickname, point, payFee);
                    request.send();
                }
                else {
                    ((NewMainActivity) getActivity()).showDialog(
                            getString(R.string.transferInfo_fail_over_than_quota), null, NewMainActivity.DialogType.MESSAGE);
                }
            }

            @Override
            public void onCancel() {
                FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "event_label_transfer_confirm_cancel");

                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onPaused() {
        // Closes any open keyboard when the screen is paused.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(),0);

        Intent intent = new Intent();
        // Replacing the activity intent discards the "transfer_target" extra, so a preset
        // recipient applies to one resume only.
        getActivity().setIntent(intent);
    }

    @Override
    protected void onResumed() {
        // A non-empty target locks the recipient: the roster button and the nickname input
        // background are hidden, and the label shows the nickname.
        targetNickname = getActivity().getIntent().getStringExtra("transfer_target");
        if (targetNickname != null && targetNickname.length() > 0) {
            nicknameEdit.setText(targetNickname);
            rosterButton.setOnClickListener(null);
            rosterButton.setVisibility(View.GONE);
            RelativeLayout nicknameBackground = rootView.findViewById(R.id.transferinfo_rl_nicknameBackground);
            nicknameBackground.setVisibility(View.GONE);
            TextView nicknameText = rootView.findViewById(R.id.transferInfo_tv_nickname);
            nicknameText.setText(getString(R.string.transferInfo_nickname) + "：" + targetNickname);
            // The recipient's vipLevel is read from the cache and checked below.
            targetPermissionLevel = UserInfoCache.getUserByNickname(targetNickname).vipLevel;
        }
        else {
            rosterButton.setOnClickListener(clickListener);
            rosterButton.setVisibility(View.VISIBLE);
            RelativeLayout nicknameBackground = rootView.findViewById(R.id.transferinfo_rl_nicknameBackground);
            nicknameBackground.setVisibility(View.VISIBLE);
            TextView nicknameText = rootView.findViewById(R.id.transferInfo_tv_nickname);
            nicknameText.setText(getString(R.string.transferInfo_nickname));
        }
        // The permission checks run in order. A member without a card type is stopped first, then
        // a preset recipient with vipLevel 0. Only when both pass does loading start.
        permissionLevel = ModelHelper.getInt(GlobalModel.UserKeys.cardType);

        if (permissionLevel == 0) {
            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.transferInfo_no_permission), null, NewMainActivity.DialogType.MESSAGE);
        }
        else if (targetNickname != null && (targetPermissionLevel == 0)) {
            ((NewMainActivity) getActivity()).showDialog(
                    getString(R.string.transferInfo_target_no_permission), null, NewMainActivity.DialogType.MESSAGE);
        }
        else {
            ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));

            // Starts the load chain, which ends in freezeCheckCallback or in
            // transferInfoCallback.onError.
            TransferInfoRequest request = new TransferInfoRequest(transferInfoCallback);
            request.send();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Skips result handling when isServiceUnavailable() reports true.
        if (isServiceUnavailable()) {
            return;
        }

        // Request code 0 is the roster screen started by the roster button.
        if (request == 0) {
            // The returned list replaces the roster for any result code. The nickname is filled in
            // only on RESULT_OK, which also runs the watcher.
            roster = data.getParcelableArrayListExtra("roster");
            if (result == Activity.RESULT_OK) {
                String nickname = data.getStringExtra("nickname");
                nicknameEdit.setText(nickname);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initViews and its listeners run
        // once per fragment instance.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            if (!isServiceUnavailable()) {
                initViews();
            }
        }
        // A view can have only one parent, so the kept view is detached from its old container
        // before it is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent !=null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_transfer_info;
    }

    // Re-enabling is delayed so the inputs cannot be resubmitted immediately. Submit comes back
    // only if the watcher's gate (canSubmit) still accepts the fields, which may have changed since.
    private void setInputsEnabled(final boolean enabled) {
        // Locking uses no delay but is still posted, so it runs from the view's message queue
        // after the current call returns. Unlocking waits 2000 ms.
        long delay = enabled ? 2000L : 0L;
        submitButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(enabled && canSubmit);
                nicknameEdit.setEnabled(enabled);
                pointEdit.setEnabled(enabled);
                rosterButton.setEnabled(enabled);
                checkImage.setEnabled(enabled);
            }
        }, delay);
    }
}
