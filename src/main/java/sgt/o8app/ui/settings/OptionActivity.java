/*
 * Shows a settings page with on/off toggles for sound, vibration, activity push, reserve-seat push
 * and popup notices, plus rows that open sub-pages for hint sound, text size, chat background,
 * black list, chat data and friend sync. onAfterCreate first sends a GetPushSettingRequest, then
 * sets up the top bar and calls initViews, which draws every toggle from values held in
 * ModelHelper and builds the hint sound list from system notification ringtones. The shared
 * clickListener flips most toggles at once, but the activity push flag changes only when a
 * SetAppPushSettingRequest succeeds, using the value kept in pendingPushEnabled. onActivityResult
 * applies the choices returned under request codes 0 and 1.
 */
package sgt.o8app.ui.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseDialogActivity;

import app.util.ClickGuard;
import app.util.Logger;

import com.sgt.apk.R;

import data.GetPushSettingResponse;
import data.SetPushSettingResponse;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.ReserveSeat.AlarmScheduler;
import sgt.o8app.ui.settings.MessageActivity.SoundItem;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetPushSettingRequest;
import sgt.utils.website.request.SetAppPushSettingRequest;

import listener.ClickListenerAdapter;

public class OptionActivity extends BaseDialogActivity {

    // Layout for HintSound Option Page
    private RelativeLayout hintSoundLayout;
    private RelativeLayout reseatNotificationLayout;
    private RelativeLayout opNotificationLayout;
    private RelativeLayout sysNotificationLayout;
    private RelativeLayout blackListLayout;
    private RelativeLayout chatDataLayout;
    private RelativeLayout friendOptionLayout;
    private RelativeLayout textSizeLayout;
    private RelativeLayout textBgLayout;
    private RelativeLayout soundLayout;
    private RelativeLayout shockLayout;

    private ImageView soundImage;
    private ImageView shockImage;

    private ImageView activityNotificationImage;
    private ImageView reseatNotificationImage;
    private ImageView sysNotificationImage;
    private TextView hintSoundInfoText;
    private TextView hintTextInfoText;


    /**
     * Index 0 is always the follow-system entry, followed by ringtone titles in cursor order;
     * after loadHintSounds exactly one item is checked.
     */
    private List<SoundItem> hintSounds;

    /**
     * Position of the checked item in hintSounds; loadHintSounds keeps it between 0 and size minus
     * 1.
     */
    private int hintSoundIndex;

    /**
     * Indexed directly by the stored textSizeIndex, so only stored values 0 to 4 are usable; any
     * other value makes the array lookup in initViews or onActivityResult throw
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] textSizeNames = {
            R.string.textSize_small,
            R.string.textSize_medium,
            R.string.textSize_big,
            R.string.textSize_exceed,
            R.string.textSize_special
    };

    /**
     * Copy of the last push value reported by a successful get or set reply; it starts as true
     * until one arrives, and both callbacks also write it into appPushEnabled.
     */
    private boolean sysPushEnabled = true;

    /**
     * The push flag sent with the latest set request.
     */
    private boolean pendingPushEnabled;

    private View.OnClickListener clickListener = new ClickListenerAdapter() {

        @Override
        public void onViewClick(View v) {
            if (ClickGuard.isFastClick())
                return;
            switch (v.getId()) {
                case R.id.common_dialog_fragment_topbar_btn_back:
                    setResult(RESULT_OK);
                    finish();
                    break;

                case R.id.option_btn_sound:

                    // Each local toggle reads the stored flag, negates it, stores it, then redraws
                    // from the new value. Example: soundEnabled stored as true gives soundOn
                    // false, which is saved and shows the off drawable.
                    boolean soundOn = !ModelHelper.getBoolean(GlobalModel.GameFields.soundEnabled);

                    ModelHelper.setBoolean(GlobalModel.GameFields.soundEnabled, soundOn);

                    if (soundOn) {
                        soundImage.setImageDrawable(getResources().getDrawable(R.drawable.on));
                    } else {
                        soundImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
                    }

                    break;

                case R.id.option_btn_shock:

                    boolean shockOn = !ModelHelper.getBoolean(GlobalModel.GameFields.vibrateEnabled);

                    ModelHelper.setBoolean(GlobalModel.GameFields.vibrateEnabled, shockOn);

                    if (shockOn) {
                        shockImage.setImageDrawable(getResources().getDrawable(R.drawable.on));
                    } else {
                        shockImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
                    }

                    break;
              case R.id.option_btn_sys_notification:

                  // the stored value and the image are updated once the server accepts the change
                  boolean activityNotificationOn = !ModelHelper.getBoolean(GlobalModel.GameFields.appPushEnabled);
                  // The value sent is the negation of the stored flag. onSuccess stores the sent
                  // value, so repeated taps before a reply leave the flag matching the server.
                  pendingPushEnabled = activityNotificationOn;
                  // A request goes out on every tap that passes the guard. Example: with
                  // appPushEnabled stored false, a tap sends true; on success the flag and image
                  // become on, while an error leaves the flag false and only shows a toast.
                  SetAppPushSettingRequest callRequest = new SetAppPushSettingRequest( pushSettingSetCallback );
                  callRequest.setParameter( activityNotificationOn );
                  callRequest.send();

                  break;
                case R.id.option_btn_reseat_notification:

                    boolean notificationOn = !ModelHelper.getBoolean(GlobalModel.UserKeys.reserveSeatNotificationEnabled);

                    ModelHelper.setBoolean(GlobalModel.UserKeys.reserveSeatNotificationEnabled, notificationOn);

                    if (notificationOn) {
                        reseatNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.on));
                    } else {
                        reseatNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
                    }

                    // The alarm is only cancelled when switching off; switching on schedules
                    // nothing here.
                    if(!notificationOn){
                        AlarmScheduler.getInstance().cancelAlarm();
                    }
                    String content = notificationOn ? "保留座推播開關為ON" : "保留座推播開關為OFF";

                    FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "option_btn_reseat_notification", content);
                    break;
              case R.id.option_btn_op_notification:

                 boolean opNotificationOn = !ModelHelper.getBoolean(GlobalModel.UserKeys.opNotificationEnabled);

                 ModelHelper.setBoolean(GlobalModel.UserKeys.opNotificationEnabled, opNotificationOn);

                 if (opNotificationOn) {
                    // This toggle redraws sysNotificationImage, the view bound to
                    // option_img_sys_notification, not activityNotificationImage.
                    sysNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.on));
                 } else {
                   sysNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
                 }
                 String opNotificationContent = opNotificationOn ? "快顯通知開關為ON" : "快顯通知開關為OFF";

                 FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "option_btn_op_notification", opNotificationContent);
                 break;


              case R.id.message_rl_hintSoundBtn:

                    // Builds two arrays in list order, so title and checked state share an index;
                    // the reply to request 0 is read as an index into this same order.
                    String[] hintSoundNames = new String[hintSounds.size()];
                    boolean[] checks = new boolean[hintSounds.size()];

                    int index = 0;
                    for (SoundItem s : hintSounds) {
                        hintSoundNames[index] = s.title;
                        checks[index] = s.checked;
                        index++;
                    }

                    Intent i = new Intent(OptionActivity.this, HintSoundActivity.class);
                    i.putExtra("HintSoundName", hintSoundNames);
                    i.putExtra("HintSoundCheck", checks);

                    // Request code 0 routes the reply to the hint sound branch of
                    // onActivityResult.
                    startActivityForResult(i, 0);

                    break;

                case R.id.option_btn_friendOption:
                    // SourcePage 0 is passed for the friend sync screen to read; no reply is
                    // expected.
                    Intent _i = new Intent(OptionActivity.this, SynchronousActivity.class);
                    _i.putExtra("SourcePage", 0);
                    startActivity(_i);
                    break;

                case R.id.option_btn_textsize:

                    Intent textSizeIntent = new Intent(OptionActivity.this, TextSizeActivity.class);

                    // Request code 1 routes the reply to the text size branch of onActivityResult.
                    startActivityForResult(textSizeIntent, 1);
                    break;

                case R.id.option_btn_textbg:
                    Intent chatBgIntent = new Intent(OptionActivity.this, ChatBackgroundActivity.class);
                    startActivity(chatBgIntent);
                    break;
                case R.id.option_btn_blackList:
                    Intent blackListIntent = new Intent(OptionActivity.this, BlackListActivity.class);
                    startActivity(blackListIntent);
                    break;
                case R.id.option_btn_chat_data:
                    Intent chatDataIntent = new Intent(OptionActivity.this, ChatDataActivity.class);
                    startActivity(chatDataIntent);
                    break;
            }

            // Runs after every tap that passes the guard, including the toggles and ids with no
            // case, so an activity just started or finished in the switch does so without a
            // transition animation.
            overridePendingTransition(0, 0);

        }
    };



    /**
     * Called from onAfterCreate and again from onConfigurationChanged, so it must be repeatable:
     * each call rebinds the views, redraws every toggle from stored values, reattaches listeners
     * and rebuilds the sound list.
     */
    private void initViews() {

        hintSoundLayout = (RelativeLayout) findViewById(R.id.message_rl_hintSoundBtn);

        blackListLayout = (RelativeLayout) findViewById(R.id.option_btn_blackList);
        chatDataLayout = (RelativeLayout) findViewById(R.id.option_btn_chat_data);
        friendOptionLayout = (RelativeLayout) findViewById(R.id.option_btn_friendOption);
        textSizeLayout = (RelativeLayout) findViewById(R.id.option_btn_textsize);
        textBgLayout = (RelativeLayout) findViewById(R.id.option_btn_textbg);

        soundLayout = (RelativeLayout) findViewById(R.id.option_btn_sound);
        shockLayout = (RelativeLayout) findViewById(R.id.option_btn_shock);
        sysNotificationLayout = (RelativeLayout) findViewById(R.id.option_btn_sys_notification);
        reseatNotificationLayout = (RelativeLayout) findViewById(R.id.option_btn_reseat_notification);
        opNotificationLayout = (RelativeLayout) findViewById(R.id.option_btn_op_notification);




        hintSoundInfoText = (TextView) findViewById(R.id.message_tv_hintSoundInfo);
        hintTextInfoText = (TextView) findViewById(R.id.message_tv_hintTextInfo);


        soundImage = (ImageView) findViewById(R.id.option_img_sound);
        shockImage = (ImageView) findViewById(R.id.option_img_shock);
        activityNotificationImage = (ImageView) findViewById(R.id.option_img_activity_notification);
        reseatNotificationImage = (ImageView) findViewById(R.id.option_img_reseat_notification);
        sysNotificationImage = (ImageView) findViewById(R.id.option_img_sys_notification);


        // initial sound on/off button
        if (ModelHelper.getBoolean(GlobalModel.GameFields.soundEnabled)) {
            soundImage.setImageDrawable(getResources().getDrawable(R.drawable.on));

        } else {
            soundImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
        }

        // initial shock on/off button
        if (ModelHelper.getBoolean(GlobalModel.GameFields.vibrateEnabled)) {
            shockImage.setImageDrawable(getResources().getDrawable(R.drawable.on));

        } else {
            shockImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
        }

        // initial sys notification on/off button
        if (ModelHelper.getBoolean(GlobalModel.GameFields.appPushEnabled)) {
            activityNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.on));

        } else {
            activityNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
        }

        // initial reserve seat notification on/off button
        if (ModelHelper.getBoolean(GlobalModel.UserKeys.reserveSeatNotificationEnabled)) {
            reseatNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.on));

        } else {
            reseatNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
        }
        // initial op popup Notification on/off button
        if (ModelHelper.getBoolean(GlobalModel.UserKeys.opNotificationEnabled)) {
            sysNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.on));

        } else {
            sysNotificationImage.setImageDrawable(getResources().getDrawable(R.drawable.off));
        }


        // Shows the name for the stored text size index; the same lookup is repeated after
        // TextSizeActivity returns.
        hintTextInfoText.setText(textSizeNames[ModelHelper.getInt(GlobalModel.GameFields.textSizeIndex)]);


        soundLayout.setOnClickListener(clickListener);
        shockLayout.setOnClickListener(clickListener);
        sysNotificationLayout.setOnClickListener(clickListener);
        reseatNotificationLayout.setOnClickListener(clickListener);
        opNotificationLayout.setOnClickListener(clickListener);

        // set clickListener
        hintSoundLayout.setOnClickListener(clickListener);
        blackListLayout.setOnClickListener(clickListener);
        chatDataLayout.setOnClickListener(clickListener);
        friendOptionLayout.setOnClickListener(clickListener);
        textSizeLayout.setOnClickListener(clickListener);
        textBgLayout.setOnClickListener(clickListener);

        // Must come after hintSoundInfoText is bound, since loadHintSounds writes the selected
        // title into it.
        loadHintSounds();
    }

    /**
     * Rebuilds the sound list. With three notification ringtones the list holds four items, so a
     * stored index of 0 to 3 is valid. A stored index beyond the current list falls back to 0.
     */
    private void loadHintSounds() {

        hintSounds = new ArrayList<SoundItem>();

        // Use RingtoneManager to find ringtones according to filters.
        RingtoneManager ringtoneManager = new RingtoneManager(this);

        // Restricts the cursor to notification sounds, so ringtones of other types are not listed.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

        // Get a Cursor to the ringtones
        Cursor cursor = ringtoneManager.getCursor();

        SoundItem item;

        // Added before the cursor loop, so index 0 exists even when the cursor has no rows, which
        // is what the fallback to 0 depends on.
        item = new SoundItem();
        item.title = getString(R.string.message_followSystem);
        item.checked = false;
        hintSounds.add(item);

        // Loop through entries, adding the title.
        if (cursor.moveToFirst()) {
            do {
                item = new SoundItem();
                item.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                item.checked = false;

                hintSounds.add(item);
            } while (cursor.moveToNext());
        }

        hintSoundIndex = ModelHelper.getInt(GlobalModel.GameFields.hintSoundIndex);
        if (hintSoundIndex < 0 || hintSoundIndex >= hintSounds.size()) {
            hintSoundIndex = 0;
        }

        // Marks only the selected item; every other item was created unchecked above.
        hintSounds.get(hintSoundIndex).checked = true;

        hintSoundInfoText.setText(hintSounds.get(hintSoundIndex).title);

    }


    private void setupTopBar() {
        // setup topbar
        setTitleResId(R.string.settings_option);
        this.setLineVisible(false);
        setBackClickListener(clickListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When isServiceUnavailable returns true, no returned result is applied.
        if (isServiceUnavailable()) {
            return;
        }

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // get result from HintSoundActivity
                int newHintSoundIndex = data.getIntExtra("HintSound", 0);
                // The old item is unchecked before the new one is checked, so exactly one stays
                // checked; if both indexes are equal the second call re-checks it. Example: old 2,
                // new 1 leaves item 1 checked, shows its title and stores 1. A missing extra reads
                // as 0, the follow-system entry.
                hintSounds.get(hintSoundIndex).checked = false;
                hintSounds.get(newHintSoundIndex).checked = true;

                hintSoundInfoText.setText(hintSounds.get(newHintSoundIndex).title);


                hintSoundIndex = newHintSoundIndex;


                // Persisting the index lets the next loadHintSounds select the same item.
                ModelHelper.setInt(GlobalModel.GameFields.hintSoundIndex, newHintSoundIndex);
            }

        }
        else  if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // get result from TextSizeActivity

                hintTextInfoText.setText(textSizeNames[ModelHelper.getInt(GlobalModel.GameFields.textSizeIndex)]);

            }
        }
    }

    /**
     * Rebuilds the top bar and views for the new configuration from stored values; the push
     * setting is not fetched again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupTopBar();
        initViews();
    }

    @Override
    protected void onAfterCreate() {
        // Sent before the views are bound. Its success stores the flag and redraws
        // activityNotificationImage, which initViews first draws from the value stored at that moment.
        GetPushSettingRequest callRequest = new GetPushSettingRequest(pushSettingGetCallback);
        // The reply arrives through pushSettingGetCallback and may come before or after the views
        // below are drawn.
        callRequest.send();
        setupTopBar();
        initViews();

    }

    @Override
    protected void onResumed() {
        // Shows the page key on every resume, including a return from a sub-page.
        showMessage("main_im_setting_page");
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_option;
    }

    /**
     * Only result code 1 updates the stored flag, sysPushEnabled and the image; any other code,
     * like a transport error, leaves them unchanged and shows a read-failure toast.
     */
    GetPushSettingRequest.Callback pushSettingGetCallback = new GetPushSettingRequest.Callback() {

      @Override
      public void onError(String msg) {
        Logger.error("GetAppPushSettingRequest onError", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg:" + msg);
        Toast.makeText(OptionActivity.this, "讀取失敗", Toast.LENGTH_SHORT).show();
      }


      @Override
      public void onSuccess(GetPushSettingResponse.Result result) {
              if ((result.code == 1)) {
                  ModelHelper.setBoolean(GlobalModel.GameFields.appPushEnabled, result.enabled);
                  sysPushEnabled = result.enabled;
                  activityNotificationImage.setImageDrawable(sysPushEnabled ?
                          getResources().getDrawable(R.drawable.on) :
                          getResources().getDrawable(R.drawable.off));
              } else {
                  Logger.error("GetAppPushSettingRequest onResponse Error", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " response.resultCode:" + result.code + " response.resultMessage:" + result.message);
                  Toast.makeText(OptionActivity.this, "讀取失敗", Toast.LENGTH_SHORT).show();
              }
        }
    };

    /**
     * Handles replies to the set request sent from the activity push toggle; on error, or any
     * result code other than 1, nothing is stored and a save-failure toast is shown.
     */
    SetAppPushSettingRequest.SetAppPushSettingListener pushSettingSetCallback = new SetAppPushSettingRequest.SetAppPushSettingListener() {
      @Override
      public void onError(String msg) {
        Logger.error("SetAppPushSettingRequest onError", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " msg:" + msg);
        Toast.makeText(OptionActivity.this, "儲存失敗", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onSuccess(SetPushSettingResponse.Result result) {
        if ((result.code == 1)) {
          // Stores the value that was sent instead of copying a value from the response. The image
          // and the analytics label follow that value.
          sysPushEnabled = pendingPushEnabled;
          // Stored before redrawing, so a later initViews, for example after a configuration
          // change, draws the same state.
          ModelHelper.setBoolean(GlobalModel.GameFields.appPushEnabled, sysPushEnabled);

          activityNotificationImage.setImageDrawable(sysPushEnabled ?
                  getResources().getDrawable(R.drawable.on) :
                  getResources().getDrawable(R.drawable.off));
          String content = sysPushEnabled ? "活動推播開關為ON" : "活動推播開關為OFF";
          // The analytics label is logged only after the server accepts the change, unlike the
          // local toggles, which log when tapped.
          FirebaseAnalyticsHelper.logEventWithValue(getClass().getName(), "option_btn_sys_notification", content);
        }
        else {
          Logger.error("SetAppPushSettingRequest onResponse Error", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " response.resultCode:" + result.code + " response.resultMessage:" + result.message);
          Toast.makeText(OptionActivity.this, "儲存失敗", Toast.LENGTH_SHORT).show();
        }
      }
    };

}
