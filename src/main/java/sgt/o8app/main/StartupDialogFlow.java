/*
 * Runs a chain of startup requests and dialogs on the main screen: VIP upgrade check, daily
 * special offer, app bulletin, then VIP points. setStep records the current step and dispatches it
 * to handleStep, which either sends a request or shows a dialog. Each request listener or dialog
 * close calls setStep with the following step, so control passes asynchronously from one step to
 * the next until step 999. The tab host must be set before steps 2 and 3 run, because both read
 * the current tab.
 */
package sgt.o8app.main;

import android.content.Context;
import android.content.Intent;

import response.ConfirmVipUpgradeResponse;
import response.ItemListResponse;
import response.SpecialOfferResponse;
import response.UpgradeVipLevelResponse;
import response.VipPointResponse;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.BonusOfferDialog;
import sgt.o8app.ui.common.CustomFragmentTabHost;
import sgt.o8app.ui.common.UpgradeCardDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.ConfirmVipUpgradeRequest;
import sgt.utils.website.request.GetSpecialOfferRequest;
import sgt.utils.website.request.GetUpgradeVipLevelRequest;
import sgt.utils.website.request.GetVipPointRequest;

public class StartupDialogFlow
{
    private WeakReference<Context> contextRef = null;

    private CustomFragmentTabHost tabHost = null;

    private List<ItemListResponse.Data> items = new ArrayList<ItemListResponse.Data>();

    /**
     * Mirrors the offer dialog's checkbox and starts true to match setChecked(true). If the box is
     * unticked when the dialog is closed or its ad tapped, the offer is hidden for the rest of
     * that server day.
     */
    private boolean bonusEnabled = true;

    /**
     * Zero means no step has been started; setStep never dispatches while it is zero.
     */
    private int currentStep = 0;

    // Steps: 1 VIP upgrade, 2 special offer, 3 bulletin, 5 VIP points, 999 finished.
    public void handleStep(int step, boolean isFirst)
    {
        // Steps without a case, such as 4, match nothing and do nothing.
        switch (step)
        {
            case 1:
                new GetUpgradeVipLevelRequest(vipListener).send();

                break;

            case 2:
                // Both times are formatted as yyyy-MM-dd dates in the default locale, and the
                // offer is skipped if the stored hide time falls on the server's current day.
                // Long.parseLong throws NumberFormatException if the time stamp text is not
                // numeric.
                long serverTime = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                long showTime = ModelHelper.getLong(GlobalModel.GameFields.BONUS_OFFER_HIDE_TIME);
                DateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String serverDate = dateFmt.format(new Date(serverTime));
                String showDate = dateFmt.format(new Date(showTime));
                if (serverDate.equals(showDate))
                {
                    setStep(3, true, true);
                    return;
                }

                GetSpecialOfferRequest request = new GetSpecialOfferRequest(offerListener);
                request.setParameter(2);
                request.send();

                break;

            case 3:
                // Off the game tab the flow stays at step 3 and nothing is sent; nothing here
                // moves it on.
                if (tabHost.getCurrentTab() != NewMainActivity.Tab.GAME.ordinal())
                    break;

                if (!ConfigSource.getBoolean("is_show_new_app_dialog", true))
                {
                    setStep(5, true, true);
                    break;
                }

                // Both config flags default to true when absent. A newbie's first entry skips the
                // bulletin once, then clears the flag and stores the entry time.
                if (ConfigSource.getBoolean("newbieNotShowAppBulletin", true) &&
                    ModelHelper.getBoolean(GlobalModel.GameFields.NEWBIE_FIRST_ENTRY))
                {
                    setStep(5, true, true);
                    ModelHelper.setBoolean(GlobalModel.GameFields.NEWBIE_FIRST_ENTRY, false);
                    ModelHelper.setLong(GlobalModel.GameFields.NEWBIE_ENTRY_TIME, System.currentTimeMillis());
                    break;
                }

                // The context must be a NewMainActivity or the cast throws ClassCastException; if
                // the context was collected, nothing is shown.
                if (contextRef.get() != null)
                    ((NewMainActivity)contextRef.get()).showProclamationDialog();

                break;

            case 5:
                // Only step 999 clears allowed, so once the flow has finished, re-entering step 5
                // sends no request.
                if (!allowed)
                    break;

                new GetVipPointRequest(pointsListener).send();

                break;

            case 999:
                if (!allowed)
                    break;

                allowed = false;

                break;
        }
    }

    /**
     * The dispatched step is always step, because with isFirst true currentStep has just been set
     * to it; isFirst only decides whether currentStep is updated. Example: setStep(3, false, true)
     * stores 3 without running it. setStep(2, true, false) runs step 2 only if a step was already
     * started, and leaves currentStep unchanged.
     */
    public void setStep(int step, boolean handle, boolean isFirst)
    {
        if (isFirst)
            currentStep = step;

        if (handle && currentStep > 0)
        {
            int setStep = isFirst ? currentStep : step;
            handleStep(setStep, isFirst);
        }
    }

    public String nextStep = "NextStep";

    private boolean allowed = true;

    /**
     * The confirmation outcome is ignored; the upgrade dialog is shown without waiting for it.
     */
    private ConfirmVipUpgradeRequest.Listener emptyListener = new ConfirmVipUpgradeRequest.Listener()
    {
        @Override
        public void onError(String errorMessage)
        {
            //Do nothing.
        }

        @Override
        public void onResponse(ConfirmVipUpgradeResponse.Data response)
        {
            //Do nothing.
        }
    };

    private GetUpgradeVipLevelRequest.Listener vipListener = new GetUpgradeVipLevelRequest.Listener()
    {
        @Override
        public void onError(String errorMessage)
        {
            Logger.debug("receive get upgrade vip level response Error:\n" + errorMessage);
            setStep(2, true, true);
        }

        @Override
        public void onResponse(int status, String errorMessage, UpgradeVipLevelResponse.Data response)
        {
            // Marks that the dialog path owns the move to step 2, so the fallback below does not
            // advance a second time.
            boolean hasImageSet = false;
            if (status == 1)
            {
                if (response.result == 1)
                {
                    // The upgrade is confirmed before the context check, so it is sent even when
                    // the context is gone and the flow skips straight to step 2.
                    ConfirmVipUpgradeRequest request = new ConfirmVipUpgradeRequest(emptyListener);
                    request.setParameter(response.confirmParameter);
                    request.send();

                    Context context = contextRef.get();
                    if (context == null)
                    {
                        setStep(2, true, true);
                        return;
                    }

                    hasImageSet = true;
                    UpgradeCardDialog upgradeDialog = new UpgradeCardDialog(context);
                    upgradeDialog.setLevelImages(response.levelImages);
                    upgradeDialog.setListener(new UpgradeCardDialog.UpgradeCardListener()
                    {
                        @Override
                        public void onClose()
                        {
                            setStep(2, true, true);
                        }
                    });

                    // If show throws, the flow advances at once instead of waiting for onClose.
                    try
                    {
                        upgradeDialog.show();
                    }
                    catch (Exception e)
                    {
                        setStep(2, true, true);
                    }
                }
            }

            if (!hasImageSet)
            {
                setStep(2, true, true);
            }
        }
    };

    private GetSpecialOfferRequest.Listener offerListener = new GetSpecialOfferRequest.Listener()
    {
        @Override
        public void onError(String errorMessage)
        {
            Logger.info("get special offer response Error:\n" + errorMessage);
            setStep(3, true, true);
        }

        @Override
        public void onResponse(SpecialOfferResponse.Data response)
        {
            // Status 2 shows the offer, 99 logs the server message and 0 moves on silently; any
            // other status leaves the flow at step 2 without advancing.
            if (response.status == 2)
            {
                // The referent of contextRef may have been collected, and the dialog is shown only
                // while the game tab is current; otherwise the flow goes to the bulletin.
                if (tabHost.getCurrentTab() != NewMainActivity.Tab.GAME.ordinal() || contextRef == null || contextRef.get() == null)
                {
                    setStep(3, true, true);
                    return;
                }

                final BonusOfferDialog dialog = new BonusOfferDialog(contextRef.get());
                dialog.loadAdImage(response.adImage);
                dialog.setChecked(true);
                dialog.setListener(new BonusOfferDialog.BonusOfferListener()
                {
                    @Override
                    public void onClose()
                    {
                        if (!bonusEnabled)
                        {
                            long serverTime = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                            ModelHelper.setLong(GlobalModel.GameFields.BONUS_OFFER_HIDE_TIME, serverTime);
                        }

                        // Every close logs an analytics event and moves on to the bulletin.
                        FirebaseAnalyticsHelper.logEvent("關閉公告", "BonusOffer");
                        setStep(3, true, true);
                    }

                    @Override
                    public void onCheckToggled()
                    {
                        bonusEnabled = !bonusEnabled;
                        dialog.setChecked(bonusEnabled);
                    }

                    @Override
                    public void onAdClick()
                    {
                        if (!bonusEnabled)
                        {
                            long serverTime = Long.parseLong(ModelHelper.getString(GlobalModel.Website.TIME_STAMP));
                            ModelHelper.setLong(GlobalModel.GameFields.BONUS_OFFER_HIDE_TIME, serverTime);
                            FirebaseAnalyticsHelper.logEvent("今日不顯示", "BonusOffer");
                        }

                        FirebaseAnalyticsHelper.logEvent("點擊圖片", "BonusOffer");
                        // Records step 3 without dispatching it, then switches to the bank tab;
                        // the bulletin is left for a later setStep call.
                        setStep(3, false, true);
                        tabHost.setCurrentTab(NewMainActivity.Tab.BANK.ordinal());
                    }
                });

                try
                {
                    dialog.show();
                }
                catch (Exception e)
                {
                    Logger.error("BulletinManager", "Dialog error:\n" + e.toString());
                    setStep(3, true, true);
                }
            }
            else if (response.status == 99)
            {
                Logger.info("get special offer response Error:\n" + response.message);
                setStep(3, true, true);
            }
            else if (response.status == 0)
            {
                setStep(3, true, true);
            }
        }
    };

    private GetVipPointRequest.Listener pointsListener = new GetVipPointRequest.Listener()
    {
        @Override
        public void onError(String errorMessage)
        {
            setStep(999, true, true);
        }

        @Override
        public void onResponse(int status, String errorMessage, VipPointResponse.Data response)
        {
            if (status == 1)
            {
                // The broadcast carries the vip and point values as extras and is skipped if the
                // context was collected.
                if (response.result == 1)
                {
                    Intent intent = new Intent(AppConstants.BroadcastActions.fortuneMoneyAction);
                    intent.putExtra("vip", response.vip);
                    intent.putExtra("point", response.point);
                    Context context = contextRef.get();
                    if (context != null)
                        context.sendBroadcast(intent);
                }
            }

            // Errors and non-success statuses also end the flow at step 999.
            setStep(999, true, true);
        }
    };

    /**
     * The weak reference does not keep the context from being collected, which is why every use
     * checks get() for null.
     */
    private StartupDialogFlow(Context context)
    {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Each call returns a new flow with its own step, checkbox state and allowed flag.
     */
    public static StartupDialogFlow create(Context context)
    {
        return new StartupDialogFlow(context);
    }

    public int getStep()
    {
        return currentStep;
    }

    public void setTabHost(CustomFragmentTabHost tabHost)
    {
        this.tabHost = tabHost;
    }
}
