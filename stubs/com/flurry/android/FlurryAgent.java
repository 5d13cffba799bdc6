// Stand-in for the Flurry SDK (not served here): keeps the user id it is given so that it can be read back.
package com.flurry.android;

public class FlurryAgent {

    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }
}
