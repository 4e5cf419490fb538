/*
 * Shows the splash layout as this activity's content and does nothing else on creation.
 */
package com.pribenia.boom.activity;

import android.app.Activity;
import android.os.Bundle;

import com.pribenia.boom.R;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
