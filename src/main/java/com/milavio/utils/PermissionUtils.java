package com.milavio.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.PackageLogic;

public class PermissionUtils {

    public static final String[] PERMISSIONS_CONTACTS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };

    public static final String[] PERMISSIONS_PHONE = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    /**
     * The request code of the app's page in the system settings.
     */
    public static final int APP_SETTINGS_REQUEST_CODE = 648;

    /**
     * True when there is at least one result and every one is a grant.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasContactsPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_CONTACTS);
    }

    public static boolean hasPhonePermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_PHONE);
    }

    /**
     * True when the app holds what its onboarding asks for: contacts, and the phone too for the
     * dialer and contacts apps.
     */
    public static boolean hasBackupsMergePermissions(Context context) {
        return hasContactsPermissions(context) && (!needsPhonePermissions() || hasPhonePermissions(context));
    }

    /**
     * The dialer and contacts apps ask for the phone as well as the contacts.
     */
    private static boolean needsPhonePermissions() {
        PackageLogic packageLogic = PackageLogic.getInstance();
        return packageLogic.isDialerApp() || packageLogic.isContactsApp();
    }

    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name of what the app needs access to: contacts, and the phone too for the dialer and
     * contacts apps.
     */
    public static String getAppPermissionName(Context context) {
        return context.getString(needsPhonePermissions() ? R.string.contacts_and_phone : R.string.Contacts).toLowerCase();
    }

    /**
     * Offers the app's page in the system settings, or Later, which calls laterListener.
     */
    public static void showOpenAppSettingsDialog(Activity activity, String message, DialogInterface.OnClickListener laterListener) {
        createOpenAppSettingsDialog(activity, message)
                .setNegativeButton(R.string.Later, laterListener)
                .show();
    }

    /**
     * Offers only the app's page in the system settings; dismissing the dialog calls
     * dismissListener.
     */
    public static void showOpenAppSettingsDialogNoLater(Activity activity, String message, DialogInterface.OnDismissListener dismissListener) {
        createOpenAppSettingsDialog(activity, message)
                .setOnDismissListener(dismissListener)
                .show();
    }

    private static AlertDialog.Builder createOpenAppSettingsDialog(final Activity activity, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
                    }
                });
    }
}
