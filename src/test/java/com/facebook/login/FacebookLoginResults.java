package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

import java.util.HashSet;

/**
 * The result Intent that Facebook's login screen hands back for a granted login, built with the
 * SDK's own package-private result, since Facebook's servers are out of reach.
 */
public final class FacebookLoginResults {

    public static Intent granted(AccessToken token) {
        LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(token.getPermissions()), DefaultAudience.FRIENDS, "rerequest", token.getApplicationId(), "auth-id");
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
