/*
 * Orders Drive file metadata by comparing created dates with the arguments swapped, which reverses
 * the natural date order.
 */
package note.colornote;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

/**
 * Newest created first.
 */
public class MetadataComparator implements Comparator<Metadata> {
    @Override
    public int compare(Metadata left, Metadata right) {
        return right.getCreatedDate().compareTo(left.getCreatedDate());
    }
}
