/*
 * Binds Drive file metadata from a data buffer to list rows inflated from the platform's one-line
 * text layout.
 */
package note.colornote;

import android.content.Context;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;

/**
 * Lists Drive files by their metadata.
 */
public class ResultsAdapter extends DataBufferAdapter<Metadata> {

    public ResultsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
