/*
 * Finds the note named by the intent's note-id extra, posts a notification on the "reminder"
 * channel that reopens it in NewNoteActivity, clears its reminder flag in any loaded AppData copy,
 * and hands it to ReminderHelper.removeReminder, which updates the database and the pending alarm.
 */
package note.colornote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import note.colornote.activity.NewNoteActivity;
import note.colornote.model.Note;

/**
 * Takes the alarm of DBManager.updateReminders: shows the note, turns its reminder off and
 * schedules the next one.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(DBManager.COLUMN_NOTE_ID);
        DBManager dbManager = DBManager.getInstance(context);
        // Every stored note is scanned and compared by id; TextUtils.equals also counts two null
        // ids as equal, and a match does not stop the loop.
        for (Note note : dbManager.loadNotes(null)) {
            if (TextUtils.equals(note.mNoteId, id)) {
                // The reminder time in seconds, cast to int, is both the notification id and the
                // PendingIntent request code, so reminders set to different seconds keep separate
                // notifications; 90,061,500 ms gives 90061.
                int requestId = (int) (note.mReminderTime / 1000);
                Intent open = new Intent(context, NewNoteActivity.class)
                        .putExtra("id", note.mNoteId).putExtra("requestid", requestId)
                        .putExtra("deleted", note.mDeleted)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Notification notification = new NotificationCompat.Builder(context, "reminder")
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle(note.mTitle)
                        .setContentText(note.mContent)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, requestId, open,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(requestId, notification);
                // The note read from the database is a separate lookup from AppData, so the copy
                // in the loaded active list is cleared here; nothing is done while the lists are
                // still null.
                AppData appData = AppData.getInstance();
                if (appData.mNotesList != null) {
                    for (Note loaded : appData.mNotesList) {
                        if (TextUtils.equals(loaded.mNoteId, id)) loaded.mReminderEnabled = 0;
                    }
                }
                // Disables the reminder in the database, cancels the pending alarm, drops the
                // stored next alarm id and time, and lets DBManager schedule the next one.
                ReminderHelper.removeReminder(context, note);
            }
        }
    }
}
