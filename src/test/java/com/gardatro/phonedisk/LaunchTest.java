/*
 * Robolectric tests of the first-launch consent flow and of App.Toast. setUp writes consent 0
 * through reflection and resets MainActivity's statics, so each test starts like a fresh install
 * with storage already granted. The consent screen is driven by hand, and its result is fed to
 * MainActivity with receiveResult, as the framework would deliver it.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.gardatro.phonedisk.activity.PrivateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

/** Launch and privacy consent, and App.Toast on the top activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Permission is a private static of PdSettings; reflection sets it to 0 directly.
        Field permission = PdSettings.class.getDeclaredField("Permission");
        permission.setAccessible(true);
        permission.setInt(null, 0);
        MainActivity._curFragId = -1;
        // FilePermissions is static, and a true value left by another test would hide whether
        // startup sets it again.
        MainActivity.FilePermissions = false;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for MainActivity's delayed privacy screen; null if none came. */
    private static IntentForResult privacyRequest(MainActivity main, long ms) throws InterruptedException {
        // Checks every 50 ms until ms milliseconds have passed, returning the first activity
        // started for a result.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchAgreeRunsPhonediskAndLaterLaunchSkipsConsent() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With consent 0, MainActivity must start PrivateActivity for a result within 5 seconds.
        IntentForResult request = privacyRequest(main, 5000);
        assertEquals(PrivateActivity.class.getName(), request.intent.getComponent().getClassName());
        // Main is paused and stopped as it would be behind the consent screen, then restarted once
        // the result arrives.
        controller.pause().stop();

        PrivateActivity consent = Robolectric.buildActivity(PrivateActivity.class, request.intent).setup().get();
        consent.findViewById(R.id.button_agree).performClick();
        assertEquals(1, PdSettings.getPermission());
        assertEquals(MainActivity.PRIVATE_CODE, shadowOf(consent).getResultCode());

        // Delivers PRIVATE_CODE to MainActivity; the restart and the idle let the startup work
        // that follows consent finish.
        shadowOf(main).receiveResult(request.intent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After consent, the test expects all of these: file access on, a config file in the app's
        // files folder, and the shared path at the external storage root. It also expects the app
        // folder and .Trash under that root, apps enabled, and the idle fragment chosen.
        File root = Environment.getExternalStorageDirectory();
        assertTrue(MainActivity.FilePermissions);
        assertTrue(new File(main.getFilesDir(), "config").isFile());
        assertEquals(root.getAbsolutePath(), Phonedisk.GetVisitPath());
        assertTrue(new File(root, "手机盘").isDirectory());
        assertTrue(new File(root, ".Trash").isDirectory());
        assertTrue(Phonedisk.GetConfigBoolParam(EEnableType.EEnableApps));
        assertEquals(MainActivity.EFragmentIdle, MainActivity._curFragId);
        Button path = main.findViewById(R.id.button_path);
        assertEquals(root.getAbsolutePath(), path.getText().toString());

        // Consent is now 1, so a second launch must not show the screen within 2.5 seconds.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(privacyRequest(later, 2500));
    }

    @Test
    public void declineFinishesMainActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult request = privacyRequest(main, 5000);
        PrivateActivity consent = Robolectric.buildActivity(PrivateActivity.class, request.intent).setup().get();
        consent.findViewById(R.id.button_disagree).performClick();
        // Declining leaves consent at 0.
        assertEquals(0, PdSettings.getPermission());
        assertEquals(MainActivity.PRIVATE_EXIT_CODE, shadowOf(consent).getResultCode());
        // A second consent screen tests the Back key path on its own; its result must carry an
        // Intent, not null.
        PrivateActivity back = Robolectric.buildActivity(PrivateActivity.class, request.intent).setup().get();
        back.onBackPressed();
        assertEquals(MainActivity.PRIVATE_EXIT_CODE, shadowOf(back).getResultCode());
        assertNotNull(shadowOf(back).getResultIntent());

        // MainActivity ends the process after finish(); the exit is refused here so the test lives.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so this manager can be installed and later
            // removed; only checkExit refuses.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(main).receiveResult(request.intent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        } catch (SecurityException expected) {
        } finally {
            // Removing the manager in finally restores normal exits for later tests.
            System.setSecurityManager(null);
        }
        // The activity still counts as finishing although the exit was blocked.
        assertTrue(main.isFinishing());
    }

    @Test
    public void toastShowsOnlyForTheTopActivity() {
        PdSettings.setPermission(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's ActivityManager reports only the one task set here; its top activity is
        // what the two toasts are judged against.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, PrivateActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
        App.Toast("hidden");
        shadowOf(Looper.getMainLooper()).idle();
        // No toast appears while another of the app's activities is on top.
        assertNull(ShadowToast.getLatestToast());

        task.topActivity = new ComponentName(app, MainActivity.class);
        App.Toast("shown");
        shadowOf(Looper.getMainLooper()).idle();
        // Once MainActivity is on top, the same call shows its toast.
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }
}
