package com.milavio.features.onboarding_permissions

import android.content.Context
import com.milavio.R
import com.milavio.logic.PackageLogic

/**
 * The onboarding texts of each permission step, naming the app.
 */
class PermissionTexts(private val context: Context) {

    private val appName = PackageLogic.getInstance().getAppName(context)

    /**
     * Holds "Privacy Policy" and "CCPA Notice", which the onboarding screen turns into links.
     */
    fun getContactsPermissionText(): String = context.getString(R.string.contacts_permission_text, appName)

    fun getPhoneCallsPermissionText(): String = context.getString(R.string.phone_calls_permission_text, appName)
}
