/*
 * Runs playlist load, expand and save commands as a background intent service and reports each
 * outcome to the rest of the app through broadcasts. LOAD reads a playlist file and, if it is
 * fresh enough, makes it the process-wide current playlist. EXPAND appends tracks built from four
 * parallel string-array resources to the current playlist and replaces it. SAVE writes the current
 * playlist to a file. Every step records its status both in memory and in shared preferences, so
 * other components can poll it through the static getStatus helpers, and a CANCEL intent flags any
 * load or expansion in progress as cancelled.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Commands are handled one at a time on the IntentService worker thread, while cancel requests and
 * onDestroy run on the main thread.
 */
public class Audio73181_PlaylistManager extends IntentService {

	// constants

	public static final String PREF_NAME = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev526925.app499622.Audio73181.PlaylistManager.broadcast.ERROR";

	/**
	 * Unlike the action and broadcast names, the extra keys carry no manager-specific segment, so
	 * a receiver reads the same keys whichever manager sent the broadcast.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev526925.app499622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev526925.app499622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev526925.app499622.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	// class variables

	private static Playlist currentPlaylist;

	/**
	 * The current playlist is static and shared across the process: LOAD and EXPAND set it, and
	 * EXPAND and SAVE read it, so these two need an earlier successful LOAD or setCurrentPlaylist
	 * call.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	// instance variables

	private volatile PlaylistFile playlistStore;
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) reads and
	 * writes them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status; // the current status of the manager
                                 // (saving, loading, etc.)


	// methods

	static PlaylistStatus getStatus(ContextWrapper context) {

		// Reads the status persisted by setStatus, so it can be called from any component with a
		// context and no reference to the service; it returns UNKNOWN when nothing has been stored
		// yet.
		PlaylistStatus contextStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {

				// The stored text is an enum name written by setStatus; any other string would
				// make valueOf throw IllegalArgumentException.
				contextStatus = PlaylistStatus
						.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return contextStatus;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus contextStatus = getStatus(context);

		return (contextStatus == PlaylistStatus.EXPANDING ? true : false);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus contextStatus = getStatus(context);

		return (contextStatus == PlaylistStatus.LOADING || contextStatus == PlaylistStatus.EXPANDING ? true
				: false);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus contextStatus = getStatus(context);

		return (contextStatus == PlaylistStatus.SAVING || contextStatus == PlaylistStatus.EXPANDING ? true
				: false);
	}

	/**
	 * The string names the worker thread. The status starts as UNKNOWN only in memory, and the
	 * preference value stays as it is until the first setStatus call.
	 */
	public Audio73181_PlaylistManager() {

		super("Audio73181_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	@Override
	public void onDestroy() {

		// A store that is saving is left untouched, so only a pending or running load is marked
		// cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {

			if (playlistStore.isPending() || playlistStore.isRunning()) {

				// loading or expanding
				playlistStore.state = JobState.CANCELLED; // cancel it
			}
		}

		if (expander != null) {

			if (expander.isPending() // loading
					|| expander.isRunning() // expanding playlist
			) {

				// loading or expanding
				expander.cancel(); // cancel it
			}
		}

		super.onDestroy();
	}

	/**
	 * Process commands sent to the service as intents, executing them
	 * synchronously.
	 * 
	 * @param intent
	 *            the intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// The status is persisted before the read begins, so isLoadingOrExpanding reports
				// true for the whole read.
				setStatus(PlaylistStatus.LOADING);


				String filename = intent.getStringExtra(EXTRA_FILENAME);


				// The default of 86400000 ms is 24 hours; a value of 0 or less turns off the age
				// check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);


				// A null or empty filename goes straight to ERROR_LOADING, and the error broadcast
				// then omits the filename extra because broadcastError skips null values.
				if (filename != null && !"".equals(filename)) {

					// load the playlist file

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loadPlaylist returns, because a cancel can
					// land at any point during the read; a cancelled load overrides whatever
					// status loadPlaylist set.
					boolean cancelledLoading = false;


					// might have been cancelled in between, before or after
					// loading
					if (cancelled || (playlistStore != null

							&& playlistStore.isCancelled()) ||

							(expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						cancelledLoading = true;
					}


					if (!cancelledLoading) {

						if (playlist != null) {

							if (playlist != null) {

								Intent broadcastIntent = new Intent();

								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);

								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);


								// The current playlist is set before the broadcast is sent, so a
								// receiver can fetch it right away with getCurrentPlaylist.
								Audio73181_PlaylistManager.setCurrentPlaylist(playlist);

								broadcastIntent
										.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(broadcastIntent);
							}

						} else {

							// Something went wrong. Don't have a playlist. Need
							// to report this as an error.


							Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries whatever status loadPlaylist left. That is STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);

						}
					} // else (cancelled loading)

				} else { // missing filename

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				String fileName = null;


				// get the playlist file name and track resources,
				// expand the current playlist and optionally save it


				Playlist playlist = Audio73181_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {

					// The id is kept apart from the expander so the cancel and error broadcasts
					// after the build can still name the playlist.
					String tempPlaylistId = playlist.getId();


					// Each resource id defaults to 0, which is not a valid resource, so callers
					// must supply all four array ids for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);


					fileName = intent.getStringExtra(EXTRA_FILENAME);


					boolean saveAfterExpanding = false;

					// A null filename passes this test, so saving can be requested without a name;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(fileName)) {

						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

					}

					Playlist expandedPlaylist = null;

					// The cancelled flag stays set once onStartCommand raises it, so this branch
					// returns early without building an expander.
					if (cancelled) { // was cancelled

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.getId());

						return; // reported; nothing was expanded

					} else { // didn't cancel

						Resources res = getResources();

						if (res != null) {

							// Assigning the expander to the field before building lets
							// onStartCommand and onDestroy cancel it while build runs.
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());

							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);


								// The new playlist keeps the id and name, tracks, repeat mode,
								// shuffle mode and random seed of the current one, then adds
								// tracks from the four arrays, which are matched up by index.
								expandedPlaylist = expander
										.withTracks(playlist.getTracks()).withRepeatMode(playlist.getRepeatMode())
										.withShuffleMode(playlist.getShuffleMode())
										.withRandomSeed(playlist.getRandomSeed()).addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							}

						}

					} // else (didn't cancel)

					// Cancellation is checked after build returns, so a cancel during the build is
					// reported as CANCELLED_EXPANDING even if a playlist was produced, and that
					// result is not kept.
					if ((expander != null && expander.isCancelled())) { // cancelled
																// expanding

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, tempPlaylistId);

					} else { // didn't cancel

						if (expandedPlaylist != null) { // got a result

							setStatus(PlaylistStatus.EXPANDED);


							if (expandedPlaylist != null) {

								Intent broadcastIntent = new Intent();

								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);

								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);


								Audio73181_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.getId());

								sendBroadcast(broadcastIntent);
							}

							// save the playlist, if requested
							if (saveAfterExpanding) {

								// The save runs only after the EXPANDED broadcast has gone out, so
								// the status moves on from EXPANDED to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}

						} else { // didn't get result, was an error
													// expanding it

							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// provide the id of the playlist that was to be
							// expanded in the broadcast intent
							broadcastError(null, tempPlaylistId);

						}
					}

				} else { // didn't have a playlist, can't expand

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(fileName, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = null;


				Playlist playlist = Audio73181_PlaylistManager.getCurrentPlaylist();


				filename = intent.getStringExtra(EXTRA_FILENAME);


				// savePlaylist handles a null current playlist or a missing filename by reporting
				// ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			if (ACTION_CANCEL.equals(intent.getAction())) {


				// Only flags are raised here on the main thread; the worker thread sees them at
				// its next cancellation check.
				cancelled = true;


				if (playlistStore != null) {
					playlistStore.state = JobState.CANCELLED;
				}


				if (expander != null) {
					expander.cancel();
				}


				stopSelf();
			}
		}

		// The superclass still queues the intent, so a CANCEL command also reaches onHandleIntent,
		// where no branch acts on it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlistLoaded = null;


		// Each load replaces the shared store field, so cancel and onDestroy act on the store of
		// the most recent load or save.
		playlistStore = new PlaylistFile();

		if (playlistStore != null) {

			try {

				// The current time is taken before the read, so a slow read does not add to the
				// measured age.
				long now = System.currentTimeMillis();

				playlistStore.read(this, filename);

				if (!playlistStore.isCancelled()) {

					if (!playlistStore.isFailed()) { // not in error


						// For example, with now = 100000 and timestamp = 40000 the age is 60000
						// ms. With a 50000 limit that is STALE, and with a 0 limit it is FRESH.
						long effectiveAge = (now - playlistStore.timestamp);


						// A negative age means a timestamp in the future, which is treated as
						// stale whenever a limit is set.
						if (maxAgeMillisecs > 0
								&& (effectiveAge < 0 || effectiveAge > maxAgeMillisecs)) {

							setStatus(PlaylistStatus.STALE);

						} else {

							playlistLoaded = playlistStore.toPlaylist(this);

							setStatus(PlaylistStatus.FRESH);

						}
					} else { // read but could not parse it

						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

			} catch (FileNotFoundException fnfe) {

				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return playlistLoaded;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean savedPlaylist = false;


		// savedPlaylist becomes true only when write returns without an exception. A null
		// playlist, a null or empty name, or an IOException all lead to the ERROR_SAVING report
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);


			playlistStore = new PlaylistFile(playlist);

			if (playlistStore != null) {

				try {

					playlistStore.write(this, filename);

					savedPlaylist = true;


					setStatus(PlaylistStatus.SAVED);


					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);


				} catch (IOException ioe) {

					ioe.printStackTrace();

				}
			}
		}

		if (!savedPlaylist) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}

	}

	/**
	 * commit writes synchronously, so the persisted status is in place before any broadcast that
	 * follows, and receivers that call getStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {


		this.status = status;


		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


		// The extra comes from the in-memory status, so every caller sets the final status before
		// calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());


		if (filename != null) {

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		}

		if (playlistId != null) {

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		}


		sendBroadcast(broadcastIntent);
	}

}
