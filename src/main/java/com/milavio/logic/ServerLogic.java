package com.milavio.logic;

import com.milavio.R;
import com.milavio.data.SimplerError;

import org.json.JSONObject;

public class ServerLogic {

    private static ServerLogic instance = null;

    public static ServerLogic getInstance() {
        if (instance == null) {
            instance = new ServerLogic();
        }
        return instance;
    }

    /**
     * Reads error_code (-1 when absent) and message from a failed answer of the server.
     */
    public SimplerError createSimplerError(JSONObject responseJson) {
        int errorCode = responseJson.optInt("error_code", -1);
        int messageResId;
        switch (errorCode) {
            case SimplerError.ERROR_USER_EXISTS:
                messageResId = R.string.This_email_is_already_registered;
                break;
            case SimplerError.ERROR_INVALID_EMAIL:
                messageResId = R.string.Invalid_email_address;
                break;
            case SimplerError.ERROR_USER_NOT_EXISTS:
                messageResId = R.string.User_does_not_exist;
                break;
            case SimplerError.ERROR_WRONG_PASSWORD:
                messageResId = R.string.Wrong_password;
                break;
            default:
                messageResId = -1;
        }
        SimplerError simplerError = new SimplerError(errorCode, messageResId);
        simplerError.setServerMessage(responseJson.optString("message"));
        return simplerError;
    }
}
