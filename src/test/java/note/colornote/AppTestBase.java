/*
 * Shared base for the Robolectric tests. Each test starts the main screen for real and uses
 * helpers that move between screens as Android would, plus readers for the grid and the database.
 * startMain must run before open, back or close, since those use mMain, and each open pairs with a
 * back or close that returns the child's result to the main screen. After each test the singletons
 * are dropped, so the next test builds its app data, database and event bus again.
 */
package note.colornote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import note.colornote.activity.MainActivity;
import note.colornote.model.Note;

/**
 * Starts screens as Android does and waits for their background work; each test starts from a
 * fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void forgetProcess() throws Exception {
        // Clearing these static instances makes the next test's getInstance calls create new
        // objects instead of reusing this test's data.
        AppData.mAppData = null;
        DBManager.mDBManager = null;
        // EventBus keeps its default bus in a private static field, so it is reset through
        // reflection; otherwise the next test would get this test's bus object.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, letting AsyncTasks finish in between.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // At most 1000 rounds with a 5 ms sleep each, so about five seconds plus looper time
        // before giving up; the sleep lets background threads make progress between idles.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything posted after the final check, and the condition is tested
        // again, so a success on the last round still counts.
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    protected ActivityController<MainActivity> mMain;
    protected Intent mOpened;

    public MainActivity startMain() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        // The seed notes of a fresh install make the grid non-empty once the notes have loaded, so
        // this wait marks the end of loading.
        idleUntil(() -> grid(main).getAdapter().getItemCount() > 0);
        return main;
    }

    public static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /**
     * Starts the screen that the main screen asked for last, the main screen going to the back.
     */
    public <T extends Activity> ActivityController<T> open(Class<T> type) {
        // The intent is kept in mOpened so that close can match the child's result to this
        // request.
        mOpened = shadowOf(mMain.get()).getNextStartedActivity();
        // Pausing and stopping the main screen mirrors it going behind the new one, which lets
        // close restart it.
        mMain.pause().stop();
        return Robolectric.buildActivity(type, mOpened).setup();
    }

    /**
     * Presses back on a screen opened from the main screen and hands its result back.
     */
    public void back(ActivityController<? extends Activity> child) {
        child.get().onBackPressed();
        // The idle lets work posted by onBackPressed run before close reads the result.
        ShadowLooper.idleMainLooper();
        close(child);
    }

    public void close(ActivityController<? extends Activity> child) {
        child.pause().stop().destroy();
        // Restart, then the result, then resume: the order in which Android hands a result to a
        // screen coming back to the front.
        mMain.restart();
        shadowOf(mMain.get()).receiveResult(mOpened, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        mMain.resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the note with this title in the grid.
     */
    public static void tapNote(Activity activity, String title, boolean longPress) {
        // The grid's child order is the order gridTitles reads, so the same index picks the view;
        // a title that is not shown fails the test.
        int index = gridTitles(activity).indexOf(title);
        if (index < 0) {
            throw new AssertionError(title + " is not in the grid");
        }
        View item = grid(activity).getChildAt(index);
        if (longPress) item.performLongClick();
        else item.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static ArrayList<String> gridTitles(Activity activity) {
        RecyclerView grid = grid(activity);
        // Measuring and laying the grid out in a tall 1080 by 4000 area makes the RecyclerView
        // bind rows, so its children can be read.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((MainActivity.ItemHolder) grid.getChildViewHolder(grid.getChildAt(i))).mTitle.getText().toString());
        }
        return titles;
    }

    public static Note stored(Activity activity, String title) {
        // Reads the database rather than the screen, and returns the first note with exactly this
        // title, or null.
        for (Note note : DBManager.getInstance(activity).loadNotes(null)) {
            if (title.equals(note.mTitle)) {
                return note;
            }
        }
        return null;
    }
}
