package com.milavio.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    /**
     * Applies the theme's colors to the fragment's view.
     */
    protected abstract void setThemeValues(View view);
}
