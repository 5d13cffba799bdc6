package com.milavio.logic;

import com.milavio.application.SimplerApplication;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

public class CallerIdLogic {

    private static CallerIdLogic instance = null;

    public static CallerIdLogic getInstance() {
        if (instance == null) {
            instance = new CallerIdLogic();
        }
        return instance;
    }

    /**
     * Caller id works for a logged-in user whose app may read the phone state and call log.
     */
    public void refreshCallerIdEnabled() {
        boolean enabled = LoginLogic.getInstance().isUserLoggedIn()
                && PermissionUtils.hasPhonePermissions(SimplerApplication.getContext());
        FilesUtils.saveToPreferences("caller_id_enabled", String.valueOf(enabled));
    }
}
