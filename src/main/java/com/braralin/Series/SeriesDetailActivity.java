package com.braralin.Series;

import android.support.v7.app.AppCompatActivity;

public class SeriesDetailActivity extends AppCompatActivity {
}
