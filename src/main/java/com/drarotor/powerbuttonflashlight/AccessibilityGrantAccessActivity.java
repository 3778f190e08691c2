/*
 * Hosts a two-slide intro flow that asks for accessibility access and then shows a ready screen.
 * It returns RESULT_OK when the flow completes. The accessibility slide is built as in
 * IntroActivity, except that canMoveFurther is passed as false.
 */
package com.drarotor.powerbuttonflashlight;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.os.Bundle;
import android.view.View;

public class AccessibilityGrantAccessActivity extends MaterialIntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Fades the back button in by tying its alpha to the transition progress, so halfway
        // through (0.5) it is half opaque.
        getBackButtonTranslationWrapper()
                .setEnterTranslation(new IViewTranslation() {
                    @Override
                    public void translate(View view, float percentage) {
                        view.setAlpha(percentage);
                    }
                });

        AccessibilityPermissionSlide accessibilityPermissionSlide = new AccessibilityPermissionSlide();
        Bundle bundle = new Bundle();
        bundle.putBoolean("canMoveFurther", false);
        accessibilityPermissionSlide.setArguments(bundle);
        addSlide(accessibilityPermissionSlide);

        addSlide(new AccessibilityReadyFragment());

    }

    @Override
    public void onFinish() {
        // The result is set before the base onFinish runs, so it is already recorded when the flow
        // ends.
        setResult(RESULT_OK);
        super.onFinish();

    }
}
