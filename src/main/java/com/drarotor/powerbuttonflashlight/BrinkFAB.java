/*
 * A floating action button that meets the material sheet library's AnimatedFab contract, so the
 * sheet can bring it back into view with a translation animation driven by the msf_interpolator
 * resource.
 */
package com.drarotor.powerbuttonflashlight;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.gordonwong.materialsheetfab.AnimatedFab;

public class BrinkFAB extends FloatingActionButton implements AnimatedFab {
	
	public BrinkFAB(Context context) {
		super(context);
	}
	
	public BrinkFAB(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BrinkFAB(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * The interpolator is loaded again on every show call rather than cached.
	 */
	private Interpolator getInterpolator() {
		return AnimationUtils.loadInterpolator(getContext(),
				R.interpolator.msf_interpolator);
	}
	
	/**
	 * Shows the button and moves it to the given offset, where the sheet hands it back.
	 */
	@Override
	public void show(float translationX, float translationY) {
		// Visibility is set before the animation starts so the movement is seen on screen.
		setVisibility(VISIBLE);
		animate().translationX(translationX).translationY(translationY)
				.setInterpolator(getInterpolator()).start();
	}
	
}
