package com.braralin.ui;

import android.support.v7.app.AppCompatActivity;

public class MovieDetailActivity extends AppCompatActivity {
}
