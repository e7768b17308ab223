package com.dorvavo.magclonerreader.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity every screen extends: AppCompat's, with the support action bar and the support
 * fragment manager.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
