/*
 * Holds a fixed list of AudioItem tracks with a current index and a parallel play-order array of
 * item indexes. Navigation maps the current index to a position in that array and back, and uses
 * the array only under SHUFFLE. PlaylistExpander collects items from resource arrays or fetched
 * RSS feeds and builds the Playlist. PlaylistLoader writes one to JSON in a private file and
 * rebuilds it. Both helpers use a state machine in which CANCELLED, once set from another thread,
 * is never overwritten when the work finishes.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with a current track, a play order and a repeat mode. Items keep
 * their list order; next and previous walk them in play order, which shuffle scrambles.
 */
public class Playlist {

    public enum PlayOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Where a playlist comes from: the screens build theirs from their resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum PlaylistAdvanceReason {
        MANUAL
    }

    /** The owning screen's class name. */
    public final String id;
    /** The screen's playlist key, such as "Audio522501/playlist_0". */
    public final String title;
    /** These four come from the podcast feed. */
    public String author;
    public String artwork;
    public String description;
    public String link;
    /** The asset folder of the bundled tracks. */
    public String folder = "audio";
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as given and never changed here, so order.length always equals its size; build and
     * fromJson each pass in a newly made list.
     */
    private final List<AudioItem> items;
    /** The item indexes in play order, as shuffle left them. */
    private final int[] order;
    /**
     * Either -1 or a valid item index. setCurrentIndex keeps it so, and -1 makes next start at the
     * first track.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Starts as the identity order 0, 1, 2 and so on, which shuffle overwrites in place.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether a track of the resource arrays is a podcast feed, which the manager expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] trackTypes = res.getStringArray(trackTypesResId);
        int count = res.getStringArray(filesResId).length;
        // Counts up to the length of the files array and reads trackTypes at the same index.
        // valueOf throws IllegalArgumentException for a name that is not a TrackType.
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.valueOf(trackTypes[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is handed to the service; there is no shared state to check yet. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // For a 3-item list, 2 is kept, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match, and the first match wins, so with duplicates the lower
            // index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether other is this very object. */
    public boolean matches(Object other) {
        // Identity only; isSamePlaylist is the looser test.
        return this == other;
    }

    /** Whether other is the same screen's playlist, though perhaps another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares only id and title, so two copies with different items or current tracks still
        // count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays even under SEQUENTIAL, where navigation ignores them.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Scrambles the play order. The current track goes first, so all the others follow it. */
    public void shuffle() {
        // Collects every item index except the current one. With no current track (-1), all
        // indexes are shuffled and order is filled entirely from this list.
        List<Integer> others = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                others.add(i);
            }
        }
        Collections.shuffle(others);
        int position = 0;
        // Either way, position ends at items.size(), so every slot of order is rewritten. Example:
        // 4 items with current index 2 give 2 first, then 0, 1 and 3 in random order.
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (int index : others) {
            order[position++] = index;
        }
    }

    /**
     * Moves to the next track in play order, or to the first when there is no current track.
     * After the last, only ALL_TRACKS starts over; otherwise the current track stays. A manual
     * skip leaves the track under ONE_TRACK too.
     */
    public void next(PlaylistAdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Under SEQUENTIAL the position is the index itself, so -1 becomes position 0 below. Under
        // SHUFFLE, -1 is not found in order and also yields -1.
        int position = positionOf(currentIndex);
        // Example with 3 tracks and the current track at position 2: under ALL_TRACKS the next is
        // position 0, otherwise currentIndex stays on the last track.
        if (position + 1 < order.length) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        }
    }

    /** Moves to the previous track in play order. Before the first, only ALL_TRACKS goes round. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Positions 0 and -1 both fall to the else branches. ALL_TRACKS wraps to the last
        // position; otherwise the first position is chosen, which also selects the first track
        // when there is no current one.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(order.length - 1);
        } else {
            currentIndex = trackAt(0);
        }
    }

    /** The play-order position of an item index, -1 for none. */
    private int positionOf(int index) {
        // Under SEQUENTIAL the identity mapping is used, so a shuffled order left in the array has
        // no effect.
        if (playOrder != PlayOrder.SHUFFLE) {
            return index;
        }
        // A linear search over the shuffled order; it gives -1 when the index is absent, as for a
        // current index of -1.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // The inverse of positionOf. Its callers only pass positions from 0 to order.length - 1 on
        // a non-empty list.
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from a screen's four resource arrays: files, titles, descriptions and
     * track types (AudioItem.TrackType names). The screens build one without tracks, or one from
     * their arrays with fromResources; the playlist manager builds one with expand, which fetches
     * each podcast feed over HTTP and puts in one item per episode that has an audio enclosure.
     * The manager may cancel an expansion from another thread; build then returns null, as it
     * does after a failed one.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Matches a run of exactly four digits with a word boundary on each side; yearOf takes the
         * first match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        /** Becomes the playlist's title. */
        public String storageKey;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        /** Where the playlist comes from, as the screens record it. */
        public PlaylistSource source;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Set from the playlist being expanded; a feed fills in those left null. */
        public String author;
        public String artwork;
        public String description;
        public String link;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a cancel from another thread is seen by the loops in expand and
         * readFeed, which poll isCancelled.
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves id and title null until a caller sets ownerClassName and storageKey.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            ownerClassName = id;
            storageKey = title;
        }

        /** Adds the tracks of the resource arrays as they are, without fetching any feed. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // The four arrays are parallel, and each must be at least as long as files. Items
            // added here carry no artist, album or year. The state is left as it is, so build
            // still works.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        /** Adds the tracks, each podcast feed as its episodes. A feed that fails fails it all. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // start fails only if cancel came first; the expander then adds nothing and build
            // returns null.
            if (!start()) {
                return this;
            }
            try {
                // Checked before each track, so a cancel stops the loop at the next track. Items
                // already added stay but are never built, because build refuses a CANCELLED
                // expander.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
                    }
                }
                // finish keeps CANCELLED, so a cancel during the last feed still makes build
                // return null.
                finish(State.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(State.FAILED);
            }
            return this;
        }

        /** The playlist, or null after a failed or cancelled expansion. */
        public Playlist build() {
            // PENDING and RUNNING also build, so an expander filled only by fromResources needs no
            // expand call.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // The list is copied, so later calls on this expander do not change the items of a
            // built playlist.
            Playlist playlist = new Playlist(ownerClassName, storageKey, new ArrayList<AudioItem>(items));
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.link = link;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // The new playlist has no current track yet, so shuffle scrambles the whole list.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Synchronized like start and finish, so a cancel cannot slip in between their read and
         * their write of state.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private synchronized boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 200 becomes an IOException, which fails the whole
                // expansion through expand's catch.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the XML itself.
                parser.setInput(connection.getInputStream(), null);
                readFeed(parser);
            } finally {
                // Runs after readFeed has consumed the stream, and also when reading throws.
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS feed. The channel gives the album of its episodes and the author, image,
         * description and link that are still null; itunes:author and itunes:image count too.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // album is shared by all episodes of this feed. The other five locals describe the
            // item being read and are reset at each item start tag.
            String album = null;
            boolean inItem = false;
            boolean inImage = false;
            String title = null;
            String summary = null;
            String artist = null;
            String date = null;
            String audioUrl = null;
            // Stops early, without an error, once a cancel is seen; expand's finish then leaves
            // the state CANCELLED.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                // getName is null for text and other non-tag events, which then match no branch.
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // An item without an audio enclosure is dropped. Its artist falls back to
                        // the feed author known at this point, so a channel author that comes
                        // after the items is not used for them.
                        if (audioUrl != null) {
                            items.add(new AudioItem(audioUrl, title, summary, artist != null ? artist : author,
                                    album, yearOf(date), AudioItem.TrackType.REMOTE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        title = summary = artist = date = audioUrl = null;
                    } else if ("image".equals(name)) {
                        String href = parser.getAttributeValue(null, "href");
                        // An element with href, such as itunes:image, gives the artwork directly
                        // and opens no image block. One without href, the RSS image, opens a
                        // block, so its title, link and url children are read as image fields.
                        inImage = href == null;
                        // Only the first channel-level image is used, and only if the expander had
                        // no artwork; an image inside an item is ignored.
                        if (!inItem && artwork == null) {
                            artwork = href;
                        }
                    } else if ("enclosure".equals(name)) {
                        String type = parser.getAttributeValue(null, "type");
                        // Non-audio enclosures are skipped; with several audio enclosures, the
                        // last url wins.
                        if (type != null && type.startsWith("audio/")) {
                            audioUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if ("author".equals(name)) {
                        String text = parser.nextText();
                        if (inItem) {
                            artist = text;
                        } else if (author == null) {
                            author = text;
                        }
                    } else if ("".equals(parser.getNamespace())) {
                        // RSS's own elements, not those of other namespaces such as atom:link
                        if ("title".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                title = text;
                            } else if (!inImage) {
                                // Every episode gets the channel title known when its item ends;
                                // the image's own title is skipped.
                                album = text;
                            }
                        } else if ("description".equals(name)) {
                            String text = parser.nextText();
                            if (inItem) {
                                summary = text;
                            } else if (!inImage && description == null) {
                                // Fills only a description that the expanded playlist lacked;
                                // inside an item, the description is the episode's summary.
                                description = text;
                            }
                        } else if ("pubDate".equals(name)) {
                            // Also read at channel level, where it has no effect, because each
                            // item start clears date before the item's own pubDate.
                            date = parser.nextText();
                        } else if ("link".equals(name) && !inItem && !inImage && link == null) {
                            // Item links and atom:link are not taken; only the channel's first RSS
                            // link fills a null link.
                            link = parser.nextText();
                        } else if ("url".equals(name) && inImage && artwork == null) {
                            // The url child of the RSS image, used when neither the playlist nor
                            // an earlier href gave artwork.
                            artwork = parser.nextText();
                        }
                    }
                }
            }
        }

        /** The year of an RSS date such as "Mon, 06 May 2024 08:00:00 GMT". */
        private static String yearOf(String date) {
            if (date == null) {
                return null;
            }
            // A date without any four-digit run gives null, so the item has no year. A five-digit
            // run does not match, and a time such as 08:00:00 has only two-digit runs.
            Matcher matcher = YEAR.matcher(date);
            return matcher.find() ? matcher.group() : null;
        }
    }

    /**
     * Saves a playlist to an app-internal file as JSON, with the time of saving, and loads it
     * back. The playlist manager may set the state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * The manager writes CANCELLED here directly from another thread, and finish never
         * overwrites it.
         */
        public volatile State state = State.PENDING;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or by a successful load; a failed load leaves the
         * earlier value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a file that save wrote. A missing file throws FileNotFoundException; one that
         * does not parse leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled loader reads nothing and keeps its earlier playlist and timestamp.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            boolean loaded = false;
            try {
                // The FileNotFoundException from openFileInput passes through to the caller, but
                // finally still runs first and marks the loader FAILED.
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                loaded = true;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                finish(loaded ? State.FINISHED : State.FAILED);
            }
        }

        /**
         * context is not used. The result is null when no playlist was given and none has loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Unlike load, save does not check for a cancel first, but a cancel that arrives
            // during the write is still kept by finish.
            state = State.RUNNING;
            boolean saved = false;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Taken before writing, so a save that fails still changes timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // Written as UTF-8 bytes, which readText decodes to match.
                out.write(json.toString().getBytes("UTF-8"));
                saved = true;
            } catch (JSONException e) {
                // JSON errors reach the caller as an IOException, after finally has marked the
                // loader FAILED.
                throw new IOException(e);
            } finally {
                finish(saved ? State.FINISHED : State.FAILED);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                // The stream is closed here even when reading fails, so load need not close what
                // openFileInput returned.
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            // org.json's put drops a key whose value is null, and text turns that absent key back
            // into null on load.
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("playOrder", playlist.playOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved together with order, so the current track and a shuffled sequence both survive
            // a reload.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // valueOf on the type throws IllegalArgumentException for an unknown name, which
                // load catches.
                items.add(new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
                        text(entry, "artist"), text(entry, "album"), text(entry, "year"),
                        AudioItem.TrackType.valueOf(entry.getString("type"))));
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
            playlist.author = text(json, "author");
            playlist.artwork = text(json, "artwork");
            playlist.description = text(json, "description");
            playlist.link = text(json, "link");
            playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("order");
            // Copies as many entries as there are items; a shorter saved order throws
            // JSONException and fails the load.
            for (int i = 0; i < playlist.order.length; i++) {
                playlist.order[i] = order.getInt(i);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /** A JSON string, or null for one that save left out as null. */
        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
