/*
 * Sends an opt-out or opt-in request by giving the matching UrlUtils address to a new JsonUploader
 * as a GET with an empty body, passing the caller's listener along.
 */
package com.milavio.thread;

import com.milavio.utils.UrlUtils;

public class OptOutThread {

    public void optOut(JsonCallback.OnJsonCallbackListener callback){
        sendOptRequest(UrlUtils.getOptOutUrl(), callback);
    }

    public void optIn(JsonCallback.OnJsonCallbackListener callback){
        sendOptRequest(UrlUtils.getOptInUrl(), callback);
    }

    private void sendOptRequest(String url, JsonCallback.OnJsonCallbackListener callback){
        new JsonUploader().uploadJson(JsonUploader.METHOD_GET, url, "", callback);
    }
}
