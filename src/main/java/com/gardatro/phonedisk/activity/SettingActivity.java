/*
 * Settings screen. It shows an Up arrow in the action bar and fills the whole content area with
 * FragmentSetting. Up returns to the parent activity in the same task.
 */
package com.gardatro.phonedisk.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.fragment.FragmentSetting;

/**
 * Hosts FragmentSetting through the framework fragment manager.
 */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.SetActivity(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is added only on a fresh start. After recreation the framework restores it,
        // and replacing it again would create a second instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentSetting()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            // Returning true consumes the Up click, so the superclass never handles it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
