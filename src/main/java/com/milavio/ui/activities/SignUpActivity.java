package com.milavio.ui.activities;

import android.os.Bundle;

import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.LoginLogic;
import com.milavio.ui.views.SignUpView;

/**
 * Shows the email sign-up form, and completes the login once the form has registered the user.
 */
public class SignUpActivity extends BaseActivity implements OnLoginInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignUpView signUpView = new SignUpView(this);
        signUpView.setListener(this);
        setContentView(signUpView);
    }

    @Override
    public void onLoginFinished(String loginType) {
        LoginLogic.getInstance().onLoginCompleted(this);
        finish();
    }
}
