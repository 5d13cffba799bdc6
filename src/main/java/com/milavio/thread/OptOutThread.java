package com.milavio.thread;

import com.milavio.utils.UrlUtils;

public class OptOutThread {

    public void optOut(JsonCallback.OnJsonCallbackListener callback){
        sendOptRequest(UrlUtils.getOptOutUrl(), callback);
    }

    public void optIn(JsonCallback.OnJsonCallbackListener callback){
        sendOptRequest(UrlUtils.getOptInUrl(), callback);
    }

    /**
     * Opt-out and opt-in differ only in the URL; the body is always empty.
     */
    private void sendOptRequest(String url, JsonCallback.OnJsonCallbackListener callback){
        // method 0 is a GET request
        new JsonUploader().uploadJson(0, url, "", callback);
    }
}
