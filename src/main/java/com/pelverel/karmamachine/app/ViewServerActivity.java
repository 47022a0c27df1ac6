package com.pelverel.karmamachine.app;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's activities.
 */
public class ViewServerActivity extends AppCompatActivity {
}
