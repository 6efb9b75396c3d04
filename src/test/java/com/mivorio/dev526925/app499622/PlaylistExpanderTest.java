/*
 * Checks that PlaylistExpander refuses to build when its four track arrays differ in length, and
 * that the refusal leaves it neither running, pending nor cancelled.
 */
package com.mivorio.dev526925.app499622;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistExpanderTest {
    @Test
    public void arraysOfDifferentLengthsGiveNoPlaylist() {
        PlaylistExpander expander = new PlaylistExpander("p1", "Morning")
                .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a"}, new String[] {"audio/mpeg", "audio/mpeg"});

        assertNull(expander.build());
        assertTrue(!expander.isRunning() && !expander.isPending() && !expander.isCancelled());
    }
}
