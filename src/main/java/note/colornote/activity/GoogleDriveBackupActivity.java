/*
 * Lets a signed-in Google account back up the app's notes database to the Drive app folder, and
 * restore it from there by replacing or merging. Sign-in builds the Drive clients that every later
 * Drive call uses. The saved "google_account" pref lets a later visit rebuild them. Backup deletes
 * every app-folder file titled "noteit" and then uploads the local database file. Restore syncs
 * Drive, finds a "noteit" file, downloads it to a cache folder and asks whether to replace or
 * merge. One ProgressDialog is shared by all these steps, and each step's final callback dismisses
 * it.
 */
package note.colornote.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.widget.DataBufferAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import note.colornote.DBManager;
import note.colornote.MetadataComparator;
import note.colornote.NotesLoader;
import note.colornote.R;
import note.colornote.ResultsAdapter;
import note.colornote.Utils;
import note.colornote.model.Label;
import note.colornote.model.Note;

/**
 * Screen for Drive backup and restore; every Drive request it makes is asynchronous, and results
 * come back through task listeners.
 */
public class GoogleDriveBackupActivity extends BaseActivity {
    /**
     * Request code for the sign-in intent; onActivityResult handles only this code.
     */
    public static final int ACTIVITY_GOOGLE_SIGN_IN = 0;
    /**
     * Request code for the USE_CREDENTIALS prompt, matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST = 1;
    /**
     * Built in init with the Drive app-folder scope; gives the sign-in intent and handles
     * sign-out.
     */
    GoogleSignInClient mGoogleSignInClient;
    private DataBufferAdapter<Metadata> mResultsAdapter;
    /**
     * Null until sign-in succeeds or checkLoginStatus restores it; the login button sets it to
     * null on sign-out.
     */
    GoogleSignInAccount mGoogleSignInAccount;
    /**
     * Null until an account is known; restore and the upload sync dereference it, and the backup
     * and restore buttons are shown only in the signed-in state.
     */
    DriveClient mDriveClient;
    /**
     * Read through getDriveResourceClient by every folder lookup, query, download, delete and
     * upload.
     */
    DriveResourceClient mDriveResourceClient;
    /**
     * One dialog shared by upload, restore and sync; whichever callback ends a flow dismisses it.
     */
    ProgressDialog mProgressDialog;
    /**
     * Prefs file "note_prefs", holding the "google_account" flag and the "LAST_BACKUP" time in
     * milliseconds.
     */
    SharedPreferences mSP;
    TextView mStatus;
    TextView mUserName;
    TextView mEmail;
    View mBackupNow;
    View mRestore;
    TextView mLoginText;
    /**
     * Its writable database's file is the one createFileInAppFolder uploads.
     */
    DBManager mDbManager;
    /**
     * Created by confirmDialog and dismissed by onEvent once the merged notes have loaded.
     */
    AlertDialog mConfirmDialog;
    /**
     * Set only by prepareTempDBPath, called from downloadFile. startReplace and startMerge read it.
     */
    String mTempDBPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_backup);
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The second argument is the EventBus subscriber priority; while registered, String events
        // reach onEvent.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once unregistered, a "notes_loaded" event posted while the screen is stopped never
        // reaches onEvent.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run after setContentView, because it looks up the layout's views; the sign-in client is
     * built before checkLoginStatus.
     */
    void init() {
        mSP = getSharedPreferences("note_prefs", Activity.MODE_PRIVATE);
        mResultsAdapter = new ResultsAdapter(this);
        mDbManager = DBManager.getInstance(this);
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
                // The button toggles: a live account signs out, and anything else (null or
                // expired) starts sign-in.
                if (mGoogleSignInAccount != null && !mGoogleSignInAccount.isExpired()) {
                    mGoogleSignInAccount = null;
                    mGoogleSignInClient.signOut();
                    // With the pref removed, the next checkLoginStatus leaves the account null, so
                    // the signed-out view shows.
                    mSP.edit().remove("google_account").commit();
                    checkLoginStatus();
                } else {
                    // requestPermission returns true when it has opened the system prompt; login
                    // then waits for onRequestPermissionsResult.
                    if (!requestPermission()) {
                        login();
                    }
                }
            }
        });
        mGoogleSignInClient = buildGoogleSignInClient(this);
        checkLoginStatus();
    }


    /**
     * Recreates cacheDir/temp_dropbox and records its absolute path in mTempDBPath; downloadFile
     * calls it before writing the "noteit" copy there.
     */
    public void prepareTempDBPath() {
        File cacheDir = getCacheDir();
        File tempDir = new File(cacheDir.getAbsolutePath() + "/temp_dropbox");
        if (tempDir.exists())
            tempDir.delete();
        tempDir.mkdir();
        mTempDBPath = tempDir.getAbsolutePath();
    }

    /**
     * Returns true only when USE_CREDENTIALS is missing and the request has been sent; false means
     * it is already granted and the caller may log in at once.
     */
    private boolean requestPermission() {
        boolean request = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_CREDENTIALS) != PackageManager.PERMISSION_GRANTED) {
            request = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.USE_CREDENTIALS},
                    PERMISSION_REQUEST);
        }
        return request;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // Starts as true and becomes false on any denied entry; an empty grantResults array
            // leaves it true, so login still runs.
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                login();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static so it can be built from any Context; asks for the default sign-in data plus the Drive
     * app-folder scope, the only folder this screen reads or writes.
     */
    public static GoogleSignInClient buildGoogleSignInClient(Context context) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        return GoogleSignIn.getClient(context, signInOptions);
    }

    void login() {
        Intent intent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(intent, ACTIVITY_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in result is handled; a failed or cancelled sign-in becomes a failed task,
        // and its listener only logs.
        switch (requestCode) {
            case ACTIVITY_GOOGLE_SIGN_IN:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                updateViewWithGoogleSignInAccountTask(task);
                break;
        }
    }

    /**
     * The pref only says whether to trust the last signed-in account; when it is empty, the fields
     * keep their current values.
     */
    void checkLoginStatus() {
        // check if user is logged in
        if (!TextUtils.isEmpty(mSP.getString("google_account", null))) {
            // Any exception here is only printed, so the Drive clients may stay null;
            // updateDisplay still runs with whatever account was set.
            try {
                mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
                mDriveClient = Drive.getDriveClient(getApplicationContext(), mGoogleSignInAccount);
                mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), mGoogleSignInAccount);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        updateDisplay(mGoogleSignInAccount);
    }


    /**
     * Opens the Drive file read-only and copies it into mTempDBPath/noteit in 512-byte chunks; on
     * success it swaps the progress dialog for the replace-or-merge dialog.
     */
    void downloadFile(final DriveFile driveFile) {
        getDriveResourceClient()
                .openFile(driveFile, DriveFile.MODE_READ_ONLY, new OpenFileCallback() {
                    @Override
                    public void onContents(DriveContents contents) {
                        // The temp path must exist before the File below is built, because
                        // startReplace and startMerge read this same path later.
                        prepareTempDBPath();
                        InputStream inputStream = contents.getInputStream();
                        // check file exists, if it does delete it
                        File file = new File(mTempDBPath, "noteit");
                        if (file.exists())
                            file.delete();
                        Utils.Log(file.getAbsolutePath() + " present " + file.exists());
                        // Both streams are closed however the copy ends; a failed copy is shown as
                        // a download problem and offers no restore.
                        try (inputStream; OutputStream output = new FileOutputStream(file)) {
                            int count = 0;
                            byte data[] = new byte[512];
                            // read returns -1 at end of stream, so the loop ends after the last
                            // partial chunk; a 1300-byte file is written as 512, 512 and 276
                            // bytes.
                            while ((count = inputStream.read(data, 0, 512)) > 0) {
                                output.write(data, 0, count);
                            }
                        } catch (FileNotFoundException e) {
                            Utils.Log("error 1 : " + e.getMessage());
                            e.printStackTrace();
                            onError(e);
                            return;
                        } catch (IOException e) {
                            Utils.Log("error 2 : " + e.getMessage());
                            e.printStackTrace();
                            onError(e);
                            return;
                        }
                        Utils.Log("downloaded file size : " + file.length());
                        // The progress dialog closes before the choice is shown; the chosen action
                        // then takes over the flow.
                        mProgressDialog.dismiss();
                        confirmDialog();
                    }

                    // Progress is ignored; the dialog keeps its "please wait" message for the
                    // whole download.
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {

                    }

                    @Override
                    public void onError(Exception e) {
                        // Reached from the Drive callback and from both copy catch blocks, so
                        // every download failure ends the same way.
                        mProgressDialog.dismiss();
                        showError(getString(R.string.problem_downloading), null);
                    }
                });

    }


    /**
     * Replaces the local database with the downloaded copy at cacheDir/temp_dropbox/noteit, so
     * downloadFile must have set mTempDBPath first.
     */
    void startReplace() {
        replaceDatabase(mTempDBPath);
    }


    /**
     * Only "notes_loaded" is acted on, and mConfirmDialog must already exist; other String events
     * are ignored. The success dialog's button sets RESULT_OK and closes the screen.
     */
    public void onEvent(String message) {
        if ("notes_loaded".equals(message)) {
            mConfirmDialog.dismiss();
            showError(getString(R.string.data_restore_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Reads every note and label out of the downloaded database, then adds each to the local store
     * through DBManager. It then starts NotesLoader, and the confirm dialog stays open until
     * onEvent sees "notes_loaded".
     */
    void startMerge() {
        // downloaded backup database
        File source = new File(mTempDBPath + "/noteit");
        Utils.Log("backup db exists : " + source.exists() + " path : " + source.getAbsolutePath() + " size: " + source.length());

        // The downloaded copy is opened as its own database, apart from the local one DBManager
        // uses.
        SQLiteDatabase backupDatabase = SQLiteDatabase.openOrCreateDatabase(source.getAbsolutePath(), null);

        DBManager dbManager = DBManager.getInstance(GoogleDriveBackupActivity.this);

        ArrayList<Note> backupNotes = dbManager.loadNotes(backupDatabase);
        ArrayList<Label> backupLabels = dbManager.loadLabels(backupDatabase);
        // The backup database is closed and its file deleted before any local writes, so the temp
        // copy does not outlive the merge.
        backupDatabase.close();
        source.delete();
        // These null-argument loads run before the adds below, so the additions start from the
        // local database's state.
        dbManager.loadNotes(null);
        dbManager.loadLabels(null);

        for (Note note : backupNotes) {
            dbManager.addNote(note);
        }

        for (Label label : backupLabels) {
            dbManager.addTag(label);
        }

        // RESULT_OK is set now, so the caller sees a success result even if the user leaves before
        // the reload ends.
        setResult(Activity.RESULT_OK);
        NotesLoader loader = new NotesLoader();
        // A WeakReference to the application context keeps the background loader from holding this
        // activity.
        loader.mContext = new WeakReference<Context>(getApplicationContext());
        loader.execute();
    }


    /**
     * Shows one of three states: a live account shows the name, the email and both actions. An
     * expired account shows a login prompt with an expiry message, and null shows the slogan.
     * INVISIBLE keeps the action buttons' space while stopping any Drive call without an account.
     */
    void updateDisplay(GoogleSignInAccount account) {
        if (account != null && !account.isExpired()) {
            mLoginText.setText(R.string.sign_out);
            mStatus.setText(R.string.hi);
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(account.getDisplayName());
            // The email view is shown only for a non-empty address; otherwise its visibility stays
            // as it was.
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

    void backup() {
        mProgressDialog.setMessage(getString(R.string.uploading_data));
        mProgressDialog.show();
        // Backup is done as delete-then-upload: deleteBackup ends by calling
        // createFileInAppFolder.
        deleteBackup();
    }

    void restore() {
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.show();
        // sync drive before searching for the backup
        mDriveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Utils.Log("data sync before restore success ");
                searchForBackup();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mProgressDialog.dismiss();
                        showError(getString(R.string.problem_downloading), null);
                    }
                });


    }

    /**
     * Looks for app-folder children titled "noteit" and downloads one of them; finding none ends
     * the restore with "backup not found".
     */
    void searchForBackup() {
        getDriveResourceClient().getAppFolder()
                .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "noteit"))
                                .build();
                        getDriveResourceClient()
                                .queryChildren(driveFolder, query)
                                .addOnSuccessListener(GoogleDriveBackupActivity.this, new OnSuccessListener<MetadataBuffer>() {
                                    @Override
                                    public void onSuccess(MetadataBuffer metadataBuffer) {
                                        Utils.Log("count: " + metadataBuffer.getCount());
                                        int count = metadataBuffer.getCount();
                                        DriveFile driveFile = null;
                                        // Each pass overwrites driveFile, so the last entry in
                                        // buffer order is used; with two matches, index 1 is
                                        // downloaded.
                                        for (int i = 0; i < count; i++) {
                                            Metadata metadata = metadataBuffer.get(i);
                                            Utils.Log(i + " : " + metadata.getOriginalFilename());
                                            driveFile = metadata.getDriveId().asDriveFile();
                                        }
                                        // The DriveFile handle was taken before release, and the
                                        // buffer must be released once read.
                                        metadataBuffer.release();
                                        // download file and confirm restore with user
                                        if (driveFile != null)
                                            downloadFile(driveFile);
                                        else {
                                            mProgressDialog.dismiss();
                                            showError(getString(R.string.backup_not_found), null);
                                        }
                                    }
                                })
                                .addOnFailureListener(GoogleDriveBackupActivity.this, e -> {
                                    mProgressDialog.dismiss();
                                    showError(getString(R.string.problem_downloading), null);
                                    Utils.Log("Error retrieving files");
                                });
                    }
                });
    }

    /**
     * Deletes every app-folder child titled "noteit" and then starts the upload; failing to find
     * the folder or to run the query ends the backup with the upload error.
     */
    private void deleteBackup() {
        getDriveResourceClient().getAppFolder()
                .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "noteit"))
                                .build();
                        getDriveResourceClient()
                                .queryChildren(driveFolder, query)
                                .addOnSuccessListener(GoogleDriveBackupActivity.this, new OnSuccessListener<MetadataBuffer>() {
                                    @Override
                                    public void onSuccess(MetadataBuffer metadataBuffer) {
                                        Utils.Log("drive count: " + metadataBuffer.getCount());
                                        int count = metadataBuffer.getCount();
                                        for (int i = 0; i < count; i++) {
                                            Metadata metadata = metadataBuffer.get(i);
                                            Utils.Log(i + " : " + metadata.getOriginalFilename());
                                            DriveFile driveFile = metadata.getDriveId().asDriveFile();
                                            // destroy old files and create new one
                                            deleteFile(driveFile);
                                        }
                                        metadataBuffer.release();
                                        createFileInAppFolder();
                                    }
                                })
                                .addOnFailureListener(GoogleDriveBackupActivity.this, e -> {
                                    Utils.Log("Error retrieving files");
                                    mProgressDialog.dismiss();
                                    showError(getString(R.string.upload_error), null);
                                });
                    }
                })
                .addOnFailureListener(this, e -> {
                    mProgressDialog.dismiss();
                    showError(getString(R.string.upload_error), null);
                });
    }


    /**
     * Runs after the post-sign-in sync. It sorts the "noteit" files with MetadataComparator and
     * stores the first one's creation time as LAST_BACKUP. With no matches, the pref is left
     * unchanged.
     */
    private void getBackupTime() {
        getDriveResourceClient().getAppFolder()
                .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        Query query = new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TITLE, "noteit"))
                                .build();
                        getDriveResourceClient()
                                .queryChildren(driveFolder, query)
                                .addOnSuccessListener(GoogleDriveBackupActivity.this, new OnSuccessListener<MetadataBuffer>() {
                                    @Override
                                    public void onSuccess(MetadataBuffer metadataBuffer) {
                                        // The null check lets this run whether or not init created
                                        // the dialog; it is dismissed on success even when nothing
                                        // is found.
                                        if (mProgressDialog != null)
                                            mProgressDialog.dismiss();
                                        Utils.Log("drive count: " + metadataBuffer.getCount());
                                        int count = metadataBuffer.getCount();
                                        List<Metadata> metadataList = new ArrayList<>();
                                        for (int i = 0; i < count; i++) {
                                            // Copied into a list because the comparator sort needs
                                            // a mutable List, which the buffer is not.
                                            metadataList.add(metadataBuffer.get(i));
                                        }
                                        Collections.sort(metadataList, new MetadataComparator());
                                        if (count > 0) {
                                            // first entry after sorting gives the backup time
                                            Metadata metadata = metadataList.get(0);
                                            Date date = metadata.getCreatedDate();
                                            mSP.edit().putLong("LAST_BACKUP", date.getTime()).commit();
                                            Utils.Log("last backup found : " + new SimpleDateFormat("h:mm a, MMM dd").format(Long.valueOf(date.getTime())));
                                        }
                                        // Released only after the Metadata used above has been
                                        // read.
                                        metadataBuffer.release();
                                    }
                                })
                                .addOnFailureListener(GoogleDriveBackupActivity.this, e -> {
                                    Utils.Log("error getting backup time");
                                    mProgressDialog.dismiss();
                                    showError(getString(R.string.problem_check), null);
                                });
                    }
                });
    }

    /**
     * A successful delete does nothing more; a failed one closes the screen, even while the upload
     * started by deleteBackup may still be running.
     */
    private void deleteFile(DriveFile file) {
        getDriveResourceClient().delete(file).addOnSuccessListener(this, aVoid -> {

        })
                .addOnFailureListener(this, e -> finish());
    }


    /**
     * Verify that backup is a valid database file
     */
    private boolean verifyDB(String path) {
        // Reports true only if the file opens and queries on both the "notes" and "folders" tables
        // succeed; any exception leaves it false.
        boolean valid = false;
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (db.isOpen()) {
                Cursor cursor = db.rawQuery("select * from notes", null);
                // getCount makes the cursor run the query, so a file that is not a readable notes
                // database fails here.
                cursor.getCount();
                cursor.close();

                cursor = db.rawQuery("select * from folders", null);
                cursor.close();

                db.close();
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * On success it stores the account and saves the email as the restore flag. It then builds
     * both Drive clients, refreshes the view, syncs, and reads the last backup time. On failure it
     * only logs, and the view stays as it was.
     */
    private void updateViewWithGoogleSignInAccountTask(
            Task<GoogleSignInAccount> successfulSignInTask) {
        Utils.Log("Update view with sign in account task");
        successfulSignInTask
                .addOnSuccessListener(
                        new OnSuccessListener<GoogleSignInAccount>() {
                            @Override
                            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                                mGoogleSignInAccount = googleSignInAccount;
                                // checkLoginStatus restores the account on the next visit only
                                // when this pref is set.
                                mSP.edit().putString("google_account", googleSignInAccount.getEmail()).commit();
                                Utils.Log("Sign in success : " + googleSignInAccount.getEmail());

                                Utils.Log("Sign in success : \n "
                                        + googleSignInAccount.getDisplayName()
                                        + "\n " + googleSignInAccount.getId());
                                // These clients must be set before getBackupTime runs, because it
                                // reaches Drive through getDriveResourceClient.
                                mDriveClient = Drive.getDriveClient(getApplicationContext(), googleSignInAccount);
                                mDriveResourceClient =
                                        Drive.getDriveResourceClient(getApplicationContext(), googleSignInAccount);
                                updateDisplay(googleSignInAccount);
                                mProgressDialog.setMessage(getString(R.string.data_sync_progress));
                                mProgressDialog.show();
                                mDriveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Utils.Log("data sync success ");
                                        getBackupTime();
                                    }
                                })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Utils.Log("error app data sync : " + e.getMessage());
                                                mProgressDialog.dismiss();
                                                showError(getString(R.string.problem_check), null);
                                            }
                                        });
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Utils.Log("Sign in failed : " + e.getLocalizedMessage());
                            }
                        });
    }

    void checkFile() {
        mDriveResourceClient.getAppFolder();
    }

    /**
     * Returns null until an account has been restored or signed in.
     */
    DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }


    /**
     * Waits for both the app folder and fresh contents, streams the local database file into the
     * contents, and creates a starred Drive file titled with that file's name. Any exception
     * thrown in the continuation fails the chain and goes to the failure listener.
     */
    private void createFileInAppFolder() {
        final Task<DriveFolder> rootFolderTask = getDriveResourceClient().getAppFolder();
        final Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();

        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(task -> {
                    DriveFolder parent = rootFolderTask.getResult();
                    DriveContents contents = createContentsTask.getResult();
                    OutputStream outputStream = contents.getOutputStream();
                    // getWritableDatabase is called only for the file path; the raw file on disk
                    // is what gets uploaded.
                    SQLiteDatabase database = mDbManager.getWritableDatabase();
                    File backupFile = new File(database.getPath());
                    InputStream inputStream = new FileInputStream(backupFile);
                    byte[] buf = new byte[1000];
                    try {
                        // The first read decides whether anything is written: an empty file
                        // returns -1 at once and uploads empty contents. A 2500-byte file goes up
                        // as 1000, 1000 and 500 bytes.
                        int count = inputStream.read(buf, 0, 1000);
                        if (count > -1) {
                            do {
                                outputStream.write(buf, 0, count);
                                // read the next chunk
                                count = inputStream.read(buf, 0, 1000);
                            } while (count > -1);

                        }
                        inputStream.close();
                        // The time is recorded once the local copy ends, before createFile has
                        // finished on Drive.
                        mSP.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A copy that fails is not uploaded; the failure listener shows the error.
                        inputStream.close();
                        throw e;
                    }

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(backupFile.getName())
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build();
                    // Returning this task makes the created DriveFile the result of the whole
                    // chain, which the success listener receives.
                    return getDriveResourceClient().createFile(parent, changeSet, contents);

                })
                .addOnSuccessListener(this,
                        driveFile -> {
                            // The sync after upload only logs its outcome; the success message
                            // shows without waiting for it.
                            mDriveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Utils.Log("data sync after backup success ");
                                }
                            })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Utils.Log("error app data sync after backup: " + e.getMessage());
                                        }
                                    });
                            showError(getString(R.string.upload_success), null);
                            mProgressDialog.dismiss();
                        })
                .addOnFailureListener(this, e -> {
                    mProgressDialog.dismiss();
                    showError(getString(R.string.upload_error), null);
                    finish();
                });
    }

    /**
     * Builds the replace-or-merge dialog from dialog_restore: button1 replaces the local database
     * and button2 merges into it. The dialog is kept in mConfirmDialog so onEvent can close it.
     */
    void confirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_restore, null);
        // The font is loaded from assets each time the dialog is built.
        Typeface bold = Typeface.createFromAsset(getAssets(), "Nexa Bold.otf");
        ((TextView) view.findViewById(R.id.title_text)).setTypeface(bold);
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReplace();
            }
        });
        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMerge();
            }
        });

        builder.setView(view);
        mConfirmDialog = builder.create();
        // A transparent window background lets the layout's own background and shape show, instead
        // of the default dialog frame.
        mConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mConfirmDialog.show();
    }

    private ResultCallback<DriveResource.MetadataResult> metadataRetrievedCallback =
            new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult result) {
                    result.getStatus().isSuccess();
                }
            };
}
