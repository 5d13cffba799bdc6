package com.milavio.ui.activities;

public class EnrichOnboardingActivity extends BaseActivity {
}
