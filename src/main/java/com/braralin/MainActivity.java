package com.braralin;

import android.support.v7.app.AppCompatActivity;

/**
 * The video-on-demand menu.
 */
public class MainActivity extends AppCompatActivity {
}
