/*
 * Wraps one BillingClient in a process-wide singleton that reports setup and purchase outcomes
 * through Callback and Listener. init must run before getInstance returns non-null. launchPurchase
 * stores its Listener so that onPurchasesUpdated, which the client calls, can answer it once and
 * then forget it. release ends the connection and drops the singleton, so a later init builds a
 * new client.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app purchase helper over Google Play's billing client: connects (startSetup), sells one
 * product (launchPurchase) and hands the store's answer to the purchase listener.
 */
public class AppUtils implements PurchasesUpdatedListener {

    private static AppUtils instance = null;

    private final BillingClient client;
    private Listener purchaseListener = null;

    private AppUtils(Context context) {
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public static void init(Context context){
        // Keeps the application context, so an Activity passed in is not held by the singleton.
        if (instance == null)
            instance = new AppUtils(context.getApplicationContext());
    }

    /**
     * Null until init(Context) has run.
     */
    public static AppUtils getInstance()
    {
        return instance;
    }

    public static void release()
    {
        if (instance != null) {
            instance.client.endConnection();
            instance = null;
        }
    }

    public void startSetup(final Callback callback) {
        // Both outcomes reach one callback, so a drop after a successful setup calls it again with
        // false and the fixed message.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                callback.onSetupFinished(result.getResponseCode() == BillingClient.BillingResponseCode.OK,
                        result.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onSetupFinished(false, "billing service disconnected");
            }
        });
    }

    /** Opens the store's purchase screen for the product; the answer comes to the listener. */
    public void launchPurchase(Activity activity, String skuId, Listener listener) {
        // Stored first because the store's answer arrives later through onPurchasesUpdated; a
        // second launch replaces the first one's listener.
        purchaseListener = listener;
        BillingResult result;
        try {
            // Built from JSON holding only productId, e.g. {"productId":"coins_100"}.
            SkuDetails sku = new SkuDetails(new JSONObject().put("productId", skuId).toString());
            result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build());
        } catch (JSONException e) {
            result = BillingResult.newBuilder().setResponseCode(-1).setDebugMessage(e.getMessage()).build();
        }
        // Only an immediate launch failure, including the JSON error above, is reported here.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            listener.onPurchaseFinished(false, result.getDebugMessage(), null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Taken and cleared first, so each launch gets at most one answer here, and updates with
        // no pending launch are dropped.
        Listener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null)
            return;
        // Success needs an OK code and a non-empty list; only the first purchase is passed on,
        // with an empty message.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty())
            listener.onPurchaseFinished(true, "", purchases.get(0));
        else
            listener.onPurchaseFinished(false, result.getDebugMessage(), null);
    }

    public interface Handler2 {
    }

    public interface Callback
    {
        void onSetupFinished(boolean success, String message);
    }

    public interface Listener
    {
        /** purchase is the paid purchase when success, else null. */
        void onPurchaseFinished(boolean success, String message, Purchase purchase);
    }

}
