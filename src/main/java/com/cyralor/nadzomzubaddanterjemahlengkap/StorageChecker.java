package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.os.Environment;

/**
 * Tells whether the shared storage that holds the audio directory can be written.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    /** True when the storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
