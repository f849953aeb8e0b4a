/*
 * Sends analytics events to the AppsFlyer SDK through static methods that each build a fresh
 * parameter map. Registration events come from the REGISTER_TYPE enum, which pairs an event name
 * with a content type: the SDK's standard complete-registration event, or a custom one for the
 * NEW_ variants. Its registrationMethod field is overwritten on each call. The method is also
 * shared through ModelHelper: logCompleteRegistration stores it under REGISTRATION_METHOD, and
 * logRegister and logNewRegister read it back, so those two report whatever value was stored last.
 */
package sgt.o8app.main;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Static wrappers for AppsFlyer in-app events. Every event goes through logEvent, so the stored
 * content id is attached whenever one is set.
 */
public class AppsFlyerHelper {

    private static void logEvent(Context context, String event, Map<String, Object> eventValue) {
        // contentId is a static field read at send time, so each event carries the id current at
        // that moment.
        String contentId = ModelHelper.contentId;
        if (!TextUtils.isEmpty(contentId)) {
            // Adds to the caller's map; TextUtils.isEmpty also covers null, so no CONTENT_ID key
            // is added when the id is unset.
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, contentId);
        }

        AppsFlyerLib.getInstance().logEvent(context, event, eventValue);
    }

    public static void logCpa(Context context, String event) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("event", event);
        // Every CPA step goes out under the single event name "CPA", with the step in the "event"
        // parameter; logCpa(ctx, "open") sends CPA with {event: open}.
        logEvent(context, "CPA", eventValue);
    }

    public static void logCompleteRegistration(Context context, int register, String method) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, method);
        // register 1 tags the event with the REGISTER content type "register"; any other value,
        // such as 0 or 2, uses "fb_register". Both branches store method for later logRegister and
        // logNewRegister calls.
        if (register == 1) {
            ModelHelper.setString(GlobalModel.UserKeys.REGISTRATION_METHOD, method);
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, REGISTER_TYPE.REGISTER.contentType);
        } else {
            ModelHelper.setString(GlobalModel.UserKeys.REGISTRATION_METHOD, method);
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, REGISTER_TYPE.FB_REGISTER.contentType);
        }
        logEvent(context, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
    }

    public static void logFbRegister(Context context, String method) {
        // The constant's method field is written first and then read back, so the value sent is
        // the argument just passed.
        REGISTER_TYPE.FB_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.FB_REGISTER.eventName, REGISTER_TYPE.FB_REGISTER.registrationMethod, REGISTER_TYPE.FB_REGISTER.contentType);
    }

    public static void logFreePlayRegister(Context context, String method) {
        REGISTER_TYPE.FREE_PLAY_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.FREE_PLAY_REGISTER.eventName, REGISTER_TYPE.FREE_PLAY_REGISTER.registrationMethod, REGISTER_TYPE.FREE_PLAY_REGISTER.contentType);
    }

    public static void logGoogleRegister(Context context, String method) {
        REGISTER_TYPE.GOOGLE_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.GOOGLE_REGISTER.eventName, REGISTER_TYPE.GOOGLE_REGISTER.registrationMethod, REGISTER_TYPE.GOOGLE_REGISTER.contentType);
    }

    public static void logLineRegister(Context context, String method) {
        REGISTER_TYPE.LINE_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.GOOGLE_REGISTER.eventName, REGISTER_TYPE.GOOGLE_REGISTER.registrationMethod, REGISTER_TYPE.GOOGLE_REGISTER.contentType);
    }

    public static void logTotalLogin(Context context) { //  所有登入玩家
        DebugLogger.log("TotalLobby");
        Map<String, Object> eventValue = new HashMap<>();
        // Uses the standard LOGIN event with content type "total_login", so it can be counted
        // apart from logLogin, which puts the login method in the same content-type slot.
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "total_login");
        logEvent(context, AFInAppEventType.LOGIN, eventValue);
    }

    public static void logLogin(Context context, String method) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, method);
        logEvent(context, AFInAppEventType.LOGIN, eventValue);
    }

    public static void logNewFbRegister(Context context, String method) {
        REGISTER_TYPE.NEW_FB_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.NEW_FB_REGISTER.eventName, REGISTER_TYPE.NEW_FB_REGISTER.registrationMethod, REGISTER_TYPE.NEW_FB_REGISTER.contentType);
    }

    public static void logNewFreePlayRegister(Context context, String method) {
        REGISTER_TYPE.NEW_FREE_PLAY_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.NEW_FREE_PLAY_REGISTER.eventName, REGISTER_TYPE.NEW_FREE_PLAY_REGISTER.registrationMethod, REGISTER_TYPE.NEW_FREE_PLAY_REGISTER.contentType);
    }

    public static void logNewGoogleRegister(Context context, String method) {
        REGISTER_TYPE.NEW_GOOGLE_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.NEW_GOOGLE_REGISTER.eventName, REGISTER_TYPE.NEW_GOOGLE_REGISTER.registrationMethod, REGISTER_TYPE.NEW_GOOGLE_REGISTER.contentType);
    }

    public static void logNewLineRegister(Context context, String method) {
        REGISTER_TYPE.NEW_LINE_REGISTER.registrationMethod = method;
        logRegistration(context, REGISTER_TYPE.NEW_GOOGLE_REGISTER.eventName, REGISTER_TYPE.NEW_GOOGLE_REGISTER.registrationMethod, REGISTER_TYPE.NEW_GOOGLE_REGISTER.contentType);
    }

    public static void logNewRegister(Context context) {
        // Reads the method stored by logCompleteRegistration; NEW_REGISTER sends
        // "customized_complete_registration" with content type "register".
        REGISTER_TYPE.NEW_REGISTER.registrationMethod = ModelHelper.getString(GlobalModel.UserKeys.REGISTRATION_METHOD);
        logRegistration(context, REGISTER_TYPE.NEW_REGISTER.eventName, REGISTER_TYPE.NEW_REGISTER.registrationMethod, REGISTER_TYPE.NEW_REGISTER.contentType);
    }

    public static void logRegister(Context context) {
        REGISTER_TYPE.REGISTER.registrationMethod = ModelHelper.getString(GlobalModel.UserKeys.REGISTRATION_METHOD);
        logRegistration(context, REGISTER_TYPE.REGISTER.eventName, REGISTER_TYPE.REGISTER.registrationMethod, REGISTER_TYPE.REGISTER.contentType);
    }

    private static void logRegistration(Context context, String event, String method, String type) {
        Map<String, Object> eventValue = new HashMap<>();
        // Registration events carry both method and content type; logNewFbRegister(ctx, "fb")
        // sends customized_complete_registration with method "fb" and content type "fb_register".
        eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, method);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, type);
        logEvent(context, event, eventValue);
    }

    public static void logTutorialCompletion(Context context) {
        Map<String, Object> eventValue = new HashMap<>();
        // SUCCESS is sent as the boolean true, not as a string.
        eventValue.put(AFInAppEventParameterName.SUCCESS, true);
        logEvent(context, AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
    }

    public static void logEventParam(Context context, String eventName, String paramName, String param) {
        Map<String, Object> eventValue = new HashMap<>();
        // Sends one caller-chosen key and value, plus the content id when one is set.
        eventValue.put(paramName, param);
        logEvent(context, eventName, eventValue);
    }

    /**
     * Each constant's eventName and contentType are fixed by its constructor. registrationMethod
     * starts as "" and is a non-final field on a single enum constant, so it holds the last method
     * logged for that constant for the life of the process.
     */
    enum REGISTER_TYPE {
        REGISTER(AFInAppEventType.COMPLETE_REGISTRATION, "", "register"),
        FB_REGISTER(AFInAppEventType.COMPLETE_REGISTRATION, "", "fb_register"),
        GOOGLE_REGISTER(AFInAppEventType.COMPLETE_REGISTRATION, "", "Google_register"),
        LINE_REGISTER(AFInAppEventType.COMPLETE_REGISTRATION, "", "line_register"),
        FREE_PLAY_REGISTER(AFInAppEventType.COMPLETE_REGISTRATION, "", "free_play_register"),
        NEW_REGISTER("customized_complete_registration", "", "register"),
        NEW_FB_REGISTER("customized_complete_registration", "", "fb_register"),
        NEW_GOOGLE_REGISTER("customized_complete_registration", "", "Google_register"),
        NEW_LINE_REGISTER("customized_complete_registration", "", "line_register"),
        NEW_FREE_PLAY_REGISTER("customized_complete_registration", "", "free_play_register");

        String eventName;
        String registrationMethod;
        String contentType;

        REGISTER_TYPE(String eventName, String registrationMethod, String contentType) {
            this.eventName = eventName;
            this.registrationMethod = registrationMethod;
            this.contentType = contentType;
        }
    }
}
