/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * such as getStatus and isLoadingOrExpanding can answer from any component without a service
 * instance. The loaded or expanded playlist is kept in a static field; expand reads it, so a load
 * has to succeed before an expand or a save has anything to work on. Cancel skips the queue
 * through onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio530632_PlaylistManager extends IntentService {

	/**
	 * Static so the constant initializers below can call it during class initialization; every
	 * action and broadcast name is this prefix plus a suffix, for example ACTION_LOAD ends in
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.";
	}
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix, so they do not share the
     * "Audio530632" segment of the action names.
     */
    public static final String EXTRA_FILENAME = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * The regex "[.]$" strips only the trailing dot of the prefix, so the preferences file name
     * ends in "PlaylistManager" rather than "PlaylistManager.".
     */
    private final static String SHARED_PREFS = getActionPrefix().replaceFirst("[.]$",  "");
    private final static String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; inside this class it is written only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel request, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Assigned in onCreate, so every broadcast in this class depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio530632_PlaylistManager() {
        super("Audio530632_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a saved
     * file of any age; an intent without the extra gets the one-day limit from onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio530632_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Reads the persisted value rather than the instance field so callers need no service
     * instance; if the key is missing the result is UNKNOWN, and a stored string that is not an
     * enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PREF_STATUS)) {
    		String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusStr);
    	}
    	
    	return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Like the two helpers below, this reflects whatever setStatus last committed, from any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING); 
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException. On cancel the
     * status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before load runs so that onStartCommand or onDestroy can mark it
        // cancelled while this thread is still loading.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        PlaylistStatus loadStatus = PlaylistStatus.LOADING;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading and compared with the loader's timestamp: with
                // maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms earlier, age
                // exceeds maxAge and the result is STALE and null.
                long loadTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // On cancel, null is returned without touching the status; onHandleIntent then
                // notices the cancelled loader and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long age = loadTime - playlistLoader.timestamp;

                if (maxAge > 0) {
                    // A negative age means the saved timestamp is later than now, which is treated
                    // as stale as well.
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other read errors, and
                // both fall through to the setStatus call below.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(loadStatus);
        }

        return playlist;
    }
    
    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows
     * and other components calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status)        {
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// broadcastError reads the status field, so the status has to be set before each error
    	// broadcast.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
        setStatus(PlaylistStatus.SAVING);
    	
    	// Replaces the field with a loader that wraps the playlist; onDestroy leaves it alone
    	// while the status is SAVING so a save in progress is not marked cancelled.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	
        if (playlistLoader != null) {
	    	try {
	    		playlistLoader.save(this, filename);
	    		
	            setStatus(PlaylistStatus.SAVED);
	            Intent msg = new Intent();
	            msg.setAction(BROADCAST_PLAYLIST_SAVED);
	            msg.addCategory(Intent.CATEGORY_DEFAULT);
	            msg.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(msg);
	            return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    	}
    }
    
    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the status first; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// The loader is flagged cancelled only when no save is running, whereas a pending or
    	// running expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if (playlistExpander != null) {
	    	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	    		playlistExpander.cancel();
	    	}
    	}
    	
        super.onDestroy();
    }
    
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: validates the filename, loads with the requested max age, then sends
            // exactly one of error, not-loaded or loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default to 1 day max
                
                if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked after loading returns and overrides whatever status
                	// loadPlaylist set; an expander cancelled earlier on this same instance also
                	// counts.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	    	broadcastError(filename, null);
                	} else {
		            	if (loadedPlaylist == null) {
				            // The status extra tells receivers why: STALE, NOT_FOUND,
				            // ERROR_LOADING, or still LOADING after a cancelled loader.
				            Intent msg = new Intent();
				            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				            msg.addCategory(Intent.CATEGORY_DEFAULT);
				            msg.putExtra(EXTRA_STATUS, status.name());
				            msg.putExtra(EXTRA_FILENAME, filename);
				            broadcastManager.sendBroadcast(msg);
		            	} else {
			            	if (loadedPlaylist != null) {
					            Intent msg = new Intent();
					            msg.setAction(BROADCAST_PLAYLIST_LOADED);
					            msg.addCategory(Intent.CATEGORY_DEFAULT);
					            // currentPlaylist is updated before the broadcast so receivers
					            // that call getCurrentPlaylist get the new playlist.
					            currentPlaylist = loadedPlaylist;
					            msg.putExtra(EXTRA_FILENAME, filename);
					            msg.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					            broadcastManager.sendBroadcast(msg);
			            	}
		            	}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: builds a full playlist from four parallel string-array resources,
                // keeping the current playlist's id, name, position, modes, sort order and owner.
                setStatus(PlaylistStatus.EXPANDING);
            	if (currentPlaylist != null) {
                    final String skeletonPlaylistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request with
                    // CANCELLED_EXPANDING and the skeleton's id, without building anything.
                    if (!cancelled) {
                    	if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
	                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            
	                            if (playlistExpander != null) {
			                        final String[] paths = res.getStringArray(filesResId);
			                        final String[] titles = res.getStringArray(titlesResId);
			                        final String[] descriptions = res.getStringArray(descriptionsResId);
			                        final String[] trackTypes = res.getStringArray(trackTypesResId);
			                        
			                        playlistExpander.position = currentPlaylist.position;
			                        playlistExpander.repeatMode = currentPlaylist.repeatMode;
			                        playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
			                        playlistExpander.sortOrder = currentPlaylist.sortOrder;
			                        playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
			                        expandedPlaylist = playlistExpander.addTracks(paths, titles, descriptions, trackTypes).build();
	                            }
                            }
                        }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, skeletonPlaylistId);
                    	return;
                    }
	            	// After the build, the expander's cancel flag is checked before the null
	            	// result, so a cancelled build reports CANCELLED_EXPANDING rather than
	            	// ERROR_EXPANDING.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, skeletonPlaylistId);
	            	} else if (expandedPlaylist == null) {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, skeletonPlaylistId);
	            	} else {
	            		setStatus(PlaylistStatus.EXPANDED);   	
		                // AudioService receives the expanded playlist before currentPlaylist is
		                // replaced and the expanded broadcast is sent.
		                AudioService.onPlaylistExpanded(expandedPlaylist);
		                
		            	if (expandedPlaylist != null) {
				            Intent msg = new Intent();
				            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            msg.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = expandedPlaylist;
				            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            broadcastManager.sendBroadcast(msg);
		            	}
		            	
		            	// The save runs on the same worker thread after the broadcast, moving the
		            	// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
	                }
            	} else {
            		// No playlist has been loaded, so there is no skeleton to expand and the error
            		// carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
            	// reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread for every start request before the intent is queued, so a cancel
     * takes effect while onHandleIntent is still busy with an earlier intent; the cancel intent is
     * then still queued and ignored there.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// delegate some commands to this service to bypass the queue
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// cancel any PlaylistLoader or PlaylistExpander that is currently running
    		cancelled = true;
    		if (playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
	}
}
