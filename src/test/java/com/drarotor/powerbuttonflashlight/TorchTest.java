/*
 * Exercises MainBackgroundService's torch through the intents that start it and the events it
 * reacts to. These are screen on/off broadcasts for power-button presses, volume-key extras like
 * those NevermindService forwards, accelerometer samples, and the widget and alarm receivers.
 * Every test registers the back camera and the flash feature and turns marshmallow mode on.
 * torchOn can then read the state from the shadow CameraManager's torch mode for camera "0".
 * Power-button timing is driven by advancing the shadow clock.
 */
package com.drarotor.powerbuttonflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The torch of MainBackgroundService and the parts that start it. */
@RunWith(RobolectricTestRunner.class)
public class TorchTest {
    private Application app;
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartApp.registerBackCamera();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        cameraManager = app.getSystemService(CameraManager.class);
        // no camera permission: the torch goes through CameraManager
        AppPrefs.setMarshmallowMode(app, true);
    }

    private MainBackgroundService startService(Intent intent) {
        ServiceController<MainBackgroundService> controller = Robolectric.buildService(MainBackgroundService.class, intent);
        // Calls onStartCommand with flags 0 and start id 1. Later direct calls in the tests use
        // rising start ids.
        return controller.create().startCommand(0, 1).get();
    }

    private static Intent extra(String name) {
        return new Intent().putExtra(name, true);
    }

    private boolean torchOn() throws Exception {
        try {
            return shadowOf(cameraManager).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** The volume and shake rules read the wall clock. */
    private static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    private void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    @Test
    public void startAndStopExtrasToggleTheTorchAndTheFlashlightService() throws Exception {
        MainBackgroundService service = startService(extra("first_start"));
        assertFalse(torchOn());
        // start_flashlight turns the torch on. The service must also start
        // PowerButtonFlashlightService, found by skipping the other services it started.
        service.onStartCommand(extra("start_flashlight"), 0, 2);
        assertTrue(torchOn());
        Intent started = shadowOf(service).getNextStartedService();
        while (started != null && !PowerButtonFlashlightService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(service).getNextStartedService();
        }
        assertNotNull(started);
        service.onStartCommand(extra("stop_flashlight"), 0, 3);
        assertFalse(torchOn());
        service.onStartCommand(extra("start_flashlight"), 0, 4);
        // The stop action turns the torch off just as the stop_flashlight extra does.
        service.onStartCommand(new Intent(AppUtils.stopAction), 0, 5);
        assertFalse(torchOn());
    }

    @Test
    public void cameraModeTurnsTheFlashOnThroughTheCamera() {
        // With marshmallow mode off, the test expects the flash mode read through the legacy
        // Camera API to be something other than off.
        AppPrefs.setMarshmallowMode(app, false);
        startService(extra("start_flashlight"));
        assertNotEquals("off", android.hardware.Camera.open().getParameters().getFlashMode());
    }

    @Test
    public void serviceShowsItsForegroundNotification() {
        MainBackgroundService service = startService(extra("first_start"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private void press(boolean screenOn) {
        // Each press is the screen broadcast a power press would send. Idling delivers it to
        // receivers registered on the main looper.
        app.sendBroadcast(new Intent(screenOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen off, on and off again, each press the given time after the last. */
    private void pressOffOnOff(long gap) {
        press(false);
        advance(gap);
        press(true);
        advance(gap);
        press(false);
    }

    @Test
    public void powerButtonPressesInsideTheIntervalTurnTheTorchOn() throws Exception {
        startService(extra("first_start"));
        // Off, on, off with 700 ms between presses falls inside the interval and turns the torch
        // on.
        pressOffOnOff(700);
        assertTrue(torchOn());
    }

    @Test
    public void powerButtonPressesWorkAfterAStickyRestartWithNoIntent() throws Exception {
        MainBackgroundService service = Robolectric.buildService(MainBackgroundService.class).create().get();
        // A null intent with START_FLAG_RETRY is what a sticky restart delivers. The presses must
        // still be handled.
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);
        pressOffOnOff(700);
        assertTrue(torchOn());
    }

    @Test
    public void powerButtonPressesTooFastOrTooSlowAreIgnored() throws Exception {
        startService(extra("first_start"));
        // With 100 ms gaps the torch stays off. With 5000 ms gaps it also stays off, and
        // ScreensTest expects the default switch-on interval to be 3000 ms.
        pressOffOnOff(100); // below the minimum switch-on interval
        assertFalse(torchOn());
        advance(5000);
        press(true);
        advance(5000);
        press(false); // outside the switch-on interval
        assertFalse(torchOn());
    }

    @Test
    public void disablingThePowerButtonFromTheMainSwitchStopsThePresses() throws Exception {
        startService(extra("first_start"));
        // The disable broadcast is sent while the service runs, and later presses must not reach
        // the torch.
        app.sendBroadcast(new Intent(AppUtils.powerButtonAction)
                .putExtra(app.getString(R.string.key_disable_power_button_function_flashlight), true));
        pressOffOnOff(700);
        assertFalse(torchOn());
    }

    private void volumeKeys(MainBackgroundService service, long gap, String... types) throws InterruptedException {
        for (String type : types) {
            // The pause comes before every key, including the first, so each run starts with a
            // full gap.
            pause(gap);
            service.onStartCommand(new Intent().putExtra("com.drarotor.nevermindservice.extra.volume.type", type), 0, 9);
        }
    }

    @Test
    public void theStoredVolumeSequenceTurnsTheTorchOn() throws Exception {
        // The volume-disable setting is cleared first; without this the keys are ignored, as
        // volumeKeysAreIgnoredWhileDisabled expects.
        AppPrefs.saveDisableVolumeButtons(app, new SettingsDatabase(app), false);
        MainBackgroundService service = startService(extra("first_start"));
        volumeKeys(service, 300, "U", "U", "D");
        assertTrue(torchOn());
    }

    @Test
    public void aBrokenTooFastOrTooSlowVolumeSequenceDoesNothing() throws Exception {
        AppPrefs.saveDisableVolumeButtons(app, new SettingsDatabase(app), false);
        MainBackgroundService service = startService(extra("first_start"));
        // Run 0 has the wrong order at a normal gap, run 1 the right order too fast (20 ms), run 2
        // the right order too slow (1500 ms). A 1100 ms pause separates the runs.
        String[][] runs = {{"U", "D", "D"}, {"U", "U", "D"}, {"U", "U", "D"}};
        long[] gaps = {300, 20, 1500};
        for (int r = 0; r < runs.length; r++) {
            pause(1100);
            volumeKeys(service, gaps[r], runs[r]);
            assertFalse("run " + r, torchOn());
        }
    }

    @Test
    public void volumeKeysAreIgnoredWhileDisabled() throws Exception {
        MainBackgroundService service = startService(extra("first_start"));
        volumeKeys(service, 300, "U", "U", "D");
        assertFalse(torchOn());
    }

    @Test
    public void accessibilityServiceForwardsVolumeKeys() {
        NevermindService service = Robolectric.buildService(NevermindService.class).create().get();
        // A volume-down key event must reach MainBackgroundService as a "D" volume-type extra.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Intent forwarded = shadowOf(service).getNextStartedService();
        assertEquals(MainBackgroundService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("D", forwarded.getStringExtra("com.drarotor.nevermindservice.extra.volume.type"));
    }

    @Test
    public void shakingTurnsTheTorchOnWhenTheSettingIsOn() throws Exception {
        AppPrefs.setShakeStart(app, true);
        shadowOf(app.getSystemService(android.hardware.SensorManager.class))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainBackgroundService service = startService(extra("first_start"));
        Sensor accelerometer = service.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Fourteen samples 100 ms apart alternate between 15 on every axis and 0, giving seven
        // jolts over about 1.4 s of wall-clock time.
        for (int i = 0; i < 14; i++) {
            pause(100);
            float v = i % 2 == 0 ? 15f : 0f;
            service.shakeDetector.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {v, v, v}).build());
        }
        assertTrue(torchOn());
    }

    @Test
    public void theIlluminateSettingOpensTheWhiteScreen() {
        AppPrefs.setIlluminateScreen(app, true);
        MainBackgroundService service = startService(extra("start_flashlight"));
        // With the illuminate setting on, start_flashlight opens WhiteScreenActivity. Building it
        // with that intent checks that it starts.
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(WhiteScreenActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(WhiteScreenActivity.class, opened).setup();
    }

    @Test
    public void widgetUpdateAndDisableReachTheService() {
        // The widget update intent starts the service with widget_initialize, and the disabled
        // intent starts it with widget_disable.
        new FlashlightWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("widget_initialize", false));
        new FlashlightWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("widget_disable", false));
    }

    @Test
    public void keepAliveStartsTheServiceOrReArmsTheAlarm() {
        // A plain intent starts the service with first_start, while a boot-completed intent
        // schedules exactly one alarm.
        new AlarmSchedulerReceiver().onReceive(app, new Intent());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("first_start", false));
        new AlarmSchedulerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
