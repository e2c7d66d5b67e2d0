package note.colornote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The backup service of an earlier version; GDriveBackupWorker does this work now.
 */
public class GDriveBackupService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
