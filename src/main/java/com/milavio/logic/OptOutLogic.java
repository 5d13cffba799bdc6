package com.milavio.logic;

import com.milavio.thread.JsonCallback;
import com.milavio.thread.OptOutThread;
import com.milavio.utils.FilesUtils;

/**
 * The user's choice to share contacts with the app's server (opt-in, the default) or not.
 */
public class OptOutLogic {

    private static OptOutLogic instance = null;

    public static OptOutLogic getInstance() {
        if (instance == null) {
            instance = new OptOutLogic();
        }
        return instance;
    }

    public boolean readOptInPref() {
        return Boolean.parseBoolean(FilesUtils.getStringFromPreferences("opt_in", "true"));
    }

    public void writeOptInPref(boolean optIn) {
        FilesUtils.saveToPreferences("opt_in", String.valueOf(optIn));
    }

    public void optOut(JsonCallback.OnJsonCallbackListener callback) {
        new OptOutThread().optOut(callback);
    }
}
