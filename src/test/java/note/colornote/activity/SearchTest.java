/*
 * Exercises the search screen launched from the main screen's search action. Typed text is matched
 * against notes, and the titles found are read from the adapter's mNotes. A result opens the
 * editor, and the editor's result is fed back so that the search and then the main grid show the
 * edit. Filter buttons start another search screen limited to one set of notes, and such a limited
 * screen hides the filters and searches only within its set.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import note.colornote.AppTestBase;
import note.colornote.R;

public class SearchTest extends AppTestBase {

    /**
     * Titles of the first getItemCount entries of mNotes, in adapter order.
     */
    static ArrayList<String> results(SearchActivity search) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < search.mNoteAdapter.getItemCount(); i++) {
            titles.add(search.mNoteAdapter.mNotes.get(i).mTitle);
        }
        return titles;
    }

    static void search(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.search_text)).setText(text);
        // Idles so that search work posted from the text change finishes before the results are
        // read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textFindsNotesAndAResultOpensAndFlowsBack() {
        MainActivity main = startMain();
        click(main, R.id.action_search);
        ActivityController<SearchActivity> controller = open(SearchActivity.class);
        SearchActivity search = controller.get();
        search(search, "TASK");
        // The upper-case "TASK" finds two notes, so matching ignores case; results come in this
        // order.
        assertEquals(Arrays.asList("Set Reminders", "Create checklist"), results(search));
        search(search, "nothing like this");
        assertEquals(search.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        // No match shows the no_results toast and leaves the list empty.
        assertEquals(0, results(search).size());

        search(search, "organised");
        RecyclerView grid = search.findViewById(R.id.recyclerview);
        grid.measure(0, 0);
        // Measuring and laying out make the RecyclerView create child views that can be clicked;
        // the size only has to be large enough.
        grid.layout(0, 0, 1080, 2000);
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        ActivityController<NewNoteActivity> editor = Robolectric.buildActivity(NewNoteActivity.class, open).setup();
        ((EditText) editor.get().findViewById(R.id.title_bar)).setText("First Note, organised");
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        // The editor's result code and intent are handed back to the search by hand, as the system
        // would on return.
        shadowOf(search).receiveResult(open, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
        // The renamed note still contains "organised", so it stays the only result, under its new
        // title.
        assertEquals(Arrays.asList("First Note, organised"), results(search));
        close(controller);
        // Once the search is closed, the main grid shows the renamed note first.
        assertEquals("First Note, organised", gridTitles(main).get(0));
    }

    @Test
    public void filtersSearchWithinTheirSet() {
        MainActivity main = startMain();
        click(main, R.id.action_search);
        SearchActivity search = open(SearchActivity.class).get();
        assertEquals(View.GONE, search.findViewById(R.id.color1).getVisibility());
        // For the seeded notes, the color1 filter is hidden and the color3 filter is shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.color3).getVisibility());
        for (int filter : new int[] { R.id.search_checklist, R.id.color3 }) {
            click(search, filter);
            SearchActivity within = Robolectric.buildActivity(SearchActivity.class,
                    shadowOf(search).getNextStartedActivity()).setup().get();
            // Each filter starts a new search screen that shows its set at once, with no text
            // typed.
            assertEquals(filter == R.id.color3 ? Arrays.asList("First Note") : Arrays.asList("Create checklist"), results(within));
            assertEquals(View.GONE, within.findViewById(R.id.filter_holder).getVisibility());
        }
        SearchActivity lists = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("search_within", true).putExtra("search_what", SearchActivity.SEARCH_LIST)).setup().get();
        // The hint is search_insidee formatted with the lists label.
        assertEquals(String.format(search.getString(R.string.search_insidee), search.getString(R.string.lists)),
                ((TextView) lists.findViewById(R.id.search_text)).getHint().toString());
        search(lists, "first");
        // "first" matches only "First Note", which is not a checklist, so a search within lists
        // finds nothing.
        assertEquals(0, results(lists).size());
    }
}
