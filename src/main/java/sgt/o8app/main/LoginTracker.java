package sgt.o8app.main;

import android.app.Activity;

import app.util.Logger;

/** Reports the lobby's arrival after a login to the remote log, by the way the member signed in. */
public final class LoginTracker {
    private LoginTracker() {
    }

    public static void trackFacebookLogin(Activity activity) {
        Logger.report(activity.getLocalClassName(), "fb_login");
    }

    public static void trackLogin(Activity activity) {
        Logger.report(activity.getLocalClassName(), "login");
    }
}
