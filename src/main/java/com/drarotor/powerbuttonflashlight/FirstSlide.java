package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

/**
 * Opening intro slide with no action. It always lets the user move on, so its empty error message
 * is never shown.
 */
public class FirstSlide extends SlideFragment {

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_intro_first, container, false);//your slide layout

        try {
            // Analytics errors are swallowed so they never stop the slide from being built.
            FlurryAgent.logEvent("Startup_Slide_First");
        } catch (Exception e) {
            //Ignore exception
        }

        return view;
    }
}
