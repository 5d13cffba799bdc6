package com.milavio.thread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands the server's JSON answer to the listener, when there is one; null when the request or
 * its answer failed.
 */
public class JsonCallback implements Callback {

    public interface OnJsonCallbackListener {
        void onJsonCallback(JSONObject json);
    }

    private final OnJsonCallbackListener listener;

    public JsonCallback(OnJsonCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        if (listener != null) {
            listener.onJsonCallback(null);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        JSONObject json = null;
        try {
            json = new JSONObject(response.body().string());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onJsonCallback(json);
        }
    }
}
