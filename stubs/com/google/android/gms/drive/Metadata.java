/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {
    private final DriveFile mFile;

    Metadata(DriveFile file) {
        mFile = file;
    }

    public String getOriginalFilename() {
        return mFile.contents().getName();
    }

    public DriveId getDriveId() {
        return new DriveId(mFile);
    }

    public Date getCreatedDate() {
        return new Date(mFile.contents().lastModified());
    }
}
