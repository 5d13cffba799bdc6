package com.milavio.data;

import android.content.Context;

import com.milavio.R;

/**
 * An error of the app's server: its error code and the string resource that explains it (-1 for
 * none). The server's own message, when it sent one, comes first.
 */
public class SimplerError {

    public static final int ERROR_USER_EXISTS = 1001;
    public static final int ERROR_INVALID_EMAIL = 1002;
    public static final int ERROR_USER_NOT_EXISTS = 1003;
    public static final int ERROR_WRONG_PASSWORD = 1004;

    private final int errorCode;
    private final int messageResId;
    private String serverMessage;
    private String developerErrorMessage;

    public SimplerError(int errorCode, int messageResId) {
        this.errorCode = errorCode;
        this.messageResId = messageResId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isUserNotExists() {
        return errorCode == ERROR_USER_NOT_EXISTS;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void setDeveloperErrorMessage(String developerErrorMessage) {
        this.developerErrorMessage = developerErrorMessage;
    }

    public String getUserMessage(Context context) {
        if (serverMessage != null && !serverMessage.isEmpty()) {
            return serverMessage;
        }
        return context.getString(messageResId != -1 ? messageResId : R.string.Failed_to_connect_to_server);
    }
}
