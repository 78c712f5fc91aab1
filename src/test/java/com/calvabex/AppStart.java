/*
 * Runs the section front under Robolectric as a manual tool that reports on the screen instead of
 * asserting. It starts the activity, pumps it through Backend.run until both the alert table and
 * the item list have rows, then prints the visible text and writes a screenshot. A "tap" system
 * property picks one follow-up: pressing Close, or clicking an alert row. After a row click it
 * waits, then either builds the activity that the click started or reports the implicit intent and
 * the section front again. Both reports go through show.
 */
package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would (README: the start command), against stubs/backend served
 * on 127.0.0.1:8642. Prints what the screen shows and saves target/start.png; with -Dtap=N it taps
 * alert row N (with -Dtap=close, the table's Close button) and prints and saves where that led.
 * Not a test: mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        ListView alerts = activity.findViewById(R.id.alert_table_list);
        ListView items = activity.findViewById(R.id.sectionItemsList);
        // Waits up to ten seconds of looper time for both lists, because the alerts and the
        // section feed arrive on separate requests.
        Backend.run(10000, () -> alerts.getCount() > 0 && items.getCount() > 0);
        show("Section front", activity, "start");

        String tap = System.getProperty("tap");
        if (tap == null || tap.isEmpty())
            return;
        if (tap.equals("close")) {
            activity.findViewById(R.id.btnCloseAlertTable).performClick();
            show("Section front after Close", activity, "tap");
            return;
        }
        // Anything other than "close" or a number makes parseInt throw a NumberFormatException.
        int row = Integer.parseInt(tap);
        // Asks the adapter for a fresh row view, so the title printed comes from the data for that
        // position.
        System.out.println("Tapping alert row " + row + ": " + alerts.getAdapter().getView(row, null, alerts)
                .<TextView>findViewById(R.id.alertTitle).getText());
        alerts.performItemClick(alerts.getChildAt(row), row, row);
        // The condition never holds, so the full five seconds pass, giving the click's background
        // work time to start an activity or show a toast.
        Backend.run(5000, () -> false);
        // Consumes the first intent the section front started, or gives null if it started none.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // An intent with an explicit component is built into that activity and shown. An intent
        // without one, such as a browser VIEW, can only be printed.
        if (started != null && started.getComponent() != null) {
            Activity next = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            Backend.run(3000, () -> false);
            show("Started " + started.getComponent().getShortClassName(), next, "tap");
        } else {
            System.out.println("Started intent: " + (started == null ? "none" : started + " " + started.getExtras()));
            show("Section front after the tap", activity, "tap");
        }
    }

    /**
     * Walks the window's decor view for its text, then draws it into an ARGB bitmap. Native
     * graphics mode lets the PNG hold real pixels.
     */
    static void show(String title, Activity activity, String png) throws Exception {
        System.out.println("== " + title);
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so "target" must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + png + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + png + ".png");
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, so GONE rows and panels print nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        // For a player view it prints the playback state as Player's integer constant, with the
        // position in milliseconds and the media URI.
        if (view instanceof PlayerView && ((PlayerView) view).getPlayer() != null) {
            Player player = ((PlayerView) view).getPlayer();
            System.out.println(indent + "[player: state " + player.getPlaybackState() + ", playing " + player.isPlaying()
                    + ", at " + player.getCurrentPosition() + " ms of " + player.getCurrentMediaItem().localConfiguration.uri + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof ListView ? "  * " : ""));
        }
    }
}
