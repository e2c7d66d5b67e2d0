/*
 * Follows a reminder from the editor's dialog to a scheduled alarm, a posted notification, and the
 * editor that the notification opens. Alarms are read from Robolectric's shadow AlarmManager: the
 * next scheduled alarm's PendingIntent carries the note id as "id", and fire() sends that intent
 * by hand instead of waiting for the trigger time. The tests check the trigger time, the order of
 * two alarms, cancellation when a reminder is switched off or the note is trashed, and that the
 * editor asks for the notification permission when it is missing.
 */
package note.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import note.colornote.AppTestBase;
import note.colornote.DBManager;
import note.colornote.R;
import note.colornote.ReminderHelper;
import note.colornote.model.Note;

public class RemindersTest extends AppTestBase {

    Application mApp;
    ShadowAlarmManager mAlarms;

    @Before
    public void allowAlarms() {
        mApp = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed, so scheduling is not blocked by that permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
    }

    /**
     * Reads the "id" extra from the earliest scheduled alarm; this throws if no alarm is
     * scheduled.
     */
    String alarmNoteId() {
        PendingIntent operation = mAlarms.peekNextScheduledAlarm().operation;
        return shadowOf(operation).getSavedIntent().getStringExtra("id");
    }

    /**
     * Sends the alarm's PendingIntent as the system would at trigger time, then idles so that work
     * posted to the main thread runs.
     */
    void fire() throws Exception {
        mAlarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
    }

    /** Sets tomorrow 9:30 in the open note's reminder dialog, switched on or off, and saves. */
    ActivityController<NewNoteActivity> setReminderInEditor(boolean on) {
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_reminder, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The date and time callbacks are called directly with a null picker; Calendar.MONTH is
        // zero-based, as the date callback expects. Using tomorrow keeps the time in the future.
        editor.get().onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        editor.get().onTimeSet(null, 9, 30);
        editor.get().mRemindersView.mOnOff.setChecked(on);
        editor.get().mRemindersView.mSave.performClick();
        return editor;
    }

    @Test
    public void reminderSetInTheEditorNotifiesAndOpensItsNote() throws Exception {
        // Notifications are allowed, so the reminder action opens the dialog instead of asking for
        // the permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = startMain();
        tapNote(main, "Set Reminders", false);
        ActivityController<NewNoteActivity> editor = setReminderInEditor(true);
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.alarm_indicator).getVisibility());
        // Checking only the start "9:30" accepts both 12-hour and 24-hour formats.
        assertTrue(((TextView) editor.get().findViewById(R.id.reminder_time)).getText().toString().startsWith("9:30"));
        back(editor);

        Note note = stored(main, "Set Reminders");
        // The alarm fires exactly at the stored mReminderTime.
        assertEquals(note.mReminderTime, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(note.mNoteId, alarmNoteId());
        click(main, R.id.reminders_header);
        assertEquals(java.util.Arrays.asList("Set Reminders"), gridTitles(main));

        fire();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Set Reminders", shadowOf(shown).getContentTitle().toString());
        // Firing posts one notification titled with the note, and switches the stored reminder
        // off.
        assertEquals(0, stored(main, "Set Reminders").mReminderEnabled);

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        NewNoteActivity opened = Robolectric.buildActivity(NewNoteActivity.class, open).setup().get();
        assertEquals("Set Reminders", ((TextView) opened.findViewById(R.id.title_bar)).getText().toString());
        // Opening the note from the notification removes the notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void reminderSwitchedOffInTheEditorKeepsNoAlarm() {
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = startMain();
        tapNote(main, "Set Reminders", false);
        back(setReminderInEditor(true));
        assertEquals(stored(main, "Set Reminders").mNoteId, alarmNoteId());
        tapNote(main, "Set Reminders", false);
        back(setReminderInEditor(false));
        assertEquals(0, stored(main, "Set Reminders").mReminderEnabled);
        // Saving with the switch off clears mReminderEnabled and leaves no alarm scheduled.
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void archivedNotesReminderOpensIt() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = startMain();
        tapNote(main, "Set Reminders", false);
        ActivityController<NewNoteActivity> editor = setReminderInEditor(true);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_archive, 0);
        close(editor);
        fire();
        Notification shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        NewNoteActivity opened = Robolectric.buildActivity(NewNoteActivity.class, open).setup().get();
        // The archived note still opens from its notification, and the editor does not finish.
        assertFalse(opened.isFinishing());
        assertEquals("Set Reminders", ((TextView) opened.findViewById(R.id.title_bar)).getText().toString());
    }

    @Test
    public void earlierReminderFiresFirstThenTheLater() throws Exception {
        DBManager db = DBManager.getInstance(mApp);
        Note later = db.loadNotes(null).get(0), earlier = db.loadNotes(null).get(1);
        later.mReminderEnabled = earlier.mReminderEnabled = 1;
        // 7200000 ms is two hours and 3600000 ms is one hour. The later reminder is added first,
        // yet the earlier one must be next.
        later.mReminderTime = System.currentTimeMillis() + 7200000;
        earlier.mReminderTime = System.currentTimeMillis() + 3600000;
        ReminderHelper.addReminder(mApp, later);
        ReminderHelper.addReminder(mApp, earlier);
        assertEquals(earlier.mNoteId, alarmNoteId());
        fire();
        // Once the earlier alarm fires, the later one becomes the next alarm at its own trigger
        // time.
        assertEquals(later.mNoteId, alarmNoteId());
        assertEquals(later.mReminderTime, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void trashedNoteKeepsNoAlarm() {
        Note note = DBManager.getInstance(mApp).loadNotes(null).get(0);
        note.mReminderEnabled = 1;
        note.mReminderTime = System.currentTimeMillis() + 3600000;
        ReminderHelper.addReminder(mApp, note);
        MainActivity main = startMain();
        tapNote(main, note.mTitle, false);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_delete, 0);
        close(editor);
        // Trashing the note cancels its alarm.
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void withoutNotificationsTheEditorAsksForThem() {
        // POST_NOTIFICATIONS is not granted in this test.
        MainActivity main = startMain();
        tapNote(main, "First Note", false);
        ActivityController<NewNoteActivity> editor = open(NewNoteActivity.class);
        editor.get().mPopUp.getMenu().performIdentifierAction(R.id.action_reminder, 0);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(editor.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is requested instead, and no reminder dialog is created.
        assertNull(editor.get().mReminderDialog);
    }
}
