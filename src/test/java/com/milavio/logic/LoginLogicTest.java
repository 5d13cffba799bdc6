/*
 * Exercises the LoginLogic singleton against the AppServer from TestSupport under Robolectric,
 * covering registration, sign-in errors, password reset, sign-out, post-login work, opt-out and
 * Google login. Each test starts from a LoginLogic obtained again after killLogic and uses a
 * random email, so accounts made by earlier tests on the shared server never collide. Around each
 * test the class subscribes itself to the default EventBus and records the logged-in flag of each
 * LoginEvent in order; the sign-out and login-completed tests read that list. Results are checked
 * through LoginLogic's getters, the server's stored records, shared preferences, the dispatcher's
 * scheduled jobs and the analytics logs.
 */
package com.milavio.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.TestSupport;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.events.LoginEvent;
import com.milavio.server.AppServer;
import com.milavio.services.SilentBackupJob;
import com.milavio.thread.OptOutThread;
import com.milavio.utils.FilesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginLogicTest {

    /**
     * Logged-in flags of received LoginEvents, in arrival order. JUnit creates a new test instance
     * for each test method, so the list starts empty every time.
     */
    private final List<Boolean> loginEvents = new ArrayList<>();
    private Context context;
    private AppServer server;
    private LoginLogic loginLogic;
    private String email;

    /**
     * EventBus calls this for each posted LoginEvent, but only while this instance is registered,
     * which is between setUp and tearDown.
     */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        loginEvents.add(event.isLoggedIn());
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        TestSupport.runAsyncTasksInline();
        loginLogic = LoginLogic.getInstance();
        // Drops the instance left by an earlier test, so the getInstance call below goes through
        // the same path that the restart checks later in this class use.
        loginLogic.killLogic();
        loginLogic = LoginLogic.getInstance();
        // The random UUID gives each test its own account, because registering an email twice
        // returns ERROR_USER_EXISTS, as the second test shows.
        email = "ada." + UUID.randomUUID() + "@example.com";
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without unregistering, this old test instance would keep collecting events posted during
        // later tests.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registers a LOGIN_TYPE_SIMPLER user whose last constructor argument is also the email. A
     * null SimplerError means success.
     */
    private SimplerError register(String email, String password) {
        return loginLogic.registerUser(context, new SimplerUser(context, "Ada Lovelace", email, LoginLogic.LOGIN_TYPE_SIMPLER, email), password);
    }

    /**
     * Returns true only when both Firebase Analytics and Answers hold some event with this name
     * whose attributes map the key to the value. Each loop ORs over the whole log, so the match
     * may sit anywhere in it.
     */
    private static boolean analyticsLogged(String eventName, String key, Object value) {
        boolean inFirebase = false;
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(null).getLoggedEvents()) {
            // equals is called on the expected value, so a missing key (null) simply fails the
            // match. Events without a bundle are skipped by the null check. Callers pass an
            // Integer, so a stored Long with the same number would not match.
            inFirebase |= event.first.equals(eventName) && event.second != null && value.equals(event.second.get(key));
        }
        boolean inAnswers = false;
        for (CustomEvent event : Answers.getInstance().getLoggedEvents()) {
            inAnswers |= event.getEventName().equals(eventName) && value.equals(event.getCustomAttributes().get(key));
        }
        return inFirebase && inAnswers;
    }

    @Test
    public void registeringSignsInAndSavesTheUserProfile() {
        // Registration alone signs the user in; no separate sign-in call is made before the checks
        // below.
        assertNull(register(email, "secret1"));

        assertTrue(loginLogic.isUserLoggedIn());
        String token = loginLogic.getToken();
        assertNotNull(token);
        assertEquals("Ada Lovelace", loginLogic.getUserFullName());
        // The two-word full name given in register yields the initials AL.
        assertEquals("AL", loginLogic.getUserInitials());
        // Registration also gives Crashlytics and Flurry the email as the user identity.
        assertEquals(email, Crashlytics.getUserEmail());
        assertEquals(email, FlurryAgent.getUserId());

        // The saved user outlives the logic, as after the app restarts.
        loginLogic.killLogic();
        assertEquals("AL", LoginLogic.getInstance().getUserInitials());
        // The user read from a new instance carries the same token that was issued at
        // registration, along with the registration type.
        SimplerUser user = LoginLogic.getInstance().getUser();
        assertEquals(email, user.getEmail());
        assertEquals(token, user.getToken());
        assertEquals(LoginLogic.LOGIN_TYPE_SIMPLER, user.getRegistrationType());
    }

    @Test
    public void serverErrorsComeBackAsSimplerErrorsAndReachAnalytics() {
        assertNull(register(email, "secret1"));
        // Signs out so that the second registration and the sign-ins below start logged out. The
        // account itself stays on the server.
        loginLogic.signOut();

        SimplerError exists = register(email, "other12");
        // A repeat registration of the same email yields ERROR_USER_EXISTS with the message below.
        // The server's code 409 reaches both analytics logs under register_error.
        assertEquals(SimplerError.ERROR_USER_EXISTS, exists.getErrorCode());
        assertEquals("This email is already registered", exists.getUserMessage(context));
        assertTrue(analyticsLogged("register_error", "error_code_register", 409));

        // The last argument is null for these password sign-ins. A wrong password leaves the user
        // logged out and logs 401 under login_error.
        SimplerError wrongPassword = loginLogic.signInUser(context, LoginLogic.LOGIN_TYPE_SIMPLER, email, "wrong12", null);
        assertEquals(SimplerError.ERROR_WRONG_PASSWORD, wrongPassword.getErrorCode());
        assertFalse(loginLogic.isUserLoggedIn());
        assertTrue(analyticsLogged("login_error", "error_code_login", 401));

        // An email that was never registered is checked through isUserNotExists rather than
        // through an error code.
        SimplerError unknown = loginLogic.signInUser(context, LoginLogic.LOGIN_TYPE_SIMPLER, "nobody@example.com", "secret1", null);
        assertTrue(unknown.isUserNotExists());

        // The right password still works after the failed attempts, returning null.
        assertNull(loginLogic.signInUser(context, LoginLogic.LOGIN_TYPE_SIMPLER, email, "secret1", null));
        assertTrue(loginLogic.isUserLoggedIn());
    }

    @Test
    public void forgotPasswordKnowsRegisteredEmails() {
        assertNull(register(email, "secret1"));
        // forgotPassword returns null for a registered email. The 'nobody.' prefix gives an
        // address that no test registers, which yields a not-exists error.
        assertNull(loginLogic.forgotPassword(email));
        assertTrue(loginLogic.forgotPassword("nobody." + email).isUserNotExists());
    }

    @Test
    public void signOutClearsTheUserAndCancelsTheBackupJob() {
        assertNull(register(email, "secret1"));
        // onLoginCompleted schedules the recurring backup job, so sign-out has a job to cancel.
        loginLogic.onLoginCompleted(context);
        assertTrue(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_RECURRING_RUN));
        // Stores a nonzero backup count so that its reset to "0" by sign-out can be seen.
        FilesUtils.saveToPreferences("server_backups_count", "3");

        // Signing out after the app restarted, with the user still only on file.
        loginLogic.killLogic();
        loginLogic = LoginLogic.getInstance();
        loginLogic.signOut();

        // The user is gone from this instance and also from file, because a fresh instance after
        // killLogic finds none either.
        assertNull(loginLogic.getUser());
        loginLogic.killLogic();
        assertNull(LoginLogic.getInstance().getUser());
        assertFalse(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_RECURRING_RUN));
        assertFalse(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_SINGLE_RUN));
        assertEquals("0", FilesUtils.getStringFromPreferences("server_backups_count", null));
        // The most recent LoginEvent is a logged-out one; earlier entries come from the login.
        assertEquals(Boolean.FALSE, loginEvents.get(loginEvents.size() - 1));
    }

    @Test
    public void loginCompletedSchedulesBackupSendsNewerAppDetailsOnceAndUploadsTheAvatar() throws Exception {
        assertNull(register(email, "secret1"));
        Bitmap avatar = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        // The avatar is set before onLoginCompleted so that its upload can be checked on the
        // server below.
        loginLogic.getUser().setAvatar(avatar);

        loginLogic.onLoginCompleted(context);
        // A second call must not send app details again. After the first send,
        // last_version_in_server holds 1.0, which pairs with the single server record checked
        // below.
        loginLogic.onLoginCompleted(context);

        assertEquals(Boolean.TRUE, loginEvents.get(0));
        // Login completion schedules both a one-off backup run and the recurring one.
        assertTrue(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_SINGLE_RUN));
        assertTrue(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_RECURRING_RUN));
        // Exactly one app-details record exists despite two calls. Its JSON carries app version
        // 1.0 and the device's Android release.
        List<String> details = server.getAppDetails(email);
        assertEquals(1, details.size());
        JSONObject sent = new JSONObject(details.get(0));
        assertEquals("1.0", sent.getString("app_version"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("os_version"));
        assertEquals("1.0", FilesUtils.getStringFromPreferences("last_version_in_server", null));
        // Any non-empty stored avatar passes; its bytes are not compared with the 300x200 red
        // bitmap.
        assertTrue(server.getAvatar(email).length > 0);
    }

    @Test
    public void loginCompletedWithoutOptInOptsOutOnTheServer() throws Exception {
        assertNull(register(email, "secret1"));
        // Opts out locally and cancels the recurring job first, so that its absence afterwards
        // shows onLoginCompleted did not schedule it.
        OptOutLogic.getInstance().writeOptInPref(false);
        new FirebaseJobDispatcher(null).cancel(SilentBackupJob.TAG_RECURRING_RUN);

        loginLogic.onLoginCompleted(context);

        // The opt-out reaches the server asynchronously, so the test waits until the stored opt-in
        // reads false.
        TestSupport.await(() -> Boolean.FALSE.equals(server.getOptIn(email)));
        assertFalse(FirebaseJobDispatcher.getScheduledJobs().containsKey(SilentBackupJob.TAG_RECURRING_RUN));
    }

    @Test
    public void optOutAndOptInReachTheServerOnlyForALoggedInUser() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // With nobody logged in, the callback still fires, but it carries success false.
        OptOutLogic.getInstance().optOut(answer::set);
        TestSupport.await(() -> answer.get() != null);
        assertFalse(answer.get().getBoolean("success"));

        assertNull(register(email, "secret1"));
        answer.set(null);
        // After registration the same call succeeds, and the server records opt-in as false.
        OptOutLogic.getInstance().optOut(answer::set);
        TestSupport.await(() -> answer.get() != null);
        assertTrue(answer.get().getBoolean("success"));
        assertEquals(Boolean.FALSE, server.getOptIn(email));

        // OptOutThread.optIn with a null callback sends the opt-in for the logged-in user; the
        // test waits for the server to flip it back to true.
        new OptOutThread().optIn(null);
        TestSupport.await(() -> Boolean.TRUE.equals(server.getOptIn(email)));
    }

    /**
     * Keeps the last SocialLoginListener callback as one string: "success:" plus the token,
     * "error:" plus the message, or "cancel". An AtomicReference holds it so the test thread sees
     * a value set from another thread.
     */
    private static class ResultListener implements LoginLogic.SocialLoginListener {
        final AtomicReference<String> result = new AtomicReference<>();

        @Override
        public void onSuccess(String token) {
            result.set("success:" + token);
        }

        @Override
        public void onError(String errorMessage) {
            result.set("error:" + errorMessage);
        }

        @Override
        public void onCancel() {
            result.set("cancel");
        }
    }

    /**
     * Builds a successful GoogleSignInResult from a JSON account that carries this test's email
     * and a two-word display name. The expiry is one hour ahead, in epoch seconds.
     */
    private GoogleSignInResult googleResult(String idToken) throws Exception {
        JSONObject account = new JSONObject()
                .put("id", "1234").put("tokenId", idToken).put("email", email)
                .put("displayName", "Grace Hopper").put("givenName", "Grace").put("familyName", "Hopper")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "1234").put("grantedScopes", new org.json.JSONArray());
        return new GoogleSignInResult(GoogleSignInAccount.zaa(account.toString()), Status.RESULT_SUCCESS);
    }

    @Test
    public void googleLoginRegistersANewUserThenSignsInAKnownOne() throws Exception {
        ResultListener listener = new ResultListener();
        loginLogic.startGoogleLogin(context, googleResult("google-token"), listener);
        TestSupport.await(() -> listener.result.get() != null);
        // The listener receives "google" as its token, not the id token "google-token".
        assertEquals("success:google", listener.result.get());
        SimplerUser user = loginLogic.getUser();
        assertEquals(email, user.getEmail());
        // A first Google login registers the user with LOGIN_TYPE_GOOGLE, and the initials come
        // from the display name.
        assertEquals(LoginLogic.LOGIN_TYPE_GOOGLE, user.getRegistrationType());
        assertEquals("GH", loginLogic.getUserInitials());

        // After sign-out, the same Google account is now known, and signing in succeeds again.
        loginLogic.signOut();
        ResultListener again = new ResultListener();
        loginLogic.startGoogleLogin(context, googleResult("google-token"), again);
        TestSupport.await(() -> again.result.get() != null);
        assertEquals("success:google", again.result.get());
        assertTrue(loginLogic.isUserLoggedIn());

        ResultListener failed = new ResultListener();
        // A canceled result without an account is reported through onError with a connection
        // message, not through onCancel.
        loginLogic.startGoogleLogin(context, new GoogleSignInResult(null, Status.RESULT_CANCELED), failed);
        TestSupport.await(() -> failed.result.get() != null);
        assertEquals("error:Failed to connect to server", failed.result.get());
    }
}
