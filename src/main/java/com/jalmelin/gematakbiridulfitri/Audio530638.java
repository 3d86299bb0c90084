/*
 * Drives a playlist screen for audio tracks: it shows the tracks in a RecyclerView and sends play,
 * pause, seek and mode changes to a bound AudioService, and it asks a bound AudioCacheService to
 * download, mark and delete files. The playlist is built right away from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded or expanded by the Audio530638_PlaylistManager
 * service, which hands it back through a static slot and a local broadcast.
 * PlaylistManagerReceiver takes that playlist, gives it to the player service and starts a
 * CacheSyncTask. AudioServiceReceiver mirrors player state into the seek bar, time labels, title
 * and buttons. onStart binds both services and registers the receivers, and onStop undoes all of
 * it, so every service reference is valid only between those two calls.
 */
package com.jalmelin.gematakbiridulfitri;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and AudioListAdapter's item-click and context-menu
 * callbacks. A tap on a row reaches playTrack through onItemClick, and a long press builds its
 * menu in onCreateContextMenu(ContextMenu, int) with the row index as each item's ID.
 */
public class Audio530638 extends AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{

// ----==== Member Classes ====----

	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog copies them into
	 * the dialog views, and onSaveInstanceState and onCreate carry them across recreation. A null
	 * or empty field hides its heading, divider line and text view.
	 */
	String trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view has been found. The Stopped
	 * handling and refreshPlayerUi compare it with the no_track string to decide whether the title
	 * may be replaced or blanked, and it is saved as StatusText.
	 */
	private String statusText;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, read in
	 * onPrepareDialog and cleared when the fetch ends or is cancelled. It is saved as a
	 * Parcelable, and a restored one makes onCreate request the playlist load with max age 0.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask infoTask;
	/**
	 * Stream URL for which the live-stream info fetch is skipped (see differsFromLastFailed),
	 * saved under LastBad7Html. Being volatile, a write from any thread is visible to the UI
	 * thread that reads it.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the info dialog is open. The OK button and the cancel listener clear it,
	 * onPrepareDialog fills the views only when it is set, and after recreation it also makes the
	 * playlist load use max age 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Receives the player service's local broadcasts between onStart and onStop. Any broadcast is
	 * dropped unless the bound service holds a playlist with this screen's id, so playback started
	 * from another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED".equals(action))
			{
				// Service player state has changed, update UI with current state.
				String stateName = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.STATE");
				// The STATE extra must name an AudioService.State constant. valueOf throws on null or
				// an unknown name.
				AudioService.State newState = AudioService.State.valueOf(stateName);

				switch (newState)
				{

					// A new track is loading: show its title, switch to the pause button, end any
					// pause blink and reset progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// onStop sets seekBar to null, so it is looked up again before the reset. The
					// title is blanked unless it already shows no_track, so the no-track message
					// is kept once it is shown.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// refreshPlayerUi re-reads duration and position, reinstalls the seek listener
					// and starts the one-second progress loop.
					case Playing:
						refreshPlayerUi();
						updateButtons(true);
						stopBlinking();
						break;

					// The blink makes the current-time label flash while paused; Preparing,
					// Stopped and Playing all end it with stopBlinking.
					case Paused:
						updateButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;

					default:
						break;

				}

				// Rows are bound against the service's state, so the whole list is redrawn after
				// every state change, whichever case ran.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which
					// refreshPlayerUi sets from audioService.getDuration(), so it is applied as is
					// and formatted for the label.
					int position = intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.NOW_PLAYING_TEXT");
				// A missing or empty text means there is no track, so no_track is shown. A
				// non-empty text that arrives while the service is stopped is blanked, unless the
				// title already shows no_track, which keeps this in step with the Stopped case
				// above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.State audioState = audioService.getState();
					if (audioState == AudioService.State.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.jalmelin.gematakbiridulfitri.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title until the next state or text broadcast
				// overwrites it.
				String errorMessage = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR".equals(action))
			{

			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

		}

	}

	/**
	 * Handles the results of the LOAD, SAVE and EXPAND requests sent to
	 * Audio530638_PlaylistManager. The playlist itself is taken from the manager's static
	 * getLoadedPlaylist rather than from the intent, so it is read as soon as the broadcast
	 * arrives.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if ("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the loaded playlist to the service if it has none or plays the same playlist.
				boolean needRestart = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().hasSameId(playlist));
				// The modes are read from app preferences before the swap, so the incoming
				// playlist takes the user's current repeat and shuffle settings rather than
				// whatever the loaded object carries.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio530638_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first sets the loaded playlist's current index and player state from
					// the service and hands it over. That way the adapter and the autoplay check
					// in refreshPlaylistView see a service that already holds this playlist's id.
					synchronizeWithService(playlist);
					refreshPlaylistView();
					// The playlist is here now: bring its items' cache states up to date.
					if (cacheBound)
					{
						startCacheSync();
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the adopted playlist, now carrying the current modes, back through
					// the manager's SAVE action.
					savePlaylist();
					// needRestart was computed against the playlist held before the swap: the
					// service gets the new object when it had none or held the same id. After the
					// sync this repeats setPlaylist and resets startPosition to 0.
					if (needRestart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// The player UI was just rebuilt, so a paused track of this playlist gets its
					// blink back here.
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays; the
				// expand result arrives later as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as PLAYLIST_LOADED, except that nothing is saved here, because the
				// expand request already asked for SAVE_AFTER_EXPANDING, and the player UI is not
				// refreshed.
				boolean needRestart = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio530638_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizeWithService(playlist);
					refreshPlaylistView();
					// The playlist is here now: bring its items' cache states up to date.
					if (cacheBound)
					{
						startCacheSync();
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needRestart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist came back, so the spinner never stays on after an
				// expand.
				stopRefreshAnimation();
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus constant. Only an
					// expanding error changes the UI, by ending the spinner; loading and saving
					// errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		}

	}

	/**
	 * Starts a CacheSyncTask, cancelling one that is still running so that one sync runs at a time.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			// cancel(true) also interrupts the worker. The loop checks isCancelled on each item,
			// and onPostExecute skips the redraw for a cancelled run.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio530638.this;
		cacheSyncTask.execute();
	}

	/**
	 * Walks the playlist on a background thread and brings each registered cache entry's mark and
	 * status into line with the network preferences, the files on disk and the player's current
	 * track. doInBackground returns whether anything changed, and only a change causes a list
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio530638 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;

			boolean keepCached, autoDownload;
			// Until both the playlist and the cache connection exist there is nothing to
			// reconcile, and the result stays false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				keepCached = NetworkPrefs.isCacheAvailable();
				autoDownload = NetworkPrefs.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item. The playing-state branch below also requires isCurrent, so no
					// item is ever marked as playing for a playlist the service does not hold.
					boolean isCurrent = activity.playlist
						.hasSameId(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrent)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.isRegistered(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Reconciles the keep flag with the files. A marked entry loses
								// its mark when caching is off or its file is gone. A downloaded
								// but unmarked entry is marked if its file can be kept, and is
								// otherwise reset to NONE. For example, with caching on and the
								// file present, a DOWNLOADED entry is marked; if that file is
								// later deleted, the next run unmarks it.
								if (cacheItem.marked)
								{
									boolean isKeeping = keepCached &&
											activity.isCachedFileAvailable(cacheItem.filePath);
									if (!isKeeping)
									{
										activity.cacheService.setMarked(url, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean isKeeping = keepCached &&
											activity.isCachedFileAvailable(cacheItem.filePath);
									if (isKeeping)
									{
										activity.cacheService.setMarked(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.Status status = cacheItem.status;
								// QUEUED entries are handed to the download queue only when
								// auto-download is allowed, and never for live streams or
								// non-downloadable items. An entry still showing PLAYING or
								// STREAMING that is not the service's current track of this
								// playlist falls back to STOPPED.
								if (autoDownload && status == CacheItem.Status.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.queueDownload(audioItem.url);
									}
								}
								else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) &&
										(!isCurrent || !isCurrentItem))
								{
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state. A stopped service leaves its status as set
							// above.
							if (isCurrent && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.
												setStatus(url, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.cacheService.
												setStatus(url, CacheItem.Status.PLAYING);
									}
									cacheChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.
											setStatus(url, CacheItem.Status.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service there is no current track, so only the mark and
					// downloaded-file rules run.
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (activity.cacheService.isRegistered(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.marked)
								{
									boolean isKeeping = keepCached &&
											activity.isCachedFileAvailable(cacheItem.filePath);
									if (!isKeeping)
									{
										activity.cacheService.setMarked(url, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean isKeeping = keepCached &&
											activity.isCachedFileAvailable(cacheItem.filePath);
									if (isKeeping)
									{
										activity.cacheService.setMarked(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}

			return cacheChanged;
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object cacheChanged)
		{
			// The result comes back as an Object and is unboxed. The list is redrawn only for a
			// run that finished and changed something, and only while the recycler view exists.
			if (!isCancelled() && (Boolean) cacheChanged
					&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Binding to the player service delivers it here. The connection refreshes the controls,
	 * reconciles this playlist with the one the service holds, and consumes any pending autoplay
	 * request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{

			// The service object comes from the binder's serviceRef. If that yields null,
			// audioService stays null and each use below checks for it.
			audioService =
					(AudioService)((ServiceBinder)(serviceBinder)).serviceRef.get();

			playerBound = true;

			refreshPlayerUi();

			if (audioService != null && isCurrentPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.State.Paused)
				{
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
			}

			// An empty service receives this playlist with autoplay off. When the service already
			// plays the same id, its copy, with the live current index and state, replaces ours
			// and the adapter is pointed at it. A service holding another playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.hasSameId(serviceList))
				{
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter =
							(AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}
				// A track index from the launch intent wins over plain autoPlay. Playback starts
				// only when the service is stopped, or paused on another playlist. The flags are
				// cleared either way, so a later reconnect never replays. For example,
				// AutoPlayTrack 3 with a stopped service calls playTrack(3). refreshPlaylistView
				// runs the same check, and whichever sees both playlist and service first consumes
				// the flags.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
						playTrack(0);
					autoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes. audioService keeps its last reference until onDestroy clears
			// it.
			playerBound = false;
		}

	};

	/**
	 * Connection to the cache service. On connect it selects the cache file and merges entries,
	 * and then starts a sync; playlist code checks cacheBound before starting further syncs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{

			cacheService =
					(AudioCacheService)((ServiceBinder)(serviceBinder)).serviceRef.get();

			cacheBound = true;

			// Selects audio_cache.dat as the current file and passes this screen's own file name
			// to mergeAndDelete before any sync reads entries, so the sync sees the merged
			// entries.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio530638_cache.dat");
			// Bring the items' cache states up to date with the downloaded files.
			startCacheSync();

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheService keeps its last reference, but cacheBound is false, so the playlist
			// receiver no longer starts syncs.
			cacheController = null;
		}

	};

// ----==== Class Members ====----

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker
			navigationHelper = new AndromoActivity.ParentChecker();

// ----==== Instance Members ====----

	// Launch intent arguments
	private int autoPlayTrack;

	// Preserved state instance variables
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retained;

	// Member variables
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	// State variables
	private CacheSyncTask cacheSyncTask;
	/**
	 * Sound kind waiting for a permission: 1 ringtone, 2 notification, 3 alarm, the same values as
	 * the ContextMenuGroup constants. It is -1 when nothing waits. Each way out of the permission
	 * flow resets it and pendingIndex to -1.
	 */
	private int pendingType;
	/**
	 * Playlist index of the track waiting to become a system sound, -1 when none. It must stay set
	 * across the settings screen (onActivityResult) and the permission prompt
	 * (onRequestPermissionsResult).
	 */
	private int pendingIndex;
	/**
	 * These flags gate the matching context-menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean shareAllowed;
	private boolean shareMenuAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean ringtoneAllowed;
	/**
	 * The options menu's refresh item. It is null until the menu is built, or when refresh is not
	 * needed; refreshSpinning then remembers a spin that must start once the item exists.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	/**
	 * The refresh action is added to the menu only when this is true, which onCreate sets for an
	 * expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * True when the playlist comes through Audio530638_PlaylistManager rather than straight from
	 * resources. onStop saves and onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Autoplay of track 0 on the first launch that did not come from a notification. It is cleared
	 * after its first check with both a playlist and a service.
	 */
	private boolean autoPlay;

	// Member Variables
	private boolean cacheBound;
    /**
     * Resolved in onCreate when still -1; share texts use it to name the app.
     */
    int appInfoId = -1;
	private Toast toast;
	/**
	 * Tints for the controls. activeColor marks enabled modes and text, inactiveColor marks modes
	 * that are off. toolbarColor paints the music controls row.
	 */
	private int activeColor, inactiveColor, toolbarColor;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * activity. Dialog work is posted through it so it runs after the current callback returns.
	 */
	private final Handler handler;

	// Member views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The info dialog's content view, inflated in onCreateDialog. onPrepareDialog and
	 * onSaveInstanceState look up its children.
	 */
	private View trackInfoView;

	// Service proxies
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController cacheController;

	// Service proxy support variables
	private boolean bindRequested;
	/**
	 * Set in onServiceConnected. Together with bindRequested it keeps onStart from binding twice,
	 * and lets onStop unbind even when the connection never arrived.
	 */
	private boolean playerBound;

	// Blinker
	private Blinker titleBlinker;
	/**
	 * Blink phase: each tick shows the label when true and hides it when false, then flips this
	 * flag.
	 */
	private boolean titleVisible;

	// UI Updater Task
	private Runnable progressUpdater;

	// Display rotation at creation time
	private int displayRotation;

// ----==== Instance Methods ====----

	public Audio530638()
	{

		// Always call the superclass (usually the first thing to do).
		super();

		// Initialize Instance Members
		appInfoId = -1;
		autoPlayTrack = -1;
		bindRequested = false;
		playerType = PlayerType.STREAM;
		pendingIndex = -1;
		pendingType = -1;
		playerBound = false;
		toast = null;
		// Both colors start equal and are replaced by applyTheme during onCreate.
		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		titleVisible = false;
		autoPlay = false;

		handler = new Handler();

		displayRotation = -1;

		// Blinks the current time while playback is paused.
		titleBlinker = new Blinker(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// Each Blinker tick toggles the current-time label. stopBlinking stops the
					// ticks and leaves the label visible, so a pause never ends with the label
					// hidden.
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});

		// Reads the service position once a second while playing. It reschedules itself through
		// the seek bar's message queue and stops once the service is no longer playing. A position
		// of -1 shows 0:00. refreshPlayerUi posts the first tick.
		progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null && seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView != null)
		{
			int id = clickedView.getId();
			if (id == R.id.play)
			{
				// Play acts only with a bound service. It hands the service this playlist and asks
				// it to play from the playlist's current index, or from 0 when there is no
				// playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(
							"com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX",
							startIndex
					);
					serviceIntent.putExtra(
							"com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE",
							0
					);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Let the service change the track if it is playing this playlist.
				if (isCurrentPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					// Without playback of this playlist only the local index moves and rows
					// redraw; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Let the service change the track if it is playing this playlist.
				if (isCurrentPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle flips between SEQUENTIAL and SHUFFLE, and the new state is shown as a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
					);
				}
				else
				{
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
						);
						break;
				}
			}
		}
	}

	/**
	 * Return the event name for reporting actions to the analytics service.
	 * @return "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{

		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume()
	{

		// Always call the superclass first.
		super.onResume();

	}

	/**
	 * Runs each time showDialog opens a dialog. For the info dialog it copies the stored texts
	 * into the views. For the progress dialog it starts the fetch for pendingTrackInfoItem, whose
	 * callback later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{

		super.onPrepareDialog(id, dialog);

		if (id == DialogID.TRACK_INFO_DIALOG)
		{
			// The info dialog can be prepared again by the framework after recreation, so its
			// views are filled only while it is meant to be visible.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)
						(trackInfoView.findViewById(R.id.title_text));
				if (titleView != null)
				{
					// An item without a title still gets a line, the track_has_no_title text.
					titleView.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title)
					);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, shoutcast and description groups follow one rule: a
				// non-empty value shows the heading, divider and text, and a null or empty one
				// sets all three to GONE. Because the dialog object is reused, a value that is not
				// reset would leave the previous track's rows showing.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text is laid out;
						// trackInfoScrollY restores the position saved before recreation, and is 0
						// for a fresh dialog.
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DialogID.TRACK_INFO_PROGRESS_DIALOG)
		{
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null)
			{
				// Live streams ask TrackInfoLoader for stream info, unless the URL equals
				// lastFailedUrl. In that case, or when the URL is null, empty info is shown right
				// away with the item's own title.
				if (trackItem.type.isLiveStream())
				{
					if (differsFromLastFailed(trackItem.url))
					{
						pendingTrackInfoItem = trackItem;
						TrackInfoLoader loader = new TrackInfoLoader(new Audio530638_StreamInfoListener(this, trackItem));
						infoTask = loader;
						loader.execute(new String[] { trackItem.url });
					}
					else
					{
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				}
				else
				{
					// Other tracks have their tags read by Audio530638_TagsCallback: packaged
					// assets through TrackInfoTask on an AssetFileDescriptor, and all others
					// through TrackDownloadTask on the URL.
					pendingTrackInfoItem = trackItem;
					InfoCallback listener = new Audio530638_TagsCallback(this, trackItem);
					if (trackItem.isAsset())
					{
						TrackInfoTask assetTask = new TrackInfoTask(listener);
						infoTask = assetTask;
						try
						{
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and URL "a.mp3" open "audio/a.mp3", and an empty or null
							// folder opens "a.mp3".
							String trackUrl = trackItem.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								trackUrl = folder + "/" + trackUrl;
							}
							AssetFileDescriptor tfd = getAssets().openFd(trackUrl);
							assetTask.execute(new AssetFileDescriptor[]{ tfd });
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							if (handler != null)
							{
								// The progress dialog is being prepared at this point, so the
								// basic info is posted to show after onPrepareDialog returns.
								handler.post(new Audio530638_ShowBasicInfo(this, trackItem));
							}
							// The asset could not be opened, so no task runs; the posted runnable
							// shows the basic info instead.
							return;
						}

					}
					else
					{
						TrackDownloadTask downloadTask = new TrackDownloadTask(listener);
						infoTask = downloadTask;
						downloadTask.execute(new String[]{ trackItem.url });
					}
				}
			}
			else
			{
				// Nothing to fetch for, most likely after the item was cleared, so an error is
				// posted for after the dialog is prepared.
				if (handler != null)
				{
					handler.post(new Audio530638_ShowInfoError(this));
				}
			}
		}

	}

	/**
	 * Ends the track info fetch: no task runs and no item waits.
	 */
	void hideTrackInfoProgress()
	{
		infoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Opens the track info dialog at the top.
	 */
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog of an earlier track, so that it is built anew.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DialogID.TRACK_INFO_DIALOG);
	}

	/**
	 * Clears the fetch state at once, then on the handler closes the progress dialog and opens the
	 * info dialog with texts built from the item and the stream info.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{

		infoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{

					removeDialog(DialogID.TRACK_INFO_PROGRESS_DIALOG);

					// The info is compared by reference with TrackInfo.empty(), so only that
					// instance and null take the title-only branch with no stream text.
					if (info != null && info != TrackInfo.empty())
					{

						String newLine = System.getProperty("line.separator");
						// A known song joins the item title and the song with a blank line between
						// them; for example "Radio" and "Song" become "Radio", an empty line, then
						// "Song". Without a song it is just the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0)
								? (item.title + newLine + newLine + info.getSongTitle())
								: item.title;
						StringBuilder descriptionText = new StringBuilder();
						// Five lines describe the stream: online or offline (any nonzero status
						// counts as online), current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						descriptionText.append(getString((info.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline
						)).append(newLine).append(getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners
						)).append(newLine).append(getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
						)).append(newLine).append(getString(
								R.string.metadata_max_listeners,
								info.maxListeners
						)).append(newLine).append(getString(
								R.string.metadata_bitrate,
								info.bitrate
						));
						trackInfoShoutcast = descriptionText.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info carries no artist, album or year, so these are blanked to hide
					// the previous track's rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogID.TRACK_INFO_DIALOG);
				}

			});
		}

	}

	/**
	 * The request code is the sound kind that setSoundWithPermission passed to requestPermissions.
	 * A grant goes straight on with pendingIndex; a denial only clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
	)
	{

		switch (requestCode)
		{

			case ContextMenuGroup.SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case ContextMenuGroup.SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ContextMenuGroup.SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}

		// Runs for every request code, so even a result handled by the superclass clears a waiting
		// sound request.
		pendingType = -1;
		pendingIndex = -1;

	}

	/**
	 * @return The activity title used for analytics tracking.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio530638_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each dialog is built once and reused by showDialog until removeDialog drops it; that is why
	 * prepareTrackInfoDialog and the progress cancel listener call removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{

		Dialog dialog = null;

		if (id == DialogID.TRACK_INFO_DIALOG)
		{

			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null
			);

			dialog = new
					android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Both ways of closing the info dialog clear the flag, so the
									// dialog is not restored after recreation.
									showingTrackInfo = false;
								}
							}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlg)
						{
							showingTrackInfo = false;
						}
					})
					.create();

		}
		else if (id == DialogID.TRACK_INFO_PROGRESS_DIALOG)
		{

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the running fetch and drops the dialog,
					// so the next request builds a new one.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DialogID.TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			dialog = progressDialog;

		}
		else
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;

	}

	@Override
	protected void onPause()
	{

		// Always call the superclass first.
		super.onPause();

		// Saves the list scroll position and player state on every pause; refreshPlaylistView
		// reads the scroll index back.
		savePlaybackState();

		retained = false;

	}

	/**
	 * Binds to the player service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{

		// Always call the superclass first.
		super.onStart();

		// Read on each start, so a change made elsewhere takes effect after returning here.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested marks a bind in flight, so a second onStart before the connection arrives
		// binds no second time.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.jalmelin.gematakbiridulfitri.audio.action.START",
					null,
					this,
					AudioService.class
			);
			startIntent.putExtra(
					"com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE",
					0
			);
			bindService(
					startIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		// The cache service is bound with the player, and unbound in onStop.
		if (!cacheBound)
			bindService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers go on the LocalBroadcastManager created in onCreate. The null checks keep each
		// one registered at most once between onStart and onStop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET"
			);
			filter.addAction("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// The service may not be connected yet, in which case this shows the no-track state;
		// onServiceConnected refreshes again.
		refreshPlayerUi();

	}

	@Override
	protected void onStop()
	{

		// Always call the superclass first.
		super.onStop();

		// The blink starts again once the player is bound in onStart.
		stopBlinking();

		// Saves the playlist only when it comes from the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio530638_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// A sync must not outlive the cache binding it uses, so it is cancelled before the
			// unbind.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only the request was made, so a connection that arrives late is
		// released as well.
		if (playerBound || bindRequested)
		{
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}


		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes the next setTrackTitle and refreshPlayerUi look the
		// views up again. A null trackTitleView also lets refreshPlayerUi rewrite the title from
		// the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	@Override
	protected void onDestroy()
	{

		// A fetch still running is cancelled so its callback finds no pending item.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		// Cleared so that any later callback finds no service.
		audioService = null;

		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(outState);

		// Save instance state of member variables here
		if (pendingTrackInfoItem != null)
		{
			// A pending fetch is saved so the recreated activity can load the playlist with max
			// age 0.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is taken from the live dialog view, so the restored dialog
				// opens where the user left it.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// A spin that was requested before the menu existed is saved so it starts once the menu is
		// rebuilt.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{

		// 50 is the request code used by requestWriteSettingsPermission. If write access was
		// granted, the waiting request moves on to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					setSoundWithPermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the bar when sharing is allowed, and removed from the menu
		// otherwise.
		if (shareMenuAllowed)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefresh is set. A spin requested before the menu
		// existed starts here.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each item's ID is the playlist index given in onCreateContextMenu, and the group ID
		// chooses the action. A known group reports the item as handled even when its checks fail.
		if (item.getItemId() != -1)
		{
			Intent shareIntent;
			switch (item.getGroupId())
			{

				// Request codes 1-3 select ringtone, notification sound and alarm sound.
				case ContextMenuGroup.SET_RINGTONE:
					if (ringtoneAllowed)
					{
						// With write-settings access the flow goes straight to the
						// storage-permission step; without it, the user is asked to open the
						// system screen, and onActivityResult resumes the flow.
						if (canWriteSettings())
						{
							setSoundWithPermission(
									1,
									item.getItemId()
							);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(
									1,
									item.getItemId()
							);
							return true;
						}
					}
					break;

				case ContextMenuGroup.SET_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(
									2,
									item.getItemId()
							);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(
									2,
									item.getItemId()
							);
							return true;
						}
					}
					break;

				case ContextMenuGroup.SET_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(
									3,
									item.getItemId()
							);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(
									3,
									item.getItemId()
							);
							return true;
						}
					}
					break;

				case ContextMenuGroup.SHARE:
					if (shareAllowed)
					{
						shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(item.getItemId());
							if (audioItem != null)
							{
								// The share text is built from the item's tags; an empty result
								// falls back to listening_to with the app name.
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(
											R.string.listening_to,
											AppInfo.getAppName(
													this,
													appInfoId
											)
									);
								}
								shareIntent = new Intent(
										android.content.Intent.ACTION_SEND
								);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										shareText
								);
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				case ContextMenuGroup.PLAY_OFFLINE:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							int playRequestCode = IdGenerator.nextId();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							// This PLAY intent is stored as a PendingIntent and fired by the cache
							// service once the download finishes. It carries the playlist id,
							// the manager prefix and an intent to reload the saved playlist.
							Intent playIntent = new Intent(
									"com.jalmelin.gematakbiridulfitri.audio.action.PLAY",
									null,
									this,
									AudioService.class
							);
							playIntent.putExtra(
									"com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX",
									item.getItemId()
							);
							playIntent.putExtra(
									"com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE",
									0
							);
							if (playlist != null)
							{
								playIntent.putExtra(
										"com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_ID",
										playlist.id
								);
							}
							playIntent.putExtra(
									"com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_MANAGER_PREFIX",
									Audio530638_PlaylistManager.getActionPrefix()
							);
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra(
										"com.jalmelin.gematakbiridulfitri.extra.TITLE",
										title
								);
							}
							Intent loadIntent = Audio530638_PlaylistManager.createLoadIntent(
									this,
									"Audio530638_playlist.json"
							);
							playIntent.putExtra(
									"com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.nextId(),
											loadIntent,
											0
									)
							);
							// Distinct request codes from IdGenerator keep each PendingIntent
							// separate, so queued offline plays do not replace one another's
							// extras.
							PendingIntent playPending = PendingIntent.getService(
									this,
									playRequestCode,
									playIntent,
									0
							);
							if (playPending != null)
							{
								// A bound cache service gets the download with autoplay directly.
								// Otherwise the cache service is started with a DOWNLOAD intent
								// carrying the same pending play intent.
								if (cacheService != null)
								{
									cacheService.download(
											audioItem.url,
											false,
											true,
											playPending
									);
								}
								else
								{
									Intent serviceIntent = new Intent(
											"com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									serviceIntent.putExtra(
											"com.jalmelin.gematakbiridulfitri.extra.FROM_URI",
											audioItem.url
									);
									serviceIntent.putExtra(
											"com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY",
											true
									);
									serviceIntent.putExtra(
											"com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT",
											playPending
									);
									startService(serviceIntent);
								}
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;

				case ContextMenuGroup.DOWNLOAD:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							// Queues a plain download with no autoplay, through the bound service
							// or else through a DOWNLOAD intent.
							if (cacheService != null)
							{
								cacheService.queueDownload(audioItem.url);
							}
							else
							{
								Intent serviceIntent = new Intent(
										"com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								serviceIntent.putExtra(
										"com.jalmelin.gematakbiridulfitri.extra.FROM_URI",
										audioItem.url
								);
								serviceIntent.putExtra(
										"com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY",
										false
								);
								startService(serviceIntent);
							}
							return true;
						}
					}
					break;

				case ContextMenuGroup.DELETE:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent serviceIntent = new Intent(
										"com.jalmelin.gematakbiridulfitri.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								serviceIntent.putExtra(
										"com.jalmelin.gematakbiridulfitri.extra.FROM_URI",
										audioItem.url
								);
								startService(serviceIntent);
							}
							return true;
						}
					}
					break;

				case ContextMenuGroup.CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it the menu item falls
					// through and is still reported as handled.
					if (this.playlist != null && cacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;

				// Both groups start the chosen track from its index.
				case ContextMenuGroup.START_PLAYING:
				case ContextMenuGroup.CONTINUE_PLAYING:
					playTrack(item.getItemId());
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				case ContextMenuGroup.PAUSE_PLAYING:
					if (audioService != null && this.playlist != null)
					{
						boolean sameList = this.playlist.hasSameId(audioService.getPlaylist());
						boolean playable = sameList && this.playlist.isCurrent(item.getItemId());
						if (playable)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							shareIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(shareIntent);
							return true;
						}
					}
					break;

				case ContextMenuGroup.STOP_PLAYING:
					if (audioService != null && this.playlist != null)
					{
						boolean sameList = this.playlist.hasSameId(audioService.getPlaylist());
						boolean playable = sameList && this.playlist.isCurrent(item.getItemId());
						if (playable)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							shareIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(shareIntent);
							return true;
						}
					}
					break;

				// For the current track the player seeks to 0 and the stored progress is reset
				// too. For any other track only the cache service's stored progress is reset. The
				// item counts as handled either way.
				case ContextMenuGroup.RESET:
					if (audioService != null && this.playlist != null)
					{
						boolean sameList = this.playlist.hasSameId(audioService.getPlaylist());
						boolean playable = sameList && this.playlist.isCurrent(item.getItemId());
						boolean reset = false;
						if (playable)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(
										this.playlist.getUrl(item.getItemId()),
										0
								);
							}
							reset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(
									this.playlist.getUrl(item.getItemId()),
									0
							);
							reset = true;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Sets the item first, because onPrepareDialog reads it to start the fetch.
				case ContextMenuGroup.TRACK_INFO:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(item.getItemId());
						if (audioItem != null)
						{
							// retrieve track metadata
							pendingTrackInfoItem = audioItem;
							showDialog(DialogID.TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{

			// With a current track the text is listening_to with the service's now-playing text,
			// plus the URL for web items; no_track or an empty text adds nothing. Without a track
			// it is built from the playlist's current item. If all of that is empty, the app name
			// is shared.
			case R.id.share:
				String sendText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else
					{
						nowPlayingText = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl())
					{
						if (nowPlayingText.length() > 0)
						{
							sendText = nowPlayingText + " ";
						}
						sendText += currentItem.url;
					}
					else
					{
						sendText = nowPlayingText;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						sendText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (sendText.length() == 0)
				{
					sendText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Saves the scroll state, then rebuilds the playlist from the resource arrays, with
			// the spinner running until PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePlaybackState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, null);
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;


		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	}

	@Override
	protected void onRestart()
	{

		super.onRestart();

		// Back from stop, a manager that reports an expanded playlist triggers a new expand, and a
		// saved playlist is reloaded with a max age of 86400000 ms, which is 24 hours.
		if (playlistExpandable)
		{
			AdManager.restart();
			PlaylistStatus playlistStatus = Audio530638_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}

	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{

		// -1 means the swatch has no background color, so only the text colors are re-applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout)
					findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(titleColor);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int atIndex)
	{

		// Menus are built only for valid rows of an existing playlist; the row index becomes each
		// item's ID.
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(atIndex))
		{
			return;
		}

		AudioItem selectedItem = playlist.getItem(atIndex);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			menu.add(
					ContextMenuGroup.TRACK_INFO,
					atIndex,
					0,
					R.string.audio_context_menu_track_info
			);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony; see hasTelephony for how a missing manager
		// counts.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(
					ContextMenuGroup.SET_RINGTONE,
					atIndex,
					0,
					R.string.audio_context_menu_ringtone
			);
		}

		if (notificationAllowed)
		{
			menu.add(
					ContextMenuGroup.SET_NOTIFICATION_SOUND,
					atIndex,
					0,
					R.string.audio_context_menu_notification_sound
			);
		}

		if (alarmAllowed)
		{
			menu.add(
					ContextMenuGroup.SET_ALARM_SOUND,
					atIndex,
					0,
					R.string.audio_context_menu_alarm_sound
			);
		}

		if (shareAllowed)
		{
			menu.add(
					ContextMenuGroup.SHARE,
					atIndex,
					0,
					R.string.audio_context_menu_share
			);
		}

	}

	@Override
	public void onItemClick(int itemIndex)
	{
		// Negative indexes come from rows without a position and are ignored.
		if (itemIndex < 0)
		{
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// The launch extras are read before super.onCreate. autoPlay holds only for a fresh launch
		// that did not come from a notification.
		final Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		boolean fromNotification = false;
		if (intent != null)
		{
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = (savedInstanceState == null && !fromNotification);

		super.onCreate(savedInstanceState);

		// Must exist before onStart registers the receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio530638_activity_title);

		ViewStub playerControls = findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the IDs from their own layout, so the
			// findViewById calls below find the buttons.
			playerControls.setInflatedId(View.NO_ID);
			if (playerControls.inflate() == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Find the recycler view for the playlist tracks.
		recyclerView = findViewById(R.id.recycler);

		// Set the recycler view to have a fixed layout since it will not change in size.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager to lay out list items in the recycler view.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restore = false;
		if (appInfoId == -1)
		{
			appInfoId = AppInfo.getAppId(this);
		}
		// Restores the info dialog state and the title. A restored pending fetch sets restore,
		// which forces the playlist load to use max age 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restore = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfo = false;
		}

		// When the manager is idle, an expandable playlist is requested from the saved file, with
		// max age 0 while info work is being restored and one day otherwise. A plain playlist is
		// built here from the resource arrays and shown at once.
		if (!Audio530638_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
						R.array.Audio530638_track_types,
						R.array.Audio530638_track_files
				);
			if (playlistExpandable)
			{
				needRefresh = true;
				startPlaylistLoad(showingTrackInfo || restore
						? 0L
						: 86400000L
				);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio530638/playlist_971242_810505_530638";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(
						this,
						R.array.Audio530638_track_files,
						R.array.Audio530638_track_titles,
						R.array.Audio530638_track_descriptions,
						R.array.Audio530638_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already loading or expanding, so the playlist arrives by broadcast.
			// On a fresh start the flags are worked out again, and a running expand shows the
			// spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio530638_track_types,
						R.array.Audio530638_track_files
				);
				needRefresh = playlistExpandable;
			}
			if (Audio530638_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Detect the display rotation at creation time
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyTheme resolve the text color from the toolbar theme.
		applyTheme(-1);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Checks the submenu entries that match the stored modes, so the menu shows the same state
		// as the indicator icons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int checkedItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem mi = submenu.findItem(checkedItem);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedItem = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						checkedItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;
				}
				MenuItem mi = submenu.findItem(checkedItem);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);

	}

	// ----==== Helper Methods ====----

	private String buildNowPlayingText(AudioItem item)
	{

		// Builds "title (artist, album, year)" with empty parts left out, adds the URL for web
		// items and wraps the whole in listening_to. For example, title "Song", artist "A" and
		// album "B" give "Song (A, B)". An item with no title falls back to its URL, and an empty
		// result returns "" so callers can supply their own text.
		String nowPlayingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String authorClause = item.artist;
				String albumClause = item.album;
				String yearClause = item.year;
				boolean showAuthorClause = authorClause != null && authorClause.length() > 0;
				boolean showAlbumClause = albumClause != null && albumClause.length() > 0;
				boolean showYearClause = yearClause != null && yearClause.length() > 0;
				nowPlayingText = item.title;
				if (showAuthorClause || showAlbumClause || showYearClause)
				{
					nowPlayingText += " ";
					nowPlayingText += "(";
					StringBuilder sb;
					if (showAuthorClause)
					{
						nowPlayingText += authorClause;
						if (showAlbumClause)
						{
							nowPlayingText += ", " + albumClause;
						}
						if (showYearClause)
						{
							sb = new StringBuilder();
							sb.append(nowPlayingText);
							sb.append(", ");
							sb.append(yearClause);
							nowPlayingText = sb.toString();
						}
					}
					else if (showAlbumClause)
					{
						nowPlayingText += albumClause;
						if (showYearClause)
						{
							sb = new StringBuilder();
							sb.append(nowPlayingText);
							sb.append(", ");
							sb.append(yearClause);
							nowPlayingText = sb.toString();
						}
					}
					else
					{
						// A year alone needs no separator, since it directly follows the opening
						// parenthesis.
						if (showYearClause)
						{
							sb = new StringBuilder();
							sb.append(nowPlayingText);
							sb.append(yearClause);
							nowPlayingText = sb.toString();
						}
					}
					nowPlayingText += ")";

				}
				if (item.isWebUrl())
				{
					nowPlayingText += (nowPlayingText.length() > 0) ? " " : "";
					nowPlayingText += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0)
			{
				nowPlayingText = item.url;
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

	}

	private void applyTheme(int customTextColor)
	{

		// -1 asks for the toolbar theme's primary text color. A theme that cannot be resolved
		// (style 0) leaves activeColor unchanged.
		if (customTextColor == -1)
		{
			int styleId = ThemeUtils.resolveResourceId(
					this,
					R.attr.toolbar_theme
			);
			if (styleId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, styleId));
			}
		}
		else
		{
			activeColor = customTextColor;
		}

		// The inactive tint is derived from the active one through the toolbar theme, and equals
		// it when the theme cannot be resolved.
		inactiveColor = activeColor;
		int styleId = ThemeUtils.resolveResourceId(
				this,
				R.attr.toolbar_theme
		);
		if (styleId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.createThemedContext(this, styleId),
					activeColor
			);
		}

		ImageView playControl = findViewById(R.id.play);
		if (playControl != null)
		{
			playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseControl = findViewById(R.id.pause);
		if (pauseControl != null)
		{
			pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prevControl = findViewById(R.id.prev);
		if (prevControl != null)
		{
			prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextControl = findViewById(R.id.next);
		if (nextControl != null)
		{
			nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleControl = findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null)
		{
			// Mode indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
			// switch them to active when the mode is on.
			shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatControl = findViewById(R.id.indicator_repeat);
		if (repeatControl != null)
		{
			repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}

	}

	private String getSoundName(int kind)
	{
		String name;
		// Only the three RingtoneManager types have names; any other kind throws, and the callers
		// pass only those three.
		switch (kind)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + kind);
		}
		return name;
	}

	private void savePlaybackState()
	{

		if (layoutManager == null)
		{
			return;
		}

		// Save the current playing state as the list index / focused item
		int listIndex = layoutManager.
				findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example with an empty list, so the saved index
		// falls back to 0.
		if (listIndex == -1)
		{
			listIndex = 0;
		}
		// Uses the activity's own preferences, unlike the modes, which live in the named app
		// preferences. commit writes synchronously.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString(
							"playerState",
							playlist.playerState.name()
					);
					editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
					);
				}
				editor.commit();
			}
		}

	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.action.SAVE",
				null,
				this,
				Audio530638_PlaylistManager.class
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
				"Audio530638_playlist.json"
		);
        // The manager reads the playlist from its static slot, so the slot must be filled before
        // the service starts.
        Audio530638_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startPlaylistExpand()
	{
		Intent intent = new Intent(
				"com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio530638_PlaylistManager.class
		);
		// The manager starts from an empty playlist carrying only the name, modes and owner, fills
		// it from the four resource arrays and saves it after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio530638" + "/" + "playlist_" + "971242_810505_530638";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio530638_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio530638_track_files
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio530638_track_titles
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio530638_track_descriptions
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio530638_track_types
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
				"Audio530638_playlist.json"
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(intent);
		startRefreshAnimation();
	}

	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent(
				"com.jalmelin.gematakbiridulfitri.Audio530638.PlaylistManager.action.LOAD",
				null,
				this,
				Audio530638_PlaylistManager.class
		);
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
				"Audio530638_playlist.json"
		);
		// The manager receives the maximum age the saved file may have; onCreate passes 0 or one
		// day, and onRestart passes one day.
		intent.putExtra(
				"com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(intent);
	}

	/**
	 * Give the loaded playlist to the service, keeping the service's current track
	 * when the service plays the same playlist.
	 */
	private void synchronizeWithService(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.isLoggingEnabled();
				// An equal service list needs no index work. A service holding another id is left
				// untouched, and the method returns without handing over the playlist.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.hasSameId(loadedPlaylist))
					{
						return;
					}
					// The service's current index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the loaded list,
					// first as an item and then by URL; -1 means not found, and the loaded list
					// keeps its own index.
					int index = serviceList.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes the live player state, so rows show playing or paused
				// correctly.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean isCachedFileAvailable(String path)
	{
		// The stored path is resolved through the cache service before the file check; a null or
		// empty path, or no cache service, counts as unavailable. CacheSyncTask calls this on its
		// worker thread.
		return cacheService != null && path != null && path.length() > 0 &&
				new File(cacheService.getFilePath(path)).exists();
	}

	private void playTrack(int index)
	{

		// The local index moves even without a service, so the list highlights the choice.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no service, only the index moves.
		AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null)
		{

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra(
					"com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX",
					index
			);
			startService(intent);
			// Clearing the title view makes refreshPlayerUi rewrite the title from the service for
			// the new track.
			trackTitleView = null;

			// If the player is not bound, the same PLAY intent is used for binding, and
			// onServiceConnected refreshes the UI later.
			if (!playerBound)
			{
				bindRequested = true;
				bindService(
						intent,
						playerConnection,
						Context.BIND_AUTO_CREATE
				);
			}
			else
			{
				refreshPlayerUi();
			}

		}

	}

	private void refreshPlayerUi()
	{

		// The seek bar is looked up on every call because onStop clears it; without the controls
		// layout nothing is updated.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// When the service is missing or holds another playlist, the controls are reset to the
		// no-track state and the list is redrawn.
		if (audioService == null || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updateButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}
		else
		{
			seekBar.setEnabled(true);
		}

		if (audioService.hasTrack())
		{

			seekBar.setMax(audioService.getDuration());

			// The service's text replaces the title only when no title view is cached or the title
			// is empty or no_track, so an error message stays visible.
			if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime(duration != -1
					? TimeFormat.format(duration)
					: "0:00"
			);

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}

		}
		else
		{
			seekBar.setProgress(0);
		}

		// The listener is reinstalled on each refresh. A user drag seeks only while the service
		// holds this playlist; otherwise only the time label follows the thumb.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isCurrentPlaylistPlaying())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

		});

		updateButtons(audioService.isPlaying());

	}

	private void setTrackTitle(String text)
	{
		// Stored even without a view, so the text survives into onSaveInstanceState and the
		// Stopped checks.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void refreshPlaylistView()
	{

		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only give it the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio530638
			));
		}
		else
		{
			AudioListAdapter playlistAdapter =
					(AudioListAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll index saved by savePlaybackState, 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.hasSameId(audioService.getPlaylist());
				// Autoplay fires only when the service reports isStopped, or is paused on a
				// different playlist. A track the service holds paused for this same playlist is
				// therefore not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = false;
			}
			else if (autoPlay)
			{
				boolean same = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
				autoPlay = false;
			}
		}

	}

	private void startRefreshAnimation()
	{
		// Without the menu item yet, remember to start once it is available.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also cancels a spin that was remembered before the menu existed.
		refreshSpinning = false;
	}

	private void stopBlinking()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateButtons(boolean isPlaying)
	{

		// Pause is shown only while playing a track of this playlist; in every other case play is
		// shown. Exactly one of the two is visible once both are found.
		boolean show = isPlaying;
		if (show)
		{
			show = isCurrentPlaylistPlaying();
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the bound service holds a playlist with this one's id, whether it is
		// playing, paused or stopped.
		return audioService != null && playlist != null &&
				playlist.hasSameId(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so only a device reporting
		// PHONE_TYPE_NONE loses the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{

		// From Android M on, writing system settings needs a separate user grant; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;

	}

	private void requestWriteSettingsPermission(final int type, final int index)
	{

		// The request is stored first, so onActivityResult can resume it after the settings
		// screen.
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS
								);
								intent.setData(Uri.parse("package:com.jalmelin.gematakbiridulfitri"));
								// Opens the system write-settings screen for this package.
								// onActivityResult checks request code 50 and carries on from
								// there.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);

	}

	private void setSoundWithPermission(int kind, int index)
	{

		// The request is stored before the permission check, because the result callbacks read it
		// instead of the arguments.
		pendingType = kind;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{

			// When Android says a rationale is due, a confirm dialog explains the need first.
			// Either way the kind doubles as the request code, which onRequestPermissionsResult
			// maps back to a sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio530638.this,
												new String[]
														{
																Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
												pendingType
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);

			}
			else
			{

				ActivityCompat.requestPermissions(
						Audio530638.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						kind
				);

			}

			return;

		}

		// Permission is already granted: kinds 1 to 3 map to ringtone, notification and alarm, and
		// the request is cleared afterwards.
		switch (pendingType)
		{
			case ContextMenuGroup.SET_RINGTONE:
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case ContextMenuGroup.SET_NOTIFICATION_SOUND:
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ContextMenuGroup.SET_ALARM_SOUND:
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;

	}

	private void setAsSound(int atIndex, int kind)
	{

		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and telephony when the kind is ringtone. The first check that fails shows a
		// toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(
					this,
					getString(
						R.string.unable_to_set_no_external_storage,
						getSoundName(kind)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(atIndex)
				? playlist.getItem(atIndex)
				: null;
		if (selectedItem != null)
		{
			if (selectedItem.type.isLiveStream())
			{
				Toast.makeText(
						this,
						getString(
								R.string.unable_to_set_live_stream,
								getSoundName(kind)
						),
						Toast.LENGTH_LONG
				).show();
				return;
			}
			else if (!hasTelephony() && kind == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG
				).show();
				return;
			}
			// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
			// type, and does the actual work.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_ITEM", selectedItem);
			intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_TYPE", kind);
			startService(intent);
		}
		else
		{
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
			).show();
		}

	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{

		if (playlist != null)
		{
			// Shuffling the local playlist reorders it at once; switching back to sequential only
			// changes the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null)
				? audioService.getPlaylist()
				: null;

		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle again if the service playlist is the same as ours
				boolean shuffle = (playlist != null ? !serviceList.isEqualTo(playlist) : true);
				// When the service holds an equal playlist it is not shuffled a second time.
				if (shuffle)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back on every call.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}

	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{

		if (audioService != null)
		{
			// The service gets the mode directly, so the running playback follows it before the
			// next track.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}

	}

	private Playlist.RepeatMode getRepeatMode()
	{

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// With preferences present the mode is never null, because valueOf either returns a
			// constant or throws on an unknown stored name. The fallbacks below apply only when
			// preferences are missing.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
			));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;

	}

	private Playlist.ShuffleMode getShuffleMode()
	{

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// Same rule as getRepeatMode: a stored name that is not a ShuffleMode constant throws,
			// and SEQUENTIAL is the default when nothing is stored.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()
			));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;

	}

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file that holds the shuffle and repeat modes, separate from the
		// activity preferences that hold the scroll index.
		return getSharedPreferences(
				"com.jalmelin.gematakbiridulfitri.AudioActivity",
				MODE_PRIVATE
		);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{

		ImageView repeatControl = findViewById(R.id.indicator_repeat);
		if (repeatControl != null)
		{
			// OFF uses the repeat icon with the inactive tint, ALL_TRACKS the repeat icon with the
			// active tint, and ONE_TRACK the repeat-one icon with the active tint.
			switch (repeatMode)
			{
				case OFF:
					repeatControl.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatControl.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatControl.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary)
					);
					repeatControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatControl.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					repeatControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatControl.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{

		ImageView shuffleControl = findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleControl.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE keeps whatever drawable is set and only switches to the active tint.
					shuffleControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleControl.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick mode toggles replace its text instead of queueing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private boolean differsFromLastFailed(String urlToCheck)
	{
		// A null URL never differs, so a stream with no URL shows empty info without a fetch.
		return urlToCheck != null && !urlToCheck.equals(lastFailedUrl);
	}

	// ----==== DialogID Class ====----

	static final class DialogID
	{
		/**
		 * IDs for showDialog, onCreateDialog and onPrepareDialog.
		 */
		static final int TRACK_INFO_DIALOG = 2;
		static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	}

	// ----==== ContextMenuGroup Class ====----

	private static final class ContextMenuGroup
	{
		/**
		 * Group IDs of the context-menu entries. 1 to 3 also serve as pendingType values and as
		 * permission request codes.
		 */
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION_SOUND = 2;
		static final int SET_ALARM_SOUND = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int PLAY_OFFLINE = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int START_PLAYING = 14;
		static final int CONTINUE_PLAYING = 15;
		static final int PAUSE_PLAYING = 16;
		static final int STOP_PLAYING = 17;
		static final int RESET = 18;
		static final int DELETE = 19;
	}

}
