package in.lanbemex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import in.lanbemex.android.rest.server.LanbeMexServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the program (README: "Starting the program"): Robolectric creates
 * LanbeMexApplication from the manifest; this starts the stand-in server on loopback, points the
 * app's server setting at it, launches SplashActivity (or -Dactivity=Name with -Dextras=k=v,...),
 * and follows each activity the app starts, printing its class and visible text and saving a PNG
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProgramLauncher {

    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block, so it is released even when an activity
        // fails to build.
        LanbeMexServerStandIn server = LanbeMexServerStandIn.startFromSetting();
        try {
            String name = System.getProperty("activity", "SplashActivity");
            // A name with a dot is taken as a full class name; otherwise the package is prefixed,
            // so "SplashActivity" becomes in.lanbemex.android.SplashActivity.
            Class<?> first = Class.forName(name.contains(".") ? name : "in.lanbemex.android." + name);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), first);
            String extras = System.getProperty("extras", "");
            // With limit 2 only the first '=' splits, so "a=1,b=x=y" gives a="1" and b="x=y";
            // pieces without '=' are skipped, including the empty default. Every value goes in as
            // a String extra.
            for (String pair : extras.split(",")) {
                if (pair.contains("=")) {
                    String[] kv = pair.split("=", 2);
                    intent.putExtra(kv[0], kv[1]);
                }
            }
            // Defaults to 8, which bounds the loop even when activities keep starting one another.
            int screens = Integer.getInteger("screens", 8);
            for (int i = 0; i < screens && intent != null; i++) {
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
                // In paused looper mode nothing posted runs until idled; this advances the clock 2
                // seconds so delayed work, such as a timed move to the next screen, can run before
                // the screen is read.
                ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
                show(activity, i);
                // Each call removes the intent it returns. Starts recorded on the application are
                // checked first, then those recorded on the activity itself.
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent == null) intent = shadowOf(activity).getNextStartedActivity();
                // The next pass loads the class named by the component, so an intent without one
                // (an implicit intent) cannot be followed and ends the loop.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("-> leaves the app: " + intent);
                    intent = null;
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Text is collected from the view tree first. The decor view is then laid out, which is needed
     * because createBitmap takes its size from getWidth() and getHeight(), and those stay 0 until
     * layout; a zero size makes createBitmap throw.
     */
    private static void show(Activity activity, int index) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        System.out.println("== screen " + index + ": " + activity.getClass().getName());
        System.out.println(text.toString().trim());
        layOutOnPhone(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; screen 0 of SplashActivity becomes
        // target/screens/0-SplashActivity.png. mkdirs creates the folder on the first save.
        File out = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("(saved " + out + ")");
    }

    /** Measures and lays the view out on a phone's 1080x1920 screen. */
    public static void layOutOnPhone(View view) {
        // EXACTLY fixes the root at 1080x1920 pixels whatever its content asks for, the way a
        // phone's window does.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Lays the screen out on the phone and counts the list's rows shown whole on it, buttons and all. */
    public static int rowsOnScreen(View screen, androidx.recyclerview.widget.RecyclerView list) {
        // Laying out the whole screen gives the list its real height and its children real
        // positions before rows are counted; if the list is not shown the count stays 0.
        layOutOnPhone(screen);
        int rows = 0;
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts only when it has height, lies wholly inside the list, and passes
            // onScreen. A row with top 1700 and bottom 1950 in a list 1900 tall is therefore not
            // counted.
            if (row.getHeight() > 0 && row.getTop() >= 0 && row.getBottom() <= list.getHeight() && onScreen(row)) rows++;
        }
        return rows;
    }

    /** Whether the view, if shown, and everything shown in it lie on the 1080x1920 screen, each button with a size. */
    private static boolean onScreen(View view) {
        // Hidden views, whether INVISIBLE or GONE, pass, so a hidden child never fails its row.
        if (view.getVisibility() != View.VISIBLE) return true;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates are used, so a view at y=1800 that is 200 tall ends at 2000 and
        // fails.
        if (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > 1080 || at[1] + view.getHeight() > 1920) return false;
        // A button or image button laid out with zero width or height fails, even when it lies
        // inside the screen.
        if ((view instanceof android.widget.Button || view instanceof android.widget.ImageButton)
                && (view.getWidth() == 0 || view.getHeight() == 0)) return false;
        // Visits children depth first; the first failing descendant fails the whole view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (!onScreen(((ViewGroup) view).getChildAt(i))) return false;
        }
        return true;
    }

    private static void collectText(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text is preferred; an empty field falls back to its hint in brackets, so an empty
            // field hinted "Name" prints "[Name]".
            if (t != null && t.length() > 0) out.append(t).append('\n');
            else if (hint != null && hint.length() > 0) out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
