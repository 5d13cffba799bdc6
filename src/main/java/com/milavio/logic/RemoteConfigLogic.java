package com.milavio.logic;

import com.milavio.R;
import com.milavio.application.SimplerApplication;

/**
 * The remote config values, read from the build's settings.
 */
public class RemoteConfigLogic {

    private static RemoteConfigLogic instance = null;

    public static RemoteConfigLogic getInstance() {
        if (instance == null) {
            instance = new RemoteConfigLogic();
        }
        return instance;
    }

    public boolean isEnrichEnabled() {
        return getBoolean(R.bool.enrich_enabled);
    }

    public boolean allowRegisterWithEmail() {
        return getBoolean(R.bool.allow_register_with_email);
    }

    public boolean showLoginOptInCheckbox() {
        return getBoolean(R.bool.show_login_opt_in_checkbox);
    }

    private boolean getBoolean(int resId) {
        return SimplerApplication.getContext().getResources().getBoolean(resId);
    }
}
