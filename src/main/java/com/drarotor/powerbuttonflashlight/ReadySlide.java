package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.SlideFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;
import com.flurry.android.FlurryAgent;

public class ReadySlide extends SlideFragment {
    /**
     * The text is built from three string resources. Only the middle one depends on the stored
     * volume buttons setting, which is read again on each call.
     */
    private void updateDescription(View view) {
        TextView descriptionView = (TextView) view.findViewById(R.id.description_text);
        StringBuilder sb = new StringBuilder(getText(R.string.intro_page_first_time_try_flashlight1));
        SettingsDatabase db = new SettingsDatabase(getContext());
        if (AppPrefs.loadDisableVolumeButtons(getContext(), db)) {
            sb.append(getText(R.string.intro_page_first_time_try_flashlight01));
        }
        else {
            sb.append(getText(R.string.intro_page_first_time_try_flashlight2));
        }
        sb.append(getText(R.string.intro_page_volume_buttons_screen_off_disabled_text));
        descriptionView.setText(sb.toString());
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, and an inline
     * listener could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
                {
                    // getString needs an attached fragment, so changes that arrive while it is
                    // detached are ignored.
                    if (getActivity() != null && key.equals(getString(R.string.key_disable_volume_buttons_function_flashlight))) {
                        updateDescription(getView());
                    }
                }
            };

    @Override
    public int backgroundColor() {
        return R.color.theme_accent;//choose your background color res id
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_intro_ready, container, false);//your slide layout

        updateDescription(view);
        // Only changes to this preferences file reach the listener.
        SharedPreferences prefs = getActivity().getSharedPreferences("powerbuttonflashlightprefs", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        try {
            // Analytics errors are swallowed so the slide is still built.
            FlurryAgent.logEvent("Startup_Slide_Ready");
        } catch (Exception e) {
            //Ignore exception
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onCreateView; a listener left behind would update a destroyed view.
        getActivity().getSharedPreferences("powerbuttonflashlightprefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
}
