/*
 * Starts the app's launcher activity under Robolectric and reports what it shows. It resolves the
 * manifest's launch Intent, builds that activity class from it, and runs the main looper for a
 * configurable number of simulated seconds. It then hands the decor view to dump, which prints the
 * tree, and to screenshot, which writes a PNG. The qualifiers give a 360x640 dp screen at xhdpi,
 * where one dp is two pixels, so 720x1280 pixels.
 */
package it.norrezo.android.ticketappy;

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
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app" under Robolectric: the manifest's launcher activity is created, started and
 * resumed, the (simulated) main looper runs for app.run.seconds, then the view tree is printed
 * and drawn to target/launch/*.png (native graphics). Excluded from a plain `mvn test`; run it with
 *
 *   mvn -q test -Dtest=LaunchApp [-Dapp.run.seconds=5]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ManifestProviders.install();
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the activity that the manifest marks MAIN/LAUNCHER, or returns null when none
        // is declared.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        // Class.forName returns Class<?>, so the cast is unchecked; a name that is not an Activity
        // would fail only when the activity is built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[launch] " + app.getClass().getName() + " -> " + type.getName());

        // The controller is closed when the block ends, whether it ends normally or by an
        // exception.
        try (ActivityController<? extends Activity> controller =
                     Robolectric.buildActivity(type, intent).setup()) {
            // Long.getLong falls back to 1 both when the property is unset and when it is not a
            // number.
            long seconds = Long.getLong("app.run.seconds", 1);
            // Advances the simulated clock by that span and runs every main-looper task that falls
            // due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            dump(root, "");
            File png = screenshot(root, activity.getClass().getSimpleName());
            System.out.println("[launch] screenshot: " + png);

            // Prints null when the launched activity has started nothing else.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("[launch] next started activity: " + next);
        }
    }

    /**
     * Depth-first: each level adds two spaces, so the decor view prints with no indent and its
     * children with two.
     */
    static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids that are not in the app's resources, such as generated ones, make the lookup
                // throw, and the raw id is printed in hex instead.
                id = " @" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + Integer.toHexString(v.getId());
            }
        }
        // Covers every TextView subclass, buttons and edit fields included.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("[launch] " + indent + v.getClass().getName() + id + text
                + " " + v.getWidth() + "x" + v.getHeight()
                + (v.getVisibility() == View.VISIBLE ? "" : " (not visible)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    static File screenshot(View root, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // (0x0) gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default directory is relative to the working directory; mkdirs does nothing when it
        // already exists.
        File dir = new File(System.getProperty("app.launch.dir", "target/launch"));
        dir.mkdirs();
        // Named after the activity's simple class name, so a later run overwrites the earlier
        // image.
        File out = new File(dir, name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out.getAbsoluteFile();
    }
}
