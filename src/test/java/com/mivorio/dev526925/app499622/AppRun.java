/*
 * Builds AudioCacheService and starts it with a STARTUP intent and then a DOWNLOAD intent, and
 * lets ServiceHost.run() carry out the work. It then drives the playlist manager through three
 * intents, each in a newly built instance. At the end it prints every broadcast the application
 * sent, in order, followed by the track count of the static current playlist.
 */
package com.mivorio.dev526925.app499622;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in Robolectric, its host here, and prints every broadcast it sends:
 * AudioCacheService downloads the URL given as -Durl, then a playlist manager expands a playlist
 * with the app's arrays, saves it and loads it back. README's run command; not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * The action prefix; each step appends EXPAND, SAVE or LOAD to it.
     */
    private static final String MANAGER = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.action.";

    @Test
    public void run() throws Exception {
        // Without -Durl the property is null, and so is the FROM_URI extra.
        Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_STARTUP))
                .create().startCommand(0, 1)
                .withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                        .putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", System.getProperty("url")))
                .startCommand(0, 2);
        ServiceHost.run();

        // Set before any step runs, with no tracks, position 0 and seed 0.
        Audio73186_PlaylistManager.setCurrentPlaylist(new Playlist("demo", "Demo", List.of(), 0, 0, 0, 0L));
        // Each EXPAND extra is the id of a string array resource, one for each parallel track
        // field.
        Intent[] steps = {
                new Intent(MANAGER + "EXPAND")
                        .putExtra(Audio73186_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audio73186_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audio73186_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audio73186_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types),
                new Intent(MANAGER + "SAVE").putExtra(Audio73186_PlaylistManager.EXTRA_FILENAME, "demo.json"),
                new Intent(MANAGER + "LOAD").putExtra(Audio73186_PlaylistManager.EXTRA_FILENAME, "demo.json")};
        for (Intent step : steps) {
            // create, handleIntent and destroy run on this thread, so each step finishes before
            // the next begins, in the order listed.
            Robolectric.buildIntentService(Audio73186_PlaylistManager.class, step).create().handleIntent().destroy();
        }

        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        System.out.println("current playlist: " + Audio73186_PlaylistManager.getCurrentPlaylist().getTracks().size() + " tracks");
    }
}
