/*
 * Drives a Facebook login through LoginLogic under Robolectric without reaching Facebook: https
 * requests go to GraphConnection, registration goes to the app server from TestSupport, and login
 * results are fed in through the CallbackManager. The test first cancels the login screen and
 * expects a cancel. It then returns a granted token and waits until the user built from
 * graphProfile is registered and logged in.
 */
package com.milavio.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.FacebookLoginResults;
import com.milavio.TestSupport;
import com.milavio.data.SimplerUser;
import com.milavio.ui.activities.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /** The profile that the Graph API stand-in answers for /me. */
    private static volatile String graphProfile = "{}";

    /**
     * Facebook's Graph API can't be had here: https requests get this stand-in, which answers the
     * profile for /me and 404 for anything else (the profile picture among them).
     */
    private static class GraphConnection extends HttpsURLConnection {
        GraphConnection(URL url) {
            super(url);
        }

        @Override
        public int getResponseCode() {
            // A picture path such as .../me/picture ends in picture rather than /me, so it gets
            // 404.
            return url.getPath().endsWith("/me") ? 200 : 404;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            // As with HttpURLConnection, a failing status throws FileNotFoundException here, so
            // callers turn to getErrorStream.
            if (getResponseCode() != 200) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(graphProfile.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream("{\"error\":{\"message\":\"Not found\",\"code\":803}}".getBytes(StandardCharsets.UTF_8));
        }

        /**
         * There is no socket, so the connection lifecycle calls do nothing.
         */
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }

    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws on a second call, so
     * this flag, checked under the class lock, keeps later setUps from calling it again.
     */
    private static boolean graphInstalled;

    private Context context;
    private String email;

    @Before
    public void setUp() throws Exception {
        synchronized (FacebookLoginTest.class) {
            if (!graphInstalled) {
                // Returning null for any other protocol leaves the JDK's default handlers in
                // place.
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        return new GraphConnection(url);
                    }
                } : null);
                graphInstalled = true;
            }
        }
        TestSupport.server();
        // With AsyncTasks run inline, a callback can land during a looper idle inside await.
        TestSupport.runAsyncTasksInline();
        LoginLogic.getInstance().killLogic();
        // A fresh address for each run, since the server is shared by every test in the JVM and an
        // earlier registration of the same address would no longer be new.
        email = "grace." + UUID.randomUUID() + "@example.com";
        // The profile carries the same address, and the registered user's email must equal it
        // below.
        graphProfile = "{\"id\":\"42\",\"name\":\"Grace Hopper\",\"email\":\"" + email + "\",\"first_name\":\"Grace\",\"last_name\":\"Hopper\"}";
    }

    private static class ResultListener implements LoginLogic.SocialLoginListener {
        /**
         * AtomicReference makes a result set on another thread visible to the polling in await.
         */
        final AtomicReference<String> result = new AtomicReference<>();
        @Override public void onSuccess(String token) { result.set("success:" + token); }
        @Override public void onError(String errorMessage) { result.set("error:" + errorMessage); }
        @Override public void onCancel() { result.set("cancel"); }
    }

    /**
     * User id 42 matches the profile's id, the expiry an hour ahead keeps the token valid, and the
     * permissions include email.
     */
    private static AccessToken token(String value) {
        return new AccessToken(value, "100000000000000", "42", Arrays.asList("public_profile", "email", "user_friends"),
                Collections.<String>emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
    }

    @Test
    public void facebookLoginRegistersANewUserOnTheAppServerAndCancelIsReported() throws Exception {
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        context = activity;
        // The request code under which the CallbackManager routes results to the login callback.
        int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

        // A user still logged in is signed out before the SDK's login screen opens.
        assertTrue(LoginLogic.getInstance().registerUser(context, new SimplerUser(context, "Old", "old." + email, 0, "old." + email), "secret1") == null);
        CallbackManager callbackManager = CallbackManager.Factory.create();
        ResultListener listener = new ResultListener();
        LoginLogic.getInstance().startFacebookLogin(context, activity, callbackManager, listener);
        assertFalse(LoginLogic.getInstance().isUserLoggedIn());
        // Taking the started activity confirms that the login screen was launched for a result.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // A canceled result with no data reaches the listener as onCancel.
        callbackManager.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", listener.result.get());

        // A new listener, so the cancel recorded above can't satisfy the wait.
        ResultListener newUser = new ResultListener();
        LoginLogic.getInstance().startFacebookLogin(context, activity, callbackManager, newUser);
        callbackManager.onActivityResult(requestCode, Activity.RESULT_OK, FacebookLoginResults.granted(token("fb-token")));
        // Waits while the /me request and the server registration finish.
        TestSupport.await(() -> newUser.result.get() != null);
        assertEquals("success:facebook", newUser.result.get());
        SimplerUser user = LoginLogic.getInstance().getUser();
        assertEquals(email, user.getEmail());
        assertEquals(LoginLogic.LOGIN_TYPE_FACEBOOK, user.getRegistrationType());
        assertEquals("Grace Hopper", LoginLogic.getInstance().getUserFullName());
    }
}
