/*
 * Boots the app under Robolectric the way a device launch would, draws whatever screen it lands on
 * into a PNG and prints that screen's visible texts. start asks the package manager for the
 * launcher intent and builds that activity. If the activity finished while starting another one,
 * start builds that second activity too. Each build is followed by two seconds of main-looper
 * time, so work posted during setup can run. The decor view is then measured and laid out at
 * 400x760 px, drawn into a bitmap and walked by printTexts.
 */
package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app under Robolectric as Android does (the Application,
 * then the launcher activity from the package manager, and the screen it hands over to), writes a PNG of the screen (-Dscreen, default target/screen.png) and
 * prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        // MainActivity hands over to CitiesActivity when no city is saved: follow it.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only one hand-over is followed, and only when the first activity is finishing and did
        // start another.
        if (activity.isFinishing() && next != null) activity = start(next);
        View root = activity.getWindow().getDecorView();
        // Exact specs of 400x760 px match the configured w400dp-h760dp at mdpi, where one dp is
        // one pixel, so the drawn view fills the bitmap exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 760);
        Bitmap bitmap = Bitmap.createBitmap(400, 760, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path comes from the screen system property; a relative path resolves against the
        // working directory, as the printed absolute path shows.
        File out = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", written to " + out.getAbsolutePath());
        printTexts(root);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is looked up from the intent's component name, so this works both for the
        // launcher intent and for an intent the app itself started.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Twenty idle steps of 100 ms advance the main looper's clock by two seconds in all, so
        // delayed messages posted during setup run before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
