/*
 * Runs 30 rounds, each idling the main looper, creating and starting every queued service, and
 * sleeping 100 ms. It then prints the visible non-empty text of MainActivity, and of
 * PrivateActivity if one was requested for a result.
 */
package com.gardatro.phonedisk.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.PdService;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.activity.PrivateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: a stand-in for the Android host. It runs the app in Robolectric (App from the
 * manifest, MainActivity launched, its main looper run, the services the app starts created) and
 * prints what the screen shows. It does the host's part only; the user's taps are not made here.
 * Run: mvn -q test -Dtest=PhonediskStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PhonediskStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(PdService.class, service).create().startCommand(0, 1);
            }
            Thread.sleep(100);
        }
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        show(main, page == null ? "" : page.getClass().getSimpleName());
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        if (request != null) {
            show(Robolectric.buildActivity(PrivateActivity.class, request.intent).setup().get(), "");
        }
    }

    private static void show(Activity activity, String page) {
        System.out.println("== " + activity.getClass().getSimpleName() + " 「" + activity.getTitle() + "」 " + page);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
