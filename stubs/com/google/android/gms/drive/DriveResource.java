/* Stand-in for the retired Drive Android API (play-services-drive, served at no version): a folder
 * in the app's files holds the Drive app folder, one sub-folder per file named by its id. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

public interface DriveResource {
    interface MetadataResult extends Result {
    }
}
