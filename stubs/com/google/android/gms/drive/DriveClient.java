/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    /**
     * The local folder is always in sync.
     */
    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
