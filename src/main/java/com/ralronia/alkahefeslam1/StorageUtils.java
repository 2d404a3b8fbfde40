/*
 * Tells whether shared external storage is mounted for both reading and writing.
 */
package com.ralronia.alkahefeslam1;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
