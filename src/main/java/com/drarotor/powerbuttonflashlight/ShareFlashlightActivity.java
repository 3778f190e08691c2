/*
 * Shows the activity_share_to_unlock layout when created. Saving instance state adds nothing
 * beyond the default Activity behaviour.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ShareFlashlightActivity extends Activity {

    private static final String TAG="PowerButtonFlashlight: "+ShareFlashlightActivity.class.getSimpleName();
    private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.context = this;
        
        setContentView(R.layout.activity_share_to_unlock);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

}
