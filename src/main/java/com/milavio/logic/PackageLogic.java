package com.milavio.logic;

import android.content.Context;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.utils.FilesUtils;

/**
 * Which of the four apps this build is: the app_type setting gives 1 dialer, 2 backup, 3 merge,
 * 4 contacts.
 */
public class PackageLogic {

    private static PackageLogic instance = null;

    private final int appType;

    private PackageLogic() {
        appType = SimplerApplication.getContext().getResources().getInteger(R.integer.app_type);
    }

    public static PackageLogic getInstance() {
        if (instance == null) {
            instance = new PackageLogic();
        }
        return instance;
    }

    public int getAppType() {
        return appType;
    }

    public boolean isDialerApp() {
        return appType == 1;
    }

    public boolean isBackupApp() {
        return appType == 2;
    }

    public boolean isMergeApp() {
        return appType == 3;
    }

    public boolean isContactsApp() {
        return appType == 4;
    }

    public String getAppName(Context context) {
        return context.getResources().getStringArray(R.array.app_names)[appType - 1];
    }

    public int getAppAboutIconResId() {
        return R.drawable.ic_launcher;
    }

    public boolean isFirstRun() {
        return Boolean.parseBoolean(FilesUtils.getStringFromPreferences("first_run", "true"));
    }

    public void setFirstRun(boolean firstRun) {
        FilesUtils.saveToPreferences("first_run", String.valueOf(firstRun));
    }
}
