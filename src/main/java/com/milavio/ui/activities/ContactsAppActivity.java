package com.milavio.ui.activities;

public class ContactsAppActivity extends BaseActivity {
}
