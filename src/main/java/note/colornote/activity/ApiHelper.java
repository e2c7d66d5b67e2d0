/*
 * Static wrappers that call platform APIs from newer releases: one creates a notification channel,
 * the other stops a service's foreground state with flags.
 */
package note.colornote.activity;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

import note.colornote.service.GDriveBackupService;

public final class ApiHelper {
    /**
     * Callers must check the release level before calling.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }


    @TargetApi(Build.VERSION_CODES.N)
    public static void stopForeground(GDriveBackupService service, int flags) {
        service.stopForeground(flags);
    }
}
