/*
 * Tracks the permission batches still to be granted as a queue, chosen from the app type at
 * construction; a failed request leaves the head in place, so the same batch is asked for again.
 */
package com.milavio.features.onboarding_permissions

import com.milavio.logic.PackageLogic
import com.milavio.utils.PermissionUtils

class PermissionInteractor {

    /**
     * App types 1 and 4 queue contacts then phone calls, 2 and 3 only contacts; any other value
     * throws while the object is built.
     */
    private val pendingRequests: MutableList<Permission> = when (PackageLogic.getInstance().getAppType()) {
        1 ->
            mutableListOf(
                Permission.Contacts(),
                Permission.PhoneCalls()
            )
        2 ->
            mutableListOf(
                Permission.Contacts()
            )
        3 ->
            mutableListOf(
                Permission.Contacts()
            )
        4 ->
            mutableListOf(
                Permission.Contacts(),
                Permission.PhoneCalls()
            )
        else ->
            throw IllegalArgumentException("App type ${PackageLogic.getInstance().getAppType()} not supported")
    }

    /**
     * Throws on an empty queue, so check isAllPermissionsGranted first.
     */
    fun getNextPermissionsRequest(): Permission =
        pendingRequests.first()

    fun isAllPermissionsGranted(): Boolean =
        pendingRequests.isEmpty()

    fun isRequestSuccess(grantResults: IntArray): Boolean {
        val isRequestSuccess = PermissionUtils.verifyPermissions(grantResults)

        if (isRequestSuccess) pendingRequests.removeFirst()

        return isRequestSuccess
    }
}
