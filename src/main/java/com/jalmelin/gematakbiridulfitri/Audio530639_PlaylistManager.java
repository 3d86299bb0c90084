/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome to local-broadcast listeners. Callers pick a job with the ACTION_ intents.
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist
 * from four string-array resources through a PlaylistExpander, and SAVE writes a playlist out
 * through a PlaylistLoader. Progress is kept in the volatile status field and in shared
 * preferences, so other components can read it through the static helpers. EXPAND and SAVE act on
 * the static currentPlaylist, which is set by a successful load or expand broadcast or by
 * setCurrentPlaylist, so one of those must happen first.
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

public class Audio530639_PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX = 
			"com.jalmelin.gematakbiridulfitri.Audio530639.PlaylistManager.";
	/**
	 * Private preferences file; setStatus writes the STATUS key here and getStatus reads it back.
	 */
	static final String PREFS_NAME = 
			"com.jalmelin.gematakbiridulfitri.Audio530639.PlaylistManager";
	static final String EXTRA_PREFIX = 
			"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	static final String PREF_STATUS = "STATUS";
	/**
	 * Load age limit in milliseconds. A value of zero or less turns off the staleness check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Replaced by each load or save job; the main thread reads it to cancel a running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is seen by every later EXPAND or SAVE job.
	 */
	private static Playlist currentPlaylist;

	public Audio530639_PlaylistManager()
	{
		super("Audio530639_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the preferences are unavailable or no job has stored a status yet;
	 * otherwise it turns the stored enum name back into a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, so the file is not cut short, but a running
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// Cancels the loader by setting its state field directly; the loader's own
					// checks are expected to notice it.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
		// while another job is busy on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio530639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age disables the staleness check, so a file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist=null;
			if (ACTION_LOAD.equals(action))
			{
				// Handle the request to load the playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent. The first factor is cast to long before the multiplication.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);
				// A null or empty filename gives ERROR_LOADING and an error broadcast without
				// touching the loader.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					// The filename was not provided. 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation wins over any result. The expander checked here may be left over
				// from an earlier EXPAND job.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled()))
				{
					// The job was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Broadcast that the playlist was loaded.
					broadcastPlaylistLoaded(playlist, filename);
		
				}
				else
				{
					// The playlist was not loaded. 
					final Intent broadcastIntent = new Intent();
					// The listener learns the reason from EXTRA_STATUS, which loadPlaylist has set
					// to STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Handle the request to expand the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Acts on whatever playlist was last loaded, expanded or set; null gives
				// ERROR_EXPANDING.
				expandPlaylist(currentPlaylist, intent);
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Handle the request to save the playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This gets handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
	        // Load the playlist file into memory
	        try
	        {
	        	// The time is taken before loading, so time spent reading the file does not count
	        	// toward its age.
	        	final long now = System.currentTimeMillis();
	        	
	        	loader.load(this, filename);
				// On cancellation the status stays LOADING; onHandleIntent then sees the cancelled
				// loader and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Check how old the playlist file is
				final long playlistAgeMillisecs = now - loader.timestamp;
				// With a max age of 86,400,000 and a file stamped 90,000,000 ms ago, the playlist
				// is stale. A negative age, meaning a timestamp in the future, is treated as stale
				// too.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || 
						playlistAgeMillisecs > maxAgeMillisecs))
				{
					// Playlist file is too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				playlist = loader.getPlaylist(this);
				// The playlist file has been loaded into an object.
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist before the caller sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException ex)
			{
				// Playlist file doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch(IOException ex)
	        {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return playlist;
	}

	private void expandPlaylist(Playlist unexpandedPlaylist, Intent intent)
	{
		if (unexpandedPlaylist == null)
		{
			// There is no current playlist to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		Playlist expandedPlaylist = null;
		// The id is captured so that the later error broadcasts can name the playlist.
		final String playlistId = unexpandedPlaylist.id;
		// All four resource ids must be supplied; a missing extra reads as 0.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename gets past the empty-string test. With the flag set, savePlaylist then
		// rejects it and reports ERROR_SAVING.
		final boolean saveAfterExpanding = (!"".equals(filename) && 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		// Checked before any resources are read, so a CANCEL that arrived earlier stops the job
		// cheaply.
		if (cancelled)
		{
			// The job was cancelled.
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpandedPlaylist.id);
			return;
		}
		else if (unexpandedPlaylist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// The expander starts with the unexpanded playlist's id and name, and the
				// remaining metadata is copied onto it below.
				expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, 
						unexpandedPlaylist.name);
				if (expander != null)
				{
					// Get the string resources
					final String[] desc = resources.getStringArray(descsResId);
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// Pass it the properties of the unexpanded playlist
					expander.author = unexpandedPlaylist.author;
					expander.category = unexpandedPlaylist.category;
					expander.description = unexpandedPlaylist.description;
					expander.image = unexpandedPlaylist.image;
					expander.ownerClassName = unexpandedPlaylist.ownerClassName;
					
					// The four arrays are matched by position, so each index should describe the
					// same track in every array.
					expandedPlaylist = expander.addTracks(files, titles, 
							desc, trackTypes).build();
				}
			}
		}

		// Check whether we were cancelled while we were doing that.
		if (expander != null && expander.isCancelled())
		{
			// The job was cancelled.
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		
		// A null result here means the resources could not be obtained or the build returned
		// nothing.
		if (expandedPlaylist != null)
		{
			// Playlist successfully expanded.
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService is told first. The broadcast then makes the expanded playlist current,
			// so a later SAVE writes the expanded version.
			AudioService.onPlaylistExpanded(expandedPlaylist);
							
			// Broadcast that the playlist was expanded.
			broadcastPlaylistExpanded(expandedPlaylist);
						
			// Saving in the same job moves the status from EXPANDED to SAVING to SAVED, or to
			// ERROR_SAVING.
			if (saveAfterExpanding)
			{
				// Right away, we'll save out the file.
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Needs a playlist and a non-empty filename; otherwise it falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, but onDestroy skips the loader while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{	
					loader.save(this, filename);
					// Broadcast that the playlist was saved.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returns early so that a successful save never reaches the error reporting
					// below.
					return;
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached on invalid arguments or when the write throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so getStatus
	 * called elsewhere sees the new value right away.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, which tells listeners which stage failed or
	 * was cancelled; the filename and id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set only here and in the expanded and setter paths, so a failed
			// load leaves the previous playlist current.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);		
		}
	}

	private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Makes the expanded playlist the one that later SAVE jobs will write.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);		
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Sets the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Lets receivers outside this package build the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
