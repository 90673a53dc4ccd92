package com.gardatro.zxing.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;

/**
 * Shows the clipboard's text and the text as a QR code; an empty clipboard shows a hint.
 */
public class ClipboardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clipboard);
        String text = Phonedisk.GetRealClipboard();
        TextView textView = findViewById(R.id.textview_clipboard);
        if( text.isEmpty() ) {
            textView.setText(R.string.clipboard_empty);
            return;
        }
        textView.setText(text);
        // The engine draws the code; an empty path (text too long for a code) shows only the text.
        String name = Phonedisk.MakeQRCodePath(text, 600);
        if( !name.isEmpty() ) {
            ((ImageView) findViewById(R.id.imageview_qrcode)).setImageBitmap(BitmapFactory.decodeFile(name));
        }
    }
}
