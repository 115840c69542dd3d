/*
 * Keeps an ordered list of tracks with a current index, a shuffled play order and a repeat mode,
 * and moves through them with next() and previous(). PlaylistBuilder turns a screen's resource
 * arrays into a Playlist, fetching .m3u and .pls files over HTTP and putting the tracks they list
 * in their place. Its state, which cancel() can change from another thread, stops the work between
 * steps. PlaylistFile writes a Playlist to JSON in the app's files folder and reads it back,
 * including the current index and shuffle order. Each PlaylistFile runs one load or one save,
 * because start() only leaves PENDING once.
 */
package com.valleza;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with its current track, the order shuffle gives and the repeat mode.
 */
public class Playlist
{
    /**
     * Saved by name(). On reading, valueOf throws IllegalArgumentException for an unknown name,
     * and load() turns that into an IOException, so renaming a constant makes older files
     * unreadable.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved and read back by name, like RepeatMode; under SHUFFLE, next() and previous() walk the
     * order list instead of the item indexes.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Saved by name like the other modes; fromJson requires the key, so a file without it fails to
     * load.
     */
    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * Why the list moves on: the user asked (MANUAL) or the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Asset tracks sit in this folder of the app's assets.
     */
    static final String DEFAULT_ASSET_FOLDER = "audio";

    /**
     * Tells playlists apart; a built playlist takes its name when given no id.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String category;
    public String language;
    public String source;
    public String coverUrl;
    /**
     * Where playback resumes: the track and the position in it in milliseconds.
     */
    public int trackIndex = -1;
    public int trackPosition;
    /**
     * The builder never sets this; it keeps its default unless fromJson restores a saved value.
     */
    public String folder = DEFAULT_ASSET_FOLDER;
    public String ownerClassName;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * toJson leaves this out, so a playlist read from a file always starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as the caller's list, not copied; nothing in this class adds or removes items, which
     * keeps order a permutation of 0..size-1.
     */
    private final List<AudioItem> items;
    /**
     * Item indexes in shuffled order; used while shuffleMode is SHUFFLE.
     */
    private List<Integer> order;
    /**
     * -1 means no track is selected. This differs from trackIndex, the resume hint, which build()
     * copies here only when it is in range.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order; for 3 items it is [0,1,2]. So SHUFFLE mode plays
     * sequentially until shuffle() runs.
     */
    Playlist(List<AudioItem> items)
    {
        this.items = items;
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
    }

    /**
     * Kept for callers that sync before comparing lists; playlists hold no shared state.
     */
    public static void sync()
    {
    }

    /**
     * True when the tracks in the arrays include a playlist file (an .m3u or .pls at a URL),
     * which expanding replaces by the tracks it lists.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Stops at the shorter array, so a file with no type entry is never checked.
        for (int i = 0; i < files.length && i < types.length; i++)
        {
            // Asset entries are never expanded, even when their name ends in .m3u or .pls.
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET && isPlaylistFile(files[i]))
            {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String uri)
    {
        // Lower-cases with Locale.US and drops the query, so a URL ending "List.M3U?x=1" reduces
        // to "list.m3u" and counts as a playlist file.
        String path = uri.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0)
        {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Returns null for any out-of-range index, so getCurrentItem() is null while currentIndex
        // is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Not range-checked. next() and previous() treat an invalid value as no current track and
        // start from play position 0.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never matches, even while currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The key the cache keeps a track's state under: its uri.
     */
    public String getItemKey(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Returns the first item that isSameAs matches; a list holding the same track twice
            // only ever yields the earlier index.
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals counts two nulls as equal, so a null uri matches the first item
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when both stand for the same playlist, whatever their tracks and state.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two playlists whose ids are both null also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True when both are the same playlist with the same tracks in the same places.
     */
    public boolean isIdenticalTo(Playlist other)
    {
        if (!isSamePlaylist(other) || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other)
    {
        // Compares the shuffle orders even under SEQUENTIAL, where order is not used for playback.
        return other != null && order.equals(other.order);
    }

    /**
     * Draws a new play order. The current track leads it, so that next() goes on through every
     * other track.
     */
    public void shuffle()
    {
        // Example: order [0,1,2,3] with current 2 shuffles to [3,0,2,1]. Removing the value 2 then
        // gives [3,0,1], and inserting it at the front gives [2,3,0,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf selects remove(Object), which removes the value; remove(int) would
            // remove whatever sits at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int position(int index)
    {
        // Maps an item index to its play position; indexOf is a linear scan of order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position)
    {
        // The reverse of position(): maps a play position back to an item index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or returns -1
     * and stays when there is none. A finished track is played again under ONE_TRACK, and the end
     * of the list wraps round under ALL_TRACKS.
     */
    public int next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return -1;
        }
        // ONE_TRACK repeats only when a track has finished; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return currentIndex;
        }
        // Example: SHUFFLE order [2,3,0,1] with current 1 gives position 3+1=4, which equals the
        // size. ALL_TRACKS wraps to position 0, item 2; any other mode returns -1 and currentIndex
        // stays 1.
        int position = isValidIndex(currentIndex) ? position(currentIndex) + 1 : 0;
        if (position >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index, or returns
     * -1 and stays when there is none. The start of the list wraps round under ALL_TRACKS.
     */
    public int previous()
    {
        if (items.isEmpty())
        {
            return -1;
        }
        // With no valid current track, the position is 0, not -1, so previous() selects the first
        // track in play order instead of failing.
        int position = isValidIndex(currentIndex) ? position(currentIndex) - 1 : 0;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            // Example: sequential with current 0 gives position -1; ALL_TRACKS wraps to the last
            // item, size-1.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen. An entry that is a playlist
     * file at a URL is read (isReading) and replaced by the tracks it lists; then the list is
     * built (isBuilding). cancel() stops either step, and build() then returns null.
     */
    public static class PlaylistBuilder
    {
        /**
         * Runs PENDING, READING, BUILDING, DONE in that order. cancel() can replace any state but
         * DONE with CANCELLED, and moveTo() refuses every step after that.
         */
        private enum State { PENDING, READING, BUILDING, DONE, CANCELLED }

        /**
         * The playlist's name, such as "Audio573627/playlist_1", which is also its id unless the
         * builder is given one.
         */
        public String name;
        public String title;
        public String description;
        public String author;
        public String genre;
        public String category;
        public String language;
        public String source;
        public String coverUrl;
        public int trackIndex = -1;
        public int trackPosition;
        public String ownerClassName;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Matches a key, its number and its value, case-insensitively; "File2=song.mp3" gives
         * File, 2 and song.mp3.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        /**
         * Null when built from a Context, in which case build() uses name as the id.
         */
        private final String id;
        /**
         * Each entry holds {file, title, description, type}, in the order addTracks was given
         * them.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile because the thread running build() reads it without a lock while another thread
         * calls cancel().
         */
        private volatile State state = State.PENDING;
        /**
         * The playlist file being read, so that cancel() can break off the read.
         */
        private volatile HttpURLConnection reading;

        /**
         * Leaves id null, so the built playlist's id becomes its name.
         */
        public PlaylistBuilder(Context context)
        {
            id = null;
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            // The number of tracks follows the files array; shorter title, description or type
            // arrays are padded by entry().
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId), resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one entry for each file; the other arrays give its title, description and type.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            for (int i = 0; i < files.length; i++)
            {
                entries.add(new String[]{files[i], entry(titles, i), entry(descriptions, i), entry(types, i)});
            }
            return this;
        }

        private static String entry(String[] array, int i)
        {
            // A missing value becomes "", so a track past the end of the types array passes "" to
            // TrackType.fromName.
            return i < array.length ? array[i] : "";
        }

        /**
         * Runs synchronously and may read playlist files over the network before returning.
         */
        public Playlist build()
        {
            if (!moveTo(State.READING))
            {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            try
            {
                for (String[] entry : entries)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry[3]);
                    if (type != AudioItem.TrackType.ASSET && isPlaylistFile(entry[0]))
                    {
                        readPlaylistFile(entry[0], entry[1], entry[2], type, items);
                    }
                    else
                    {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                    // Checked after each entry, so an entry already in progress finishes before
                    // the loop stops.
                    if (isCancelled())
                    {
                        return null;
                    }
                }
            }
            catch (IOException e)
            {
                // cancel() disconnects the open connection, which shows up here as an IOException;
                // that case is expected, so only other failures are printed.
                if (!isCancelled())
                {
                    e.printStackTrace();
                }
                return null;
            }
            // Fails if cancel() ran after the last entry was read.
            if (!moveTo(State.BUILDING))
            {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.category = category;
            playlist.language = language;
            playlist.source = source;
            playlist.coverUrl = coverUrl;
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            // An out-of-range trackIndex, such as -1 or one past the end after expansion, leaves
            // currentIndex at -1, but trackIndex itself is still copied.
            if (playlist.isValidIndex(trackIndex))
            {
                playlist.setCurrentIndex(trackIndex);
            }
            playlist.ownerClassName = ownerClassName;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffles after the current index is set, so the resumed track leads the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            // A cancel during building still discards the finished playlist.
            return moveTo(State.DONE) ? playlist : null;
        }

        private synchronized boolean moveTo(State next)
        {
            // Synchronized with cancel(), so a later step can never overwrite CANCELLED.
            if (state == State.CANCELLED)
            {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads an .m3u or .pls file and adds the tracks it lists, with the type, title and
         * description of the entry where the file gives none. A track given by a relative path
         * is taken relative to the file's URL.
         */
        private void readPlaylistFile(String url, String title, String description, AudioItem.TrackType type, List<AudioItem> items) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // Published before the cancel check. A cancel() that runs after this line can
            // disconnect the read, and one that ran before it is caught by the check below.
            reading = connection;
            try
            {
                if (isCancelled())
                {
                    throw new IOException("Cancelled before reading " + url);
                }
                // getResponseCode() sends the request; any code other than 200 aborts the whole
                // build() through the IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> files = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                // .pls entries by their number: File<n> and Title<n>, in any order.
                Map<Integer, String[]> numbered = new TreeMap<>();
                String pendingTitle = null;
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    Matcher pls = PLS_ENTRY.matcher(line);
                    // For "#EXTINF:123,Artist - Song" this keeps "Artist - Song" for the next
                    // track line. A comma in the first position is ignored.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
                    {
                        pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (pls.matches())
                    {
                        // The number keys File<n> and Title<n> to the same slot.
                        int number = Integer.parseInt(pls.group(2));
                        if (!numbered.containsKey(number))
                        {
                            numbered.put(number, new String[2]);
                        }
                        // Slot 0 holds the file and slot 1 the title; a repeated key keeps its
                        // last value.
                        numbered.get(number)[pls.group(1).equalsIgnoreCase("File") ? 0 : 1] = pls.group(3).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*"))
                    {
                        files.add(line);
                        // Keeps titles parallel to files, with null when no #EXTINF came before
                        // the track.
                        titles.add(pendingTitle);
                        pendingTitle = null;
                    }
                }
                // The TreeMap orders .pls tracks by number, so File3 comes before File10. They are
                // added after any .m3u-style lines, and a number with only a Title is dropped.
                for (String[] entry : numbered.values())
                {
                    if (entry[0] != null)
                    {
                        files.add(entry[0]);
                        titles.add(entry[1]);
                    }
                }
                for (int i = 0; i < files.size(); i++)
                {
                    // A null or empty title falls back to the entry's title; every track from the
                    // file shares the entry's description and type.
                    String trackTitle = TextUtils.isEmpty(titles.get(i)) ? title : titles.get(i);
                    items.add(new AudioItem(resolve(connection.getURL(), files.get(i)), trackTitle, description, type));
                }
            }
            finally
            {
                // Cleared before disconnecting, so a later cancel() no longer touches this
                // connection.
                reading = null;
                connection.disconnect();
            }
        }

        /**
         * The track's URL: a relative path is taken relative to the playlist file's URL, and
         * anything that is no URL is kept as it is.
         */
        private static String resolve(URL playlistUrl, String track)
        {
            try
            {
                // A relative track such as "b.mp3" against a playlist URL ending "/lists/a.m3u"
                // resolves to the same folder with b.mp3; an absolute URL replaces the base
                // entirely.
                return new URL(playlistUrl, track).toString();
            }
            catch (MalformedURLException e)
            {
                // Reached for a string with an unknown protocol; the track keeps its raw text.
                return track;
            }
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return isReading() || isBuilding();
        }

        private boolean isReading()
        {
            return state == State.READING;
        }

        private boolean isBuilding()
        {
            return state == State.BUILDING;
        }

        public synchronized void cancel()
        {
            // A DONE builder stays DONE. A cancel before build() makes build() return null at
            // once.
            if (state != State.DONE)
            {
                state = State.CANCELLED;
                HttpURLConnection connection = reading;
                if (connection != null)
                {
                    // Disconnecting unblocks a read running in build()'s thread, which then ends
                    // with an IOException.
                    connection.disconnect();
                }
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was saved.
     */
    public static class PlaylistFile
    {
        /**
         * start() moves PENDING to RUNNING only once, so a second load() returns quietly and a
         * second save() throws.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so a caller can set CANCELLED from another thread; finish() then
         * leaves it in place.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the Playlist constructor or by load(); it stays null on a new PlaylistFile()
         * until it is loaded.
         */
        private JSONObject json;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            try
            {
                json = toJson(playlist);
            }
            catch (JSONException e)
            {
                // json stays null, so a later save() throws "Nothing to save".
                state = State.FAILED;
            }
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, and content that is no
         * saved playlist throws IOException; both leave hasFailed() true.
         */
        public void load(Context context, String fileName) throws IOException
        {
            if (!start())
            {
                // Reached when this object already ran, failed in its constructor, or was
                // cancelled; nothing is read and nothing is thrown.
                return;
            }
            String text;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName)))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Stops early on cancel. The partial text then usually fails to parse, and because
                // the state stays CANCELLED, no exception is thrown.
                while ((count = in.read(buffer)) > 0 && !isCancelled())
                {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            catch (IOException e)
            {
                finish(State.FAILED);
                throw e;
            }
            try
            {
                json = new JSONObject(text);
                // getLong throws when the key is missing, so JSON that never went through save()
                // counts as unreadable.
                timestamp = json.getLong("timestamp");
                // Parsed only to check the content; the result is dropped, and toPlaylist() parses
                // again, returning a new Playlist on each call.
                fromJson(json);
                finish(State.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                finish(State.FAILED);
                if (!isCancelled())
                {
                    throw new IOException("Unreadable playlist file " + fileName, e);
                }
            }
        }

        public Playlist toPlaylist(Context context)
        {
            // json is null before a load; hasFailed() covers a load or a constructor that failed.
            if (json == null || hasFailed())
            {
                return null;
            }
            try
            {
                return fromJson(json);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = State.FAILED;
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            // Also throws when this object has already run once or was made with the empty
            // constructor.
            if (json == null || !start())
            {
                throw new IOException("Nothing to save to " + fileName);
            }
            // MODE_PRIVATE replaces any earlier file with the same name.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                timestamp = System.currentTimeMillis();
                // The timestamp goes into the shared json object, so a later toPlaylist() reads
                // the saved version.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                finish(State.DONE);
            }
            catch (JSONException | IOException e)
            {
                finish(State.FAILED);
                throw new IOException("Unable to save " + fileName, e);
            }
        }

        private synchronized boolean start()
        {
            if (state != State.PENDING)
            {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish(State result)
        {
            // A CANCELLED state set by a caller is never replaced by the outcome.
            if (state != State.CANCELLED)
            {
                state = result;
            }
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put with a null value removes the key, so null fields are
            // absent and fromJson's optString(..., null) reads them back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("genre", playlist.genre);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("source", playlist.source);
            json.put("coverUrl", playlist.coverUrl);
            json.put("trackIndex", playlist.trackIndex);
            json.put("trackPosition", playlist.trackPosition);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("origin", playlist.origin.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // Saving currentIndex and order lets a reloaded playlist resume the same shuffle.
            json.put("currentIndex", playlist.currentIndex);
            json.put("order", new JSONArray(playlist.order));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // Only type is required on reading; the other track fields are optional.
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                // optString gives "" for a missing uri, title or description; a missing or unknown
                // type throws.
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"), track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            playlist.source = json.optString("source", null);
            playlist.coverUrl = json.optString("coverUrl", null);
            // Defaults to -1, matching a playlist with no resume track.
            playlist.trackIndex = json.optInt("trackIndex", -1);
            playlist.trackPosition = json.optInt("trackPosition", 0);
            playlist.folder = json.optString("folder", DEFAULT_ASSET_FOLDER);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Required: getInt throws when the key is missing, which load() reports as an
            // unreadable file.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // Accepted only when its length equals the track count; otherwise the constructor's
            // identity order stays.
            if (order.length() == items.size())
            {
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++)
                {
                    playlist.order.add(order.getInt(i));
                }
            }
            return playlist;
        }
    }
}
