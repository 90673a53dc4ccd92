/*
 * About screen that fills the version view with a fixed label followed by App.getVersion(). The
 * name view is not set here.
 */
package com.gardatro.phonedisk.gui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        // The label is a string literal, not a resource, so it is not translated.
        version.setText("版本：" + App.getVersion());
    }
}
