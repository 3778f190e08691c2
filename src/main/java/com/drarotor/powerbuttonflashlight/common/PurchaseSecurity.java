/*
 * Builds the billing public key string and keeps one purchase payload per install in the
 * preferences, generating it on first use and comparing purchases against it.
 */
package com.drarotor.powerbuttonflashlight.common;

import android.content.Context;

import com.drarotor.billing.util.Purchase;

import java.util.UUID;

public class PurchaseSecurity {

    public static String getEncodedPublicKey() {
	final int padding = getKeyPadding();
	return "" + "YOUR_LICENSE_KEY_PART_1" + padding + "YOUR_LICENSE_KEY_PART_2"
		+ padding + "YOUR_LICENSE_KEY_PART_3";
    }

    public static String getDeveloperPayload(Context context) {
	String developerPayload = AppPrefs.getDeveloperPayload(context);

	// An empty stored payload means none exists yet. A random UUID plus a fixed suffix is
	// generated and saved, so later calls return that same value.
	if (developerPayload.equals("")) {
	    developerPayload = UUID.randomUUID().toString() + "_flashlight#power#button#brink";
	    AppPrefs.setDeveloperPayload(context, developerPayload);
	}

	return developerPayload;
    }

    public static boolean isPayloadValid(Purchase purchase, Context context) {
	return purchase.getDeveloperPayload().equals(getDeveloperPayload(context));
    }

    private static int getKeyPadding() {
	return 0;
    }
}
