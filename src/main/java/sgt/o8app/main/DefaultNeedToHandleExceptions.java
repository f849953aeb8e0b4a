/*
 * Builds the list of exception rules used by ExceptionDispatcher; each rule pairs an exception
 * class and an optional text with a callback. Both callbacks report the throwable to Crashlytics
 * and wait a second. They then schedule an activity launch through AlarmManager and kill the
 * current process, so the app comes back in a new process. The timeout rule relaunches
 * PreloadActivity; the SQLite rules open ExceptionActivity with a storage-full message. Every step
 * uses the context given to the constructor.
 */
package sgt.o8app.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.more.laozi.MyApp;
import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import sgt.o8app.ui.ExceptionActivity;
import sgt.o8app.ui.PreloadActivity;

public class DefaultNeedToHandleExceptions extends ArrayList<ExceptionDispatcher.ExceptionRule> {
    Context mContext;

    /**
     * 產生各種例外處理
     *
     * @param context Activity Context
     */
    public DefaultNeedToHandleExceptions(Context context) {
        this.mContext = context;
        // The field is set before the check, but a null context throws ContextIsNullException, so
        // no rules are added.
        if (context == null) {
            throw new ContextIsNullException("mContext don't can be null");
        }
        // Java runs the callback field initializers before this constructor body, so these rules
        // get non-null callbacks even though the fields are declared further down.
        add(new ExceptionDispatcher.ExceptionRule(TimeoutException.class,
                "android.content.res.AssetManager$AssetInputStream.finalize()", callbackForTimeoutException));
        add(new ExceptionDispatcher.ExceptionRule(SQLiteFullException.class, null, callbackForSQLiteFullException));
        // A RuntimeException paired with the SQLiteFullException class name shares the
        // storage-full callback with the direct SQLiteFullException rule above.
        add(new ExceptionDispatcher.ExceptionRule(RuntimeException.class,
                "android.database.sqlite.SQLiteFullException", callbackForSQLiteFullException));
    }


    /**
     * Records the exception, waits a second, then relaunches from PreloadActivity in a fresh task.
     */
    private ExceptionDispatcher.ExceptionCallback callbackForTimeoutException = new ExceptionDispatcher.ExceptionCallback() {
        @Override
        public void onException(Throwable exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            // An interrupted sleep is swallowed and the restart goes ahead.
            try {
                //延遲1秒再重啟
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
            restartApp();
        }
    };

    private void killApp() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.killBackgroundProcesses(mContext.getPackageName());
        // Kills this process, so nothing after this call runs; the relaunch must already be
        // scheduled.
        Process.killProcess(Process.myPid());
    }

    private void scheduleRestart(Intent intent) {
        //排程於當下時間啟動指定畫面
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The one-shot PendingIntent with request code 0 is fired by an RTC alarm set to the
        // current time, so the launch happens once the system handles it, after this process is
        // gone.
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
    }

    private void startExceptionActivity(String MSG) {
        Intent intent = new Intent(mContext.getApplicationContext(), ExceptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK with CLEAR_TASK starts the screen in a fresh task with no old activities
        // beneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("MSG", MSG);
        // Scheduling must come before killApp; in the other order the process would end before the
        // alarm is set.
        scheduleRestart(intent);
        killApp();
    }

    private void restartApp() {
        Intent intent = new Intent(mContext.getApplicationContext(), PreloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        scheduleRestart(intent);
        killApp();
    }

    private ExceptionDispatcher.ExceptionCallback callbackForSQLiteFullException = new ExceptionDispatcher.ExceptionCallback() {
        @Override
        public void onException(Throwable exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            try {
                //延遲1秒再重啟
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
            // The message is fetched through the application instance and sent in the "MSG" extra
            // of the ExceptionActivity intent.
            startExceptionActivity(MyApp.getInstance().getString(R.string.exception_activity_msg_sqlite_full));
        }
    };

    class ContextIsNullException extends RuntimeException {
        ContextIsNullException(String message) {
            super(message);
        }
    }
}
