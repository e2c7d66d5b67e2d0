/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

public class DriveId {
    private final DriveFile mFile;

    DriveId(DriveFile file) {
        mFile = file;
    }

    public DriveFile asDriveFile() {
        return mFile;
    }
}
