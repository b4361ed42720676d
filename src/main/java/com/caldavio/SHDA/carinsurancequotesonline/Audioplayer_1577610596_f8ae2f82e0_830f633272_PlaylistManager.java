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

public class Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager extends IntentService {
  /**
   * Preferences file that holds only the persisted status under STATUS_KEY.
   */
  private static final String PREFS_NAME = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577610596_f8ae2f82e0_830f633272.PlaylistManager";

  private static final String ACTION_PREFIX = "com.caldavio.SHDA.carinsurancequotesonline.Audioplayer_1577610596_f8ae2f82e0_830f633272.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX = "com.caldavio.SHDA.carinsurancequotesonline.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  
  /**
   * Broadcast actions share ACTION_PREFIX, so a receiver can match every result with the prefix
   * from getActionPrefix.
   */
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

  private static final String STATUS_KEY = "STATUS";

  /**
   * Created in onCreate and used by every broadcast method.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * These fields are volatile because the main thread writes them in onStartCommand and onDestroy
   * while the worker thread in onHandleIntent reads them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  /**
   * Static, so the playlist outlives this service instance; EXPAND and SAVE work on whatever it
   * holds when they start.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager() {
    super("Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Builds an explicit intent aimed at this service with the LOAD action and the file name.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577610596_f8ae2f82e0_830f633272_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);

    // A limit of 0 turns off the age check in loadPlaylist. The one-day default in onHandleIntent
    // applies only when this extra is missing.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns UNKNOWN when the key is absent. The stored value is always written with name(), so
   * valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN, status = defaultStatus;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,defaultStatus.name()));
      }
    }

    return status;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving. These checks read the last
   * persisted status, which persists across service instances.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newValue) {
    currentPlaylist = newValue;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancel intent still goes to super, which queues it for onHandleIntent; that handler does
    // nothing with it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which also cancels a running loader or
        // expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A missing or empty file name fails at once with ERROR_LOADING, and the broadcast carries
        // no file name.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the null result, because loadPlaylist also returns null
          // when the loader was cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);
          } else {
            // The loaded playlist becomes the current one inside broadcastPlaylistLoaded.
            broadcastPlaylistLoaded(playlist, filename);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = getCurrentPlaylist();
        if (original != null) {
          String originalPlaylistId = original.id;
          // The four ids default to 0 when absent; each must name a string-array resource for
          // getStringArray to return.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // The save is skipped only for an empty name. A null name still sets the flag, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
          Playlist expanded = null;
          // A cancel that arrived before this job started ends it before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            return;
          } else {
            if (original != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander is kept in a field so onStartCommand and onDestroy can cancel it
                // during the build.
                expander = new Playlist.PlaylistExpander(original.id,original.description);
                if (expander != null) {
                  String[] audioFileUrls = resources.getStringArray(filesResId);
                  String[] audioTitles = resources.getStringArray(titlesResId);
                  String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                  String[] audioTypes = resources.getStringArray(trackTypesResId);
                  // The expanded playlist keeps the original's hosts, base URL and visibility.
                  expander.baseUrl = original.baseUrl;
                  expander.imageHost = original.imageHost;
                  expander.videoHost = original.videoHost;
                  expander.isPublic = original.isPublic;
                  expanded = expander.addTracks(audioFileUrls, audioTitles, audioDescriptions, audioTypes).build();
                }
              }
            }
          }
          // Cancellation outranks a null result, as in the load branch.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else {
            // Order: the status is set first, then AudioService is notified, then the broadcast
            // sets the current playlist. An optional save afterwards replaces EXPANDED with SAVED
            // or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            broadcastPlaylistExpanded(expanded);
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
        } else {
          // With no current playlist there is nothing to expand; the error broadcast has neither
          // file name nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = getCurrentPlaylist();
        // savePlaylist checks the playlist and file name itself, so a null current playlist ends
        // in ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file opens, the loader is neither cancelled nor cached, and
   * the age passes the limit. Every other path returns null and leaves a status behind.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Stored in the field so a cancel request can reach this loader while open or read runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before open, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // A cancelled or cached index yields no playlist. A cached one is the playlist already read,
        // so the status is FRESH; a cancelled one is reported by the caller.
        if (loader.isCancelled() || loader.wasCached()) {
          if (loader.wasCached()) {
            setStatus(PlaylistStatus.FRESH);
          }
          playlist = null;
        } else {
          long age = now - loader.timestamp;
          // Example: with the one-day limit of 86,400,000 ms, a timestamp two days old gives
          // 172,800,000, which is STALE. A timestamp in the future gives a negative age and is
          // also STALE. A limit of 0 or less skips the check.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the caller broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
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
   * Reports SAVED only after write returns. A null playlist, a null or empty name, or an
   * IOException all end in ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one that holds the playlist, so onDestroy can see it
      // saving.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          saved = true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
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
   * Keeps the in-memory status, used in broadcast extras, in step with the persisted one read by
   * the static helpers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus sees the new status before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  /**
   * Sets the current playlist before sending, so a receiver that calls getCurrentPlaylist gets
   * this playlist.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The status extra comes from the field, so callers set the status first. A null file name or id
   * is left out of the extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    // During a save the loader is left alone so the write is not marked cancelled. Otherwise a
    // loader that is still loading or saving is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    // An expander that is running or still pending is cancelled before the service goes away.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}
