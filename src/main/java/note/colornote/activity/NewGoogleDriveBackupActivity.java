/*
 * Backs up the app's notes database to the hidden Drive app-data folder of a signed-in Google
 * account and restores it, either replacing local data or merging the backup's notes and labels
 * into it. Sign-in runs silently when the activity is created, or through the sign-in screen; then
 * the drive.appdata scope is checked or requested before a Drive client is built, and that client
 * must exist before any background task runs. Search, upload and download run as AsyncTasks that
 * list the app-data folder and match files by the database's name, sharing the found id through
 * mDbFileId. A downloaded copy lands in a cache folder, and a merge finishes when a "notes_loaded"
 * event arrives over EventBus.
 */
package note.colornote.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import note.colornote.DBManager;
import note.colornote.NotesLoader;
import note.colornote.R;
import note.colornote.Utils;
import note.colornote.model.Label;
import note.colornote.model.Note;

public class NewGoogleDriveBackupActivity extends BaseActivity {

    /**
     * Preference key set to true once the drive.appdata scope is confirmed granted, and removed
     * again by logout.
     */
    public static final String GDRIVE_WRITE_PERMISSION = "DRIVE_WRITE_PERMISSION";
    /**
     * Request codes that onActivityResult uses to tell the sign-in screen's result from the scope
     * consent screen's result.
     */
    private static final int RC_SIGN_IN = 1;
    private static final int RC_PERMISSION = 2;
    /**
     * Drive client built by buildDriveService; search, upload and download dereference it from
     * background threads, so it has to be built before they run.
     */
    Drive googleDriveService;
    TextView mStatus, mUserName, mLoginText, mEmail;
    DBManager mDbManager;
    /**
     * mDbFileId holds the Drive id of the backup file found by the last listing, shared by the
     * Downloader, the Uploader and upload; null means no match was found, and an empty string
     * marks a failed download. mTempDBPath is the cache folder, set by prepareTempDBPath, where a
     * downloaded backup is written.
     */
    String mDbFileId, mTempDBPath;
    /**
     * Counts taps on the header graphic for the logging toggle in init.
     */
    int mLogClick = 0;
    GoogleSignInClient mGoogleSignInClient;
    ProgressDialog mProgressDialog;
    View mRestore, mBackupNow;
    GoogleSignInAccount mGoogleAccount;
    /**
     * Replace-or-merge dialog, kept so onEvent can dismiss it when the reload finishes.
     */
    AlertDialog mConfirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_backup);
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers with priority 1, so onEvent receives string events only while the activity is
        // started; onStop undoes the registration.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.Log("onActivityResult : requestCode " + requestCode + " result code : " + resultCode);
        // Sign-in result: the account is read from the returned intent and handed to
        // handleSignInResult.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == RC_PERMISSION) {
            Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), driveScope)) {
                showError(getString(R.string.provide_drive_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
            } else {
                buildDriveService(mGoogleAccount);
                updateUI(mGoogleAccount);
                searchForBackup();
                // commit writes synchronously, so the flag is saved before control returns.
                mSP.edit().putBoolean(GDRIVE_WRITE_PERMISSION, true).commit();
            }
        }
    }

    void init() {
        // The temp folder is prepared first so mTempDBPath is set before any restore can run.
        prepareTempDBPath();
        mDbManager = DBManager.getInstance(this);
        findViewById(R.id.graphic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the fifth tap turns logging on; every other tap turns it off. So taps 1 to
                // 4 leave it off, tap 5 enables it, and tap 6 and later disable it again.
                mLogClick++;
                if (mLogClick == 5) {
                    mSP.edit().putBoolean("log_enabled", true).apply();
                    Utils.LOG_ENABLED = true;
                } else {
                    mSP.edit().putBoolean("log_enabled", false).apply();
                    Utils.LOG_ENABLED = false;
                }
                Utils.cLog("Enabled " + Utils.LOG_ENABLED);
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText(R.string.backup_restore);
        mStatus = findViewById(R.id.backup_status);
        mUserName = findViewById(R.id.user_name);
        mEmail = findViewById(R.id.user_email);
        mLoginText = findViewById(R.id.login_text);
        mRestore = findViewById(R.id.restore);
        mBackupNow = findViewById(R.id.backup_now);
        mProgressDialog = new ProgressDialog(this);
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restore();
            }
        });
        mBackupNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup();
            }
        });
        findViewById(R.id.action_back).setVisibility(View.VISIBLE);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mGoogleAccount == null) {
                    login();
                } else {
                    logout();
                }
            }
        });
        // Only the email is requested here; Drive access is asked for separately through
        // requestPermission.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Silent sign-in reuses an earlier session without showing UI. Each success path builds
        // the Drive client before calling updateUI and then searchForBackup, which needs the
        // client and appends to the name that updateUI sets.
        final Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        if (task.isComplete()) {
            // There's immediate result available; a failed task means no one is signed in.
            mGoogleAccount = task.isSuccessful() ? task.getResult() : null;
            if (mGoogleAccount != null) {
                buildDriveService(mGoogleAccount);
                updateUI(mGoogleAccount);
                searchForBackup();
            } else {
                updateUI(null);
            }
            Utils.Log("silent sign already complete");
        } else {
            // There's no immediate result ready, waits for the asynchronous callback.
            Utils.Log("silent sign in not complete");
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        // getResult throws when the task failed, and the catch below turns that
                        // into the signed-out screen.
                        mGoogleAccount = task.getResult();
                        if (mGoogleAccount != null) {
                            buildDriveService(mGoogleAccount);
                            updateUI(mGoogleAccount);
                            searchForBackup();
                            Utils.Log("silent sign complete. success");
                        } else {
                            Utils.Log("silent sign complete. fail");
                            updateUI(null);
                        }
                    } catch (Exception e) {
                        updateUI(null);
                        Utils.Log("exception : " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Runs after the interactive sign-in. getResult(ApiException.class) throws on failure, which
     * leaves the signed-out screen. On success the account is stored and shown, and
     * requestPermission then asks for the Drive scope or, if it is already granted, builds the
     * client directly.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            mGoogleAccount = account;
            updateUI(account);
            requestPermission();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Utils.cLog("signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }
    }

    /**
     * Opens the Google sign-in screen; its result comes back to onActivityResult with RC_SIGN_IN.
     */
    void login() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Re-reads the last signed-in account rather than trusting mGoogleAccount. With no account,
     * the error dialog signs out; with an account but no drive.appdata scope, the dialog asks for
     * the scope again; otherwise the user confirms and an Uploader runs. The Drive client is built
     * here if the earlier sign-in paths did not build it.
     */
    void backup() {
        mGoogleAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (mGoogleAccount == null) {
            showError(getString(R.string.drive_login_incomplete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });
        } else {
            if (googleDriveService == null) {
                buildDriveService(mGoogleAccount);
            }
            Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), driveScope)) {
                showError(getString(R.string.drive_login_incomplete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                });
            } else {
                showError("Confirm Backup", getString(R.string.confirm_backup), getString(R.string.backup), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Uploader().execute();
                    }
                }, getString(R.string.cancel), null);
            }
        }
    }

    /**
     * No sign-in check happens here; the restore button is made visible only by updateUI for an
     * unexpired account.
     */
    void restore() {
        new Downloader().execute();
    }

    /**
     * Has three states: a valid account shows its name, its email if present and both action
     * buttons; an expired account or no account hides them, and the two differ only in the status
     * text. INVISIBLE keeps the buttons' space in the layout, unlike GONE.
     */
    void updateUI(GoogleSignInAccount account) {
        if (account != null && !account.isExpired()) {
            mLoginText.setText(R.string.sign_out);
            mStatus.setText(R.string.hi);
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(account.getDisplayName());
            if (!TextUtils.isEmpty(account.getEmail())) {
                mEmail.setText(account.getEmail());
                mEmail.setVisibility(View.VISIBLE);
            }
            mBackupNow.setVisibility(View.VISIBLE);
            mRestore.setVisibility(View.VISIBLE);
        } else if (account != null && account.isExpired()) {
            mLoginText.setText(R.string.login);
            mStatus.setText("Login session expired");
            mUserName.setVisibility(View.GONE);
            mEmail.setVisibility(View.GONE);
            mBackupNow.setVisibility(View.INVISIBLE);
            mRestore.setVisibility(View.INVISIBLE);
        } else {
            mLoginText.setText(R.string.login);
            mStatus.setText(R.string.backup_slogan);
            mUserName.setVisibility(View.GONE);
            mEmail.setVisibility(View.GONE);
            mBackupNow.setVisibility(View.INVISIBLE);
            mRestore.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null account leaves googleDriveService unchanged. The credential is limited to the
     * drive.appdata scope, and the root URL comes from the drive_root_url preference, falling back
     * to Drive.DEFAULT_ROOT_URL when it is unset.
     */
    void buildDriveService(GoogleSignInAccount account) {
        if (account != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccount(account.getAccount());
            googleDriveService = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("AppName")
                    .setRootUrl(mSP.getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                    .build();
        }
    }

    /**
     * If the last signed-in account lacks the scope, the consent screen opens and onActivityResult
     * handles RC_PERMISSION. Otherwise the work that result would do happens here at once.
     */
    void requestPermission() {
        Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
        if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), driveScope)) {
            GoogleSignIn.requestPermissions(
                    this,
                    RC_PERMISSION,
                    GoogleSignIn.getLastSignedInAccount(this),
                    driveScope);
        } else {
            buildDriveService(GoogleSignIn.getLastSignedInAccount(this));
            searchForBackup();
            mSP.edit().putBoolean(GDRIVE_WRITE_PERMISSION, true).commit();
            Toast.makeText(this, "Already has permissions", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the backup's last modified time, stores it under LAST_BACKUP and appends a last-backup
     * line to the user name text. Because it appends, it expects updateUI to have set the name
     * first.
     */
    void searchForBackup() {
        class SearchBackupTask extends AsyncTask<Void, Void, Long> {

            String fileID = null;

            @Override
            protected Long doInBackground(Void... voids) {
                long modifiedTime = 0;
                try {
                    // Only the first page of up to 10 app-data files is read; when several files
                    // share the database name, the last one listed wins.
                    FileList result = googleDriveService.files().list()
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, modifiedTime)")
                            .setPageSize(10)
                            .execute();
                    Utils.Log("file count : " + result.getFiles().size());
                    String dbFileName = mDbManager.getDatabaseName();
                    for (File file : result.getFiles()) {
                        if (dbFileName.equals(file.getName())) {
                            fileID = file.getId();
                            modifiedTime = file.getModifiedTime().getValue();
                            mSP.edit().putLong("LAST_BACKUP", modifiedTime).commit();
                            Utils.Log("modified time : " + file.getModifiedTime().toString() + " - " + modifiedTime);
                        }
                        Utils.Log(String.format("Found file: %s (%s)\n",
                                file.getName(), file.getId()));
                    }
                } catch (IOException e) {
                    Utils.Log("exception " + e.getMessage());
                    e.printStackTrace();
                }
                // Stays 0 when no file matches or the listing fails, and onPostExecute shows that
                // as NA.
                return modifiedTime;
            }

            @Override
            protected void onPostExecute(Long aLong) {
                if (mUserName != null) {
                    if (aLong.longValue() != 0) {
                        Date date = new Date(aLong.longValue());
                        // The pattern gives 12-hour time with AM/PM, then the abbreviated month,
                        // the day and the year.
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, MMM d yyyy");
                        mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), sdf.format(date)));
                    } else {
                        mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
                    }
                }
                super.onPostExecute(aLong);
            }
        }
        new SearchBackupTask().execute();
    }

    void logout() {
        // Signing out clears the account and the screen, then drops the stored last backup time
        // and the permission flag from the note_prefs preferences.
        mGoogleSignInClient.signOut();
        mGoogleAccount = null;
        updateUI(null);
        SharedPreferences sp = getSharedPreferences("note_prefs", MODE_PRIVATE);
        sp.edit().remove("LAST_BACKUP").commit();
        sp.edit().remove(GDRIVE_WRITE_PERMISSION).commit();
    }

    /* ----------------------      Downloader     ----------------- */

    class Downloader extends AsyncTask<Void, Void, Boolean> {

        /**
         * Blocks the screen with a non-cancelable progress dialog while the listing and download
         * run.
         */
        @Override
        protected void onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(NewGoogleDriveBackupActivity.this);
                mProgressDialog.setMessage(getString(R.string.please_wait));
            }
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            super.onPreExecute();
        }

        /**
         * Lists up to 100 app-data files, keeps the id of the last one named like the local
         * database file, and downloads it to mTempDBPath/noteit, replacing any earlier copy.
         * Returns false when no file matches or when any step throws.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                FileList result = googleDriveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageSize(100)
                        .execute();
                Utils.Log("file count : " + result.getFiles().size());
                // find target DB
                mDbFileId = null;
                SQLiteDatabase db = mDbManager.getWritableDatabase();
                java.io.File dbfile = new java.io.File(db.getPath());
                for (File file : result.getFiles()) {
                    if (dbfile.getName().equals(file.getName())) {
                        mDbFileId = file.getId();
                    }
                    Utils.Log(String.format("Found file: %s (%s)\n",
                            file.getName(), file.getId()));
                }
                if (mDbFileId == null) {
                    Utils.log("backup not found...");
                    return false;
                }
                // download backup
                java.io.File filesDir = getFilesDir();
                Utils.Log("storage folder " + filesDir.getAbsolutePath());
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                // startMerge reads this same noteit path, so the two names must stay in step.
                java.io.File backupDB = new java.io.File(mTempDBPath, "noteit");
                if (backupDB.exists()) {
                    backupDB.delete();
                }
                // try-with-resources closes the stream even when the download throws.
                try (FileOutputStream fos = new FileOutputStream(backupDB)) {
                    googleDriveService.files().get(mDbFileId).executeMediaAndDownloadTo(fos);
                }
                Utils.log("Download complete...");
            } catch (Exception e) {
                Utils.Log("exception : " + e.getMessage());
                e.printStackTrace();
                // An empty id tells a failed listing from a missing backup; upload treats it as
                // no backup.
                if (mDbFileId == null) mDbFileId = "";
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mProgressDialog.dismiss();
            if (aBoolean) {
                confirmDialog();
            } else {
                if (mDbFileId == null) {
                    showError(getString(R.string.backup_not_found), null);
                } else {
                    showError(getString(R.string.problem_downloading), null);
                }
            }
            super.onPostExecute(aBoolean);
        }
    }

    /* ----------------------      Uploader      ---------------------*/

    class Uploader extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(NewGoogleDriveBackupActivity.this);
                mProgressDialog.setMessage(getString(R.string.uploading_data));
            }
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                FileList result = googleDriveService.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageSize(100)
                        .execute();
                Utils.Log("file count : " + result.getFiles().size());
                String dbFileName = mDbManager.getDatabaseName();
                for (File file : result.getFiles()) {
                    if (dbFileName.equals(file.getName())) {
                        mDbFileId = file.getId();
                    }
                    Utils.Log(String.format("Found file: %s (%s)\n",
                            file.getName(), file.getId()));
                }
                // upload creates a new file when mDbFileId is null or empty, and otherwise
                // overwrites the file that was found.
                upload();
                mSP.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
            } catch (IOException e) {
                Utils.Log("exception : " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The progress dialog is dismissed before the result message appears, whichever way
            // the upload went.
            mProgressDialog.dismiss();
            if (aBoolean) {
                showError(getString(R.string.upload_success), null);
                mProgressDialog.dismiss();
            } else {
                showError(getString(R.string.upload_error), null);
            }
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Uploads the live database file under its own name, with the app-data folder as its parent,
     * so it stays out of the user's normal Drive file list.
     */
    void upload() throws IOException {
        SQLiteDatabase db = mDbManager.getWritableDatabase();
        java.io.File dbfile = new java.io.File(db.getPath());
        File body = new File();
        body.setName(dbfile.getName());
        body.setParents(Collections.singletonList("appDataFolder"));
        createOrUpdateDriveFile(mDbFileId, body, dbfile);
    }

    /**
     * An empty or null fileId creates a new Drive file from fileMetadata and asks only for its id
     * back. Otherwise the content of the existing file is replaced, and the empty metadata object
     * leaves its name and parent as they are. The content is sent with the application/json type.
     */
    void createOrUpdateDriveFile(String fileId, File fileMetadata, java.io.File fileContent)
            throws IOException {

        FileContent mediaContent = new FileContent("application/json", fileContent);

        if (TextUtils.isEmpty(fileId)) {
            File file = googleDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
            Utils.Log("File ID: " + file.getId());
        } else {
            File file = new File();
            googleDriveService.files().update(fileId, file, mediaContent).execute();
        }
    }

    /* --------------------- Data Replace and Merge ------------------------ */

    // create a temp folder for the downloaded backup.
    public void prepareTempDBPath() {
        // The downloaded backup lives in the app cache under temp_dropbox; the folder is recreated
        // and its absolute path is kept in mTempDBPath.
        java.io.File cacheDir = getCacheDir();
        java.io.File tempDir = new java.io.File(cacheDir.getAbsolutePath() + "/temp_dropbox");
        if (tempDir.exists()) {
            tempDir.delete();
        }
        tempDir.mkdir();
        mTempDBPath = tempDir.getAbsolutePath();
    }

    /**
     * In this custom dialog, the first button replaces local data with the download and the second
     * merges it in. The window background is made transparent so only the inflated layout's own
     * drawing shows, and the dialog is kept in mConfirmDialog for onEvent.
     */
    void confirmDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_restore, null);
        Typeface bold = Typeface.createFromAsset(this.getAssets(), "Nexa Bold.otf");
        ((TextView) v.findViewById(R.id.title_text)).setTypeface(bold);
        v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReplace();
            }
        });
        v.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMerge();
            }
        });
        ab.setView(v);
        mConfirmDialog = ab.create();
        mConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mConfirmDialog.show();
    }

    /**
     * Hands the temp folder holding the downloaded noteit file to replaceDatabase.
     */
    void startReplace() {
        replaceDatabase(mTempDBPath);
        Utils.Log("Data replaced...");
    }

    /**
     * Opens the downloaded file as a SQLite database, reads all its notes and labels with
     * DBManager, then closes and deletes the file before touching local data. Each backup note and
     * label is then added to the local database, the result is set to OK, and a NotesLoader
     * reloads notes through a weak reference to the application context. The success dialog waits
     * for the "notes_loaded" event.
     */
    void startMerge() {
        java.io.File backupDB = new java.io.File(mTempDBPath + "/noteit");
        Utils.Log("backup db exists : " + backupDB.exists() + " path : " + backupDB.getAbsolutePath() + " size: " + backupDB.length());
        SQLiteDatabase backupDBObject = SQLiteDatabase.openOrCreateDatabase(backupDB.getAbsolutePath(), null);
        // load all data
        DBManager dbManager = DBManager.getInstance(this);
        ArrayList<Note> backupNotes = dbManager.loadNotes(backupDBObject);
        ArrayList<Label> backupLabels = dbManager.loadLabels(backupDBObject);
        backupDBObject.close();
        backupDB.delete();
        dbManager.loadNotes(null);
        dbManager.loadLabels(null);
        // import notes and labels
        for (Note note : backupNotes) {
            dbManager.addNote(note);
        }
        for (Label tag : backupLabels) {
            dbManager.addTag(tag);
        }
        setResult(RESULT_OK);
        NotesLoader loader = new NotesLoader();
        loader.mContext = new WeakReference<>(getApplicationContext());
        loader.execute();
        Utils.Log("Data merged...");
    }

    /**
     * EventBus calls this for posted strings while the activity is registered. Only "notes_loaded"
     * is acted on: it closes the replace-or-merge dialog and shows a success message whose button
     * sets RESULT_OK and closes the activity.
     */
    public void onEvent(String event) {
        if ("notes_loaded".equals(event)) {
            mConfirmDialog.dismiss();
            showError(getString(R.string.data_restore_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

}
