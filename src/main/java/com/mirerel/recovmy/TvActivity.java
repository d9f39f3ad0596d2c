/*
 * Shows the activity_tv layout and does nothing else.
 */
package com.mirerel.recovmy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.restore.deleted.pictures.video.R;

public class TvActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);
    }
}
