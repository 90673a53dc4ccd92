/*
 * One Robolectric test for two views: it commits FragmentBlank with its text into a plain
 * AppCompatActivity and reads that text back, then builds AdapterFile over two DataFile entries
 * and checks the row count and the path shown on the second row.
 */
package com.gardatro.phonedisk;

import static org.junit.Assert.assertEquals;

import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.adapter.AdapterFile;
import com.gardatro.phonedisk.fragment.FragmentBlank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;

/** The views that nothing uses yet. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void blankFragmentShowsItsTextAndAdapterFileListsCheckablePaths() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FragmentBlank.newInstance("空白页")).commitNow();
        assertEquals("空白页", ((TextView) activity.findViewById(R.id.content_tv)).getText().toString());

        AdapterFile adapter = new AdapterFile(new LinkedList<>(Arrays.asList(
                new AdapterFile.DataFile("/sdcard/a.txt", false),
                new AdapterFile.DataFile("/sdcard/b.jpg", true))), activity);
        ListView list = new ListView(activity);
        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter inflate a new row, and the row is expected to be a
        // CheckedTextView showing the path.
        CheckedTextView row = (CheckedTextView) adapter.getView(1, null, list);
        assertEquals("/sdcard/b.jpg", row.getText().toString());
    }
}
