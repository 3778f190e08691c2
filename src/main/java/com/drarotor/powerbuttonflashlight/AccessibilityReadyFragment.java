/*
 * Supplies one slide of a material intro screen: it inflates the accessibility-ready layout,
 * colours the background and buttons from theme resources, and always reports that the user may
 * move on, so its error message is empty.
 */
package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AccessibilityReadyFragment extends SlideFragment {
    @Override
    public int backgroundColor() {
        return R.color.theme_accent;
    }

    @Override
    public int buttonsColor() {
        return R.color.theme_primary_dark2;
    }

    @Override
    public boolean canMoveFurther() {
        return true;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_accessibility_ready, container, false);
    }

}
