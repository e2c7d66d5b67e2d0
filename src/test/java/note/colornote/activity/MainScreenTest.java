/*
 * Runs the main screen's lists, selection actions and labels end to end through AppTestBase's
 * navigation. Several tests change the database before startMain, so the screen loads that state.
 * seed finds a seed note by title and wraps it in a list for the DBManager calls that take lists.
 * The rest drive real clicks and dialogs, and check both the grid and the stored notes.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import note.colornote.AppTestBase;
import note.colornote.DBManager;
import note.colornote.R;
import note.colornote.model.Note;

public class MainScreenTest extends AppTestBase {

    /**
     * Returns a one-element, modifiable list holding the first stored note with this title, or
     * null if there is none.
     */
    static ArrayList<Note> seed(String title) {
        for (Note note : DBManager.getInstance(RuntimeEnvironment.getApplication()).loadNotes(null)) {
            if (note.mTitle.equals(title)) return new ArrayList<>(Collections.singletonList(note));
        }
        return null;
    }

    static int highlighted(MainActivity main, int id) {
        // Reports which drawable resource the view's background was created from, which tells the
        // highlighted side bar entry apart from the others.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static void pickInDialog(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Taps the entry at position in the latest dialog's list, handing performItemClick a row
        // view made by the list's adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sideBarShowsEachDisplayAndKeepsItAfterANote() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        // Before the screen starts, one seed is archived, one is trashed and one gets a reminder
        // an hour ahead (3600000 ms), so each side bar display has exactly one note.
        db.archiveNote(seed("First Note"));
        db.moveToTrash(seed("Cloud backup"));
        ArrayList<Note> reminder = seed("Set Reminders");
        reminder.get(0).mReminderEnabled = 1;
        reminder.get(0).mReminderTime = System.currentTimeMillis() + 3600000;
        db.updateReminders(reminder);
        MainActivity main = startMain();
        // Archived and trashed notes are left out of the main list: 5 seeds minus 2 leaves 3.
        assertEquals(3, gridTitles(main).size());

        click(main, R.id.archive_header);
        assertEquals(Arrays.asList("First Note"), gridTitles(main));
        // The selected entry takes the light gray ripple, while the notes entry is back on the
        // transparent one.
        assertEquals(R.drawable.light_gray_ripple, highlighted(main, R.id.archive_header));
        assertEquals(R.drawable.trans_ripple, highlighted(main, R.id.notes_header));
        click(main, R.id.reminders_header);
        assertEquals(Arrays.asList("Set Reminders"), gridTitles(main));
        click(main, R.id.trash_header);
        assertEquals(Arrays.asList("Cloud backup"), gridTitles(main));
        assertEquals(main.getString(R.string.trash), ((TextView) main.findViewById(R.id.title_text)).getText().toString());

        tapNote(main, "Cloud backup", false);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        // A note opened from the trash gets mode TRASH, and the editor then shows restore.
        assertEquals("TRASH", mOpened.getStringExtra("mode"));
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.action_restore_primary).getVisibility());
        click(editor.get(), R.id.action_restore_primary);
        back(editor);
        // After the restore the trash display is empty on return, and the notes display shows the
        // note again.
        assertEquals(0, gridTitles(main).size());
        click(main, R.id.notes_header);
        assertTrue(gridTitles(main).contains("Cloud backup"));
    }

    @Test
    public void labelsAreMadeRenamedGivenAndDeleted() {
        MainActivity main = startMain();
        click(main, R.id.labels_header_edit);
        ActivityController<ManageLabelsActivity> labels = open(ManageLabelsActivity.class);
        EditText name = labels.get().findViewById(R.id.label_name);
        // The third name is a single space, which is refused with the empty label toast, so only
        // two labels exist.
        for (String label : new String[] { "Work", "Home", " " }) {
            name.setText(label);
            click(labels.get(), R.id.add_label);
        }
        assertEquals(labels.get().getString(R.string.empty_label), ShadowToast.getTextOfLatestToast());
        close(labels);
        LinearLayout sideLabels = main.findViewById(R.id.labels_holder);
        // Closing the labels screen brings back the main screen, whose side bar now lists both
        // labels.
        assertEquals(2, sideLabels.getChildCount());

        tapNote(main, "First Note", false);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_labels, 0);
        // The test expects Home at position 0 of the dialog and as the first chip.
        pickInDialog(0);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        FlexboxLayout chips = editor.get().findViewById(R.id.labels_holder);
        assertEquals("Home", ((TextView) chips.getChildAt(0).findViewById(R.id.label)).getText().toString());
        back(editor);
        // Tapping the first side bar label filters the grid down to the notes that carry it.
        sideLabels.getChildAt(0).performClick();
        assertEquals(Arrays.asList("First Note"), gridTitles(main));

        click(main, R.id.labels_header_edit);
        labels = open(ManageLabelsActivity.class);
        LinearLayout rows = labels.get().findViewById(R.id.labels_list);
        // Row 0 is Home; renamed to House, it stays first.
        rows.getChildAt(0).findViewById(R.id.name).performClick();
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("House");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("House", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Row 1 is Work; after it is deleted, the side bar shows one label on return.
        rows.getChildAt(1).findViewById(R.id.delete).performClick();
        close(labels);
        assertEquals(1, sideLabels.getChildCount());
        assertEquals("House", ((TextView) sideLabels.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The remaining label is deleted through a row kept from the closed screen, and the stored
        // First Note is then expected to have no label ids.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(0, stored(main, "First Note").mTagIds.size());
    }

    static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText under view, used to reach the rename
        // dialog's field, which has no id.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void selectedNotesTakeColourLabelsTrashAndRestore() {
        // Label l1 is stored before the screen starts, so it is the entry at position 0 of the
        // labels dialog.
        DBManager.getInstance(RuntimeEnvironment.getApplication()).addTag(new note.colornote.model.Label("l1", "Errands"));
        MainActivity main = startMain();
        // A long press starts selection with First Note, and plain taps add two more notes, so the
        // selection bar shows 3.
        tapNote(main, "First Note", true);
        tapNote(main, "Notes with colors", false);
        tapNote(main, "Set Reminders", false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.long_press_bar).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.secondary_title_text)).getText().toString());
        click(main, R.id.action_color_pick_secondary);
        // color7 stores colour id 6 in each selected note, and picking a colour ends selection,
        // bringing back the primary bar.
        ShadowDialog.getLatestDialog().findViewById(R.id.color7).performClick();
        for (String title : new String[] { "First Note", "Notes with colors", "Set Reminders" }) {
            assertEquals(6, stored(main, title).mColorId);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.primary_bar).getVisibility());

        // Notification permission and exact alarms are allowed so that the reminder can be saved.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        tapNote(main, "First Note", true);
        tapNote(main, "Notes with colors", false);
        click(main, R.id.action_reminder);
        // Saving the dialog sets the same future reminder time on both selected notes and enables
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        long time = stored(main, "First Note").mReminderTime;
        assertTrue(time > System.currentTimeMillis());
        assertEquals(time, stored(main, "Notes with colors").mReminderTime);
        assertEquals(1, stored(main, "Notes with colors").mReminderEnabled);

        tapNote(main, "First Note", true);
        tapNote(main, "Cloud backup", false);
        click(main, R.id.action_labels);
        pickInDialog(0);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("l1"), stored(main, "Cloud backup").mTagIds);
        // The side bar label view is found by its tag, the label id; filtering by l1 shows the two
        // notes that now carry it.
        main.findViewById(R.id.labels_holder).findViewWithTag("l1").performClick();
        assertEquals(2, gridTitles(main).size());

        click(main, R.id.notes_header);
        tapNote(main, "First Note", true);
        tapNote(main, "Cloud backup", false);
        // Deleting from the active list moves notes to the trash (mDeleted 1), leaving 3 notes in
        // the grid.
        click(main, R.id.action_delete_selected);
        assertEquals(3, gridTitles(main).size());
        assertEquals(1, stored(main, "Cloud backup").mDeleted);
        click(main, R.id.trash_header);
        tapNote(main, "First Note", true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_restore_secondary).getVisibility());
        // Restoring First Note from the trash leaves only Cloud backup there.
        click(main, R.id.action_restore_secondary);
        assertEquals(Arrays.asList("Cloud backup"), gridTitles(main));
        tapNote(main, "Cloud backup", true);
        click(main, R.id.action_delete_selected);
        // Deleting inside the trash asks first, and confirming removes the note from the database,
        // leaving 4 of the 5 seeds.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, gridTitles(main).size());
        assertEquals(4, DBManager.getInstance(main).loadNotes(null).size());
    }

    @Test
    public void notesLoadWhileTheTitleDataRequestIsHeldBack() {
        ArrayList<Runnable> held = new ArrayList<>();
        // Every AsyncTask is queued in held instead of running. Only the first is run by hand,
        // while the rest, the title data request among them, stay queued; five notes must still
        // show.
        AsyncTask.setDefaultExecutor(held::add);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            held.get(0).run();
            ShadowLooper.idleMainLooper();
            assertEquals(5, gridTitles(main).size());
        } finally {
            // The default executor is static, so it is put back even when an assertion fails;
            // otherwise later tests would queue tasks that never run.
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Test
    public void labelsTickedThenBackedOutOfAreStored() {
        DBManager.getInstance(RuntimeEnvironment.getApplication()).addTag(new note.colornote.model.Label("l1", "Errands"));
        MainActivity main = startMain();
        tapNote(main, "First Note", true);
        tapNote(main, "Cloud backup", false);
        click(main, R.id.action_labels);
        pickInDialog(0);
        // Cancelling the labels dialog instead of pressing OK still stores the ticked label on
        // both selected notes and ends selection.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("l1"), stored(main, "First Note").mTagIds);
        assertEquals(Arrays.asList("l1"), stored(main, "Cloud backup").mTagIds);
        assertEquals(View.VISIBLE, main.findViewById(R.id.primary_bar).getVisibility());
    }
}
