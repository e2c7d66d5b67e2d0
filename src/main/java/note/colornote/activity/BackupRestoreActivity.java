/*
 * Lets the user back up the app's notes database to Dropbox and restore it, either merging the
 * downloaded notes and labels into the live database or replacing it. The access token from the
 * Dropbox OAuth flow is kept in the note_prefs preferences and feeds one static DbxClientV2, which
 * onResume builds before the backup and restore buttons are used; logging out clears both. Button
 * clicks start AsyncTasks: the upload task sends the live database file, and the download task
 * saves the root entry named noteit into a cache folder, checks its tables, and then offers merge
 * or replace. A third task looks up the account name and caches it in preferences.
 */
package note.colornote.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import note.colornote.DBManager;
import note.colornote.NotesLoader;
import note.colornote.R;
import note.colornote.Utils;
import note.colornote.model.Label;
import note.colornote.model.Note;

/**
 * Implements View.OnClickListener itself, so the backup, restore and authorize buttons share one
 * onClick that branches on the view id.
 */
public class BackupRestoreActivity extends BaseActivity implements View.OnClickListener{
    Button mBackup, mRestore, mAuthorize;
    CheckBox mWifiUpload;
    DBManager mDbManager;
    /**
     * Passed as the app key when reqAuthToDropbox starts the OAuth flow.
     */
    public final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * These two keys are read only by getKeys, which needs both of them to be set.
     */
    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * ACCESS_TOKEN holds the OAuth token that onResume rebuilds the client from. The two account
     * keys cache what GetCurrentAccountTask fetched.
     */
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String ACCOUNT_USER_NAME = "USER_NAME";
    public static final String ACCOUNT_USER_EMAIL = "USER_EMAIL";
    /**
     * LAST_BACKUP holds the time of the last successful upload in epoch milliseconds. WIFI_ONLY
     * mirrors the checkbox.
     */
    public static final String LAST_BACKUP = "LAST_BACKUP";
    public static final String WIFI_ONLY = "WIFI_ONLY_SYNC";

    /**
     * Dialog ids for showDialog. DIALOG_CONFIRM_RESTORE and DIALOG_UNKNOWN_ERROR also serve as the
     * Integer results of DropboxDownloadTask.
     */
    private static final int DIALOG_CONFIRM_RESTORE = 2;
    private static final int DIALOG_INSERT_SDCARD = 3;
    private static final int DIALOG_BACKUP_NOTFOUND = 5;
    private static final int DIALOG_UNKNOWN_ERROR = 6;
    private static final int DIALOG_CONFIRM_PROCEED = 9;
    private static final int DIALOG_CONFIRM_BACKUP = 10;

    /**
     * Static, so it outlives this activity instance. initDropBoxClient sets it, clearKeys nulls
     * it, and getClient throws while it is null.
     */
    private static DbxClientV2 sDbxClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getSharedPreferences("note_prefs", MODE_PRIVATE));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);
        // init runs after setContentView because it looks up views in that layout.
        init();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home item closes the screen, and the event is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the dialogs requested through showDialog. Ids not handled here fall through to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        switch (id) {
            // The positive button replaces the live database with the downloaded copy. The neutral
            // button only closes the dialog, and the negative one dismisses it.
            case DIALOG_CONFIRM_RESTORE:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.app_name));
                builder.setPositiveButton(R.string.app_name,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                startReplace();
                            }
                        });
                builder.setNeutralButton(R.string.app_name,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });
                builder.setNegativeButton(R.string.app_name,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;

            // On confirm, the download is started again from the beginning.
            case DIALOG_CONFIRM_PROCEED:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.app_name);
                builder.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreFromDropbox();
                    }
                });
                builder.setNegativeButton(R.string.app_name, null);
                alertDialog = builder.create();
                return alertDialog;
            // The text is taken from mMessage at the moment the dialog is built.
            case DIALOG_UNKNOWN_ERROR:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.app_name, null);
                alertDialog = builder.create();
                return alertDialog;
            // The only id the shown code passes to showDialog; confirming starts the upload of the
            // live database.
            case DIALOG_CONFIRM_BACKUP:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_backup);
                builder.setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToDropBox();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                return alertDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The custom back action finishes the screen, the same as the home item.
     */
    void setupMenu(){
        TextView title = findViewById(R.id.title_text);
        title.setText(R.string.backup_restore);
        findViewById(R.id.action_back).setVisibility(View.VISIBLE);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Wires the three buttons to onClick and restores the Wi-Fi checkbox from WIFI_ONLY, which
     * reads false when unset. Each toggle is saved at once with commit. The enabled state of the
     * buttons is left to onResume.
     */
    void init(){
        mDbManager = DBManager.getInstance(this);
        mBackup = findViewById(R.id.backup);
        mRestore = findViewById(R.id.restore);
        mAuthorize = findViewById(R.id.authorize);
        mAuthorize.setOnClickListener(this);
        mBackup.setOnClickListener(this);
        mRestore.setOnClickListener(this);
        mWifiUpload = findViewById(R.id.wifi_only);
        mWifiUpload.setChecked(getSharedPreferences("note_prefs", MODE_PRIVATE).getBoolean(WIFI_ONLY, false));
        mWifiUpload.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("note_prefs", MODE_PRIVATE).edit().putBoolean(WIFI_ONLY, isChecked).commit();
            }
        });
        setupMenu();
        // mTempDBPath must be set here, before any restore writes into or reads from it.
        prepareTempDBPath();
    }

    /**
     * Shows the cached account name as "<name> - <logout text>" when one is stored. Otherwise it
     * shows the logout text alone and starts GetCurrentAccountTask, which fills in the name and
     * caches it. sDbxClient must already be built, because the task uses it.
     */
    private void loadUserName() {
        String name = getSharedPreferences("note_prefs", MODE_PRIVATE)
                .getString(ACCOUNT_USER_NAME, null);
        if (!TextUtils.isEmpty(name)) {
            mAuthorize.setText(name + " - " + getString(R.string.logout));
        } else {
            mAuthorize.setText(R.string.logout);
            (new GetCurrentAccountTask(sDbxClient)).execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup:
                // Backup to Dropbox
                showDialog(DIALOG_CONFIRM_BACKUP);
                break;
            case R.id.restore:
                // Restore from dropbox
                restoreFromDropbox();
                break;
            case R.id.authorize:
                // Log out when a token is stored, otherwise log in to Dropbox
                if (!TextUtils.isEmpty(getKey(ACCESS_TOKEN))) {
                    // Both buttons are disabled because the client has been dropped, and getClient
                    // would throw until a new token arrives.
                    clearKeys();
                    mAuthorize.setText(R.string.login);
                    mRestore.setEnabled(false);
                    mBackup.setEnabled(false);
                } else {
                    reqAuthToDropbox();
                }
                break;
            default:
        }
    }

    /**
     * Opens the Dropbox sign-in. The token comes back through Auth.getOAuth2Token in onResume when
     * the user returns to this screen.
     */
    private void reqAuthToDropbox(){
        Auth.startOAuth2Authentication(BackupRestoreActivity.this,
                APP_KEY);
    }

    @Override
    protected void onResume() {
        // A token from a sign-in that has just finished takes priority and is saved first, so
        // later resumes find it in preferences.
        String accessToken = Auth.getOAuth2Token();
        if (!TextUtils.isEmpty(accessToken)) {
            storeKeys(ACCESS_TOKEN, accessToken);
            // The client is built before loadUserName because the account lookup reads sDbxClient.
            initDropBoxClient(accessToken);
            loadUserName();
            mBackup.setEnabled(true);
            mRestore.setEnabled(true);
        } else {
            // getKey returns "" when nothing is stored, so isEmpty covers both a missing and a
            // blank token.
            String key = getKey(ACCESS_TOKEN);
            if (!TextUtils.isEmpty(key)) {
                initDropBoxClient(key);
                loadUserName();
            } else {
                mBackup.setEnabled(false);
                mRestore.setEnabled(false);
            }
        }

        super.onResume();
    }

    /**
     * Written by DropboxDownloadTask and read by DIALOG_UNKNOWN_ERROR and by the task's
     * onPostExecute.
     */
    String mMessage;
    /**
     * Reads the notes and labels from the downloaded copy at mTempDBPath/noteit, which is where
     * DropboxDownloadTask saved it. Each item is then added to the live database through
     * DBManager.
     */
    void startMerge(){
        File f = new File(mTempDBPath + "/noteit");
        Utils.Log("backup db exists : " + f.exists() + " path : " +f.getAbsolutePath() + " size: " + f.length());
        // openOrCreateDatabase creates an empty database at this path if the file is missing.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f.getAbsolutePath(), null);
        DBManager dbmanager = DBManager.getInstance(BackupRestoreActivity.this);
        ArrayList<Note> notes = dbmanager.loadNotes(db);
        ArrayList<Label> tags = dbmanager.loadLabels(db);
        // The copy is closed and deleted before anything is added, so a second merge needs a new
        // download.
        db.close();
        f.delete();
        dbmanager.loadNotes(null);
        dbmanager.loadLabels(null);
        // Items are added as they are; how items that already exist are handled is left to
        // DBManager.addNote and addTag.
        for (Note note : notes){
                dbmanager.addNote(note);
        }
        for (Label label : tags){
                dbmanager.addTag(label);
        }
        // RESULT_OK tells the calling screen that the notes changed. NotesLoader gets a weak
        // reference to the application context, not to this activity.
        setResult(Activity.RESULT_OK);
        NotesLoader notesLoader = new NotesLoader();
        notesLoader.mContext = new WeakReference<Context>(getApplicationContext());
        notesLoader.execute();
        Toast.makeText(this, getString(R.string.data_restore_success), Toast.LENGTH_SHORT).show();
    }
    /**
     * Replaces the live database with the downloaded copy, then reloads the notes from it.
     */
    void startReplace(){
        // Works on the same temp folder that startMerge reads. Unlike startMerge, this method does
        // not delete the downloaded file.
        replaceDatabase(mTempDBPath);
        setResult(Activity.RESULT_OK);
        Toast.makeText(this, getString(R.string.data_restore_success), Toast.LENGTH_SHORT).show();
    }

    private void setTheme(SharedPreferences preferences) {
    }

    /**
     * Opens a readable handle only to learn the file path of the database, then closes it. The
     * backup uploads the file at this path.
     */
    public String getDBPath(){
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        String path = db.getPath();
        db.close();
        return path;
    }

    private String mTempDBPath = "";
    /**
     * Creates cacheDir/temp_dropbox and keeps its absolute path. The download task writes noteit
     * into this folder, and both the merge and the replace read from there.
     */
    public void prepareTempDBPath(){
        File dir = this.getCacheDir();
        File temp_dir = new File(dir.getAbsolutePath()+ "/temp_dropbox");
        if(temp_dir.exists()){
            temp_dir.delete();
        }
        temp_dir.mkdir();
        mTempDBPath = temp_dir.getAbsolutePath();
    }
    /**
     * The number of rows in the notes table of the copy that verifyDB checked last.
     */
    int mBackupCount = 0;
    /**
     * Counts a file as valid only if it opens and both the notes and folders tables can be
     * queried. A missing table makes rawQuery throw, and the handler then closes the handle and
     * returns false.
     */
    private boolean verifyDB(String path){
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(path,null);
            if (db.isOpen()) {
                // All rows are read only to count them; the count goes to mBackupCount.
                Cursor cr = db.rawQuery("select * from notes", null);
                mBackupCount = cr.getCount();
                cr.close();
                cr = db.rawQuery("select * from folders", null);
                cr.close();
                db.close();
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (db != null) db.close();
        }
        return false;
    }

    /**
     * With path "" and a database file named noteit, the upload target is /noteit. Restore looks
     * for a root entry named noteit, so the two match only when the database file has that name.
     * getClient throws if onResume has not built the client.
     */
    private void backToDropBox(){
        DropboxUploadTask uploadTask = new DropboxUploadTask(getClient(), "", new File(getDBPath()));
        uploadTask.execute();
    }

    /**
     * Looks for the root entry named noteit and saves it into mTempDBPath.
     */
    private void restoreFromDropbox(){
        DropboxDownloadTask downloadTask =
                new DropboxDownloadTask(getClient(), "noteit", mTempDBPath);
        downloadTask.execute();
    }

    /**
     * Returns {key, secret} as a two-element array, or null unless both are stored.
     */
    public static String[] getKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("note_prefs", Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }
    /**
     * Despite the parameter names, this writes any string value under any key; it stores the
     * token, the account name and the email. commit writes before returning.
     */
    private void storeKeys(String key, String secret) {
        SharedPreferences prefs = getSharedPreferences("note_prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, secret);
        edit.commit();
    }
    /**
     * Removes the token and cached account details, and drops the static client so that the next
     * login builds one with its own token. ACCESS_KEY_NAME, ACCESS_SECRET_NAME and LAST_BACKUP are
     * left as they are.
     */
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences("note_prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(ACCESS_TOKEN);
        edit.remove(ACCOUNT_USER_NAME);
        edit.remove(ACCOUNT_USER_EMAIL);
        edit.commit();
        sDbxClient = null;
    }

    /**
     * Returns "" rather than null when the key is absent.
     */
    private String getKey(String key) {
        SharedPreferences prefs = getSharedPreferences("note_prefs", MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. A null stream writes nothing,
     * and errors are only printed. The input stream is left open for the caller to close.
     */
    private void convertStreamToFile(InputStream in, String outputPath) {
        if (in != null) {
            try {
                FileOutputStream outputStream = new FileOutputStream(new File(
                        outputPath));

                byte buf[] = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) outputStream.write(buf, 0, len);
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request runs off the main thread. onPostExecute runs on the main thread, which is why it
     * can update mAuthorize.
     */
    class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
        private final DbxClientV2 mDbxClient;
        private Exception mException;

        GetCurrentAccountTask(DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected void onPostExecute(FullAccount account) {
            super.onPostExecute(account);
            // The account lookup failed
            if (account == null) {
                return;
            }
            String userName = account.getName().getDisplayName();
            String email = account.getEmail();
            mAuthorize.setText(userName + " - "
                    + getString(R.string.logout));
            // Caching the name lets loadUserName skip this request on later resumes.
            storeKeys(ACCOUNT_USER_NAME, userName);
            storeKeys(ACCOUNT_USER_EMAIL, email);
        }

        @Override
        protected FullAccount doInBackground(Void... params) {
            try {
                // A DbxException is kept in mException and null is returned, which onPostExecute
                // treats as a failure and ignores.
                return mDbxClient.users().getCurrentAccount();
            } catch (DbxException e) {
                mException = e;
            }

            return null;
        }
    }

    /**
     * Only the first call after start or logout builds the client. A later call keeps the existing
     * client.
     */
    private void initDropBoxClient(String accessToken) {
        if (sDbxClient == null) {
            // Requests go through the SDK's OkHttp3 requestor. The string is the client identifier
            // sent with each request.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(config, accessToken);
        }
    }

    /**
     * Returns the Dropbox client.
     */
    public static DbxClientV2 getClient() {
        // backToDropBox and restoreFromDropbox rely on onResume having built the client before the
        // buttons can be used.
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * The constructor shows a progress dialog that cannot be cancelled, so the task must be
     * created on the main thread. onPostExecute dismisses that dialog.
     */
    class DropboxUploadTask extends AsyncTask<Void,String,Boolean>{
        private final DbxClientV2 mDbxClient;
        private String mPath;
        private File mFile;
        private String mErrorMsg;
        private final ProgressDialog mDialog;

        public DropboxUploadTask(DbxClientV2 dbClient, String path, File file){
            mDbxClient = dbClient;
            mPath     = path;
            mFile     = file;
            mDialog = new ProgressDialog(BackupRestoreActivity.this);
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.uploading_data));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File file = mFile;
            Utils.Log("" + file.getAbsolutePath());
            if (file != null ) {
                boolean inSuccess = false;
                String path = mPath;
                final String fileName = file.getName();


                // Any earlier copy is removed first. Every failure here, including a missing file
                // on the first backup, is printed and ignored, so the upload still runs.
                try {
                    // Remove the previous backup
                    mDbxClient.files().delete(path + "/" + fileName);
                } catch (DeleteErrorException dee) {
                    dee.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
                // try-with-resources closes the input stream. OVERWRITE replaces an existing copy
                // even if the delete failed. inSuccess turns true only when uploadAndFinish
                // returns without an exception.
                try (InputStream inputStream = new FileInputStream(file)) {
                    mDbxClient.files().uploadBuilder(path + "/" + fileName)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);
                    inSuccess = true;

                } catch (DbxException | IOException e) {
                    Utils.Log("exception - " + mErrorMsg);
                    // This text is shown in the failure toast.
                    mErrorMsg = e.getMessage();
                    inSuccess = false;
                }
                return inSuccess;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String message = progress[0];
            if(mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.setMessage("Uploading attachments: " + message);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
            // On success, the current time is saved as the last backup in epoch milliseconds.
            if (success) {
                getSharedPreferences("note_prefs", MODE_PRIVATE).edit().putLong(
                        LAST_BACKUP, System.currentTimeMillis()).commit();
                Toast.makeText(BackupRestoreActivity.this, "Success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BackupRestoreActivity.this, "Fail: " + mErrorMsg, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Downloads the named root entry into destPath and checks it. onPostExecute offers merge or
     * replace only for DIALOG_CONFIRM_RESTORE, and otherwise shows mMessage or mErrorMsg.
     */
    public class DropboxDownloadTask extends AsyncTask<Void,String, Integer>{
        private final DbxClientV2 mDbxClient;
        private String mDbxPath;
        private String mDestPath;
        private ProgressDialog mDialog;
        private String mErrorMsg;

        /**
         * Shows the progress dialog from the constructor, so the task must be created on the main
         * thread.
         */
        public DropboxDownloadTask(DbxClientV2 dbClient, String dbxPath, String destPath){
            mDbxClient = dbClient;
            mDbxPath = dbxPath;
            mDestPath = destPath;
            mDialog = new ProgressDialog(BackupRestoreActivity.this);
            mDialog.setMessage(getString(R.string.downloading));
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Utils.Log("abt to download");
                Metadata bkMetadata = null;
                // mMessage is reset here. It holds the error text for a backup that is missing or
                // corrupt; mErrorMsg holds a failed request's.
                mMessage = "";
                // listFolder("") lists the root of the app's Dropbox space. The first entry whose
                // name equals mDbxPath exactly, with matching case, is used.
                for (Metadata metadata : mDbxClient.files().listFolder("")
                        .getEntries()) {
                    Utils.Log("file name : " + metadata.getName());
                    if (mDbxPath.equals(metadata.getName())) {
                        bkMetadata = metadata;
                        break;
                    }
                }
                if (bkMetadata != null) {
                    Utils.Log("backup present");
                    // Example: mDestPath is the temp_dropbox folder and mDbxPath is noteit, giving
                    // temp_dropbox/noteit, which is the file startMerge opens. An older copy at
                    // that path is deleted first.
                    File destFile = new File(mDestPath, mDbxPath);
                    if(destFile.exists()){
                            destFile.delete();
                    }
                    FileOutputStream outputStream;
                    Utils.Log(destFile.getAbsolutePath() + " present " + destFile.exists());
                    outputStream  = new FileOutputStream(destFile);
                    // Downloads by the entry's lower-case path into the stream. The stream is
                    // closed before verifyDB opens the file.
                    mDbxClient.files().download(bkMetadata.getPathLower()).download(outputStream);
                    outputStream.close();
                    // A file that fails verifyDB is reported with data_corrupt. The merge or
                    // replace choice is offered only when the file passes.
                    boolean valid = verifyDB(mDestPath + "/" + mDbxPath);
                    Utils.Log("valid file : " + valid);
                    if(!valid){
                        mMessage = getString(R.string.data_corrupt);
                        return DIALOG_UNKNOWN_ERROR;
                    }
                    return DIALOG_CONFIRM_RESTORE;
                }
                // No root entry has the wanted name, so the user gets backup_not_found.
                mMessage = getString(R.string.backup_not_found);
                return DIALOG_UNKNOWN_ERROR;
            } catch (DbxException e) {
                mErrorMsg = e.getMessage();
            } catch (IOException e) {
                mErrorMsg = e.getMessage();
            }
            Utils.Log("error : " + mErrorMsg);
            return DIALOG_UNKNOWN_ERROR;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if(mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.setMessage(progress[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if(mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
            // Both choices act on the file this task has just saved and checked.
            if (result == DIALOG_CONFIRM_RESTORE) {
                showError(null, getString(R.string.merge_or_replace), getString(R.string.merge), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMerge();
                    }
                }, getString(R.string.replace), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startReplace();
                    }
                });
            } else {
                showError(TextUtils.isEmpty(mMessage) ? mErrorMsg : mMessage, null);
            }
        }
    }

}
