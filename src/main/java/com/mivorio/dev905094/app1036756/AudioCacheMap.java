/*
 * Holds the download-cache state of tracks in insertion order and stores it as a JSON file. Each
 * setter creates a missing entry, compares the new value under the lock and keeps the entry's
 * status to report; notifyChanged then calls statusListener once the lock is released, so a
 * listener may call back into the map. getItem hands out copies. merge snapshots the other map
 * under that map's own lock before it takes this map's lock, so two map locks are never held
 * together. createFileName names downloads, and getFilePath resolves those names against the music
 * folder on external storage.
 */
package com.mivorio.dev905094.app1036756;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track uri -> CacheItem. The methods are synchronized, because AudioCacheService changes the map
 * on the main thread while the saver and the screens' CacheSyncTask use it on worker threads.
 * Every change a setter makes (including creating the entry) is reported to statusListener,
 * outside the lock.
 *
 * File format (see read and write): a UTF-8 JSON object with one member per uri,
 * {"cached": boolean, "filePath": string (left out when there is none), "status": a
 * CacheItem.CacheStatus name, "progress": int}.
 */
public class AudioCacheMap {

    /**
     * Told when a downloaded file of the cache is deleted: the entry's key, the file's path and
     * whether the deletion succeeded.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The app's own files folder on external storage, relative to its root. */
    private static final String FILES_DIRECTORY = "Android/data/com.mivorio.dev905094.app1036756/files";

    private static final String CHARSET = "UTF-8";

    /**
     * Kept with the map for its owner, AudioCacheService, which moves it from map to map. None of
     * the map's own methods deletes a file, so the map never calls it.
     */
    volatile DeleteCallback deleteCallback;
    /**
     * Set by the owner at any time; notifyChanged reads it once into a local, so a change to null
     * between its check and its call does not matter.
     */
    volatile AudioCacheApi.StatusListener statusListener;

    /**
     * Guarded by this object's lock: every access is inside a synchronized method or block.
     * Insertion order is kept, so write and merge walk the entries in the order they were first
     * created.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * True when uri has an entry. Null and empty keys never have one.
     */
    public synchronized boolean contains(String uri) {
        return isKey(uri) && items.containsKey(uri);
    }

    /**
     * A copy of uri's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        // Returns item.copy() instead of the stored object, which the setters keep changing under
        // the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * NONE when uri has no entry.
     */
    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        return item != null && item.cached;
    }

    /**
     * The full path of a downloaded file. key is either a uri with an entry, whose stored file
     * name is used ("" when it has none), or a file name as stored in CacheItem.filePath.
     * Relative names resolve inside getDirectory(); absolute paths are returned unchanged.
     * "" for a null or empty key.
     */
    public synchronized String getFilePath(String key) {
        if (!isKey(key)) {
            return "";
        }
        // For example, a uri whose entry holds "abc_x.ogg" gives getDirectory() + "/abc_x.ogg",
        // and an entry holding "/sdcard/x.ogg" gives that path as it is. A key with no entry, such
        // as "abc_x.ogg" itself, is resolved as a name in the same way.
        String name = key;
        CacheItem item = items.get(key);
        if (item != null) {
            name = item.filePath;
            // An entry without a file gives "" rather than falling back to the key, so a uri is
            // never resolved as if it were a file name.
            if (name == null || name.length() == 0) {
                return "";
            }
        }
        File file = new File(name);
        return file.isAbsolute() ? file.getPath() : new File(getDirectory(), name).getPath();
    }

    /**
     * The folder downloads are written to: Android/data/&lt;package&gt;/files/Music on external
     * storage. It may not exist yet.
     */
    public String getDirectory() {
        // Built from Environment alone, so the map needs no Context to compute it.
        File files = new File(Environment.getExternalStorageDirectory(), FILES_DIRECTORY);
        return new File(files, Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A file name for uri's download, the same for the same uri: a hash of the whole uri, then
     * the last path segment with every character other than letters, digits, '.', '-' and '_'
     * replaced by '_' (so the extension stays). For example
     * "http://host/files/a b.ogg?x=1" gives "&lt;16 hex digits&gt;_a_b.ogg"; with no last segment the
     * name part is "audio".
     */
    public String createFileName(String uri) {
        String name = uri != null ? uri : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // A '#' counts only when it comes before any '?', because whichever appears first ends the
        // path.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        StringBuilder safe = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            safe.append(plain ? c : '_');
        }
        name = safe.length() > 0 ? safe.toString() : "audio";
        // Keeps the last 64 characters so the extension survives; with the 16-digit hash and the
        // '_', a name is at most 81 characters long.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // The hash covers the whole uri, query included, so two uris that share a last segment but
        // differ in the query still get different names.
        return hash(uri != null ? uri : "") + "_" + name;
    }

    public void setCached(String uri, boolean cached) {
        CacheItem.CacheStatus status = null;
        synchronized (this) {
            int size = items.size();
            CacheItem item = entry(uri);
            // A change in size means entry just created the item. The creation is then reported
            // even when the new value matches the fresh item's default.
            if (item != null && (items.size() != size || item.cached != cached)) {
                item.cached = cached;
                status = item.status;
            }
        }
        notifyChanged(uri, status);
    }

    /**
     * Stores the name (or path) of uri's file, as getFilePath reads it back.
     */
    public void setFileName(String uri, String fileName) {
        CacheItem.CacheStatus status = null;
        synchronized (this) {
            int size = items.size();
            CacheItem item = entry(uri);
            if (item != null && (items.size() != size || !equal(item.filePath, fileName))) {
                item.filePath = fileName;
                status = item.status;
            }
        }
        notifyChanged(uri, status);
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheStatus status = null;
        synchronized (this) {
            int size = items.size();
            CacheItem item = entry(uri);
            if (item != null && (items.size() != size || item.progress != progress)) {
                item.progress = progress;
                status = item.status;
            }
        }
        notifyChanged(uri, status);
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // A null status is ignored outright, so it never creates an entry.
        if (status == null) {
            return;
        }
        boolean changed = false;
        synchronized (this) {
            int size = items.size();
            CacheItem item = entry(uri);
            if (item != null && (items.size() != size || item.status != status)) {
                item.status = status;
                changed = true;
            }
        }
        notifyChanged(uri, changed ? status : null);
    }

    /**
     * Copies other's entries into this map. A uri this map lacks gets other's entry. For a uri in
     * both, other's file (filePath with its cached flag) wins when it has one, and other's status
     * (with its progress) wins unless it is NONE; the rest of this map's entry is kept. No
     * listener is told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copying other's entries into a local map first means other's lock is released before
        // this lock is taken. Two maps merging into each other at the same time therefore never
        // wait on each other's locks.
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem item = items.get(e.getKey());
                CacheItem their = e.getValue();
                if (item == null) {
                    items.put(e.getKey(), their);
                    continue;
                }
                // Example: this map has filePath "a.ogg", cached true, status DOWNLOADED, and
                // other has no filePath, status QUEUED and progress 10. The file and flag stay,
                // and the status becomes QUEUED with progress 10.
                if (their.filePath != null && their.filePath.length() > 0) {
                    item.filePath = their.filePath;
                    item.cached = their.cached;
                }
                if (their.status != CacheItem.CacheStatus.NONE) {
                    item.status = their.status;
                    item.progress = their.progress;
                }
            }
        }
    }

    /**
     * Reads a map written by write. The map has no callbacks.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read or is not a cache file
     */
    static AudioCacheMap read(File file) throws IOException {
        String text;
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two reads is decoded correctly.
            text = bytes.toString(CHARSET);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(text);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String uri = keys.next();
                // getJSONObject throws when a member is not an object, and the outer catch turns
                // that into an IOException, so one malformed entry rejects the whole file.
                JSONObject o = root.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // optBoolean and optInt give false and 0 when the member is missing.
                item.cached = o.optBoolean("cached");
                // has() is checked so that an absent filePath reads back as null, matching write,
                // which leaves null paths out.
                item.filePath = o.has("filePath") ? o.getString("filePath") : null;
                try {
                    // An unknown or missing status name falls back to NONE instead of failing the
                    // whole file.
                    item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                item.progress = o.optInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + file + ": " + e.getMessage());
        }
        return map;
    }

    /**
     * Writes the map to file.
     */
    void write(File file) throws IOException {
        String text;
        // The JSON text is built under the lock and written to storage after the lock is released,
        // so slow storage does not hold up setters on other threads.
        synchronized (this) {
            try {
                JSONObject root = new JSONObject();
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    JSONObject o = new JSONObject();
                    o.put("cached", item.cached);
                    if (item.filePath != null) {
                        o.put("filePath", item.filePath);
                    }
                    // status is expected to be non-null here, because name() is called on it
                    // without a check.
                    o.put("status", item.status.name());
                    o.put("progress", item.progress);
                    root.put(e.getKey(), o);
                }
                text = root.toString();
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
        // FileOutputStream truncates an existing file, so each write replaces the whole cache
        // file.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(CHARSET));
        } finally {
            out.close();
        }
    }

    /** uri's entry, made when missing; null for a null or empty uri. Hold the lock. */
    private CacheItem entry(String uri) {
        if (!isKey(uri)) {
            return null;
        }
        CacheItem item = items.get(uri);
        // Adding the entry here is what lets the setters detect its creation by comparing the size
        // before and after.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Tells statusListener of a change to uri; a null status means nothing changed. */
    private void notifyChanged(String uri, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    private static boolean isKey(String key) {
        return key != null && key.length() > 0;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Keeps the first 8 bytes of the SHA-1 digest as 16 lowercase hex digits, high nibble first;
     * for example, a first byte of 0x3a gives "3a".
     */
    private static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] sum = digest.digest(text.getBytes(CHARSET));
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                hex.append(Character.forDigit((sum[i] >> 4) & 0xf, 16));
                hex.append(Character.forDigit(sum[i] & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Used when SHA-1 or UTF-8 is unavailable: String.hashCode as 8 hex digits, which is
            // still the same for the same uri.
            return String.format("%08x", text.hashCode());
        }
    }
}
