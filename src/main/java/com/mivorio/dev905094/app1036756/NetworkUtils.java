package com.mivorio.dev905094.app1036756;

import android.os.Environment;

/**
 * Flags for the cache: what the screens' CacheSyncTask may do, and whether downloads can be
 * written. The app has no settings for the first two, so they are fixed.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether downloaded files are kept and used. Always true: a track stays cached as long as its
     * file exists.
     */
    public static boolean canUseCache() {
        return true;
    }

    /**
     * Whether tracks left QUEUED (for example by an earlier run) are downloaded without being
     * asked again. Always false: downloads start only from the screens' menus.
     */
    public static boolean canAutoDownload() {
        return false;
    }

    /**
     * True when external storage, which holds the download folder, is mounted read-write.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
