package note.colornote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        AppData.mAppData = null;
        DBManager.mDBManager = null;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, letting AsyncTasks finish in between.
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> grid(main).getAdapter().getItemCount() > 0);
        return main;
    }

    public static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /**
     * Starts the activity that the given one started last, with that intent, and resumes it.
     */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Finishes a started screen and hands its result back to the one that started it.
     */
    public static void finishInto(Activity child, Activity parent, int requestCode) {
        shadowOf(parent).receiveResult(shadowOf(parent).peekNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ArrayList<String> gridTitles(Activity activity) {
        RecyclerView grid = grid(activity);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((MainActivity.ItemHolder) grid.getChildViewHolder(grid.getChildAt(i))).mTitle.getText().toString());
        }
        return titles;
    }

    public static Note stored(Activity activity, String title) {
        for (Note note : DBManager.getInstance(activity).loadNotes(null)) {
            if (title.equals(note.mTitle)) {
                return note;
            }
        }
        return null;
    }
}
