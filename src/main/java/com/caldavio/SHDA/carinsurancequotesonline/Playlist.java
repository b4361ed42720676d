package com.caldavio.SHDA.carinsurancequotesonline;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A playlist of AudioItems with its descriptive fields, as the playlist services load, expand and
 * save it. PlaylistLoader reads and writes it in the app's private files; PlaylistExpander adds
 * tracks to a copy of its fields.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String name;
    public String description;
    public String artist;
    public String artwork;
    public String album;
    public String settings;
    public String extras;
    public int flags;
    public String metadata;
    public int repeatMode;
    public boolean shuffle;
    public List<AudioItem> tracks = new ArrayList<>();
    public int position;
    public String baseUrl;
    public String imageHost;
    public String videoHost;
    public boolean isPublic;

    public Playlist(String id, String title) {

        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file in two steps: open reads the time it was saved, read reads the
     * playlist. A loader made from a Playlist writes it with the time of writing. The state can
     * be set to CANCELLED from another thread, and it then stays CANCELLED.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING, LOADING, SAVING, EXPANDING, DONE, FAILED, CANCELLED
        }

        /**
         * The saved time of each file, by name, when a loader last read its playlist in this
         * process.
         */
        private static final Map<String, Long> readTimestamps = new ConcurrentHashMap<>();

        volatile State state = State.PENDING;

        /**
         * The time the open file was saved.
         */
        long timestamp;

        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {

            this(null);
        }

        public PlaylistLoader(Playlist playlist) {

            this.playlist = playlist;
        }

        private void setState(State state) {

            if (this.state != State.CANCELLED)
                this.state = state;
        }

        /**
         * Reads the time the file was saved. A missing file throws FileNotFoundException.
         */
        public void open(Context context, String fileName) throws IOException {

            this.fileName = fileName;
            setState(State.LOADING);
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                timestamp = in.readLong();
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /**
         * Reads the playlist of the file that open named.
         */
        public Playlist read(Context context) throws IOException {

            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                timestamp = in.readLong();
                Playlist read = (Playlist) in.readObject();
                readTimestamps.put(fileName, timestamp);
                setState(State.DONE);
                return read;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                setState(State.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist, after the time of writing.
         */
        public void write(Context context, String fileName) throws IOException {

            setState(State.SAVING);
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            setState(State.DONE);
        }

        /**
         * True when the open file holds nothing newer than the playlist a loader last read from
         * it in this process.
         */
        public boolean wasCached() {

            Long read = readTimestamps.get(fileName);
            return (read != null) && (timestamp <= read);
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

        public boolean isLoading() {

            return state == State.LOADING;
        }

        public boolean isSaving() {

            return state == State.SAVING;
        }

        public boolean isRunning() {

            return isLoading() || isSaving();
        }
    }

    /**
     * A new playlist made from the fields copied into it and the tracks added to them; it is its
     * own result. cancel() stops it between two tracks.
     */
    public static class PlaylistExpander extends Playlist {

        private static final long serialVersionUID = 1L;

        private transient volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String title) {

            super(id, title);
        }

        /**
         * Adds one AudioItem per entry of the arrays to a copy of the tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {

            setState(PlaylistLoader.State.EXPANDING);
            List<AudioItem> expanded = (tracks != null) ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
                expanded.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            tracks = expanded;
            setState(PlaylistLoader.State.DONE);
            return this;
        }

        public Playlist build() {

            return this;
        }

        private void setState(PlaylistLoader.State state) {

            if (this.state != PlaylistLoader.State.CANCELLED)
                this.state = state;
        }

        public void cancel() {

            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {

            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {

            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {

            return state == PlaylistLoader.State.EXPANDING;
        }

    }
}
