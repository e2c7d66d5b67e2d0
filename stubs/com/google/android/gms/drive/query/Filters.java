/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive.query;

public class Filters {
    /**
     * Title is the one searchable field.
     */
    public static Filter eq(SearchableField field, String value) {
        return new Filter(value);
    }
}
