// Stand-in for Crashlytics Answers (not served here): keeps every logged event so that it can be read back.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers instance = new Answers();

    private final List<CustomEvent> loggedEvents = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public synchronized void logCustom(CustomEvent event) {
        loggedEvents.add(event);
    }

    public synchronized List<CustomEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
