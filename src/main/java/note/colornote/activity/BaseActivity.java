/*
 * Base activity that other screens extend for shared dialogs, banner ads, remote settings,
 * database restore and notification permission checks. Dialogs go through showError, which builds
 * an ErrorDialog fragment and does not show it while the lifecycle callbacks have set mPaused.
 * Banner loading starts at setAdHolder, which shows an in-house placeholder and, if canLoadBanner
 * allows, replaces it with an AdMob view. Per-network click times and daily load counts live in
 * the "note_prefs" preferences that onCreate opens. FetchCrosspromoTask passes remote title data
 * to parsePlayFabResponse, which stores promotion and redirect settings there and updates
 * mForceRedirect.
 */
package note.colornote.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import note.colornote.AppData;
import note.colornote.DBManager;
import note.colornote.NotesLoader;
import note.colornote.R;
import note.colornote.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Network names also serve as key prefixes in mSP, so ADMOB yields the keys "admob_lastClick",
     * "admob_day" and "admob_adcount".
     */
    public static final String FB = "fb";
    public static final String ADMOB_INTER = "admob_inter";
    public static final String LAST_ADMOB_INTER = "last_ad";
    public static final String ADMOB = "admob";
    AdView mAdmobAdView;
    public static final int ACTIVITY_ALARM_PERMISSION = 200;
    public static final int NOTIFICATION_PERMISSION_REQUEST = 1;
    /**
     * Opened in onCreate, so every method that reads ad limits, remote settings or the purchase
     * flag needs onCreate to have run first.
     */
    SharedPreferences mSP;
    ProgressDialog mProgressDialog;
    boolean mCancelable = true;
    /**
     * True from onPause or onSaveInstanceState until onResume; showError checks it so that no
     * dialog fragment is committed while the activity is not in front.
     */
    boolean mPaused = false;
    private ViewGroup mAdHolder;
    View mInHouseAd;
    /**
     * Starts as the stored "suspended" value and is overwritten by saveRedirectionInfo when new
     * remote data arrives.
     */
    boolean mForceRedirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSP = getSharedPreferences("note_prefs", Context.MODE_PRIVATE);
        mForceRedirect = mSP.getBoolean("suspended",false);
    }

    /**
     * Replaces the local database with the downloaded copy at backupDir/noteit. The in-memory lists
     * are cleared only when the copy does not throw. The downloaded copy is removed either way,
     * then NotesLoader reloads the data; its completion arrives as the "notes_loaded" event.
     */
    void replaceDatabase(String backupDir) {
        DBManager dbManager = DBManager.getInstance(this);
        // The path is read from the open database before it is closed, because the file is deleted
        // and replaced at that same location.
        File dbFile = new File(dbManager.getWritableDatabase().getPath());
        File source = new File(backupDir + "/noteit");
        dbManager.getWritableDatabase().close();
        dbFile.delete();
        try {
            Utils.copyFile(source.getAbsolutePath(), dbFile.getAbsolutePath());
            AppData appData = AppData.getInstance();
            // The lists are emptied so that only NotesLoader's reload refills them from the copied
            // database.
            appData.mNotesList.clear();
            appData.mArchiveList.clear();
            appData.mTrashList.clear();
            appData.mLabelList.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
        source.delete();
        NotesLoader loader = new NotesLoader();
        // The application context is held weakly so the loader keeps no reference to this
        // activity; the field must be set before execute.
        loader.mContext = new WeakReference<Context>(getApplicationContext());
        loader.execute();
    }

    public void showError(String error, DialogInterface.OnClickListener clickListener) {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = error;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = clickListener;

        // While paused the dialog is dropped, not queued, so the caller's listener never runs in
        // that case.
        if (!mPaused) {
            errorDialog.show(getFragmentManager(), "");
        }
    }

    /**
     * An empty posText becomes OK, and an empty title or negText leaves that part out of the
     * dialog.
     */
    public void showError(String error, String message, String posText, DialogInterface.OnClickListener clickListener, String negText, DialogInterface.OnClickListener negClickListener) {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mTitle = error;
        errorDialog.mActivity = new WeakReference<>(this);
        errorDialog.mClickListener = clickListener;
        errorDialog.mPosText = posText;
        errorDialog.mNegText = negText;
        errorDialog.mNegClickListener = negClickListener;
        if (!mPaused) {
            errorDialog.show(getFragmentManager(), "");
        }
    }

    @Override
    protected void onPause() {
        mPaused = true;
        // The ad view follows the activity lifecycle: it is paused here, resumed in onResume and
        // destroyed in onDestroy.
        if(mAdmobAdView!=null){
            mAdmobAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        // Setting the flag here as well keeps showError from committing a fragment after state has
        // been saved.
        mPaused = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        mPaused = false;
        if(mAdmobAdView!=null){
            mAdmobAdView.resume();
        }
        super.onResume();
    }

    public void setTitleText(int resourceId) {
        // The current layout must contain R.id.title_text; otherwise findViewById returns null and
        // setText throws.
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(resourceId);
    }

    /**
     * The dialog's content comes from plain fields that showError sets before show, not from
     * fragment arguments.
     */
    public static class ErrorDialog extends DialogFragment {
        WeakReference<BaseActivity> mActivity;
        String mMessage;
        String mTitle;
        String mPosText;
        String mNegText;
        DialogInterface.OnClickListener mClickListener = null;
        DialogInterface.OnClickListener mNegClickListener = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment restored by the system was made without an activity reference.
            BaseActivity activity = mActivity == null ? null : mActivity.get();
            if (activity != null) {
                // Because of this default, the one-message showError still gets an OK button.
                if(TextUtils.isEmpty(mPosText)){
                    mPosText = getString(android.R.string.ok);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(mMessage).
                        setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(mPosText, mClickListener);

                if (!TextUtils.isEmpty(mTitle)) {
                    builder.setTitle(mTitle);
                }
                if(!TextUtils.isEmpty(mNegText)){
                    builder.setNegativeButton(mNegText,mNegClickListener);
                }

                return builder.create();
            } else {
                // Falls back to a plain Dialog with no message or buttons.
                return super.onCreateDialog(savedInstanceState);
            }
        }
    }

    public void showProgress(String message) {
        showProgress(message, false);
    }

    public void showProgress(String message, boolean cancelable) {
        // One ProgressDialog is reused for every call; hideProgress only dismisses it, so a later
        // call shows the same instance with the new message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    // A banner may load once enough time has passed since the last click and the daily limit isn't reached
    boolean canLoadBanner(String adName){
        // A missing click time reads as 0, so now - 0 always exceeds the wait and only the count
        // limit applies.
        long last_click = getAdClickTime(adName);
        int count = getAdShowCount(adName);
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // The timestamps are only logged; any formatting error is caught so the decision below
        // still runs.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:s dd:MM:y");
            Utils.log("current time... " + simpleDateFormat.format(calendar.getTime()));

            calendar.setTimeInMillis(last_click);
            Utils.log(adName + " ad clicked on... " + simpleDateFormat.format(calendar.getTime()));

        }catch (Exception e){ e.printStackTrace(); }

        // FB waits 2 minutes (120000 ms) after the last click and every other network waits 10
        // minutes (600000 ms); each allows fewer than 20 loads per day. Example: an admob click 5
        // minutes ago gives 300000, which is not above 600000, so the result is false even with a
        // count of 3.
        boolean canLoad = FB.equals(adName) ? ((now - last_click) > (1000*60*2) && count<20) : ((now-last_click) > (1000*60*10) && count<20);
        Utils.log("Netowrk : "+adName+" CanLoad : "+canLoad + " count : "+count);

        return canLoad;
    }




    void markAdClickTime(String adName){
        // commit writes synchronously, so the next canLoadBanner call sees the new time.
        mSP.edit().putLong(adName+"_lastClick",System.currentTimeMillis()).commit();
    }

    long getAdClickTime(String adName){
        return mSP.getLong(adName+"_lastClick",0);

    }

    /**
     * Counts are kept per day of the year: on a new day the counter restarts at 1, otherwise it
     * goes up by one, for example from 4 to 5.
     */
    private int incrementAdCount(String name){
        int day = mSP.getInt(name+"_day",-1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if(currentDay != day){
            mSP.edit().putInt(name+"_day",currentDay).commit();
            mSP.edit().putInt(name+"_adcount",1).commit();
            return 1;
        }else {
            int count = mSP.getInt(name + "_adcount",0);
            count++;
            mSP.edit().putInt(name+"_adcount",count).commit();
            return count;
        }
    }

    /**
     * Reading also performs the daily reset: the first call on a new day stores that day and a
     * zero count, so yesterday's stored 19 reads as 0.
     */
    public int getAdShowCount(String name){
        int day = mSP.getInt(name+"_day",-1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if(currentDay != day){
            mSP.edit().putInt(name+"_day",currentDay).commit();
            mSP.edit().putInt(name+"_adcount",0).commit();
            return 0;
        }else {
            int count = mSP.getInt(name + "_adcount",0);
            return count;
        }
    }

    /**
     * The placeholder is added before it is sized because its layout params exist only once it is
     * in the holder; onAdLoaded later replaces it with the network banner.
     */
    public void setAdHolder(ViewGroup adHolder) {
        mAdHolder = adHolder;

        if (mAdHolder == null) {
            return;
        }

        // When the purchase flag is set, neither the placeholder nor the network banner is shown.
        if(!mSP.getBoolean("iap_complete",false)) {
            mAdHolder.addView(loadDummyAd());
            setInhouseBannerHeight();
            loadBannerAdBase();
        }
    }

    /**
     * Removes the placeholder and any loaded banner from the holder.
     */
    public void removeAds() {
        if (mAdHolder != null) {
            mAdHolder.removeAllViews();
        }
    }

    void loadBannerAdBase(){
        // first_launch is written only on the first banner attempt and is never overwritten
        // afterwards.
        if(!mSP.contains("first_launch")) {
            mSP.edit().putLong("first_launch",System.currentTimeMillis()).commit();
        }

        if(canLoadBanner(ADMOB)){
            loadAdmob();
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive size; for example, 1080 px at
     * density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    void loadAdmob(){
        // Each call creates a new AdView and overwrites mAdmobAdView, so only the latest view is
        // paused, resumed and destroyed.
        mAdmobAdView = new AdView(this);
        AdRequest request = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();

        mAdmobAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdmobAdView.setAdSize(adSize);
        mAdmobAdView.loadAd(request);
        mAdmobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Utils.log("Admob loaded...!");
                // On load the holder is emptied, given the banner background colour and given the
                // banner, which removes the placeholder.
                if(mAdHolder!=null){
                    mAdHolder.removeAllViews();
                    mAdHolder.setBackgroundColor(getResources().getColor(R.color.admob_ad_bg));
                    mAdHolder.addView(mAdmobAdView);
                }
                // The daily count rises on each successful load and not on each request, so failed
                // loads do not use up the 20 allowed.
                incrementAdCount(ADMOB);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Utils.log("Admob ad failed : "+loadAdError.getMessage());
            }

            @Override
            public void onAdClicked() {
                Utils.log("Admob clicked");
                // Both clicks and opens record the time, which starts the wait that canLoadBanner
                // checks before the next banner.
                markAdClickTime(ADMOB);
                super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                Utils.log("Admob opened");
                markAdClickTime(ADMOB);
                super.onAdOpened();
            }
        });
    }

    private View loadDummyAd() {
        AdSize adSize = getAdSize();
        mInHouseAd = getLayoutInflater().inflate(R.layout.dummy_banner_ad, null);
        // The minimum height uses the adaptive size in pixels, so the placeholder reserves the
        // space the real banner will take.
        mInHouseAd.setMinimumHeight(adSize.getHeightInPixels(this));
        mInHouseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the placeholder opens a fixed store page through a view intent.
                launchMoney();
            }
        });
        return mInHouseAd;
    }

    public void setInhouseBannerHeight() {
        AdSize adSize = getAdSize();
        // getHeight is in dp, so it goes through dip2px; if the view has no layout params yet,
        // nothing changes.
        int adHeight = adSize.getHeight();
        if (mInHouseAd != null) {
            ViewGroup.LayoutParams layoutParams = mInHouseAd.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = dip2px(adHeight);
                mInHouseAd.setLayoutParams(layoutParams);
            }
        }
    }

    public int dip2px(float dip) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 50 dp at density 2.75 gives
        // 137.5 + 0.5 = 138.
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void launchMoney() {
        String url = "https://play.google.com/store/apps/details?id=expense.tracker";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no app handles the link, the exception is caught and nothing opens.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) { e.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        if(mAdmobAdView!=null){
            mAdmobAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fetches remote title data at most once per day (Utils.ONE_DAY). It returns an empty
     * string when skipped or failed, and parsing is then skipped.
     */
    public class FetchCrosspromoTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            // The last-fetch time is stored only after an HTTP 200, so a failed or refused request
            // is retried on the next run instead of waiting a day.
            long lastInfoFetch = mSP.getLong("lastfetch_info", 0);
            long now = System.currentTimeMillis();
            long diff = now - lastInfoFetch;
            if(diff>Utils.ONE_DAY)
            {
                try {
                    URL url = new URL("https://TITLEID.playfabapi.com/Server/GetTitleData");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type","application/json");
                    connection.setRequestProperty("X-SecretKey","YOUR_PLAYFAB_SECRET_KEY");

                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // Any other status leaves the response empty, so onPostExecute skips parsing.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        mSP.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line = "";
                        // The lines are joined without separators, which keeps the JSON text
                        // valid.
                        while ((line = bufferedReader.readLine())!=null){
                            response += line;
                        }
                        bufferedReader.close();
                    }
                    connection.disconnect();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                Utils.log("not fetching playfab");
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            Utils.log("response "+ s);
            // An empty response means the fetch was skipped or failed, so the stored settings stay
            // as they are.
            if(!TextUtils.isEmpty(s)) {
                parsePlayFabResponse(s);
            }
            super.onPostExecute(s);
        }
    }

    void parsePlayFabResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only a body whose code field is 200 is used. The settings sit under data.Data, and a
            // missing level throws a JSONException that is caught, so nothing is saved.
            if(jsonObject.has("code") && jsonObject.getInt("code") == 200){
                JSONObject dataObject = jsonObject.getJSONObject("data").getJSONObject("Data");
                saveCrossPromoData(dataObject);
                saveRedirectionInfo(dataObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void saveCrossPromoData(JSONObject dataObject){
        try {
            // crosspromotiondata holds JSON as a string, so it is parsed a second time. If any of
            // the six keys is missing, a getter throws before commit and none of the values are
            // saved.
            if(dataObject.has("crosspromotiondata")){
                String infoString = dataObject.getString("crosspromotiondata");
                JSONObject infoJsonObject = new JSONObject(infoString);
                boolean show_iap_button = infoJsonObject.getBoolean("showad");
                boolean showcrosspromo = infoJsonObject.getBoolean("showcrosspromo");
                int frequency = infoJsonObject.getInt("frequency");
                String picurl = infoJsonObject.getString("picurl");
                String title = infoJsonObject.getString("title");
                String androidappurl = infoJsonObject.getString("androidappurl");

                SharedPreferences.Editor editor = mSP.edit();
                editor.putInt("frequency", frequency);
                editor.putBoolean("showad", show_iap_button);
                editor.putBoolean("showcrosspromo", showcrosspromo);
                editor.putString("androidappurl", androidappurl);
                editor.putString("picurl", picurl);
                editor.putString("title", title);
                editor.commit();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    void saveRedirectionInfo(JSONObject dataObject){
        try {
            // gameredirectconfig is also a string of JSON; all three keys must be present for
            // anything to be saved or for the field to change.
            if(dataObject.has("gameredirectconfig")){
                String infoString = dataObject.getString("gameredirectconfig");
                JSONObject infoJsonObject = new JSONObject(infoString);
                String targetApplication = infoJsonObject.getString("targetapp");
                boolean suspended = infoJsonObject.getBoolean("suspended");
                boolean forceUpdate = infoJsonObject.getBoolean("forceupdate");

                SharedPreferences.Editor editor = mSP.edit();
                editor.putBoolean("forceupdate", forceUpdate);
                editor.putBoolean("suspended", suspended);
                editor.putString("targetApp",targetApplication);
                editor.commit();
                // The field takes effect at once in this activity, while activities created later
                // read the stored "suspended" value in onCreate.
                mForceRedirect = suspended;
            }
            else {
                // Without the config only the field is cleared; the stored "suspended" value stays
                // as it was.
                mForceRedirect = false;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void redirectPrompt(){
        showError(
                getString(R.string.update_title),
                getString(R.string.update_message),
                getString(R.string.download),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The button opens the targetApp value saved by saveRedirectionInfo as a
                        // view URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("targetApp","")));
                        startActivity(intent);
                    }
                },
                getString(R.string.cancel),
                null);
    }

    public boolean canScheduleAlarms(){
        // Exact alarms need this check only from Android 12 (S); earlier releases always allow
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        else {
            return true;
        }
    }

    public void informRemindersPermission(){
        showError(getString(R.string.permission_needed),
                getString(R.string.alarm_permission_message),
                getString(R.string.grant_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        launchReminderPermission();
                    }
                },
                getString(R.string.cancel),
                null);
    }

    public void launchReminderPermission(){
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // Request code 200 (ACTIVITY_ALARM_PERMISSION) identifies the return from the settings
        // screen in onActivityResult.
        startActivityForResult(intent,ACTIVITY_ALARM_PERMISSION);
    }

    /**
     * Returns true when it had to ask the user, through a permission request or a dialog, and
     * false when reminder notifications are already allowed, so the caller can stop and wait.
     */
    public boolean requestNotificationPermission(){
        Utils.Log("Permission granted : "+(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // From Android 13 the runtime permission is checked first; the "reminder" channel is
            // checked only once the permission is granted.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFICATION_PERMISSION_REQUEST);
                return true;
            }
            else if(!isNotificationChannelEnabled(this,"reminder")){
                showError(getString(R.string.notification_disabled_title),
                        getString(R.string.notification_disabled),
                        getString(R.string.settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startGingerbreadInstalledAppDetailsActivity(getApplication().getPackageName());
                            }
                        },
                        getString(R.string.cancel),
                        null);
                return true;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From Android 8 to 12 there is no runtime permission, so the app-wide switch and the
            // reminder channel are checked together.
            if(!NotificationManagerCompat.from(this).areNotificationsEnabled() || !isNotificationChannelEnabled(this,"reminder")){
                showError(getString(R.string.notification_disabled_title),
                        getString(R.string.notification_disabled),
                        getString(R.string.settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startGingerbreadInstalledAppDetailsActivity(getApplication().getPackageName());
                            }
                        },
                        getString(R.string.cancel),
                        null);
                return true;
            }
        }
        else if(!NotificationManagerCompat.from(this).areNotificationsEnabled()){
            // Below Android 8 there are no channels, so only the app-wide switch matters.
            showError(getString(R.string.notification_disabled_title),
                    getString(R.string.notification_disabled),
                    getString(R.string.settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startGingerbreadInstalledAppDetailsActivity(getApplication().getPackageName());
                        }
                    },
                    getString(R.string.cancel),
                    null);
            return true;
        }
        return false;
    }

    /**
     * Applies the same checks as requestNotificationPermission without prompting, and needs only a
     * Context.
     */
    public static boolean canShowNotification(Context context){
        Utils.Log("Permission granted : "+(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && BaseActivity.isNotificationChannelEnabled(context,"reminder"));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return (NotificationManagerCompat.from(context).areNotificationsEnabled() && isNotificationChannelEnabled(context, "reminder"));
        }
        else return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel must already exist, because getNotificationChannel returns null for an
            // unknown id. A channel the user turned off reports IMPORTANCE_NONE.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            int importance = notificationChannel.getImportance();
            return importance != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // The permission is checked again instead of reading grantResults; when it is granted,
            // the user is invited to set the reminder again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.notification_permission_required), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Try setting the reminder now", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Opens the system settings page of the given package
    public boolean startGingerbreadInstalledAppDetailsActivity(final String packageName) {
        {
            // Returns false instead of throwing when the settings screen cannot be started;
            // FLAG_ACTIVITY_NEW_TASK starts it as its own task.
            try {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                return true;
            } catch (Exception e) {
               return false;
            }
        }
    }


}
