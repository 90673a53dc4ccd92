package com.gardatro.zxing.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ClipboardActivity extends AppCompatActivity {
}
