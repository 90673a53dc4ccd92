/*
 * Shows and controls the running state of the app's HTTP and FTP file servers, with their visit
 * addresses, a QR code image for the HTTP address and the shared folder path. Button clicks go to
 * PdService start and stop calls or to a folder picker. UpdateStates rebuilds the views from
 * Phonedisk's current state. It runs on onStart and on HTTP or FTP start and stop messages, and
 * hands control back to MainActivity's idle fragment once neither server runs. A chosen folder is
 * written through Phonedisk.SetVisitPath and then Phonedisk.ConfigSave.
 */
package com.gardatro.phonedisk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.EPhonediskMsg;
import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.PdService;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.gui.FolderPickerDialogBuilder;
import com.gardatro.phonedisk.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FragmentRun extends Fragment {
    private static final String TAG = FragmentRun.class.getSimpleName();

    /**
     * Static, so it points at the instance whose view was created most recently; the path button's
     * listener calls selectFile through it.
     */
    private static FragmentRun mFragment = null;
    /**
     * Request code that onActivityResult matches before it treats the result as a document-tree
     * pick.
     */
    private static final int ACTION_OPEN_DOCUMENT_TREE = 42;
    /**
     * Static, so the guard covers every instance of this fragment: only one folder picker dialog
     * can be open at a time.
     */
    private static boolean isShowingFolderPicker = false;
    private Button mPathButton;
    private Button mPreviewButton;
    private ImageView mImageviewQRCode;
    private TextView mTextviewFtp;
    private TextView mTextviewHttp;
    private Button mStartFtpButton;
    private Button mStopHttpButton;
    private Button mStartHttpButton;
    private Button mStopFtpButton;
    /**
     * False until onCreateView has looked up every view; UpdateStates returns early while it is
     * false, because the view fields would still be null.
     */
    private boolean isInit = false;

    public static FragmentRun newInstance() {
        FragmentRun fragment = new FragmentRun();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment starts uninitialised again until its new views are inflated.
        isInit = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = this;

        View layout = inflater.inflate(R.layout.fragment_run, container, false);

        mPathButton = layout.findViewById(R.id.button_path);
        mImageviewQRCode = layout.findViewById(R.id.imageview_qrcode);
        mTextviewHttp = layout.findViewById(R.id.textview_http);
        mTextviewFtp = layout.findViewById(R.id.textview_ftp);
        mStartHttpButton = layout.findViewById(R.id.button_http_start);
        mStopHttpButton = layout.findViewById(R.id.button_http_stop);
        mStartFtpButton = layout.findViewById(R.id.button_ftp_start);
        mStopFtpButton = layout.findViewById(R.id.button_ftp_stop);
        mPreviewButton = layout.findViewById(R.id.button_preview);

        // The HTTP text view also shows the FTP address when only FTP runs, so a tap copies
        // whichever address is live, checking HTTP first.
        mTextviewHttp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String addr = "";
                if (Phonedisk.IsHttpRunning()) {
                    addr = Phonedisk.GetVisitHttpAddr();
                    Phonedisk.SetRealClipboard(addr);
                } else if (Phonedisk.IsFtpRunning()) {
                    addr = Phonedisk.GetVisitFtpAddr();
                    Phonedisk.SetRealClipboard(addr);
                }

                // addr stays empty when neither server runs, so nothing is copied and no toast
                // appears.
                if (addr.length() > 0) {
                    App.Toast(addr + "复制成功");
                }
            }
        });
        mTextviewFtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String addr = "";
                if (Phonedisk.IsFtpRunning()) {
                    addr = Phonedisk.GetVisitFtpAddr();
                    Phonedisk.SetRealClipboard(addr);
                }

                if (addr.length() > 0) {
                    App.Toast(addr + "复制成功");
                }
            }
        });

        mPathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.selectFile();
            }
        });
        mStartHttpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdService.startHttp();
            }
        });
        mStopHttpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdService.stopHttp();
            }
        });
        mStopFtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdService.stopFtp();
            }
        });
        mStartFtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdService.startFtp();
            }
        });
        // Opens the HTTP address in a browser through ACTION_VIEW, and only while HTTP runs.
        mPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Phonedisk.IsHttpRunning()) {
                    Intent broswerIntent = new Intent();
                    broswerIntent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(Phonedisk.GetVisitHttpAddr());
                    broswerIntent.setData(content_url);
                    startActivity(broswerIntent);
                }
            }
        });

        // Set last, so UpdateStates only touches views once all listeners are attached.
        isInit = true;
        return layout;
    }

    /**
     * Refreshes all views from Phonedisk state; it returns early before views exist, and switches
     * to EFragmentIdle when no server runs.
     */
    public final void UpdateStates() {
        if (!isInit) {
            return;
        }

        // Neither server running: hand over to EFragmentIdle and leave these views untouched.
        if (!Phonedisk.IsHttpRunning() && !Phonedisk.IsFtpRunning()) {
            ((MainActivity) getActivity()).showFragment(MainActivity.EFragmentIdle);
            return;
        }

        String addr = Phonedisk.GetVisitPath();
        mPathButton.setText(addr);
        // The preview and QR code need a usable HTTP address; this is cleared when HTTP is stopped
        // or no address is available.
        boolean showPreview = true;
        Context ctx = getContext();
        if (Phonedisk.IsHttpRunning()) {
            String httpAddr = Phonedisk.GetVisitHttpAddr();
            String hint = httpAddr;
            // A null or empty address means no IP could be found, so a failure text is shown
            // instead and the preview stays hidden.
            if (httpAddr == null || httpAddr.isEmpty()) {
                hint = ctx.getString(R.string.running_summary_failed_to_get_ip_address);
                showPreview = false;
            } else {
                // TYPE_MOBILE wraps the address in the mobile summary, TYPE_WIFI in the Wi-Fi
                // summary, and any other value shows the bare address.
                int networkType = Phonedisk.GetNetworkType();
                if (networkType == Phonedisk.TYPE_MOBILE) {
                    hint = String.format(ctx.getString(R.string.running_summary_mobile), httpAddr);
                } else if (networkType == Phonedisk.TYPE_WIFI) {
                    hint = String.format(ctx.getString(R.string.running_summary_wifi), httpAddr);
                }
            }

            mTextviewHttp.setText(hint);
            mStartHttpButton.setVisibility(View.GONE);
            mStopHttpButton.setVisibility(View.VISIBLE);
        } else {
            mStartHttpButton.setVisibility(View.VISIBLE);
            mStopHttpButton.setVisibility(View.GONE);
            showPreview = false;
        }

        // Example: when HTTP and FTP both run, each address goes in its own text view. When only
        // FTP runs, its address moves into the HTTP text view and the FTP view is hidden, so one
        // line is shown.
        if (Phonedisk.IsFtpRunning()) {
            String ftpAddr = Phonedisk.GetVisitFtpAddr();
            if (Phonedisk.IsHttpRunning()) {
                mTextviewFtp.setText(ftpAddr);
                mTextviewFtp.setVisibility(View.VISIBLE);
            } else {
                mTextviewHttp.setText(ftpAddr);
                mTextviewFtp.setVisibility(View.GONE);
            }
            mStartFtpButton.setVisibility(View.GONE);
            mStopFtpButton.setVisibility(View.VISIBLE);
        } else {
            mTextviewFtp.setVisibility(View.GONE);
            mStartFtpButton.setVisibility(View.VISIBLE);
            mStopFtpButton.setVisibility(View.GONE);
        }

        if (showPreview) {
            String name = Phonedisk.GetVisitHttpAddrQRcodePath();
            // With no QR image path this returns before the visibility branch, so the QR view and
            // preview button keep their previous visibility.
            if (name.isEmpty()) {
                return;
            }

            InputStream is = null;
            // The QR image is read as a local file through the content resolver, so the path must
            // be absolute.
            Uri uri = Uri.parse("file://" + name);
            try {
                is = ctx.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                // A missing file also returns before the visibility calls below, leaving the QR
                // view as it was.
                return;
            }

            // BitmapFactory.decodeStream returns null for data it cannot decode, and
            // setImageBitmap(null) then shows no image.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mImageviewQRCode.setImageBitmap(bitmap);
            mImageviewQRCode.setVisibility(View.VISIBLE);
            mPreviewButton.setVisibility(View.VISIBLE);
        } else {
            mImageviewQRCode.setVisibility(View.GONE);
            mPreviewButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes on every start, because server state may have changed while the fragment was
        // not visible.
        UpdateStates();
    }

    /**
     * Only the HTTP and FTP start and stop messages trigger a refresh; other types are ignored.
     */
    public final void OnPhonediskMsg(Phonedisk.PhonediskMsg msg) {
        int type = msg.msgType;

        if (type == EPhonediskMsg.EPhonediskHttpStart
                || type == EPhonediskMsg.EPhonediskHttpStop
                || type == EPhonediskMsg.EPhonediskFtpStart
                || type == EPhonediskMsg.EPhonediskFtpStop) {
            UpdateStates();
        }
    }

    private void selectFile() {
        // A second tap while a picker is open is ignored; the dismiss listener below clears the
        // flag.
        if (isShowingFolderPicker) {
            return;
        }
        isShowingFolderPicker = true;

        File path;
        String addr = Phonedisk.GetVisitPath();

        // When no path has been saved, the picker opens at external storage.
        if (addr.isEmpty()) {
            path = Environment.getExternalStorageDirectory();

        } else {
            path = new File(addr);
        }

        AlertDialog dlg = new FolderPickerDialogBuilder(getActivity(), path)
                .setSelectedButton(R.string.select, dir -> {
                    File newpath = new File(dir);
                    // Read access is checked before write access, so a folder that can't be read
                    // gets the read-and-write notice and is not saved.
                    if (!newpath.canRead()) {
                        App.Toast(R.string.notice_cant_read_write);
                        return;
                    }
                    if (!newpath.canWrite()) {
                        App.Toast(R.string.notice_cant_write);
                        return;
                    }

                    // The path is saved and persisted first, so UpdateStates reads the new path
                    // back from Phonedisk.
                    Phonedisk.SetVisitPath(dir);
                    Phonedisk.ConfigSave(true);
                    UpdateStates();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Dismiss fires for both select and cancel, so the guard is released either way.
        dlg.setOnDismissListener(dialog -> isShowingFolderPicker = false);
        dlg.show();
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
                // Only the read and write bits of the grant flags are kept, since
                // takePersistableUriPermission accepts just those.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentResolver cr = getActivity().getContentResolver();
                cr.takePersistableUriPermission(uri, takeFlags);
            }

            // Example: a tree path "/tree/primary:Download/share" gives relPath "Download/share",
            // resolved under FileUtil.getExternalStorageDirectory(). A path without
            // "/tree/primary:" keeps the permission grant but sets no path.
            int index = path.indexOf(tree);
            if (index >= 0) {
                String relPath = path.substring(index + tree.length());
                file = new File(FileUtil.getExternalStorageDirectory(), relPath);
                path = file.getAbsolutePath();

                if (!file.exists()) {
                    App.Toast(getString(R.string.select_file_not_visited) + path);
                    return;
                }
                // A folder that can't be read or written only produces a toast; the path is still
                // saved below.
                if (!file.canRead()) {
                    App.Toast(R.string.notice_cant_read_write);
                } else if (!file.canWrite()) {
                    App.Toast(R.string.notice_cant_write);
                }
                Phonedisk.SetVisitPath(path);
                Phonedisk.ConfigSave(true);
            }
        }
    }
}
