package com.RaldaRa.FaresKaram;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. Playlists are read and written by a Serializer, and built from the
 * app's string arrays by an Expander.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String artwork;
    public final String extras;
    public final List<AudioItem> tracks;

    private Playlist(String id, String name, String description, String author, String artwork,
                     String extras, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
        this.extras = extras;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    // *
    // * The playlist that the serializer has read.
    // *
    public Playlist(Serializer serializer, Context context) {
        this(serializer.id, serializer.name, serializer.description, serializer.author,
                serializer.artwork, serializer.extras, serializer.tracks);
    }

    /**
     * Reads and writes a playlist in the app's file of a given name. The state can be set to
     * CANCELLED from another thread; a load stops at its next track then.
     */
    public static class Serializer {
        public enum State {
            IDLE, RUNNING, DONE, FAILED, CANCELLED
        }

        // * Marks the start of a playlist file
        private static final int MAGIC = 0x504c5354;

        volatile State state = State.IDLE;
        // * When the file that was read or written was saved
        long savedAtMillis;

        private String id = "";
        private String name = "";
        private String description = "";
        private String author = "";
        private String artwork = "";
        private String extras = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            description = playlist.description;
            author = playlist.author;
            artwork = playlist.artwork;
            extras = playlist.extras;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Content that can't be read ends FAILED without a throw.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MAGIC) {
                    state = State.FAILED;
                    return;
                }
                savedAtMillis = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                description = in.readUTF();
                author = in.readUTF();
                artwork = in.readUTF();
                extras = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) return;
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (EOFException | UTFDataFormatException e) {
                state = State.FAILED;
                return;
            }
            if (!isCancelled()) state = State.DONE;
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            savedAtMillis = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                out.writeLong(savedAtMillis);
                out.writeUTF(id);
                out.writeUTF(name);
                out.writeUTF(description);
                out.writeUTF(author);
                out.writeUTF(artwork);
                out.writeUTF(extras);
                out.writeInt(tracks.size());
                for (AudioItem track : tracks) {
                    out.writeUTF(track.url);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from parallel arrays, one track per index. cancel() may be called from
     * another thread; addTracks stops at its next track and build() gives null then.
     */
    public static class Expander {
        public enum State {
            IDLE, RUNNING, DONE, CANCELLED
        }

        volatile State state = State.IDLE;
        String description = "";
        String author = "";
        String artwork = "";
        String extras = "";

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            if (isCancelled()) return null;
            state = State.DONE;
            return new Playlist(id, name, description, author, artwork, extras, tracks);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
