/*
 * Runs the real app on Robolectric as a plain Java program and records every screen it reaches.
 * main hands the class to JUnitCore, and start launches twice in the same application, so the
 * second launch sees the preferences the first one wrote. launch follows the chain of activities,
 * each one started by the one before it. show prints each screen's visible texts and draws the
 * screen to a numbered PNG. The static count keeps the file numbers rising across both launches.
 */
package com.drarotor.powerbuttonflashlight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric the way the launcher does: InitialActivity with MAIN/LAUNCHER,
 * then each activity that it starts. Prints each screen's name and texts and saves a PNG of it
 * under target/screens. Run twice: the first run reaches the intro, and after the intro is
 * finished the next start reaches the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The camera is registered once, before the first launch, so it is in place for both
        // launches.
        registerBackCamera();
        System.out.println("== first start");
        launch();
        System.out.println("== the intro is finished; starting again");
        launch();
    }

    /** The phone's stand-in: one back camera with a flash unit. */
    static void registerBackCamera() {
        // The same back camera with flash is registered through both camera APIs: in camera2's
        // CameraManager under id "0", and in the legacy Camera API as index 0. Code using either
        // API finds it.
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        Shadows.shadowOf(cameraManager).addCamera("0", characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    private void launch() throws Exception {
        // Mirrors a launcher tap: the MAIN action, the LAUNCHER category and an explicit
        // component.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), InitialActivity.class.getName());
        // setup() drives the activity through create, start, resume and visible. InitialActivity
        // itself is never printed or saved; only the activities it starts are.
        Activity activity = Robolectric.buildActivity(InitialActivity.class, intent).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            // The activity class is loaded by name from the started intent's component. asSubclass
            // throws ClassCastException if that name is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            // Idling the main looper runs the work the activity posted, such as fragment
            // transactions, before the screen is captured.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            show(activity);
            // Only the intro is stepped through here. Every other screen is shown once, and the
            // loop moves on to whatever that screen started during setup.
            if (activity instanceof IntroActivity) {
                finishIntro((IntroActivity) activity);
            }
            next = Shadows.shadowOf(activity).getNextStartedActivity();
            // An intent without an explicit component, such as an implicit view intent, names no
            // class to build, so it ends the chain.
            if (next != null && next.getComponent() == null) {
                next = null;
            }
        }
    }

    /** Presses next on each slide until the intro ends, as a user would. */
    private void finishIntro(IntroActivity intro) throws Exception {
        // Presses stop as soon as isFinishing is true, and after at most 10 presses. An intro that
        // never finishes therefore cannot keep the loop running.
        for (int i = 0; i < 10 && !intro.isFinishing(); i++) {
            intro.moveFurther();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The last press finishes the intro, so that screen is not captured. The activity it
            // starts is captured by launch instead.
            if (!intro.isFinishing()) {
                show(intro);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        // Texts and the picture are both taken from the window's decor view, so everything in the
        // window is included, not only the content view.
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen " + activity.getClass().getSimpleName() + ":" + texts);
        // Measuring and laying out with EXACTLY specs at 720x1280 gives every picture the same
        // size and leaves the tree laid out for draw. The class's NATIVE graphics mode makes draw
        // produce real pixels.
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory is relative to the working directory. mkdirs only creates it when it is
        // missing, so the second launch reuses it.
        dir.mkdirs();
        // Pre-increment makes numbering start at 1 and keep rising across both launches, e.g.
        // 1-IntroActivity.png. Later screens therefore never overwrite earlier ones.
        File file = new File(dir, (++count) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    /**
     * Static, so the numbering lives as long as the class, across both launch calls.
     */
    private static int count;

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree. Any TextView subclass with non-empty text, such as a Button, is
     * appended as " [text]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
