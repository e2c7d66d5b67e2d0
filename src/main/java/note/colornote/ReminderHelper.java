package note.colornote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import note.colornote.model.Note;

/**
 * Stores a note's reminder and keeps the one pending alarm on the earliest future reminder.
 * A note handed in with its reminder off keeps no alarm.
 */
public class ReminderHelper {

    public static void addReminder(Context context, Note note) {
        ArrayList<Note> list = new ArrayList<>();
        list.add(note);
        DBManager dbManager = DBManager.getInstance(context);
        dbManager.updateReminders(list);
        if (note.mReminderEnabled == 1) {
            dbManager.updateReminders(context);
        } else {
            removeReminder(context, note);
        }
    }

    /**
     * Turns the note's reminder off, cancels the pending alarm and schedules the next one.
     */
    public static void removeReminder(Context context, Note note) {
        DBManager dbManager = DBManager.getInstance(context);
        dbManager.disableReminder(note);
        Intent alarmIntent = new Intent("note.colornote.REMINDER_ALERT").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
        context.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .remove("nextalarmid").remove("nextalarmtime").commit();
        dbManager.updateReminders(context);
    }
}
