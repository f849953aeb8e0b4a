/*
 * Shows a VIP level change message, claims a bonus in the background and closes itself shortly
 * after the reply. The message uses one localized template; the VIP flag decides which
 * SettingInfoManager value fills it. The reply reaches bonusCallback, which on code 301 subtracts
 * the 32768 value from BONUS_FLAGS and schedules finish() three seconds later. An error also
 * closes the screen after three seconds.
 */
package sgt.o8app.ui.teach;

import android.os.Handler;
import android.widget.TextView;

import app.util.Logger;

import com.sgt.apk.R;

import df.BalanceResponse;

import sgt.o8app.main.SettingInfoManager;
import sgt.o8app.ui.MainActivityBase;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.BonusPointRequest;

public class VipLevelChangeDialog extends MainActivityBase
{
    /**
     * Created when the activity is constructed, so it posts to that thread's looper, the main
     * thread.
     */
    private Handler handler = new Handler();
    private TextView messageView = null;

    @Override
    protected int getLayoutId()
    {
        return R.layout.dialog_vip_level_change;
    }

    @Override
    protected void onAfterCreate()
    {
        showLevelChangeHint();
        BonusPointRequest request = new BonusPointRequest(bonusCallback);
        request.setParameter(32768L);
        request.send();
    }

    private void showLevelChangeHint()
    {
        messageView = findViewById(R.id.vipLevelChangeDialog_tv_message);
        if (ModelHelper.getBoolean(GlobalModel.UserKeys.isVip)) {
            messageView.setText(getString(R.string.teaching_vip_level_change_hint,
                    SettingInfoManager.getVibration()));
        } else {
            messageView.setText(getString(R.string.teaching_vip_level_change_hint,
                    SettingInfoManager.getTextSize()));
        }
    }

    @Override
    protected String getPageTag()
    {
        return getClass().getName();
    }

    private BonusPointRequest.BonusPointListener bonusCallback = new BonusPointRequest.BonusPointListener()
    {
        @Override
        public void onSuccess(BalanceResponse.BalanceResult result)
        {
            // Only a 301 reply changes BONUS_FLAGS; for example, 40000 becomes 7232. The 3000 ms
            // delay keeps the message on screen before the dialog closes.
            if (result.code == 301) {
                ModelHelper.setLong(GlobalModel.MemberFields.BONUS_FLAGS, ModelHelper.getLong(GlobalModel.MemberFields.BONUS_FLAGS) - 32768);
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VipLevelChangeDialog.this.finish();
                    }
                }, 3000);
            }
        }

        @Override
        public void onError(String message)
        {
            Logger.error("get event bonus point response Error:\n" + message);
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    VipLevelChangeDialog.this.finish();
                }
            }, 3000);
        }
    };
}
