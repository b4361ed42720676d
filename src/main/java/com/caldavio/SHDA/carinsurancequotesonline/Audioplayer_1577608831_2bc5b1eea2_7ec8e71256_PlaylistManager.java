/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step's status is kept in a volatile field
 * and also written to private shared preferences, so other components can query it through the
 * static helpers without a service instance. A static shared playlist carries results between
 * requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so EXPAND and SAVE need an
 * earlier LOAD or a setSharedPlaylist call. Cancel requests are handled on the main thread in
 * onStartCommand by setting flags that the worker thread checks after a load or before and after
 * an expand.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the stored preference value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile for the same reason: these are created on the worker thread and cancelled from the
	 * main thread in onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives a single service instance and stays available to later
	 * intents and to callers of getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Once set by a cancel, this stays true for the life of this service instance, so any LOAD or
	 * EXPAND still queued behind it ends in a cancelled status.
	 */
	private volatile boolean cancelled;

    // Creates an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
    }

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager."; 
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager() {
        super("Audioplayer_1577608831_2bc5b1eea2_7ec8e71256_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper below relies on this being set, so it must happen before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when status isn't SAVING; during a save,
		// playlistLoader holds the writer that savePlaylist created.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, 
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
    	
        if (intent != null) {
            final String action = intent.getAction();
            
			if (ACTION_LOAD.equals(action)) {
                // Stored before any work starts, so isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename is reported as ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked only after loadPlaylist returns, and any one of the
					// three flags counts. The error broadcast then carries CANCELLED_LOADING and
					// the filename.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before sending, so a receiver can read the playlist through
							// getSharedPlaylist.
							sharedPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
					} else {
						// EXTRA_STATUS holds whatever loadPlaylist left in status. For example,
						// with the default one-day limit, a file written two days ago gives STALE;
						// a missing file gives NOT_FOUND; a loader that failed without throwing
						// leaves LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Without a shared playlist, the else branch below reports ERROR_EXPANDING with no
                // filename or playlist id.
                final Playlist original = getSharedPlaylist();
                
				if (original != null) {
					final String playlistId = original.id;
					
					// The four IDs default to 0, and Resources.getStringArray throws
					// NotFoundException for an ID it can't resolve, so callers must supply all
					// four extras.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A missing (null) filename still honours
					// the extra, and savePlaylist then reports ERROR_SAVING.
					final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// Checked before the expander is built, so a cancel that arrived while an
					// earlier intent ran skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the original's id, title, repeat mode,
							// shuffle flag, track list and position. The four resource arrays are
							// then passed to addTracks, and build produces the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.repeatMode = original.repeatMode;
								playlistExpander.shuffle = original.shuffle;
								playlistExpander.tracks = original.tracks;
								playlistExpander.position = original.position;
								
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that reached the expander while it was building takes priority over
					// a non-null result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// The order is: status EXPANDED, then AudioService is notified, then the
						// broadcast, then the optional save. A save changes the stored status to
						// SAVED or ERROR_SAVING, so EXPANDED does not remain afterwards.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							sharedPlaylist = playlist;
	            			
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// broadcasts ERROR_SAVING.
				playlist = getSharedPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
        }
    }

	/**
	 * Returns null unless the file opens and is fresh enough to read. Age is measured from the
	 * time taken just before open. For example, with maxAge 86,400,000 (one day) and a file
	 * timestamp 172,800,000 ms old, age exceeds maxAge, so the status becomes STALE and null is
	 * returned. A timestamp in the future (negative age) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
        
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A max age of zero or less disables the staleness check.
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Replaces playlistLoader with a writer that wraps the playlist. The saved flag makes sure
	 * each call ends in exactly one outcome: SAVED with a saved broadcast, or ERROR_SAVING with an
	 * error broadcast. This includes a null playlist or a null or empty filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
    			try {
        			playlistLoader.write(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);
        			saved = true;
    			} catch (IOException e) {
    				e.printStackTrace();
        		}
    		}
    	}

    	if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
	}

	/**
	 * Every status change goes through here. Because commit writes synchronously, getStoredStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577608831_2bc5b1eea2_7ec8e71256.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS is read from the current status field, so callers set the failure status before
	 * calling this. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) { 
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
