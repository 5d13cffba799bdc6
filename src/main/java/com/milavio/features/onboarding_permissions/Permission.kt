/*
 * Groups Android runtime permission strings into request batches: each subclass of the sealed
 * class carries a default list, and getPermissionsList hands that list to whoever asks the system
 * for it.
 */
package com.milavio.features.onboarding_permissions

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build

sealed class Permission(private val permissions: List<String>) {

    class Contacts @SuppressLint("InlinedApi") constructor(
        permissions: List<String> = listOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
        )
    ) : Permission(permissions)

    /**
     * On API 26 (O) and later the batch adds READ_PHONE_NUMBERS and ANSWER_PHONE_CALLS, which
     * older releases lack; below that only the four older phone and call-log permissions are asked
     * for.
     */
    class PhoneCalls @SuppressLint("InlinedApi") constructor(
        permissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listOf(
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS
        ) else listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
        )
    ) : Permission(permissions)

    fun getPermissionsList() = permissions
}
