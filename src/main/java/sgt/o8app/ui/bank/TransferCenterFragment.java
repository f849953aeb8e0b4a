package sgt.o8app.ui.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import protocol.SingleMemberModel;
import websitedata.TransferMasterData;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.UserInfoCache;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ImageHintDialog;
import sgt.o8app.ui.common.TransferConfirmDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.model.UserInfo;
import sgt.utils.website.request.SendSMSCodeRequest;
import sgt.utils.website.request.SearchMemberDataRequest;
import sgt.utils.website.request.SearchSingleMemberDetailRequest;
import sgt.utils.website.request.TransferConfirmRequest;
import sgt.utils.website.request.TransferMasterRequest;
import sgt.utils.website.request.TrustCheckRequest;
import sgt.utils.website.request.TrustTransferRequest;
import sgt.utils.website.request.VerifyTransferRequest;

/**
 * Shows pending outgoing and incoming point transfers in two paged lists. It drives the agree,
 * send and cancel flows for each row.
 */
public class TransferCenterFragment extends BaseFragment {

    /**
     * The type of the last dialog shown. It decides what dialogListener does when a button is
     * pressed.
     */
    private static enum DialogType {
        CONFIRM,
        IMAGE_AGREE,
        IMAGE_CANCEL,
        ERROR,
        SUCCESS,
        SEND_CANCEL,
        RECEIVE_CANCEL
    }

    private View rootView = null;
    // The requests hold their callbacks weakly: the callback in flight is held here.
    private MemberDetailCallback memberDetailCallback;
    private ActionCallback actionCallback;

    private LinearLayout outLayout = null;
    private XListView outList = null;        // out
    private LinearLayout inLayout = null;
    private XListView inList = null;        // in 收到訊息
    private TextView noBodyHint = null;

    private ImageHintDialog imageHintDialog = null;
    private TransferConfirmDialog confirmDialog = null;
    private CommonDialog commonDialog = null;

    /**
     * Index 0 is the outgoing list and index 1 is the incoming list. The same indexing applies to
     * pageNumbers and offsets.
     */
    private TransferListAdapter[] adapters = {null, null};
    private DialogType dialogType = DialogType.CONFIRM;

    /**
     * This is the next page to load for each list, starting at 1.
     */
    private int[] pageNumbers = {1, 1};
    /**
     * This is the number of leading pages dropped from each list to cap memory use. It is also the
     * page that a pull-refresh fetches back.
     */
    private int[] offsets = {0, 0};                    // 用來計算滾動後避免記憶體超出上限被清除

    private List<PendingRecord> inItems = new ArrayList<>();
    private List<PendingRecord> outItems = new ArrayList<>();

    private TransferMasterData.TransferRecord selectedRecord = null;
    private int serialToFocus = 0;
    /**
     * Set only by reloadRecords, so the outgoing result chains the incoming request.
     */
    private boolean reloadPending = false;

    private Handler handler = new Handler();
    private boolean receiverRegistered = false;
    /**
     * The task removes any other pending copy of itself before closing the image hint. This keeps
     * a repeated post from firing again later.
     */
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(dismissTask);
            dismissImageHint();
        }
    };
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConstants.BroadcastActions.transferNotificationAction)) {
                int serialId = intent.getIntExtra("serial", -1);
                int stepState = intent.getIntExtra("transfer_step", 1);
                // Only transfer steps 3, 4 and 5 trigger a full reload. A missing step defaults to
                // 1 and is ignored.
                if (stepState == 3 || stepState == 4 || stepState == 5) {
                    reloadRecords();
                }
            }
        }
    };

    private XListView.IXListViewListener outListListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            TransferMasterRequest request = new TransferMasterRequest(outRecordCallback);
            // Type 2 is the outgoing list (index 0) and type 1 is the incoming list (index 1). 30
            // is the page size that the trim and last-page checks rely on.
            request.setParameter(false, 2, pageNumbers[0], 30);
            request.send();
        }

        @Override
        public void onRefresh() {
            TransferMasterRequest request = new TransferMasterRequest(outRefreshCallback);
            // Refresh asks for page offsets[0], the page just before the first one still held.
            // Load asks for pageNumbers[0], the next page after the last one held.
            request.setParameter(false, 2, offsets[0], 30);
            request.send();
        }
    };

    private XListView.IXListViewListener inListListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            TransferMasterRequest request = new TransferMasterRequest(inRecordCallback);
            request.setParameter(false, 1, pageNumbers[1], 30);
            request.send();
        }

        @Override
        public void onRefresh() {
            TransferMasterRequest request = new TransferMasterRequest(inRefreshCallback);
            request.setParameter(false, 1, offsets[1], 30);
            request.send();
        }
    };

    private CommonDialog.ButtonListener dialogListener = new CommonDialog.ButtonListener() {
        @Override
        public void onSingleClick() {
            if (dialogType == DialogType.SUCCESS) {
                FirebaseAnalyticsHelper.logEventSimple(TransferCenterFragment.this.getClass().getName(),
                        "event_label_transfer_finish");
            }
            dismissCommonDialog();
        }

        @Override
        public void onLeftClick() {
            dismissCommonDialog();
        }

        @Override
        public void onRightClick() {
            dismissCommonDialog();
            if (dialogType == DialogType.CONFIRM) {
                ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                SendSMSCodeRequest request = new SendSMSCodeRequest(confirmCallback);
                request.setParameter(selectedRecord.serial);
                request.send();
            } else if (dialogType == DialogType.SEND_CANCEL) { //取消轉點
                ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                TransferConfirmRequest request = new TransferConfirmRequest(actionCallback = new ActionCallback(false));
                // Action 2 cancels. The counterpart nickname is passed: the receiver when the
                // sender cancels.
                request.setParameter(selectedRecord.serial, 2, selectedRecord.receiverNickname, selectedRecord.points);
                request.send();
                Logger.report("TransferConfirm Cancel", "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg: 發送方取消 Platform: o8AppAPK");

            } else if (dialogType == DialogType.RECEIVE_CANCEL) { //拒絕轉點
                ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                TransferConfirmRequest request = new TransferConfirmRequest(actionCallback = new ActionCallback(false));
                // When the receiver refuses, the sender's nickname is passed instead.
                request.setParameter(selectedRecord.serial, 2, selectedRecord.senderNickname, selectedRecord.points);
                request.send();
                Logger.report("TransferConfirm Cancel", "MemberId: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg: 接收方取消 Platform: o8AppAPK");
            }
        }
    };

    private ImageHintDialog.ButtonListener imageDialogListener = new ImageHintDialog.ButtonListener() {
        @Override
        public void onSingleButtonClick() {
            imageHintDialog.dismiss();
        }

        @Override
        public void onLeftButtonClick() {
            imageHintDialog.dismiss();
        }

        @Override
        public void onRightButtonClick() {
            imageHintDialog.dismiss();
        }
    };

    private SendSMSCodeRequest.Listener confirmCallback = new SendSMSCodeRequest.Listener() {
        @Override
        public void onSuccess(int resend, String prefixNumber, String phoneNumber) {
            ((NewMainActivity) getActivity()).dismissProgress();

            if (resend == 0) {
                // sent now (no wait before it), show verification input dialog
                Intent intent = new Intent(getActivity(), TransferInputDialog.class);
                // Request code 0 is the one onActivityResult checks. The activity returns the
                // entered code under "verification_code".
                startActivityForResult(intent, 0);
            } else {
                showDialog(getString(R.string.sms_countdown, String.valueOf(resend)), null, DialogType.ERROR);
            }
        }

        @Override
        public void onError(String errMsg) {
            Logger.debug("receive confirm transfer response Error:\n" + errMsg);
            // Messages starting with "java.net." are replaced by the localized network-unavailable
            // text instead of showing the raw exception text.
            if (errMsg.startsWith("java.net.")) {
                errMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            showDialog(errMsg, null, DialogType.ERROR);
        }
    };

    private VerifyTransferRequest.Listener verifyCallback = new VerifyTransferRequest.Listener() {
        @Override
        public void onSuccess(int callStatus, boolean success, String errMsg) {
            ((NewMainActivity) getActivity()).dismissProgress();
            if (success) {
                String message = getString(R.string.transferCenter_success
                        , String.format("%,.0f", selectedRecord.points), selectedRecord.receiverNickname);
                showDialog(message, null, DialogType.SUCCESS);
            } else {
                Logger.report("transferVerify", "memberID = " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "/ errorMsg = " + errMsg);
                showDialog(errMsg, null, DialogType.ERROR);
            }
            // The lists are reloaded whether or not verification succeeded.
            reloadRecords();
        }

        @Override
        public void onError(String errorMsg) {
            Logger.debug("receive verification transfer response Error:\n" + errorMsg);
            if (errorMsg.startsWith("java.net.")) {
                errorMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            Logger.report("transferVerify", "memberID = " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + "/ errorMsg = " + errorMsg);
            showDialog(errorMsg, null, DialogType.ERROR);
        }
    };

    private TransferMasterRequest.TransferMasterListener outRecordCallback = new TransferMasterRequest.TransferMasterListener() {
        @Override
        public void onTransferMasterSuccess(int recordCount, List<TransferMasterData.TransferRecord> records) {
            if (recordCount > 0) {
                List<PendingRecord> newRecords = new ArrayList<>();

                for (TransferMasterData.TransferRecord data : records) {
                    newRecords.add(new PendingRecord(data));
                }

                // Each page holds 30 rows. Starting from page 1, the 50th full page raises
                // pageNumbers[0] to 51. Since 51 - 0 > 50, offsets[0] becomes 1 and the 30 oldest
                // rows are dropped. After the new page is appended, 49 pages (1,470 rows) remain.
                // The list then holds pages offsets[0]+1 through pageNumbers[0]-1.
                pageNumbers[0]++;
                if (recordCount < 30) {
                    outList.setPullLoadEnable(false);
                }

                // 滾動差值大於最大快取封包數50
                if (pageNumbers[0] - offsets[0] > 50) {
                    // offset 加一
                    offsets[0]++;
                    // 刪除前 30 筆 pkg data
                    for (int i = 0; i < 30; i++) {
                        // Exactly 30 rows are removed, which is one full page. This keeps the held
                        // rows in step with offsets[0], because the refresh path re-fetches page
                        // offsets[0] and trims 30 rows from the tail.
                        outItems.remove(0);
                    }
                    // 重新加載頁
                    outList.setPullRefreshEnable(true);
                }

                // New rows are appended only after the head trim. The trim removes the oldest
                // page, not the page just fetched.
                outItems.addAll(newRecords);
                // The adapter wraps the same list object, so later changes only need
                // notifyDataSetChanged.
                if (adapters[0] == null) {
                    offsets[0] = 0;
                    setupAdapter(0);
                } else {
                    adapters[0].notifyDataSetChanged();
                    outList.stopRefresh();
                    outList.stopLoadMore();
                }
            } else {
                outList.setPullLoadEnable(false);
            }

            // A full reload fetches the outgoing list first and then the incoming list. The
            // loading indicator is hidden only after the second request. A plain load-more on this
            // list skips the chained request.
            if (reloadPending) {
                reloadPending = false;
                TransferMasterRequest request = new TransferMasterRequest(inRecordCallback);
                request.setParameter(false, 1, pageNumbers[1], 30);
                request.send();
            } else {
                ((NewMainActivity) getActivity()).dismissProgress();
                updateEmptyHints();
            }
        }

        @Override
        public void onTransferMasterError(String errorMsg) {
            if (reloadPending) {
                reloadPending = false;
                TransferMasterRequest request = new TransferMasterRequest(inRecordCallback);
                request.setParameter(false, 1, pageNumbers[1], 30);
                request.send();
            }
            Logger.debug("receive get transfer record response Error:\n" + errorMsg);
            if (errorMsg.startsWith("java.net.")) {
                errorMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            outList.stopLoadMore();
            showDialog(errorMsg, null, DialogType.ERROR);
        }
    };

    private TransferMasterRequest.TransferMasterListener inRecordCallback = new TransferMasterRequest.TransferMasterListener() {
        @Override
        public void onTransferMasterSuccess(int recordCount, List<TransferMasterData.TransferRecord> records) {
            if (recordCount > 0) {
                List<PendingRecord> newRecords = new ArrayList<>();

                for (TransferMasterData.TransferRecord data : records) {
                    newRecords.add(new PendingRecord(data));
                }

                // Same paging rules as the outgoing list, applied to index 1.
                pageNumbers[1]++;
                if (recordCount < 30) {
                    inList.setPullLoadEnable(false);
                }

                // 滾動差值大於最大快取封包數50
                if (pageNumbers[1] - offsets[1] > 50) {
                    // offset 加一
                    offsets[1]++;
                    // 刪除前 30 筆 pkg data
                    for (int i = 0; i < 30; i++) {
                        inItems.remove(0);
                    }
                    // 重新加載頁
                    inList.setPullRefreshEnable(true);
                }

                inItems.addAll(newRecords);
                if (adapters[1] == null) {
                    offsets[1] = 0;
                    setupAdapter(1);
                } else {
                    adapters[1].notifyDataSetChanged();
                    inList.stopRefresh();
                    inList.stopLoadMore();

                }

            } else {
                inList.setPullLoadEnable(false);
            }

            ((NewMainActivity) getActivity()).dismissProgress();
            updateEmptyHints();
        }

        @Override
        public void onTransferMasterError(String errorMsg) {
            Logger.debug("receive get transfer record response Error:\n" + errorMsg);
            if (errorMsg.startsWith("java.net.")) {
                errorMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            inList.stopLoadMore();
            showDialog(errorMsg, null, DialogType.ERROR);
        }
    };
    private TransferMasterRequest.TransferMasterListener outRefreshCallback = new TransferMasterRequest.TransferMasterListener() {
        @Override
        public void onTransferMasterSuccess(int recordCount, List<TransferMasterData.TransferRecord> records) {
            // This undoes one head trim. The page fetched is page offsets[0] (before the
            // decrement), and it goes in front of the held rows. The last page is dropped, so
            // pageNumbers[0] steps back to refetch it on the next load. Example: offsets 1 and
            // pageNumbers 51 become 0 and 50, and pull-refresh turns off at 0.
            // All pages held but the last hold 30 rows; the last may hold fewer.
            int lastPageSize = outItems.size() - (pageNumbers[0] - offsets[0] - 2) * 30;
            offsets[0]--;
            if (offsets[0] == 0) {
                outList.setPullRefreshEnable(false);
            }
            pageNumbers[0]--;
            List<PendingRecord> newRecords = new ArrayList<>();
            for (TransferMasterData.TransferRecord data : records) {
                newRecords.add(new PendingRecord(data));
            }
            // The held rows are copied first so the fetched page can be placed ahead of them in
            // the same list instance the adapter was built on.
            List<PendingRecord> tempRecords = new ArrayList<>();
            tempRecords.addAll(outItems);
            outItems.clear();
            outItems.addAll(newRecords);
            outItems.addAll(tempRecords);

            // 刪除尾端前 30 筆 pkg data
            for (int i = 0; i < lastPageSize; i++) {
                outItems.remove(outItems.size() - 1);
            }
            outList.setPullLoadEnable(true);

            adapters[0].notifyDataSetChanged();
            outList.stopRefresh();
            outList.stopLoadMore();
            ((NewMainActivity) getActivity()).dismissProgress();
        }

        @Override
        public void onTransferMasterError(String errorMsg) {
            Logger.debug("receive get transfer record response Error:\n" + errorMsg);
            if (errorMsg.startsWith("java.net.")) {
                errorMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            outList.stopRefresh();
            showDialog(errorMsg, null, DialogType.ERROR);
        }
    };
    private TransferMasterRequest.TransferMasterListener inRefreshCallback = new TransferMasterRequest.TransferMasterListener() {
        @Override
        public void onTransferMasterSuccess(int recordCount, List<TransferMasterData.TransferRecord> records) {
            // Same head-restore step as the outgoing refresh, applied to index 1.
            // All pages held but the last hold 30 rows; the last may hold fewer.
            int lastPageSize = inItems.size() - (pageNumbers[1] - offsets[1] - 2) * 30;
            offsets[1]--;
            if (offsets[1] == 0) {
                inList.setPullRefreshEnable(false);
            }
            pageNumbers[1]--;

            List<PendingRecord> newRecords = new ArrayList<>();
            for (TransferMasterData.TransferRecord data : records) {
                newRecords.add(new PendingRecord(data));
            }
            List<PendingRecord> tempRecords = new ArrayList<>();
            tempRecords.addAll(inItems);
            inItems.clear();
            inItems.addAll(newRecords);
            inItems.addAll(tempRecords);

            // 刪除尾端前 30 筆 pkg data
            for (int i = 0; i < lastPageSize; i++) {
                inItems.remove(inItems.size() - 1);
            }
            inList.setPullLoadEnable(true);

            adapters[1].notifyDataSetChanged();
            inList.stopRefresh();
            inList.stopLoadMore();
            ((NewMainActivity) getActivity()).dismissProgress();
        }

        @Override
        public void onTransferMasterError(String errorMsg) {
            Logger.debug("receive get transfer record response Error:\n" + errorMsg);
            if (errorMsg.startsWith("java.net.")) {
                errorMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            inList.stopRefresh();
            showDialog(errorMsg, null, DialogType.ERROR);
        }
    };

    private SearchMemberDataRequest.SearchMemberDataListener userCallback = new SearchMemberDataRequest.SearchMemberDataListener() {
        @Override
        public void onResult(List<UserInfo> users) {
            // The first search match is used and cached, so MemberDetailCallback can read it back
            // by account.
            if (users.size() > 0) {
                UserInfo user = users.get(0);
                UserInfoCache.updateUser(user);
                SearchSingleMemberDetailRequest request = new SearchSingleMemberDetailRequest(memberDetailCallback = new MemberDetailCallback(user.jid));
                request.setParameter(user.account);
                request.send();
            } else {
                ((NewMainActivity) getActivity()).dismissProgress();
                showDialog(getString(R.string.transferInfo_invalid_user_nickname), null, DialogType.ERROR);
            }
        }

        @Override
        public void onError(String message) {
            Logger.warn("receive user data error:\n" + message);
            if (message.startsWith("java.net.")) {
                message = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            showDialog(message, null, DialogType.ERROR);
        }
    };

    private TrustCheckRequest.Listener trustCheckCallback = new TrustCheckRequest.Listener() {

        @Override
        public void onSuccess(int callStatus) {
            // Status 0 sends an SMS code first and waits for the user to enter it. Any other
            // status transfers at once without a code. The loading indicator shown in onConfirm
            // stays up until the final callback of either path.
            if (callStatus == 0) {
                SendSMSCodeRequest request = new SendSMSCodeRequest(confirmCallback);
                request.setParameter(selectedRecord.serial);
                request.send();
            } else {
                TrustTransferRequest request = new TrustTransferRequest(trustCallback);
                request.setParameter(selectedRecord.serial);
                request.send();
            }
        }

        @Override
        public void onError(String message) {
            Logger.warn("check trust list error:\n" + message);
            if (message.startsWith("java.net.")) {
                message = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            showDialog(message, null, DialogType.ERROR);
        }
    };

    private TrustTransferRequest.Listener trustCallback = new TrustTransferRequest.Listener() {
        @Override
        public void onSuccess(int callStatus, boolean success, String errMsg) {
            ((NewMainActivity) getActivity()).dismissProgress();
            if (success) {
                String message = getString(R.string.transferCenter_success
                        , String.format("%,.0f", selectedRecord.points), selectedRecord.receiverNickname);
                showDialog(message, null, DialogType.SUCCESS);
            } else {
                showDialog(errMsg, null, DialogType.ERROR);
            }
            reloadRecords();
        }

        @Override
        public void onError(String message) {
            Logger.warn("trust transfer error:\n" + message);
            if (message.startsWith("java.net.")) {
                message = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            showDialog(message, null, DialogType.ERROR);
        }
    };

    /**
     * Keeps the jid (the cache's key) so the cached UserInfo can be fetched when the detail arrives.
     */
    private class MemberDetailCallback implements SearchSingleMemberDetailRequest.SearchSingleMemberDetailCallback {
        private String account;

        private MemberDetailCallback(String account) {
            this.account = account;
        }

        @Override
        public void onError(String message) {
            Logger.warn("receive single member detail response Error:\n" + message);
            if (message.startsWith("java.net.")) {
                message = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            showDialog(message, null, DialogType.ERROR);
        }

        @Override
        public void onSuccess(SingleMemberModel.SingleMemberDetail data) {
            ((NewMainActivity) getActivity()).dismissProgress();
            // Status 1 means the detail is usable. Any other value shows the server message
            // instead of the confirm dialog.
            if (data.result == 1) {
                // success
                UserInfo user = UserInfoCache.getUser(account);
                showTransferConfirm(user, data.transDate, data.transPoint);
            } else {
                showDialog(data.message, null, DialogType.ERROR);
            }
        }
    }

    /**
     * The agree flag only selects which image hint is shown on success.
     */
    private class ActionCallback implements TransferConfirmRequest.TransferConfirmListener {
        private final boolean agree;

        public ActionCallback(boolean agree) {
            this.agree = agree;
        }

        @Override
        public void onSuccess(int callStatus, boolean success, String errMsg) {
            ((NewMainActivity) getActivity()).dismissProgress();
            if (success) {
                showDialog(null, null, agree ? DialogType.IMAGE_AGREE : DialogType.IMAGE_CANCEL);
            } else {
                showDialog(errMsg, null, DialogType.ERROR);
            }
            // Both success and failure reload the lists, so they reflect the server's current
            // state.
            reloadRecords();
        }


        @Override
        public void onError(String errMsg) {
            Logger.debug("receive agree transfer response Error:\n" + errMsg);
            if (errMsg.startsWith("java.net.")) {
                errMsg = getString(R.string.network_unavailiable);
            }
            ((NewMainActivity) getActivity()).dismissProgress();
            showDialog(errMsg, null, DialogType.ERROR);
        }
    }

    @Override
    protected void onSetup() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BroadcastActions.transferNotificationAction);
        // The receiver is registered here and unregistered in onTearDown only if this flag was
        // set.
        getActivity().registerReceiver(statusReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onTearDown() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver);
        }
    }

    @Override
    protected void onPaused() {
        // The activity intent is replaced with an empty one. The "serial" extra then scrolls to
        // its row only on the first resume after it arrived, and later reloads read 0.
        Intent intent = new Intent();
        getActivity().setIntent(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // initViews is skipped while the service is unavailable, so the list fields stay null.
        // This return avoids starting transfer requests in that state.
        if (isServiceUnavailable()) {
            return;
        }
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                final String verificationCode = intent.getStringExtra("verification_code");

                // The request is posted to run after onActivityResult returns instead of being
                // sent from inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                        VerifyTransferRequest request = new VerifyTransferRequest(verifyCallback);
                        request.setParameter(selectedRecord.serial, verificationCode, selectedRecord.receiverNickname, selectedRecord.points);
                        request.send();
                    }
                });
            } else {
                // With no result intent there is no button value to read, so nothing is resent.
                if (intent == null)
                    return;

                // When the input dialog is closed without OK, a button value of 2 asks for a new
                // SMS code. Any other value does nothing.
                int action = intent.getIntExtra("onButtonClick", 0);
                if (action == 2) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                            SendSMSCodeRequest request = new SendSMSCodeRequest(confirmCallback);
                            request.setParameter(selectedRecord.serial);
                            request.send();
                        }
                    });
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built once and reused across view recreation, so the lists and adapters keep
        // their rows.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                initViews();
            }
        }

        // The cached rootView may still be attached to the container from an earlier onCreateView.
        // A view that already has a parent cannot be added to another one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    protected void onResumed() {
        reloadRecords();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_transfer_center;
    }

    private void initViews() {
        // out
        outLayout = (LinearLayout) rootView.findViewById(R.id.transferCenter_ll_outLayout);
        outList = (XListView) rootView.findViewById(R.id.transferCenter_lv_outList);
        outList.setPullLoadEnable(true);
        outList.setPullRefreshEnable(false);
        outList.setXListViewListener(outListListener);

        // in
        inLayout = (LinearLayout) rootView.findViewById(R.id.transferCenter_ll_inLayout);
        inList = (XListView) rootView.findViewById(R.id.transferCenter_lv_inList);
        inList.setPullLoadEnable(true);
        inList.setPullRefreshEnable(false);
        inList.setXListViewListener(inListListener);

        noBodyHint = (TextView) rootView.findViewById(R.id.transferCenter_tv_nobodyHint);
    }

    private void setupAdapter(int which) {
        if (adapters[which] == null) {
            if (which == 1) {
                adapters[which] = new TransferListAdapter(getContext(), inItems, which);

                inList.setVisibility(View.VISIBLE);
                inList.setAdapter(adapters[which]);

            } else {
                adapters[which] = new TransferListAdapter(getContext(), outItems, which);

                outList.setVisibility(View.VISIBLE);
                outList.setAdapter(adapters[which]);
            }
        }

        // Focus runs only from setupAdapter, which the callbacks call only while the adapter is
        // still null. Clearing serialToFocus after a match means the incoming list is not searched
        // once the outgoing list has the row.
        if (serialToFocus > 0) {
            int count = adapters[which].getCount();
            for (int i = 0; i < count; i++) {
                int serial = ((TransferMasterData.TransferRecord) adapters[which].getItem(i)).serial;
                if (serial == serialToFocus) {
                    serialToFocus = 0;
                    if (which == 1) {
                        inList.setSelection(i);
                    } else {
                        outList.setSelection(i);
                    }
                    break;
                }
            }
        }
    }

    private void updateEmptyHints() {
        // The shared hint stays visible only when both lists are empty. Either non-empty list
        // hides it.
        noBodyHint.setVisibility(View.VISIBLE);

        if (outItems.size() == 0) {
            outLayout.setVisibility(View.GONE);
        } else {
            noBodyHint.setVisibility(View.GONE);
            outLayout.setVisibility(View.VISIBLE);
        }

        if (inItems.size() == 0) {
            inLayout.setVisibility(View.GONE);
        } else {
            noBodyHint.setVisibility(View.GONE);
            inLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showTransferConfirm(UserInfo user, String timeString, Double point) {
        // Any earlier confirm dialog is closed so that only one is showing.
        dismissConfirmDialog();

        confirmDialog = new TransferConfirmDialog(getContext(), ScreenScale.getScale());
        confirmDialog.setNickname(user.nickname);
        confirmDialog.setAvatar(user.avatarUrl);
        confirmDialog.setLevel(user.level);
        confirmDialog.setVipLevel(user.vipLevel);
        confirmDialog.setTitle(user.title);

        confirmDialog.setCreateDate(timeString);

        confirmDialog.setPoint(point);
        confirmDialog.setRemind(getString(R.string.transferConfirm_send_hint));

        confirmDialog.setConfirmIcon(R.drawable.common_dialog_text_iknow2);
        confirmDialog.setCancelIcon(R.drawable.common_dialog_text_cancelsend);

        confirmDialog.setConfirmListener(new TransferConfirmDialog.TransferConfirmListener() {
            @Override
            public void onCancel() {
                dismissConfirmDialog();
            }

            @Override
            public void onConfirm() {
                dismissConfirmDialog();

                ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                TrustCheckRequest request = new TrustCheckRequest(trustCheckCallback);
                request.setParameter(selectedRecord.serial);
                request.send();
            }
        });
        confirmDialog.show();
    }


    public void dismissCommonDialog() {
        if (commonDialog != null) {
            commonDialog.dismiss();
            commonDialog = null;
        }
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private void dismissImageHint() {
        // The timer is cancelled only while the hint is still showing. A hint already closed by
        // its button leaves the posted task to run on its own.
        if (imageHintDialog != null && imageHintDialog.isShowing()) {
            handler.removeCallbacks(dismissTask);
            imageHintDialog.dismiss();
            imageHintDialog = null;
        }
    }

    protected CommonDialog createCommonDialog(Context context, CommonDialog.Style style) {
        // Only one CommonDialog exists at a time. Creating a new one dismisses the previous one.
        dismissCommonDialog();
        commonDialog = new CommonDialog(context, style, ScreenScale.getScale());
        return commonDialog;
    }

    /**
     * This resets both lists to their first page and drops all cached rows and head offsets. The
     * two lists therefore start from the same state, with pageNumbers 1 and offsets 0.
     */
    public void reloadRecords() {
        // 刷新當下直接採用第一頁資料做刷新，另避免不對齊，會強制提升到第一頁
        ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
        // A "serial" extra on the activity intent selects the row to scroll to once the adapter is
        // first built. It is 0 when absent.
        serialToFocus = getActivity().getIntent().getIntExtra("serial", 0);
        outItems.clear();
        inItems.clear();

        pageNumbers[0] = 1;
        pageNumbers[1] = 1;

        offsets[0] = 0;
        offsets[1] = 0;

        outList.setPullLoadEnable(true);
        inList.setPullLoadEnable(true);
        outList.setPullRefreshEnable(false);
        inList.setPullRefreshEnable(false);

        updateEmptyHints();

        // The flag makes outRecordCallback chain the incoming request. Without it, the incoming
        // list would stay empty after clearing.
        reloadPending = true;
        TransferMasterRequest request = new TransferMasterRequest(outRecordCallback);
        request.setParameter(false, 2, pageNumbers[0], 30);
        request.send();
    }

    public void showDialog(String title, String message, DialogType type) {
        // Dialogs are not built for an activity that is finishing.
        if (getActivity().isFinishing()) return;
        // dialogType is stored before the dialog is built, and dialogListener branches on it.
        // Showing any other dialog changes what the right button of a still-open dialog will send.
        dialogType = type;
        switch (type) {
            case CONFIRM: {
                CommonDialog dialog = createCommonDialog(getContext(), CommonDialog.Style.NORMAL);
                dialog.setTitleHtml(title);
                dialog.setMessage(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_verificationcode, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setListener(dialogListener);

                dialog.show();
            }
            break;
            case ERROR:
            case SUCCESS: {
                CommonDialog dialog = createCommonDialog(getContext(), CommonDialog.Style.SINGLE);
                // Error and success text goes into the title, and the message argument is ignored
                // for these types.
                dialog.setTitleHtml(title);
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setListener(dialogListener);
                dialog.show();
            }
            break;
            case IMAGE_AGREE: {
                imageHintDialog = new ImageHintDialog(getContext(), ImageHintDialog.Style.AGREE, ScreenScale.getScale());
                imageHintDialog.setButtonMode(ImageHintDialog.ButtonMode.SINGLE);
                imageHintDialog.setConfirmButton(R.string.transferCenter_dialog_agree, getResources().getColor(R.color.c1_white_01), R.drawable.system_float_btn_green);
                imageHintDialog.setButtonListener(imageDialogListener);
                imageHintDialog.show();
                // The agree and cancel image hints close themselves after 2,000 ms unless a button
                // closes them first.
                handler.postDelayed(dismissTask, 2000);
            }
            break;
            case IMAGE_CANCEL: {
                imageHintDialog = new ImageHintDialog(getContext(), ImageHintDialog.Style.CANCEL, ScreenScale.getScale());
                imageHintDialog.setButtonMode(ImageHintDialog.ButtonMode.SINGLE);
                imageHintDialog.setConfirmButton(R.string.transferCenter_dialog_cancel, getResources().getColor(R.color.c1_white_01), R.drawable.system_float_btn_red);
                imageHintDialog.setButtonListener(imageDialogListener);
                imageHintDialog.show();
                handler.postDelayed(dismissTask, 2000);
            }
            break;
            case SEND_CANCEL:
            case RECEIVE_CANCEL: {
                CommonDialog dialog = createCommonDialog(getContext(), CommonDialog.Style.NORMAL);
                dialog.setTitleHtml(title);
                dialog.setMessage(message);
                dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                dialog.setListener(dialogListener);
                dialog.show();
            }
            break;
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        private final TransferMasterData.TransferRecord record;

        public ButtonClickListener(TransferMasterData.TransferRecord r) {
            record = r;
        }

        @Override
        public void onClick(View view) {
            // Later dialogs and callbacks read selectedRecord. Each button press replaces it,
            // including one made while an earlier flow is still running.
            selectedRecord = record;

            int id = view.getId();
            if (id == R.id.transferCenterItem_btn_agree) {
                FirebaseAnalyticsHelper.logEventSimple(TransferCenterFragment.this.getClass().getName(),
                        "transferCenterItem_btn_agree");
                if (record.status.equals("1")) {
                    // 同意轉入
                    ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_connecting));
                    TransferConfirmRequest request = new TransferConfirmRequest(actionCallback = new ActionCallback(true));
                    // Action 1 accepts an incoming transfer. The ActionCallback flag picks the
                    // agree image on success.
                    request.setParameter(record.serial, 1, record.senderNickname, record.points);
                    request.send();
                } else {
                    // 發送轉出
                    UserInfo user = UserInfoCache.getUserByNickname(record.receiverNickname);
                    // A receiver already in the cache skips the nickname search and goes straight
                    // to the member detail request.
                    if (user != null) {
                        SearchSingleMemberDetailRequest request = new SearchSingleMemberDetailRequest(memberDetailCallback = new MemberDetailCallback(user.jid));
                        request.setParameter(user.account);
                        request.send();
                    } else {
                        ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
                        SearchMemberDataRequest request = new SearchMemberDataRequest(userCallback);
                        // The receiver is looked up by nickname using search mode 2.
                        request.setParameter(2, new String[]{record.receiverNickname});
                        request.send();
                    }
                }
            } else if (id == R.id.transferCenterItem_btn_cancel) {
                FirebaseAnalyticsHelper.logEventSimple(TransferCenterFragment.this.getClass().getName(),
                        "transferCenterItem_btn_cancel");
                // A cancel counts as a refusal by the receiver when the row awaits this user's
                // acceptance (status "1"). It also counts as one when this user is not the sender.
                // Otherwise the sender is cancelling their own transfer.
                if (record.status.equals("1") || !record.senderNickname.equals(ModelHelper.getString(GlobalModel.MemberFields.NICKNAME))) {
                    // 拒絕轉入
                    showDialog(getString(R.string.transferCenter_titleHint), getString(R.string.transferCenter_message_cancelHint), DialogType.RECEIVE_CANCEL);
                } else {
                    showDialog(getString(R.string.transferCenter_titleHint), getString(R.string.transferCenter_message_cancelHint), DialogType.SEND_CANCEL);
                }
            }
        }
    }

    /**
     * This wraps a server record with UI-only flags. Every new instance starts in progress, with
     * cancel shown and page 1.
     */
    private class PendingRecord extends TransferMasterData.TransferRecord {
        boolean inProgress;
        public boolean cancelHidden;
        public int page;

        public PendingRecord(TransferMasterData.TransferRecord record) {
            serial = record.serial;
            type = record.type;
            time = record.time;
            senderNickname = record.senderNickname;
            receiverNickname = record.receiverNickname;
            points = record.points;
            status = record.status;
            step = record.step;

            inProgress = true;
            cancelHidden = false;
            page = 1;
        }
    }

    class TransferListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<PendingRecord> items;
        private final int listType;

        public class ViewHolder {
            public TextView timeText;
            public TextView numberText;
            public TextView nicknameText;
            public TextView pointText;
            public CustomButton agreeButton;
            public CustomButton cancelButton;
            public TextView hintText;
            public boolean pending;

            public ViewHolder(TextView time, TextView number, TextView nickname, TextView p
                    , CustomButton cBtn, CustomButton lBtn, TextView hint) {
                this.timeText = time;
                this.numberText = number;
                this.nicknameText = nickname;
                this.pointText = p;
                this.agreeButton = cBtn;
                this.cancelButton = lBtn;
                this.hintText = hint;
            }
        }


        public TransferListAdapter(Context context, List<PendingRecord> data, int type) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
            this.listType = type;
        }

        @Override
        public int getCount() {
            return items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            PendingRecord data = (PendingRecord) getItem(position);

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.transfer_center_list_item, parent, false);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.transferCenterItem_tv_time),
                        (TextView) convertView.findViewById(R.id.transferCenterItem_tv_number),
                        (TextView) convertView.findViewById(R.id.transferCenterItem_tv_nickname),
                        (TextView) convertView.findViewById(R.id.transferCenterItem_tv_point),
                        (CustomButton) convertView.findViewById(R.id.transferCenterItem_btn_agree),
                        (CustomButton) convertView.findViewById(R.id.transferCenterItem_btn_cancel),
                        (TextView) convertView.findViewById(R.id.transferCenterItem_tv_hintText));

                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                // Recycled rows may carry buttons or a hint shown for another status. They are
                // hidden first because the branches below only make views visible.
                holder = (ViewHolder) convertView.getTag();
                holder.agreeButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);
                holder.hintText.setVisibility(View.GONE);
            }

            // A new listener is bound on every bind, because a recycled row now shows a different
            // record.
            ButtonClickListener btnListener = new ButtonClickListener(data);
            holder.agreeButton.setOnClickListener(btnListener);
            holder.cancelButton.setOnClickListener(btnListener);

            holder.timeText.setText(data.time);
            holder.numberText.setText(getString(R.string.transferCenter_number, data.serial));

            if (listType == 1) {
                holder.nicknameText.setText(getString(R.string.transferCenter_nickname, data.senderNickname));
                // "%,.0f" rounds to whole points and groups digits in the default locale. For
                // example, 12345.6 shows as "12,346" where the comma is the group separator.
                holder.pointText.setText(getString(R.string.transferCenter_inPoint, String.format("%,.0f", data.points)));
            } else {
                holder.nicknameText.setText(getString(R.string.transferCenter_nickname, data.receiverNickname));
                holder.pointText.setText(getString(R.string.transferCenter_outPoint, String.format("%,.0f", data.points)));
            }

            String status = data.status;
            // Status "1" is an incoming transfer waiting for acceptance, and status "2" is an
            // outgoing transfer waiting to be sent. Any other status text is shown as a hint.
            if (status.equals("1")) {
                // 同意轉入
                holder.agreeButton.setVisibility(View.VISIBLE);
                holder.agreeButton.setText(R.string.transferCenter_agree);
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setText(R.string.topbar_btn_cancel);
            } else if (status.equals("2")) {
                // 發送轉出
                holder.agreeButton.setVisibility(View.VISIBLE);
                holder.agreeButton.setText(R.string.transferCenter_sendPointBtn);
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setText(R.string.topbar_btn_cancel);
            } else {
                holder.hintText.setVisibility(View.VISIBLE);

                holder.pending = data.inProgress;
                if (holder.pending) {
                    // The ellipsis marks a row still in progress. PendingRecord always starts with
                    // inProgress set to true.
                    holder.hintText.setText(status + "…");
                } else {
                    holder.hintText.setText(status);
                }

                if (!data.cancelHidden) {
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.cancelButton.setText(R.string.transferCenter_dialog_cancel);
                }
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows themselves never respond to taps. Only the agree and cancel buttons act.
            return false;
        }
    }
}
