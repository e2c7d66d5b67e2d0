/*
 * Holds the context only weakly, so the task does not keep it alive; the caller must set mContext
 * before execute.
 */
package note.colornote;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

/**
 * Loads AppData off the UI thread, then posts "notes_loaded" on the EventBus.
 */
public class NotesLoader extends AsyncTask<Void, Void, Void> {

    public WeakReference<Context> mContext;

    @Override
    protected Void doInBackground(Void... voids) {
        // If the context has been collected, loading is skipped but onPostExecute still posts the
        // event.
        Context context = mContext.get();
        if (context != null) {
            AppData.getInstance().loadData(context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        EventBus.getDefault().post("notes_loaded");
    }
}
