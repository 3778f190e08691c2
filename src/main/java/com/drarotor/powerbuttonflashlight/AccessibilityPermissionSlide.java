package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.SlideFragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;
import com.flurry.android.FlurryAgent;

/**
 * Intro slide that holds the user here until the accessibility service is running, unless the
 * "canMoveFurther" argument lets them pass anyway.
 */
public class AccessibilityPermissionSlide extends SlideFragment {
    AppCompatButton launchButton;

    @Override
    public int backgroundColor() {
        return R.color.color_material_bold;//choose your background color res id
    }

    @Override
    public int buttonsColor() {
        return R.color.theme_primary_dark2;//choose your buttons color res id
    }

    @Override
    public boolean canMoveFurther() {
        // getArguments() must hold a Bundle. The activity check comes first because
        // isServiceRunning needs an attached activity.
        return getArguments().getBoolean("canMoveFurther") || (getActivity() != null && isServiceRunning());
    }


    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.intro_page_accessibility_permission_please_allow);//message to show when cannot move further
        //this is the error message that will be shown when the user will try to move to the next slides while canMoveFurther method of this
        //slide returns false.
    }

    /*
     * Check if the 'accessibility service runs' permission granted
     *
     * @return true only if the accessibility service runs!
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service so that no list limit can hide a match.
        // The service is matched by class name only.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (NevermindService.class.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must equal the request code passed to startActivityForResult in onCreateView. The
        // settings screen sends back no useful result, so the service state is checked again here.
        if (requestCode == 42343) {
            boolean isAccessibilityOn = isServiceRunning();
            if (isAccessibilityOn) {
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
            else {
                // The button stays visible so the user can open the settings again.
                launchButton.setText("Please Try Again!");
            }

            SettingsDatabase db = new SettingsDatabase(getContext());
            // The stored setting and the broadcast extra both carry the inverse of the service
            // state, so a running service gives false.
            AppPrefs.saveDisableVolumeButtons(getContext(), db, !isAccessibilityOn);
            //Also invoke the broadcast to inform the rest of the app about the changes
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AppUtils.powerButtonAction);
            broadcastIntent.putExtra(getString(R.string.key_disable_volume_buttons_function_flashlight), !isAccessibilityOn);
            getContext().sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_intro_accessibility_permission, container, false);//your slide layout

        try {
            FlurryAgent.logEvent("Startup_Slide_Accessibility");
        } catch (Exception e) {
            //Ignore exception
        }

        launchButton = (AppCompatButton) view.findViewById(R.id.btn_launch_activity);

        launchButton.setOnClickListener(new View.OnClickListener() {
            /*
             * This occurs when one clicks the button for displaying the 'accessibility settings' activity.
             */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, 42343);
            }
        });
        return view;
    }
}
