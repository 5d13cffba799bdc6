package com.milavio.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.TestSupport;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.server.AppServer;
import com.milavio.ui.activities.SignUpActivity;
import com.milavio.ui.activities.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SignUpViewTest {

    private AppServer server;
    private SignUpActivity activity;
    private SignUpView view;
    private String email;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.runAsyncTasksInline();
        LoginLogic.getInstance().killLogic();
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        view = (SignUpView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        email = "lin." + UUID.randomUUID() + "@example.com";
    }

    private void fill(String name, String email, String password) {
        ((EditText) view.findViewById(R.id.name_edit_text)).setText(name);
        ((EditText) view.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) view.findViewById(R.id.password_edit_text)).setText(password);
        // Lets the earlier error fade out, as a typing user would.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String submitAndReadError() {
        view.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        return ((TextView) view.findViewById(R.id.error_text_view)).getText().toString();
    }

    @Test
    public void filledFormRegistersSignsInAndWritesTheOptIn() {
        View button = view.findViewById(R.id.button);
        fill("Lin Wei", email, "");
        assertFalse(button.isEnabled());
        // The space a keyboard leaves after an autocompleted address is not part of it.
        fill("Lin Wei", email + " ", "secret1");
        assertTrue(button.isEnabled());
        ((AppCompatCheckBox) view.findViewById(R.id.privacy_checkbox)).setChecked(true);

        button.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(LoginLogic.getInstance().isUserLoggedIn());
        assertEquals(email, LoginLogic.getInstance().getUser().getEmail());
        // The share box was left unchecked.
        assertFalse(OptOutLogic.getInstance().readOptInPref());
        assertTrue(activity.isFinishing());
        assertEquals(1, server.getAppDetails(email).size());
    }

    @Test
    public void eachInvalidFieldShowsItsError() {
        fill("Lin Wei", "not-an-email", "secret1");
        submitAndReadError();
        assertEquals("Please accept the Terms of service and Privacy policy", ShadowToast.getTextOfLatestToast());

        ((AppCompatCheckBox) view.findViewById(R.id.privacy_checkbox)).setChecked(true);
        assertEquals("Please enter a valid email address", submitAndReadError());
        fill("Lin Wei", email, "abc12");
        assertEquals("Password length should be at least 6 characters", submitAndReadError());
        fill("Lin Wei", email, "abc 123");
        assertEquals("Password cannot contain spaces", submitAndReadError());
        assertNull(LoginLogic.getInstance().getUser());

        // An email the server already has marks the email field.
        assertNull(LoginLogic.getInstance().registerUser(activity,
                new com.milavio.data.SimplerUser(activity, "Other", email, 0, email), "secret1"));
        LoginLogic.getInstance().signOut();
        fill("Lin Wei", email, "secret1");
        assertEquals("This email is already registered", submitAndReadError());
        EditText emailField = view.findViewById(R.id.email_edit_text);
        assertEquals(activity.getResources().getColor(R.color.red_text_color_light), emailField.getCurrentTextColor());
        assertTrue(emailField.hasFocus());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        TextView policy = view.findViewById(R.id.privacy_policy_text_view);
        Spanned text = (Spanned) policy.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] urls = {"http://www.contacts-app.example/terms-of-use", "http://www.contacts-app.example/privacy-policy"};
        String[] titles = {"Terms of service", "Privacy policy"};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(policy);
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra(WebActivity.URL_KEY));
            assertEquals(titles[i], page.getStringExtra(WebActivity.TITLE_KEY));
        }
    }
}
