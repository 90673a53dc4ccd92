/*
 * Shows one directory as a four-column grid, starting at the path in the "filePath" extra.
 * SetRootPath resolves the path to its canonical form, lists the non-hidden entries in name order,
 * gives each a type from its extension and installs a new adapter. A long press on a folder calls
 * SetRootPath on it to descend. The path button opens a folder picker, and a chosen directory that
 * is readable and writable becomes the new root. The item listeners and the picker call back into
 * the activity through the static sContext.
 */
package com.gardatro.phonedisk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardatro.phonedisk.App;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;
import com.gardatro.phonedisk.gui.FolderPickerDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileActivity extends AppCompatActivity {
    final static String TAG = FileActivity.class.getSimpleName();

    /**
     * Set in onCreate to the newest instance; the picker callbacks and grid listeners reach the
     * activity through it.
     */
    private static FileActivity sContext;
    private RecyclerView recyclerView = null;
    private Button buttonPath = null;
    private RecycleAdapterFile recycleAdapterFile = null;

    /**
     * Current directory, always canonical or the external storage fallback; it is also the
     * starting folder passed to the picker.
     */
    private File mRoot;

    /**
     * Static, so it is shared by all instances; it blocks a second picker while one is open and is
     * reset by the dismiss listener.
     */
    private static boolean isShowingFolderPicker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.SetActivity(this);
        sContext = this;
        setTitle("选择文件");
        setContentView(R.layout.activity_file);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        buttonPath = findViewById(R.id.button_path);
        // The map must be filled before the SetRootPath call at the end of onCreate, because
        // classifying entries reads it.
        fileTypeMap = new HashMap<>();

        // Extensions map to type 2 (image) or 3 (mp4); SetRootPath assigns 0 to folders and 1 to
        // every other file.
        fileTypeMap.put("png", 2);
        fileTypeMap.put("bmp", 2);
        fileTypeMap.put("jpg", 2);
        fileTypeMap.put("jpeg", 2);
        fileTypeMap.put("mp4", 3);

        buttonPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingFolderPicker) return;
                isShowingFolderPicker = true;

                AlertDialog dialog = new FolderPickerDialogBuilder(sContext, sContext.mRoot)
                        .setSelectedButton(R.string.select, (dir) -> {
                            File dst = new File(dir);
                            // An unreadable directory and a readable but read-only one each show
                            // their own toast, and the root stays unchanged.
                            if (!dst.canRead()) {
                                App.Toast(R.string.notice_cant_read_write);
                                return;
                            }
                            if (!dst.canWrite()) {
                                App.Toast(R.string.notice_cant_write);
                                return;
                            }

                            sContext.SetRootPath(dir);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                // Runs on every dismissal, whether by select or cancel, so the guard never stays
                // set after the dialog closes.
                dialog.setOnDismissListener(dialog1 -> isShowingFolderPicker = false);
                dialog.show();
            }
        });

        Intent intent = getIntent();
        String messagePath = intent.getStringExtra("filePath");
        // SetRootPath writes to buttonPath and recyclerView, so it runs only after both are found.
        SetRootPath(messagePath);
    }

    private Map<String, Integer> fileTypeMap = null;

    /**
     * fileType is 0 for folders, 1 for plain files, 2 for images and 3 for mp4; isConvert records
     * that file already points at its generated icon.
     */
    protected class FileData {
        public File file;
        public String fileName;
        public int fileType;
        public boolean isConvert;
    }

    public final void SetRootPath(String path) {
        // getCanonicalPath resolves ".." and links, e.g. "/storage/emulated/0/Download/.." becomes
        // "/storage/emulated/0"; on IOException the root falls back to external storage.
        mRoot = new File(path);
        try {
            mRoot = new File(mRoot.getCanonicalPath());
        } catch (IOException e) {
            Log.w(TAG, "Directory root is incorrect, fixing to external storage.");
            mRoot = Environment.getExternalStorageDirectory();
        }
        buttonPath.setText(mRoot.getAbsolutePath());

        ArrayList<FileData> list = new ArrayList<FileData>();
        String[] fileNameList = mRoot.list();
        // list() returns null for unreadable directories
        if (fileNameList == null) {
            fileNameList = new String[0];
        }
        // The natural String order is case-sensitive, so "B.txt" sorts before "a.txt".
        Arrays.sort(fileNameList);
        for (int i = 0; i < fileNameList.length; i++) {
            String name = fileNameList[i];
            File file = new File(mRoot, name);
            // On Unix-like systems File.isHidden is true for names starting with '.', so dot-files
            // never appear.
            if (file.isHidden()) continue;
            FileData fileData = new FileData();
            fileData.fileName = name;
            fileData.file = file;
            if (file.isDirectory()) {
                fileData.fileType = 0;
            } else {
                fileData.fileType = 1;
                int index = name.lastIndexOf('.');
                // Requiring index > 0 skips names with no dot; "photo.JPG" lowercases to "jpg" and
                // gets type 2, while "a.tar.gz" yields "gz" and stays type 1.
                if (index > 0) {
                    String suffix = name.substring(index + 1).toLowerCase();
                    if (fileTypeMap.containsKey(suffix)) {
                        fileData.fileType = fileTypeMap.get(suffix);
                    }
                }
            }
            fileData.isConvert = false;
            list.add(fileData);
        }
        // Every directory change builds a new adapter and a new layout manager rather than
        // updating the old ones.
        recycleAdapterFile = new RecycleAdapterFile(this, list); // 实例化适配器
        recyclerView.setAdapter(recycleAdapterFile);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setHasFixedSize(true);
    }

    public class RecycleAdapterFile extends RecyclerView.Adapter<RecycleAdapterFile.MyViewHolder> {
        private Context context;
        public List<FileData> list;
        private View itemLayout;
        private int showCount;

        public RecycleAdapterFile(Context context, List<FileData> list) {
            this.context = context;
            this.list = list;
            // At most 40 entries are shown: a directory of 100 shows the first 40 in sorted order,
            // one of 7 shows 7, and an empty one shows none.
            showCount = 40;
            if (list.size() < 40) showCount = list.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            itemLayout = LayoutInflater.from(context).inflate(R.layout.activity_file_item, parent, false);
            return new MyViewHolder(itemLayout);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // The listeners read getLayoutPosition when clicked rather than capturing position, so
            // they use the holder's position at that moment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getLayoutPosition();
                    sContext.onFileItemClick(pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = holder.getLayoutPosition();
                    sContext.onFileItemLongClick(pos);
                    return true;
                }
            });
            FileData fileData = list.get(position);
            holder.textView.setText(fileData.fileName);
            if (fileData.fileType == 0) {
                holder.imageView.setImageResource(R.drawable.folder2);
            } else if (fileData.fileType == 1) {
                holder.imageView.setImageResource(R.drawable.file1);
            } else if (fileData.fileType == 2) {
                // On the first bind of an image, file is replaced by the path
                // Phonedisk.GetImageIconPath returns. isConvert stops that path from being
                // converted again on later binds, so afterwards file no longer refers to the
                // original picture.
                if (!fileData.isConvert) {
                    fileData.isConvert = true;
                    fileData.file = new File(Phonedisk.GetImageIconPath(fileData.file.getAbsolutePath(), 120));
                }
                holder.imageView.setImageURI(Uri.fromFile(fileData.file));
            } else if (fileData.fileType == 3) {
                holder.imageView.setImageResource(R.drawable.movies18);
            } else {
                holder.imageView.setImageResource(R.drawable.file1);
            }
        }

        @Override
        public int getItemCount() {
            return showCount;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            public MyViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                textView = itemView.findViewById(R.id.text);
            }
        }
    }

    public void onFileItemClick(int pos) {

    }

    public void onFileItemLongClick(int pos) {
        // pos comes from the holder's layout position, which indexes the adapter's list.
        FileData fileData = recycleAdapterFile.list.get(pos);
        if (fileData == null) return;
        if (fileData.fileType == 0) {
            // Only folders react to a long press, and descending rebuilds the grid for the new
            // directory.
            SetRootPath(fileData.file.getAbsolutePath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // keep the screen in portrait orientation
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
