/*
 * Static helpers that send named analytics events to both Firebase Analytics and Answers through
 * one private logEvent. Each public method builds a map of parameters and passes it to logEvent;
 * login and loginRevealed each send a base event plus a second event whose name says whether
 * remote config allows email registration. logEvent copies only String and Integer values into a
 * Bundle and a CustomEvent, so values of any other type and null values never reach either
 * service.
 */
package com.milavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Declared abstract and has only static methods, so it is used without creating an instance.
 */
abstract public class AnalyticsUtilsNew {

    /**
     * With a null or empty map it sends the bare event name to both services; with a non-empty map
     * it sends only if at least one String or Integer value survives the filtering.
     */
    private static void logEvent(Context context, String eventName, HashMap<String, Object> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            Bundle bundle = new Bundle();
            CustomEvent fabricEvent = new CustomEvent(eventName);
            Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                if (entry.getValue() instanceof String) {
                    String value = (String) entry.getValue();
                    bundle.putString(key, value);
                    fabricEvent.putCustomAttribute(key, value);
                } else if (entry.getValue() instanceof Integer) {
                    int value = (int) entry.getValue();
                    bundle.putInt(key, value);
                    fabricEvent.putCustomAttribute(key, value);
                }
            }
            // If every value was filtered out, neither service gets the event: a map holding only
            // a Boolean sends nothing, while a null map still sends the bare event.
            if (!bundle.isEmpty()) {
                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
                Answers.getInstance().logCustom(fabricEvent);
            }
        } else {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
            Answers.getInstance().logCustom(new CustomEvent(eventName));
        }
    }
    /**
     * Each call sends two events with the same parameters: "login", and then "login_email_visible"
     * or "login_email_not_visible".
     */
    public static void login(Context context, String loginContext, String loginType, String screenType) {
        boolean loginEmailVisible = RemoteConfigLogic.getInstance().allowRegisterWithEmail();
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_context", loginContext);
        params.put("login_type", loginType);
        // This value is a Boolean, so logEvent drops it from the parameters. The visibility still
        // shows up through the choice of event name below.
        params.put("login_email_register_visible", loginEmailVisible);
        params.put("screen_type", screenType);

        logEvent(context, "login", params);

        if (loginEmailVisible) {
            logEvent(context, "login_email_visible", params);
        } else {
            logEvent(context, "login_email_not_visible", params);
        }
    }
    /**
     * If both loginContext and screenType are null, only the dropped Boolean remains, so neither
     * of the two events is sent.
     */
    public static void loginRevealed(Context context, String loginContext, String screenType) {
        boolean loginEmailVisible = RemoteConfigLogic.getInstance().allowRegisterWithEmail();
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_context", loginContext);
        params.put("login_email_register_visible", loginEmailVisible);
        params.put("screen_type", screenType);

        logEvent(context, "login_revealed", params);

        if (loginEmailVisible) {
            logEvent(context, "login_revealed_email_visible", params);
        } else {
            logEvent(context, "login_revealed_email_not_visible", params);
        }
    }

    /**
     * The code is always an Integer, so this event always survives filtering; the message is added
     * only when it is non-empty.
     */
    public static void registerError(Context context, int code, String message) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("error_code_register", code);
        if (message != null && !message.isEmpty()) {
            params.put("error_message_register", message);
        }

        logEvent(context, "register_error", params);
    }


    public static void loginError(Context context, int code, String message) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("error_code_login", code);
        if (message != null && !message.isEmpty()) {
            params.put("error_message_login", message);
        }

        logEvent(context, "login_error", params);
    }

    /**
     * Passes null parameters, so logEvent sends the bare event name.
     */
    public static void accountScreenRevealedWithOptIn(Context context) {
        logEvent(context, "account_screen_revealed_with_opt_in", null);
    }

    public static void accountScreenOptOutClick(Context context) {
        logEvent(context, "account_screen_opt_out_click", null);
    }

    public static void accountScreenOptOutCompleted(Context context) {
        logEvent(context, "account_screen_opt_out_completed", null);
    }

    /**
     * If both arguments are null, no values survive filtering and the event is not sent.
     */
    public static void groupActionClick(Context context, String actionClick, String actionContext) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("group_action_click", actionClick);
        params.put("group_action_context", actionContext);

        logEvent(context, "group_action_click", params);
    }

    /**
     * Report error of upload backup failed
     */
    public static void errorUploadBackupFail(Context context, String stage, String errorMessage) {
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays null when there is no connectivity service or no active network, and the "network"
        // key is then left out.
        String network = null;
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "wifi";
                } else {
                    // Any active network that is not Wi-Fi is reported as "3G", whatever its
                    // actual type.
                    network = "3G";
                }
            }
        }


        HashMap<String, Object> params = new HashMap<>();
        params.put("failStage", stage);
        // A null stage or message is stored as a null value, which logEvent skips.
        params.put("errorMessage", errorMessage);
        params.put("deviceManufacturer", settingsLogic.getDeviceManufacturer());
        params.put("deviceModel", settingsLogic.getDeviceModel());
        params.put("androidVersion", settingsLogic.getDeviceAndroidVersion());
        params.put("countryIso", settingsLogic.getCurrentCountryIso(context));

        if (network != null) {
            params.put("network", network);
        }

        logEvent(context, "error_upload_backup_fail", params);
    }
}
