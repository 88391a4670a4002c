/*
 * Runs as a single Robolectric test. The server starts first so the proxy properties are in place
 * for the app's first request. The launcher activity is resolved through the package manager and
 * brought up with setup. listRows waits for list data, then the decor is laid out at a fixed size,
 * collect gathers the visible texts, and the decor is drawn into a PNG.
 */
package com.ralnevio.lucky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): starts the backend stand-in before Robolectric creates Lucky, launches the
 * manifest's launcher activity, waits for its network calls, prints the texts on the screen and writes
 * target/start-screen.png.
 * Not a test: surefire's default includes skip this name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

    @BeforeClass
    public static void server() throws Exception {
        // @BeforeClass runs before Robolectric's test method, so the activity's requests already
        // go to this server.
        Backend.server();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher component comes from the manifest, so no activity class is named here.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
        // setup runs the activity through its lifecycle up to visible.
        final Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        final View decor = activity.getWindow().getDecorView();
        // Done once some shown ListView has rows besides its headers and footers.
        Backend.waitFor(() -> listRows(decor) > 0);
        // Then 1.5 s more of looper and real time, so later responses and posted work land before
        // the capture.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Explicit measure and layout at 480 × 800, which is pixels at mdpi, give the decor real
        // bounds before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("Screen of " + info.name + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels.
        decor.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory.
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static int listRows(View v) {
        if (v instanceof ListView && v.isShown()) {
            ListView list = (ListView) v;
            // Only the caller's rows count; a list's own header and footer views are subtracted.
            return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        }
        // Other views add up their children's rows, so several lists sum.
        int rows = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                rows += listRows(((ViewGroup) v).getChildAt(i));
            }
        }
        return rows;
    }

    private static void collect(View v, StringBuilder texts) {
        // A hidden view and everything under it are skipped.
        if (!v.isShown()) {
            return;
        }
        // Only non-empty texts with some part on screen are printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            texts.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
