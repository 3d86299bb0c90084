/*
 * Shows one playlist of audio tracks in a RecyclerView above a strip of player controls, and
 * drives playback by starting a bound AudioService with play, pause, stop, previous and next
 * action intents. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio530635_PlaylistManager, whose results arrive as local
 * broadcasts at PlaylistManagerReceiver. AudioServiceReceiver updates the seek bar, times, title
 * and buttons from player broadcasts, but only while the service holds this activity's playlist. A
 * bound AudioCacheService records downloads, and CacheSyncTask brings each item's cache state in
 * line after the cache binds or a playlist arrives. Context-menu actions cover track info dialogs
 * filled by background metadata tasks, setting a track as a system sound once write-settings and
 * storage permission are granted, sharing, and download commands. onStart binds the services and
 * registers the receivers, and onStop releases them.
 */
package com.jalmelin.gematakbiridulfitri;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

@SuppressWarnings("WeakerAccess")
public class Audio530635
		extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener,
		AudioListAdapter.ItemClickListener
{
	private static boolean enabled = true;

	/**
	 * Evaluates to "audio", so getEventKey yields "audio_event".
	 */
	private static final String KEY_PREFIX = "Audio".toLowerCase();

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * File name given to the playlist manager for LOAD, SAVE and EXPAND, and to buildLoadIntent
	 * for download-and-play, so all of them work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio530635_playlist.json";

	/**
	 * Set as the expander name both for the playlist built directly from resources and for the
	 * template sent for expansion, so either way the playlist carries the same name.
	 */
	private static final String PLAYLIST_KEY = "Audio530635/playlist_971242_810505_530635";

	/**
	 * Shared preferences file holding only the shuffle and repeat modes. The list scroll index,
	 * player state and current track go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.jalmelin.gematakbiridulfitri.AudioActivity";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREF_LIST_INDEX = "listIndex";

	private static final String PREF_PLAYER_STATE = "playerState";

	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * The action, broadcast and extra names below are built as prefix plus suffix, for example
	 * ACTION_PLAYLIST_MANAGER_PREFIX+"LOAD". The receivers' IntentFilters use the same
	 * concatenations, so a broadcast is matched only when sent with exactly these strings.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.jalmelin.gematakbiridulfitri.Audio530635.PlaylistManager.action.";

	private static final String BROADCAST_PLAYLIST_MANAGER_PREFIX = "com.jalmelin.gematakbiridulfitri.Audio530635.PlaylistManager.broadcast.";

	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.";

	private static final String EXTRA_AUDIO_PREFIX = "com.jalmelin.gematakbiridulfitri.extra.";

	private static final String BROADCAST_AUDIO_PREFIX = "com.jalmelin.gematakbiridulfitri.broadcast.";

	private static final String SET_RINGTONE_PREFIX = "com.jalmelin.gematakbiridulfitri.SetRingtoneService.";

	private static final String ACTION_AUDIO_CACHE_PREFIX = "com.jalmelin.gematakbiridulfitri.AudioCache.action.";

	/**
	 * Ids for the activity-managed dialogs. DIALOG_GETTING_TRACK_INFO is the progress dialog whose
	 * preparation starts the metadata fetch, and DIALOG_TRACK_INFO shows the result once
	 * showTrackInfo has filled the trackInfo fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used both as the requestPermissions request code and as the value kept in
	 * pendingRequestCode. onRequestPermissionsResult and requestSoundFromTrack map each code to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;

	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_WRITE_PERMISSION_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult recognizes it and
	 * continues the pending sound request when the permission is now held.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/* Context menu groups */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;
	/**
	 * onCreateContextMenu adds entries only in groups 1, 2, 3, 4 and 6, with the track index as
	 * the item id. onContextItemSelected dispatches on the group id for all of these ids.
	 */
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_QUEUE_DOWNLOADS = 12;
	private static final int MENU_ID_DOWNLOAD_CANCEL = 13;
	private static final int MENU_ID_PLAY_IMMEDIATELY = 14;
	private static final int MENU_ID_QUEUE_NEXT = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_RESTART = 18;
	private static final int MENU_ID_DELETE_CACHED_FILE = 19;

	/**
	 * Static, so one checker serves every instance of this activity. isParentReachable asks it
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/* UI */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState saves it, onCreate restores it,
	 * onPrepareDialog applies it, and showTrackInfo and refreshTrackInfoView reset it to 0 for new
	 * content.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings feed the sections of DIALOG_TRACK_INFO. In onPrepareDialog a null or
	 * empty string hides that section's heading, divider and text, and fillTrackInfo always sets
	 * artist, album and year to "".
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/* Contents */
	AudioItem pendingItem;

	/**
	 * Background fetch started in onPrepareDialog for DIALOG_GETTING_TRACK_INFO. It is cancelled
	 * when the progress dialog is cancelled and in onDestroy, and cleared by showTrackInfo and
	 * hideTrackInfoProgress.
	 */
	MetadataTask pendingTask;

	/* Last known failed attempts */
	volatile String lastBadHtml;

	/* Services */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	/**
	 * True between cacheConnection's onServiceConnected and either its disconnect or the unbind in
	 * onStop. onStart binds again only while it is false.
	 */
	private boolean cacheBound;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sync that is running or has finished. startCacheSync cancels the previous task before it
	 * creates a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	private AudioCacheController cacheController;

	/**
	 * serviceStarted is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStop unbinds when either is true, so a bind still in progress is released as
	 * well.
	 */
	private boolean serviceBound = false, serviceStarted = false;

	/* Context menu permission request handling */
	private int pendingRequestCode = -1;
	/**
	 * A value of -1 in both fields means no sound request is pending. They carry the request
	 * across the rationale dialog, the system settings screen and the permission prompt, and each
	 * way out of that flow sets both back to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * These flags decide both whether onCreateContextMenu offers the entry and whether
	 * onContextItemSelected acts on it. The ringtone entry also needs hasCellularPhone.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = false;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareMenuEnabled = false;

	/* Toast state */
	private Toast toast = null;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides between loading or expanding and building the playlist directly, and it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onCreate for a fresh launch that did not come from the notification. It is cleared
	 * once both the service and the playlist are available, either in serviceConnection or in
	 * refreshList.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is -1 when absent, and it
	 * is reset to -1 after its one use.
	 */
	private int autoPlayTrack = -1;

	private boolean configChanging;

	private MenuItem refreshMenuItem;
	/**
	 * progressPending remembers a refresh spinner that was requested before the options menu
	 * existed, and it is saved as "StartProgressWhenActionReady". refreshNeeded keeps the refresh
	 * menu item, which otherwise is removed.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;

	/**
	 * True while DIALOG_TRACK_INFO is meant to be open. The dialog's OK and cancel handlers clear
	 * it, and it survives recreation through the instance state.
	 */
	boolean showingTrackInfo;

	/* Playlist data */
	private Playlist playlist;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * An appId of -1 means not resolved. onCreate resolves it once, and it is passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int appId = -1;

	/**
	 * Read anew in each onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/* Colors of the music controls; 0xdfffffff marks "not set" */
	private int activeColor = 0xdfffffff;

	private int inactiveColor = 0xdfffffff;

	/** Color that the music controls background is set to. */
	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. Comparing it
	 * with the no_track string decides whether later updates replace or clear the title, and it is
	 * restored from the instance state in onCreate.
	 */
	private String statusText;

	/**
	 * Created with the no-argument constructor, so it runs posts on the thread that built the
	 * activity. Metadata results and error runnables are posted through it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/* Playback position blinking */
	private boolean blinkVisible = false;

	/**
	 * Runs when AudioService binds. The activity and the service settle on one playlist: if the
	 * service already holds a nonempty playlist with the same id, the activity adopts the
	 * service's object, otherwise it hands over its own without starting playback. Then any
	 * pending autoplay is carried out.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service reference is read through the binder, and the steps below check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Shown first so that the controls match the service's state before the playlist
			// decisions below.
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's object keeps the current index and player state that
					// the service has advanced, and the adapter is switched to the same object so
					// the list shows them.
					if (playlist.hasSameId(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();

						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist, or an empty one: it receives this activity's
					// playlist with start position 0 and autoplay off, so nothing starts playing
					// yet.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					audioService.setAutoPlay(false);
				}

				// Autoplay starts only when the service is stopped, or is paused on another
				// playlist. For example, with autoPlayTrack 3 and the service playing this
				// playlist, nothing restarts, yet both autoplay fields are cleared so refreshList
				// does not try again.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}

			// The indicators are drawn after the service connects because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding the cache service is what triggers the first CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service is used directly only while cacheBound is true.
			// onServiceDisconnected also drops cacheController.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio530635_cache.dat");
			// Bring the items' cache states up to date with the downloaded files.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible. blinkVisible starts false, so
	 * the first tick hides the time, and stopBlink forces it visible again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time each second from the service position, posting itself again
	 * only while isPlaying holds. Once playback stops the chain ends, and refreshPlaybackUi starts
	 * a new one. A position of -1 means none is known, and the time then reads 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int seekPosition = audioService.getPosition();

				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormat.format(seekPosition);
					setCurrentTime(currentTime);
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries are encoded with the action as group id and the track index as item id, so
	 * onContextItemSelected can recover both from the selected MenuItem. An index outside the
	 * playlist yields an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone needs telephony, so devices reporting PHONE_TYPE_NONE do not get this
			// entry.
			if (ringtoneAllowed && hasCellularPhone())
			{
				menu.add(MENU_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(MENU_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(MENU_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio530635_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the share text for one item. For title "Song", album "A", artist "B" and an empty
	 * year the label is "Song (A, B)". A web URL is appended after a space. Without a title the
	 * label is just the URL. Either way the label is formatted into the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String label = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					String details = "";

					if (hasAlbum)
					{
						details = album;

						if (hasArtist)
						{
							details += ", "+artist;
						}

						if (hasYear)
						{
							details += ", "+year;
						}
					}
					else
					{
						if (hasArtist)
						{
							details = artist;

							if (hasYear)
							{
								details += ", "+year;
							}
						}
						else
						{
							if (hasYear)
							{
								details = year;
							}
						}
					}

					title += " ("+details+")";
				}

				if (item.isWebUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.url;
				}

				label = title;
			}
			else
			{
				String url = item.url;

				if (url != null && url.length() > 0)
				{
					label = item.url;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Back from the system write-settings screen. If the permission is now held and a request is
	 * pending, the flow continues with the storage-permission step. Otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSoundFromTrack(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** {@link android.view.View.OnClickListener} */

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the activity's playlist to the service and starts its play action at the
			// playlist's current index, or at 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					serviceIntent.putExtra(EXTRA_AUDIO_PREFIX+"TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(EXTRA_AUDIO_PREFIX+"PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the selection in the local playlist moves and the list is
				// redrawn, so nothing starts playing.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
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
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and shows a toast
				// naming the new mode.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/** End {@link android.view.View.OnClickListener} */

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index put there by onCreateContextMenu. A value of -1
		// means no track and is passed to the superclass.
		int position = item.getItemId();

		// A case that ends with break, even without acting, reaches the shared return true below,
		// so the selection counts as handled.
		if (position != -1)
		{
			int menuId = item.getGroupId();
			Intent intent;

			switch (menuId)
			{
				case MENU_ID_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// The item is stored so DIALOG_GETTING_TRACK_INFO can start the fetch in
							// onPrepareDialog.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case MENU_ID_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						// Two permissions in turn: first the system write-settings permission,
						// which only API 23 and later can withhold, then storage permission inside
						// requestSoundFromTrack.
						if (canWriteSettings())
						{
							requestSoundFromTrack(REQUEST_WRITE_PERMISSION_RINGTONE, position);
							return true;
						}

						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
						return true;
					}

					break;
				}

				case MENU_ID_NOTIFICATION_SOUND:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundFromTrack(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, position);
							return true;
						}

						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, position);
						return true;
					}

					break;
				}

				case MENU_ID_ALARM_SOUND:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundFromTrack(REQUEST_WRITE_PERMISSION_ALARM_SOUND, position);
							return true;
						}

						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM_SOUND, position);
						return true;
					}

					break;
				}

				case MENU_ID_SHARE:
				{
					if (shareAllowed)
					{
						intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String label = describeTrack(audioItem);

								if (label.length() == 0)
								{
									String name = AppInfo.getAppName(this, appId);
									label = getString(R.string.listening_to, name);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}

					break;
				}

				/* Playback */

				case MENU_ID_PLAY_IMMEDIATELY:
				// Both ids go through playTrack, which makes the index current and sends the play
				// action for it.
				case MENU_ID_QUEUE_NEXT:
				{
					playTrack(position);
					break;
				}

				case MENU_ID_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track. For any other row nothing is sent.
						boolean playable = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);

						if (playable)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}

					break;
				}

				case MENU_ID_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean playable = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);

						if (playable)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}

					break;
				}

				// For the current track of this playlist, playback seeks to 0. In every case the
				// cache service's stored progress for the URL is reset to 0 when the cache service
				// is bound, and the list is redrawn to show it.
				case MENU_ID_RESTART:
				{
					if (audioService != null && playlist != null)
					{
						boolean playable = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
						boolean restart = false;

						if (playable)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(position), 0);
							}

							restart = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(position), 0);
								restart = true;
							}
						}

						if (restart)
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
				}

				/* Cache */

				case MENU_ID_QUEUE_DOWNLOADS:
				{
					// Live streams and items that are not downloadable are skipped. With the cache
					// service bound the download is queued directly. Otherwise a DOWNLOAD intent
					// with AUTOPLAY false starts the service.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(audioItem.url);
								return true;
							}

							intent = new Intent(ACTION_AUDIO_CACHE_PREFIX+"DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_AUDIO_PREFIX+"FROM_URI", audioItem.url);
							intent.putExtra(EXTRA_AUDIO_PREFIX+"AUTOPLAY", false);

							startService(intent);
							return true;
						}
					}

					break;
				}

				case MENU_ID_DOWNLOAD_CANCEL:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}

					break;
				}

				case MENU_ID_DELETE_CACHED_FILE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.url);
								return true;
							}

							intent = new Intent(ACTION_AUDIO_CACHE_PREFIX+"DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_AUDIO_PREFIX+"FROM_URI", audioItem.url);

							startService(intent);
							return true;
						}
					}

					break;
				}

				case MENU_ID_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						// Builds a PLAY intent for AudioService, wraps it in a PendingIntent and
						// hands that to the cache service with the download, together with a
						// PendingIntent that loads the stored playlist. Each PendingIntent takes
						// its own IdGenerator id because PendingIntents that differ only in their
						// extras would otherwise be treated as the same one.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							int requestCode = IdGenerator.nextId();

							intent = createAutoPlayIntent(
									playlist,
									position,
									audioItem.title
							);

							intent.putExtra(EXTRA_AUDIO_PREFIX+"PLAYLIST_MANAGER_PREFIX", Audio530635_PlaylistManager.getActionPrefix());

							Intent loadIntent = Audio530635_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);

							intent.putExtra(EXTRA_AUDIO_PREFIX+"PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.url, false, true, pendingIntent);
									break;
								}

								Intent cacheIntent = new Intent(ACTION_AUDIO_CACHE_PREFIX+"DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_AUDIO_PREFIX+"FROM_URI", audioItem.url);
								cacheIntent.putExtra(EXTRA_AUDIO_PREFIX+"AUTOPLAY", true);
								cacheIntent.putExtra(EXTRA_AUDIO_PREFIX+"AUTOPLAY_INTENT", pendingIntent);

								startService(cacheIntent);
								break;
							}

							// PendingIntent.getService returned null, so no download starts and an
							// error toast is shown.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			getEventKey();
			getActivityTitleForAnalytics();
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle state)
	{
		// Creation order matters: the controls are inflated and wired, the list is set up, saved
		// state is restored, the launch intent is read, and only then is the playlist chosen,
		// since that choice depends on the restored flags.
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio530635_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();

			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		/* Setup buttons */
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

		ImageButton button = findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		/* Recycler view (list) */

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An appId of -1 means it has not been resolved yet. It is passed to AppInfo.getAppName
		// for the share text.
		if (appId == -1)
		{
			appId = AppInfo.getAppId(this);
		}

		boolean trackInfoVisible = false;

		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			trackInfoVisible = showingTrackInfo;

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = state.getString("LastBad7Html");

			// A restored pendingItem means a track info fetch was under way, so the dialog counts
			// as visible for the playlist load below.
			pendingItem = state.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoVisible = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is armed only on a fresh launch. A recreated activity, or one opened from the
		// notification, leaves the current playback as it is.
		autoPlayPending = state == null && !fromNotification;

		// While the playlist manager is idle, an expandable playlist is loaded with a maximum age
		// of one day, 24*60*60*1000 = 86,400,000 ms, or 0 when track info is showing. A playlist
		// that is not expandable is built at once from the four resource arrays and shown.
		if (!Audio530635_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio530635_track_types,
					R.array.Audio530635_track_files
			);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				loadPlaylist(!(showingTrackInfo || trackInfoVisible) ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = PLAYLIST_KEY;

				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
						this,
						R.array.Audio530635_track_files,
						R.array.Audio530635_track_titles,
						R.array.Audio530635_track_descriptions,
						R.array.Audio530635_track_types
				);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// The manager is still busy, and its result reaches PlaylistManagerReceiver after
			// onStart registers it. On a fresh create only the expandable flag is worked out
			// again, and a running expansion brings back the refresh spinner.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio530635_track_types,
						R.array.Audio530635_track_files
				);

				refreshNeeded = playlistExpandable;
			}

			if (Audio530635_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		/* Other */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// The argument -1 makes applyThemeColors take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The activity creates a managed dialog once per id and keeps it until removeDialog.
		// Changing content therefore goes into onPrepareDialog, which runs on each showDialog.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and forgets the item.
						// removeDialog discards the dialog, so the next request builds a fresh
						// one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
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

		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is shown now through progressPending.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled so that it does not post results to a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	private static String getEventKey()
	{
		return KEY_PREFIX+"_event";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;

				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.share:
			{
				String label = "";

				// The share text prefers the service's now-playing text, unless it equals the
				// no_track string, plus the current item's URL when it is a web URL. Without a
				// loaded track it describes the playlist's current item, and an empty result
				// becomes "listening to" the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String name = audioService.getNowPlayingText();

					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					{
						label = getString(R.string.listening_to, name);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isWebUrl())
					{
						if (label.length() > 0)
						{
							label += " ";
						}

						label += currentItem.url;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						label = describeTrack(playlist.getCurrentItem());
					}
				}

				if (label.length() == 0)
				{
					String name = AppInfo.getAppName(this, appId);
					label = getString(R.string.listening_to, name);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persists the list scroll index and playlist state on each pause, so a later refreshList
		// can restore them.
		savePlaybackPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each of the five sections is shown only when its string is nonempty. The title instead
		// falls back to the track_has_no_title text.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = trackInfoView.findViewById(R.id.title_text);

				if (title != null)
				{
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					title.setText(text);
				}

				/* Artist */
				{
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
				}

				/* Album */
				{
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
				}

				/* Year */
				{
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
				}

				/* Shoutcast */
				{
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
				}

				/* Description */
				{
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout. Before that the
							// ScrollView has no measured content and scrollTo would be clamped to
							// 0.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is queried only if its URL differs from lastBadHtml. For the
					// remembered URL, empty info is shown at once without another fetch.
					if (isNewBadUrl(item.url))
					{
						pendingItem = item;

						TrackInfoLoader loader = new TrackInfoLoader(new Audio530635_StreamInfoListener(this, item));
						pendingTask = loader;
						loader.execute(new String[]{item.url});
						return;
					}

					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				pendingItem = item;

				InfoCallback listener = new Audio530635_TagsCallback(this, item);

				// Assets are opened relative to the playlist folder: folder "audio" and url
				// "a.mp3" open "audio/a.mp3". openFd throws IOException, for example when the file
				// is absent, and then only basic info is shown.
				if (item.isAsset())
				{
					TrackInfoTask task = new TrackInfoTask(listener);
					pendingTask = task;

					try
					{
						String fileName = item.url;
						String folderPath = playlist.folder;

						if (folderPath != null && !"".equals(folderPath))
						{
							fileName = folderPath+"/"+fileName;
						}

						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[]{assetFileDescriptor});

						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						if (uiHandler != null)
						{
							uiHandler.post(new Audio530635_ShowBasicInfo(this, item));
						}

						return;
					}
				}

				// Items that are neither live streams nor assets are fetched by URL with a
				// download task.
				TrackDownloadTask downloadTask = new TrackDownloadTask(listener);
				pendingTask = downloadTask;
				downloadTask.execute(new String[]{item.url});
				return;
			}

			// There is no item to fetch, for example after the fetch was cancelled, so an error is
			// posted instead.
			if (uiHandler != null)
			{
				uiHandler.post(new Audio530635_ShowInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();

			if (submenu != null)
			{
				MenuItem menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				MenuItem menuItem = submenu.findItem(menuItemId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// pendingTrackIndex still holds the row chosen before the prompt, and both pending fields
		// are cleared afterward whatever the outcome. A denied permission simply does nothing.
		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSION_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from the stop state: a playlist that the manager reports as EXPANDED is expanded
		// again, and one reported as SAVED is reloaded with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.restart();

			final PlaylistStatus status = Audio530635_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// The keys here mirror those read in onCreate. The scroll offset is taken from the live
		// view only while the dialog is showing.
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted stops a second bind before the first connection arrives. The service is
		// bound rather than started here, so onStop's unbind releases it.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;

			Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_AUDIO_PREFIX+"PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound with the player, and unbound in onStop.
		if (!cacheBound)
			bindService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// A null field means that receiver is not registered. All three use LocalBroadcastManager
		// and are unregistered and nulled in onStop.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(BROADCAST_AUDIO_PREFIX+"STATE_CHANGED");
			intentFilter.addAction(BROADCAST_AUDIO_PREFIX+"NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(BROADCAST_AUDIO_PREFIX+"POSITION_CHANGED");
			intentFilter.addAction(BROADCAST_AUDIO_PREFIX+"TRACK_CHANGED");
			intentFilter.addAction(BROADCAST_AUDIO_PREFIX+"ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(SET_RINGTONE_PREFIX+"RINGTONE_SET");
			intentFilter.addAction(SET_RINGTONE_PREFIX+"ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_LOADED");
			intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_NOT_LOADED");
			intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_SAVED");
			intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_EXPANDED");
			intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_PREFIX+"ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Redraws the controls using any service reference kept from an earlier binding. Without
		// one the controls show the idle state until the connection arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The blink starts again once the player is bound in onStart.
		stopBlink();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio530635_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarted)
		{
			unbindService(serviceConnection);

			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing titleView makes the next refreshPlaybackUi take the title from the service
		// again. Clearing seekBar makes it look the view up again.
		titleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
		// A lightColor of -1 means no color, so the controls' background stays unchanged while the
		// icon colors are still applied.
		if (lightColor != -1)
		{
			toolbarColor = lightColor;

			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);

			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With darkColor -1 the active color becomes the toolbar theme's primary text color. If that
	 * theme attribute resolves to 0, activeColor keeps its current value. The inactive color is
	 * derived from the active one, and it tints the shuffle and repeat indicators until
	 * updateModeIndicators sets them for the current modes.
	 */
	private void applyThemeColors(int darkColor)
	{
		if (darkColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				darkColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));

				activeColor = darkColor;
			}
		}
		else
		{
			activeColor = darkColor;
		}

		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}

		ImageView imageView;

		imageView = findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		ImageButton imageButton;

		imageButton = findViewById(R.id.prev);

		if (imageButton != null)
		{
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.next);

		if (imageButton != null)
		{
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.indicator_repeat);

		if (imageButton != null)
		{
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Last step before handing a track to SetRingtoneService. Without storage permission it shows
	 * a rationale dialog, or asks for the permission directly, and onRequestPermissionsResult
	 * finishes the request. With the permission it sets the sound at once and clears the pending
	 * request.
	 */
	private void requestSoundFromTrack(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the field rather than the parameter because this listener
								// runs later, after the dialog.
								ActivityCompat.requestPermissions(Audio530635.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSION_RINGTONE:
			{
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
			{
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
			{
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// OK opens the system screen where the user can grant write-settings permission to this
		// package. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalmelin.gematakbiridulfitri"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts at
		// PlaylistManagerReceiver.
		final Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_PREFIX+"LOAD", null, this, Audio530635_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_PREFIX+"SAVE", null, this, Audio530635_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed to the manager through its static holder before the SAVE action
		// starts.
		Audio530635_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_PREFIX+"EXPAND", null, getApplicationContext(), Audio530635_PlaylistManager.class);

		// The expander carries no tracks, only the name, modes and owner class. The tracks come
		// from the resource ids sent in the intent, and SAVE_AFTER_EXPANDING asks the manager to
		// save the result.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio530635_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"FILES_RES_ID", R.array.Audio530635_track_files);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"TITLES_RES_ID", R.array.Audio530635_track_titles);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"DESCRIPTIONS_RES_ID", R.array.Audio530635_track_descriptions);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"TRACK_TYPES_RES_ID", R.array.Audio530635_track_types);

		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a stored
	 * name that is not a constant. The playlist, service and OFF fallbacks apply only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// Uses the first fully visible row. A value of -1, when no row is fully visible, is
			// stored as 0, and refreshList scrolls back to this index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}

	/**
	 * Checks are made in order: external storage must be mounted, the index must be valid, the
	 * item must not be a live stream, and a ringtone needs telephony. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the sound type.
	 */
	private void setSoundFromTrack(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String messageFormat = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, messageFormat, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String messageFormat = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, messageFormat, Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(SET_RINGTONE_PREFIX+"AUDIO_ITEM", item);
				intent.putExtra(SET_RINGTONE_PREFIX+"AUDIO_FOLDER", playlist.folder);
				intent.putExtra(SET_RINGTONE_PREFIX+"RINGTONE_TYPE", type);

				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewBadUrl(String url)
	{
		// A null URL is never queried. Any other URL is queried unless it equals lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	/** Starts a CacheSyncTask, cancelling one that is still running so that one sync runs at a time. */
	private void startCacheSync()
	{
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.lastBadUrlTask = Audio530635.this;
		cacheTask.execute();
	}

	/** Whether the cached file at the given path exists. */
	private boolean isCachedFilePresent(String path)
	{
		// Resolves the cache path through the cache service and checks it on disk. The result is
		// false when the cache service is missing or the path is null or empty.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a
		// device without cellular radio, returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service holds a playlist with this playlist's id, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * The playlist's current index changes even without a service. Playback needs both an adapter
	 * item at that index and a service. When the service is not bound yet, the same play intent is
	 * used to bind it, and the connection later refreshes the controls.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_AUDIO_PREFIX+"TRACK_INDEX", index);

			startService(intent);

			titleView = null;

			if (!serviceBound)
			{
				serviceStarted = true;

				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlink()
	{
		// The time view is made visible again after stopping, so a blink that stopped mid-cycle
		// does not leave it hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * With this playlist in the service, the seek bar's maximum is the duration, its progress and
	 * times come from the service, and the once-a-second progress updates start while playing.
	 * Otherwise the controls are disabled and reset to 0:00 with the no_track title.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is known yet or
					// the status shows nothing or no_track, so titles set by broadcasts are not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int seekPosition = audioService.getPosition();
					String currentTime;

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormat.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					seekPosition = audioService.getDuration();
					currentTime = seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00";
					setTotalTime(currentTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks only while the service plays this playlist. The time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							String currentTime = TimeFormat.format(progress);
							setCurrentTime(currentTime);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				String currentTime = "0:00";

				setCurrentTime(currentTime);
				setTotalTime(currentTime);

				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service holds this playlist. For STATE_CHANGED
			// a missing state name reaches Enum.valueOf, which throws NullPointerException for
			// null.
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ((BROADCAST_AUDIO_PREFIX+"STATE_CHANGED").equals(action))
			{
				String stateName = intent.getStringExtra(EXTRA_AUDIO_PREFIX+"STATE");
				intent.getIntExtra(EXTRA_AUDIO_PREFIX+"PLAYER_TYPE", 0);

				switch (AudioService.State.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);

						stopBlink();

						// When playback stops, the title is cleared unless it already shows
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopBlink();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						startBlink();

						break;
					}
					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ((BROADCAST_AUDIO_PREFIX+"POSITION_CHANGED").equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(EXTRA_AUDIO_PREFIX+"SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					String currentTime = TimeFormat.format(seekPosition);
					setCurrentTime(currentTime);
				}
			}
			else if ((BROADCAST_AUDIO_PREFIX+"NOW_PLAYING_TEXT_CHANGED").equals(action))
			{
				String title = intent.getStringExtra(EXTRA_AUDIO_PREFIX+"NOW_PLAYING_TEXT");

				// A nonempty now-playing text is blanked while the service is stopped and the
				// status shows real text, and an empty or missing text becomes no_track.
				if (title != null && title.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
			}
			else if (!(BROADCAST_AUDIO_PREFIX+"TRACK_CHANGED").equals(action) && (BROADCAST_AUDIO_PREFIX+"ERROR").equals(action))
			{
				String errorMessage = intent.getStringExtra(EXTRA_AUDIO_PREFIX+"ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String comprehensiveTitle;
		String genre;

		// Compares by identity with TrackInfo.empty(). Given that object or null, only the item
		// title is shown. Otherwise the song title follows the item title after two line
		// separators, and five status lines go into the shoutcast section.
		if (info == null || info == TrackInfo.empty())
		{
			comprehensiveTitle = item.title;
			genre = "";
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				comprehensiveTitle = item.title+lineSeparator+lineSeparator+info.getSongTitle();
			}
			else
			{
				comprehensiveTitle = item.title;
			}

			// A nonzero status counts as online.
			int stringId = info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline;

			String status = getString(stringId);
			String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maximum = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

			genre = status+lineSeparator+listeners+lineSeparator+peak+lineSeparator+maximum+lineSeparator+bitrate;
		}

		trackInfoTitle = comprehensiveTitle;
		trackInfoShoutcast = genre;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch at once. The dialog work is posted to uiHandler, and it swaps the
	 * progress dialog for the info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Ends the track info fetch: no task runs and no item waits.
	 */
	void hideTrackInfoProgress()
	{
		pendingTask = null;
		pendingItem = null;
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
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL resets the shuffle
	 * icon and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
	 * tinted inactive or active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}

	/** Hands a freshly loaded playlist to the service, keeping the service's current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// When the service's playlist differs from the activity's and has another id than
				// the new one, the service is left unchanged. With the same id, the service's
				// current track is located in the new playlist, first by item and then by URL.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.hasSameId(newPlaylist))
					{
						return;
					}

					// Example: the service's current index is 5, but item 5 is not the track the
					// service is playing, so that track is looked up in the new playlist and found
					// at index 2, which becomes current.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's player state so the list shows the right
				// play or pause marks.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The view is looked up once and cached. A missing view makes the call do nothing.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded before any view exists, so the title survives recreation even
		// when no view shows it yet.
		statusText = text;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Autoplay needs both the playlist and the service. serviceConnection covers the service
	 * connecting after the playlist, and this method covers the playlist arriving after the
	 * service. Either way it runs once because the flags are cleared.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as its listeners. Later playlists are
			// swapped into it with setPlaylist.
			recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio530635
			));
		}
		else
		{
			AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();

			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int index = preferences.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Nothing was requested, so the method returns before clearing the flag, which is
				// already false.
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button value passed to
		// onClick.
		new AlertDialog.Builder(this).
				setMessage(messageText).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * When the menu item does not exist yet, the request is kept in progressPending, and
	 * onCreateOptionsMenu shows the spinner once it creates the item.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Pause shows only while playing this playlist, and play shows in every other case, so when
	 * both buttons are found exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean show = playing && isPlayingCurrentPlaylist();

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

	/**
	 * The activity's playlist is shuffled first. The service's playlist gets the mode too, but is
	 * shuffled only when isEqualTo reports that it differs from the activity's. The mode is then
	 * stored and the toast is shown when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String appearance)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean different = playlist != null ? !servicePlaylist.isEqualTo(playlist) : true;

				if (different)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (appearance != null && appearance.length() > 0)
		{
			showToast(appearance);
		}
	}

	/**
	 * A single Toast is reused, so quick taps replace its text instead of stacking new toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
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

	/**
	 * The service, the playlist, the indicator and the stored preference all receive the mode. A
	 * null or empty text shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String appearance)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (appearance != null && appearance.length() > 0)
		{
			showToast(appearance);
		}
	}

	private Intent createAutoPlayIntent(
			Playlist playlist,
			int trackIndex,
			String title
	)
	{
		// A PLAY intent for AudioService that the cache service fires after downloading. The
		// playlist id and title are added only when available.
		Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.PLAY", null, this, AudioService.class);

		intent.putExtra(EXTRA_AUDIO_PREFIX+"TRACK_INDEX", trackIndex);
		intent.putExtra(EXTRA_AUDIO_PREFIX+"PLAYER_TYPE", 0);

		if (playlist != null)
		{
			intent.putExtra(EXTRA_AUDIO_PREFIX+"PLAYLIST_ID", playlist.id);
		}

		if (title != null && !title.isEmpty())
		{
			intent.putExtra(EXTRA_AUDIO_PREFIX+"TITLE", title);
		}

		return intent;
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and services through
	 * lastBadUrlTask, which startCacheSync sets before execute. Marks are kept only for cached
	 * files that exist. Queued items are queued again when downloads are allowed. Items left as
	 * playing or streaming but not current become STOPPED, and the current track takes the
	 * service's state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio530635 lastBadUrlTask;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changes = false;

			if (lastBadUrlTask.playlist != null && lastBadUrlTask.cacheService != null)
			{
				boolean keep = NetworkPrefs.isCacheAvailable();
				boolean download = NetworkPrefs.isDownloadAllowed();

				if (lastBadUrlTask.audioService != null)
				{
					boolean playlistLoaded = lastBadUrlTask.playlist.hasSameId(lastBadUrlTask.audioService.getPlaylist());
					// When the service holds another playlist, each item is compared with
					// AudioItem.empty(), and currentTrack is used only together with
					// playlistLoaded.
					AudioItem currentItem = playlistLoaded ? lastBadUrlTask.audioService.getCurrentItem() : AudioItem.empty();

					int count = lastBadUrlTask.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = lastBadUrlTask.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;
							boolean currentTrack = item.isSameTrack(currentItem);

							if (lastBadUrlTask.cacheService.isRegistered(url))
							{
								CacheItem cacheItem = lastBadUrlTask.cacheService.getItem(url);

								// A marked item keeps its mark only if the cache is available and
								// its file exists. An unmarked DOWNLOADED item gains a mark under
								// the same test, or falls back to NONE.
								if (cacheItem.marked)
								{
									if (!(keep && lastBadUrlTask.isCachedFilePresent(cacheItem.filePath)))
									{
										lastBadUrlTask.cacheService.setMarked(url, false);
										changes = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (keep && lastBadUrlTask.isCachedFilePresent(cacheItem.filePath))
									{
										lastBadUrlTask.cacheService.setMarked(url, true);
									}
									else
									{
										lastBadUrlTask.cacheService.setStatus(url, CacheItem.Status.NONE);
									}

									changes = true;
								}

								CacheItem.Status status = cacheItem.status;

								if (download && status == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										lastBadUrlTask.cacheService.queueDownload(item.url);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									// Without the service on this playlist, or for any other item,
									// a leftover PLAYING or STREAMING status becomes STOPPED.
									if (!playlistLoaded || !currentTrack)
									{
										lastBadUrlTask.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										changes = true;
									}
								}
							}

							if (playlistLoaded && currentTrack)
							{
								if (lastBadUrlTask.audioService.isPlaying())
								{
									if (lastBadUrlTask.audioService.isStreaming())
									{
										lastBadUrlTask.cacheService.setStatus(url, CacheItem.Status.STREAMING);
									}
									else
									{
										lastBadUrlTask.cacheService.setStatus(url, CacheItem.Status.PLAYING);
									}

									changes = true;
								}
								else if (lastBadUrlTask.audioService.isPaused())
								{
									lastBadUrlTask.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the marks and downloaded status are brought in line,
					// and the playback statuses are left unchanged.
					int count = lastBadUrlTask.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = lastBadUrlTask.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;

							if (lastBadUrlTask.cacheService.isRegistered(url))
							{
								CacheItem cacheItem = lastBadUrlTask.cacheService.getItem(url);

								if (cacheItem.marked)
								{
									if (keep && lastBadUrlTask.isCachedFilePresent(cacheItem.filePath))
									{
										continue;
									}

									lastBadUrlTask.cacheService.setMarked(url, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}

									if (keep && lastBadUrlTask.isCachedFilePresent(cacheItem.filePath))
									{
										lastBadUrlTask.cacheService.setMarked(url, true);
									}
									else
									{
										lastBadUrlTask.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}

								changes = true;
							}
						}
					}
				}
			}
			else
			{
				if (lastBadUrlTask.playlist != null)
				{
					AudioCacheService cacheService = lastBadUrlTask.cacheService;
				}
			}

			return changes;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changesResult)
		{
			// The background result is unboxed here. The list is redrawn only when something
			// changed and the task was not cancelled.
			Boolean changes = (Boolean) changesResult;

			if (!isCancelled() && changes && lastBadUrlTask.recyclerView != null)
			{
				RecyclerView.Adapter adapter = lastBadUrlTask.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_LOADED").equals(action))
			{
				// Decided before the playlist field is replaced, so it compares the service's
				// playlist with the old playlist's id. The service is updated when it has no
				// playlist or holds this one.
				boolean updatePlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist built = Audio530635_PlaylistManager.getCurrentPlaylist();

				if (built != null)
				{
					playlist = built;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// The playlist is here now: bring its items' cache states up to date.
					if (cacheBound)
						startCacheSync();
					// After the new playlist takes the stored modes and is shown, it is saved back
					// to the file and the controls are redrawn. The blink resumes when the service
					// is paused on it.
					updateModeIndicators();

					savePlaylist();

					if (updatePlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						startBlink();
					}
				}
			}
			else if ((BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_NOT_LOADED").equals(action))
			{
				// No usable stored playlist, so it is expanded again from the resource arrays.
				expandPlaylist();
			}
			else if ((BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_EXPANDED").equals(action))
			{
				boolean updatePlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist built = Audio530635_PlaylistManager.getCurrentPlaylist();

				if (built != null)
				{
					playlist = built;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// The playlist is here now: bring its items' cache states up to date.
					if (cacheBound)
						startCacheSync();
					updateModeIndicators();

					if (updatePlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion is finished either way, so the refresh spinner is hidden even when no
				// playlist came back.
				hideRefreshProgress();
			}
			else if (!(BROADCAST_PLAYLIST_MANAGER_PREFIX+"PLAYLIST_SAVED").equals(action) && (BROADCAST_PLAYLIST_MANAGER_PREFIX+"ERROR").equals(action))
			{
				String status = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX+"STATUS");

				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// A failed expansion also ends the refresh spinner. Load and save
							// errors are not acted on here.
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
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

			if (!(SET_RINGTONE_PREFIX+"RINGTONE_SET").equals(action))
			{
				(SET_RINGTONE_PREFIX+"ERROR").equals(action);
			}
		}
	}
}
