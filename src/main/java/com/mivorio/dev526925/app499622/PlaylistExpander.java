/*
 * Collects the existing tracks and settings through chained with-calls, keeps the new tracks as
 * four arrays, and in build appends one Track per index after the existing ones. The state moves
 * from PENDING to RUNNING to DONE or FAILED, while cancel can set CANCELLED at any time. build
 * looks at the state before and after the work and returns null if it was cancelled either time.
 */
package com.mivorio.dev526925.app499622;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new playlist from an existing one's tracks and settings plus tracks given as four
 * parallel arrays. build runs on a manager's worker thread; cancel may come from the main thread.
 */
public class PlaylistExpander {
    private final String id;
    private final String name;
    private final List<Track> tracks = new ArrayList<>();
    private int position;
    private int repeatMode;
    private int shuffleMode;
    private long randomSeed;
    /**
     * The empty defaults make build without addTracks return just the existing tracks.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private volatile JobState state = JobState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander withTracks(List<Track> existing) {
        // addAll copies the elements now, so later changes to the given list are not seen; calling
        // it twice appends both lists.
        tracks.addAll(existing);
        return this;
    }

    public PlaylistExpander withPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistExpander withRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander withShuffleMode(int shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander withRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
        return this;
    }

    /**
     * Entry i of each array describes the i-th added track.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // The arrays are kept, not copied, so changing them before build changes the result.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * Returns the expanded playlist, or null when the four arrays differ in length or the
     * expansion was cancelled.
     */
    public Playlist build() {
        if (state == JobState.CANCELLED) {
            return null;
        }
        state = JobState.RUNNING;
        int count = files.length;
        // For example, 3 files with 2 titles give FAILED and null instead of an index error in the
        // loop below.
        if (titles.length != count || descriptions.length != count || types.length != count) {
            state = JobState.FAILED;
            return null;
        }
        // position is carried over unchanged; because new tracks are appended after the existing
        // ones, it still points at the same track.
        List<Track> expanded = new ArrayList<>(tracks);
        for (int i = 0; i < count; i++) {
            expanded.add(new Track(files[i], titles[i], descriptions[i], types[i]));
        }
        if (state == JobState.CANCELLED) {
            return null;
        }
        state = JobState.DONE;
        return new Playlist(id, name, expanded, position, repeatMode, shuffleMode, randomSeed);
    }

    public void cancel() {
        state = JobState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }
}
