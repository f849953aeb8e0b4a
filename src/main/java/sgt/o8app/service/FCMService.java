/*
 * Handles Firebase push messages by either posting a system notification or reporting receipt to
 * the server. Messages with a from_jid are sender messages; they are shown only when a user is
 * stored, that user has notifications enabled and the sender is not muted. Messages without a
 * from_jid are server messages, shown only while no NewMainActivity instance exists. Any message
 * not shown has its msgid reported instead. To show one, showNotification builds the tap intent,
 * buildNotification prepares the builder and passes it through NotificationCallback, either at
 * once or after ImageTask loads an image, and the callback adds sound and vibration and posts it.
 */
package sgt.o8app.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sgt.apk.R;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.NewMainActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.request.DeviceClickTraceCommand;

public class FCMService extends FirebaseMessagingService {
    /**
     * Every notify call here uses this id, so as long as it is unchanged a new notification
     * replaces the previous one.
     */
    public static int notificationId = 1;
    /**
     * Set in onCreate on every API level, while the channel itself is registered only on O and
     * later.
     */
    public static String channelId = "";

    /**
     * Assigned in showNotification and read inside the callback, which can run after an image
     * load.
     */
    private NotificationManager notificationManager;


    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        channelId = getPackageName() + ".notification";
        // Channels exist only from O; registering the same id again on a later service start does
        // not reset the user's settings for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "08App Notification",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns true only when a user id is stored, that user's notification-enabled flag is true,
     * and from_jid is absent from the JSON array stored under the user's muted-JIDs key; a match
     * in that array blocks the sender.
     */
    private boolean isAllowedSender(RemoteMessage message) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int userId = sharedPreferences.getInt(GlobalModel.MemberFields.USER_ID.toString(), -1);
        String fromJid = message.getData().get("from_jid");
        String whiteListString = sharedPreferences.getString(prefKey(userId, GlobalModel.GameFields.MUTED_JIDS.toString()), "");

        JSONArray whiteList = null;
        boolean isOnList = false;
        try {
            // A stored value that does not parse as a JSON array throws here; the exception is
            // only printed, and isOnList stays false, so the sender counts as not muted.
            whiteList = new JSONArray(whiteListString);
            for (int i = 0; i < whiteList.length(); i++) {
                // A null from_jid never matches, so the stored flags alone decide.
                if (fromJid != null && fromJid.equals(whiteList.getString(i))) {
                    isOnList = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: with user 42 stored, "42.<enabled field>" true and from_jid missing from
        // "42.<muted field>", the result is true; a user id of -1 gives false whatever the flags
        // say.
        return (!(userId == -1) && sharedPreferences.getBoolean(prefKey(userId, GlobalModel.GameFields.NOTIFICATION_ENABLED.toString()), false) && !isOnList);
    }

    /**
     * Used for messages that are not shown: a non-empty msgid is sent as a receipt with the click
     * flag false, and runtime failures are only printed.
     */
    private void reportPushReceipt(RemoteMessage message) {
        try {
            String pushID = message.getData().get("msgid");
            if (!TextUtils.isEmpty(pushID)) {
                // Record Shooting Trace
                new DeviceClickTraceCommand(null).setPushIdAndClick(pushID, false).execute();
            } else {
                Logger.error("Avery", "pushID is empty");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void showNotification(final RemoteMessage message) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final Intent intent = new Intent(this, PreloadActivity.class);
        intent.putExtra("launchByNotification", true);
        intent.putExtra("msgid", message.getData().get("msgid"));

        // 以下Flag的作用是 避免重複開啟Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Sender extras are added only for allowed sender messages; server messages shown here
        // carry only the launch flag and msgid.
        if (isNotifiable(message)) {
            addSenderExtras(intent, message);
        }

        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A random request code keeps the PendingIntents of separate notifications distinct,
            // so one message's extras do not replace another's; FLAG_ONE_SHOT lets each be used
            // once.
            pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                intent, PendingIntent.FLAG_ONE_SHOT |
                    PendingIntent.FLAG_IMMUTABLE);      // 當想使用pendingIntent.send(Intent)發送的並FLAG_IMMUTABLE不相容
        } else {
            pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                intent, PendingIntent.FLAG_ONE_SHOT);
        }

        // The builder may arrive at once or after an image load; sound is set on the builder
        // before build, while vibration is OR-ed into the built notification's defaults.
        buildNotification(message, new NotificationCallback() {
            @Override
            public void onNotificationReady(NotificationCompat.Builder notificationBuilder) {
                notificationBuilder.setContentIntent(pendingIntent);
                setSound(notificationBuilder, isServerMessage(message));
                Notification notification = notificationBuilder.build();
                setVibration(notification, isServerMessage(message));
                notificationManager.notify(notificationId, notification);
            }
        });
    }

    /**
     * Title and text come from the data payload, with the message reduced from HTML to plain text.
     * Before Lollipop both a small and a large icon are set, and later versions use the large
     * drawable as the small icon. Messages with an image go through ImageTask; others get
     * BigTextStyle and the callback runs immediately.
     */
    private void buildNotification(RemoteMessage message, NotificationCallback callback) {
        String title = message.getData().get("title");
        String content = Html.fromHtml(message.getData().get("message")).toString();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setTicker(content)
                        .setAutoCancel(true);
        int deviceVersion = Build.VERSION.SDK_INT;
        if(deviceVersion < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_fcm)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_fcm_large));
        }
        else{
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_fcm_large);
        }

        if (hasImage(message)) {
            showImageNotification(notificationBuilder, message, callback);
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            callback.onNotificationReady(notificationBuilder);
        }
    }

    private void addSenderExtras(Intent intent, RemoteMessage message) {
        String fromJid = message.getData().get("from_jid");
        String toJid = message.getData().get("to_jid");
        intent.putExtra("from_jid", fromJid);
        intent.putExtra("to_jid", toJid);
    }

    /**
     * ImageLoader is initialised before the task is posted to the main looper, so for image
     * messages the notification appears only after loading.
     */
    private void showImageNotification(NotificationCompat.Builder notificationBuilder, RemoteMessage message, NotificationCallback callback) {
        String imagUrl = message.getData().get("image");
        Context context = getApplicationContext();

        ImageLoader.init(context);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ImageTask(this, imagUrl, notificationBuilder, callback));
    }

    /**
     * Server messages always use the default notification sound. Sender messages get a sound only
     * when the user's notification flag is on: a stored ringtone value of 0 selects the default,
     * and any other value n selects the system tone at position n-1, so 3 plays the third listed
     * tone. From O onward the channel's sound applies instead of this builder setting.
     */
    private void setSound(NotificationCompat.Builder notificationBuilder, boolean isServerMessage) {
        if (!isServerMessage) {
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int userId = sharedPreferences.getInt(GlobalModel.MemberFields.USER_ID.toString(), -1);
            if (sharedPreferences.getBoolean(prefKey(userId, GlobalModel.GameFields.NOTIFICATION_ENABLED.toString()), false)) {

                int soundId = sharedPreferences.getInt(prefKey(userId, GlobalModel.GameFields.NOTIFICATION_RINGTONE.toString()), 0);
                //0为预设通知音效
                if (soundId == 0) {
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                } else {
                    Uri defaultUri;
                    RingtoneManager ringtoneManager = new RingtoneManager(this);
                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    // The ringtone cursor is opened before the position lookup and closed after
                    // it.
                    Cursor ringtoneCursor = ringtoneManager.getCursor();
                    //soundId扣一为对应好的系统通知音  因为系统音效从1即为列表中第一组音效
                    defaultUri = ringtoneManager.getRingtoneUri(soundId - 1);
                    if (ringtoneCursor != null) {
                        ringtoneCursor.close();
                    }
                    notificationBuilder.setSound(defaultUri);
                }
            }
        } else {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    /**
     * Server messages always add default vibration; sender messages add it only when the user's
     * vibrate flag is stored as true. The OR keeps other default bits intact.
     */
    private void setVibration(Notification notification, boolean isServerMessage) {
        if (!isServerMessage) {
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int userId = sharedPreferences.getInt(GlobalModel.MemberFields.USER_ID.toString(), -1);
            if (sharedPreferences.getBoolean(prefKey(userId, GlobalModel.GameFields.NOTIFICATION_VIBRATE.toString()), false)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        } else {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Shown are allowed sender messages and server messages while no main activity instance
        // exists; the else-if condition holds for every message that reaches it, so all remaining
        // messages only report receipt.
        if (isNotifiable(message) || isOrphanServerMessage(message)) {
            showNotification(message);
        } else if (!isNotifiable(message)) {
            reportPushReceipt(message);
        }

    }

    /**
     * Example: user 42 and field F give "42.F"; with no stored user the prefix is -1.
     */
    private String prefKey(int userId, String key) {
        return userId + "." + key;
    }

    /**
     * True whenever NewMainActivity exposes a non-null instance, whether or not it is actually on
     * screen.
     */
    private boolean isMainActivityVisible() {
        return (NewMainActivity.getInstance() != null);
    }

    /**
     * Any message without a from_jid entry counts as a server message.
     */
    private boolean isServerMessage(RemoteMessage message) {
        return (message.getData().get("from_jid") == null);
    }

    private boolean isNotifiable(RemoteMessage message) {
        return (!isServerMessage(message) && isAllowedSender(message));
    }

    /**
     * An empty image string counts as no image.
     */
    private boolean hasImage(RemoteMessage message) {
        return (message.getData().get("image") != null && message.getData().get("image").length() > 0);
    }

    private boolean isOrphanServerMessage(RemoteMessage message) {
        return (isServerMessage(message) && !isMainActivityVisible());
    }

    /**
     * Lets buildNotification hand over the builder with the same posting code whether it finishes
     * at once or after an asynchronous image load.
     */
    public interface NotificationCallback {
        void onNotificationReady(NotificationCompat.Builder notificationBuilder);
    }
}
