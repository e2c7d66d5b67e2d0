/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    /**
     * The file's own folder, holding its contents under its title.
     */
    final File mDir;

    DriveFile(File dir) {
        mDir = dir;
    }

    File contents() {
        File[] files = mDir.listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }
}
