package com.milavio.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.SettingsListItem;
import com.milavio.data.SettingsListItem.SettingsOption;
import com.milavio.ui.activities.WebActivity;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsLogic {

    private static SettingsLogic instance = null;

    public static SettingsLogic getInstance() {
        if (instance == null) {
            instance = new SettingsLogic();
        }
        return instance;
    }

    public static int getPrimaryColor() {
        return getDefaultPrimaryColor();
    }

    public static int getDefaultPrimaryColor() {
        return ContextCompat.getColor(SimplerApplication.getContext(), R.color.color_primary);
    }

    /**
     * A Support header, then the Suggest a feature, FAQ and Contact us rows.
     */
    public ArrayList<SettingsListItem> createSupportSettingsListItems(Context context) {
        ArrayList<SettingsListItem> items = new ArrayList<>();
        items.add(new SettingsListItem(context.getString(R.string.Support), -1, 0, SettingsOption.HEADER));
        items.add(new SettingsListItem(context.getString(R.string.Suggest_a_feature), R.drawable.ic_suggest_feature, 1, SettingsOption.SUGGEST_FEATURE));
        items.add(new SettingsListItem(context.getString(R.string.FAQ), R.drawable.ic_faq, 1, SettingsOption.FAQ));
        items.add(new SettingsListItem(context.getString(R.string.Contact_us), R.drawable.ic_contact_us, 1, SettingsOption.CONTACT_US));
        return items;
    }

    public void launchUserVoiceForum(Context context) {
        openWebPage(context, R.string.suggest_feature_url, R.string.Suggest_a_feature);
    }

    public void launchUserVoiceKnowledgeBase(Context context) {
        openWebPage(context, R.string.faq_url, R.string.FAQ);
    }

    public void launchUserVoiceContactUs(Context context) {
        openWebPage(context, R.string.contact_us_url, R.string.Contact_us);
    }

    /**
     * Opens the page in the app's WebActivity.
     */
    public static void openWebPage(Context context, int urlResId, int titleResId) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.URL_KEY, context.getString(urlResId));
        intent.putExtra(WebActivity.TITLE_KEY, context.getString(titleResId));
        context.startActivity(intent);
    }

    public String getSimplerVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The network's country, else the SIM's, else the locale's, in upper case.
     */
    public String getCurrentCountryIso(Context context) {
        String countryIso = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            countryIso = telephonyManager.getNetworkCountryIso();
            if (countryIso == null || countryIso.isEmpty()) {
                countryIso = telephonyManager.getSimCountryIso();
            }
        }
        if (countryIso == null || countryIso.isEmpty()) {
            countryIso = Locale.getDefault().getCountry();
        }
        return countryIso.toUpperCase(Locale.US);
    }
}
