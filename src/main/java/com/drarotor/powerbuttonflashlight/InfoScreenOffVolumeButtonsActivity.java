/*
 * A full-screen, portrait, untitled screen that shows the volume-button notes. Its close button
 * records in AppPrefs that this readme was shown and then finishes the activity.
 */
package com.drarotor.powerbuttonflashlight;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;

public class InfoScreenOffVolumeButtonsActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_volume_buttons_screen_off_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final AppCompatButton btnClose = (AppCompatButton) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The flag is written only from the close button, so leaving with the back key
                // does not mark the readme as shown.
                AppPrefs.setVolumeDialogReadmeShown(
                        InfoScreenOffVolumeButtonsActivity.this, true);
                InfoScreenOffVolumeButtonsActivity.this.finish();
            }
        });
    }
}
