/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. A load reads a playlist file, rejects it when
 * it is older than a maximum age, and keeps it in a static current playlist. An expand appends
 * tracks from four string-array resources to that current playlist and can then save it. A save
 * writes the current playlist to a named file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static query methods can report progress to other
 * components. A cancel intent is handled on the calling thread in onStartCommand, where it flags
 * the running job and stops the service; onDestroy also cancels unfinished work.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73194_PlaylistManager extends IntentService {
    /**
     * Preferences file that setStatus writes to; readStatus repeats this name as a literal, so
     * both must change together.
     */
    final String SHARED_PREFS = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager";
    final String STATUS_KEY = "STATUS";

    //Actions on intents
    private static final String ACTION_LOAD = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand before the intent is queued; onHandleIntent has no branch for this
     * action.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.action.CANCEL";

    //Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell STALE from NOT_FOUND or
     * ERROR_LOADING; cancels and a missing filename go out as BROADCAST_ERROR instead.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev526925.app499622.Audio73194.PlaylistManager.broadcast.ERROR";

    //Common Extras
    private static final String EXTRA_STATUS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.STATUS";
    /**
     * Unlike the action and broadcast names, the extra keys have no Audio73194 segment, so the
     * same keys appear in Audio73195_PlaylistManager.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of the four resource-id extras names a string array and reads as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev526925.app499622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; only a successful load or expand writes it here, and expand and save
     * read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; playlistFile holds the last file job,
     * whether a read or a write.
     */
    private volatile PlaylistFile playlistFile = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set to true by a cancel intent and not reset in this class, so every later load or expand
     * handled by this instance reports a cancel.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio73194_PlaylistManager() {
        super("Audio73194_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled while
     * opening. The status left behind tells which; in the last case it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        Playlist playlist;
        playlistFile = new PlaylistFile();
        if (playlistFile != null){
            try {
                // Taken before reading, so time spent in read does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();

                //Read playlist file
                playlistFile.read(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: currentTime 10,000 and timestamp 4,000 give age 6,000, so with
                    // maxAge 5,000 the file is STALE, and with maxAge 0 the check is skipped and
                    // it loads. A negative age means a timestamp in the future, which also counts
                    // as stale while the check is on.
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
     * Reads the status that setStatus persisted, from any context and with no reference to a
     * running service; returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The literals match SHARED_PREFS and STATUS_KEY, which are instance fields and so cannot
        // be used from this static method.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev526925.app499622.Audio73194.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")){
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; setStatus stores only enum names.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Installs a playlist so that an expand or save can run without a load first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty name, or an IOException ends instead in ERROR_SAVING and a BROADCAST_ERROR carrying
     * the filename.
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
        // Reached by falling through from every failure path, because the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first and then commits to preferences; commit() writes to storage before
     * returning, so the persisted status is in place before the caller's next step.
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
     * Sends the in-memory status, so setStatus must be called first; filename and playlistId are
     * added only when non-null, so receivers must check whether each extra is present.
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
     * These checks read the persisted status rather than the field, so they work from any context.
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
     * The file job is left alone while SAVING, so a write in progress is not flagged cancelled
     * when the service stops.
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
     * Runs on the worker thread for each queued intent. Every branch sets a status before its work
     * and ends with one or more broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so the persisted status reads LOADING while
                // the read runs.
                setStatus(PlaylistStatus.LOADING);
                //Loading is done in response to an open playlistId Intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Three cancel signals turn the result into CANCELLED_LOADING: the cancelled
                    // flag, the file job's state, or an expander left cancelled by an earlier
                    // expand in this instance. A cancelled read makes loadPlaylist return null, so
                    // without this check it would be reported as not loaded.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())){
                        if (playlist != null) {
                            //Broadcast success
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        } else{
                            //Broadcast failure
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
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
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //Expanding must be called after loading ...
                Playlist playlist = currentPlaylist;
                // With no current playlist the expand ends in ERROR_EXPANDING, and the error
                // broadcast carries no id.
                if (playlist != null) {
                    // Captured before expansion so the error broadcasts below can still name the
                    // playlist after playlist is set to null.
                    String playlistId = playlist.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so saving is requested and savePlaylist
                    // then rejects the name with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        //Expand playlistId file and write the expanded file after
                        saveAfterExpanding = true;
                    }

                    //Broadcast failure if cancelled before starting
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        // Returns before any expander is created, so the result checks below never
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
                                // The builder starts from the current tracks, position, shuffle
                                // mode and repeat mode, then appends the resource entries; build()
                                // returns the playlist that replaces the current one on success.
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

                    // Checked after build(), so a cancel during expansion wins over any result it
                    // returned.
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
                        // Stored before the EXPANDED broadcast, so receivers see the expanded
                        // playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(broadcast);

                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then PLAYLIST_SAVED or an error.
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
                // Also set inside savePlaylist, but only after its checks pass; setting it here
                // means a rejected save still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel can
     * reach the job that onHandleIntent is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            //Cancel currently loading file, if any
            if (playlistFile != null){
                // Sets the state directly; loadPlaylist and onHandleIntent test isCancelled() on
                // this object after read returns.
                playlistFile.state = JobState.CANCELLED;
            }

            //Cancel expander, if any currently expanding
            if (expander != null){
                expander.cancel();
            }

            //Stop this service
            stopSelf();
        }
         // The cancel intent still goes to super, which queues it; onHandleIntent matches no
         // action for it and does nothing.
         return super.onStartCommand(intent, flags, startId);
    }

}
