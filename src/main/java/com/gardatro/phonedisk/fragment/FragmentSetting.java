/*
 * Settings screen built from a preference XML resource. Each editable preference's change listener
 * validates the new value, writes it into Phonedisk's config, and then calls saveAndUpdate.
 * saveAndUpdate persists the config and lets displayState copy every value back into the
 * summaries, checkbox and multi-select. The config is the source of truth, and displayState
 * overwrites what the widgets hold. Server broadcasts from PdService also trigger displayState,
 * through a receiver that is registered in onResume and unregistered in onPause.
 */
package com.gardatro.phonedisk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EEnableType;
import com.gardatro.phonedisk.PdService;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.utils.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FragmentSetting extends PreferenceFragment {
    private static final String TAG = FragmentSetting.class.getSimpleName();

    /**
     * Request code that onActivityResult must match before it handles a document-tree result.
     */
    private static final int ACTION_OPEN_DOCUMENT_TREE = 42;
    private static boolean isShowingFolderPicker = false;

    /**
     * Each PdService broadcast that carries an action redraws the screen, so values shown stay in
     * step with the server.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "action received: " + intent.getAction());
            if (intent.getAction() == null)
                return;
            displayState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_setting);
        // Kept so the file-manager entry can be removed from the screen when its app is missing.
        final PreferenceGroup parent = getPreferenceScreen();

        EditTextPreference verifyCode = findPref("verify_code");
        // An unchanged code returns true without saving; a new code is stored, persisted and
        // shown.
        verifyCode.setOnPreferenceChangeListener((preference, newValue) -> {
            String code = (String) newValue;
            String oldCode = Phonedisk.GetVerifyCode();
            if (oldCode.equals(code)) {
                return true;
            }

            Phonedisk.SetVerifyCode(code);
            saveAndUpdate();

            return true;
        });

        String packageName = "com.android.fileexplorer";
        Preference fileExplorer = findPref("filemanager_enter");
        // The entry is kept only when the package has a launch intent; the click re-checks because
        // the app could be removed in the meantime.
        if (getActivity().getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            fileExplorer.setOnPreferenceClickListener(preference -> {
                Context context = getActivity();
                Intent inapp = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (inapp != null) {
                    context.startActivity(inapp);
                }
                return true;
            });
        } else {
            parent.removePreference(fileExplorer);
        }

        Preference clearCache = findPref("clear_enter");
        // Always returns true, so the preference counts the click as handled.
        clearCache.setOnPreferenceClickListener(preference -> {
        Phonedisk.ClearCache();
        App.Toast(getString(R.string.clear_cache_finish));

        return true;
    });

        MultiSelectListPreference visitPower = findPref("visit_power");
        visitPower.setOnPreferenceChangeListener((preference, newValue) -> {
            // All five flags are cleared first, so any permission missing from the new selection
            // ends up disabled. Example: selecting {"1","3"} leaves only download and file
            // operations enabled.
            Set<String> values = (Set<String>) newValue;
            Phonedisk.SetConfigBoolParam(EEnableType.EEnableDownload, false, false);
            Phonedisk.SetConfigBoolParam(EEnableType.EEnableUpload, false, false);
            Phonedisk.SetConfigBoolParam(EEnableType.EEnableFileOpt, false, false);
            Phonedisk.SetConfigBoolParam(EEnableType.EEnableApps, false, false);
            Phonedisk.SetConfigBoolParam(EEnableType.EEnableClipboard, false, false);

            for (String value : values) {
                int type = Integer.parseInt(value);

                // Selection values map to config keys as "1"→EEnableDownload, "2"→EEnableUpload,
                // "3"→EEnableFileOpt, "4"→EEnableApps, "5"→EEnableClipboard;
                // displayState reads them back with the same mapping, so the two must change
                // together. Other values are ignored.
                if (type == 1) {
                    Phonedisk.SetConfigBoolParam(EEnableType.EEnableDownload, true, false);
                } else if (type == 2) {
                    Phonedisk.SetConfigBoolParam(EEnableType.EEnableUpload, true, false);
                } else if (type == 3) {
                    Phonedisk.SetConfigBoolParam(EEnableType.EEnableFileOpt, true, false);
                } else if (type == 4) {
                    Phonedisk.SetConfigBoolParam(EEnableType.EEnableApps, true, false);
                } else if (type == 5) {
                    Phonedisk.SetConfigBoolParam(EEnableType.EEnableClipboard, true, false);
                }
            }

            saveAndUpdate();
            return true;
        });

        EditTextPreference port = findPref("port_enter");
        // Returning false rejects the edit and keeps the stored port; empty or non-numeric text is
        // rejected.
        port.setOnPreferenceChangeListener((preference, newValue) -> {
            String text = (String) newValue;
            if (text.isEmpty()) {
                return false;
            }

            int portnum;
            try {
                portnum = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return false;
            }
            // Only ports 1025 through 65534 are accepted. Example: "1024" and "65535" are
            // rejected, while "8080" is accepted.
            if (portnum <= 1024 || portnum >= 65535) {
                return false;
            }

            // An unchanged port is accepted without another save.
            int oldportnum = Phonedisk.GetHttpPort();
            if (oldportnum == portnum) {
                return true;
            }

            Phonedisk.SetHttpPort(portnum);
            saveAndUpdate();
            return true;
        });

        EditTextPreference ftpport = findPref("ftp_port_enter");
        // Same validation and range as the HTTP port, applied to the FTP port.
        ftpport.setOnPreferenceChangeListener((preference, newValue) -> {
            String text = (String) newValue;
            if (text.isEmpty()) {
                return false;
            }

            int portnum;
            try {
                portnum = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return false;
            }
            if (portnum <= 1024 || portnum >= 65535) {
                return false;
            }

            int oldportnum = Phonedisk.GetFtpPort();
            if (portnum == oldportnum) {
                return true;
            }

            Phonedisk.SetFtpPort(portnum);
            saveAndUpdate();
            return true;
        });

        EditTextPreference ftpUserName = findPref("username_enter");
        // Only a changed name is stored and saved; an empty name is allowed and shown as the
        // default summary.
        ftpUserName.setOnPreferenceChangeListener((preference, newValue) -> {
            String name = (String) newValue;
            String oldname = Phonedisk.GetFtpUserName();
            if (oldname.equals(name)) {
                return true;
            }

            Phonedisk.SetFtpUserName(name);
            saveAndUpdate();
            return true;
        });

        EditTextPreference ftpPassword = findPref("password_enter");
        ftpPassword.setOnPreferenceChangeListener((preference, newValue) -> {
            String pass = (String) newValue;
            String oldpass = Phonedisk.GetFtpPassword();
            if (oldpass.equals(pass)) {
                return true;
            }

            Phonedisk.SetFtpPassword(pass);
            saveAndUpdate();
            return true;
        });

        CheckBoxPreference ftpAnonymousEnter = findPref("ftp_anonymous_enter");
        ftpAnonymousEnter.setOnPreferenceChangeListener((preference, newValue) -> {
            // Returning false after enabling stops the checkbox from recording the change itself;
            // the checked state then comes only from the config, through displayState.
            boolean isOpen = (boolean) newValue;
            if (isOpen) {
                Phonedisk.SetConfigBoolParam(EEnableType.EEnableFtpAnonymous, true, false);
                saveAndUpdate();
                return false;
            }

            Phonedisk.SetConfigBoolParam(EEnableType.EEnableFtpAnonymous, false, false);
            saveAndUpdate();
            return true;
        });

        displayState();
    }

    /**
     * Persists before redrawing, so displayState reads the values just saved.
     */
    private void saveAndUpdate() {
        Phonedisk.ConfigSave(true);
        displayState();
    }

    /**
     * Rewrites every widget from Phonedisk's config. Empty strings fall back to the resource
     * summaries, and the permission flags are mapped back to the "1" to "5" values used by the
     * visit_power listener.
     */
    private void displayState() {
        String code = Phonedisk.GetVerifyCode();
        EditTextPreference verifyCode = findPref("verify_code");
        if (!code.isEmpty()) {
            verifyCode.setSummary(code);
        } else {
            verifyCode.setSummary(R.string.verify_code_summary);
        }

        EditTextPreference port = findPref("port_enter");
        int portnum = Phonedisk.GetHttpPort();
        String num = String.valueOf(portnum);
        port.setSummary(num);

        MultiSelectListPreference visitPower = findPref("visit_power");
        Set<String> store = new HashSet<String>();
        if (Phonedisk.GetConfigBoolParam(EEnableType.EEnableDownload)) {
            store.add("1");
        }
        if (Phonedisk.GetConfigBoolParam(EEnableType.EEnableUpload)) {
            store.add("2");
        }
        if (Phonedisk.GetConfigBoolParam(EEnableType.EEnableFileOpt)) {
            store.add("3");
        }
        if (Phonedisk.GetConfigBoolParam(EEnableType.EEnableApps)) {
            store.add("4");
        }
        if (Phonedisk.GetConfigBoolParam(EEnableType.EEnableClipboard)) {
            store.add("5");
        }

        // Replaces the whole selection, so a flag turned off elsewhere also disappears from the
        // list.
        visitPower.setValues(store);

        EditTextPreference ftpport = findPref("ftp_port_enter");
        portnum = Phonedisk.GetFtpPort();
        num = String.valueOf(portnum);
        ftpport.setSummary(num);

        EditTextPreference ftpUserName = findPref("username_enter");
        String str = Phonedisk.GetFtpUserName();
        if (str.isEmpty()) {
            ftpUserName.setSummary(R.string.ftp_username_enter_summary);
        } else {
            ftpUserName.setSummary(str);
        }

        EditTextPreference ftpPassword = findPref("password_enter");
        str = Phonedisk.GetFtpPassword();
        if (str.isEmpty()) {
            ftpPassword.setSummary(R.string.ftp_password_enter_summary);
        } else {
            ftpPassword.setSummary(str);
        }

        boolean isOpen = Phonedisk.GetConfigBoolParam(EEnableType.EEnableFtpAnonymous);
        CheckBoxPreference ftpAnonymousEnter = findPref("ftp_anonymous_enter");
        ftpAnonymousEnter.setChecked(isOpen);
    }

    /**
     * Unchecked cast: if the key names a preference of a different type, the ClassCastException
     * happens at the call site's assignment.
     */
    protected <T extends Preference> T findPref(CharSequence resId) {
        return (T) findPreference(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.d(TAG, "onActivityResult called");
        if (requestCode == ACTION_OPEN_DOCUMENT_TREE && resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            String path = uri.getPath();
            File file;
            String tree = "/tree/primary:";
            Log.d(TAG, "Action Open Document Tree on path " + path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int takeFlags = resultData.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentResolver cr = getActivity().getContentResolver();
                cr.takePersistableUriPermission(uri, takeFlags);
            }

            // Example: "/tree/primary:DCIM" maps to the DCIM folder under
            // FileUtil.getExternalStorageDirectory(); other trees are ignored after the permission
            // grant.
            int index = path.indexOf(tree);
            if (index >= 0) {
                String relPath = path.substring(index + tree.length());
                file = new File(FileUtil.getExternalStorageDirectory(), relPath);
                path = file.getAbsolutePath();

                if (!file.exists()) {
                    App.Toast(getString(R.string.select_file_not_visited) + path);
                    return;
                }
                if (!file.canRead()) {
                    App.Toast(R.string.notice_cant_read_write);
                } else if (!file.canWrite()) {
                    App.Toast(R.string.notice_cant_write);
                }

                // Sets the path and redraws; there is no ConfigSave call on this path.
                Phonedisk.SetVisitPath(path);
                displayState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        displayState();

        IntentFilter filter = new IntentFilter();
        filter.addAction(PdService.ACTION_STARTED);
        filter.addAction(PdService.ACTION_STOPPED);
        filter.addAction(PdService.ACTION_FAILED);
        filter.addAction(PdService.ACTION_UPDATE);
        // Registration is paired with onPause's unregister; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getActivity().registerReceiver(mFsActionsReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mFsActionsReceiver);
    }
}
