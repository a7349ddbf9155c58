package com.braralin.Clips;

import android.support.v7.app.AppCompatActivity;

public class SongsListActivity extends AppCompatActivity {
}
