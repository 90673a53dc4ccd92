/*
 * Shows one fixed text in a single TextView. newInstance puts the text into the arguments Bundle,
 * onCreate reads it back into mContentText, and onCreateView puts it on content_tv. Because the
 * text travels in the arguments, it is still there when the system recreates the fragment.
 */
package com.gardatro.phonedisk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.phonedisk.R;

public class FragmentBlank extends Fragment {
    private static final String ARG_SHOW_TEXT = "text";
    private String mContentText;

    public FragmentBlank() {}

    public static FragmentBlank newInstance(String text) {
        FragmentBlank fragment = new FragmentBlank();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the fragment is built through the empty constructor,
        // mContentText stays null.
        if (getArguments() != null) {
            mContentText = getArguments().getString(ARG_SHOW_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        TextView contentTv = view.findViewById(R.id.content_tv);
        contentTv.setText(mContentText);
        return view;
    }
}
