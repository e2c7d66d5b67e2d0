/*
 * Drives the note editor from the main screen under Robolectric and checks what reaches the
 * database and the note grid. Most tests start the main screen, open the editor it launched, act
 * on the editor's views or popup menu, leave it, and then read the note back by title. The seeded
 * data holds five notes, including "First Note", "Create checklist", "Notes with colors" and "Set
 * Reminders". Checklists are expected to be stored as lines marked "[x]" or "[ ]" and shown in the
 * grid as bullets, with checked rows struck through.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;

import java.util.ArrayList;

import it.feio.android.checklistview.models.CheckListView;
import note.colornote.AppTestBase;
import note.colornote.DBManager;
import note.colornote.R;
import note.colornote.model.Note;

public class NoteEditorTest extends AppTestBase {

    /**
     * Sets the text directly, as typing would; the cast throws if the id is not an EditText.
     */
    static void type(NewNoteActivity note, int id, String text) {
        ((EditText) note.findViewById(id)).setText(text);
    }

    /**
     * The cast assumes the bg view's background is a plain ColorDrawable, so any other background
     * would throw here.
     */
    static int background(NewNoteActivity note) {
        return ((ColorDrawable) note.findViewById(R.id.bg).getBackground()).getColor();
    }

    @Test
    public void newNoteIsStoredInItsColourAndShown() {
        MainActivity main = startMain();
        click(main, R.id.new_note);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        type(editor.get(), R.id.title_bar, "Groceries");
        type(editor.get(), R.id.body, "milk");
        // The eighth swatch is stored as colour id 7, so colour ids count from zero.
        click(editor.get(), R.id.color8);
        // Leaving the editor with back is what saves the note.
        back(editor);

        Note stored = stored(main, "Groceries");
        assertEquals("milk", stored.mContent);
        assertEquals(7, stored.mColorId);
        assertTrue(gridTitles(main).contains("Groceries"));
        // A second new note is expected to open in color_8, the colour chosen last, so the editor
        // carries the last choice over to the next note.
        click(main, R.id.new_note);
        assertEquals(main.getColor(R.color.color_8), background(open(NewNoteActivity.class).get()));
    }

    @Test
    public void emptyNoteIsDiscarded() {
        MainActivity main = startMain();
        click(main, R.id.new_note);
        // Back is pressed with nothing typed, so no title and no body.
        back(open(NewNoteActivity.class));
        assertEquals(main.getString(R.string.empty_note_discarded), ShadowToast.getTextOfLatestToast());
        // The count stays at the five seeded notes, both in the database and in the grid's
        // adapter.
        assertEquals(5, DBManager.getInstance(main).loadNotes(null).size());
        assertEquals(5, grid(main).getAdapter().getItemCount());
    }

    @Test
    public void newChecklistIsStoredAsMarkedLinesAndShownAsBullets() {
        MainActivity main = startMain();
        click(main, R.id.new_checklist);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        type(editor.get(), R.id.title_bar, "Shop");
        CheckListView rows = editor.get().mCheckListView;
        rows.getChildAt(0).getEditText().setText("milk");
        rows.getChildAt(1).getEditText().setText("eggs");
        rows.getChildAt(0).getCheckBox().setChecked(true);
        // Once the second row is filled, the third row is the hint row, and it is not stored: the
        // saved content has only two lines.
        assertTrue(rows.getChildAt(2).isHintItem());
        back(editor);

        Note stored = stored(main, "Shop");
        // One line per row in row order, "[x] " for a checked row and "[ ] " for an unchecked one,
        // joined by newlines with no trailing newline.
        assertEquals("[x] milk\n[ ] eggs", stored.mContent);
        // mCheckList set to 1 marks the note as a checklist.
        assertEquals(1, stored.mCheckList);
        // The result is not used; the call is made before the grid's child views are read below.
        gridTitles(main);
        for (int i = 0; i < grid(main).getChildCount(); i++) {
            MainActivity.ItemHolder holder = (MainActivity.ItemHolder) grid(main).getChildViewHolder(grid(main).getChildAt(i));
            if (holder.mTitle.getText().toString().equals("Shop")) {
                Spanned body = (Spanned) holder.mBody.getText();
                // Each row becomes a bullet followed by its text, with the markers removed.
                assertEquals("\u2022 milk\n\u2022 eggs", body.toString());
                StrikethroughSpan[] struck = body.getSpans(0, body.length(), StrikethroughSpan.class);
                assertEquals(1, struck.length);
                // The single strikethrough covers " milk", starting right after the bullet, so the
                // space is struck too; the unchecked "eggs" line has no span.
                assertEquals(" milk", body.subSequence(body.getSpanStart(struck[0]), body.getSpanEnd(struck[0])).toString());
            }
        }
    }

    @Test
    public void openedChecklistShowsItsRowsAndAnEditIsStored() {
        MainActivity main = startMain();
        tapNote(main, "Create checklist", false);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        NewNoteActivity note = editor.get();
        assertEquals("Create checklist", ((TextView) note.findViewById(R.id.title_bar)).getText().toString());
        // Four rows are expected: the three stored lines plus the hint row.
        assertEquals(4, note.mCheckListView.getChildCount());
        assertEquals("Write down your list", note.mCheckListView.getChildAt(0).getEditText().getText().toString());
        assertEquals(main.getColor(R.color.color_6), background(note));
        assertEquals(View.VISIBLE, note.findViewById(R.id.last_modified).getVisibility());
        // With no reminder set, the reminder label reads add_reminder.
        assertEquals(main.getString(R.string.add_reminder), ((TextView) note.findViewById(R.id.reminder_time)).getText().toString());
        note.mCheckListView.getChildAt(1).getCheckBox().setChecked(true);
        back(editor);

        assertEquals("[ ] Write down your list\n[x] Finish your task on time\n[ ] It's easy and simple",
                stored(main, "Create checklist").mContent);
    }

    @Test
    public void menuSharesDuplicatesArchivesTrashesRestoresAndDeletes() {
        MainActivity main = startMain();
        tapNote(main, "First Note", false);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        // performIdentifierAction runs the menu item's handler without showing the popup.
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_send, 0);
        Intent chooser = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an inner intent that carries the note body as EXTRA_TEXT.
        assertEquals("Be more organised", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        type(editor.get(), R.id.body, "");
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_send, 0);
        // With an empty body, share shows the empty_text toast instead of a chooser.
        assertEquals(main.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
        // The body is put back before duplicating, so the copy matches the original.
        type(editor.get(), R.id.body, "Be more organised");
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_duplicate, 0);
        back(editor);
        // The duplicate adds a sixth note that has the same title.
        assertEquals(6, DBManager.getInstance(main).loadNotes(null).size());
        assertEquals(2, gridTitles(main).stream().filter("First Note"::equals).count());

        tapNote(main, "Notes with colors", false);
        editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_archive, 0);
        close(editor);
        // Archiving sets mDeleted to 2; below, trashing sets it to 1 and restoring sets it back to
        // 0. In each case the note leaves the notes grid.
        assertEquals(2, stored(main, "Notes with colors").mDeleted);
        assertTrue(!gridTitles(main).contains("Notes with colors"));

        tapNote(main, "Set Reminders", false);
        editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_delete, 0);
        close(editor);
        assertEquals(1, stored(main, "Set Reminders").mDeleted);
        assertTrue(!gridTitles(main).contains("Set Reminders"));

        // The grid switches to the trash.
        main.findViewById(R.id.trash_header).performClick();
        tapNote(main, "Set Reminders", false);
        editor = open(NewNoteActivity.class);
        // A trashed note opens read-only, so its title field is disabled.
        assertTrue(!editor.get().findViewById(R.id.title_bar).isEnabled());
        click(editor.get(), R.id.action_restore_primary);
        back(editor);
        assertEquals(0, stored(main, "Set Reminders").mDeleted);

        main.findViewById(R.id.notes_header).performClick();
        tapNote(main, "Set Reminders", false);
        editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_delete, 0);
        close(editor);
        main.findViewById(R.id.trash_header).performClick();
        tapNote(main, "Set Reminders", false);
        editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_delete_forever, 0);
        // The first idle lets the confirmation dialog show; the positive button confirms; the
        // second idle lets the work queued by the confirmation finish before the checks.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        close(editor);
        assertNull(stored(main, "Set Reminders"));
        // The trash is now empty, because the archived note has mDeleted 2 and is not shown there.
        assertEquals(0, grid(main).getAdapter().getItemCount());
    }

    /**
     * An editor that starts before the shared lists are loaded, as from a notification after the
     * process was gone, takes typing and then shows the menu of the note's display.
     */
    @Test
    public void editorStartedBeforeTheListsLoad() {
        // The database is used directly and the main screen is never started, so the shared lists
        // are never loaded.
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        // The sublist is copied so that the list handed to moveToTrash is separate from the loaded
        // list.
        ArrayList<Note> trashed = new ArrayList<>(db.loadNotes(null).subList(0, 1));
        db.moveToTrash(trashed);
        ActivityController<NewNoteActivity> blank = Robolectric.buildActivity(NewNoteActivity.class).setup();
        type(blank.get(), R.id.body, "typed at once");
        blank.get().onBackPressed();
        // A blank editor that received typing reports "modified" true in its result.
        assertTrue(shadowOf(blank.get()).getResultIntent().getBooleanExtra("modified", false));
        blank.pause().stop().destroy();
        // The intent extras "id" and "deleted" 1 open the note that was trashed above.
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class,
                new Intent().putExtra("id", trashed.get(0).mNoteId).putExtra("deleted", 1)).setup().get();
        // mTempNote is filled later, not during setup, so the test waits before reading the menu.
        idleUntil(() -> editor.mTempNote != null);
        // For a trashed note the popup offers action_restore.
        assertNotNull(editor.mPopUp.getMenu().findItem(R.id.action_restore));
    }
}
