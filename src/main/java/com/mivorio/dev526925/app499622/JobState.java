/*
 * Held in volatile fields by PlaylistExpander and PlaylistFile, so a CANCELLED set on another
 * thread is seen.
 */
package com.mivorio.dev526925.app499622;

/**
 * The state of one playlist file read or write, or of one expansion. A manager sets CANCELLED
 * from the main thread while the worker thread runs the job.
 */
public enum JobState {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
