package com.milavio.events;

/**
 * Posted on the EventBus when the user logs in (true) or out (false).
 */
public class LoginEvent {

    private final boolean loggedIn;

    public LoginEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
