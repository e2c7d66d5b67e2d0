/*
 * Backs up the app's SQLite database file to the signed-in Google account's Drive app-data folder
 * as a WorkManager job. startWork wraps the run in a CallbackToFutureAdapter future and keeps its
 * completer in mCompleter. onCreate then tries a silent Google sign-in and builds the Drive client
 * from the account. searchForBackup runs BackupTask, which lists the app-data files, updates the
 * one named after the database or creates it, and records LAST_BACKUP. Each of the shown endings
 * calls stopSelf, which completes the future with success: no account, a sign-in exception, or the
 * finished task.
 */
package note.colornote.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import note.colornote.DBManager;
import note.colornote.Utils;

public class GDriveBackupWorker extends ListenableWorker {

    /**
     * Assigned inside getFuture's resolver before onCreate runs, so every later stopSelf has a
     * completer to set; completing it is what tells WorkManager the work has ended.
     */
    CallbackToFutureAdapter.Completer<Result> mCompleter;
    /**
     * Opened in onCreate before buildDriveService runs; buildDriveService reads drive_root_url
     * from it and BackupTask writes LAST_BACKUP into it.
     */
    SharedPreferences mSp;
    GoogleSignInAccount mGoogleSignInAccount;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Stays null until buildDriveService runs with an account; BackupTask and
     * createOrUpdateDriveFile dereference it, so searchForBackup is only called after a build.
     */
    Drive googleDriveService;


    public GDriveBackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return startBackup();
    }

    @SuppressLint("RestrictedApi")
    ListenableFuture<Result> startBackup() {
        // getFuture calls the resolver at once on the calling thread; the returned string serves
        // only as a debug label for the future.
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    mCompleter = completer;
                    onCreate();
                    return "AsyncApi.load operation";
                });
    }


    void stopSelf(){
        Utils.Log("Backupworker complete!");
        // Once the completer has been set, further set calls are ignored, so a second stopSelf
        // does not change the result.
        mCompleter.set(Result.success());
    }

    public void onCreate() {

        Utils.Log("gdrive backup worker started...");

        mSp = getApplicationContext().getSharedPreferences("note_prefs", Context.MODE_PRIVATE);
        String accountEmail = mSp.getString("google_account", null);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
        // silentSignIn can hand back a task that has already finished when a cached sign-in is
        // valid, so both the immediate and the callback case are handled.
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        if (task.isComplete()) {
            // A failed immediate task gives null here instead of throwing, which leads straight to
            // stopSelf.
            mGoogleSignInAccount = task.isSuccessful() ? task.getResult() : null;
            if(mGoogleSignInAccount != null) {
                buildDriveService(mGoogleSignInAccount);
                searchForBackup();
            }
            else{
                stopSelf();
            }
            // There's immediate result available.
            Utils.Log("silent sign already complete");
        } else {
            Utils.Log("silent sign in not complete");
            // There's no immediate result ready, waits for the async callback.
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        // getResult throws on a failed task; the catch below turns that into
                        // stopSelf so the future still completes.
                        mGoogleSignInAccount = task.getResult();
                        if(mGoogleSignInAccount != null) {
                            buildDriveService(mGoogleSignInAccount);
                            searchForBackup();
                            Utils.Log("silent sign complete. success");
                        }
                        else{
                            Utils.Log("silent sign complete. fail");
                            stopSelf();
                        }
                    }
                    catch (Exception e){
                        stopSelf();
                        Utils.Log("exception : "+e.getMessage());
                    }
                }
            });
        }
    }




    void searchForBackup(){
        // The Drive execute calls are blocking network I/O, so they run in doInBackground, off the
        // thread that started the worker.
        new BackupTask().execute();
    }

    class BackupTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            DBManager dbManager = DBManager.getInstance(getApplicationContext());
            try {
                // Only this first page, of at most 100 app-data files, is examined; nextPageToken
                // is requested but not followed.
                FileList result = googleDriveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageSize(100)
                        .execute();

                String fileId = "";
                Utils.Log("file count : "+result.getFiles().size());

                String nameToSearch = dbManager.getDatabaseName();
                for (com.google.api.services.drive.model.File file : result.getFiles()) {

                    // If several files share the database name, the last one listed wins. With no
                    // match, fileId stays empty and upload() creates a new file.
                    if(nameToSearch.equals(file.getName())) {
                        fileId = file.getId();
                    }

                    Utils.Log(String.format("Found file: %s (%s)\n" ,file.getName(),file.getId()));
                }

                upload(fileId);
                // commit writes synchronously, which is fine on this background thread; the
                // timestamp is only stored when upload returned without an IOException.
                mSp.edit().putLong("LAST_BACKUP",System.currentTimeMillis()).commit();

            }
            catch (IOException e){
                Utils.Log("exception : "+e.getMessage());
                e.printStackTrace();
                // On an IOException no timestamp is saved, but onPostExecute still runs with
                // false.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            Utils.Log("backup task complete");
            // The success flag is not consulted; stopSelf reports Result.success() whether the
            // upload worked or not.
            stopSelf();
            super.onPostExecute(success);
        }
    }

    void buildDriveService(GoogleSignInAccount account){
        // The credential is limited to the DRIVE_APPDATA scope, so only the hidden per-app folder
        // is reachable. The root URL is Drive.DEFAULT_ROOT_URL unless the drive_root_url
        // preference overrides it.
        if(account != null){

            // Use the authenticated account to sign in to the Drive service.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_APPDATA));
            // The Android Account from the sign-in is the one the credential fetches OAuth tokens
            // for.
            credential.setSelectedAccount(account.getAccount());
            googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("AppName")
                            .setRootUrl(mSp.getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                            .build();

        }
    }

    void upload(String fileId) throws IOException{
        // The open database supplies the on-disk path. Its file name must equal
        // DBManager.getDatabaseName() for the next run to find and update this file instead of
        // creating another.
        SQLiteDatabase db = DBManager.getInstance(getApplicationContext()).getWritableDatabase();
        File dbFile = new File(db.getPath());
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setName(dbFile.getName());
        // The appDataFolder parent puts a newly created file in the same hidden space that
        // BackupTask lists.
        metadata.setParents(Collections.singletonList("appDataFolder"));

        createOrUpdateDriveFile(fileId,metadata,dbFile);
    }

    void createOrUpdateDriveFile(String fileToUpdate, com.google.api.services.drive.model.File metadata, File databaseFile) throws IOException {
        FileContent mediaContent = new FileContent("application/json", databaseFile);
        // A null or empty id means no match was found, so a new file is created with the name and
        // parent metadata and only its id is requested back.
        if (TextUtils.isEmpty(fileToUpdate)) {
            com.google.api.services.drive.model.File file = googleDriveService.files().create(metadata, mediaContent)
                    .setFields("id")
                    .execute();
            Utils.Log("Created new backup File ID: " + file.getId());
        } else {
            // An empty metadata object is sent so the update replaces only the content and leaves
            // the name and parent as they are.
            com.google.api.services.drive.model.File content = new com.google.api.services.drive.model.File();
            googleDriveService.files().update(fileToUpdate, content, mediaContent)
                    .execute();
            Utils.Log("Updated backup File ID: " + fileToUpdate);
        }
    }
}
