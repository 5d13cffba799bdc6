/*
 * Email sign-up form that keeps its submit button enabled only while the name, email and password
 * fields all hold text. On submit it checks the privacy checkbox, then the email format, then the
 * password rules, and hands a new user and the password to a background task that registers
 * through LoginLogic. Failures fade into one shared error label and can turn the faulty field red,
 * and the next edit in any field fades the label out and resets colors. After a successful
 * registration the sharing choice is saved and the listener set through setListener is told the
 * login finished.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

/**
 * All three constructors end in initView, so the layout is inflated and wired however the view is
 * created, from code or from XML.
 */
public class SignUpView extends LinearLayout {

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private AppCompatCheckBox shareCheckBox;
    private AppCompatCheckBox privacyCheckBox;
    private Button submitButton;
    private TextView errorTextView;
    /**
     * May stay null; on success the task then writes no opt-in preference and sends no callback.
     */
    private OnLoginInteractionListener listener;
    private TextView privacyPolicyTextView;

    public SignUpView(Context context) {
        super(context);
        initView();
    }

    public SignUpView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SignUpView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Wrapping the context in AppLightTheme styles the inflated children with that theme
        // whatever theme the host uses; attaching to this makes them direct children of this
        // LinearLayout.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.AppLightTheme));
        inflater.inflate(R.layout.view_sign_up_layout, this, true);
        // bindViews must come before setupSubmitButton, because updateSubmitState reads the three
        // edit texts through isFormFilled.
        bindViews();
        setupSubmitButton();
        errorTextView = findViewById(R.id.error_text_view);
    }

    public void setListener(OnLoginInteractionListener listener) {
        this.listener = listener;
    }

    private void setupSubmitButton() {
        submitButton = findViewById(R.id.button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });
        // Styles the button once for the fields' initial content; after that each FieldTextWatcher
        // calls updateSubmitState on every edit.
        updateSubmitState();
    }

    private void updateSubmitState() {
        int mainColor = getResources().getColor(R.color.color_primary);

        boolean isFormFilled = isFormFilled();
        submitButton.setEnabled(isFormFilled);
        if (isFormFilled) {
            UiUtils.styleEnabledButton(submitButton, mainColor);
        } else {
            UiUtils.styleDisabledButton(submitButton, mainColor);
        }
    }

    private boolean isFormFilled() {
        return !StringsUtils.isEditTextEmpty(nameEditText) &&
                !StringsUtils.isEditTextEmpty(emailEditText) &&
                !StringsUtils.isEditTextEmpty(passwordEditText);
    }

    private void bindViews() {
        nameEditText = findViewById(R.id.name_edit_text);
        emailEditText = findViewById(R.id.email_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        privacyCheckBox = findViewById(R.id.privacy_checkbox);
        shareCheckBox = findViewById(R.id.share_checkbox);

        // Sets the password field back to the default typeface so it shows in the same font as the
        // other fields.
        passwordEditText.setTypeface(Typeface.DEFAULT);

        final int mainColor = getResources().getColor(R.color.color_primary);
        final int defaultBorderColor = Color.parseColor("#303030");

        // One shared listener tints whichever field gains focus with the primary color and puts
        // the fixed border color back on the field that loses it.
        View.OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable background = v.getBackground();
                if (hasFocus) {
                    background.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                }
                else {
                    background.setColorFilter(defaultBorderColor, PorterDuff.Mode.SRC_IN);
                }
            }
        };
        nameEditText.setOnFocusChangeListener(onFocusChangeListener);
        emailEditText.setOnFocusChangeListener(onFocusChangeListener);
        passwordEditText.setOnFocusChangeListener(onFocusChangeListener);

        // The name field starts in the focused color, matching showKeyboard, which focuses it
        // first.
        nameEditText.getBackground().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        emailEditText.getBackground().setColorFilter(defaultBorderColor, PorterDuff.Mode.SRC_IN);
        passwordEditText.getBackground().setColorFilter(defaultBorderColor, PorterDuff.Mode.SRC_IN);

        // Each field gets its own watcher so the watcher knows which field to reset to black after
        // an edit.
        nameEditText.addTextChangedListener(new FieldTextWatcher(nameEditText));
        emailEditText.addTextChangedListener(new FieldTextWatcher(emailEditText));
        passwordEditText.addTextChangedListener(new FieldTextWatcher(passwordEditText));

        String strPrivacy = getContext().getString(R.string.i_agree_to_the_terms_of_service_and_privacy_policy);
        // When remote config hides the opt-in checkbox, the sharing sentence is added to the
        // privacy agreement text, and onPostExecute then counts the hidden checkbox as opted in.
        if (!RemoteConfigLogic.getInstance().showLoginOptInCheckbox()) {
            findViewById(R.id.share_data_layout).setVisibility(GONE);
            shareCheckBox.setVisibility(GONE);
            strPrivacy += "\n" + getContext().getString(R.string.i_agree_to_share_my_contacts_with_the_simpler_apps_community_to_assist_with_identity_verification);
        }

        privacyPolicyTextView = findViewById(R.id.privacy_policy_text_view);
        LoginLogic.getInstance().setPrivacyPolicySpan(getContext(), privacyPolicyTextView, strPrivacy);

        // Any change to the checkbox, checked or unchecked, clears the red warning color that
        // attemptSignUp puts on the policy text.
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.subtitle_extra_light));
            }
        });
        // Tapping the policy text toggles the checkbox, so the text works as the checkbox label.
        privacyPolicyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
            }
        });
    }

    public void showKeyboard() {
        nameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so calling this while the keyboard
        // is already up can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token works here, because all the fields share one window.
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    /**
     * Checks run in a fixed order and the first failure returns, so at most one error shows per
     * tap: for example, with the privacy box unchecked and a bad email, only the privacy toast
     * appears.
     */
    private void attemptSignUp() {
        if (!privacyCheckBox.isChecked()) {
            Toast.makeText(getContext(), R.string.please_accept_terms_of_service_and_privacy_policy, Toast.LENGTH_SHORT).show();
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red_text_color_light));
            return;
        }

        if (!isEmailValid()) {
            return;
        }
        if (!isPasswordValid()) {
            return;
        }
        hideKeyboard();
        String name = nameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        SimplerUser user = new SimplerUser(getContext(), name, email, LoginLogic.LOGIN_TYPE_SIMPLER, email);
        String password = passwordEditText.getText().toString().trim();
        // A new task is made on each attempt, because an AsyncTask instance can execute only once.
        new RegisterTask(user, password).execute();
    }

    /**
     * Length is checked first on the raw text, so "a b" (3 characters) reports the length error,
     * while "abc 123" (7) reports the spaces error.
     */
    private boolean isPasswordValid() {
        String password = passwordEditText.getText().toString();
        if (password.length() < 6) {
            String errorMessage = getContext().getString(R.string.Password_length_should_be_at_least_6_characters);
            showError(passwordEditText, errorMessage);
            return false;
        }
        if (password.contains(" ")) {
            String errorMessage = getContext().getString(R.string.Password_cannot_contain_spaces);
            showError(passwordEditText, errorMessage);
            return false;
        }
        return true;
    }

    private boolean isEmailValid() {
        String email = emailEditText.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String errorMessage = getContext().getString(R.string.Please_enter_valid_email_address);
            showError(emailEditText, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * The label is set to alpha 0 before the fade-in, so it appears from transparent over the
     * system short animation time even if it was already visible.
     */
    private void showError(EditText editText, String errorMessage) {
        errorTextView.setAlpha(0);
        errorTextView.setVisibility(VISIBLE);
        errorTextView.setText(errorMessage);

        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorTextView, "alpha", 0, 1);
        animator.setDuration(duration);
        animator.start();

        // With a null field, nothing turns red, but focus still moves to the email field below;
        // the cursor is placed at the end of whichever field gets focus.
        if (editText != null) {
            editText.setTextColor(getResources().getColor(R.color.red_text_color_light));
        }
        else {
            editText = emailEditText;
        }

        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

    /**
     * Reads only this view's own visibility flag, not whether its parents are shown.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Shows a non-cancelable progress dialog, calls registerUser off the main thread, and treats a
     * null SimplerError result as success.
     */
    private class RegisterTask extends AsyncTask<Void, Void, SimplerError> {
        private ProgressDialog progressDialog;
        private SimplerUser user;
        private String password;

        public RegisterTask(SimplerUser user, String password) {
            this.user = user;
            this.password = password;
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = getContext();
            // Without a context the dialog is not shown, but doInBackground still runs.
            if (context == null) {
                return;
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getContext().getString(R.string.Please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected SimplerError doInBackground(Void... voids) {
            return LoginLogic.getInstance().registerUser(getContext(), user, password);
        }

        @Override
        protected void onPostExecute(SimplerError error) {
            super.onPostExecute(error);
            Context context = getContext();
            if (context == null) {
                return;
            }

            boolean success = error == null;
            if (success) {
                progressDialog.dismiss();
                if (listener != null) {
                    // A hidden checkbox counts as opted in because its sharing sentence was added
                    // to the privacy agreement; a visible one gives its checked state, so an
                    // unchecked visible box writes false.
                    boolean optIn = shareCheckBox.getVisibility() != VISIBLE || shareCheckBox.isChecked();
                    OptOutLogic.getInstance().writeOptInPref(optIn);
                    listener.onLoginFinished("email_sign_up");
                }
            }
            else {
                String message = error.getUserMessage(getContext());
                EditText editText = null;
                // Email-related error codes highlight the email field
                if (error.getErrorCode() == SimplerError.ERROR_USER_EXISTS || error.getErrorCode() == SimplerError.ERROR_INVALID_EMAIL) {
                    editText = emailEditText;
                }
                // Error codes other than the two above pass null, so showError moves focus to the
                // email field without turning it red.
                showError(editText, message);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * After any edit it fades out a visible error, turns its own field's text black, clears the
     * policy warning color and updates the submit state.
     */
    private class FieldTextWatcher implements TextWatcher {
        private EditText editText;
        private boolean animating = false;

        public FieldTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The animating flag stops a second fade-out from starting while one is running, since
            // every keystroke calls this method.
            if (errorTextView.getVisibility() == VISIBLE && !animating) {
                int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                ObjectAnimator animator = ObjectAnimator.ofFloat(errorTextView, "alpha", 1, 0);
                animator.setDuration(duration);

                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // INVISIBLE keeps the label's space in the layout, so the form does not
                        // shift when the error disappears.
                        errorTextView.setVisibility(INVISIBLE);
                        errorTextView.setText("");
                        animating = false;
                    }
                });
                animator.start();
            }
            editText.setTextColor(Color.BLACK);
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.subtitle_extra_light));
            updateSubmitState();
        }
    }
}
