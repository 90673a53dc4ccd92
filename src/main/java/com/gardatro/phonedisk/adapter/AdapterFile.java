/*
 * Backs a multiple-choice ListView with a LinkedList of DataFile entries, one row per entry, each
 * row showing that entry's file path next to a check mark. The list is stored by reference, so
 * changes made to it by the owner appear once the host calls notifyDataSetChanged.
 */
package com.gardatro.phonedisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.LinkedList;

public class AdapterFile extends BaseAdapter {
    private LinkedList<DataFile> mDatas;
    private Context mContext;

    public static class DataFile {
        private String mFilePath;
        private boolean mAddMask;
        public DataFile(String filePath, boolean addMask) {
            mFilePath = filePath;
            mAddMask = addMask;
        }
    }

    public AdapterFile(LinkedList<DataFile> datas, Context context) {
        mDatas = datas;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only identifies an entry while the list order
        // stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call. The root of this platform layout is the
        // CheckedTextView itself, which is why that view can be returned as the row.
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        CheckedTextView checkedTv = view.findViewById(android.R.id.text1);
        DataFile dataFile = (DataFile) getItem(position);
        checkedTv.setText(dataFile.mFilePath);
        return checkedTv;
    }
}
