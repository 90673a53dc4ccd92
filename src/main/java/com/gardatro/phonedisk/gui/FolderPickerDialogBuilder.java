/*
 * Builds an AlertDialog whose view is a list of folder names. A tap reloads the list in place
 * through showFolder, which keeps the current folder in mPath and retitles the builder and, once
 * create() has run, the dialog itself. The button set by setSelectedButton reports whichever
 * folder is open when it is pressed.
 */
package com.gardatro.phonedisk.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Folder picker: lists the current folder's subfolders under a parent entry ".."; a tap moves
 * into a folder with the dialog kept open and its title showing the path.
 */
public class FolderPickerDialogBuilder extends AlertDialog.Builder {
    public interface OnSelectedListener {
        void onSelected(String path);
    }

    /**
     * The open folder; the item click handler and the positive button both read it.
     */
    private File mPath;
    /**
     * Null until create(). Without it, a title change would reach only dialogs created later and
     * not the one on screen.
     */
    private AlertDialog mDialog;
    private final ArrayAdapter<String> mAdapter;

    public FolderPickerDialogBuilder(Context context, File start) {
        super(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = mAdapter.getItem(position);
            showFolder("..".equals(name) ? mPath.getParentFile() : new File(mPath, name));
        });
        setView(list);
        showFolder(start);
    }

    private void showFolder(File dir) {
        mPath = dir;
        mAdapter.clear();
        // A root folder has no parent, so it gets no ".." row; this keeps getParentFile() non-null
        // when ".." is tapped.
        if (dir.getParentFile() != null) {
            mAdapter.add("..");
        }
        // Only subfolders pass the filter. list() returns null for an unreadable folder, which
        // leaves just the ".." row.
        String[] names = dir.list((parent, name) -> new File(parent, name).isDirectory());
        if (names != null) {
            Arrays.sort(names);
            mAdapter.addAll(names);
        }
        setTitle(dir.getAbsolutePath());
        if (mDialog != null) {
            mDialog.setTitle(dir.getAbsolutePath());
        }
    }

    public FolderPickerDialogBuilder setSelectedButton(int textId, OnSelectedListener listener) {
        // mPath is read when the button is pressed, not when it is set, so the result is the
        // folder open at that moment.
        setPositiveButton(textId, (dialog, which) -> listener.onSelected(mPath.getAbsolutePath()));
        return this;
    }

    @Override
    public AlertDialog create() {
        mDialog = super.create();
        return mDialog;
    }
}
