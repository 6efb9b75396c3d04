/*
 * Runs each test once for each of six playlist manager services and drives them with intents whose
 * actions carry that manager's own prefix. Jobs run synchronously through Robolectric, and results
 * are read back from the broadcasts that ServiceHost collects, from files in app storage and from
 * the stored status. The current playlist is reached through static methods found by reflection,
 * so it outlives a single service instance and has to be reset before every test. Status is stored
 * in shared preferences named after the prefix.
 */
package com.mivorio.dev526925.app499622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Every job of the six playlist managers, each started by intent under its own names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev526925.app499622.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Two of the managers name their status query readStatus rather than getStatus, so the
        // query name travels with each class.
        return Arrays.asList(new Object[][] {
                {Audio73181_PlaylistManager.class, "getStatus"},
                {Audio73184_PlaylistManager.class, "getStatus"},
                {Audio73186_PlaylistManager.class, "getStatus"},
                {Audio73192_PlaylistManager.class, "getStatus"},
                {Audio73194_PlaylistManager.class, "readStatus"},
                {Audio73195_PlaylistManager.class, "readStatus"}});
    }

    private final Class<? extends IntentService> manager;
    private final String statusMethod;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Playlist playlist = new Playlist("p1", "Morning",
            List.of(new Track("first.mp3", "First", "The first track", "audio/mpeg")), 1, 2, 1, 42L);

    public PlaylistManagerTest(Class<? extends IntentService> manager, String statusMethod) {
        this.manager = manager;
        this.statusMethod = statusMethod;
        // The first ten characters of the simple name pick the manager, e.g.
        // Audio73181_PlaylistManager gives
        // com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.
        this.prefix = "com.mivorio.dev526925.app499622." + manager.getSimpleName().substring(0, 10) + ".PlaylistManager";
    }

    @Before
    public void clearCurrentPlaylist() throws Exception {
        // The current playlist is static, so without this reset a playlist set or loaded in one
        // test would still be there in the next.
        call("setCurrentPlaylist", Playlist.class, null);
    }

    private Object call(String method, Class<?> type, Object argument) throws Exception {
        // getDeclaredMethod matches parameter types exactly, so the manager's method must declare
        // exactly the type given here, not a supertype.
        Method found = manager.getDeclaredMethod(method, type);
        found.setAccessible(true);
        return found.invoke(null, argument);
    }

    private Playlist current() throws Exception {
        Method found = manager.getDeclaredMethod("getCurrentPlaylist");
        found.setAccessible(true);
        return (Playlist) found.invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        // Status and flag queries are declared to take a ContextWrapper, which is why that class
        // is passed rather than Context.
        return (PlaylistStatus) call(statusMethod, android.content.ContextWrapper.class, app);
    }

    private boolean is(String query) throws Exception {
        return (Boolean) call(query, android.content.ContextWrapper.class, app);
    }

    private Intent intent(String action) {
        return new Intent(prefix + ".action." + action);
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private void handle(Intent intent) {
        // Creates the service, handles the intent on the calling thread and destroys it, so every
        // broadcast the job sends exists once this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    /**
     * Robolectric keeps every broadcast sent during a test, so the last match is the newest; null
     * comes back when there is none, and callers that read an extra from it then fail with an
     * exception.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent sent : ServiceHost.broadcasts(prefix + ".broadcast." + broadcast)) {
            found = sent;
        }
        return found;
    }

    private String lastError() {
        return last("ERROR").getStringExtra(EXTRA + "STATUS");
    }

    /** Writes the playlist as saved at the given time. */
    private void writeSavedAt(String fileName, long timestamp) throws Exception {
        // The rewrite needs the saved JSON to hold "timestamp": followed directly by digits; if
        // the pattern is absent, replaceFirst changes nothing and the file keeps its original
        // timestamp.
        new PlaylistFile(playlist).write(app, fileName);
        String saved = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(fileName).toPath()),
                StandardCharsets.UTF_8);
        // Mode 0 is private mode, which replaces the file instead of appending to it.
        try (FileOutputStream out = app.openFileOutput(fileName, 0)) {
            out.write(saved.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp)
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadMakesAFreshFileTheCurrentPlaylist() throws Exception {
        new PlaylistFile(playlist).write(app, "list.json");

        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));

        assertEquals("list.json", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", current().getId());
        assertEquals("First", current().getTracks().get(0).title);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadTellsStaleFromFreshByAge() throws Exception {
        // A file two days old is rejected when no MAX_AGE_MILLISECS is sent, and the current
        // playlist stays null.
        writeSavedAt("old.json", System.currentTimeMillis() - 2 * DAY);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        // A timestamp one day ahead is rejected even under a three-day limit, so a save time in
        // the future also counts as STALE.
        writeSavedAt("future.json", System.currentTimeMillis() + DAY);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "future.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY));
        assertEquals("future.json", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.STALE, status());

        // A limit of 0 turns the age check off, so the same two-day-old file now loads.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("p1", current().getId());
    }

    @Test
    public void loadReportsMissingUnreadableAndUnnamedFiles() throws Exception {
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Content that is not a playlist gives ERROR_LOADING rather than NOT_FOUND, and the
        // loading flag must be cleared again afterwards.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(false, is("isLoadingOrExpanding"));

        // Without a FILENAME the failure arrives as an ERROR broadcast, not as
        // PLAYLIST_NOT_LOADED.
        handle(intent("LOAD"));
        assertEquals("ERROR_LOADING", lastError());
        assertNull(current());
    }

    @Test
    public void expandAddsATrackPerArrayEntryAndSavesTheResult() throws Exception {
        // Setting the playlist directly lets expansion be tested without a LOAD job first.
        call("setCurrentPlaylist", Playlist.class, playlist);

        handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        Playlist expanded = current();
        assertEquals("p1", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // One existing track plus the two resource entries gives three, appended after the
        // original, and repeat and shuffle modes survive expansion.
        assertEquals(3, expanded.getTracks().size());
        assertEquals("first.mp3", expanded.getTracks().get(0).file);
        assertEquals("Intro", expanded.getTracks().get(1).title);
        assertEquals("audio/mpeg", expanded.getTracks().get(2).type);
        assertEquals(2, expanded.getRepeatMode());
        assertEquals(1, expanded.getShuffleMode());
        assertEquals("expanded.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back on its own shows that the saved copy holds the expanded tracks
        // too, not only the in-memory playlist.
        PlaylistFile saved = new PlaylistFile();
        saved.read(app, "expanded.json");
        assertEquals(3, saved.toPlaylist(app).getTracks().size());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistOrAName() throws Exception {
        // The playlist was cleared in the setup, so there is nothing to expand.
        handle(expand());
        assertEquals("ERROR_EXPANDING", lastError());

        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", lastError());

        call("setCurrentPlaylist", Playlist.class, playlist);
        // With no FILENAME the expansion still succeeds and broadcasts, and only the save step
        // that follows fails.
        handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p1", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("ERROR_SAVING", lastError());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist);

        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

        assertEquals("saved.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        PlaylistFile saved = new PlaylistFile();
        saved.read(app, "saved.json");
        assertEquals(42L, saved.toPlaylist(app).getRandomSeed());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void afterCancelLoadAndExpandReportCancelled() throws Exception {
        new PlaylistFile(playlist).write(app, "list.json");
        call("setCurrentPlaylist", Playlist.class, playlist);
        // The service is only created and given CANCEL through onStartCommand, so the cancel is
        // recorded without handling any job.
        IntentService cancelled = Robolectric.buildIntentService(manager, intent("CANCEL")).create().get();
        cancelled.onStartCommand(intent("CANCEL"), 0, 1);

        // Invoking IntentService's declaration still dispatches to the manager's override, and it
        // runs both jobs synchronously on the instance that received the cancel.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);

        onHandleIntent.invoke(cancelled, intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("CANCELLED_LOADING", lastError());

        onHandleIntent.invoke(cancelled, expand());
        List<Intent> errors = ServiceHost.broadcasts(prefix + ".broadcast.ERROR");
        // Exactly two ERROR broadcasts, the cancelled load then the cancelled expand.
        assertEquals(2, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The cancelled expansion leaves the playlist at its single original track.
        assertEquals(1, current().getTracks().size());
    }

    @Test
    public void statusQueriesReadTheLastStoredStatus() throws Exception {
        // With nothing stored yet, the status query gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING"};
        // Rows follow stored: LOADING counts only as loading or expanding, EXPANDING makes all
        // three queries true, and SAVING counts only as saving or expanding.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}};
        for (int i = 0; i < stored.length; i++) {
            // commit writes synchronously, so the queries that follow see the new value.
            app.getSharedPreferences(prefix, 0).edit().putString("STATUS", stored[i]).commit();
            // The stored value is the assertion message, so a failure names the row.
            assertEquals(stored[i], expected[i][0], is("isExpanding"));
            assertEquals(stored[i], expected[i][1], is("isLoadingOrExpanding"));
            assertEquals(stored[i], expected[i][2], is("isSavingOrExpanding"));
            assertEquals(PlaylistStatus.valueOf(stored[i]), status());
        }
    }
}
