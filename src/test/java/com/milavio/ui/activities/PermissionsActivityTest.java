/*
 * Tests PermissionsActivity, which is started with a permission code extra and shows the matching
 * title and explanation. Tapping its button requests the permissions for that code. A full grant
 * sets RESULT_OK and finishes the activity. A denial shows a dialog leading to the app settings;
 * on return from settings the activity checks the permission again, finishing with RESULT_OK once
 * it is held and staying open otherwise.
 */
package com.milavio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Builds and fully starts the activity with the code in the PERMISSION_CODE_KEY extra. In
     * these tests, 202 selects the phone screen and 201 the contacts one.
     */
    private static PermissionsActivity start(int permissionCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class)
                .putExtra(PermissionsActivity.PERMISSION_CODE_KEY, permissionCode);
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
    }

    @Test
    public void phoneGrantSetsResultOk() {
        PermissionsActivity activity = start(202);
        assertEquals("Allow phone permission", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.details)).getText().toString().startsWith("Phone permission is needed"));

        activity.findViewById(R.id.button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(202, request.requestCode);
        // The request reuses the screen's code and asks for exactly
        // PermissionUtils.PERMISSIONS_PHONE.
        assertEquals(Arrays.asList(PermissionUtils.PERMISSIONS_PHONE), Arrays.asList(request.requestedPermissions));

        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every result is a grant, which is what sets RESULT_OK and finishes the activity.
        activity.onRequestPermissionsResult(202, request.requestedPermissions, granted);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permanentDenialOffersSettingsAndTheReturnChecksAgain() {
        PermissionsActivity activity = start(201);
        activity.findViewById(R.id.button).performClick();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
        // Every result is a denial, and the activity answers with a dialog that mentions contacts.
        activity.onRequestPermissionsResult(201, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("your contacts"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // 648 is the request code the activity uses when it opens the settings screen.
        assertEquals(648, settings.requestCode);

        // Back from settings without the permission: the screen stays.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, activity.isFinishing());

        // Once the permission is held, the same canceled return from settings is enough: the
        // result code is not what matters, only the fresh permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_CONTACTS);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
