/*
 * Static answers the cache code needs before keeping, fetching or writing a track. One flag is
 * fixed; the other two check Wi-Fi and storage state afresh on each call.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Flags for the cache: what the screens' CacheSyncTask may do, and whether downloads can be
 * written. The app has no setting for cache use, so it is fixed.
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
     * Whether tracks left QUEUED (for example behind a cancelled download) are downloaded without
     * being asked again: only while Wi-Fi is connected.
     */
    public static boolean canAutoDownload(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null, for example on a device without Wi-Fi, and that counts
        // as not connected.
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * True when external storage, which holds the download folder, is mounted read-write.
     */
    public static boolean isStorageWritable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
