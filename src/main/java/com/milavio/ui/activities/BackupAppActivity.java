package com.milavio.ui.activities;

public class BackupAppActivity extends BaseActivity {
}
