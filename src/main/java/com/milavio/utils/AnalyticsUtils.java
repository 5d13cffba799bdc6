package com.milavio.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnalyticsUtils {

    /**
     * Logs a registration of the given login type.
     */
    public static void newRegistrationType(int registrationType) {
        Answers.getInstance().logCustom(new CustomEvent("new_registration").putCustomAttribute("registration_type", registrationType));
    }
}
