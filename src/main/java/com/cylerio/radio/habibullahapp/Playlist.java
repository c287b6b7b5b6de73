/*
 * Keeps an ordered list of audio items with a cursor that previous and advance move, following the
 * shuffle and repeat modes. PlaylistBuilder collects items from string resources or arrays. It
 * fetches each remote .pls or .m3u entry over HTTP and replaces it with the tracks it lists, then
 * build copies its fields into a new Playlist. PlaylistFile writes a playlist's metadata, modes,
 * cursor and items to a private JSON file and reads them back. Its volatile state lets another
 * thread watch or cancel a load. All playlists share one Random, which prepare seeds.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * Ordered AudioItems with a current index, shuffle and repeat modes and metadata. Built by
 * PlaylistBuilder and stored by PlaylistFile as JSON in the app's files directory.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Null until prepare runs; randomIndex calls prepare before every draw, so callers need not.
     */
    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    public String info;
    public String language;
    public String copyright;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile never saves this, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; build sets 0 when there are items. setCurrentIndex does no range
     * check, so getCurrentItem can return null.
     */
    private int currentIndex = -1;

    /** Seeds the shuffle Random once; later calls do nothing. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
    }

    /** True when some entry of the track types array is a playlist, which the manager's EXPAND fetches. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Entries are trimmed but compared case-sensitively, so only lowercase "playlist" counts
        // here.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if ("playlist".equals(type.trim())) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match as judged by AudioItem.isSameTrack.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so indexOf(null) finds the first item
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track, wrapping to the last; shuffled playlists pick another track at random. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
        } else {
            // Repeat mode is ignored going back; for example, with 3 items, index 0 or -1 both
            // become 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** Moves on one track; at the end a MANUAL move or repeat-all wraps to the first. */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // In shuffle mode the reason and repeat mode are ignored, so shuffled play never stops
            // at an end.
            currentIndex = randomIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    // Any index but the current one (the only one when the playlist has one track).
    private int randomIndex() {
        prepare();
        // With one item, or with no valid cursor, every index can be drawn, including the current
        // one.
        if (items.size() == 1 || !isValidIndex(currentIndex)) {
            return random.nextInt(items.size());
        }
        // Draws from size-1 slots and shifts those at or above the cursor up by one, so each other
        // track is equally likely; for example, with 4 items and current 1, draws 0, 1, 2 give 0,
        // 2, 3.
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /** Same id and same item uris, whatever the cursor and state. */
    public boolean isSamePlaylist(Playlist other) {
        // Titles, metadata and the cursor are not compared; item order matters.
        if (other == null || !TextUtils.equals(id, other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Object other) {
        // Like isSamePlaylist but also requires the same cursor; equals and hashCode are left as
        // identity.
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex);
    }

    /**
     * Builds a playlist: on the activity side from the resource arrays, on the manager side
     * (id and title given) from the arrays with each playlist entry fetched and expanded.
     */
    public static class PlaylistBuilder {

        /**
         * Used as the folder of the built playlist and as its title when none is set.
         */
        public String name;
        /**
         * Becomes the playlist id when the builder was made without one.
         */
        public String ownerClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String genre;
        public String info;
        public String language;
        public String copyright;

        private String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Reuses PlaylistFile's states as progress flags; volatile so another thread can poll
         * isRunning or isPending while addTracks blocks on the network.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.IDLE;
        /**
         * Volatile so cancel from another thread stops addTracks between entries and
         * addPlaylistEntries between lines.
         */
        private volatile boolean cancelled;

        /** Activity side; the id comes from ownerClassName. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            // Name equals the title here, so build gives the playlist a folder equal to its title.
            this.name = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            // Every array must be at least as long as files, or indexing throws; an unknown type
            // name makes valueOf throw IllegalArgumentException.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                // Playlist entries stay unexpanded and state is not touched, so build works
                // without addTracks.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i].trim().toUpperCase(Locale.US))));
            }
            return this;
        }

        /** Adds the entries; a playlist entry (.pls or .m3u URL) is fetched and replaced by its tracks. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the first fetch so isRunning reports true for the whole network phase.
            state = PlaylistFile.FileState.RUNNING;
            boolean failed = false;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i].trim().toUpperCase(Locale.US));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        addPlaylistEntries(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // A cancelled run still ends DONE or FAILED here; isCancelled is the way to tell it
            // apart.
            state = failed ? PlaylistFile.FileState.FAILED : PlaylistFile.FileState.DONE;
            return this;
        }

        // Reads a .pls (FileN, TitleN, LengthN) or .m3u (#EXTINF:length,title before each URL).
        // An entry without a positive length is a live stream and keeps the playlist entry's title.
        private void addPlaylistEntries(String playlistUrl, String title, String description) throws IOException {
            // Kept so relative entry URLs can be resolved against the playlist's own address.
            URL base = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // A 15 s limit turns a stalled server into an IOException instead of a builder that
            // never finishes.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Keyed by entry number so PLS entries come out in numeric order whatever their order
            // in the file; M3U entries are keyed by arrival order.
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                boolean pls = false;
                String[] extinf = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lowercased only for matching; values are cut from the original line, so URLs
                    // and titles keep their case.
                    String key = line.toLowerCase(Locale.US);
                    // Once [playlist] is seen the M3U branches are off for the rest of the text.
                    if (key.equals("[playlist]")) {
                        pls = true;
                    } else if (pls && key.matches("(file|title|length)\\d+=.*")) {
                        // Keeps the digits of the key; for example, "title12=Foo" gives "title12"
                        // and then 12.
                        int number = Integer.parseInt(key.substring(0, key.indexOf('=')).replaceAll("\\D", ""));
                        String[] entry = entries.get(number);
                        if (entry == null) {
                            entry = new String[3];
                            entries.put(number, entry);
                        }
                        // Slot 0 is the URL, 1 the title, 2 the length; a repeated key overwrites
                        // the earlier value.
                        entry[key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : 2] = line.substring(line.indexOf('=') + 1).trim();
                    } else if (!pls && key.startsWith("#extinf:")) {
                        int comma = line.indexOf(',');
                        // Offset 8 skips "#extinf:"; for example, "#EXTINF:-1,Radio One" gives
                        // {null, "Radio One", "-1"}, and a line without a comma has no title and
                        // the whole rest as its length.
                        extinf = new String[] { null, comma > 0 ? line.substring(comma + 1).trim() : null,
                                line.substring(8, comma > 0 ? comma : line.length()).trim() };
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // A URL line takes the pending EXTINF data or a blank entry; clearing
                        // extinf afterwards ties each EXTINF to one URL only.
                        String[] entry = extinf != null ? extinf : new String[3];
                        entry[0] = line;
                        // entries.size() numbers M3U entries 0, 1, 2 in the order they appear.
                        entries.put(entries.size(), entry);
                        extinf = null;
                    }
                }
                reader.close();
            } finally {
                // Runs whether reading ended normally, on an HTTP error or on an exception.
                connection.disconnect();
            }
            int added = 0;
            for (String[] entry : entries.values()) {
                // A PLS number that has a Title or Length but no File line is skipped.
                if (entry[0] == null) {
                    continue;
                }
                String uri = new URL(base, entry[0]).toString();
                // For example, length "240" makes a FILE titled by its own title (or the entry's);
                // "-1", "0" or no length makes a STREAM titled like the playlist entry.
                if (entry[2] != null && entry[2].matches("\\d+") && Long.parseLong(entry[2]) > 0) {
                    items.add(new AudioItem(uri, entry[1] != null ? entry[1] : title, description, AudioItem.TrackType.FILE));
                } else {
                    items.add(new AudioItem(uri, title, description, AudioItem.TrackType.STREAM));
                }
                added++;
            }
            // A playlist with no usable URLs counts as a failure, except when the loop stopped
            // because of cancel.
            if (added == 0 && !cancelled) {
                throw new IOException("No entries in " + playlistUrl);
            }
        }

        /** The new playlist, or null when cancelled or a playlist entry could not be fetched. */
        public Playlist build() {
            if (cancelled || state == PlaylistFile.FileState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // An explicit id wins over ownerClassName, and a title wins over name.
            playlist.id = id != null ? id : ownerClassName;
            playlist.title = title != null ? title : name;
            playlist.folder = name;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.info = info;
            playlist.language = language;
            playlist.copyright = copyright;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, but the AudioItem objects are shared with the builder.
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adding tracks (and fetching playlist entries) is under way. */
        public boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        /** Created, tracks not added yet. */
        public boolean isPending() {
            return state == PlaylistFile.FileState.IDLE;
        }
    }

    /**
     * A playlist as a JSON file in the app's files directory: load then readPlaylist, or
     * PlaylistFile(playlist) then save.
     */
    public static class PlaylistFile {

        public enum FileState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Wall-clock milliseconds written by save and restored by load.
         */
        public long timestamp;
        /**
         * Volatile so a write of CANCELLED from another thread is seen by the load loop; nothing
         * in this class sets CANCELLED itself.
         */
        public volatile FileState state = FileState.IDLE;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is absent; an unreadable file leaves the state FAILED. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled PlaylistFile ignores every later load.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException for a missing file; the IOException
                // branch marks the file FAILED and rethrows it.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    while (state != FileState.CANCELLED && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // Returns with the state CANCELLED and the playlist left as it was.
                if (state == FileState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                // Missing string fields come back as null, matching save, where null fields are
                // never written.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.genre = json.optString("genre", null);
                p.info = json.optString("info", null);
                p.language = json.optString("language", null);
                p.copyright = json.optString("copyright", null);
                // The modes, item types, currentIndex, timestamp and items are required; a missing
                // key or unknown enum name lands in the JSONException or IllegalArgumentException
                // branch, so the file is marked FAILED without throwing.
                p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // Restored without a range check.
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // Assigned only after the whole file parsed, so a failed load never leaves a
                // half-built playlist here.
                playlist = p;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = FileState.FAILED;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, either from the constructor or from an earlier successful load.
            state = FileState.RUNNING;
            OutputStream out = null;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // org.json's put removes a key whose value is null, so null fields are left out of
                // the file.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("genre", playlist.genre);
                json.put("info", playlist.info);
                json.put("language", playlist.language);
                json.put("copyright", playlist.copyright);
                json.put("expansionMode", playlist.expansionMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The cursor is saved, but playerState is not.
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file; it is opened only after the JSON is
                // built, so a JSON failure leaves the old file untouched.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /** The playlist of the loaded file (null unless load succeeded). */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isPending() {
            return state == FileState.IDLE;
        }
    }
}
