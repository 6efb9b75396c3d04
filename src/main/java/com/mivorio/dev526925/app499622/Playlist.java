/*
 * Holds a snapshot of one playlist's tracks and settings and offers getters only; nothing here
 * checks that position lies within the tracks or what the mode numbers mean.
 */
package com.mivorio.dev526925.app499622;

import java.util.Collections;
import java.util.List;

/**
 * An immutable playlist: its tracks in order, the current position and the play modes. A changed
 * playlist is made by PlaylistExpander or read back by PlaylistFile.
 */
public class Playlist {
    private final String id;
    private final String name;
    private final List<Track> tracks;
    private final int position;
    private final int repeatMode;
    private final int shuffleMode;
    private final long randomSeed;

    public Playlist(String id, String name, List<Track> tracks, int position, int repeatMode,
            int shuffleMode, long randomSeed) {
        this.id = id;
        this.name = name;
        // unmodifiableList wraps the given list without copying it, so getTracks rejects changes,
        // but later changes to the list that was passed in still show through.
        this.tracks = Collections.unmodifiableList(tracks);
        this.position = position;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
        this.randomSeed = randomSeed;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public int getPosition() {
        return position;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public long getRandomSeed() {
        return randomSeed;
    }
}
