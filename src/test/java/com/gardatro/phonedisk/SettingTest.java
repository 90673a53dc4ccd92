/*
 * Robolectric tests that open SettingActivity the way a user does, through MainActivity's settings
 * menu item, and then drive FragmentSetting's preferences by calling their change and click
 * listeners directly. Results are checked in several places: the preference summaries and check
 * states, Phonedisk's getters after the config file is reloaded from the app's files directory,
 * the files on disk, the latest toast and the intents that were started. setUp runs before every
 * test and must run before openSettings, because it grants storage permissions and resets static
 * state before any activity is built. Each test calls openSettings first, because setting stays
 * null until that helper runs.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;

import com.gardatro.phonedisk.activity.SettingActivity;
import com.gardatro.phonedisk.fragment.FragmentSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The settings screen, from MainActivity's menu into the engine's config file. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Robolectric's application for this test, used for the files directory, permission grants,
     * string lookups and recorded intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Absolute path of "config" in the app's files directory; Phonedisk.ConfigLoad reads it back
     * to prove the fragment wrote its changes to disk.
     */
    private String config;
    private FragmentSetting setting;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PdSettings.setPermission(1);
        // This field is static, so building a new MainActivity does not reset it; each test resets
        // it here before any activity exists.
        MainActivity._curFragId = -1;
        config = new File(app.getFilesDir(), "config").getAbsolutePath();
    }

    /**
     * Robolectric records startActivity instead of launching anything, so this helper takes the
     * recorded intent, checks that it targets SettingActivity, and builds that activity itself
     * from the same intent.
     */
    private void openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        // The fragment sits in android.R.id.content of the platform FragmentManager, not the
        // support one, as android.preference fragments require.
        setting = (FragmentSetting) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The cast is unchecked and follows whatever type the caller assigns; a key with no preference
     * gives null, which fileManagerEntryOnlyWhenInstalled relies on.
     */
    private <T extends Preference> T pref(String key) {
        return (T) setting.findPreference(key);
    }

    /** What the framework does with a user's edit: asks the fragment's listener. */
    private boolean change(String key, Object value) {
        Preference p = pref(key);
        // The value itself is not stored here: a true return is what would make the framework keep
        // it, so any state read after a false return must have been set by the fragment itself. A
        // preference with no listener would throw a NullPointerException here.
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    @Test
    public void changesReachTheConfigFileAndSummaries() {
        openSettings();
        assertTrue(change("verify_code", "8642"));
        assertTrue(change("port_enter", "9090"));
        assertTrue(change("ftp_port_enter", "2525"));
        assertTrue(change("username_enter", "reader"));
        assertTrue(change("password_enter", "secret"));
        // The config checks below expect the entries "1" and "5" to turn on download and
        // clipboard, and to leave upload, file operations and apps off.
        assertTrue(change("visit_power", new HashSet<>(Arrays.asList("1", "5"))));
        assertEquals("9090", pref("port_enter").getSummary().toString());
        assertEquals("reader", pref("username_enter").getSummary().toString());

        // Enabling anonymous FTP is refused to the framework but stored and shown from the config.
        assertFalse(change("ftp_anonymous_enter", true));
        assertTrue(((CheckBoxPreference) pref("ftp_anonymous_enter")).isChecked());

        // Reloading the file makes the following getters reflect what was written to disk, not
        // only the engine's state in memory.
        assertTrue(Phonedisk.ConfigLoad(config));
        assertEquals("8642", Phonedisk.GetVerifyCode());
        assertEquals(9090, Phonedisk.GetHttpPort());
        assertEquals(2525, Phonedisk.GetFtpPort());
        assertEquals("reader", Phonedisk.GetFtpUserName());
        assertEquals("secret", Phonedisk.GetFtpPassword());
        assertTrue(Phonedisk.GetConfigBoolParam(EEnableType.EEnableDownload));
        assertTrue(Phonedisk.GetConfigBoolParam(EEnableType.EEnableClipboard));
        assertFalse(Phonedisk.GetConfigBoolParam(EEnableType.EEnableUpload));
        assertFalse(Phonedisk.GetConfigBoolParam(EEnableType.EEnableFileOpt));
        assertFalse(Phonedisk.GetConfigBoolParam(EEnableType.EEnableApps));
        assertTrue(Phonedisk.GetConfigBoolParam(EEnableType.EEnableFtpAnonymous));
        assertEquals(new HashSet<>(Arrays.asList("1", "5")), ((MultiSelectListPreference) pref("visit_power")).getValues());

        // Turning anonymous FTP off is accepted, unlike turning it on, and the reload shows that
        // this change reached the file too.
        assertTrue(change("ftp_anonymous_enter", false));
        assertTrue(Phonedisk.ConfigLoad(config));
        assertFalse(Phonedisk.GetConfigBoolParam(EEnableType.EEnableFtpAnonymous));
    }

    @Test
    public void emptyOrOutOfRangePortsAreRefused() {
        openSettings();
        // The current ports are saved so the test can show that each refused value left them
        // unchanged.
        int http = Phonedisk.GetHttpPort();
        int ftp = Phonedisk.GetFtpPort();
        // The accepted range is probed at both edges: empty, 1024 and 65535 must be refused, and
        // 1025 and 65534 must be accepted.
        for (String bad : new String[]{"", "1024", "65535"}) {
            // The bad value is the assertion message, so a failure names the input that got
            // through.
            assertFalse(bad, change("port_enter", bad));
            assertFalse(bad, change("ftp_port_enter", bad));
        }
        assertEquals(http, Phonedisk.GetHttpPort());
        assertEquals(ftp, Phonedisk.GetFtpPort());
        assertTrue(change("port_enter", "1025"));
        assertTrue(change("ftp_port_enter", "65534"));
        assertEquals(1025, Phonedisk.GetHttpPort());
        assertEquals(65534, Phonedisk.GetFtpPort());
    }

    @Test
    public void clearCacheEmptiesTheEngineCache() throws Exception {
        openSettings();
        File image = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200x100 PNG gives the engine a real image to make a thumbnail from.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asking for a size-120 icon is expected to create the thumbnail file and return its path,
        // so the clear step has a file to remove.
        File thumbnail = new File(Phonedisk.GetImageIconPath(image.getAbsolutePath(), 120));
        assertTrue(thumbnail.isFile());
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, SettingActivity.class);
        // Makes ActivityManager report SettingActivity as the top task, which is the state the
        // clear action runs in when a user taps it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Preference clear = pref("clear_enter");
        // No looper idle follows this call, so the test expects the deletion and the toast to be
        // finished by the time the listener returns.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertFalse(thumbnail.exists());
        assertEquals(app.getString(R.string.clear_cache_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileManagerEntryOnlyWhenInstalled() {
        openSettings();
        // When no launcher activity from that package is registered, the entry is expected to be
        // missing from the screen entirely.
        assertNull(pref("filemanager_enter"));

        ComponentName explorer = new ComponentName("com.android.fileexplorer", "com.android.fileexplorer.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(explorer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a MAIN/LAUNCHER filter the component becomes launchable, and the second
        // openSettings builds new activities that see it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(explorer, filter);
        openSettings();
        Preference entry = pref("filemanager_enter");
        assertNotNull(entry);
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Clicking the entry is expected to start exactly that component.
        assertEquals(explorer, started.getComponent());
    }
}
