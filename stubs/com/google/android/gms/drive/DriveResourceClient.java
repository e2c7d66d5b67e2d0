/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves Drive calls from a local folder with no network; queries match on title only, and
 * createFile keeps just the title, dropping mime type and star.
 */
public class DriveResourceClient {
    private final File mAppFolder;

    DriveResourceClient(File appFolder) {
        mAppFolder = appFolder;
    }

    public Task<DriveFolder> getAppFolder() {
        mAppFolder.mkdirs();
        return Tasks.forResult(new DriveFolder(mAppFolder));
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        ArrayList<Metadata> items = new ArrayList<>();
        File[] dirs = folder.mDir.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            DriveFile file = new DriveFile(dir);
            if (file.contents() != null && query.matches(file.contents().getName())) {
                items.add(new Metadata(file));
            }
        }
        return Tasks.forResult(new MetadataBuffer(items));
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null));
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changeSet, DriveContents contents) {
        File dir = new File(folder.mDir, UUID.randomUUID().toString());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, changeSet.mTitle))) {
            contents.mNew.writeTo(out);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveFile(dir));
    }

    /**
     * Hands the contents to the callback before it returns.
     */
    public Task<DriveContents> openFile(DriveFile file, int mode, OpenFileCallback callback) {
        // The callback runs synchronously and never gets onProgress, unlike the real API's
        // asynchronous download.
        File contents = file.contents();
        if (contents == null) {
            IOException e = new IOException("no such file");
            callback.onError(e);
            return Tasks.forException(e);
        }
        DriveContents driveContents = new DriveContents(contents);
        callback.onContents(driveContents);
        return Tasks.forResult(driveContents);
    }

    public Task<Void> delete(DriveResource resource) {
        File dir = ((DriveFile) resource).mDir;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        return dir.delete() ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new IOException("not deleted"));
    }
}
