/*
 * Tests the main screen on its own: what a fresh install shows, and how the title data response is
 * handled. The class renders with native graphics, so the screen can be drawn into a real bitmap
 * and saved.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import note.colornote.AppTestBase;
import note.colornote.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestBase {

    /**
     * A fresh install shows the five seed notes in colour order, with its bars, banner and
     * reminder channel; the picture of the screen goes to target/main-screen.png.
     */
    @Test
    public void startShowsSeedNotes() throws Exception {
        MainActivity main = startMain();
        assertEquals(Arrays.asList("First Note", "Notes with colors", "Set Reminders", "Create checklist", "Cloud backup"),
                gridTitles(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.primary_bar).getVisibility());
        // Children in the ad holder show that a banner was added.
        assertTrue(((ViewGroup) main.findViewById(R.id.ad_holder)).getChildCount() > 0);
        // The reminder notification channel exists once the main screen has started.
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("reminder"));
        // The side bar button toggles: the first click shows the bar, and the second hides it
        // again so the picture shows the plain screen.
        main.findViewById(R.id.action_side_bar).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.side_bar).getVisibility());
        main.findViewById(R.id.action_side_bar).performClick();

        View root = main.getWindow().getDecorView();
        // Nothing has sized the decor view, so it is measured and laid out at exactly 1080 by 1920
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if target/ does not exist, since the file is written there
        // directly.
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The title data's cross-promotion is saved, and a suspended config shows the redirect prompt.
     */
    @Test
    public void titleDataIsSavedAndSuspensionRedirects() {
        MainActivity main = startMain();
        // The response nests two JSON documents as escaped strings inside Data: the
        // cross-promotion values, and the redirect config with suspended set to true.
        main.parsePlayFabResponse("{\"code\":200,\"data\":{\"Data\":{"
                + "\"crosspromotiondata\":\"{\\\"showad\\\":true,\\\"showcrosspromo\\\":true,\\\"frequency\\\":3,"
                + "\\\"picurl\\\":\\\"p\\\",\\\"title\\\":\\\"Money\\\",\\\"androidappurl\\\":\\\"u\\\"}\","
                + "\"gameredirectconfig\":\"{\\\"targetapp\\\":\\\"market://x\\\",\\\"suspended\\\":true,\\\"forceupdate\\\":false}\"}}}");
        SharedPreferences sp = main.getSharedPreferences("note_prefs", 0);
        // frequency and title from the cross-promotion data end up in note_prefs.
        assertEquals(3, sp.getInt("frequency", 0));
        assertEquals("Money", sp.getString("title", null));
        // Pausing and resuming the screen brings up the prompt, whose message must be the update
        // text.
        mMain.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.update_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
