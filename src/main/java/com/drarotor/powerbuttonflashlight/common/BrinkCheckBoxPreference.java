/*
 * A SwitchPreference whose row lets each text label wrap onto several lines instead of being cut
 * to one line with an ellipsis.
 */
package com.drarotor.powerbuttonflashlight.common;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BrinkCheckBoxPreference extends SwitchPreference {

    public BrinkCheckBoxPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
	super.onBindView(view);

	allowMultiLineText(view);
    }

    /**
     * Walks the bound view tree depth-first. Each TextView at any depth has single-line mode
     * turned off and ellipsizing removed; other leaf views are left alone.
     */
    protected void allowMultiLineText(View view) {
	if (view instanceof ViewGroup) {
	    ViewGroup vg = (ViewGroup) view;

	    for (int n = 0; n < vg.getChildCount(); n++) {
		allowMultiLineText(vg.getChildAt(n));
	    }

	} else if (view instanceof TextView) {
	    TextView tv = (TextView) view;
	    tv.setSingleLine(false);
	    tv.setEllipsize(null);
	}
    }
}
