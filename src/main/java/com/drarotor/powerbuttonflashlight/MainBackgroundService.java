/*
 * Runs as a foreground service that turns the camera flash on and off in response to quick screen
 * on/off patterns from the power button, configured volume-key sequences, shakes and start or stop
 * intents. Screen broadcasts drive handleScreenChange, which counts alternating screen events
 * inside a time window and then calls applyFlashPolicy. Volume clicks from VolumeReceiver or
 * handleVolumeType feed recordVolumeClick, which matches them against the stored key sequence.
 * turnOnFlash and turnOffFlash switch the torch through CameraManager on API 23+ in marshmallow
 * mode, or otherwise through the legacy Camera with a dummy preview, and also manage the wake
 * lock, reminder, auto-off and notification service. While the screen is off, the proximity
 * sensor, accelerometer polling and a significant-motion trigger decide when to listen and when to
 * play a looping tone; settings are loaded lazily in onStartCommand and updated by
 * SettingsReceiver broadcasts.
 */
package com.drarotor.powerbuttonflashlight;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.SurfaceView;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;
import com.drarotor.powerbuttonflashlight.common.AppUtils;
import com.drarotor.powerbuttonflashlight.preferences.SettingsDatabase;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Main background services for Power Button Flashlight
 */
public class MainBackgroundService extends Service {

    // Indicate that audio focus was lost
    private boolean audioFocusLost = false;

    // Boolean to indicate that the device HAS a flash
    private boolean hasFlash;

    // Boolean to indicate that the flash is ON OR OFF
    private boolean flashOn;

    // Indicate that flash is turning off
    private boolean flashTurningOff;

    /**
     * Screen-on side of the power-button pattern detector: elapsedRealtime of the first screen-on
     * in the open window (0 while no on-window is open), the screen-on events counted in it, and
     * whether a screen-off has been seen since the last on-side reset. screenOnResetHandler clears
     * all three once switchOnInterval has passed.
     */
    private long screenOnTime = 0;
    private int screenOnCount = 0;
    private boolean screenOffPending = false;

    /**
     * Mirror of the fields above for the screen-off side; screenOnPending records that a screen-on
     * happened while the off-window was open, and screenOffResetHandler clears all three.
     */
    private long screenOffTime = 0;
    private int  screenOffCount = 0;
    private boolean screenOnPending = false;

    /**
     * Looping tone state: soundId is the loaded sample, streamId is the stream returned by play
     * and needed by stop, soundLoaded is set asynchronously by the load-complete callback, and
     * soundPlaying lets stopBeep stop the loop only once.
     */
    private SoundPool   soundPool;
    private int         soundId;
    private int         streamId;
    private float       volumeRatio;
    private boolean     soundLoaded = false;
    private boolean     soundPlaying = false;

    /**
     * Wall-clock time of the last accepted playBeep call; calls that come within 1000 ms of it are
     * ignored.
     */
    private long lastBeepTime = 0;

    // Hold a reference to context
    private Context context;

    // Hold a reference to the settings store
    private SettingsDatabase settingsStore;

    // Hold a reference to VolumeReceiver
    private VolumeReceiver volumeReceiver;

    // Hold a reference to ScreenReceiver
    private ScreenReceiver screenReceiver;

    // Current state of the screen
    private AppUtils.ScreenState screenState = AppUtils.ScreenState.SCREEN_UNLOCK;

    // Hold a reference to camera
    private static Camera camera = null;

    // Hold a reference to camera parameter
    private Camera.Parameters cameraParams;
    /**
     * API 23+ torch state: torchCameraId is the camera whose torch turnOnTorch enabled, so
     * turnOffTorch can switch off that same one, and null means no torch is set. torchCallback
     * exists only on API 23+, because onCreate creates it only there.
     */
    private CameraManager cameraManager;
    private String torchCameraId = null;
    private CameraManager.AvailabilityCallback torchCallback;

    // Hold a reference to volume changed action
    public String volumeChangedAction = "android.media.RINGER_MODE_CHANGED";

    // Hold a reference to Vibrator
    private Vibrator vibrator;

    // Hold a reference to NotificationManager
    protected NotificationManager notificationManager;

    // Hold a reference to SensorManager
    protected SensorManager sensorManager;

    // Hold a reference to AudioManager
    private AudioManager audioManager;
    /**
     * Focus changes of zero or below, which covers the negative loss codes, make turnOnFlash
     * return early through audioFocusLost and schedule FocusResetTask on the shared Timer to clear
     * the flag after 10000 ms. A positive gain clears it at once. Each loss schedules its own
     * reset, so after several losses in a row the first reset can clear the flag sooner than 10 s
     * after the last loss.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange <= 0) {
                audioFocusLost = true;
                timer.schedule(new FocusResetTask(), 10000);
            } else {
                audioFocusLost = false;
            }
        }
    };
    /** volume level restored after a completed volume key sequence */
    private int savedVolume;

    /**
     * Used by isServiceRunning to check whether the flashlight notification service runs, which
     * the shake and screen-on paths read as the flash being on.
     */
    private ActivityManager activityManager;

    // Hold a reference to KeyguardManager
    protected KeyguardManager keyguardManager;

    // Hold a reference to PowerManager
    private PowerManager powerManager;

    /**
     * Static, so every instance of the service shares it; onCreate assigns a new one and onDestroy
     * cancels it. It runs the focus and screen-pattern reset tasks on its own background thread.
     */
    private static Timer        timer;

    /**
     * One single-thread executor per delayed job, created fresh each time that job is scheduled.
     * turnOffFlash, stopPolling and onDestroy shut them down, and
     * setExecuteExistingDelayedTasksAfterShutdownPolicy(false) makes shutdown drop any delayed
     * task that has not run yet.
     */
    private ScheduledThreadPoolExecutor     autoOffExecutor;
    private ScheduledThreadPoolExecutor     reminderExecutor;
    private ScheduledThreadPoolExecutor     pollExecutor;

    // Hold a reference dummy SurfaceTexture to support camera without preview API
    private SurfaceTexture previewTexture;

    // Hold a reference to variable that preference to illuminate screen flash or not
    private Boolean illuminateScreen;

    // Hold a reference to variable that preference to remind vibrate or not
    private Integer remindMinutes;

    // Hold a reference to variable that preference to use marshmallow mode or not
    private Boolean marshmallowMode;

    // Hold a reference to variable that preference to vibrate on flash start or not
    private Boolean vibrateOnStart;

    // Hold a reference to variable that preference to set auto shutdown at
    private Integer autoShutdownMinutes;

    // Hold a reference to the settings update receiver
    private SettingsReceiver settingsReceiver;

    // Hold a reference to PowerManager wake lock
    private PowerManager.WakeLock flashWakeLock;

    // Hold a reference to PowerManager sensor wake lock
    private PowerManager.WakeLock sensorWakeLock;

    /**
     * The boxed preferences stay null until onStartCommand loads them. only3xScreenOff makes
     * applyFlashPolicy pick on or off from which screen event completed the pattern, instead of
     * from flashOn.
     */
    private Boolean only3xScreenOff;

    /**
     * Length in ms of the window in which screen events count as one pattern, and the minimum ms
     * after the window's first event before a second event is counted. SettingsReceiver falls back
     * to 3000 and 500 for these.
     */
    private Integer switchOnInterval;
    private Integer minSwitchOnInterval;

    /**
     * While false, the power-button pattern, a shake and a volume sequence never call
     * turnOffFlash, so those inputs can only turn the flash on.
     */
    private Boolean appSafelyClosed;

    /** the saved volume key sequence; e.g. "U:U:U" */
    private String volumeKeySequence;
    /** maximum number of clicks in a volume key sequence */
    private int volumeSequenceLength;
    /** the time in msec after which two consecutive volume key clicks no longer belong to one sequence */
    private int maxClickGap;
    /** the time in msec below which a second volume key click is disregarded */
    private int minClickGap;

    /**
     * While true, applyFlashPolicy does not turn the flash on from the power-button pattern;
     * turning it off is not affected.
     */
    private Boolean disablePowerButton;

    /** seconds to keep listening after screen off */
    private int screenOffListenTimeout;

    /** cached time of last volume click, used to test for triple clicks etc */
    private long lastVolumeClickTime;
    /** records the lately-seen sequence of volume clicks */
    private String volumeSequence;
    /** number of clicks in last sequence */
    private int volumeClickCount;

    /**
     * shakeStart lets a shake turn the flash on, and shakeStop, together with appSafelyClosed,
     * lets a shake turn it off; startShakeDetection registers the detector only when at least one
     * of the two is true.
     */
    private Boolean shakeStart, shakeStop;

    /** whether to disable the volume keys turning on flashlight */
    private Boolean disableVolumeButtons;

    /**
     * Volume-key listening scope by screen state: listenScreenOff controls the receiver, proximity
     * and polling setup done by handleScreenChange on screen-off, while listenScreenLocked and
     * listenScreenOn are checked against screenState in handleVolumeType.
     */
    private Boolean listenScreenOff, listenScreenLocked, listenScreenOn;

    /** detects shakes to turn the flashlight on or off */
    protected ShakeDetector shakeDetector;

    /** accelerometer */
    private Sensor accelerometer;

    /** proximity sensor */
    private Sensor proximitySensor;

    /** sensor to report a pickup, to register proximity sensor */
    private Sensor significantMotionSensor;


    /**
     * The Handlers are bound to the looper of the thread that constructs the service, so the Timer
     * tasks below post to them and each reset runs on that thread rather than on the Timer thread.
     * This one closes the screen-on window after switchOnInterval.
     */
    private final Handler screenOnResetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainBackgroundService.this.screenOnTime = 0;
            MainBackgroundService.this.screenOnCount = 0;
            MainBackgroundService.this.screenOffPending = false;
        }
    };

    /**
     * Closes the screen-off window; handleScreenChange schedules it when an off-window opens.
     */
    private final Handler screenOffResetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainBackgroundService.this.screenOffTime = 0;
            MainBackgroundService.this.screenOffCount = 0;
            MainBackgroundService.this.screenOnPending = false;
        }
    };

    /**
     * Clears the audio-focus block after FocusResetTask posts to it.
     */
    private final Handler focusResetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainBackgroundService.this.audioFocusLost = false;
        }
    };

    /**
     * These TimerTasks run on the Timer thread and only forward an empty message to their matching
     * Handler.
     */
    private class FocusResetTask extends TimerTask {
        @Override
        public void run() {
            MainBackgroundService.this.focusResetHandler.sendEmptyMessage(0);
        }
    }

    private class ScreenOnResetTask extends TimerTask {
        @Override
        public void run() {
            MainBackgroundService.this.screenOnResetHandler.sendEmptyMessage(0);
        }
    }

    private class ScreenOffResetTask extends TimerTask {
        @Override
        public void run() {
            MainBackgroundService.this.screenOffResetHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Counts down 10 s from the moment the proximity sensor reports covered. onFinish sets
     * coveredLongEnough, which the uncovered branch and the idle-exit branch both need before they
     * play the tone; ticks are ignored because only the end matters.
     */
    private class CoverTimer extends CountDownTimer {
        public CoverTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onTick(long millisUntilFinished) {}

        @Override public void onFinish() {
            coveredLongEnough = true;
        }
    }

    /**
     * Started for 600000 ms (10 minutes) when the device enters idle mode; onFinish sets
     * idleTimeoutPassed for the idle-exit branch in ScreenReceiver.
     */
    private class IdleTimer extends CountDownTimer {
        public IdleTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onTick(long millisUntilFinished) {}

        @Override public void onFinish() {
            idleTimeoutPassed = true;
        }
    }

    /**
     * Static, so one cover timer and one idle timer exist across instances; the cancel methods
     * below stop and drop each one before a new one starts.
     */
    private static CoverTimer   coverTimer;
    private static IdleTimer    idleTimer;

    /**
     * notCovered gates playBeep unless force is set. The other two flags are set only by the
     * timers' onFinish and cleared only by the cancel methods.
     */
    private boolean notCovered = true;
    private boolean coveredLongEnough = false;
    private boolean idleTimeoutPassed = false;

    /**
     * Also clears coveredLongEnough, so any cancellation, including a fresh covering, restarts the
     * 10 s requirement.
     */
    private void cancelCoverTimer() {
        if(coverTimer != null) {
            coverTimer.cancel();
            coverTimer = null;
        }
        coveredLongEnough = false;
    }

    /**
     * Resets idleTimeoutPassed so each idle period has to last the full 10 minutes again.
     */
    private void cancelIdleTimer() {
        if(idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        idleTimeoutPassed = false;
    }

    /** track whether the phone lies still; once it does, release the proximity sensor and wait for significant motion */
    protected SensorEventListener stillnessListener = new SensorEventListener() {

        // Each poll registers the accelerometer. The first reading after startPolling only stores
        // a baseline and the listener stays registered, so the next event arrives at once. Every
        // later reading is compared with the previous one, after which the listener is removed
        // until the next poll.
        @Override
        public void onSensorChanged(SensorEvent event) {
            if( Sensor.TYPE_ACCELEROMETER == event.sensor.getType() ) {
                // calculate angle
                float[] g = event.values.clone();
                // Length of the raw vector; dividing each component by it turns the component into
                // the cosine of that axis's angle to gravity.
                double norm_of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

                // Normalize the accelerometer vector
                g[0] = (float) (g[0] / norm_of_g);
                g[1] = (float) (g[1] / norm_of_g);
                g[2] = (float) (g[2] / norm_of_g);

                // Example: lying face up, (0, 0, 9.81) normalizes to (0, 0, 1), which gives X=90,
                // Y=90 and Z=0 degrees; lying face down gives Z=180.
                int currentAngleX = (int) Math.round(Math.toDegrees(Math.acos(g[0])));
                int currentAngleY = (int) Math.round(Math.toDegrees(Math.acos(g[1])));
                int currentAngleZ = (int) Math.round(Math.toDegrees(Math.acos(g[2])));
                // The three angles of a unit vector cannot all round to 0, so 0,0,0 serves as the
                // marker for no baseline yet, which startPolling sets.
                if( lastAngleX == 0 && lastAngleY == 0 && lastAngleZ == 0 ) {
                    lastAngleX = currentAngleX;
                    lastAngleY = currentAngleY;
                    lastAngleZ = currentAngleZ;
                }
                else {
                    // A reading is stable when every angle moved less than 3 degrees since the
                    // previous reading, and flat when Z is within 15 degrees of face up or face
                    // down. For example, Z=12 with moves of 1, 2 and 0 qualifies, while Z=30 does
                    // not.
                    int diffX = Math.abs(lastAngleX - currentAngleX);
                    int diffY = Math.abs(lastAngleY - currentAngleY);
                    int diffZ = Math.abs(lastAngleZ - currentAngleZ);

                    // stable and lying flat?
                    if( diffX < 3 && diffY < 3 && diffZ < 3 && ( currentAngleZ < 15 || currentAngleZ > 165 ) ) {

                        // Three stable flat readings in a row end the cycle: the proximity sensor
                        // is released, the one-shot significant-motion trigger is armed when
                        // screen-off listening is enabled, and polling stops. The return skips the
                        // unregister below, because stopPolling already does it.
                        stableCount++;
                        if( stableCount >= 3 ) {
                            unregisterProximitySensor();
                            if( Boolean.TRUE.equals(listenScreenOff)
                                    && Boolean.FALSE.equals(disableVolumeButtons)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                                    && sensorManager != null
                                    && significantMotionListener != null
                                    && significantMotionSensor != null ) {
                                sensorManager.requestTriggerSensor(significantMotionListener, significantMotionSensor);
                            }
                            stopPolling();
                            return;
                        }
                        lastAngleX = currentAngleX;
                        lastAngleY = currentAngleY;
                        lastAngleZ = currentAngleZ;
                    }
                    else {
                        // An unstable reading resets the stable run, but unstableCount is reset
                        // only by startPolling, so six unstable readings in total stop polling
                        // while the proximity sensor stays registered.
                        stableCount = 0;
                        unstableCount++;
                        if( unstableCount >= 6 ) {
                            stopPolling();
                            return;
                        }
                        lastAngleX = currentAngleX;
                        lastAngleY = currentAngleY;
                        lastAngleZ = currentAngleZ;
                    }
                    // Removing the listener after one comparison gives one reading per 5 s poll
                    // and releases the sensor wake lock in between.
                    unregisterAccelerometer();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /** listener registered to the proximity sensor to detect the phone being covered */
    protected SensorEventListener proximityListener = new SensorEventListener() {
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override public void onSensorChanged(SensorEvent event) {
            if( Sensor.TYPE_PROXIMITY == event.sensor.getType() ) {
                float distance = proximitySensor.getMaximumRange();
                // Covered means the reported distance is below the sensor's maximum range.
                // Covering restarts the 10 s cover timer, prepares the tone, stops stillness
                // polling and cancels the significant-motion trigger.
                if( event.values[0] < distance ) {
                    notCovered = false;
                    cancelCoverTimer();
                    coverTimer = new CoverTimer(10000, 1000);
                    coverTimer.start();
                    loadBeepSound(false);
                    stopPolling();
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sensorManager != null && significantMotionListener != null && significantMotionSensor != null ) {
                        sensorManager.cancelTriggerSensor(significantMotionListener, significantMotionSensor);
                    }
                }
                else {
                    // Uncovering after at least 10 s of cover plays the tone with a stop deadline
                    // of screenOffListenTimeout seconds, for example 5 gives 5000 ms, provided
                    // playBeep's screen-off and 1 s checks pass.
                    notCovered = true;
                    if (MainBackgroundService.this.coveredLongEnough) {
                        cancelCoverTimer();
                        int beepTimeout = screenOffListenTimeout * 1000;
                        playBeep(beepTimeout, false);
                    }
                }
            }
        }
    };

    /**
     * Stops the loop that playBeep started; BeepStopTimer calls this when its countdown ends.
     */
    private void stopBeep() {
        if ( soundPlaying ) {
            soundPool.stop(streamId);
            soundPlaying = false;
        }
    }

    /**
     * On API 20+ the screen counts as on if any display is in a state other than STATE_OFF, so
     * dozing and other partial states count as on; older releases ask PowerManager instead.
     */
    private boolean isScreenOn() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        }
        else {
            return powerManager.isScreenOn();
        }
    }

    /**
     * Register settings action update receiver
     */
    private void registerSettingsReceiver() {
        // Set settings receiver
        settingsReceiver = new SettingsReceiver(this);

        // Register events
        IntentFilter filter = new IntentFilter();
        // Settings updates arrive on AppUtils.powerButtonAction and are applied by
        // SettingsReceiver.
        filter.addAction(AppUtils.powerButtonAction);

        this.registerReceiver(settingsReceiver, filter);
    }

    /**
     * Unregister settings action update receiver
     */
    private void unregisterSettingsReceiver(){
        // Unregistering a receiver that is not registered throws IllegalArgumentException, and the
        // catch swallows it, so teardown can call this unconditionally.
        try {
            if (settingsReceiver != null) {
                this.unregisterReceiver(settingsReceiver);
            }
        }
        catch (IllegalArgumentException e1) {
            // receiver was not registered; ignore
        }

    }

    /**
     * Register volume change receiver
     */
    private void registerVolumeReceiver() {
        // Set volume receiver
        volumeReceiver = new VolumeReceiver(this);

        // Register events
        IntentFilter filter = new IntentFilter();
        // onCreate rewrites volumeChangedAction before any registration, so the filter uses the
        // derived action rather than the initial string.
        filter.addAction(volumeChangedAction);

        this.registerReceiver(volumeReceiver, filter);
    }

    /**
     * Unregister volume change receiver
     */
    private void unregisterVolumeReceiver(){
        try {
            if (volumeReceiver != null) {
                this.unregisterReceiver(volumeReceiver);
            }
        }
        catch (IllegalArgumentException e1) {
            // receiver was not registered; ignore
        }
    }

    /**
     * Posts a one-time, high-priority notification that opens MainOnOffActivity. The preference is
     * saved first, so the loadRateUsNotification check in recordVolumeClick skips this on every
     * later sequence, even if posting fails.
     */
    private void showRateNotification() {
        // save the pref for later
        AppPrefs.saveRateUsNotificationPref(context, settingsStore, true);

        // Vibrate when notification
        if(vibrator != null){
            vibrator.vibrate(200);
        }

        CharSequence tickerText = context.getText(R.string.notification_rate_us_pro_users);

        // Set the intent when notification is clicked
        Intent launchIntent = new Intent(getApplicationContext(), MainOnOffActivity.class);
        // The data URI gives this intent its own identity, so its PendingIntent is not matched
        // with other PendingIntents for the same activity; FLAG_CANCEL_CURRENT replaces any
        // earlier one.
        launchIntent.setData(Uri.parse("alarm://" + getString(R.string.key_notification_rate_us_pro_users_text)));
        PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        CharSequence contentTitle = context.getText(R.string.notification_rate_us_pro_users_title);
        CharSequence contentText = context.getText(R.string.notification_rate_us_pro_users_text);

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setOngoing(false)
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_service)
                .setPriority(Notification.PRIORITY_HIGH)
                // Linking the intent to action of notification click
                .setContentIntent(pintent);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        builder.setLargeIcon(icon);
        Notification notification = builder.build();
        try {
            // A SecurityException from posting is ignored, and because the preference is already
            // saved, the notification is not tried again.
            notificationManager.notify(32523, notification);
        }
        catch (SecurityException se) {
            // ignore
        }
    }

    /**
     * Vibrate and turn off flash when flash has auto shutdown minutes on
     * @param autoShutdownMinutes
     */
    private void scheduleAutoOff(int autoShutdownMinutes){
        // Runs on the executor thread once the delay ends: it vibrates for 2000 ms and calls
        // turnOffFlash from that thread.
        final Runnable exeAutoOff = new Runnable() {
            @Override
            public void run() {
                if(vibrator != null){
                    // Show vibration
                    vibrator.vibrate(2000);
                }
                // Turn OFF flash
                turnOffFlash();
            }
        };

        // Start executor
        autoOffExecutor = new ScheduledThreadPoolExecutor(1);
        autoOffExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // Converts minutes to ms in int arithmetic, so 10 minutes gives 600000 ms; turnOnFlash
        // calls this only for positive minutes.
        autoOffExecutor.schedule(exeAutoOff, (autoShutdownMinutes * 60 * 1000), TimeUnit.MILLISECONDS);
    }

    /**
     * Starts or extends the looping tone. A call does nothing while the screen is on or within
     * 1000 ms of the last accepted call. If the sample is loaded, the stop timer restarts, and
     * when nothing is playing and the phone is uncovered or force is set, the sample plays with
     * loop -1, which means until stopped. A loop that is already playing just gets its stop
     * deadline moved to beepTimeout from now. If the sample is not loaded and nothing plays, only
     * lastBeepTime changes.
     */
    private void playBeep(int beepTimeout, boolean force) {
        long now= System.currentTimeMillis();
        long timeSinceLastBeep = now - lastBeepTime;

        if ( isScreenOn()  || ( timeSinceLastBeep < 1000 ) ) {
            // to make sure we don't start too soon or more than once at the same time
            return;
        }

        lastBeepTime = System.currentTimeMillis();

        if (soundLoaded) {
            startBeepTimer(beepTimeout);
            if (!soundPlaying && (notCovered || force)) {
                streamId = soundPool.play(soundId, 0, 0, 1, -1, 1.0f);
                soundPlaying = true;
            }
        }
        if (soundPlaying) {
            startBeepTimer(beepTimeout);
        }
    }

    /**
     * Reacts to each screen broadcast: first it switches listeners for the new state, then it runs
     * the pattern detector. An off-window opens on a screen-off when no window is open, and while
     * it is open the on-side time stays 0, so on-side checks fall into the outside-window branch.
     * Example with a 3000 ms interval and a 500 ms minimum: off at 0 ms opens the window with
     * count 1, on at 800 sets screenOnPending, and off at 1600 makes count 2 with screenOnPending
     * set, so the state resets and applyFlashPolicy(false) runs. On, off, on works the same way
     * and ends in applyFlashPolicy(true).
     */
    private void handleScreenChange(boolean screenOn) {
        // If phone is in a call, do nothing
        if ( AudioManager.MODE_IN_CALL == audioManager.getMode() ) {
            return;
        }

        // On screen-on, volume listening, proximity, polling and the motion trigger are torn down,
        // shake detection starts, and startBeepTimer(400) stops any running tone about 400 ms
        // later.
        if (screenOn) {
            unregisterVolumeReceiver();
            unregisterProximitySensor();
            startShakeDetection();
            startBeepTimer(400);
            cancelCoverTimer();
            stopPolling();
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sensorManager != null && significantMotionListener != null && significantMotionSensor != null ) {
                sensorManager.cancelTriggerSensor(significantMotionListener, significantMotionSensor);
            }
        } else {
            // Screen-off listening needs listenScreenOff to be TRUE and disableVolumeButtons to be
            // FALSE; null matches neither, so nothing starts before onStartCommand has loaded
            // them.
            if( Boolean.TRUE.equals(listenScreenOff) && Boolean.FALSE.equals(disableVolumeButtons)) {
                registerVolumeReceiver();
                registerProximitySensor();
                startPolling();
            }

            // While the flash is on, the volume receiver is registered regardless of the options
            // above, and a forced tone starts with a 2 minute stop deadline.
            if (flashOn) {
                registerVolumeReceiver();
                playBeep(2 * 60 * 1000, true);
            }

            stopShakeDetection();
        }


        // Both sides use the same window length, and it also sets the delay of the reset tasks.
        int interval = switchOnInterval;

        if (!screenOn) {
            screenOffPending = true;
            long now;
            // A new off-window opens only when neither side has one open. Its reset task fires
            // after interval even if the pattern completes first, and then it only clears the
            // off-side state.
            if ((screenOffTime == 0) && (screenOnTime == 0)) {
                screenOffTime = SystemClock.elapsedRealtime();

                // Reset the count once the interval has passed
                timer.schedule(new ScreenOffResetTask(), interval);
            }

            now = SystemClock.elapsedRealtime();
            // The second event in the window is dropped if it comes less than minSwitchOnInterval
            // after the window's first event, for example 300 ms against a 500 ms minimum; the
            // decrement undoes the count.
            if (now - screenOffTime < interval) {
                screenOffCount += 1;
                // now check minimum time
                if ((screenOffCount >= 2) && (now - screenOffTime < minSwitchOnInterval)) {
                    // too fast; ignore
                    screenOffCount -= 1;
                } else if (screenOffCount == 2) {
                    // The pattern completes only when a screen-on came in between; without one,
                    // later events push the count past 2 and cannot complete it.
                    if (screenOnPending) {
                        // reset
                        screenOffTime = 0;
                        screenOffCount = 0;
                        screenOnPending = false;

                        applyFlashPolicy(false);
                    }
                }
            } else {
                // outside of window
                screenOffTime = 0;
                screenOffCount = 0;
                screenOnPending = false;
            }
        } else if (screenOn) {
            screenOnPending = true;
            // A screen-on while the notification service runs, which is while the flash is on,
            // shows the white screen again if illumination is enabled.
            if ( isServiceRunning(PowerButtonFlashlightService.class.getName()) && illuminateScreen ) {
                AppUtils.launchWhiteScreen(context, autoShutdownMinutes, appSafelyClosed);
            }

            long now;
            // Mirror of the off side: an on-window opens only when no window exists, and on, off,
            // on inside it ends in applyFlashPolicy(true).
            if ((screenOnTime == 0) && (screenOffTime == 0)) {
                screenOnTime = SystemClock.elapsedRealtime();

                // Reset the count once the interval has passed
                timer.schedule(new ScreenOnResetTask(), interval);
            }

            now = SystemClock.elapsedRealtime();
            if (now - screenOnTime < interval) {
                screenOnCount += 1;
                // now check minimum time
                if ((screenOnCount >= 2) && (now - screenOnTime < minSwitchOnInterval)) {
                    // too fast; ignore
                    screenOnCount -= 1;
                } else if (screenOnCount == 2) {
                    if (screenOffPending) {
                        // reset
                        screenOnTime = 0;
                        screenOnCount = 0;
                        screenOffPending = false;
                        applyFlashPolicy(true);
                    }
                }
            } else {
                // outside of window
                screenOnTime = 0;
                screenOnCount = 0;
                screenOffPending = false;
            }
        }
    }

    /**
     * Writes savedVolume back after a matched sequence, and -1 skips the restore. The first
     * argument is the muted flag from recordVolumeClick, not the real screen state. With false,
     * which is the VolumeReceiver path, it always restores the music stream and registers the
     * receiver again. With true, which is the handleVolumeType path, it restores music while music
     * plays and the ring stream otherwise, the same stream handleVolumeType read.
     */
    private void restoreVolume(boolean screenOn, String caller) {
        if ( savedVolume == -1) {
            return;
        }

        // Unregister audio receiver first
        unregisterVolumeReceiver();

        if( !screenOn || audioManager.isMusicActive()) {
            if( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != savedVolume ) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE | AudioManager.FLAG_SHOW_UI);
            }
        }
        else {
            if( audioManager.getStreamVolume(AudioManager.STREAM_RING) != savedVolume ) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE | AudioManager.FLAG_SHOW_UI);
            }
        }

        if( !screenOn ) {
            // Register the receiver again afterwards
            registerVolumeReceiver();
        }
    }

    /**
     * Vibrate when flash has remind minutes on
     * @param remindMinutes
     */
    private void scheduleVibrateReminder(int remindMinutes){
        // Zero disables the reminder. Otherwise one 2000 ms vibration fires once after the delay,
        // for example 5 minutes gives 300000 ms, and it does not repeat.
        if( remindMinutes == 0 ) {
            return;
        }

        final Runnable exeRemindVibration = new Runnable() {
            @Override
            public void run() {
                if(vibrator != null){
                    // Show vibration
                    vibrator.vibrate(2000);
                }
            }
        };

        // Start executor
        reminderExecutor = new ScheduledThreadPoolExecutor(1);
        reminderExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        reminderExecutor.schedule(exeRemindVibration, (remindMinutes * 60 * 1000), TimeUnit.MILLISECONDS);

    }

    /**
     * Decides what a completed power-button pattern does. With only3xScreenOff, the pattern's last
     * event chooses: ending on screen-on turns the flash on unless disablePowerButton is set, and
     * ending on screen-off turns it off if appSafelyClosed is set. Without it, the pattern toggles
     * based on flashOn. Each turn-on here is saved as a power-button start.
     */
    private void applyFlashPolicy(boolean screenTriggered) {
        if ( only3xScreenOff ) {
            if (screenTriggered) {
                // just switch on screen, not flash, if disabled
                if ( !disablePowerButton ) {
                    turnOnFlash();
                    AppPrefs.saveStartPowerButton(context, settingsStore, true);
                }
            } else {
                if (appSafelyClosed) {
                    turnOffFlash();
                }
            }
        } else {
            if (flashOn){
                // If appSafelyClosed option is enabled then turn off flash
                if (appSafelyClosed) {
                    // Turn off flash
                    turnOffFlash();
                }
            } else {
                // Just switch on screen, not flash, if disabled
                if ( !disablePowerButton ) {
                    turnOnFlash();
                    AppPrefs.saveStartPowerButton(context, settingsStore, true);
                }
            }
        }
    }

    /**
     * Linear scan of the running services, matched by class name.
     */
    private boolean isServiceRunning(String serviceClassName){
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * A timeout of 0 leaves any current timer running. Otherwise the previous BeepStopTimer is
     * cancelled so that only the newest deadline applies; for example, 30000 ms replaces a 2
     * minute deadline even though it is shorter.
     */
    private void startBeepTimer(int beepTimeout) {
        if( beepTimeout == 0 ) {
            return;
        }

        if (beepTimer != null) {
            beepTimer.cancel();
            beepTimer = null;
        }

        beepTimer = new BeepStopTimer(beepTimeout, 1000);
        beepTimer.start();
    }

    /**
     * Creates the single-stream SoundPool on first use and, unless wait is true or the sample has
     * already finished loading, starts loading R.raw.dctone. soundLoaded flips later in the
     * callback, so a playBeep right after this can still find the sample not loaded.
     */
    private void loadBeepSound(boolean wait) {
        if ( soundPool == null ) {
            // API 21+ builds the pool from AudioAttributes, while older releases use the
            // constructor that takes the music stream.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(1)
                        .setAudioAttributes(audioAttributes)
                        .build();
            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        }

        if ( !wait && !soundLoaded) {
            soundId = soundPool.load(this.context, R.raw.dctone, 1);
        }
    }


    /** save the volume level to restore after a completed volume key sequence
     */
    private void setSavedVolume(int previousVolume) {
        savedVolume = previousVolume;
    }

    /**
     * Static, so a single stop deadline exists across instances; startBeepTimer and onDestroy
     * cancel it.
     */
    private static BeepStopTimer beepTimer;

    /**
     * Stops the tone when the countdown ends; ticks are ignored.
     */
    private class BeepStopTimer extends CountDownTimer {
        public BeepStopTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            stopBeep();
        }
    }

    /** count of times in a row that remained stable */
    private int stableCount = 0;
    /** count of times in a row that were not stable */
    private int unstableCount = 0;
    /** previous angles (rough x, y, z tilt) */
    private int lastAngleX = 0;
    private int lastAngleY = 0;
    private int lastAngleZ = 0;

    /**
     * Opens the default back camera only when the static field holds none, and returns true only
     * if this call opened it, so an already open camera gives false. A failure is reported to
     * FlurryAgent and followed by a 500 ms sleep, so the ten attempts in turnOnFlash can block the
     * calling thread for about 5 s.
     */
    private boolean openCamera() {
        boolean result = false;
        if (camera == null) {
            try {
                camera = Camera.open();
                if (camera != null) {
                    // Fixes orientation and rotation and caches cameraParams, which turnOnFlash
                    // reads again only if it is still null.
                    camera.setDisplayOrientation(90);
                    cameraParams = camera.getParameters();
                    cameraParams.setRotation(90);
                    result = true;
                }
            } catch (NullPointerException e) {
                FlurryAgent.onError("Camera:Failed_to_Open", e.getMessage(), e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ce) {
                    ce.printStackTrace();
                }
            } catch (RuntimeException re) {
                FlurryAgent.onError("Camera:Failed_to_Open_2", re.getMessage(), re);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ce) {
                    ce.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Clears the callbacks and stops the preview before releasing, then nulls the static field so
     * that openCamera can open a camera again.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // Check if this device has a torch
    private boolean hasTorch() {
        // Returns true if any camera reports FLASH_INFO_AVAILABLE; below API 23, or on any
        // exception, the result is false.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            try {
                for( String cameraId : cameraManager.getCameraIdList() ) {

                    if( cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ) {
                        return true;
                    }
                }
            }
            catch (Exception e) {
                FlurryAgent.onError("CameraManager:hasFlashLollipop", e.getMessage(), e);
            }
        }

        return false;
    }

    // Turn on camera's torch
    private void turnOnTorch() {
        // Enables torch mode on the first camera that has a flash and records its id for
        // turnOffTorch. The availability callback registered afterwards calls this again while
        // flashOn is set, whenever a camera is reported available.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && marshmallowMode )
        {
            try {
                for( String cameraId : cameraManager.getCameraIdList() ) {
                    if( cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ) {
                        torchCameraId = cameraId;
                        cameraManager.setTorchMode(cameraId, true);
                        break;
                    }
                }
            }
            catch (Exception e) {
                FlurryAgent.onError("CameraManager:turnOn", e.getMessage(), e);
            }

            // register listener and allow flashlight on onCameraAvailable
            if( cameraManager != null && torchCallback != null )
                cameraManager.registerAvailabilityCallback(torchCallback, null);
        }
    }

    // Turn off camera's torch
    private void turnOffTorch() {
        // Switches off only the camera that turnOnTorch recorded, then removes the availability
        // callback so it cannot turn the torch back on.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            try {
                if (torchCameraId != null) {
                    cameraManager.setTorchMode(torchCameraId, false);
                    torchCameraId = null;
                }
            } catch (Exception e) {
                FlurryAgent.onError("CameraManager:turnOff", e.getMessage(), e);
            }
            unregisterTorchCallback();
        }
    }

    // Unregister torch
    private void unregisterTorchCallback() {
        // unregister for torch callbacks
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cameraManager != null && torchCallback != null ) {
            cameraManager.unregisterAvailabilityCallback(torchCallback);
        }
    }


    /**
     * Turn ON flash on camera
     */
    private void turnOnFlash() {
        // Returns at once if the flash is already on or while audio focus is lost. flashOn is set
        // only at the end, so the legacy path's early returns leave it false, while the torch path
        // sets it even if enabling the torch threw and was only reported.
        if (flashOn || audioFocusLost ) {
            return;
        }

        // If device does not support flash then show the white screen instead
        if ( !hasFlash ) {
            // Devices without a flash get only the white screen; flashOn stays false, so none of
            // the scheduling below happens.
            AppUtils.launchWhiteScreen(context, autoShutdownMinutes, appSafelyClosed);
            return;
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && marshmallowMode )
        {
            turnOnTorch();

            // Vibration runs on a separate thread, and any Throwable from it is reported, so a
            // vibrator failure does not stop the flash from turning on.
            if ( vibrateOnStart ) {
                // Vibrate device from a new thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(vibrator != null){
                                vibrator.vibrate(200);
                            }
                        } catch (Throwable e) {
                            FlurryAgent.onError("turnOnFlash:vibrateError", e.getMessage(), e);
                        }
                    }
                }).start();
            }

        } else {
            // Try up to 10 times to open the camera
            for(int r = 0;r < 10; r++) {
                // openCamera returns false both when it fails and when a camera is already open,
                // so the loop ends early only on a fresh open, and the null check below decides
                // whether to go on.
                if(openCamera()) {
                    break;
                }
            }
            // With no camera after the attempts the method gives up; otherwise the error callback
            // registered next passes camera errors to turnOffFlash.
            if (camera == null) {
                return;
            }

            // Register error call back
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera arg1) {
                    turnOffFlash();
                }
            });

            if (cameraParams == null) {
                cameraParams = camera.getParameters();
            }

            // Vibrate device from a new thread
            if ( vibrateOnStart ) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(vibrator != null){
                                vibrator.vibrate(200);
                            }
                        } catch (Throwable e) {
                            FlurryAgent.onError("turnOnFlash:vibrateError", e.getMessage(), e);
                        }
                    }
                }).start();
            }

            final List<String> supportedFlashModes = cameraParams.getSupportedFlashModes();
            // Check if camera flash exists
            if (supportedFlashModes == null || supportedFlashModes.isEmpty() || (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
                releaseCamera();
                return;
            }

            // FLASH_MODE_OFF is set first when supported, then TORCH is preferred and ON is the
            // fallback; a camera with neither is released.
            if( supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF) ) {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if(supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                releaseCamera();
                return;
            }
            // Set flash camera params
            camera.setParameters(cameraParams);

            // Set dummy preview
            try {
                // A preview target is attached so that startPreview can run without a visible
                // view: the SurfaceTexture, created once and reused, on API 14+, or otherwise a
                // new SurfaceView's holder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if( previewTexture == null )
                        previewTexture = new SurfaceTexture(0);
                    camera.setPreviewTexture(previewTexture);
                } else {
                    SurfaceView previewView = new SurfaceView(context);
                    camera.setPreviewDisplay(previewView.getHolder());
                }
            }
            catch (IOException e) {
                FlurryAgent.onError("turnOnFlash:setPreviewTexture", e.getMessage(), e);
            }

            try {
                camera.startPreview();
            }
            catch (RuntimeException e) {
                FlurryAgent.onError("turnOnFlash:startPreview", e.getMessage(), e);
            }

            // autoFocus is started with an empty callback, and a failure is only reported.
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            } catch (RuntimeException re) {
                FlurryAgent.onError("turnOnFlash:onAutoFocus", re.getMessage(), re);
            }
        }

        // Hold a wake lock
        if (flashWakeLock != null && !flashWakeLock.isHeld()) {
            // The partial wake lock keeps the CPU running while the flash is on; turnOffFlash and
            // onDestroy release it.
            flashWakeLock.acquire();
        }

        // Show illumination white screen if it is allowed
        if ( illuminateScreen ) {
            AppUtils.launchWhiteScreen(context, autoShutdownMinutes, appSafelyClosed);
        }

        // Handle flashlight service
        startFlashlightService();

        // Schedule remind vibration and auto shutdown actions
        scheduleVibrateReminder(remindMinutes);
        // The reminder is scheduled for any value, because 0 returns inside the method, while
        // auto-off is scheduled only for positive minutes.
        if ( autoShutdownMinutes > 0 ) {
            scheduleAutoOff(autoShutdownMinutes);
        }

        // Update flash is ON
        flashOn = true;
    }

    /**
     * Turn OFF flash on camera
     */
    private void turnOffFlash() {
        // Returns if the flash is not on. On the legacy path with no open camera it also returns
        // before the wake lock, the notification service or flashOn are touched.
        if (!flashOn) {
            return;
        }

        this.flashTurningOff = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && marshmallowMode )
        {
            turnOffTorch();
        } else {

            // No camera open, nothing to turn off
            if ( camera == null) {
                return;
            }

            // Get params
            try {
                // If reading the parameters fails, the cameraParams cached by turnOnFlash are used
                // to set FLASH_MODE_OFF.
                cameraParams = camera.getParameters();
            } catch (RuntimeException re) {
                FlurryAgent.onError("turnOffFlash:getParameters", re.getMessage(), re);
            }

            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(cameraParams);
            }
            catch(RuntimeException re) {
                FlurryAgent.onError("turnOffFlash:setParameters", re.getMessage(), re);
            }

            // Close camera
            releaseCamera();
        }

        // Release wake lock
        if (flashWakeLock != null && flashWakeLock.isHeld()) {
            flashWakeLock.release();
        }

        // Handle flashlight service
        stopFlashlightService();

        // Cancel auto shutdown and remind vibration
        if(autoOffExecutor != null){
            // Because of the shutdown policy set when the tasks were scheduled, shutdown drops the
            // pending auto-off and reminder tasks.
            autoOffExecutor.shutdown();
        }

        if(reminderExecutor != null){
            reminderExecutor.shutdown();
        }

        flashTurningOff = false;
        // Update flash OFF
        flashOn = false;
    }

    /**
     * Start flashlight notification service
     */
    private void startFlashlightService() {
        // The from_service extra marks starts made by this service; whether that service runs is
        // what isServiceRunning checks to see if the flash is on.
        Intent intent = new Intent();
        intent.setClassName(context, PowerButtonFlashlightService.class.getName());

        intent.putExtra("from_service",true); // Mark start from background service
        startService(intent);
    }

    /**
     * Stop flashlight notification service
     */
    private void stopFlashlightService() {
        Intent intent = new Intent();
        intent.setClassName(context, PowerButtonFlashlightService.class.getName());
        stopService(intent);
    }

    /**
     * Resets the stillness counters and sets the 0,0,0 baseline marker before polling begins.
     */
    private void startPolling() {
        stableCount = 0;
        unstableCount = 0;
        lastAngleX = 0;
        lastAngleY = 0;
        lastAngleZ = 0;

        final Runnable exeStillnessPoll = new Runnable() {
            @Override
            public void run() {

                unregisterAccelerometer();
                registerAccelerometer();
            }

        };

        // Start executor
        pollExecutor = new ScheduledThreadPoolExecutor(1);
        pollExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The first poll runs 60 s after the screen goes off and later polls every 5 s; each poll
        // unregisters before registering, so the listener is never registered twice.
        pollExecutor.scheduleAtFixedRate(exeStillnessPoll, 60 * 1000, 5 * 1000, TimeUnit.MILLISECONDS);

    }

    /** Shutdown accelerometer polling
     */
    private void stopPolling() {
        // shutdownNow cancels the repeating poll, and the accelerometer is removed as well so that
        // its wake lock is released.
        if (pollExecutor != null) {
            pollExecutor.shutdownNow();
        }
        unregisterAccelerometer();
    }

    /**
     * Check that flash exists on device in needed mode
     * @return - True is exist, Otherwise false
     */
    private boolean checkFlashSupport(){
        // Called from onStartCommand when the package manager reports no flash. In marshmallow
        // mode it asks CameraManager; otherwise it needs a legacy camera that is already open,
        // returns false without one, and applies the same usable-mode rule as turnOnFlash.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && marshmallowMode )
        {
            return hasTorch();
        } else {
            if (camera == null) {
                return false;
            }

            // Get params
            cameraParams = camera.getParameters();
            if (cameraParams == null || cameraParams.getFlashMode() == null) {
                return false;
            }

            // Check if camera flash exists
            final List<String> supportedFlashModes = cameraParams.getSupportedFlashModes();
            return supportedFlashModes != null && !supportedFlashModes.isEmpty()
                    && (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));

        }
    }

    /**
     * Only started, never bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up everything that does not need preferences; the preference fields stay null until
     * onStartCommand, which the system calls after onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        settingsStore = new SettingsDatabase(context);

        // Start the second background service
        Intent serviceIntent = new Intent();
        // Starts the companion service MainBackgroundService2 alongside this one.
        serviceIntent.setClassName(context, MainBackgroundService2.class.getName());
        context.startService(serviceIntent);

        // Retrieve volume action name
        volumeChangedAction = volumeChangedAction.replace(AppUtils.ringerModeExtra, AppUtils.volumeExtra) + "_ACTION";

        // Retrieve a vibrator manager
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Initialize previewTexture
        previewTexture = null;

        powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        // Two partial wake locks: the first is held while the flash is on, the second while the
        // stillness listener is registered.
        flashWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeFlash-0012453");

        sensorWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeAccelero-0077564");

        // Every run of onCreate assigns a new Timer to the static field.
        timer = new Timer();

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Camera manager
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }

        // The availability callback is registered by turnOnTorch and removed by turnOffTorch and
        // onDestroy; a camera becoming available while flashOn is set turns the torch on again.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            torchCallback = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String cameraId) {
                    super.onCameraAvailable(cameraId);
                    if( flashOn )
                        turnOnTorch();
                }

                @Override
                public void onCameraUnavailable(String cameraId) {
                    super.onCameraUnavailable(cameraId);
                }
            };
        }

        audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);

        // Focus for the alarm and ring streams is requested only when no music plays, with one
        // listener for both requests.
        if ( !audioManager.isMusicActive() ) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
        }

        // Current music volume as a fraction of its maximum, for example 5 of 15 gives about 0.33;
        // it is computed once, here.
        volumeRatio = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Retrieve a sensor manager from system service
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null) {

            // Retrieve a shake detector
            shakeDetector = new ShakeDetector();

            // Registry shake listener
            shakeDetector.setListener(new ShakeDetector.ShakeListener() {
                // A running notification service stands for the flash being on, so a shake then
                // turns it off only when both appSafelyClosed and shakeStop are set. Otherwise a
                // shake turns the flash on if shakeStart is set.
                @Override
                public void onShake() {
                    if ( isServiceRunning(PowerButtonFlashlightService.class.getName()) ) {
                        if( ( appSafelyClosed ) && ( shakeStop ) ) {
                            turnOffFlash();
                        }
                    }
                    else {
                        if( shakeStart ) {
                            turnOnFlash();
                        }
                    }
                }

            }, context);

            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // Significant motion exists from API 18, and the listener is created only when the
            // sensor is present, so without it significantMotionListener stays null and every use
            // checks for that.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

                if( significantMotionSensor != null ) {
                    significantMotionListener = new TriggerEventListener() {
                        @Override public void onTrigger(TriggerEvent event) {
                            // A pickup registers the proximity sensor again, restarting the cover
                            // detection that the stillness check released.
                            registerProximitySensor();
                        }
                    };
                }
            }

        }

        registerSettingsReceiver();

        // Set sound alert resource
        loadBeepSound(false);

        // Screen on, screen off and unlock broadcasts drive handleScreenChange and screenState; on
        // API 23+, idle-mode changes arrive on the same receiver.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }

        screenReceiver = new ScreenReceiver(this);
        registerReceiver(screenReceiver, filter);

        // Check if have flash
        hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Show foreground notification
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // turnOffFlash runs while the camera, wake lock and executors still exist; the releases
        // after it cover whatever the service still holds.
        super.onDestroy();

        unregisterVolumeReceiver();

        if ( flashOn ) {
            turnOffFlash();
        }

        // Release camera
        releaseCamera();

        // Release screen receiver
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }

        // Release timer service
        if (timer != null) {
            // Cancelling the static Timer discards any pending focus and screen-window reset
            // tasks.
            timer.cancel();
        }

        // Release sensor listeners
        stopShakeDetection();
        unregisterAccelerometer();
        unregisterProximitySensor();

        // Release auto shutdown and remind vibration
        if(autoOffExecutor != null){
            autoOffExecutor.shutdown();
        }

        if(reminderExecutor != null){
            reminderExecutor.shutdown();
        }

        if (beepTimer != null) {
            beepTimer.cancel();
            beepTimer = null;
        }

        releaseSoundPool();

        if(pollExecutor != null){
            pollExecutor.shutdown();
        }

        unregisterTorchCallback();

        // Release audio focus
        if(audioManager != null){
            audioManager.abandonAudioFocus(focusListener);
        }

        // Release flash wake lock
        if (flashWakeLock != null && flashWakeLock.isHeld()) {
            flashWakeLock.release();
        }

        unregisterSettingsReceiver();

        // Release sensor wake lock
        if (sensorWakeLock != null && sensorWakeLock.isHeld()) {
            sensorWakeLock.release();
        }
    }

    /**
     * Each setting is read from AppPrefs only while its field is still null or 0, so later values
     * come from SettingsReceiver, and an int preference stored as 0 is read again on every start.
     * Then the intent picks an action: start_flashlight turns the flash on, stop_flashlight or an
     * action containing AppUtils.stopAction turns it off, a volume type of D or U goes to
     * handleVolumeType, and anything else may start shake detection. START_STICKY asks the system
     * to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Load settings not yet known, also on a sticky restart, whose intent is null
        if (appSafelyClosed == null) {
            appSafelyClosed = AppPrefs.loadAppSafelyClosed(context, settingsStore) || AppPrefs.checkAppSafelyClosed(context);
        }
        if (marshmallowMode == null) {
            marshmallowMode = AppPrefs.isMarshmallowFlashlightMode(context);
        }
        if (vibrateOnStart == null) {
            vibrateOnStart = AppPrefs.isVibrateOnFlashStart(context);
        }
        if (illuminateScreen == null) {
            illuminateScreen = AppPrefs.isIlluminateScreen(context);
        }
        if (remindMinutes == null) {
            remindMinutes = AppPrefs.getRemindVibrationAfterMinutes(context);
        }
        if (autoShutdownMinutes == null) {
            autoShutdownMinutes = AppPrefs.getAutoShutdownAfterMinutes(context);
        }
        if (shakeStart == null) {
            shakeStart = AppPrefs.isShakeStart(context);
        }
        if (shakeStop == null) {
            shakeStop = AppPrefs.isShakeStop(context);
        }
        if (switchOnInterval == null) {
            switchOnInterval = AppPrefs.getSwitchOnInterval(context);
        }
        if (minSwitchOnInterval == null) {
            minSwitchOnInterval = AppPrefs.getMinimumSwitchOnInterval(context);
        }
        if (only3xScreenOff == null) {
            only3xScreenOff = AppPrefs.is3xOnlyOnScreenOff(context);
        }
        if (disablePowerButton == null) {
            disablePowerButton = AppPrefs.isPowerButtonFunctionDisabled(context);
        }
        if (volumeKeySequence == null) {
            volumeKeySequence = AppPrefs.loadVolumeKeySequence(context, settingsStore);
        }
        if (volumeSequenceLength == 0) {
            volumeSequenceLength = AppPrefs.loadVolumeKeySequenceLength(context, settingsStore);
        }
        if (maxClickGap == 0) {
            maxClickGap = AppPrefs.loadVolumeButtonMaxDuration(context, settingsStore);
        }
        if (minClickGap == 0) {
            minClickGap = AppPrefs.loadVolumeButtonMinDuration(context, settingsStore);
        }
        if (screenOffListenTimeout == 0) {
            screenOffListenTimeout = AppPrefs.loadVolumeButtonScreenOffListenTimeout(context, settingsStore);
        }
        if (disableVolumeButtons == null) {
            disableVolumeButtons = AppPrefs.loadDisableVolumeButtons(context, settingsStore);
        }
        if (listenScreenOff == null) {
            listenScreenOff = AppPrefs.loadVolumeButtonListenScreenOff(context, settingsStore);
        }
        if (listenScreenLocked == null) {
            listenScreenLocked = AppPrefs.loadVolumeButtonListenScreenLocked(context, settingsStore);
        }
        if (listenScreenOn == null) {
            listenScreenOn = AppPrefs.loadVolumeButtonListenScreenOn(context, settingsStore);
        }
        // When the package manager reports no flash, checkFlashSupport gets a second chance, which
        // in marshmallow mode queries CameraManager.
        if (!hasFlash) {
            hasFlash = checkFlashSupport();
        }

        if (intent != null) {
            boolean startFlashlight = intent.getBooleanExtra("start_flashlight", false);
            boolean stopFlashlight = intent.getBooleanExtra("stop_flashlight", false);
            String action = intent.getAction();
            if (startFlashlight) {
                turnOnFlash();
                // A flash started by this intent is saved as not coming from the power button.
                AppPrefs.saveStartPowerButton(context, settingsStore, false);
            } else if (!stopFlashlight
                    && (action == null || !action.contains(AppUtils.stopAction))) {
                if (intent.hasExtra("com.drarotor.nevermindservice.extra.volume.type")) {
                    String volumeType = intent.getStringExtra("com.drarotor.nevermindservice.extra.volume.type");
                    if (volumeType.equals("D") || volumeType.equals("U")) {
                        handleVolumeType(volumeType);
                    }
                } else {
                    boolean userPresent = intent.getBooleanExtra("user_present", false);
                    // Without first_start or user_present, shake detection starts only when
                    // is_register_shake is set; with either of them it starts regardless, still
                    // subject to the option checks in startShakeDetection.
                    if (!intent.getBooleanExtra("first_start", false) && !userPresent) {
                        if (intent.getBooleanExtra("is_register_shake", false)) {
                            startShakeDetection();
                        }
                    } else {
                        startShakeDetection();
                    }
                }
            } else {
                turnOffFlash();
            }
        }
        return START_STICKY;
    }

    /**
     * Volume receiver to handle volume change event
     */
    private class VolumeReceiver extends BroadcastReceiver{
        final MainBackgroundService service;

        public VolumeReceiver(MainBackgroundService service){
            this.service = service;
        }

        /**
         * Turns a volume change broadcast into a U or D click. Up means the level rose or sits at
         * the music maximum, and down means it fell or stayed at a low level. Example with a
         * maximum of 15: 7 to 8 is U, 15 to 15 is U, 1 to 1 is D, and 7 to 7 is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check if is volume change then handle it
            String action = intent.getAction();
            // The expected action name and the extra keys come from string resources; a missing
            // level extra reads as -1.
            String volumeChanged = getText(R.string.volume_changed).toString();

            if( action.equals(volumeChanged) ){
                if( audioManager == null ) {
                    audioManager = (AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                }

                int volume = intent.getIntExtra(getText(R.string.volume_level).toString(), -1);
                int previousVolume = intent.getIntExtra(getText(R.string.prev_volume_level).toString(), -1);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // Phone on call do not proceed
                if ( AudioManager.MODE_IN_CALL == audioManager.getMode() ) {
                    return;
                }
                // Steps larger than one level are not counted as a key click, for example 3 to 6.
                if( Math.abs(volume - previousVolume) > 1 ) {
                    return;
                }

                String volumeSequenceValue;

                if( volume > previousVolume || volume == maxVolume ) {
                    volumeSequenceValue = "U";
                }
                else if( volume < previousVolume || ( volume == previousVolume && (volume == 0 || volume == 1) ) ) {
                    // an unchanged volume of 0 or 1 also counts as a volume down press
                    volumeSequenceValue = "D";
                }
                else {
                    return;
                }

                // Each accepted click gives a running tone a 30 s stop deadline, replacing any
                // longer one.
                startBeepTimer(30 * 1000);

                // previousVolume becomes the level to restore if this click starts a sequence, and
                // false marks this as the unmuted path.
                recordVolumeClick(volumeSequenceValue, previousVolume, false);
            }
        }

    }

    /**
     * Builds the click sequence as U and D joined by colons and acts when it equals
     * volumeKeySequence. Every call stores its time before the checks: a gap over maxClickGap
     * starts a new sequence, and a gap under minClickGap drops the click. Example with U:U:U and
     * gaps of 1000 and 100 ms: U at 0, U at 400 and U at 800 match and toggle the flash, and a U
     * 1200 ms later starts over.
     */
    public void recordVolumeClick(String volumeSequenceValue, int rawVolumeLevel, boolean volumeMutedInThisMethod) {

        final long eventTime = System.currentTimeMillis();

        final long timeElapsedBetweenVolumePresses = eventTime - this.lastVolumeClickTime;
        this.lastVolumeClickTime = eventTime;

        if( timeElapsedBetweenVolumePresses > maxClickGap ) { // clicks too far apart - disregard
            this.volumeSequence = "";
            volumeClickCount = 0;
        }
        if( timeElapsedBetweenVolumePresses < minClickGap ) { // debounce to avoid treating a duplicate key event like a repeat sequence
            return;
        }

        // The length check runs before the append, so a sequence can grow to volumeSequenceLength
        // + 1 clicks; the click after that clears it and is itself dropped. With length 3, the
        // fourth click is appended and the fifth clears the sequence.
        if( volumeClickCount > volumeSequenceLength ) {
            // pressed too many times in a row
            this.volumeSequence = "";
            volumeClickCount = 0;
            return;
        }

        if( volumeClickCount == 0 ) {
            // remember the volume from before the sequence started
            setSavedVolume(rawVolumeLevel);
            this.volumeSequence = volumeSequenceValue;
            volumeClickCount = 1;
        }
        else {
            this.volumeSequence += ":" + volumeSequenceValue;
            volumeClickCount++;
        }

        // On a match, the sequence is cleared, the volume from before the sequence is restored and
        // the flash toggles based on flashOn. Turning on saves a power-button start and, on the
        // unmuted path, starts a tone with a 10 minute stop deadline. Turning off needs
        // appSafelyClosed, and on the unmuted path it forces a 30 s tone.
        if( this.volumeSequence.equals(volumeKeySequence) ) {
            this.volumeSequence = "";
            volumeClickCount = 0;

            restoreVolume(volumeMutedInThisMethod, volumeSequenceValue);

            if ( !flashOn ) {
                turnOnFlash();
                if( !volumeMutedInThisMethod ) {
                    playBeep(10 * 60 * 1000, false);
                }
                AppPrefs.saveStartPowerButton(context, settingsStore, true);
            }
            else { // Turn OFF flash
                if ( appSafelyClosed ) {
                    turnOffFlash();
                    // Show a rate notification one time
                    if( !AppPrefs.loadRateUsNotification(context,settingsStore)
                            && AppPrefs.loadPowerButtonSwitchOffEnabled(context,settingsStore) ) {

                        // Starting from 0, each qualifying switch-off raises the count until it
                        // reaches 5, so the sixth such switch-off shows the rate notification.
                        int volumeButtonUsedCount = AppPrefs.loadVolumeButtonUsedCount(context,settingsStore);
                        if( volumeButtonUsedCount >= 5 ) {
                            showRateNotification();
                        } else {
                            volumeButtonUsedCount++;
                            AppPrefs.saveVolumeButtonUsedCount(context,settingsStore,volumeButtonUsedCount);
                        }
                    }
                }
                if( !volumeMutedInThisMethod ) {
                    playBeep(30 * 1000, true);
                }
            }
        }
    }



    /**
     * Entry point for volume clicks delivered through onStartCommand. It returns when volume
     * buttons are disabled or the option for the current screenState is FALSE, and null options do
     * not block. The level of the music stream while music plays, or else of the ring stream, is
     * raised by one unless it is at that stream's maximum, and becomes the level to restore; ring
     * at 5 of 7 records 6. The click goes in muted, so restoreVolume does not register the
     * receiver again and no tone plays.
     */
    protected void handleVolumeType(String volumeType) {
        if ( Boolean.TRUE.equals(disableVolumeButtons)
                || ( Boolean.FALSE.equals(listenScreenOn) && ( MainBackgroundService.this.screenState == AppUtils.ScreenState.SCREEN_UNLOCK ) ) // screen on, but option turned off
                || ( Boolean.FALSE.equals(listenScreenLocked) && ( MainBackgroundService.this.screenState == AppUtils.ScreenState.SCREEN_LOCK ) ) ) {
            return;
        }

        int volume;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        if( audioManager.isMusicActive() ){
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        else {
            // ringing stream is used
            volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }

        if( volume != maxVolume ) {
            volume += 1;
        }

        recordVolumeClick(volumeType, volume, true);
    }

    /**
     * Screen receiver to handle screen ON,OFF,Lock, and unlock event
     */
    private class ScreenReceiver extends BroadcastReceiver{
        final MainBackgroundService service;

        public ScreenReceiver(MainBackgroundService service){
            this.service = service;
        }

        /**
         * The screen counts as locked after screen-on until ACTION_USER_PRESENT reports the
         * unlock, and handleScreenChange runs before screenState is updated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                service.handleScreenChange(false);
                MainBackgroundService.this.screenState = AppUtils.ScreenState.SCREEN_OFF;

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                service.handleScreenChange(true);
                MainBackgroundService.this.screenState = AppUtils.ScreenState.SCREEN_LOCK;

            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                MainBackgroundService.this.screenState = AppUtils.ScreenState.SCREEN_UNLOCK;

            } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) ) {

                // Entering idle mode drops proximity listening and starts the 10 minute idle
                // timer. Leaving it registers proximity again unless listenScreenOff is FALSE or
                // disableVolumeButtons is TRUE, so here null settings count as enabled, unlike in
                // handleScreenChange. If the idle lasted 10 minutes and the phone had been covered
                // for 10 s, a forced tone plays first.
                if( powerManager.isDeviceIdleMode() ) {
                    unregisterProximitySensor();
                    cancelIdleTimer();
                    idleTimer = new IdleTimer(600000, 10000);
                    idleTimer.start();
                }
                else if( !Boolean.FALSE.equals(listenScreenOff) && !Boolean.TRUE.equals(disableVolumeButtons) ) {
                    // don't reenable registerProximitySensor if the option is disabled
                    if( MainBackgroundService.this.idleTimeoutPassed && MainBackgroundService.this.coveredLongEnough ) {
                        int beepTimeout = screenOffListenTimeout * 1000;
                        playBeep(beepTimeout, true);
                    }
                    MainBackgroundService.this.registerProximitySensor();
                }
            }

        }

    }

    private class SettingsReceiver extends BroadcastReceiver{
        final MainBackgroundService service;

        public SettingsReceiver(MainBackgroundService service){
            this.service = service;
        }

        /**
         * Applies only the settings present as extras, each one overwriting its field. Because
         * hasExtra is checked first, the literal defaults apply only when an extra holds a value
         * of another type. The receiver only assigns fields, so listeners, timers and executors
         * already set up keep running with their earlier values.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getExtras() != null){

                // Preference data changed
                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_is_app_safely_closed))){
                    appSafelyClosed  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_is_app_safely_closed), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_is_marshmallow_flashlight_mode))){
                    marshmallowMode  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_is_marshmallow_flashlight_mode), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_vibrate_on_flash_start_flashlight))){
                    vibrateOnStart  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_vibrate_on_flash_start_flashlight),true);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_is_illuminate_screen_flashlight))){
                    illuminateScreen  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_is_illuminate_screen_flashlight),false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_remind_vibration_after_minutes_flashlight))){
                    remindMinutes  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_remind_vibration_after_minutes_flashlight),5);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_auto_shutdown_after_minutes_flashlight))){
                    autoShutdownMinutes  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_auto_shutdown_after_minutes_flashlight),10);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_shake_start_flashlight))){
                    shakeStart   =   intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_shake_start_flashlight), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_shake_stop_flashlight))){
                    shakeStop  =   intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_shake_stop_flashlight), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_switch_on_interval_flashlight))){
                    switchOnInterval  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_switch_on_interval_flashlight),3000);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_minimum_switch_on_interval_flashlight))){
                    minSwitchOnInterval  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_minimum_switch_on_interval_flashlight),500);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_is_3x_only_on_screen_off_flashlight))){
                    only3xScreenOff  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_is_3x_only_on_screen_off_flashlight), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_disable_power_button_function_flashlight))){
                    disablePowerButton  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_disable_power_button_function_flashlight),false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_key_sequence_flashlight))){
                    volumeKeySequence  = intent.getStringExtra(MainBackgroundService.this.getString(R.string.key_volume_key_sequence_flashlight));
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_key_sequence_length_flashlight))){
                    volumeSequenceLength  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_volume_key_sequence_length_flashlight), 3);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_button_max_duration_between_clicks))){
                    maxClickGap  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_volume_button_max_duration_between_clicks), 1000);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_button_min_duration_between_clicks))){
                    minClickGap  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_volume_button_min_duration_between_clicks), 100);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_button_screen_off_listen_timeout_interval))){
                    screenOffListenTimeout  = intent.getIntExtra(MainBackgroundService.this.getString(R.string.key_volume_button_screen_off_listen_timeout_interval), 5);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_disable_volume_buttons_function_flashlight))){
                    disableVolumeButtons  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_disable_volume_buttons_function_flashlight), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_button_listen_screen_off))){
                    listenScreenOff  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_volume_button_listen_screen_off), false);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_button_listen_screen_locked))){
                    listenScreenLocked  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_volume_button_listen_screen_locked), true);
                }

                if(intent.hasExtra(MainBackgroundService.this.getString(R.string.key_volume_button_listen_screen_on))){
                    listenScreenOn  = intent.getBooleanExtra(MainBackgroundService.this.getString(R.string.key_volume_button_listen_screen_on), true);
                }
            }
        }

    }

    /**
     * Moves the service to the foreground with a minimum-priority notification that opens
     * MainOnOffActivity; FLAG_ACTIVITY_SINGLE_TOP reuses that activity when it is already on top.
     */
    private void showForegroundNotification() {
        // Set the intent when notification is clicked
        Intent launchIntent = new Intent();
        launchIntent.setClassName(this, MainOnOffActivity.class.getName());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.setData(Uri.parse("url://OPEN_UI_FROM_MAIN_SERVICE"));
        // With flags 0, a matching PendingIntent that already exists is returned as it is.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, launchIntent, 0);

        CharSequence tickerText = getText(R.string.app_name);

        CharSequence contentText = this.getText(R.string.remove_service_notification_summary);

        CharSequence contentTitle = this.getText(R.string.remove_service_notification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setTicker(tickerText)
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.icon_small)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pintent);

        Bitmap iconLarge = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        builder.setLargeIcon(iconLarge);
        final Notification notification = builder.build();
        startForeground(990923, notification);
    }

    private void startShakeDetection() {
        // Registers the shake detector on the accelerometer at UI rate only when a shake option is
        // on. It is called on screen-on and from start intents and undone on screen-off, and it
        // needs shakeStart and shakeStop loaded, because they are unboxed here.
        if( ( shakeStart || shakeStop ) && sensorManager != null ) {
            sensorManager.registerListener(shakeDetector,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void stopShakeDetection() {
        if(sensorManager != null ) {
            sensorManager.unregisterListener(shakeDetector);
        }
    }

    /**
     * Called on screen-off listening setup, after significant motion and when idle mode ends;
     * unregisterProximitySensor removes the listener from every sensor it was registered with.
     */
    private void registerProximitySensor() {
        if (sensorManager != null) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterProximitySensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }
    }

    /** Register accelerometer listener; hold a wake lock unless the sensor wakes the device itself
     */
    @SuppressLint("NewApi")
    private void registerAccelerometer() {
        if(sensorManager != null ) {
            // On API 21+ a wake-up accelerometer delivers its events without help, so the sensor
            // wake lock is taken only for a non-wake-up sensor or an older release; the version
            // check guards isWakeUpSensor, which is what the SuppressLint covers.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !accelerometer.isWakeUpSensor() ) {
                if( sensorWakeLock != null && !sensorWakeLock.isHeld() ) {
                    sensorWakeLock.acquire();
                }
            }
            sensorManager.registerListener(stillnessListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Unregister accelerometer listener
     */
    private void unregisterAccelerometer() {
        // Releases the sensor wake lock together with the listener, so the lock is held only from
        // a poll's registration until its reading.
        if(sensorManager != null && stillnessListener != null ) {
            sensorManager.unregisterListener(stillnessListener);
            if( sensorWakeLock != null && sensorWakeLock.isHeld() ) {
                sensorWakeLock.release();
            }
        }
    }

    /**
     * Clears soundLoaded first, so that a later loadBeepSound builds the pool again and reloads
     * the sample.
     */
    private void releaseSoundPool() {
        soundLoaded = false;
        if ( soundPool != null ) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Stays null below API 18 or without a significant-motion sensor, and every caller checks it
     * before requesting or cancelling the trigger.
     */
    private TriggerEventListener significantMotionListener;
}
