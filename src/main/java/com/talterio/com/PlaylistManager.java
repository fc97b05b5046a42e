/*
 * Runs the playlist lifecycle as an IntentService, handling one intent at a time on its worker
 * thread. LOAD reads a file through a PlaylistLoader and accepts the playlist only if it is fresh
 * enough. EXPAND turns the current playlist and four string-array resources into a full track list
 * through a PlaylistExpander, and can save it afterwards; SAVE writes the current playlist. Every
 * step records a PlaylistStatus in a field and in shared preferences before its result broadcast,
 * which carries that status. EXPAND and SAVE work on the static currentPlaylist, so a LOAD or
 * setCurrentPlaylist must come first.
 */
package com.talterio.com;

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
 * Loads, expands and saves the current playlist and reports the results with local broadcasts.
 * The status of the last step is also kept in shared preferences.
 */
public class PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by callers of the static accessors. It is replaced only after a
     * fresh load or a successful expand, never on failure or cancel.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every send helper uses it, so nothing may broadcast before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the worker thread and cancelled from the main thread. savePlaylist reuses this field
     * for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expand finishes, so once it is cancelled, a later LOAD handled by this
     * instance also counts as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing shown resets this, so once set, every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;


    /**
     * The name is given to IntentService, which uses it for its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Lets other components supply the playlist that the next EXPAND or SAVE works on; it is a
     * plain static write with no broadcast or status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here, so the worker thread uses the same manager for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save puts its loader in the loader field, so cancelling that field while SAVING would
     * cancel the save itself.
     */
    @Override
    public void onDestroy()
    {
        // Cancel unfinished work, but leave a loader alone while a save is in progress
        if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander has no SAVING exception, because saving never uses it.
        if(expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches a job already running on the worker
        // thread. The cancel intent is still passed to super and queued, where onHandleIntent
        // ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set before the job-specific cancels, so a job that has not yet created its loader or
            // expander still sees it.
            cancelled = true;
            if(loader != null) {
                // Only the loader now in the field is cancelled; a loader created after this point
                // is not.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                // cancel sets CANCELLED whatever the current state, so even a finished expander
                // reads as cancelled afterwards.
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without a status change or broadcast.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    // Also replaces the loader field and sets a final status for every outcome
                    // except a FAILED or cancelled loader.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result. A playlist loaded before the cancel is
                    // discarded and currentPlaylist is kept.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // No playlist id goes out, because none was accepted.
                        sendErrorBroadcast(filename, null);
                    } else if(loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get the id only; the playlist itself is read through
                        // getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The status explains why: STALE, NOT_FOUND or ERROR_LOADING. A FAILED
                        // loader sets no status, so LOADING can also arrive here.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Reads the field, so this is the status that loadPlaylist left.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null filename the error broadcast carries no FILENAME extra.
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so a concurrent setCurrentPlaylist does not change the playlist this
                // run expands.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if(playlistToExpand != null) {
                    // Kept separately for the broadcasts below, which also run when no expander is
                    // built.
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a file name nor an id is known here, so the broadcast carries only
                    // the status.
                    sendErrorBroadcast(null, null);

                    // Returns before any save, so SAVE_AFTER_EXPANDING has no effect without a
                    // current playlist.
                    return;
                }

                String resourceNames[] = null;
                String titles[] = null;
                String descriptions[] = null;
                String trackTypes[] = null;
                Playlist expandedPlaylist = null;

                // All four resource ids must be supplied, since each is passed to getStringArray
                // below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "". A null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel seen here builds no expander; the field still holds any earlier one,
                // whose state decides the check below.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);

                    expandedPlaylist = null;
                }
                else {
                    Resources resources = getResources();
                    // With null resources no expander is made and expandedPlaylist stays null, so
                    // the result is ERROR_EXPANDING unless an earlier expander is cancelled.
                    if(resources != null) {
                        // Stored in the field before expand runs so onStartCommand and onDestroy
                        // can cancel it from the main thread.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        // The four arrays must have equal lengths, or expand builds nothing and
                        // the run ends in ERROR_EXPANDING.
                        resourceNames = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // The constructor takes only id and name, so the remaining metadata is
                        // copied over here.
                        expander.title = playlistToExpand.title;
                        expander.description = playlistToExpand.description;
                        expander.author = playlistToExpand.author;
                        expander.imageUri = playlistToExpand.imageUri;
                        // getPlaylist returns null both for a cancel and for mismatched lengths;
                        // the checks below tell them apart by the expander's state.
                        expandedPlaylist = expander.expand(resourceNames, titles, descriptions, trackTypes).getPlaylist();
                    }
                }

                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if it returned a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before currentPlaylist changes and before the
                    // broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, as in the load path.
                    currentPlaylist = expandedPlaylist;
                    // As with PLAYLIST_LOADED, receivers get only the id.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if(saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. Status moves on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so even a request that fails its checks
                // passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Loads the playlist saved in the given file.
     *
     * @return the loaded Playlist if it is fresh (no older than maxAgeMillisecs, or any age when
     * maxAgeMillisecs is not positive), otherwise null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Null covers cancel, failure, stale, missing file and I/O error. The status set here
        // tells these apart, except a FAILED loader, which leaves LOADING.
        Playlist loadedPlaylist = null;

        // The new loader takes the field at once, so from here a cancel from the main thread
        // reaches this load.
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading so the load time does not count toward the playlist's age.
            long now = System.currentTimeMillis();
            // Both FileNotFoundException and other IOExceptions come from here and are sorted by
            // the catches below.
            loader.load(this, filename);

            if(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
            } else {
                // Example: now 100000000 and timestamp 20000000 give an age of 80000000,
                // within the one-day default of 86400000, so the playlist is fresh. A
                // timestamp in the future gives a negative age, which counts as stale unless
                // maxAgeMillisecs <= 0.
                long playlistAgeMillis = now - loader.timestampMillis;
                if (maxAgeMillisecs <= 0 || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillisecs)){
                    loadedPlaylist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // This runs before onHandleIntent checks for cancellation, so AudioService can
                    // already hold a playlist that the LOAD then reports as cancelled.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch(FileNotFoundException fnf) {
            // Caught before IOException because FileNotFoundException is a subclass and gets its
            // own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Every path except a successful save falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // No playlist, or a null or empty filename, skips straight to the error path below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Also needed for save-after-expand. Status must read SAVING while the loader field
            // holds the saving loader, so onDestroy leaves it alone.
            setStatus(PlaylistStatus.SAVING);
            // Built with the playlist to write; the field now points at it instead of any earlier
            // load's loader.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps the error status and broadcast below for failures only.
                return;

            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the file name is sent; the error broadcast gets no playlist id even when one is
        // known.
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right after carries the new status.
        status = newStatus;
        // commit writes before returning, so getStatus in other components sees each step as it
        // happens.
        saveStatusPref(PREF_KEY_STATUS, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_SERVICE_PREFS, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                // Stored by name, so getStatus maps it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status saved in the shared preferences, or UNKNOWN if none was saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Only setStatus changes the stored value, so if the process dies mid-step a LOADING or
        // EXPANDING status stays stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_SERVICE_PREFS, MODE_PRIVATE);

        if(sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws for a stored name that is no longer a constant, for example after
            // renaming a PlaylistStatus value.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Read from preferences, so these helpers work without a running service and report the last
     * stored step.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True only for in-progress statuses; a finished or failed step gives false.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load a playlist, whatever its age
     * @param context to create intent relative to
     * @param filename name of the file to load
     * @return intent to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent naming this class, with no data URI.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means any age, because loadPlaylist accepts any playlist when the maximum is <= 0.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    /**
     * Broadcasts that the playlist was saved.
     */
    private void sendSavedBroadcast(final String filename)
    {
        // Unlike the error broadcast, this one carries no status.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error with the current status and, when given, the file name and playlist id.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // This carries the status at send time, so callers must set the status before sending.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Each extra is added only when known, so receivers must allow for either being absent.
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * getActionPrefix repeats this root as a literal plus a dot, so a change here must be made
     * there too.
     */
    private static final String PKG_ACTION_PREFIX = "com.example.player.Audioplayer_1604820502_7c6cf1af3e.PlaylistManager.action";
    private static final String PKG_BROADCAST_PREFIX = "com.example.player.Audioplayer_1604820502_7c6cf1af3e.PlaylistManager.broadcast";
    /**
     * Extra names use a different root than actions and broadcasts.
     */
    private static final String PKG_EXTRA_PREFIX = "com.example.player.PlaylistManager.extra";

    /**
     * Each action is the prefix, a dot and a name, so every action starts with getActionPrefix().
     */
    private static final String ACTION_LOAD = PKG_ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = PKG_ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = PKG_ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = PKG_ACTION_PREFIX + ".CANCEL";

    // Name of the file to save or load the playlist
    private static final String EXTRA_FILENAME = PKG_EXTRA_PREFIX + ".FILENAME";
    // Maximum age of a fresh playlist, after which it becomes stale
    private static final String EXTRA_MAX_AGE_MILLISECS = PKG_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    // Identifier of the playlist
    private static final String EXTRA_PLAYLIST_ID = PKG_EXTRA_PREFIX + ".PLAYLIST_ID";
    // Resource id of a string array of file names
    private static final String EXTRA_FILES_RES_ID = PKG_EXTRA_PREFIX + ".FILES_RES_ID";
    // Resource id of a string array of titles
    private static final String EXTRA_TITLES_RES_ID = PKG_EXTRA_PREFIX + ".TITLES_RES_ID";
    // Resource id of a string array of descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    // Resource id of a string array of track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = PKG_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    // Whether to save the playlist to the given file right after expanding it
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    // Status name sent with error and not-loaded broadcasts
    private static final String EXTRA_STATUS = PKG_EXTRA_PREFIX + ".STATUS";

    // Broadcast action when a playlist was loaded
    private static final String PLAYLIST_LOADED = PKG_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    // Broadcast action when no fresh playlist was loaded
    private static final String PLAYLIST_NOT_LOADED = PKG_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    // Broadcast action when a playlist was expanded
    private static final String PLAYLIST_EXPANDED = PKG_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    // Broadcast action when a playlist was saved
    private static final String PLAYLIST_SAVED = PKG_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    // Broadcast action when loading, expanding or saving failed or was cancelled
    private static final String PLAYLIST_ERROR = PKG_BROADCAST_PREFIX + ".ERROR";

    // Preferences key storing the last status
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * The same file is written by setStatus and read by the static getStatus.
     */
    private static final String PLAYLIST_SERVICE_PREFS = "com.example.player.Audioplayer_1604820502_7c6cf1af3e.PlaylistManager";

    /**
     * Every action and broadcast name starts with this string. The extra names and the preferences
     * file name do not.
     */
    public static String getActionPrefix() {
        // Ends with a dot, so appending action.LOAD or broadcast.ERROR rebuilds the full names
        // used above.
        return "com.example.player.Audioplayer_1604820502_7c6cf1af3e.PlaylistManager.";
    }
}
