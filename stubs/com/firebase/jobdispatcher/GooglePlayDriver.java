// Stand-in for Firebase JobDispatcher's Google Play driver (not served here; the device's scheduler is not rebuilt).
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }
}
