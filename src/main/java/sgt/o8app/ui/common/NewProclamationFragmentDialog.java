/*
 * Shows a web bulletin page in a frameless dialog and lets that page drive the app through a
 * JavaScript bridge registered as "MobileApp". onInit builds the bulletin address, shows a loading
 * overlay and registers the purchase-result handler. onCreateView sets up the WebView, which
 * starts the load, and clears the new-message flag. The page client hides the overlay when a page
 * finishes, closes the dialog if loading runs past a configured timeout, keeps same-host links
 * inside the view and sends other hosts to the browser. Bridge calls open app tabs or screens,
 * record which activity articles were read, and hand purchases to the bank tab. The result of a
 * purchase returns to the page through sysToWeb_PurchaseLimit.
 */
package sgt.o8app.ui.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseDialogFragment;
import app.debug.Diagnostics;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.RemoteConfig;
import sgt.o8app.main.PerformanceTracer;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bag.BagFragment;
import sgt.o8app.ui.bank.NewBankFragment;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.login.RegisterActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.tools.TrackException;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.CheckRechargeRequest;

public class NewProclamationFragmentDialog extends BaseDialogFragment {
    /**
     * Stays empty until onInit finds a WebsiteFacade. While it is empty, setupWebView loads
     * nothing and isBulletinHost compares hosts against an empty address.
     */
    private String bulletinUrl = "";
    private View rootView;
    /**
     * onReceivedTitle closes the dialog for any page title that does not contain this text.
     */
    final public String bulletinTitle = "APP公告";
    private WebView webView = null;
    /**
     * Holds the activity captured in onInit. Many paths cast it to NewMainActivity or Activity, so
     * the dialog expects to be hosted by that activity.
     */
    private Context hostContext;
    private LoadingDialogFragment progressDialog = null;
    /**
     * Created in onCreateView. The timeout task and closeAndRefresh post through it, so it must
     * exist before either runs.
     */
    private Handler mainHandler = null;
    private boolean receiverRegistered = false;
    /**
     * Mirrors the value last written to the showRedPoint key by the bridge methods.
     */
    private boolean hasRedPoint = false;

    /**
     * Number of ids in the last list passed to webToSys_activeShowList. webToSys_readActive
     * compares against it, so it stays 0 until the page sends a list.
     */
    private int activeCount = 0;
    /**
     * Holds the "data" text from the last webToSys_Purchase call. It is echoed back to the page
     * with the purchase result and then cleared.
     */
    private String pendingData = "";
    private String pendingPayload = "";
    /**
     * At most one timer is pending: onPageStarted cancels the old one before creating a new one,
     * and onPageFinished and onTearDown cancel it.
     */
    private Timer loadTimeoutTimer = null;

    // for purchase result
    private ActivityResultLauncher<Intent> activityResultLauncher;

    public NewProclamationFragmentDialog() {
    }

    private class JavaScriptInterface {
        /**
         * Returns true only when every character is a digit. For example, "42" passes, while "4a"
         * and "-1" fail because 'a' and '-' are not digits.
         */
        private boolean isNumeric(String str) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        JavaScriptInterface() {
        }

        private static void onJsResult(String s) {
        }

        @JavascriptInterface
        public void trackEvent(String jsonData) {
            FirebaseAnalyticsHelper.logJsonEvent(jsonData);
        }

        @JavascriptInterface
        public String webToSys_GetData() {
            // Returns whatever text the page last stored with webToSys_StoreData, so the page can
            // keep its own state across dialog openings.
            return ModelHelper.getString(GlobalModel.UserKeys.storedData);
        }

        @JavascriptInterface
        public void webToSys_StoreData(String data) {
            ModelHelper.setString(GlobalModel.UserKeys.storedData, data);
        }

        @JavascriptInterface
        public void webToSys_ChangePage(String sub) {
            switch (sub) {
                case "1": {
                    final Intent intent = new Intent(hostContext, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.BOX.ordinal());
                    getContext().startActivity(intent);
                    break;
                }
                case "2": {
                    final Intent intent = new Intent(hostContext, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CARD.ordinal());
                    getContext().startActivity(intent);
                    break;
                }
                case "3": {
                    final Intent intent = new Intent(hostContext, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.GIFT.ordinal());
                    getContext().startActivity(intent);
                    break;
                }
                case "4": {
                    final Intent intent = new Intent(hostContext, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.BAG.ordinal());
                    intent.putExtra("sub_page_index", BagFragment.Tab.CAMPAIGN.ordinal());
                    getContext().startActivity(intent);
                    break;
                }
                case "5":
                    ((NewMainActivity) hostContext).selectTabAlt(NewMainActivity.Tab.GAME);
                    break;
                case "6":
                    // While a game activity exists, the bank page is not opened; a bank message
                    // dialog is shown on the host activity instead.
                    if (GameActivity.getGameActivity() == null) {
                        Intent intentB = new Intent(hostContext, NewMainActivity.class);
                        intentB.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentB.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        intentB.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                        getContext().startActivity(intentB);
                    } else {
                        ((NewMainActivity) hostContext).showDialog(getContext().getString(R.string.bank_stop_auto_title), null, NewMainActivity.DialogType.BANK_MESSAGE);
                    }
                    break;
                case "7":
                    // Same guard as code 6, but the message dialog uses the passbook dialog type.
                    if (GameActivity.getGameActivity() == null) {
                        Intent intentC = new Intent(hostContext, NewMainActivity.class);
                        intentC.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentC.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                        intentC.putExtra("sub_page_index", NewBankFragment.Tab.PASSBOOK.ordinal());
                        getContext().startActivity(intentC);
                    } else {
                        ((NewMainActivity) hostContext).showDialog(getContext().getString(R.string.bank_stop_auto_title), null, NewMainActivity.DialogType.BANK_PASSBOOK);
                    }
                    break;
                case "8":
                    Intent intentPot = new Intent(getContext(), MemberPortfolioActivity.class);
                    getContext().startActivity(intentPot);
                    break;
                case "9":
                    Intent intentSubscription = new Intent(hostContext, NewMainActivity.class);
                    intentSubscription.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intentSubscription.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intentSubscription.putExtra("sub_page_index", NewBankFragment.Tab.SUBSCRIPTION.ordinal());
                    getContext().startActivity(intentSubscription);
                    break;
                case "10":
                    Intent intentSerialNumber = new Intent(hostContext, NewMainActivity.class);
                    intentSerialNumber.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intentSerialNumber.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
                    intentSerialNumber.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                    getContext().startActivity(intentSerialNumber);
                    break;
                // Opens the account screen in its non-register mode, prefilled with the stored
                // account and source id.
                case "11":
                    Intent intentMember = new Intent(hostContext, RegisterActivity.class);
                    intentMember.putExtra("is_register", false);
                    intentMember.putExtra("account", ModelHelper.getString(GlobalModel.MemberFields.ACCOUNT));
                    intentMember.putExtra("account_existed", true);
                    intentMember.putExtra("source_id", ModelHelper.getInt(GlobalModel.MemberFields.SOURCE_ID));
                    intentMember.putExtra("comeFrom", 1);
                    getContext().startActivity(intentMember);
                    break;
            }
            // Runs after every branch, including unmatched codes, so the bulletin always closes
            // after a page change request.
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_ChangeTab(String tab) {
            Intent intent = new Intent(hostContext, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            switch (tab) {
                case "1":
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
                    break;
                case "2":
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.PRODUCT_PACKAGE.ordinal());
                    break;
                case "3":
                    intent.putExtra("sub_page_index", NewBankFragment.Tab.SERIAL_NUMBER.ordinal());
                    break;
            }
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_OpenWebView(String title, String url) {
            // Drops rapid repeat taps so one tap does not open two pages.
            if (ClickGuard.isFastClick()) return;
            FirebaseAnalyticsHelper.logEventSimple(NewProclamationFragmentDialog.this.getClass().getName(), "click_webview_popup_bulletin_success");
            // A page on another host than the bulletin's opens in the browser, as its links do.
            Uri target = Uri.parse(url);
            if (!isBulletinHost(target)) {
                openInBrowser(target);
            } else if (title.isEmpty()) {
                // Posted to the UI thread because a dialog cannot be built on the bridge's
                // background thread.
                getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         new WebViewDialogV2(getContext(), url).show();
                     }
                 });
            } else {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                // Set before the new activity starts, so the game menu can skip its stored offer
                // popup when the user comes back.
                GameMenuFragment.skipStoredOfferPopup = true;
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void webToSys_OpenBrowser(String url) {
            // Null or empty URLs are ignored; any other string is handed to the system VIEW action
            // as is.
            if (url == null || url.isEmpty()) {
                return;
            }
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }

        @JavascriptInterface
        public void webToSys_CloseWebView() {
            FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "popup_op");
            // Leaves through closeAndRefresh, so the main screen is refreshed as well as the
            // dialog being closed.
            closeAndRefresh();
        }

        @JavascriptInterface
        public void webToSys_JoinGame(int game_id, int group_id) {
            if (GameActivity.getGameActivity() != null || GameWebViewActivity.getInstance() != null || H5GameWebViewActivity.getInstance() != null) {
                ((NewMainActivity) getActivity()).showDialog(getString(R.string.op_page_index_text_01), null, NewMainActivity.DialogType.MESSAGE);
            } else if (game_id > 0 && group_id > 0) {
                Intent intent = new Intent(getContext(), NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                intent.putExtra("gameid", game_id);
                intent.putExtra("groupid", group_id);
                startActivity(intent);
                dismissAllowingStateLoss();
            }
        }

        @JavascriptInterface
        public void webToSys_OtherToBank(String skuId) {
            ModelHelper.setString(GlobalModel.UserKeys.bankTargetId, skuId);
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            startActivity(intent);
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimitToBank(int limitId) {
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            // Passes the limit id as an int extra under the same key that webToSys_PurchaseLimit
            // fills with a String.
            intent.putExtra("xian_liang_skuid", limitId);
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_IsShowRedPoint(int status) {
            hasRedPoint = status == 0;
            ModelHelper.setBoolean(GlobalModel.UserKeys.showRedPoint, hasRedPoint);
        }

        @JavascriptInterface
        public void webToSys_PurchaseLimit(String skuId, String data) {
            Intent intent = new Intent(getContext(), NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.XIAN_LIANG.ordinal());
            intent.putExtra("xian_liang_skuid", skuId);
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_Purchase(String json) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            String skuId = jsonObj.optString("SkuID", "");
            pendingData = jsonObj.optString("data", "");

            ModelHelper.setString(GlobalModel.UserKeys.bankTargetId, skuId);
            Intent intent = new Intent(hostContext, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.TOP_UP.ordinal());
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public void webToSys_Gift_Purchase(String gift_info) {
            ModelHelper.setString(GlobalModel.UserKeys.giftPurchaseData, gift_info);

            Intent intent = new Intent(hostContext, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("page_index", NewMainActivity.Tab.BANK.ordinal());
            intent.putExtra("sub_page_index", NewBankFragment.Tab.PRODUCT_PACKAGE.ordinal());
            startActivity(intent);
            dismissAllowingStateLoss();
        }

        @JavascriptInterface
        public String webToSys_newsShow(int newsId) {
            final DataEntry dataKey = GlobalModel.UserKeys.newsShowCount;
            int newsShowCount = ModelHelper.getInt(dataKey);
            if (newsShowCount < newsId) {
                ModelHelper.setInt(dataKey, newsId);
                return "true";
            } else return "false";
        }

        @JavascriptInterface
        public String webToSys_activeShow(int ativeId) {
            final DataEntry dataKey = GlobalModel.UserKeys.activeShowCount;
            int activeShowCount = ModelHelper.getInt(dataKey);
            if (activeShowCount < ativeId) {
                ModelHelper.setInt(dataKey, ativeId);
                return "true";
            } else return "false";
        }

        @JavascriptInterface
        public void webToSys_readActive(String readActiveId) {
            try {
                boolean showRedPoint = false;
                String readActiveStr = ModelHelper.getString(GlobalModel.UserKeys.readActiveIds);
                // Splitting an empty string would give one empty element, so the empty case is
                // mapped to an empty array instead.
                String[] readActiveArray = readActiveStr.isEmpty() ? new String[0] : readActiveStr.split(",");
                List<String> arrayList = new ArrayList<>(Arrays.asList(readActiveArray));
                boolean checkReadId = false;
                for (int i = 0; i < arrayList.size(); i++) {
                    String activeId = arrayList.get(i);
                    if (readActiveId.equals(activeId)) {
                        checkReadId = true;
                    }
                }
                if (isNumeric(readActiveId) && !checkReadId) {
                    String newActiveStr = readActiveId;
                    if (!readActiveStr.isEmpty()) {
                        newActiveStr = readActiveStr + "," + readActiveId;
                    }
                    ModelHelper.setString(GlobalModel.UserKeys.readActiveIds, newActiveStr);
                    showRedPoint = activeCount == arrayList.size() + 1;
                    hasRedPoint = showRedPoint;
                    ModelHelper.setBoolean(GlobalModel.UserKeys.showRedPoint, hasRedPoint);
                }
            } catch (Exception e) {
                Logger.error("webToSys_readActive Exception = " + e);
            }
        }

        @JavascriptInterface
        public void webToSys_activeShowList(String activeListStr) {
            try {
                // Any parse failure in the two helpers below is caught by the catch at the end of
                // this method. In that case nothing is stored and the page gets no reply.
                ArrayList<Integer> arrActiveList = new ArrayList();
                ArrayList<Integer> arrReadActiveList = new ArrayList();

                parseActiveList(arrActiveList, activeListStr);
                loadReadActiveList(arrReadActiveList);

                //排除可能被刪除的文章id紀錄
                arrReadActiveList.retainAll(arrActiveList);

                activeCount = arrActiveList.size();
                hasRedPoint = activeCount == arrReadActiveList.size();
                ModelHelper.setBoolean(GlobalModel.UserKeys.showRedPoint, hasRedPoint);

                JSONArray arrResult = new JSONArray();
                for (int i = 0; i < arrReadActiveList.size(); i++) {
                    arrResult.put(arrReadActiveList.get(i));
                }
                postActiveListToWeb(arrResult);

            } catch (Exception e) {
                Logger.error("webToSys_activeShowList Exception = " + e);
            }
        }

        private void loadReadActiveList(ArrayList<Integer> arrReadActiveList) {
            String readActiveStr = ModelHelper.getString(GlobalModel.UserKeys.readActiveIds);
            // An empty stored string splits into one empty element, which the check below skips. A
            // non-numeric element makes parseInt throw.
            String[] readActiveArray = readActiveStr.split(",");
            for (String id : readActiveArray) {
                if (!id.equals("")) {
                    arrReadActiveList.add(Integer.parseInt(id));
                }
            }
        }

        private void parseActiveList(ArrayList<Integer> arrActiveList, String activeListStr) {
            // The cast and getAsJsonArray throw if the text is not an object holding a "data"
            // array of numbers.
            JsonObject jObject = (JsonObject) JsonParser.parseString(activeListStr);
            JsonArray idsArray = jObject.get("data").getAsJsonArray();

            for (int i = 0; i < idsArray.size(); i++) {
                arrActiveList.add(idsArray.get(i).getAsInt());
            }
        }

        private void postActiveListToWeb(JSONArray arrResult) {
            // Evaluating script on the WebView must happen on the UI thread, and this is called
            // from the bridge thread. requireActivity throws if the dialog is already detached.
            requireActivity().runOnUiThread(() -> sendActiveListToWeb(arrResult));
        }

        private void sendActiveListToWeb(JSONArray arrResult) {
            JSONObject callback = new JSONObject();
            try {
                callback.put("data", arrResult);
            } catch (JSONException e) {
                Logger.error("sendReadActiveListToWebView JSONException = " + e);
            }
            // The JSON text is placed inside single quotes, so the page's activeShowList receives
            // it as a string and must parse it itself.
            final String jsCall = String.format("javascript:window.activeShowList('%s')", callback);
            webView.evaluateJavascript(jsCall, value -> onJsResult(value));

        }
    }

    /** True for a page of the bulletin's own host, which the dialog loads itself. */
    private boolean isBulletinHost(Uri target) {
        // Compares hosts only, so scheme, port and path do not matter. A URL with no host yields
        // false, which sends it to the browser.
        return target.getHost() != null && target.getHost().equals(Uri.parse(bulletinUrl).getHost());
    }

    /** A page of another host than the bulletin's: the phone's browser opens it. */
    private void openInBrowser(Uri target) {
        try {
            // When no installed app handles the URL, the error is logged and the dialog stays as
            // it is.
            startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
            Logger.error("url: " + target + " error: " + e.getMessage());
        }
    }

    private class ProclamationWebViewClient extends android.webkit.WebViewClient {
        private Context context;

        public ProclamationWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("url: " + url);
            Uri target = Uri.parse(url);
            if (isBulletinHost(target)) {
                view.loadUrl(url);
            } else {
                openInBrowser(target);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            // Hides the loading overlay, stops the timeout, and shows the WebView, which
            // setupWebView leaves invisible until the first page finishes.
            dismissProgress();
            if (loadTimeoutTimer != null) {
                loadTimeoutTimer.cancel();
            }
            webView.setVisibility(View.VISIBLE);
            super.onPageFinished(webview, url);
            PerformanceTracer.stopTrace("ShowAppBulletin");
        }

        @Override
        public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
            // Without a main activity instance the method returns before starting any timeout or
            // calling super.
            if (NewMainActivity.getInstance() == null) return;
            Logger.debug("url: " + url);

            if (ModelHelper.getBoolean(GlobalModel.GameFields.timeoutEnabled)) {
                if (loadTimeoutTimer != null) {
                    loadTimeoutTimer.cancel();
                }
                // Timer tasks run on the timer's own thread. The overlay is therefore dismissed
                // through mainHandler, and closeAndRefresh posts its own work to the main thread.
                loadTimeoutTimer = new Timer();
                loadTimeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Diagnostics.recordExceptionWithKeys(new TrackException("NewAppDialogLoadingError"),null);
                        mainHandler.post(() -> dismissProgress());
                        closeAndRefresh();
                    }
                }, RemoteConfig.getTimeout(0));
            }
            super.onPageStarted(webview, url, bitmap);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            Logger.error("url: " + failingUrl + " error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Shows the loading overlay again after an error. It stays until a later page finishes
            // or the timeout closes the dialog.
            showProgress(getString(R.string.progress_message_loading));
        }

        @Override
        public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(webview, handler, error);
        }
    }

    private class ProclamationChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webview, String title) {
            super.onReceivedTitle(webview, title);
            // Any page whose title lacks bulletinTitle closes the dialog and its overlay, so
            // navigating to a same-host page with a different title ends the bulletin.
            if (!title.contains(bulletinTitle)) {
                dismiss();
                dismissProgress();
            }
        }
    }

    /**
     * Runs on the main thread through mainHandler, so it can be called from the bridge and timer
     * threads. If the host's tab helper is at step 3 or lower, it moves the helper to step 5 and
     * sends the host's refresh broadcast before dismissing. With no host or no helper, it only
     * dismisses.
     */
    private void closeAndRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hostContext !=null && ((NewMainActivity) hostContext).getTabHelper() != null) {
                    if (((NewMainActivity) hostContext).getTabHelper().getStep() <= 3) {
                        ((NewMainActivity) hostContext).getTabHelper().setStep(5, true, true);
                    }
                    ((NewMainActivity) hostContext).sendRefreshBroadcast();
                }
                dismiss();
            }
        });
    }

    public static NewProclamationFragmentDialog createInstance() {
        return new NewProclamationFragmentDialog();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWebView() {
        // Kept invisible until onPageFinished so a half-loaded page is not shown behind the
        // overlay.
        webView = rootView.findViewById(R.id.webview_wv_view);
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(getResources().getColor(R.color.cr18_transparent_03));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Without the cache, each opening fetches the bulletin fresh from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The page calls the bridge methods as MobileApp.webToSys_… from script.
        webView.addJavascriptInterface(new JavaScriptInterface(), "MobileApp");
        webView.setWebViewClient(new NewProclamationFragmentDialog.ProclamationWebViewClient(getActivity()));
        webView.setWebChromeClient(new NewProclamationFragmentDialog.ProclamationChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The scaled size is only logged; the fixed size and zoom below are what the view uses.
        Logger.debug("Scaled " + (int) (16.0F / getResources().getConfiguration().fontScale) + " " + getResources().getConfiguration().fontScale);
        webSettings.setDefaultFontSize(16);
        // A fixed 100% zoom keeps the page's text size independent of the system font scale.
        webSettings.setTextZoom( 100 ); // set text scale size

        if (!bulletinUrl.isEmpty()) {
            webView.loadUrl(bulletinUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupWebView needs rootView, so the layout must be inflated before it is called.
        rootView = inflater.inflate(R.layout.activity_new_proclamation_web_view, container, false);
        setupWebView();
        mainHandler = new Handler(Looper.getMainLooper());

        // Opening the bulletin counts as reading the news. The flag is cleared and a broadcast
        // with msgid 0 tells listeners to drop the news hint.
        ModelHelper.setBoolean(GlobalModel.GameFields.hasNewMessage, false);
        Intent intentNews = new Intent(AppConstants.BroadcastActions.updateNewsHintAction);
        intentNews.putExtra("msgid", 0);
        Objects.requireNonNull(getActivity()).sendBroadcast(intentNews);
        return rootView;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the host activity is gone, so a null activity ends
            // handling early.
            NewMainActivity mainActivity = (NewMainActivity)getActivity();
            if (mainActivity == null) {
                Logger.warn("NewsFragment receive broadcast when MainActivity has been destroyed.");
                return;
            }
            // While the game status flag is nonzero, only the host's progress overlay is dismissed
            // and the broadcast is otherwise ignored.
            if (ModelHelper.getInt(GlobalModel.GameFields.gameStatusFlag) != 0) {
                mainActivity.dismissProgress();
                return;
            }

            if (intent.getAction().equals(AppConstants.BroadcastActions.updateNewsHintAction)) {
                // Only a nonzero msgid clears the flag and rebroadcasts. The rebroadcast carries
                // msgid 0, so when this receiver gets it back it does nothing, which stops a loop.
                if (intent.getExtras().getInt("msgid") != 0) {
                    ModelHelper.setBoolean(GlobalModel.GameFields.hasNewMessage, false);

                    Intent intentNews = new Intent(AppConstants.BroadcastActions.updateNewsHintAction);
                    intentNews.putExtra("msgid", 0);
                    getActivity().sendBroadcast(intentNews);
                }
            }
        }
    };

    private void registerMessageReceiver() {
        // The flag prevents a second registration and lets unregistration skip a receiver that was
        // never registered; unregistering an unregistered receiver throws
        // IllegalArgumentException.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppConstants.BroadcastActions.updateNewsHintAction);
            getActivity().registerReceiver(messageReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterMessageReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            getActivity().unregisterReceiver(messageReceiver);
        }
    }

    private void onPayResult(ActivityResult result) {
        // Both a non-null result intent and RESULT_OK are needed for success. On success, the
        // recharge is checked with the server and the page gets result 1 with the returned
        // payLoad. Any other outcome sends 0 with an empty payload. Either way, the data saved by
        // webToSys_Purchase is echoed back.
        if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK) {
            new CheckRechargeRequest(rechargeCheckCallback).send();
            pendingPayload = result.getData().getStringExtra("payLoad");
            sendPurchaseResultToWeb(1, pendingPayload,pendingData);
        } else {
            sendPurchaseResultToWeb(0, "", pendingData);
        }
    }

    private void sendPurchaseResultToWeb(int result, String payload, String data) {
        ((Activity) hostContext).runOnUiThread(() -> evaluatePurchaseLimit(result, payload, data));

    }

    private void evaluatePurchaseLimit( int result, String payload, String data) {
        // string arguments are passed as quoted JS literals so their content cannot break out of the call
        final String jsCall = String.format("javascript:window.sysToWeb_PurchaseLimit('%s',%s,%s)",
                result,
                JSONObject.quote(payload),
                JSONObject.quote(data));
        webView.evaluateJavascript(jsCall, value -> {
        });
        // Clears both values after each report, so an old purchase's data cannot reach a later
        // result.
        pendingData = "";
        pendingPayload = "";
    }

    private CheckRechargeRequest.RechargeCallback rechargeCheckCallback = new CheckRechargeRequest.RechargeCallback() {
        @Override
        public void onSuccess(int amount, String token, String orderNo, String account, String channel, String note) {
            // Stores the amount, order number, account and channel from a successful recharge
            // check in shared game fields for other screens to read.
            ModelHelper.setInt(GlobalModel.GameFields.RECHARGE_AMOUNT, amount);
            ModelHelper.setString(GlobalModel.GameFields.rechargeOrderNo, orderNo);
            ModelHelper.setString(GlobalModel.GameFields.rechargeAccount, account);
            ModelHelper.setString(GlobalModel.GameFields.rechargeChannel, channel);
        }

        @Override
        public void onError(String jsString) {
            Logger.error("CheckRechargeRequest response Error:\n" + jsString);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume so the receiver is registered only while the dialog is in the
        // foreground.
        unregisterMessageReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerMessageReceiver();
    }

    @Override
    public void onInit(final Bundle savedInstanceState) {
        // Sets the fields that later steps depend on: hostContext is used by progress, navigation
        // and closeAndRefresh, and bulletinUrl by setupWebView.
        super.onInit(savedInstanceState);
        hostContext = getActivity();
        if  (WebsiteFacade.getInstance() != null) {
            // The address is the first site URL from WebsiteFacade plus the fixed bulletin path
            // and platform query, with the product name appended next.
            bulletinUrl = WebsiteFacade.getInstance().getUrl(0) + "/MVC/DynamicPages/MobileApp/News/Bulletin?Platform=android&ProductName=";
            bulletinUrl += "apk";
        }

        // Shown before any view exists, so the overlay covers the time until onPageFinished.
        showProgress(getString(R.string.progress_message_loading));

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.noAnimTheme);

        // The androidx rule is that registerForActivityResult must be called before the fragment
        // reaches the started state; results from the launched activity then arrive in
        // onPayResult.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPayResult(result));
    }

    @Override
    public void onTearDown() {
        super.onTearDown();
        // Cancelling the timer first keeps the timeout task from closing the dialog after
        // teardown.
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
        }
        // Releases the WebView's resources; the view must not be used after this call.
        if(webView != null)
        webView.destroy();
    }

    public void showProgress(final String progressMessage) {
        showProgressWithListener(progressMessage, null);
    }

    public void showProgressWithListener(final String progressMessage, DialogInterface.OnShowListener listener) {
        // Only one overlay exists at a time. A second call while one is showing only replaces its
        // message. The overlay is added to the host activity's fragment manager, not to this
        // dialog.
        if (progressDialog == null) {
            progressDialog = LoadingDialogFragment.newInstance(progressMessage, ScreenScale.getScale(), listener);
            FragmentTransaction progressTrans = ((NewMainActivity) hostContext).getSupportFragmentManager().beginTransaction();
            progressTrans.add(progressDialog, "progressFragment");
            progressTrans.commit();
        } else {
            progressDialog.setMessage(progressMessage);
        }
    }
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the reference lets the next showProgress create a fresh overlay.
            progressDialog = null;
        }
    }

    public void onActionBroadcast(final String action) {
        // A closed connection or a connection error ends the bulletin. Allowing state loss keeps
        // the dismiss from failing if the host has already saved its state.
        if (action.equals(AppConstants.BroadcastActions.connectionClosedAction)
                || action.equals(AppConstants.BroadcastActions.connectionErrorAction)) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with back or an outside touch goes through the same refresh path as the
        // page's close call.
        closeAndRefresh();
    }
}
