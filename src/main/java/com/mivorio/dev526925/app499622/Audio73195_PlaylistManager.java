/*
 * Handles playlist jobs on the IntentService worker thread, one queued intent at a time. A load
 * reads a file and keeps it as a static current playlist unless it is older than a maximum age. An
 * expand appends tracks from four string-array resources to that playlist and may save the result.
 * A save writes the current playlist to a named file. Each stage stores a PlaylistStatus in a
 * field and in private shared preferences, which the static query methods read, and each outcome
 * goes out as a broadcast. A cancel intent is acted on in onStartCommand on the calling thread,
 * where it flags running jobs and stops the service; onDestroy also cancels unfinished jobs.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73195_PlaylistManager extends IntentService {
    /**
     * Preferences name used by setStatus; readStatus spells it out as a literal, so a change must
     * be made in both places.
     */
    final String SHARED_PREFS = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager";
    final String STATUS_KEY = "STATUS";

    //Actions on intents
    private static final String ACTION_LOAD = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand before queuing; onHandleIntent has no branch for this action.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.action.CANCEL";

    //Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME so receivers learn whether the file was STALE,
     * NOT_FOUND or failed; cancels and a missing filename use BROADCAST_ERROR instead.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev526925.app499622.Audio73195.PlaylistManager.broadcast.ERROR";

    //Common Extras
    private static final String EXTRA_STATUS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.STATUS";
    /**
     * The extra keys lack the Audio73195 segment found in the action and broadcast names, so they
     * are identical to those in Audio73194_PlaylistManager.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read as a long; zero or a negative value disables the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of the four resource-id extras names a string array and defaults to 0 when missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev526925.app499622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it survives the service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; set here only after a successful load or expand, and read by expand and
     * save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the main thread reads these in onStartCommand and onDestroy while
     * onHandleIntent assigns them on the worker thread; playlistFile holds the latest read or
     * write job.
     */
    private volatile PlaylistFile playlistFile = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so every later load or
     * expand handled by this instance reports a cancel.
     */
    private volatile boolean cancelled = false;

    /**
     * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio73195_PlaylistManager() {
        super("Audio73195_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled while
     * opening. The stored status says which; the last leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        Playlist playlist;
        playlistFile = new PlaylistFile();
        if (playlistFile != null){
            try {
                // Taken before reading, so the time spent reading is not added to the age.
                long currentTime = System.currentTimeMillis();

                //Read playlist file
                playlistFile.read(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: currentTime 10,000 and timestamp 4,000 give age 6,000; with maxAge
                    // 5,000 the result is STALE, and with maxAge 0 the check is skipped. A
                    // negative age, meaning a timestamp in the future, is also treated as stale
                    // when the check is on.
                    long age = currentTime - playlistFile.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistFile.toPlaylist(this);
                        result = playlist;
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN if none was written; it needs
     * only a context, not the service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // These literals equal SHARED_PREFS and STATUS_KEY, which are instance fields and
        // unreachable from this static method.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev526925.app499622.Audio73195.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")){
            // valueOf throws IllegalArgumentException for a string that is not an enum name;
            // setStatus writes only enum names.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets callers supply a playlist so that an expand or save can run without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success writes the file and broadcasts PLAYLIST_SAVED with the filename; a null playlist,
     * a null or empty name, or an IOException leads to ERROR_SAVING and a BROADCAST_ERROR with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure falls through to here, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the field, then commits to preferences; commit() writes to storage before returning, so
     * the stored status is current before the caller continues.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the in-memory status, so setStatus must run first; filename and playlistId are attached
     * only when non-null, so receivers must test for each extra.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These read the persisted status, not the field, so any context can query them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The file job is not cancelled while SAVING, so stopping the service does not flag a write in
     * progress.
     */
    @Override
    public void onDestroy() {
        //Cancel currently loading file, if any
        if (status != PlaylistStatus.SAVING && playlistFile != null){
            if (playlistFile.isPending() || playlistFile.isRunning()){
                playlistFile.state = JobState.CANCELLED;
            }
        }

        //Cancel expander, if any currently
        if (expander != null){
            if (expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }
        // call the superclass method
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent; each branch sets a status before working
     * and reports the outcome by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so the stored status shows LOADING during the
                // read.
                setStatus(PlaylistStatus.LOADING);
                //Loading is done in response to an open playlistId Intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms equals 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any of three cancel signals yields CANCELLED_LOADING: the cancelled flag,
                    // the file job's state, or an expander still cancelled from an earlier expand
                    // in this instance. A cancelled read also returns null, and this check keeps
                    // it from being reported as not loaded.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())){
                        if (playlist != null) {
                            //Broadcast success
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the loaded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        } else{
                            //Broadcast failure
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else{
                    // A null or empty filename skips loadPlaylist entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //Expanding must be called after loading ...
                Playlist playlist = currentPlaylist;
                // With no current playlist the expand ends in ERROR_EXPANDING, and the error
                // broadcast has no id.
                if (playlist != null) {
                    // Kept before expansion so the error broadcasts below can name the playlist
                    // after playlist has been set to null.
                    String playlistId = playlist.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so a save is requested and savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        //Expand playlistId file and write the expanded file after
                        saveAfterExpanding = true;
                    }

                    //Broadcast failure if cancelled before starting
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        // Leaves before an expander exists, so none of the result checks below
                        // run.
                        return;
                    }
                    else if (playlist != null) {
                        //Get the Resources from this context
                        Resources res = getResources();
                        if (res != null) {
                            //Create the expander
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                //Load arrays from resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder copies the current tracks, position, shuffle mode
                                // and repeat mode, then appends the resource entries; build()
                                // returns the playlist that becomes current on success.
                                playlist = expander.withTracks(playlist.getTracks()).withPosition(playlist.getPosition()).
                                        withShuffleMode(playlist.getShuffleMode()).
                                        withRepeatMode(playlist.getRepeatMode()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Tested after build(), so a cancel during expansion takes precedence over a
                    // returned playlist.
                    if (expander != null && expander.isCancelled()){
                        //Broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    //Broadcast success
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the EXPANDED broadcast, so receivers get the expanded
                        // playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(broadcast);

                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED before
                        // PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        //Broadcast failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    //Broadcast failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING only once its checks pass, so setting it here means a
                // rejected save still shows SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the job that onHandleIntent is currently running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            //Cancel currently loading file, if any
            if (playlistFile != null){
                // Sets the state directly; loadPlaylist and onHandleIntent check isCancelled() on
                // this object once read returns.
                playlistFile.state = JobState.CANCELLED;
            }

            //Cancel expander, if any currently expanding
            if (expander != null){
                expander.cancel();
            }

            //Stop this service
            stopSelf();
        }
         // The cancel intent is still handed to super and queued; onHandleIntent matches no action
         // for it, so it has no further effect.
         return super.onStartCommand(intent, flags, startId);
    }

}
