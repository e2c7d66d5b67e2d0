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

import java.util.concurrent.TimeUnit;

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
     * When signed in with Drive permission, the first edit after a backup schedules the next one
     * BACKUP_GAP later; the edits made meanwhile are stored by then and go up with it.
     */
    public void onEvent(String event) {
        SharedPreferences sp = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        if ("backup_required".equals(event) && GoogleSignIn.getLastSignedInAccount(this) != null
                && sp.getBoolean(NewGoogleDriveBackupActivity.GDRIVE_WRITE_PERMISSION, false)) {
            WorkManager.getInstance(this).enqueueUniqueWork("backup", ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(GDriveBackupWorker.class)
                            .setInitialDelay(Utils.BACKUP_GAP, TimeUnit.MILLISECONDS).build());
        }
    }
}
