package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.SlideFragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.flurry.android.FlurryAgent;

/**
 * Intro slide that asks for the camera permission. It never holds the user back, so its empty
 * error message is never shown.
 */
public class CameraPermissionSlide extends SlideFragment {
    AppCompatButton launchButton;

    private void requestCameraPermission() {
        // The request is made only when the permission is not yet granted. Otherwise the granted
        // result is handled at once, so the tick shows.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request comes from the fragment so the result reaches this fragment's
            // onRequestPermissionsResult. 2211 must match the case there.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2211);
        } else {
            onRequestPermissionsResult(2211, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @Override
    public int backgroundColor() {
        return R.color.color_dark_material_metaphor;//choose your background color res id
    }

    @Override
    public int buttonsColor() {
        return R.color.theme_primary_dark2;//choose your buttons color res id
    }

    @Override
    public boolean canMoveFurther() {
        return true;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "";//message to show when cannot move further
        //this is the error message that will be shown when the user will try to move to the next slides while canMoveFurther method of this
        //slide returns false.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only a grant changes the view. On denial or cancel the button stays for another try.
            case 2211: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission was granted!
                    AppPrefs.setMarshmallowMode(getContext(), false);
                    launchButton.setVisibility(View.GONE);
                    ImageView tickView = (ImageView) getView().findViewById(R.id.green_tick);
                    tickView.setVisibility(View.VISIBLE);
                    tickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(getActivity(), getString(R.string.intro_page_all_set), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_intro_camera_permission, container, false);//your slide layout

        // Analytics errors are swallowed so they never stop the slide from being built.
        try {
            FlurryAgent.logEvent("Startup_Slide_Camera");
        } catch (Exception e) {
            //Ignore exception
        }

        launchButton = (AppCompatButton) view.findViewById(R.id.btn_launch_activity);

        launchButton.setOnClickListener(new View.OnClickListener() {
            /*
             * This occurs when one clicks the button for requesting the camera permission.
             */
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });

        return view;
    }
}
