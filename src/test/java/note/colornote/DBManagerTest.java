/*
 * Checks two DBManager helpers directly, without a screen: the stored format of label ids and
 * copyModifiedDates.
 */
package note.colornote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import note.colornote.model.Note;

public class DBManagerTest extends AppTestBase {

    /**
     * Label ids are stored as "a|b|"; empty pieces and a missing value read as no labels.
     */
    @Test
    public void labelIdsSurviveStorage() {
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals("a|b|", DBManager.joinIds(ids));
        // Round trip: "a|b|" splits back into the list [a, b].
        assertEquals(ids, DBManager.splitIds(DBManager.joinIds(ids)));
        assertEquals(0, DBManager.splitIds(null).size());
        // "|a||" splits into empty, a and empty pieces; dropping the empty ones leaves [a].
        assertEquals(Arrays.asList("a"), DBManager.splitIds("|a||"));
    }

    @Test
    public void copyModifiedDatesMakesEachNoteCreatedWhenItWasModified() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        Note note = new Note();
        note.mTitle = "Imported";
        note.mContent = "";
        note.mCreatedTime = 1000;
        note.mLastModified = 2000;
        db.addNote(note);
        // copyModifiedDates is run by hand on the writable database, and the loop then checks
        // every stored note, the seeds included, not only the one added.
        db.copyModifiedDates(db.getWritableDatabase());
        for (Note stored : db.loadNotes(null)) {
            assertEquals(stored.mLastModified, stored.mCreatedTime);
        }
    }
}
