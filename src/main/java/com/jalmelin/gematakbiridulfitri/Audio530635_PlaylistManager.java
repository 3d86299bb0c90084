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

// Loads, expands and saves playlists on a worker thread and reports the results with local broadcasts

 public class Audio530635_PlaylistManager extends IntentService
{
	// Shared preferences file and the key under which the manager's status is kept
	private static final String PREFS_NAME = "com.jalmelin.gematakbiridulfitri.Audio530635.PlaylistManager";
	/**
	 * The status is stored under this key as a PlaylistStatus constant name, so renaming a
	 * constant breaks reading values already stored.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";
	
	// Intent actions handled by this service and broadcasts sent by it share this prefix
	private static final String ACTION_PREFIX = "com.jalmelin.gematakbiridulfitri.Audio530635.PlaylistManager.";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";
	// Broadcasts sent by this service
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Intent extras share this prefix
	private static final String EXTRA_PREFIX = "com.jalmelin.gematakbiridulfitri.PlaylistManager.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The key text says FILENAME but the value is a full path; senders and receivers must use this
	 * constant, not the literal.
	 */
	public static final String EXTRA_FILEPATH = EXTRA_PREFIX + "extra.FILENAME"; 
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check; if the extra is missing, onHandleIntent
	 * uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Other constants
	private static final long DAY_MILLISECS = 86400000;
   	
	// Our handler for the broadcasts, from the support library's LocalBroadcastManager
	private LocalBroadcastManager m_broadcastManager;
	
	// The status of the playlist manager
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;				
	
	// The loader/saver of the playlist file, kept so it can be cancelled
	private volatile Playlist.PlaylistLoader m_playlistLoader = null;
	
	// In case of cancel, reference to expander so it can be cancelled
	private volatile Playlist.PlaylistExpander m_playlistExpander = null;

	// If cancelled...
	private volatile boolean m_bCancelled;
	
  	// Static, shared version of the playlist, handed between this service and its callers
  	private static Playlist m_staticPlaylist = null;
  	  	
	/**
	 * Load and expand replace this playlist, and save reads it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return m_staticPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		m_staticPlaylist = playlist;
	}
	
	public Audio530635_PlaylistManager()
	{
		// Superclass constructor takes name used for worker thread. Intent will be enqueued and processed in order received
		super(Audio530635_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 accepts a file of any age, so an existing file always loads unless it fails.
	 */
	static Intent buildLoadIntent(final Context caller, final String strPlaylistFile)
	{
		// Explicit intent to start this service and load a playlist, with no maximum age
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, caller, Audio530635_PlaylistManager.class);
		intent.putExtra(EXTRA_FILEPATH, strPlaylistFile); 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	/**
	 * Returns null when cancelled, failed, stale, not found or on an IOException. On cancel or
	 * failure the status is left as the caller set it.
	 */
	private Playlist load(final String strPlaylistFile, final long maxAgeMillisecs)
	{
		Playlist playlist = null;								// Null playlist means load failed
		m_playlistLoader = new Playlist.PlaylistLoader();
		if (m_playlistLoader != null)
		{
			try
			{
				// Get this file's last modified time and see if it's too old (only if we have an age to compare to)
				final long now = System.currentTimeMillis();
				// The time is read before loading, so time spent loading does not add to the
				// file's age.
				m_playlistLoader.load(this, strPlaylistFile);
				// If cancelled or failed, return empty
				if (m_playlistLoader.isCancelled() || m_playlistLoader.isFailed())
				{
					if (m_playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// If the file is stale, then we return empty
				final long age = now - m_playlistLoader.timestamp;
				// For example, with a one-day limit, a file modified 3 hours ago has age 10,800,000 ≤
				// 86,400,000, so it is FRESH. A modified time in the future gives a negative age
				// and counts as stale.
				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
				{
					playlist = m_playlistLoader.getPlaylist(this);
					// FRESH is set before AudioService is told, so status reads made from that
					// callback see FRESH.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper callingContext)
	{
		// The status is kept in shared preferences so it can be read without a reference to the service
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = callingContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF_KEY))
			{
				final String statusString = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper callingContext)
	{
		return (getStatus(callingContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper callingContext)
	{
		final PlaylistStatus status = getStatus(callingContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper callingContext)
	{
		final PlaylistStatus status = getStatus(callingContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A null playlist or a null or empty path is reported as ERROR_SAVING without touching any
	 * file. Success sets SAVED and sends PLAYLIST_SAVED with the path.
	 */
	private void savePlaylist(final Playlist playlist, final String strPlaylistFile)
	{
		if ((playlist == null) || (strPlaylistFile == null) || "".equals(strPlaylistFile))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strPlaylistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		m_playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (m_playlistLoader == null)
			return;
		try
		{
			m_playlistLoader.save(this, strPlaylistFile);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast message
			final Intent it = new Intent();
			it.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			it.putExtra(EXTRA_FILEPATH, strPlaylistFile);
			m_broadcastManager.sendBroadcast(it);
			return;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		// This is reached only after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(strPlaylistFile, null);
	}

	// Keeps the status in this object and in shared preferences
	private void setStatus(final PlaylistStatus status)
	{
		m_status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF_KEY, status.name());
				// commit writes before returning, so getStatus called after any broadcast sent
				// below sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current m_status, so setStatus must be called before this.
	 */
	private void broadcastError(final String strPlaylistFile, final String strPlaylistId)
	{
		final Intent it = new Intent();
		it.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_STATUS, m_status.name());
		if (strPlaylistFile != null)
			it.putExtra(EXTRA_FILEPATH, strPlaylistFile);
		if (strPlaylistId != null)
			it.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
		m_broadcastManager.sendBroadcast(it);		
	}

	@Override
    public void onCreate()
	{
		super.onCreate();
		// Use the support library's LocalBroadcastManager
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cleanup when service destroyed.
	@Override
    public void onDestroy()
	{
		// Some operations are subject to cancel -- cancel them only if they are being performed
		if (m_status != PlaylistStatus.SAVING)
		{
			// A save already running is never marked cancelled here. Only a loader that reports
			// loading or saving is marked.
			if (m_playlistLoader != null)
			{
				if (m_playlistLoader.isPending() || m_playlistLoader.isRunning())
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, if it is pending or expanding.
		if (m_playlistExpander != null)
		{
			if (m_playlistExpander.isPending() || m_playlistExpander.isRunning())
				m_playlistExpander.cancel();
		}
		super.onDestroy();

	}

	// Handles load, expand and save requests. Results are broadcast; if an intent cannot be satisfied, an error is broadcast.
    @Override
    protected void onHandleIntent(final Intent intent)
    {
    	// IntentService runs this on one worker thread, one intent at a time, in the order
    	// received.
    	if (intent != null)
    	{
    		final String action = intent.getAction();
        	if (ACTION_LOAD_PLAYLIST.equals(action))
        	{ 
        		setStatus(PlaylistStatus.LOADING);
        		// buildLoadIntent always sends a max age of 0. The one-day default applies only to
        		// intents built elsewhere.
        		final String strPlaylistFile = intent.getStringExtra(EXTRA_FILEPATH);
        		// The intent has the max age in milliseconds -- if not found, the default is one day
        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
        		// Check for errors: if can't load, can't process intent, send broadcast and return immediately
        		if ((strPlaylistFile == null) || "".equals(strPlaylistFile))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(strPlaylistFile, null);
        			return;
        		}
        		// Using given playlist filepath, attempt to load.
        		final Playlist playlist = load(strPlaylistFile, maxAgeMillisecs);
        		// m_bCancelled is only ever set, never cleared, so after a cancel every later load
        		// in this service instance ends here. An expander left from an earlier expand also
        		// counts.
        		if (m_bCancelled
        				|| ((m_playlistLoader != null) && m_playlistLoader.isCancelled())
        				|| ((m_playlistExpander != null) && m_playlistExpander.isCancelled()))
        		{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(strPlaylistFile, null);
        			return;
        		}
        		if (playlist != null)
        		{
               	 	if (playlist != null)
             		{
                		final Intent it = new Intent(); 
                		// The playlist is handed over through setCurrentPlaylist. The intent
                		// carries only its path and ID.
                		it.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                	 	it.addCategory(Intent.CATEGORY_DEFAULT);
                		// Set static playlist here so activity can just get from intents
                	 	setCurrentPlaylist(playlist);
                	 	// Broadcast the loaded playlist
                		it.putExtra(EXTRA_FILEPATH, strPlaylistFile);
                		it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		m_broadcastManager.sendBroadcast(it);
             		}
        		}
        		else
        		{
        			// Nothing loaded: report it with the current status
                	final Intent it = new Intent();
                	it.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                	it.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                	// the loader was cancelled.
                	it.putExtra(EXTRA_STATUS, m_status.name());
                	it.putExtra(EXTRA_FILEPATH, strPlaylistFile);            	
                	m_broadcastManager.sendBroadcast(it);
                	return;
        		}
        	}
        	else if (ACTION_EXPAND_PLAYLIST.equals(action))    	
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		final Playlist playlist = getCurrentPlaylist(); 
        		if (playlist == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		final String strPlaylistId = playlist.id;
        		// Array resources holding the file IDs, titles, descriptions and track types, in the same order
        		final int fileIdsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		// Save after expanding only if requested and the filename is not empty
        		final String filePath = intent.getStringExtra(EXTRA_FILEPATH);
        		// A null path passes this check if saving is requested. savePlaylist then reports
        		// ERROR_SAVING.
        		final boolean bSaveAfterExpand = (("".equals(filePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
        		Playlist playlistCopy = null;
        		if (m_bCancelled)
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
        			return;
        		}
        		else if (playlist != null) 
        		{
        			final Resources res = getResources();
            		if (res != null)
            		{
            			// Create the expanded playlist from the resource arrays, with the same ID as the current playlist
            			m_playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            			if (m_playlistExpander != null)
            			{
            				// A missing resource ID extra arrives as 0, and getStringArray throws
            				// Resources.NotFoundException for it.
            				final String[] strFileIds = res.getStringArray(fileIdsResId);
            				final String[] strTitles = res.getStringArray(titlesResId);
            				final String[] strDescriptions = res.getStringArray(descriptionsResId);
            				final String[] strTrackTypes = res.getStringArray(trackTypesResId);
            				// Copy some fields from the current static playlist to the new playlist
            				m_playlistExpander.author = playlist.author;
            				m_playlistExpander.created = playlist.created;
            				m_playlistExpander.description = playlist.description;
            				m_playlistExpander.modified = playlist.modified;
            				m_playlistExpander.ownerClassName = playlist.ownerClassName;
            				playlistCopy = m_playlistExpander.addTracks(strFileIds, strTitles, strDescriptions, strTrackTypes).build();
            			}
            		}
        		}
        		
        		// This catches a cancel that arrived during addTracks or build. m_playlistExpander
        		// may also be one left from an earlier expand.
        		if ((m_playlistExpander != null) && m_playlistExpander.isCancelled())
        		{
               		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               		broadcastError(null, strPlaylistId);
                	return;
        		}
        		
        		if (playlistCopy != null)
        		{
        			setStatus(PlaylistStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(playlistCopy);
        			if (playlistCopy != null)
        			{
                		final Intent it = new Intent(); 
                		it.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                	 	it.addCategory(Intent.CATEGORY_DEFAULT);
                	 	// Set static playlist for playlist activity results
                	 	setCurrentPlaylist(playlistCopy);
                	 	// Broadcast the expanded result, not the input
                	 	it.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
                	 	// The save runs after this broadcast, so PLAYLIST_EXPANDED always arrives
                	 	// before PLAYLIST_SAVED or the save error.
                	 	m_broadcastManager.sendBroadcast(it);
                	 	// Save the playlist if successfully expanded and requested
                	 	if (bSaveAfterExpand)
                	 		savePlaylist(playlistCopy, filePath);
             		}
        		}
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, strPlaylistId);
        		}
        	}
        	else if (ACTION_SAVE_PLAYLIST.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);
        		final String strPlaylistFile = intent.getStringExtra(EXTRA_FILEPATH);
        		// This saves whatever was last loaded or expanded. If nothing was, the result is
        		// ERROR_SAVING.
        		savePlaylist(getCurrentPlaylist(), strPlaylistFile);
        		return;
        	}
        	else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
        	{
        		// Cancel is handled in onStartCommand
        	}
    	}
    }

    // Handle cancel immediately instead of queuing it behind running work
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)     
    {
    	if (intent != null)  
    	{
        	final String action = intent.getAction();
        	// onStartCommand runs on the main thread, so these cancel flags take effect while the
        	// worker is still busy. The intent is still queued by super and ignored in
        	// onHandleIntent.
        	if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
        	{
				m_bCancelled = true;
				if (m_playlistLoader != null)
				{
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (m_playlistExpander != null)
				{
    				m_playlistExpander.cancel();
				}
    			// Stopping leads to onDestroy, which repeats the cancel checks.
    			stopSelf();
        	}
    	}
    	// Otherwise start as we would for any service
    	return super.onStartCommand(intent, flags, startId);    	
    }
}
