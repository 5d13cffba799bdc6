package com.milavio.thread;

import com.milavio.logic.LoginLogic;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends JSON to the app's server off the main thread, with the app's headers.
 */
public class JsonUploader {

    public static final int METHOD_GET = 0;

    /**
     * Method 0 is a GET; any other method POSTs the body.
     */
    public void uploadJson(int method, String url, String body, JsonCallback.OnJsonCallbackListener callback) {
        Request.Builder builder = newAppRequest(url);
        if (method == METHOD_GET) {
            builder.get();
        } else {
            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        }

        new OkHttpClient().newCall(builder.build()).enqueue(new JsonCallback(callback));
    }

    /**
     * A request to the app's server with the app's headers: its key, and the user's token when
     * logged in.
     */
    public static Request.Builder newAppRequest(String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("ClientAppKey", "CLIENT_APP_KEY_PLACEHOLDER");

        String token = LoginLogic.getInstance().getToken();
        if (token != null) {
            builder.addHeader("AuthenticationToken", token);
        }
        return builder;
    }
}
