/*
 * In-memory cache index for downloaded audio, keyed by source URL and guarded by the map's own
 * lock. Setters create a missing entry and change it under the lock. They then report the entry's
 * state to statusListener after the lock is released. The static init picks the folder that every
 * tempPathFor path lives in. write and read convert the whole map to and from one UTF-8 JSON
 * array, so a map read back has the same keys, paths, flags, states and progress but no listeners.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Thread-safe map of cache entries keyed by source URL. Setters create an entry on demand and
 * tell statusListener the entry's state. The map never deletes files itself, so it never calls
 * deleteCallback. write() and read() are the one file format of the saver, loader and updater.
 */
public class AudioCacheMap {

    /** Told about a file deletion the map started itself. */
    public interface DeleteCallback {
        void onResult(String fileName, String fileLink, boolean success);
    }

    /** Sentinel for "no map"; it is only compared by identity and never worked on. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_FOLDER = "audio";

    /**
     * Static and volatile: init sets it on one thread and directory() reads it on download
     * threads, which then see the written value.
     */
    private static volatile File cacheDirectory;

    /**
     * Read once per notice into a local, so a listener swapped in while a setter runs is either
     * used fully or not at all; null means nobody is told.
     */
    public CacheServiceHolder.StatusCallback statusListener;
    public DeleteCallback deleteCallback;

    /**
     * Guarded by this; every access goes through a synchronized method or block, and getItem and
     * snapshot hand out copies, so callers never hold a live entry.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * The callback may be null, as read() and the EMPTY sentinel pass.
     */
    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Chooses the folder cached files go to: "audio" in the app's external cache folder, or in
     * its internal one when there is no external storage. AudioCacheService.onCreate calls it,
     * so directory() is set before the first download.
     */
    public static void init(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        // Only the File object is made here; nothing in this map creates the folder on disk.
        cacheDirectory = new File(base, CACHE_FOLDER);
    }

    /** The cache folder chosen by init(). */
    public String directory() {
        return cacheDirectory.getPath();
    }

    /** The file a source is cached in: a hash of the key plus the URL's extension, in directory(). */
    public String tempPathFor(String key) {
        return new File(directory(), hash(key) + extension(key)).getPath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** True when the entry exists and is flagged downloaded; the file itself is not checked. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloadFlag;
    }

    /** The entry's local path; "" for an unknown key. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy so the caller's changes never reach the map and the value stays valid
        // after the lock is released.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * A null path is stored as "", which keeps "" as the only no-path value; the notice carries
     * whatever state the entry already had.
     */
    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.path = (path != null) ? path : "";
            state = item.state;
        }
        // Called after the synchronized block, so the listener runs without the map's lock; it
        // gets the state read inside the block, even if another thread has changed it since.
        notifyStatus(key, state);
    }

    public void setState(String key, CacheItem.CacheState newState) {
        synchronized (this) {
            itemFor(key).state = newState;
        }
        // Unlike the other setters, reports the state just set rather than one read back.
        notifyStatus(key, newState);
    }

    /** Only flags the entry; a file is never deleted here. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.downloadFlag = downloaded;
            state = item.state;
        }
        notifyStatus(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Stored as given; no range check is made here.
            item.progress = progress;
            state = item.state;
        }
        notifyStatus(key, state);
    }

    /** Copies other's entries into this map; other's entry wins where both hold a key. */
    public void mergeFrom(AudioCacheMap other) {
        // Other's snapshot is taken under other's lock, and this map's lock is taken only
        // afterwards. The two locks are never held together, so merges in both directions cannot
        // deadlock. Entries are keyed by fileName, which holds the key they were created with.
        List<CacheItem> copies = other.snapshot();
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.fileName, item);
            }
        }
    }

    /** Writes every entry as a JSON array of objects, in UTF-8. */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Works on copies, so the map's lock is not held while the JSON is built or the bytes
            // are written.
            for (CacheItem item : snapshot()) {
                JSONObject entry = new JSONObject();
                entry.put("key", item.fileName);
                entry.put("path", item.path);
                entry.put("downloaded", item.downloadFlag);
                entry.put("state", item.state.name());
                entry.put("progress", item.progress);
                array.put(entry);
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type for any failed save.
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    }

    /** Reads what write() wrote into a new map without callbacks. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads the whole stream into memory first, since JSONArray needs the complete text to
        // parse.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // "key" is required: a missing one makes getString throw, which fails the whole
                // read, while the other fields fall back to defaults. A repeated key keeps the
                // later entry.
                CacheItem item = new CacheItem(entry.getString("key"));
                item.path = entry.optString("path", "");
                item.downloadFlag = entry.optBoolean("downloaded", false);
                // An unknown or missing state name becomes NONE rather than failing the read.
                item.state = stateNamed(entry.optString("state", ""));
                item.progress = entry.optInt("progress", 0);
                map.items.put(item.fileName, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Creates the entry on first use; callers must hold the map's lock, as every setter does.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    // Called outside the lock, so a listener may use the map again from any thread.
    private void notifyStatus(String key, CacheItem.CacheState state) {
        CacheServiceHolder.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private static CacheItem.CacheState stateNamed(String name) {
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return CacheItem.CacheState.NONE;
    }

    private static String hash(String key) {
        try {
            // MD5 of the key's UTF-8 bytes is 16 bytes, which gives a 32-character hex name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so it prints as exactly
                // two hex digits: the byte -1 gives "ff", not a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are always present on Android
            throw new IllegalStateException(e);
        }
    }

    // ".mp3" for "http://host/files/tone.mp3?x=1"; "" when the last path segment has no short
    // alphanumeric extension.
    private static String extension(String url) {
        String path = url;
        // The query and then the fragment are cut off, so "tone.mp3?x=1" and "tone.mp3#t" both end
        // in "tone.mp3".
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // Only the path counts, not a host name such as "example.com"
        int scheme = path.indexOf("://");
        if (path.indexOf('/', (scheme >= 0) ? scheme + 3 : 0) < 0) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        // lastIndexOf keeps only the final suffix, so "mix.tar.gz" gives "gz".
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String ext = name.substring(dot + 1);
        // A suffix longer than five characters, such as "mpeg3x", or an empty one after a trailing
        // dot gives no extension.
        if ((ext.length() == 0) || (ext.length() > 5)) {
            return "";
        }
        for (int i = 0; i < ext.length(); i++) {
            if (!Character.isLetterOrDigit(ext.charAt(i))) {
                return "";
            }
        }
        // Lower-cased with a fixed locale, so "TONE.MP3" gives ".mp3" whatever the device
        // language.
        return "." + ext.toLowerCase(Locale.ROOT);
    }
}
