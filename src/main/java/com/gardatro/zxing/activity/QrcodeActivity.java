/*
 * Displays the text passed in the intent extra "result". If the extra is missing, setText gets
 * null and the view shows nothing.
 */
package com.gardatro.zxing.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.R;

/**
 * Shows the scanned text it is started with (extra "result").
 */
public class QrcodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        ((TextView) findViewById(R.id.textview_result)).setText(getIntent().getStringExtra("result"));
    }
}
