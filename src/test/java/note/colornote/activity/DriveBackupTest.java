/*
 * Drives the Drive backup screen and the background backup against a local DriveServer instead of
 * the real service. Before each test, the server is started and its root URL is put into
 * note_prefs as drive_root_url; after each test it is stopped. The first test signs in, backs up,
 * then restores by merge and by replace. The second test edits a note twice and checks that each
 * save reaches the server as a single file through the unique "backup" work.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import driveserver.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import note.colornote.AppTestBase;
import note.colornote.DBManager;
import note.colornote.R;
import note.colornote.Utils;
import note.colornote.model.Note;

public class DriveBackupTest extends AppTestBase {

    DriveServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new DriveServer(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("note_prefs", Context.MODE_PRIVATE).edit()
                .putString("drive_root_url", mServer.rootUrl()).commit();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Waits for a new dialog that is showing and is not a progress dialog, which is the message
     * shown when a task ends; passing the previous dialog keeps one already on screen from
     * matching.
     */
    static Dialog dialogAfter(Dialog before) {
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Only active notes (mDeleted 0) count, and the titles are sorted, so lists compare
     * independently of database order.
     */
    static List<String> titles(Context context) {
        List<String> titles = new ArrayList<>();
        for (Note note : DBManager.getInstance(context).loadNotes(null)) {
            if (note.mDeleted == 0) titles.add(note.mTitle);
        }
        titles.sort(null);
        return titles;
    }

    void signIn(Activity activity) {
        // The sign-in request the screen started is answered with an OK result carrying an email
        // and a name.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("email", "ann@example.com").putExtra("name", "Ann"));
    }

    @Test
    public void signInBackUpAndRestoreByMergeAndReplace() {
        MainActivity main = startMain();
        click(main, R.id.settings_header);
        ActivityController<NewGoogleDriveBackupActivity> screen = open(NewGoogleDriveBackupActivity.class);
        NewGoogleDriveBackupActivity backup = screen.get();
        // Backup stays invisible until an account is signed in.
        assertEquals(View.INVISIBLE, backup.findViewById(R.id.backup_now).getVisibility());
        click(backup, R.id.login);
        signIn(backup);
        // A second request, for write consent, follows sign-in and is granted with an OK result.
        Intent consent = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(consent, Activity.RESULT_OK, null);
        TextView user = backup.findViewById(R.id.user_name);
        // Waits until the name label contains "NA", which happens once sign-in completes; the
        // checks then look at how the label starts and at the email label.
        idleUntil(() -> user.getText().toString().contains("NA"));
        assertTrue(user.getText().toString().startsWith("Ann"));
        assertEquals("ann@example.com", ((TextView) backup.findViewById(R.id.user_email)).getText().toString());

        click(backup, R.id.restore);
        // The server holds nothing yet, so restore reports that no backup was found.
        Dialog notFound = dialogAfter(null);
        assertEquals(backup.getString(R.string.backup_not_found), message(notFound));
        notFound.dismiss();
        click(backup, R.id.backup_now);
        ((AlertDialog) dialogAfter(notFound)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog done = dialogAfter(ShadowDialog.getLatestDialog());
        assertEquals(backup.getString(R.string.upload_success), message(done));
        assertEquals("noteit", mServer.files.values().iterator().next().name);
        // A finished upload also records a nonzero LAST_BACKUP time.
        assertTrue(backup.getSharedPreferences("note_prefs", 0).getLong("LAST_BACKUP", 0) > 0);

        List<String> backedUp = titles(backup);
        DBManager db = DBManager.getInstance(backup);
        Note local = new Note();
        local.mTitle = "Local";
        local.mContent = "only here";
        db.addNote(local);
        // subList(1, 2) picks the second stored note, which is then deleted for good, so local
        // data now differs from the backup by one added note and one removed note.
        ArrayList<Note> gone = new ArrayList<>(db.loadNotes(null).subList(1, 2));
        db.deleteTrashNote(gone);

        click(backup, R.id.restore);
        Dialog choice = dialogAfter(done);
        // button2 is merge: the expected titles are the backup plus Local, so the deleted note
        // comes back and the local-only note stays.
        choice.findViewById(R.id.button2).performClick();
        dialogAfter(choice);
        List<String> merged = new ArrayList<>(backedUp);
        merged.add("Local");
        merged.sort(null);
        assertEquals(merged, titles(backup));

        click(backup, R.id.restore);
        Dialog second = dialogAfter(ShadowDialog.getLatestDialog());
        // button1 is replace: local data becomes exactly the backup, so Local is gone.
        second.findViewById(R.id.button1).performClick();
        dialogAfter(second);
        assertEquals(backedUp, titles(backup));
        // the screen turns while its message is still up
        screen.recreate();
    }

    static WorkInfo.State backupState() {
        try {
            // The unique work named "backup" must have exactly one entry, and its state is
            // returned; checked exceptions from get() are rethrown unchecked.
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("backup").get();
            assertEquals(1, infos.size());
            return infos.get(0).getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** WorkManager reads the real clock: the pending backup's start is moved a gap back. */
    static void letTheGapPass() throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        String id = work.getWorkInfosForUniqueWork("backup").get().get(0).getId().toString();
        // The update runs on its own thread and is joined, so the change is in place before the
        // caller goes on.
        Thread shift = new Thread(() -> {
            // Setting the period start one BACKUP_GAP in the past makes the pending work due now,
            // and rescheduleEligibleWork hands it to the scheduler.
            work.getWorkDatabase().workSpecDao().setPeriodStartTime(id, System.currentTimeMillis() - Utils.BACKUP_GAP);
            work.rescheduleEligibleWork();
        });
        shift.start();
        shift.join();
    }

    /** Types into the open note, saves it and lets the gap pass: what the Drive copy then holds. */
    String editThenWaitTheGap(String text) throws Exception {
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        ((EditText) editor.get().findViewById(R.id.body)).setText(text + " draft");
        ((EditText) editor.get().findViewById(R.id.body)).setText(text);
        // Backing out saves the note, after the body was set twice in quick succession; the caller
        // checks that the file on the server holds the final text.
        back(editor);
        idleUntil(() -> true);
        // After the save the backup waits in ENQUEUED until the gap has passed.
        assertEquals(WorkInfo.State.ENQUEUED, backupState());
        letTheGapPass();
        idleUntil(() -> backupState() == WorkInfo.State.SUCCEEDED);
        // Exactly one file is on the server, including after a second edit, so each run writes the
        // same backup rather than adding another.
        assertEquals(1, mServer.files.size());
        // ISO-8859-1 maps each byte to one char, so any content becomes a string that contains can
        // search.
        return new String(mServer.files.values().iterator().next().content, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void editsWithinTheGapGoUpInOneBackup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registers an account with the sign-in API and marks Drive write permission as granted in
        // note_prefs, so the backup work can run without going through the sign-in screen.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", "ann@example.com").putExtra("name", "Ann"));
        app.getSharedPreferences("note_prefs", 0).edit().putBoolean(NewGoogleDriveBackupActivity.GDRIVE_WRITE_PERMISSION, true).commit();
        MainActivity main = startMain();
        tapNote(main, "First Note", false);
        // The second edit of the same note must also reach the server, still as one file.
        assertTrue(editThenWaitTheGap("chain is dry").contains("chain is dry"));
        tapNote(main, "First Note", false);
        assertTrue(editThenWaitTheGap("chain oiled").contains("chain oiled"));
    }
}
