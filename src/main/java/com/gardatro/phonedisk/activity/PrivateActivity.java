/*
 * Consent screen that ends itself with a result for the activity that started it. The disagree
 * button goes through onBackPressed, so that button and the system Back key share one exit path
 * and set the same result.
 */
package com.gardatro.phonedisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.PdSettings;
import com.gardatro.phonedisk.R;

/**
 * Privacy consent shown on a first start. Agreeing stores permission 1 and answers PRIVATE_CODE;
 * declining, or Back, answers PRIVATE_EXIT_CODE. Both carry an Intent, as MainActivity needs.
 */
public class PrivateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.private_title);
        setContentView(R.layout.activity_private);
        findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before the result is set, so the caller sees it already given.
                // LaunchTest reads it right after the click, and a later MainActivity launch then
                // skips this screen.
                PdSettings.setPermission(1);
                setResult(MainActivity.PRIVATE_CODE, new Intent());
                finish();
            }
        });
        findViewById(R.id.button_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * super is not called, so Back never finishes this screen without the exit result below.
     */
    @Override
    public void onBackPressed() {
        setResult(MainActivity.PRIVATE_EXIT_CODE, new Intent());
        finish();
    }
}
