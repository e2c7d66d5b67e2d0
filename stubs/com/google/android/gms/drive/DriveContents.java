/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * New contents are written to memory until createFile stores them; opened contents read a file.
 */
public class DriveContents {
    final ByteArrayOutputStream mNew = new ByteArrayOutputStream();
    private final File mFile;

    DriveContents(File file) {
        mFile = file;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        return mNew;
    }
}
