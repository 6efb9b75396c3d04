/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the action of each incoming Intent, and reports each outcome with a broadcast carrying a
 * filename, playlist id or status name. LOAD reads a file through PlaylistFile and keeps it only
 * if it is younger than a time-to-live. EXPAND rebuilds the shared static current playlist with
 * tracks from four string-array resources through PlaylistExpander, and SAVE writes that playlist.
 * Each status change goes to a volatile field and to a private SharedPreferences file that static
 * helpers read. CANCEL is handled at once in onStartCommand.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73186_PlaylistManager extends IntentService {
    /**
     * Constant for use by the UI and by the PlaylistManager.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILENAME";

    /**
     * Constant for use by the UI and by the PlaylistManager.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Constant for use by the UI and by the PlaylistManager.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.STATUS";

    /**
     * Constant for use as an extra in UI Intents to the PlaylistManager.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Constant for use as an extra in UI Intents to the PlaylistManager.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev526925.app499622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Constant for use as an extra in UI Intents to the PlaylistManager.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Constant for use as an extra in UI Intents to the PlaylistManager.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Constant for use as an extra in UI Intents to the PlaylistManager.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Constant for use as an extra in UI Intents to the PlaylistManager.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Constant for use in UI Intents to the PlaylistManager for broadcasting.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.broadcast.ERROR";

    /**
     * Constant for use in UI Intents to the PlaylistManager for broadcasting.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Constant for use in UI Intents to the PlaylistManager for broadcasting.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Constant for use in UI Intents to the PlaylistManager for broadcasting.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Constant for use in UI Intents to the PlaylistManager for broadcasting.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Constant for use in UI Intents to the PlaylistManager for loading a playlist.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.action.LOAD";

    /**
     * Constant for use in UI Intents to the PlaylistManager for expanding a playlist.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.action.EXPAND";

    /**
     * Constant for use in UI Intents to the PlaylistManager for saving the current playlist.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.action.SAVE";

    /**
     * Constant for use in UI Intents to the PlaylistManager for cancelling any running jobs.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager.action.CANCEL";

    // Time-To-Live (TTL) for a playlist in the cache. (24 hrs)
    private static final long PLAYLIST_CACHE_TTL_MS = 1000 * 60 * 60 * 24;
    /**
     * Static, so it outlives each service instance: successful loads and expansions replace it,
     * while EXPAND and SAVE read it, and setCurrentPlaylist lets other code in the package set it
     * directly.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Name of the private SharedPreferences file holding the last status; getStatus must open the
     * same name to see what setStatus wrote.
     */
    private static final String LAST_STATUS_SYSTEM_PREF_FILE_KEY = "com.mivorio.dev526925.app499622.Audio73186.PlaylistManager";
    private static final String LAST_STATUS_SYSTEM_PREF_KEY = "STATUS";
    /**
     * In-memory copy of the last status, read by broadcastError and by onDestroy; it starts as
     * UNKNOWN for each new instance, while the persisted value survives across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaced by each load and save so that onStartCommand and onDestroy, which run on the main
     * thread, can reach the job running on the worker thread; volatile makes the new reference
     * visible across those threads.
     */
    private volatile PlaylistFile fileHandler;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so once true every later LOAD
     * ends as CANCELLED_LOADING and every EXPAND returns early until a new instance is created.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio73186_PlaylistManager() {
        super("Audio73186_PlaylistManager");
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh, and null otherwise,
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING. A read that ends cancelled
     * without throwing leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long ttl) {
        Playlist result = null;

        // The new handler is stored in the field before reading so that a CANCEL arriving mid-read
        // can mark this job cancelled.
        fileHandler = new PlaylistFile();

        if (fileHandler != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();

                fileHandler.read(this, filename);

                if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                    long ageMS = now - fileHandler.timestamp;

                    // A ttl of zero or less turns the age check off, and a timestamp in the future
                    // counts as stale. Example: ttl 86,400,000 and a file written 25 hours ago
                    // give ageMS 90,000,000, above ttl, so STALE and null.
                    if (ttl > 0 && (ageMS < 0 || ageMS > ttl)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise nothing is written and the
     * status becomes ERROR_SAVING with an error broadcast naming the filename, which may be null.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well as by ACTION_SAVE because the expand path reaches this
            // method with the status still EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Storing the writer in the field makes it reachable by CANCEL; onDestroy leaves it
            // alone while the status is SAVING.
            fileHandler = new PlaylistFile(playlistToSave);

            if (fileHandler != null) {
                try {
                    fileHandler.write(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // The status must be set before broadcastError, which copies the current field
                    // value into the broadcast.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are written together so in-process readers and other components
     * see one value; commit writes synchronously, so getStatus called right after returns the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(LAST_STATUS_SYSTEM_PREF_FILE_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(LAST_STATUS_SYSTEM_PREF_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the status name as it stands at call time, and adds the filename or playlist id only
     * when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status so components without a service reference can query it; it
     * returns UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(LAST_STATUS_SYSTEM_PREF_FILE_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(LAST_STATUS_SYSTEM_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS_SYSTEM_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * True while the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = getStatus(context);

        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = getStatus(context);

        return (lastStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = getStatus(context);

        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlistToSet) {
        currentPlaylist = playlistToSet;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each Intent arrives, before it is queued for onHandleIntent, so
     * CANCEL takes effect while an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Some actions are handled directly, of them we care about is CANCEL
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any active jobs
                if (fileHandler != null) {
                    // Marks the running read or write cancelled, so the isCancelled checks after
                    // read return true.
                    fileHandler.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A pending or running load is marked cancelled and a pending or running expansion is
     * cancelled, but a write is left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // Check if a load is in progress and cancel it
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = JobState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one Intent at a time in arrival order, and
     * dispatches on the action string; actions that match none of the branches are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Playlist load action
                setStatus(PlaylistStatus.LOADING);

                // A missing or empty filename skips loading and ends as ERROR_LOADING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, 24 hours; a caller may pass zero or less to accept a
                // file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_TTL_MS);
                Playlist loadedPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Only broadcast if not cancelled
                    if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when the load succeeded and
                                // nothing was cancelled.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra holds what loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // On cancellation any playlist just read is dropped and currentPlaylist
                        // keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so a concurrent setCurrentPlaylist call cannot change which
                // playlist this run expands.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    String originalPlaylistId = playlistToExpand.getId();
                    // Each resource id defaults to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must name real string arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not the empty
                    // string; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // Stored in the field before the build so that CANCEL or onDestroy
                                // can cancel it while it runs.
                                expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
                                if (expander != null) {
                                    String[] fileRes = res.getStringArray(filesResId);
                                    String[] titleRes = res.getStringArray(titlesResId);
                                    String[] descRes = res.getStringArray(descriptionsResId);
                                    String[] trackTypeRes = res.getStringArray(trackTypesResId);

                                    // The expander starts from the current playlist's tracks,
                                    // repeat mode, shuffle mode and random seed, then appends the
                                    // four resource arrays and builds the result.
                                    expandedPlaylist =
                                            expander.withTracks(playlistToExpand.getTracks())
                                                    .withRepeatMode(playlistToExpand.getRepeatMode())
                                                    .withShuffleMode(playlistToExpand.getShuffleMode())
                                                    .withRandomSeed(playlistToExpand.getRandomSeed())
                                                    .addTracks(fileRes, titleRes, descRes, trackTypeRes)
                                                    .build();
                                }
                            }
                        }
                    }

                    // Only broadcast if not cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before the result, so even a built playlist is
                        // discarded and currentPlaylist keeps the unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast and before any save, so
                        // getStatus moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist makes later EXPAND intents build on
                            // the expanded result, and SAVE intents write it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when build returns null or getResources returns null; the
                        // original id lets receivers match the failure to their request.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Nothing was loaded or set, so there is no playlist to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, which may
                // differ from when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // We no-op on CANCEL as we have already handled in onStartCommand
            }
        }
    }
}
