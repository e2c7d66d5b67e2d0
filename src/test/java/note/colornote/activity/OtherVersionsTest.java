/*
 * Covers the two backup screens: one that backs up to Google Drive and one that talks to Dropbox
 * through a static client. The Drive test signs in by answering the login activity, backs up into
 * a "drive_appfolder" directory under the app's files directory, deletes a note, and restores
 * until the count is back to five. The Dropbox tests check that the actions stay disabled without
 * a stored token, and that a restore against hosts that cannot be reached shows the error and
 * leaves the notes as they were.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import note.colornote.AppTestBase;
import note.colornote.DBManager;
import note.colornote.R;
import note.colornote.model.Note;

public class OtherVersionsTest extends AppTestBase {

    @Test
    public void oldDriveScreenBacksUpToTheAppFolderAndMergesBack() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_CREDENTIALS);
        GoogleDriveBackupActivity screen = Robolectric.buildActivity(GoogleDriveBackupActivity.class).setup().get();
        click(screen, R.id.login);
        // The login click starts an activity for a result; answering it with RESULT_OK and the
        // "email" and "name" extras acts as a chosen account.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("email", "ann@example.com").putExtra("name", "Ann"));
        // Lets the handling of the sign-in result finish.
        ShadowLooper.idleMainLooper();
        click(screen, R.id.backup_now);
        File folder = new File(app.getFilesDir(), "drive_appfolder");
        // Backup runs off the main thread, so the test waits for exactly one subdirectory that
        // holds a non-empty "noteit" file.
        idleUntil(() -> folder.list() != null && folder.list().length == 1
                && new File(folder, folder.list()[0] + "/noteit").length() > 0);
        GoogleDriveBackupActivity again = Robolectric.buildActivity(GoogleDriveBackupActivity.class).setup().get();
        // A new screen instance shows backup_now at once, so the sign-in outlasts the screen that
        // made it.
        assertEquals(View.VISIBLE, again.findViewById(R.id.backup_now).getVisibility());

        DBManager db = DBManager.getInstance(app);
        ArrayList<Note> gone = new ArrayList<>(db.loadNotes(null).subList(0, 1));
        // One note is deleted permanently so that the restore has something to bring back.
        db.deleteTrashNote(gone);
        click(screen, R.id.restore);
        // Waits until the restore dialog has a button2 view, then presses it; the merge should
        // bring the count back to five.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button2) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        idleUntil(() -> db.loadNotes(null).size() == 5);
    }

    @Test
    public void dropboxScreenStartsWithoutActionsWhenNoTokenIsStored() {
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        // With no token stored, both backup and restore start disabled.
        assertFalse(screen.findViewById(R.id.backup).isEnabled());
        assertFalse(screen.findViewById(R.id.restore).isEnabled());
        assertEquals(screen.getString(R.string.backup_restore),
                ((android.widget.TextView) screen.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void dropboxRestoreThatFailsShowsTheErrorAndKeepsTheNotes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is in "note_prefs" before the screen reads it.
        app.getSharedPreferences("note_prefs", 0).edit().putString(BackupRestoreActivity.ACCESS_TOKEN, "token").commit();
        // The .invalid top-level domain is reserved and never resolves, so every request made by
        // this client fails.
        DbxHost nowhere = new DbxHost("dropbox.invalid", "dropbox.invalid", "dropbox.invalid", "dropbox.invalid");
        ReflectionHelpers.setStaticField(BackupRestoreActivity.class, "sDbxClient",
                new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), "token", nowhere));
        try {
            List<String> before = DriveBackupTest.titles(app);
            BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
            click(screen, R.id.restore);
            String shown = DriveBackupTest.message(DriveBackupTest.dialogAfter(null));
            // The message shown is expected to name the host that failed.
            assertTrue(shown, shown.contains("dropbox.invalid"));
            assertEquals(before, DriveBackupTest.titles(app));
        } finally {
            // The static client is reset so that later tests do not inherit it.
            ReflectionHelpers.setStaticField(BackupRestoreActivity.class, "sDbxClient", null);
        }
    }
}
