/*
 * Start screen used while neither the HTTP nor the FTP server runs. It lets the user pick the
 * folder to share and start either server. The start buttons only call PdService. When Phonedisk
 * later reports an HTTP or FTP start or stop, OnPhonediskMsg calls UpdateStates, which either
 * hands over to the running screen through the activity or refreshes the path label. A folder can
 * come from the picker dialog or back through onActivityResult from a document tree request, and
 * both save it with SetVisitPath and ConfigSave(true).
 */
package com.gardatro.phonedisk.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.PdService;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.Phonedisk.PhonediskMsg;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.gui.FolderPickerDialogBuilder;
import com.gardatro.phonedisk.utils.FileUtil;

import java.io.File;

public class FragmentIdle extends Fragment {

    /**
     * Static and set in each onCreateView. The path button's click handler reaches selectFile
     * through it.
     */
    private static FragmentIdle mFragment;
    private boolean isInit = false;
    private Button mPathButton;
    private Button mStartButton;
    private Button mStartFtpButton;
    /**
     * Static guard, so a second tap, even from another instance, cannot open a second picker while
     * one is on screen. The dismiss listener resets it.
     */
    private static boolean isShowingFolderPicker = false;

    public FragmentIdle() {
        super();
        isInit = false;
    }

    public static FragmentIdle newInstance() {
        FragmentIdle fragment = new FragmentIdle();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = this;

        View view = inflater.inflate(R.layout.fragment_idle, container, false);
        mPathButton = view.findViewById(R.id.button_path);
        mStartButton = view.findViewById(R.id.button_http_start);
        mStartFtpButton = view.findViewById(R.id.button_ftp_start);

        mPathButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.selectFile();
            }
        });

        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PdService.startHttp();
            }
        });

        mStartFtpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PdService.startFtp();
            }
        });

        isInit = true;
        return view;
    }

    /**
     * If either server runs, control passes to the activity through showFragment(EFragmentRun).
     * Otherwise the path button shows the current visit path. The host must be a MainActivity or
     * the cast throws.
     */
    public final void UpdateStates(){
        if(!isInit) { return; }
        if (Phonedisk.IsHttpRunning() || Phonedisk.IsFtpRunning()) {
            MainActivity activity = (MainActivity) getActivity();
            activity.showFragment(MainActivity.EFragmentRun);
        } else {
            String path = Phonedisk.GetVisitPath();
            mPathButton.setText(path);
        }
    }

    /**
     * The HTTP and FTP start and stop messages refresh the state. All others are ignored.
     */
    public final void OnPhonediskMsg(PhonediskMsg msg) {
        switch (msg.msgType) {
            case EPhonediskMsg.EPhonediskHttpStart:
            case EPhonediskMsg.EPhonediskHttpStop:
            case EPhonediskMsg.EPhonediskFtpStart:
            case EPhonediskMsg.EPhonediskFtpStop:
            {
                UpdateStates();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen while a server is already on moves
        // straight to the running screen.
        UpdateStates();
    }

    private static final String TAG = FragmentIdle.class.getSimpleName();
    /**
     * Request code that onActivityResult expects for a document tree result.
     */
    private static final int ACTION_OPEN_DOCUMENT_TREE = 42;


    private void selectFile() {
        if(isShowingFolderPicker == false) {
            isShowingFolderPicker = true;
            String lastDir = Phonedisk.GetVisitPath();
            File startFile = null;
            // With no saved path the picker starts at the external storage root.
            if (lastDir.isEmpty()) {
                startFile = Environment.getExternalStorageDirectory();
            }
            else {
                startFile = new File(lastDir);
            }
            AlertDialog dialog = new FolderPickerDialogBuilder(getActivity(), startFile)
                    .setSelectedButton(R.string.select, path -> {
                        File seletFile = new File(path);
                        // The chosen folder must be readable and writable. Otherwise a toast
                        // explains the problem and the saved path is left unchanged.
                        if (!(seletFile.canRead())) {
                            App.Toast(R.string.notice_cant_read_write);
                            return;
                        }
                        else if (!(seletFile.canWrite())) {
                            App.Toast(R.string.notice_cant_write);
                            return;
                        }
                        Phonedisk.SetVisitPath(path);
                        Phonedisk.ConfigSave(true);
                        // Refreshes the path button so it shows the new folder right away.
                        UpdateStates();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowingFolderPicker = false;
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult called");
        if (requestCode == ACTION_OPEN_DOCUMENT_TREE && resultCode == android.app.Activity.RESULT_OK) {
            Uri uri = intent.getData();
            String path = uri.getPath();
            Log.d(TAG, "Action Open Document Tree on path " + path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int takeFlags = intent.getFlags();
                // Keeps only the read and write grant bits from the result's flags, which are the
                // bits takePersistableUriPermission takes, so access to the tree lasts across
                // restarts.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().getContentResolver()
                        .takePersistableUriPermission(uri, takeFlags);
            }

            // Maps a primary-storage tree URI to a file path. Example: a URI path of
            // /tree/primary:DCIM/Camera gives the subPath DCIM/Camera, which is then resolved
            // under FileUtil.getExternalStorageDirectory(). Paths without this marker are not
            // saved.
            String flag = "/tree/primary:";
            int pos = path.indexOf(flag);
            if(pos >= 0){
                pos += flag.length();
                String subPath = path.substring(pos);
                File testFile = new File(FileUtil.getExternalStorageDirectory(), subPath);
                String realPath = testFile.getAbsolutePath();
                // A folder that doesn't exist at the mapped path is reported along with that path
                // and is not saved.
                if(testFile.exists() == false) {
                    App.Toast(getString(R.string.select_file_not_visited) + realPath);
                    return;
                }
                // Unlike in the picker, a folder that fails the read or write check is still saved
                // after the toast.
                if (!(testFile.canRead())) {
                    App.Toast(R.string.notice_cant_read_write);
                }
                else if (!(testFile.canWrite())) {
                    App.Toast(R.string.notice_cant_write);
                }

                Phonedisk.SetVisitPath(realPath);
                Phonedisk.ConfigSave(true);
            }
        }
    }
}
