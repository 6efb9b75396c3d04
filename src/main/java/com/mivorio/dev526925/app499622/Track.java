/*
 * An immutable value whose public final fields PlaylistFile writes under the JSON keys file,
 * title, description and type.
 */
package com.mivorio.dev526925.app499622;

/**
 * One entry of a playlist: the audio file or URI, its title, description and track type.
 */
public class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public Track(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
