// Stand-in for Crashlytics (not served here): keeps the user identity it is given so that it can be read back.
package com.crashlytics.android;

public class Crashlytics {

    private static String userName;
    private static String userEmail;

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getUserEmail() {
        return userEmail;
    }
}
