package com.milavio.ui.activities;

public class MergeAppActivity extends BaseActivity {
}
