/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

public class DataBufferAdapter<T> extends ArrayAdapter<T> {
    public DataBufferAdapter(Context context, int resource) {
        super(context, resource);
    }
}
