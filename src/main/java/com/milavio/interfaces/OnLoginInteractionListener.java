package com.milavio.interfaces;

public interface OnLoginInteractionListener {

    void onLoginFinished(String loginType);
}
