package note.colornote;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import de.greenrobot.event.EventBus;

import note.colornote.activity.ApiHelper;
import note.colornote.activity.NewGoogleDriveBackupActivity;
import note.colornote.service.GDriveBackupWorker;

/**
 * Creates the "reminder" channel, starts WorkManager on demand and takes every edit's
 * "backup_required" to the automatic Drive backup.
 */
public class App extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(ApiHelper.createNotificationChannel(
                    "reminder", getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH));
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /**
     * Backs up when signed in with Drive permission and the last backup is older than BACKUP_GAP.
     */
    public void onEvent(String event) {
        SharedPreferences sp = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        if ("backup_required".equals(event) && GoogleSignIn.getLastSignedInAccount(this) != null
                && sp.getBoolean(NewGoogleDriveBackupActivity.GDRIVE_WRITE_PERMISSION, false)
                && System.currentTimeMillis() - sp.getLong("LAST_BACKUP", 0) > Utils.BACKUP_GAP) {
            WorkManager.getInstance(this).enqueueUniqueWork("backup", ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.from(GDriveBackupWorker.class));
        }
    }
}
