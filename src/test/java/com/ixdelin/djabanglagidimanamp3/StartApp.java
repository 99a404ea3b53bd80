package com.ixdelin.djabanglagidimanamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not part of the test run): launches the manifest's launcher activity for the
 * screen named by -Dscreen (Audio599530 or Audio599395) as Android does, does the host's part for
 * its services and media player (Host), serves the stream stations from the stand-in server,
 * prints what the screen shows and writes target/screenshot-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the Audio599530 screen is shown.
        String screen = System.getProperty("screen", "Audio599530");
        StreamServer server = StreamServer.start(StreamServer.DEFAULT_PORT, new File("stubs/streamserver"));
        try {
            Host host = new Host();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            Class<? extends Activity> activityClass = null;
            // Every launcher activity of the package is checked; the class name must end with "."
            // plus the screen name, and setClassName makes the intent explicit.
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                if (info.activityInfo.name.endsWith("." + screen)) {
                    activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                    launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            // An unknown screen name stops the run before any activity is built.
            if (activityClass == null) {
                throw new IllegalArgumentException("no launcher activity " + screen);
            }
            final Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            final RecyclerView list = activity.findViewById(R.id.recycler);
            // The playlist managers load or expand in the background; wait until the list shows.
            Host.waitFor(() -> {
                host.runStartedServices();
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            });
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs fix the window at the bitmap's size, so the drawing below fills the
            // bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);

            System.out.println("Screen: " + activity.getTitle());
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                AudioItem item = ((TrackListAdapter) list.getAdapter()).getItem(i);
                // Rows are numbered from 1, with each item's title, source and description.
                System.out.println("  " + (i + 1) + ". " + item.title + " [" + item.source + "] " + item.description);
            }
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
            System.out.println("Controls: shuffle, prev, " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                    + ", next, repeat; seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));

            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // Native graphics mode lets this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshot-" + screen + ".png");
            // The target directory must already exist, or opening the stream fails.
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
