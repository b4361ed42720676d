/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while CANCEL is handled on the main thread in onStartCommand through shared volatile flags. Each
 * step records its outcome through setStatus, which also persists it to private preferences so the
 * static query helpers can read progress from any context. The working playlist sits in a static
 * field shared across requests: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it.
 * Every outcome is announced through a local broadcast carrying the file name, playlist ID or
 * status name.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

	/** PlaylistLoader that is currently loading or saving a playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** PlaylistExpander that is currently updating a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written only through setStatus, so this field and the stored "STATUS" value stay in step;
	 * broadcastError and the not-loaded broadcast report this field as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Currently active playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing resets it, so once set it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/** LocalBroadcastManager used to post intents. */
	private LocalBroadcastManager broadcastManager;

	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1577605607_3af88c134d_264cf88749_PlaylistManager");
	}

	/**
	 * Create the intent used to load a playlist. It uses a max age of zero
	 * (0), which means that it will load the playlist no matter how long ago
	 * it was saved.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(
				"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.action.LOAD",
				null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(
				"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME",
				playlistFileName);
		// A zero max age takes the maxAgeMillisecs <= 0 branch in loadPlaylist, skipping the age
		// check; leaving the extra out instead gives the one-day default in onHandleIntent.
		intent.putExtra(
				"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	/**
	 * Returns the playlist only when open succeeds and the saved timestamp passes the age check;
	 * otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the
	 * loader was cancelled or failed inside open. Example: max age 86,400,000 ms and a file saved
	 * two hours ago give an age of 7,200,000, which is in range, so it is read.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open() so the age reflects when the load started.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is rejected unless the
					// max age is zero or less.
					if (maxAgeMillisecs <= 0L
							|| (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets any component with a context query progress without binding to the service, and returns
	 * UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager",
						MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getKeyPrefix() {
		return "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING before any write;
	 * otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
	 * with an error broadcast if write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null
				|| "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Must run before broadcastError, which reads the field to fill its STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(
				"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME",
				playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks the worker thread until the value has been written.
				editor.commit();
			}
		}
	}

	/**
	 * The reason sent is the current status name; the file name and playlist ID are added only
	 * when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String playlistFileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(
				"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.STATUS",
				status.name());
		if (playlistFileName != null) {
			intent.putExtra(
					"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME",
					playlistFileName);
		}
		if (playlistID != null) {
			intent.putExtra(
					"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These predicates reread the stored status, so they reflect the last setStatus call, even one
	 * persisted by an earlier instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this assignment; the framework calls onCreate before
		// delivering any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the recorded status is not SAVING, so a write
		// under way when the service is destroyed is not flagged.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time in queue order, so LOAD, EXPAND and SAVE never overlap
		// within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFileName = intent
						.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent
						.getLongExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFileName,
						maxAgeMillisecs);
				// Cancellation is checked after loading finishes, so even a completed load is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(
									"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
					// already see the new playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent
							.putExtra(
									"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME",
									playlistFileName);
					broadcastIntent
							.putExtra(
									"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(
									"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries whichever outcome loadPlaylist recorded (STALE, NOT_FOUND,
					// ERROR_LOADING), or LOADING if it recorded none.
					broadcastIntent
							.putExtra(
									"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.STATUS",
									status.name());
					broadcastIntent
							.putExtra(
									"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME",
									playlistFileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static current playlist, so an earlier LOAD or EXPAND
				// must have stored one; with none, this branch ends in ERROR_EXPANDING with no ID.
				Playlist expandingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (expandingPlaylist != null) {
					// Each resource ID extra falls back to 0 when absent; the four resulting
					// arrays go to addTracks together.
					int filesResID = intent
							.getIntExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResID = intent
							.getIntExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResID = intent
							.getIntExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int typesResID = intent
							.getIntExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String playlistFileName = intent
							.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME");
					// Only an empty string blocks the save here; a missing file name still passes,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFileName)
							&& intent
									.getBooleanExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									expandingPlaylist.id,
									expandingPlaylist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResID);
								String[] titles = resources
										.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] types = resources
										.getStringArray(typesResID);

								// Carries these four fields over so the expanded playlist keeps
								// the source's settings, extras, flags and metadata along with its
								// id and name.
								expander.settings = expandingPlaylist.settings;
								expander.extras = expandingPlaylist.extras;
								expander.flags = expandingPlaylist.flags;
								expander.metadata = expandingPlaylist.metadata;

								expandedPlaylist = expander
										.addTracks(files, titles,
												descriptions, types)
										.build();
							}
						}
					}

					// A CANCEL processed by onStartCommand while addTracks or build ran is caught
					// here, and the built result is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(
											"com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent
									.putExtra(
											"com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs only after the EXPANDED broadcast, so status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is current; with none stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent
						.getStringExtra("com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFileName);
			} else if ("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// work already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577605607_3af88c134d_264cf88749.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which again cancels the loader and
				// expander if they are still active.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
