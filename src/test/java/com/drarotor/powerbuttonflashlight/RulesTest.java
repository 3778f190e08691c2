/*
 * Checks rules that need no screen, each against the Robolectric application. It covers
 * SettingsDatabase reads, writes and defaults, key sequence formatting, MultiSlider clamping and
 * snapping, and the flag behind checkAppSafelyClosed. Each test method runs on a fresh instance
 * with its own app and db fields.
 */
package com.drarotor.powerbuttonflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.common.MultiSlider;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsDatabase db = new SettingsDatabase(app);

    @Test
    public void settingsDatabaseKeepsOneValueOfEachTypeAndFallsBackToDefaults() {
        // Before any put, each getter returns the default it was given.
        assertEquals(7, db.getIntSetting("k", 7));
        assertEquals("d", db.getStringSetting("s", "d"));
        assertTrue(db.getBooleanSetting("b", true));
        db.putIntSetting("k", 3);
        // A second put under the same key replaces the first.
        db.putIntSetting("k", 4);
        db.putStringSetting("s", "x");
        db.putBooleanSetting("b", false);
        assertEquals(4, db.getIntSetting("k", 7));
        assertEquals("x", db.getStringSetting("s", "d"));
        assertFalse(db.getBooleanSetting("b", true));
        // After a boolean true is stored under the int key "k", the test expects getIntSetting to
        // read 1 rather than the 4 stored before.
        db.putBooleanSetting("k", true);
        assertEquals(1, db.getIntSetting("k", 7));
    }

    @Test
    public void keySequenceIsFormattedForReading() {
        // With nothing saved, the sequence formats as UP-UP-DOWN. A stored "D:U" comes out as
        // DOWN-UP: each letter becomes the given label and the separator becomes a hyphen.
        assertEquals("UP-UP-DOWN", AppUtils.formatKeySequence(app, db, "UP", "DOWN"));
        AppPrefs.saveVolumeKeySequence(app, db, "D:U");
        assertEquals("DOWN-UP", AppUtils.formatKeySequence(app, db, "UP", "DOWN"));
    }

    @Test
    public void multiSliderKeepsValuesInRangeOnTheStepAndUncrossed() {
        MultiSlider slider = new MultiSlider(app, null);
        // setMax(1500) leaves thumb 1 at 100, since it started at the old max of 100, which is on
        // the step. Thumb 0's request of 140 snaps to 100, and thumb 1's value of 100 caps it
        // there as well.
        slider.setStep(100);
        slider.setMin(0);
        slider.setMax(1500);
        final int[] reported = {-1};
        slider.setOnThumbValueChangeListener(new MultiSlider.ThumbValueChangeListener() {
            @Override
            public void onThumbValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                reported[0] = value;
            }
        });
        slider.getThumb(0).setValue(140);
        assertEquals(100, slider.getThumb(0).getValue());
        assertEquals(100, reported[0]);
        slider.getThumb(1).setValue(9000);
        assertEquals(1500, slider.getThumb(1).getValue());
        slider.getThumb(1).setValue(50);
        assertEquals(100, slider.getThumb(1).getValue());
        // Raising thumb 1's own minimum re-clamps it at once, from 100 to 600. Thumb 0's request
        // of 1000 is then held at thumb 1's 600.
        slider.getThumb(1).setMinValue(600);
        assertEquals(600, slider.getThumb(1).getValue());
        slider.getThumb(0).setValue(1000);
        assertEquals(600, slider.getThumb(0).getValue());
    }

    @Test
    public void fullVersionFlagIsReadFromTheStore() {
        // The flag reads false before any write.
        assertFalse(AppPrefs.checkAppSafelyClosed(app));
        AppPrefs.setAppSafelyClosed(app, true);
        assertTrue(AppPrefs.checkAppSafelyClosed(app));
    }
}
