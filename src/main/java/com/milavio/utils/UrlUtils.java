/*
 * Builds each endpoint by appending a fixed path to the server_base_url string resource, which is
 * read again on every call.
 */
package com.milavio.utils;

import android.net.Uri;

import com.milavio.R;
import com.milavio.application.SimplerApplication;

/**
 * The app's server URLs, under the server_base_url setting.
 */
public class UrlUtils {

    /**
     * The resource must end in a slash, since every path is appended without one.
     */
    private static String getBaseUrl() {
        return SimplerApplication.getContext().getString(R.string.server_base_url);
    }

    public static String getRegistrationUrl() {
        return getBaseUrl() + "users/register";
    }

    public static String getSignInUrl() {
        return getBaseUrl() + "users/sign_in";
    }

    /**
     * Uri.encode percent-encodes the address for the query, so a+b@c becomes a%2Bb%40c.
     */
    public static String getForgotPasswordUrl(String email) {
        return getBaseUrl() + "users/forgot_password?email=" + Uri.encode(email);
    }

    public static String getUserAppDetailsUrl() {
        return getBaseUrl() + "users/app_details";
    }

    public static String getUpdateUserInfoUrl() {
        return getBaseUrl() + "users/info";
    }

    public static String getOptOutUrl() {
        return getBaseUrl() + "users/opt_out";
    }

    public static String getOptInUrl() {
        return getBaseUrl() + "users/opt_in";
    }

    public static String getUploadBackupUrl() {
        return getBaseUrl() + "backups";
    }
}
