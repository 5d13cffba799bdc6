package com.milavio.ui.activities;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
