/*
 * Models an ordered track list with a movable current track, a play order and repeat rules, and
 * builds and stores such lists. advance and playPrevious walk an index array: the identity order
 * when sequential, or a cached shuffled order that doShuffle makes lazily. PlaylistBuilder
 * collects AudioItems either straight from resource arrays or by downloading and parsing m3u/pls
 * files, guarded by a volatile state that a cancel from another thread can flip. PlaylistFile
 * serialises a built Playlist to JSON in private storage and reads it back. On reading back, the
 * current track and the shuffle order are not restored.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's track list with its current track, play order (sequential or shuffled) and repeat
 * mode. PlaylistBuilder makes one from a screen's resource arrays (expanding remote m3u/pls
 * entries for the playlist managers), and PlaylistFile keeps one in the app's private files.
 */
public class Playlist {

    /**
     * OFF stops at either end of the order, ONE_TRACK repeats the current track only when it
     * completed, and ALL_TRACKS wraps around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * Only COMPLETED combined with ONE_TRACK keeps the current track; a MANUAL advance always
     * moves on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";

    /** isExpandable results, keyed by the two array ids. */
    private static final Map<String, Boolean> expandableCache = new HashMap<String, Boolean>();

    public String id;
    /** Asset sub-folder; null or "" is the assets root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The activity class that shows this playlist, for the service notification. */
    public String ownerClass;
    /** When the tracks were read or expanded (ms); kept through save and load. */
    public long created;
    public String title;
    public String client;
    public String handle;
    public String footer;
    public String largeImageUrl;
    public String creator;
    public String info;
    public String annotation;
    public String image;

    private final List<AudioItem> items;
    /**
     * −1 means no current track. Every setter in this class stores either −1 or a value taken from
     * the order array, so a non-negative value is always within items.
     */
    private int currentIndex = -1;
    /** Play order under SHUFFLE (list indices), made by doShuffle. */
    private int[] shuffleOrder;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /**
     * True if the track types include an expandable `playlist` entry, which means the screen's
     * playlist comes from its playlist manager. The files array only completes the cache key.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // For example, array ids 7 and 9 give the key "7/9". The answer is kept until clearCache,
        // so the types array is read once per pair.
        String key = typesArrayRes + "/" + filesArrayRes;
        Boolean expandable = expandableCache.get(key);
        if (expandable == null) {
            expandable = false;
            for (String type : context.getResources().getStringArray(typesArrayRes)) {
                // One expandable entry is enough; the loop stops at the first one.
                if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) {
                    expandable = true;
                    break;
                }
            }
            expandableCache.put(key, expandable);
        }
        return expandable;
    }

    public static void clearCache() {
        expandableCache.clear();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index) {
        // For example, on a 3-track list, 3 or −2 both become −1, so currentItem then returns
        // null.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /** The first track with the same URL and title, or −1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first track with this URL, or −1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Compares only the URL, so two entries with different titles but the same URL resolve
            // to the first one.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Identity: the same playlist id, whatever its tracks. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match each other, so an unnamed playlist matches any other
        // unnamed one.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same object. */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /** The same URLs in the same order. */
    public boolean sameTracksAs(Playlist other) {
        // Titles, modes and the current track are ignored; only the URL sequence counts.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).url.equals(other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The list order is kept, and the current track is put first
     * so it stays current and the others follow it.
     */
    public void doShuffle() {
        // For example, with 5 tracks and track 2 current, others is [0,1,3,4]; shuffled to
        // [4,0,3,1], it gives the order [2,4,0,3,1]. With no current track, all indices are
        // shuffled, so the order always has exactly size() entries.
        List<Integer> others = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                others.add(i);
            }
        }
        Collections.shuffle(others);
        int[] order = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (Integer index : others) {
            order[position++] = index;
        }
        // The order is replaced only here; playOrder keeps reusing it until doShuffle runs again.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. A COMPLETED track under ONE_TRACK stays current.
     * Off the end the order wraps, except under OFF, where the index stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The valid-index check means a finished track with no current index still falls through
        // and starts the order.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track, positionOf gives −1, so next is 0 and play starts at the first
        // entry of the order. For example, with order [2,4,0,3,1] and track 1 current at position
        // 4, next is 5, which equals the length: OFF returns false, and the other modes wrap to
        // track 2.
        int next = positionOf(order, currentIndex) + 1;
        if (next >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = order[next];
        return true;
    }

    /** Moves to the previous track in play order, with the same wrapping rule as advance. */
    public boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // With no current track, "previous" starts at the first one.
        int previous = position == -1 ? 0 : position - 1;
        // Stepping back from position 0 gives −1: under OFF nothing changes and false is returned;
        // otherwise play jumps to the last entry of the order. Unlike advance, ONE_TRACK does not
        // hold the track here.
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            previous = order.length - 1;
        }
        currentIndex = order[previous];
        return true;
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        // An invalid index yields "" instead of null, so callers can pass the result on as a
        // string.
        return item != null ? item.url : "";
    }

    private int[] playOrder() {
        // The sequential order is rebuilt on every call. The shuffled order is made once on first
        // use and then reused, so switching to SHUFFLE keeps any order made earlier.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) {
                doShuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A linear scan returning −1 when the index is absent, which is how callers detect "no current
     * track".
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a Playlist. The screens fill it from their resource arrays as they are; the playlist
     * managers fill it on their worker thread, fetching each `playlist` entry (m3u or pls) and
     * adding its entries as tracks. cancel() may come from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * The state only ever moves forward: PENDING to RUNNING, then DONE or FAILED. cancel()
         * moves PENDING or RUNNING to CANCELLED, and nothing leaves DONE, FAILED or CANCELLED.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        private static final int TIMEOUT_MILLIS = 10000;
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d{1,9})\\s*=(.*)");

        public String playlistId;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String client;
        public String handle;
        public String footer;
        public String title;
        public String largeImageUrl;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Set at construction so a builder that never adds tracks still has a time.
         */
        private long created = System.currentTimeMillis();
        /**
         * Volatile so that a cancel() from the UI thread is seen by the worker's loop checks.
         */
        private volatile BuildState state = BuildState.PENDING;

        /** The screens' builder; the arrays are read by addTracks with the Context given there. */
        public PlaylistBuilder(Context context) {
        }

        /** The managers' builder, for the playlist with this id. */
        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /** Adds the entries of the four parallel string arrays as they are (no network). */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descrRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descrRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count: shorter companion arrays give "" through entry(),
            // and extra entries in them are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
            // This path never touches state, so it stays PENDING and build() always succeeds after
            // it.
            created = System.currentTimeMillis();
            return this;
        }

        /**
         * Adds the entries, expanding each `playlist` entry into the tracks of the m3u or pls file
         * at its URL. Blocks on the network: call it off the UI thread. A failure or a cancel
         * makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descr, String[] types) {
            // A builder expands once; a cancel before the start leaves it CANCELLED.
            if (state != BuildState.PENDING) {
                return this;
            }
            // Entering RUNNING is what lets the loop and expand see a later cancel.
            state = BuildState.RUNNING;
            try {
                for (int i = 0; i < files.length; i++) {
                    // A cancel takes effect between entries. Tracks already added stay in the
                    // builder, but build() will return null.
                    if (state != BuildState.RUNNING) {
                        return this;
                    }
                    AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));
                    if (source == AudioItem.Source.PLAYLIST) {
                        expand(files[i], entry(titles, i), entry(descr, i));
                    } else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descr, i), source));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Playlist expansion failed", e);
                // Only a running build becomes FAILED, so a cancel that caused or raced the
                // failure stays CANCELLED.
                if (state == BuildState.RUNNING) {
                    state = BuildState.FAILED;
                }
                return this;
            }
            created = System.currentTimeMillis();
            // Guarded like the failure path so that a cancel arriving after the last entry is not
            // overwritten by DONE.
            if (state == BuildState.RUNNING) {
                state = BuildState.DONE;
            }
            return this;
        }

        /** The playlist, or null when an expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and DONE all produce a playlist; only the two failure states give
            // null.
            if (state == BuildState.FAILED || state == BuildState.CANCELLED) {
                return null;
            }
            // The tracks are copied, so later additions to the builder do not reach this Playlist.
            Playlist playlist = new Playlist(playlistId, new ArrayList<AudioItem>(tracks));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.created = created;
            playlist.title = title;
            playlist.client = client;
            playlist.handle = handle;
            playlist.footer = footer;
            playlist.largeImageUrl = largeImageUrl;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        /** Stops a pending or running expansion between entries and between lines read. */
        public void cancel() {
            // A finished build is unaffected; cancelling after DONE or FAILED leaves the result as
            // it was.
            if (state == BuildState.PENDING || state == BuildState.RUNNING) {
                state = BuildState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /** Fetches one remote playlist and adds its entries; the description is the entry's. */
        private void expand(String playlistUrl, String entryTitle, String description) throws IOException {
            // Connect and read each time out after 10 seconds, and any timeout surfaces as an
            // IOException that marks the build FAILED.
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, including redirects that are not followed, fails
                    // the whole build.
                    throw new IOException("HTTP " + code + " for " + playlistUrl);
                }
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A cancel mid-read returns before anything from this file is added.
                        if (state != BuildState.RUNNING) {
                            return;
                        }
                        // A leading byte-order mark and surrounding whitespace are removed, and
                        // blank lines are dropped, so the format check below looks at real
                        // content.
                        line = line.replace("\uFEFF", "").trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                // Relative entries resolve against the URL actually read (after redirects).
                URL base = connection.getURL();
                // A pls file is recognised only when its first non-blank line is "[playlist]", in
                // any case. Everything else, including an empty body, is parsed as m3u; an empty
                // body adds no tracks.
                if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                    addPlsTracks(lines, base, entryTitle, description);
                } else {
                    addM3uTracks(lines, base, entryTitle, description);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** #EXTINF:<length>,<title> lines describe the URL line that follows them. */
        private void addM3uTracks(List<String> lines, URL base, String entryTitle, String description) throws IOException {
            String length = null;
            String trackTitle = "";
            for (String line : lines) {
                // For example, "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One";
                // without a comma, the whole remainder is the length and the title is "".
                if (line.startsWith("#EXTINF:")) {
                    String extinf = line.substring("#EXTINF:".length());
                    int comma = extinf.indexOf(',');
                    length = comma >= 0 ? extinf.substring(0, comma) : extinf;
                    trackTitle = comma >= 0 ? extinf.substring(comma + 1).trim() : "";
                } else if (!line.startsWith("#")) {
                    addTrack(base, line, trackTitle, length, entryTitle, description);
                    length = null;
                    trackTitle = "";
                }
            }
        }

        /** [playlist] with FileN=, TitleN= and LengthN= keys, taken in the order of N. */
        private void addPlsTracks(List<String> lines, URL base, String entryTitle, String description) throws IOException {
            // A TreeMap orders entries numerically, so File2 comes before File10. Lines that don't
            // match, like "[playlist]" or "Version=2", are skipped.
            Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            for (String line : lines) {
                Matcher matcher = PLS_LINE.matcher(line);
                if (!matcher.matches()) {
                    continue;
                }
                Integer number = Integer.valueOf(matcher.group(2));
                String[] entry = entries.get(number);
                if (entry == null) {
                    entry = new String[3];
                    entries.put(number, entry);
                }
                String key = matcher.group(1);
                int field = key.equalsIgnoreCase("file") ? 0 : key.equalsIgnoreCase("title") ? 1 : 2;
                // A repeated key for the same number keeps the later value.
                entry[field] = matcher.group(3).trim();
            }
            for (String[] entry : entries.values()) {
                // Numbers that have a Title or Length but no File produce no track.
                if (entry[0] != null && entry[0].length() > 0) {
                    addTrack(base, entry[0], entry[1] != null ? entry[1] : "", entry[2], entryTitle, description);
                }
            }
        }

        /**
         * A missing, unreadable or negative length (m3u #EXTINF:-1, pls LengthN=-1) is a live
         * stream; a track without a title of its own takes the playlist entry's title.
         */
        private void addTrack(URL base, String location, String trackTitle, String length,
                              String entryTitle, String description) throws IOException {
            String url = new URL(base, location).toString();
            // For example, "-1" or a missing length makes a STREAM, while "0" or "215" makes a
            // FILE.
            AudioItem.Source source = lengthOf(length) < 0 ? AudioItem.Source.STREAM : AudioItem.Source.FILE;
            tracks.add(new AudioItem(url, trackTitle.length() > 0 ? trackTitle : entryTitle, description, source));
        }

        private static double lengthOf(String length) {
            if (length == null) {
                return -1;
            }
            // An m3u length may be followed by attributes (#EXTINF:-1 tvg-id="x",Title).
            String number = length.trim().split("\\s+")[0];
            try {
                return Double.parseDouble(number);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static String entry(String[] array, int index) {
            // Shields the parallel arrays from differing lengths; only indices past the end are
            // replaced.
            return index < array.length ? array[index] : "";
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. Its timestamp is the playlist's
     * `created` time, which saving keeps, so the managers' freshness check sees the expansion
     * time. A manager may set `state` to CANCELLED from another thread.
     */
    public static class PlaylistFile {

        /**
         * Load goes IDLE→LOADING→LOADED and save goes →SAVING→SAVED; either can end in FAILED or
         * CANCELLED instead.
         */
        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written from another thread is seen by the checks in load
         * and save.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * This value, not playlist.created, is what toJson writes as "created".
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.created;
        }

        /** Throws FileNotFoundException when the file is missing, IOException when it is unreadable. */
        public void load(Context context, String fileName) throws IOException {
            // Starting a load overwrites any earlier state, including a previous cancel.
            state = FileState.LOADING;
            try {
                String text = readText(context.openFileInput(fileName));
                // The file is read in full before this check, so a cancel returns without parsing
                // and leaves any earlier playlist in place.
                if (state == FileState.CANCELLED) {
                    return;
                }
                playlist = fromJson(new JSONObject(text));
                timestamp = playlist.created;
                if (state == FileState.LOADING) {
                    state = FileState.LOADED;
                }
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /** Writes the playlist; a cancel during the write lets it finish. */
        public void save(Context context, String fileName) throws IOException {
            state = FileState.SAVING;
            try {
                // The JSON is built before the file is opened, so a JSON error leaves any existing
                // file untouched.
                byte[] data = toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces the file's previous contents.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // A cancel that arrived during the write is kept instead of being turned into
                // SAVED.
                if (state == FileState.SAVING) {
                    state = FileState.SAVED;
                }
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException("Cannot write playlist file " + fileName, e);
            }
        }

        /** The loaded playlist (null before a successful load). */
        public Playlist createPlaylist(Context context) {
            // The Context is unused; every call returns the same instance, not a copy.
            return playlist;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** A cancel stays visible to the manager even if the interrupted work then fails. */
        private void fail() {
            // FAILED never overwrites CANCELLED, so the manager can tell that a cancel caused the
            // failure.
            if (state != FileState.CANCELLED) {
                state = FileState.FAILED;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("ownerClass", playlist.ownerClass);
            json.put("created", timestamp);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("title", playlist.title);
            json.put("client", playlist.client);
            json.put("handle", playlist.handle);
            json.put("footer", playlist.footer);
            json.put("largeImageUrl", playlist.largeImageUrl);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            JSONArray items = new JSONArray();
            // Reads the outer class's private list directly; the current index and shuffle order
            // are not written.
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // Enums are stored by name so that fromJson can restore them with valueOf.
                entry.put("source", item.source.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // url and source are required, and a missing one throws JSONException; the text
                // fields use optString and read back as "" when absent.
                AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Source.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            // The restored playlist has no current track and no shuffle order; playbackState keeps
            // its Stopped default.
            Playlist playlist = new Playlist(nullable(json, "id"), items);
            playlist.folder = nullable(json, "folder");
            playlist.ownerClass = nullable(json, "ownerClass");
            // created, repeatMode, shuffleMode and items are required, so a file without them is
            // rejected as a bad playlist file.
            playlist.created = json.getLong("created");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.title = nullable(json, "title");
            playlist.client = nullable(json, "client");
            playlist.handle = nullable(json, "handle");
            playlist.footer = nullable(json, "footer");
            playlist.largeImageUrl = nullable(json, "largeImageUrl");
            playlist.creator = nullable(json, "creator");
            playlist.info = nullable(json, "info");
            playlist.annotation = nullable(json, "annotation");
            playlist.image = nullable(json, "image");
            return playlist;
        }

        /** JSONObject.put drops null values, so a missing key reads back as null. */
        private static String nullable(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String readText(InputStream in) throws IOException {
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Reads 4096 chars at a time until end of stream, decoding as UTF-8 to match what
                // save writes.
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                // Closing the underlying stream in finally releases the file even when decoding
                // throws.
                in.close();
            }
        }
    }
}
