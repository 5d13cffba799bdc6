/*
 * Tests the onboarding permissions screen, whose steps and next screen depend on PackageLogic's
 * app type. Robolectric builds the activity; continueAndAnswer taps Continue, takes the permission
 * request it made, grants those permissions on the shadow application when the result is a grant,
 * and feeds the result back, which either advances or keeps the current step. setAppType writes
 * PackageLogic's private appType by reflection, and resetAppType nulls the singleton after each
 * test. With the default type, onboarding asks for contacts then phone calls and opens
 * ContactsAppActivity.
 */
package com.milavio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.features.onboarding_permissions.Permission;
import com.milavio.features.onboarding_permissions.PermissionInteractor;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingPermissionsActivityTest {

    /** Makes PackageLogic answer the given app type, as a build with that setting would. */
    static void setAppType(int appType) throws Exception {
        Field field = PackageLogic.class.getDeclaredField("appType");
        field.setAccessible(true);
        // Sets the field on the current singleton, so the change holds until resetAppType discards
        // that instance.
        field.setInt(PackageLogic.getInstance(), appType);
    }

    @After
    public void resetAppType() throws Exception {
        Field instance = PackageLogic.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static instance field to null discards the PackageLogic that setAppType
        // changed, so the type does not carry into other tests.
        instance.set(null, null);
    }

    private static String title(OnBoardingPermissionsActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** Taps Continue and answers the permission request with the given result for each permission. */
    private static List<String> continueAndAnswer(OnBoardingPermissionsActivity activity, int result) {
        activity.findViewById(R.id.continueButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 205 is the request code the onboarding screen uses for its permission requests.
        assertEquals(205, request.requestCode);
        // Takes the system permission screen's entry off the started-activity queue, so later
        // reads see only what the activity starts next.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // Only a grant updates the shadow application's permissions, so any check the activity
        // makes after the result agrees with the answer. A denial leaves them as they were.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(205, request.requestedPermissions, results);
        return java.util.Arrays.asList(request.requestedPermissions);
    }

    @Test
    public void dialerOnboardingGrantsBothStepsAndOpensTheNextScreen() {
        OnBoardingPermissionsActivity activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
        assertEquals("Contacts Permission", title(activity));

        // The first step asks for exactly the Contacts permission list, and granting it moves the
        // title to the phone calls step.
        assertEquals(new Permission.Contacts().getPermissionsList(), continueAndAnswer(activity, PackageManager.PERMISSION_GRANTED));
        assertEquals("Phone Calls Permission", title(activity));

        assertEquals(new Permission.PhoneCalls().getPermissionsList(), continueAndAnswer(activity, PackageManager.PERMISSION_GRANTED));
        // Granting the last step finishes the activity, starts ContactsAppActivity and clears the
        // first-run flag.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsAppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(false, PackageLogic.getInstance().isFirstRun());
    }

    @Test
    public void denialKeepsTheStepAndOffersTheAppSettings() {
        OnBoardingPermissionsActivity activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
        continueAndAnswer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Contacts Permission", title(activity));

        // The denial opens a dialog that mentions contacts and phone. Its positive button starts
        // the app details settings for a result with PermissionUtils.APP_SETTINGS_REQUEST_CODE.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("contacts and phone"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click before the started intent is
        // read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(PermissionUtils.APP_SETTINGS_REQUEST_CODE, settings.requestCode);

        // The step is still queued: Continue asks for the contacts permissions again.
        assertEquals(new Permission.Contacts().getPermissionsList(), continueAndAnswer(activity, PackageManager.PERMISSION_GRANTED));
        assertEquals("Phone Calls Permission", title(activity));
    }

    @Test
    public void heldPermissionsSkipOnboardingOnResume() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_CONTACTS);
        // Only the contacts permissions are held at this point.
        OnBoardingPermissionsActivity activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
        // The dialer app needs the phone too, so contacts alone do not end onboarding.
        assertEquals(false, activity.isFinishing());

        // With phone permissions also held, a newly built activity finishes at once and opens
        // ContactsAppActivity without asking anything.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_PHONE);
        activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ContactsAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachAppTypeAsksItsStepsAndOpensItsScreen() throws Exception {
        // Index appType-1 pairs each type from 1 to 4 with its step count and final screen. Types
        // 1 and 4 take two steps to ContactsAppActivity, type 2 takes one step to
        // BackupAppActivity, and type 3 takes one step to MergeAppActivity.
        Class<?>[] screens = {ContactsAppActivity.class, BackupAppActivity.class, MergeAppActivity.class, ContactsAppActivity.class};
        int[] steps = {2, 1, 1, 2};
        for (int appType = 1; appType <= 4; appType++) {
            setAppType(appType);
            OnBoardingPermissionsActivity activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
            for (int step = 0; step < steps[appType - 1]; step++) {
                assertEquals(false, activity.isFinishing());
                continueAndAnswer(activity, PackageManager.PERMISSION_GRANTED);
            }
            assertTrue(activity.isFinishing());
            assertEquals(screens[appType - 1].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Revokes both groups so the next type starts with nothing held; held permissions
            // would otherwise skip steps, as the previous test shows.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionUtils.PERMISSIONS_CONTACTS);
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionUtils.PERMISSIONS_PHONE);
        }

        // Type 5 has no entry in the tables above; building a PermissionInteractor with it throws
        // IllegalArgumentException.
        setAppType(5);
        try {
            new PermissionInteractor();
            fail("an unknown app type was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void subtitleLinksOpenThePrivacyPolicyAndTheCcpaNotice() {
        OnBoardingPermissionsActivity activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
        TextView subTitle = activity.findViewById(R.id.subTitle);
        Spanned text = (Spanned) subTitle.getText();
        // The subtitle holds exactly two clickable spans, the privacy policy link first and the
        // CCPA notice second.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] urls = {"http://www.contacts-app.example/privacy-policy", "http://www.contacts-app.example/ccpa-notice"};
        String[] titles = {"Privacy policy", "CCPA Notice"};
        for (int i = 0; i < 2; i++) {
            ClickableSpan span = spans[i];
            // The span text "Privacy Policy" differs in case from the title extra "Privacy policy"
            // that the click passes on.
            assertEquals(i == 0 ? "Privacy Policy" : "CCPA Notice",
                    text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            span.onClick(subTitle);
            // Reads the started WebActivity intent from the application's queue of started
            // activities.
            Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra(WebActivity.URL_KEY));
            assertEquals(titles[i], web.getStringExtra(WebActivity.TITLE_KEY));
        }
    }
}
