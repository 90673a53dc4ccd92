package com.gardatro.zxing.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * Shows the clipboard's text and the text as a QR code; an empty clipboard shows a hint.
 */
public class ClipboardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clipboard);
        String text = Phonedisk.GetRealClipboard();
        TextView textView = (TextView) findViewById(R.id.textview_clipboard);
        if( text.isEmpty() ) {
            textView.setText(R.string.clipboard_empty);
            return;
        }
        textView.setText(text);
        try {
            // UTF-8, so Chinese text survives the code.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for( int y = 0; y < h; y++ )
                for( int x = 0; x < w; x++ )
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            ((ImageView) findViewById(R.id.imageview_qrcode)).setImageBitmap(
                    Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            // Too long for a QR code: only the text is shown.
        }
    }
}
