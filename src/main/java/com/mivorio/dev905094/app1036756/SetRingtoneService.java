/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type extras; setRingtone opens the track, picks the copy path by API level and
 * registers the copy; a false result, IOException or RuntimeException becomes an ERROR broadcast.
 * getDirectory, newValues and getMimeType give both copy paths the same folder, flags and MIME
 * type. setRingtone owns the input stream and closes it, while copy closes only the output.
 */
package com.mivorio.dev905094.app1036756;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset from the
 * playlist's folder, or the downloaded file of a remote track) is copied to the shared Ringtones,
 * Notifications or Alarms folder (before Android 10 as a file entered in MediaStore, from Android
 * 10 through MediaStore itself), with the matching IS_* flag, and set with
 * RingtoneManager.setActualDefaultRingtoneUri. The result goes out as a local broadcast with
 * category DEFAULT: RINGTONE_SET, or ERROR. The screens have already checked storage, live
 * streams, telephony and the WRITE_SETTINGS and storage permissions.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * Extras the starting screen puts on the intent; a missing AUDIO_ITEM gives ERROR, a missing
     * type defaults to TYPE_RINGTONE.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev905094.app1036756.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the result broadcast; exactly one is sent per handled intent.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev905094.app1036756.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev905094.app1036756.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a missing item or a thrown exception, so the caller
        // always gets one reply.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                try {
                    done = setRingtone(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Cannot set " + item.uri, e);
                }
            }
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category, only receivers whose filter also lists CATEGORY_DEFAULT match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast is seen only by receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        // An empty name, from a null uri or one ending in '/', stops here before any stream is
        // opened.
        String name = getFileName(item.uri);
        if (name.length() == 0) {
            return false;
        }

        InputStream in;
        // Assets are read from the APK under the playlist's folder; a remote track is read only
        // from its downloaded copy, so one not yet downloaded fails.
        if (item.isAsset()) {
            in = getAssets().open(AudioService.getAssetPath(folder, item.uri));
        } else {
            File cached = AudioService.getCachedFile(item.uri);
            if (cached == null) {
                return false;
            }
            in = new FileInputStream(cached);
        }

        // Falls back to the file name, such as "bell.ogg", when the track has no title.
        String title = (item.title != null && item.title.length() > 0) ? item.title : name;
        Uri uri;
        try {
            // Q is Android 10; before it the file is written directly and then registered with
            // MediaStore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = insertIntoSharedFolder(in, name, title, type);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                // Creates the public folder when absent; if that fails the request ends with
                // false.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                File target = new File(dir, name);
                // A file of the same name in the folder is overwritten.
                copy(in, new FileOutputStream(target));
                uri = insertIntoMediaStore(target, title, type);
            }
        } finally {
            // Closes the input on every path through the copy, including a thrown exception or an
            // early false.
            in.close();
        }
        // Null when MediaStore refused the row or gave no output stream.
        if (uri == null) {
            return false;
        }
        // A SecurityException here, such as one from missing WRITE_SETTINGS, is caught in
        // onHandleIntent and reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private Uri insertIntoMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        // Chooses the MediaStore audio table for the volume that holds the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // A row left by an earlier copy of the same file is replaced.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

        ContentValues values = newValues(title, getMimeType(file.getName()), type);
        // Before Android 10 the row points at the already written file by its absolute path.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return resolver.insert(table, values);
    }

    /**
     * From Android 10 a file path cannot be given: MediaStore makes the file in the folder, and
     * the track is written through its uri. A row that this app made for the same name in that
     * folder is removed first, so the file keeps its name (MediaStore refuses to remove rows of
     * other apps, and then picks a free name).
     */
    private Uri insertIntoSharedFolder(InputStream in, String name, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // RELATIVE_PATH carries a trailing slash, for example "Ringtones/", and the lookup below
        // matches it exactly.
        String folder = getDirectory(type) + "/";
        Cursor rows = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[] {name, folder}, null);
        if (rows != null) {
            try {
                while (rows.moveToNext()) {
                    // Each row is deleted through its _ID appended to the table uri.
                    resolver.delete(Uri.withAppendedPath(table, rows.getString(0)), null, null);
                }
            } catch (SecurityException e) {
                Log.w(TAG, "Cannot replace " + folder + name, e);
            } finally {
                rows.close();
            }
        }

        ContentValues values = newValues(title, getMimeType(name), type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = resolver.insert(table, values);
        // insert can return null, and then no stream is opened.
        OutputStream out = uri != null ? resolver.openOutputStream(uri) : null;
        if (out == null) {
            return null;
        }
        // copy closes out, which completes the file MediaStore created; in stays open for
        // setRingtone to close.
        copy(in, out);
        return uri;
    }

    private static ContentValues newValues(String title, String mimeType, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Each flag is true only for its own type, so TYPE_RINGTONE sets IS_RINGTONE alone.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other type, TYPE_RINGTONE included, goes to Ringtones.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The last path segment of the uri, without a query. Example:
     * "http://127.0.0.1:8765/files/bell.ogg?x=1" gives "bell.ogg".
     */
    private static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        String name = uri;
        // The query is cut first so a '/' inside it is not taken as the last separator:
        // "a/b.mp3?p=x/y" becomes "a/b.mp3", then "b.mp3".
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // With no '/', lastIndexOf gives -1 and the whole string is kept; a trailing '/' gives an
        // empty name.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String getMimeType(String name) {
        String mimeType = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // Lower-cased with a fixed locale so "BELL.OGG" looks up "ogg" the same way in every
            // device language.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * Closes out, not in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the count
            // bytes each read filled.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
