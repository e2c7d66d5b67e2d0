/*
 * Holds app-wide constants and static helpers: feature flags, ad and analytics identifiers, event
 * names and millisecond time spans, plus file copying, debug logging, picking a note sort order
 * and sizing a grid from screen width. The helpers keep no state of their own. The logging helpers
 * other than cLog read the mutable LOG_ENABLED flag on every call. The sort helper reads the
 * "sort" integer from the note_prefs preferences file. The two sizing helpers divide the same
 * screen width, so they agree on the column count.
 */
package note.colornote;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

import note.colornote.model.Label;

public class Utils {

    public static final boolean AD_ENABLED = true;
    public static final boolean IS_EMULATOR = false;
    /**
     * Not final, so it can be switched at runtime, and the gated logging helpers check it on each
     * call.
     */
    public static boolean LOG_ENABLED = false;
    public static final String[] VALID_STORE_CODES = {"am", "gp"};
    public static final String PREFS_FILE_NAME = "note_prefs";

    public static final String GOOGLE_ANALYTICS_ID = "";
    public static final String MY_FLURRY_APIKEY = "";

    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String APP_OPEN_AD = "ca-app-pub-0000000000000000/0000000000";
    public static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, and ONE_DAY is 86,400,000 ms; both stay within int range
     * before widening to long.
     */
    public static final long ONE_HOUR = 60 * 60 * 1000;
    public static final long BACKUP_GAP = ONE_HOUR;
    public static final long ONE_DAY = ONE_HOUR * 24;

    public static final String FLURRY_EVENT_COUNT = "COUNT";
    public static final String FLURRY_EVENT_REMINDER = "REMINDER";
    public static final String FLURRY_EVENT_SHARE = "SHARE";
    public static final String FLURRY_EVENT_COPY = "COPY";
    public static final String FLURRY_EVENT_IMAGEEXPORT = "IMG_EXPORT";
    public static final String FLURRY_EVENT_THEME = "THEME";
    public static final String FLURRY_EVENT_NOTE_COUNT = "NOTECOUNT";
    public static final String FLURRY_EVENT_AD_CLICK = "ADCLICK";
    public static final String FLURRY_EVENT_FONT_SIZE = "FONT_SIZE";
    public static final String FLURRY_EVENT_FONT_STYLE = "FONT_STYLE";
    public static final String FLURRY_EVENT_COLOR_PICKER = "COLOR_PICKER";
    public static final String FLURRY_KEY = "";

    public static class TagComparator implements Comparator<Label>{

        @Override
        public int compare(Label o1, Label o2) {
            // Uses String.compareTo, so the order is case-sensitive and lexicographic.
            return o1.mName.compareTo(o2.mName);
        }
    }

    public static final String PLAYFAB_SECRET_KEY = "YOUR_PLAYFAB_SECRET_KEY";
    public static final String PLAYFAB_URL_BASE = "https://YOUR_TITLE_ID.playfabapi.com/Server/GetTitleData";

    public static void copyFile(String inputFile, String outputFile) throws IOException {
        byte[] buf = new byte[512];
        // The output stream is opened with append false, so an existing file is truncated.
        // Try-with-resources closes both streams even when a read or write throws.
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile, false)) {
            int read = 0;
            // Copies in 512-byte chunks and stops when read returns -1 at end of file.
            while ((read = fis.read(buf, 0, 512)) > 0) {
                fos.write(buf, 0, read);
            }
        }
    }

    public static final void Log(String message) {
        if (Utils.LOG_ENABLED) {
            Log.d("color", message);
        }
    }

    public static void log(String tag, String message){
        if(Utils.LOG_ENABLED){
            Log.d(tag, message);
        }
    }

    public static void log(String message){
        log("color", message);
    }

    public static void cLog(String message){
        // Unlike Log and log, this always writes, whatever LOG_ENABLED holds.
        Log.d("color", message);
    }


    public static Comparator getComparator(Context context){
        // Defaults to 0, colour order, when no sort preference has been saved.
        int type = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getInt("sort", 0);
        Comparator comparator = null;
        switch (type) {
            case 0:
                comparator = new DBManager.ColorComparator();
                break;
            case 1:
                comparator = new TitleComparator();
                break;
            case 2:
                comparator = new DBManager.CreationDateComparator();
                break;
            case 3:
                comparator = new DBManager.ModifiedDateComparator();
                break;
        }
        return comparator;
    }

    public static int calculateColumnCount(Context context, int minWidthInDp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Whole columns that fit: with 1080 px and a minimum of 360, this gives 3.
        int dpWidth  = (int) ((float) displayMetrics.widthPixels / minWidthInDp);

        // A screen narrower than the minimum still gets one column.
        return dpWidth == 0 ? 1 : dpWidth;
    }

    public static float calculateItemsWidth(Context context, int minWidthInDP){

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int columns = (int) ((float) displayMetrics.widthPixels / minWidthInDP);
        if(columns == 0) columns = 1;

        log("no. " + columns + " minwidth : " + minWidthInDP + " dpw");

        // whole pixels per column plus the remainder spread across the columns
        float width = displayMetrics.widthPixels / columns + (float)(displayMetrics.widthPixels % columns) / columns;

        // With 1000 px and 3 columns: 1000 / 3 = 333, plus 1 / 3, gives about 333.33, so the
        // columns fill the full width.
        return width;
    }
}
