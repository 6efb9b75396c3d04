/*
 * Serializes a Playlist as {"timestamp": ms, "playlist": {id, name, tracks: [{file, title,
 * description, type}], position, repeatMode, shuffleMode, randomSeed}} and reads the same shape
 * back. read and write move state from RUNNING to DONE or FAILED. Callers check the state through
 * the is-methods and fetch the result with toPlaylist.
 */
package com.mivorio.dev526925.app499622;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist kept as JSON in the app's private files, with the time it was written. A manager
 * reads or writes it on its worker thread and may set state to CANCELLED from the main thread.
 */
public class PlaylistFile {
    /** When the file was written, in milliseconds since the epoch. */
    public long timestamp;
    /**
     * Volatile because the worker writes it while another thread may set CANCELLED and poll it.
     */
    public volatile JobState state = JobState.PENDING;
    /**
     * Null for a file made with the no-argument constructor until a read succeeds.
     */
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file. Content that is not a saved playlist leaves
     * the state FAILED instead of throwing.
     */
    public void read(Context context, String fileName) throws IOException {
        state = JobState.RUNNING;
        byte[] data;
        try (FileInputStream in = context.openFileInput(fileName)) {
            // The size is taken from the channel and cast to int, so the whole file is read into
            // one array.
            data = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(data);
        }
        try {
            JSONObject saved = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONObject json = saved.getJSONObject("playlist");
            JSONArray array = json.getJSONArray("tracks");
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new Track(track.getString("file"), track.getString("title"),
                        track.getString("description"), track.getString("type")));
            }
            // All tracks are parsed before timestamp or playlist is assigned, so a bad track
            // leaves both as they were.
            timestamp = saved.getLong("timestamp");
            // Assigned last, so any missing key leaves the previous playlist in place.
            playlist = new Playlist(json.getString("id"), json.getString("name"), tracks,
                    json.getInt("position"), json.getInt("repeatMode"), json.getInt("shuffleMode"),
                    json.getLong("randomSeed"));
        } catch (JSONException e) {
            state = JobState.FAILED;
            return;
        }
        // A CANCELLED set while reading is kept instead of DONE, even though the playlist above
        // has already been replaced.
        if (state == JobState.RUNNING) {
            state = JobState.DONE;
        }
    }

    public void write(Context context, String fileName) throws IOException {
        state = JobState.RUNNING;
        // Needs the playlist given to the constructor; MODE_PRIVATE replaces the file's earlier
        // content.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray tracks = new JSONArray();
            for (Track track : playlist.getTracks()) {
                tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
            }
            JSONObject json = new JSONObject().put("id", playlist.getId())
                    .put("name", playlist.getName()).put("tracks", tracks)
                    .put("position", playlist.getPosition())
                    .put("repeatMode", playlist.getRepeatMode())
                    .put("shuffleMode", playlist.getShuffleMode())
                    .put("randomSeed", playlist.getRandomSeed());
            // Taken just before the text is built, so the saved value and this field are the same.
            timestamp = System.currentTimeMillis();
            String text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            state = JobState.FAILED;
            // Wrapped so callers handle a single exception type, after state has been marked
            // FAILED.
            throw new IOException(e);
        }
        state = JobState.DONE;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean isFailed() {
        return state == JobState.FAILED;
    }

    /**
     * The playlist that was read, or the one given to be written.
     */
    public Playlist toPlaylist(Context context) {
        return playlist;
    }
}
