/*
 * Batches permission strings the same way as Permission, but answering calls is split out:
 * PhoneCalls leaves ANSWER_PHONE_CALLS out and ManagePhoneCalls requests it alone, so it can be
 * asked for as a separate step.
 */
package com.milavio.features.onboarding_permissions

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build

sealed class PermissionV2(private val permissions: List<String>) {

    class Contacts @SuppressLint("InlinedApi") constructor(
        permissions: List<String> = listOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
        )
    ) : PermissionV2(permissions)

    /**
     * On API 26 and later READ_PHONE_NUMBERS joins the batch; earlier releases get only the four
     * phone-state, calling and call-log permissions.
     */
    class PhoneCalls @SuppressLint("InlinedApi") constructor(
        permissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listOf(
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
        ) else listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
        )
    ) : PermissionV2(permissions)

    class ManagePhoneCalls @SuppressLint("InlinedApi") constructor(
        permissions: List<String> = listOf(
            Manifest.permission.ANSWER_PHONE_CALLS
        )
    ) : PermissionV2(permissions)

    /**
     * Returns the list given to the constructor, which is the subclass default unless a caller
     * passed its own.
     */
    fun getPermissionsList() = permissions
}
