/*
 * Answers one static question about external storage, and its private constructor keeps the class
 * from being instantiated.
 */
package com.talterio.com;

import android.os.Environment;

final class StorageState {

    private StorageState() {
    }

    /**
     * True when external storage, where the cache files are, is mounted for writing.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
