/*
 * Runs a screen that lists one fixed set of audio tracks and plays them through a bound
 * AudioService, with a control bar of play, pause, previous, next, shuffle, repeat, a seek bar,
 * two time labels and a title. The list comes either from resource arrays built here or from
 * Audio530632_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state reaches the screen through AudioServiceReceiver, and
 * most updates are gated by isCurrentPlaylistActive, which asks whether the service is working on
 * a list with this screen's id. onStart binds both services and registers the receivers, and
 * onStop undoes all of it and saves the list. Row context menus set a track as ringtone,
 * notification or alarm after the needed permissions, share a track, show a track info dialog, or
 * drive downloads through AudioCacheService, whose states CacheSyncTask reconciles in the
 * background.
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
import java.util.concurrent.TimeUnit;

public class Audio530632 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Preference keys
	private static final String 			PREF_LAST_TRACK_INDEX = "currentTrack";
	/**
	 * This key and the track-index key above go to the activity-private file from getPreferences,
	 * written in savePreferences together with the list scroll index below.
	 */
	private static final String 			PREF_LAST_PLAYER_STATE = "playerState";
	private static final String 			PREF_LAST_LIST_INDEX = "listIndex";
	/**
	 * Both mode keys live in the shared file from getPrefs and hold enum names written with name()
	 * and read back with valueOf, so a stored name that no longer matches a constant makes
	 * getShuffleMode or getRepeatMode throw IllegalArgumentException.
	 */
	private static final String 			PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String 			PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The same file name goes to the manager's LOAD, EXPAND and SAVE requests and to
	 * createLoadIntent for the download-then-play command, so all of them work on one stored
	 * playlist.
	 */
	private static final String				PLAYLIST_FILENAME = "Audio530632_playlist.json";
	// Dialogs
	static final int				DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_PROGRESS is shown while track info is fetched: onPrepareDialog starts the fetch, and
	 * showTrackInfo removes it and shows DIALOG_TRACK_INFO.
	 */
	static final int				DIALOG_PROGRESS = 3;
	// Activity request codes
	private static final int				REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Static, so one checker serves every instance of this activity; it is only read in
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not looked up yet; onCreate fills it once from AppInfo, and it is later used only
	 * to get the app name for share text when no track text is available.
	 */
	private int appId = -1;
	/**
	 * Assigned in onServiceConnected from the binder's reference and cleared only in onDestroy;
	 * onStop unbinds without clearing it, so code run between onStop and the next connection can
	 * still reach the earlier service object.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheController cacheController;
	/**
	 * pendingType and pendingIndex carry a sound request across permission dialogs and the system
	 * settings screen; -1 in both means nothing is pending. Types 1, 2 and 3 stand for ringtone,
	 * notification and alarm, matching the context menu group ids and the permission request
	 * codes.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * The list this screen shows; it is replaced by manager broadcasts and may be swapped for the
	 * service's own instance in onServiceConnected so that both share one current index.
	 */
	private Playlist playlist;
	
	// Configuration
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding; it decides
	 * whether onCreate asks the manager or builds the list itself, and whether onStop saves and
	 * onRestart reloads. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh creation that did not come from a notification; the first of
	 * onServiceConnected or refreshPlaylistView that sees both a playlist and the service consumes
	 * it, playing track 0 if the service is idle.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;

	// Views
	/**
	 * Toast to display on screen
	 */
	private Toast toast = null;
	// The RecyclerView
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Vertical scroll of the track info dialog's scroll view; onSaveInstanceState reads it from
	 * the live view, onPrepareDialog posts a scroll back to it, and showTrackInfo resets it to 0
	 * for new info.
	 */
	int trackInfoScrollY;
	private SeekBar seekBar;
	/**
	 * Null when the menu is not built yet or the refresh action was removed; startRefreshProgress
	 * then sets refreshProgress so onCreateOptionsMenu can start the animation later.
	 */
	private MenuItem refreshItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up lazily; playTrack and onStop null it so the next setTrackTitle finds the view
	 * again, and a null value makes refreshControls rewrite the title from the service.
	 */
	private TextView trackTitleView;
	// Colors
	/**
	 * The active color of the music controls
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * The inactive color of the music controls
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * Looked up lazily by updatePlayPauseButtons and onCreate; updatePlayPauseButtons makes one of
	 * the two visible and the other GONE.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Tasks
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * We're bound to an AudioService
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, before the connection callback arrives, so onStart does not
	 * bind twice; onStop unbinds when either flag is set because the connection is registered as
	 * soon as bindService is called.
	 */
	private boolean bindRequested = false;
	/**
	 * Can set sound as ringtone
	 */
	private boolean ringtoneAllowed = false;
	/**
	 * Can set sound as notification
	 */
	private boolean notificationAllowed = false;
	
	/**
	 * Can set sound as alarm
	 */
	private boolean alarmAllowed = false;
	
	/**
	 * Can share audio track
	 */
	private boolean shareAllowed = false;
	
	/**
	 * The text currently shown as track title
	 */
	private String statusText;
	/**
	 * Blink state of the current time view
	 */
	private boolean blinkOn = false;
	
	/**
	 * For posting to the UI thread
	 */
	private  final Handler handler = new Handler();
	/**
	 * Progress updater for the seek bar
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the service position into both the seek bar and the current time label, using
			// the same units as setMax(getDuration()) in refreshControls.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					// A position of -1 means the service has none, so the time label shows 0:00
					// instead of a formatted value.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// Reschedules itself one second later only while the service plays, so the
					// loop ends on pause or stop; refreshControls posts it again when playback is
					// seen.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * For displaying track Info
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	MetadataTask trackInfoTask;
	volatile String lastBadHtml;
	/**
	 * Orientation
	 */
	private int rotation = -1;
	/**
	 * Content view of the track info dialog
	 */
	private View trackInfoView;
	/**
	 * Whether the refresh action is shown in the options menu
	 */
	private boolean needRefresh;
	/**
	 * Whether the refresh progress should start once the refresh item is ready
	 */
	private boolean refreshProgress;
	/**
	 * Whether the share option can be visible
	 */
	private boolean shareVisible = false;
	/**
	 * Track to automatically play after getting a fresh playlist-- or after
	 * activity creation, if a playlist already exists
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether to show a dialog with track info
	 */
	boolean showingTrackInfo;
	/**
	 * Called when we connect to the audio service
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands over the service through serviceRef; serviceBound becomes true even
			// if get() returns null, and every later step checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshControls();

			// When the service is paused on this screen's list, the current time starts blinking;
			// resetBlinkTimer is what stops it.
			if ((audioService != null)
					&& (isCurrentPlaylistActive())
					&& audioService.getState() == AudioService.State.Paused)
			{
				if (blinkTask != null)
					blinkTask.start();
			}

			// Three cases against the service's list: if the service has no list or an empty one,
			// it gets ours without auto-play; if it has one with our id, we adopt its instance so
			// index and state are shared; a list with another id is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist == null)
						|| currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.hasSameId(currentPlaylist))
				{
					// Adopting the service's instance means later setCurrentIndex calls on
					// playlist move the service's index too; the adapter is handed the same
					// instance so rows show that index.
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					// Inform the recycler's adapter
					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}

				// An explicit track from the launching intent wins over the plain auto-play flag.
				// Either way playback starts only when the service is stopped, or paused on a
				// different list, so a playing track is never cut off; both flags are cleared so
				// this happens once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are drawn from the saved preferences, not from the service's list, so they
			// match what getShuffleMode and getRepeatMode report.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Called when we connect to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Runs on every connection, that is on each onStart, and the two file calls finish
			// before startCacheSync begins reading cache states.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio530632_cache.dat");
			// Bring the items' cache states up to date with the downloaded files.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheController = null;
		}
	};
	/**
	 * Listen for notifications from AudioService
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Receives AudioService broadcasts registered in onStart; STATE_CHANGED drives the buttons,
	 * blink and seek bar, POSITION_CHANGED moves the seek bar, and the other actions set the title
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored entirely unless the service's list has the same id as this
			// activity's.
			// Controls for a list the service isn't playing keep their idle look.
			if (!isCurrentPlaylistActive())
				return;

			if ("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.STATE");
				intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException when it names no constant.
				switch (AudioService.State.valueOf(state))
				{
					// Preparing already shows the pause button (playing is passed as true) and
					// resets the seek bar and time to zero for the new track.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						resetBlinkTimer();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekAndTime();
						updatePlayPauseButtons(false);
						resetBlinkTimer();

						// A stopped player keeps the no-track text but blanks any other title; for
						// example a shown track name becomes an empty string.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;

					// refreshControls reads duration and position again and reposts
					// progressUpdater, which stopped itself when playback paused.
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						break;

					// Paused leaves the last position on screen and only starts the blink; the
					// Preparing, Stopped and Playing cases stop it again through resetBlinkTimer.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null)
						    blinkTask.start();
						break;

					default:
						break;
				}

				// Inform the recycler's adapter
				RecyclerView.Adapter adapter = recycler.getAdapter();

				// Every state change redraws all rows so each row's play state matches the
				// service.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0, so a broadcast without it rewinds the bar
					// and shows 0:00.
					int position = intent.getIntExtra("com.jalmelin.gematakbiridulfitri.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes the no-track string. When the service is stopped and
				// the title is not the no-track string, the new text is blanked, matching the
				// Stopped case so a late text broadcast does not bring a title back.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null)
				{
					if ((audioService.getState()
							== AudioService.State.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track))))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.jalmelin.gematakbiridulfitri.broadcast.ERROR".equals(action))
			{
				// Pass the error along
				final String errorMsg = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.extra.ERROR_MESSAGE");

				// The error message replaces the title; a broadcast without a message is ignored.
				if (errorMsg != null)
					setTrackTitle(errorMsg);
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
	 * Listen for notifications from SetRingtoneService
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			//noinspection StatementWithEmptyBody
			if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else //noinspection StatementWithEmptyBody
				if ("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Listen for notifications from PlaylistManager
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles the manager's answers: LOADED and EXPANDED replace the list and hand it to the
	 * service, NOT_LOADED falls back to expanding from resources, and ERROR only stops the refresh
	 * animation for a failed expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// list held before this broadcast; true when the service has no list or one with
				// the same id, and false when the service is not connected.
				boolean fullInit = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().hasSameId(playlist)));
				// The saved modes are read first and written over the loaded list's own modes, so
				// the user's latest choice wins over what was stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio530632_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyIncomingPlaylist runs before refreshPlaylistView so the carried-over
					// current index and player state are already on the list when rows are bound.
					applyIncomingPlaylist(playlist);
					// Inform the recycler's adapter
					refreshPlaylistView();
					// The playlist is here now: bring its items' cache states up to date.
					if (cacheServiceBound)
						startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED path saves here; the EXPAND request was started with
					// SAVE_AFTER_EXPANDING set to true.
					savePlaylist();

					// With fullInit the service gets the list a second time, after
					// applyIncomingPlaylist, and its start position is reset to 0.
					if (fullInit)
					{
						// Replace the current playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if ((audioService != null) && (isCurrentPlaylistActive())
							&& audioService.getState() == AudioService.State.Paused)
					{
						if (blinkTask != null)
						    blinkTask.start();
					}

				}
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Just expand it ourselves
				startPlaylistExpand();
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as in the LOADED branch, made before the expanded list replaces the
				// local one.
				boolean fullInit = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().hasSameId(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio530632_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyIncomingPlaylist(playlist);
					// Inform the recycler's adapter
					refreshPlaylistView();
					// The playlist is here now: bring its items' cache states up to date.
					if (cacheServiceBound)
						startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (fullInit)
					{
						// Replace the current playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not an expanded list was found, so the refresh animation ends
				// after every EXPANDED broadcast.
				stopRefreshProgress();
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status string that names no
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only a failed expand stops the refresh animation, since only
						// startPlaylistExpand starts it.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * For blinking the time text view
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the time label between visible and invisible; blinkOn records which
			// comes next.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});


	/*
	 * Return a track description
	 */
	private String describeItem(AudioItem item)
	{
		// Builds "title (album, artist, year)" with only the present parts, then a space and the
		// URL for web items. For example title "Intro", artist "Band", year "2001" and no album
		// give "Intro (Band, 2001)"; with no title the URL alone is used.
		String description = "";

		if (item != null)
		{
			if ((item.title != null)
					&& (item.title.length() > 0))
			{
				String trackLine = item.title;
				boolean hasAlbum = ((item.album != null)
						&& (item.album.length() > 0));
				boolean hasArtist = ((item.artist != null)
						&& (item.artist.length() > 0));
				boolean hasYear = ((item.year != null)
						&& (item.year.length() > 0));

				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title stays bare.
				if (hasAlbum || hasArtist || hasYear)
				{
					trackLine += " (";

					if (hasAlbum)
					{
						trackLine += item.album;

						if (hasArtist)
						{
							trackLine += ", ";
							trackLine += item.artist;
						}

						if (hasYear)
						{
							trackLine += ", ";
							trackLine += item.year;
						}
					}
					else if (hasArtist)
					{
						trackLine += item.artist;

						if (hasYear)
						{
							trackLine += ", ";
							trackLine += item.year;
						}
					}
					else if (hasYear)
						trackLine += item.year;

					trackLine += ")";
				}

				// The URL is appended only for web items, so asset or local tracks never put a
				// path in shared text.
				if (item.isWebUrl())
				{
					if (trackLine.length() > 0)
						trackLine += " ";

					trackLine += item.url;
				}

				description = trackLine;
			}
			else
			{
				if ((item.url != null)
						&& (item.url.length() > 0))
				{
					description = item.url;
				}
			}
		}

		// The description is wrapped in the listening_to format even when empty, so callers get
		// the formatted sentence in every case.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Request WRITE_EXTERNAL_STORAGE permission if needed, then set the sound
	 *
	 * @param type  The ringtone type
	 * @param index The index of the track in the playlist
	 */
	private void setSoundWithPermission(int type, int index)
	{
		// Save, in case we need to cancel
		pendingType = type;
		pendingIndex = index;

		// Three paths: show a rationale dialog first, request the permission directly, or act now
		// if it is already granted. The request code is the type, so onRequestPermissionsResult
		// maps 1, 2 and 3 back to the ringtone kinds and reads the index from pendingIndex.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display an explanation to the user *asynchronously*--
				// don't block this thread waiting for the user's
				// response! After the user sees the explanation, try
				// again to request the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio530632.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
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
						});
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
				// Types 1, 2 and 3 map to the ringtone, notification and alarm constants; any
				// other type does nothing but still clears the pending values.
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Start loading playlist
	 */
	private void startPlaylistLoad(long maxAge)
	{
		// The manager loads the saved file if it is newer than maxAge milliseconds and answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 to force a miss while
		// track info is involved and one day otherwise.
		Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.action.LOAD",
				null,
				this,
				Audio530632_PlaylistManager.class);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Fill in the track info fields
	 */
	private void setTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String shoutcastInfo;

		// The empty marker is compared by reference, so only the instance from TrackInfo.empty()
		// counts as no info.
		if ((trackInfo != null)
				&& (trackInfo != TrackInfo.empty()))
		{
			String newline = System.getProperty("line.separator");
			// With a song title the dialog title is the track title, a blank line and the song
			// title, for example "Radio", blank line, "Live"; without one it is the track title
			// alone.
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title
					+ newline
					+ newline
					+ trackInfo.getSongTitle()
					: item.title;
			// The status block lists on or offline, current and unique listeners, peak, maximum
			// and bitrate, each on its own line.
			StringBuilder builder = new StringBuilder();
			// A status of 0 shows offline, and any other value shows online.
			builder.append(getString((trackInfo.status != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline));
			builder.append(newline);
			builder.append(getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners,
					trackInfo.uniqueListeners));
			builder.append(newline);
			builder.append(getString(R.string.metadata_peak_listeners,
					trackInfo.peakListeners));
			builder.append(newline);
			builder.append(getString(R.string.metadata_max_listeners,
					trackInfo.maxListeners));
			builder.append(newline);
			builder.append(getString(R.string.metadata_bitrate,
					trackInfo.bitrate));
			shoutcastInfo = builder.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		// Artist, album and year are blanked here, so onPrepareDialog hides those rows for every
		// info source that goes through this method.
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Display track info
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		// The task and item are cleared at once rather than in the posted runnable, so the
		// progress dialog's cancel listener finds nothing to cancel once a result has arrived.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			// Work is posted to the handler made with this activity, so callers on other threads
			// can use this method; the order is dismiss progress, fill fields, reset scroll, then
			// show the info dialog.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss progress dialog
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					//noinspection deprecation
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * End the track info fetch: no task runs and no item waits
	 */
	void resetTrackState()
	{
		// Clears the same two fields as showTrackInfo but shows no dialog.
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Open the track info dialog at the top
	 */
	void updateTrackViews()
	{
		// A scroll of 0 makes onPrepareDialog open the description at its top.
		trackInfoScrollY = 0;
	}

	/**
	 * Drop the track info dialog of an earlier track, so that it is built anew
	 */
	void refreshTrackState()
	{
		// Removing the managed dialog makes the next showDialog go through onCreateDialog again,
		// inflating a new trackInfoView.
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Update shuffle icon
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// The icon is tinted with SRC_IN, so the color filter alone shows on or off: SEQUENTIAL
		// gets the normal icon in the inactive color, SHUFFLE keeps its drawable in the active
		// color.
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			int color = inactiveColor;

			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		// The local list is shuffled first; the service's list is then handled separately below.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode
					== Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle(); // Applies shuffle to the list of playlist items
		}

		Playlist currentList;

		if (audioService != null)
			currentList = audioService.getPlaylist();
		else
			currentList = null;

		if (currentList != null)
		{
			currentList.shuffleMode = shuffleMode;

			if (shuffleMode
					== Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only if isEqualTo says it differs from the
				// local list. A list that is the same instance as the local one, adopted in
				// onServiceConnected, was already shuffled above.
				boolean shuffle = (playlist != null) ? !currentList.isEqualTo(playlist) : true;

				if (shuffle)
					currentList.shuffle(); // Applies shuffle to the list of playlist items
			}
		}

		// Only the mode goes to preferences; getShuffleMode reads it back, so icons and menus
		// follow this value.
		updateShuffleIcon(shuffleMode);
		// Only the shuffle mode is saved, not the whole playlist
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// mode.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toast != null)
				&& (toast.length() > 0))
			showToast(toast);
	}

	/**
	 * Update repeat icon
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// Tapping the indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, drawn as the plain
		// icon in the inactive color, the repeat-one icon in the active color, and the plain icon
		// in the active color.
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			int color = inactiveColor;

			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		// Save the new mode with the service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Update the playlist
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// The service gets the mode before the local list and the icon, so playback follows it
		// even if this screen's list differs from the service's.
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toast != null)
				&& (toast.length() > 0))
			showToast(toast);
	}

	/**
	 * Show simple OK/ Cancel dialog
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves OK and Cancel and tells them apart by the button id it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Show play or pause button
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service is on this screen's list; for
		// example, while the service plays another screen's list this screen shows play.
		boolean correctList = playing && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (correctList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (correctList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Is this different from the last bad html we got?
	 */
	private boolean isNewBadHtml(String url)
	{
		// A null URL counts as not new, so onPrepareDialog shows empty info at once instead of
		// fetching.
		return (url != null)
				&& (!url.equals(lastBadHtml));
	}

	/**
	 * Request WRITE_SETTINGS permission, needed for Marshmallow and better
	 */
	private void requestWriteSettings(int type, int index)
	{
		// Save, in case we need to cancel
		pendingType = type;
		pendingIndex = index;
		// The settings screen is opened for this package; its result comes back in
		// onActivityResult under REQUEST_WRITE_SETTINGS, which resumes with the saved pendingType
		// and pendingIndex.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Launch settings to let user modify system settings for this app.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.jalmelin.gematakbiridulfitri"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
				});
	}

	/**
	 * Can we modify Settings?
	 * API >= 23
	 */
	private boolean canWriteSettings()
	{
		// Below Android M this is true without asking, since the per-app write-settings permission
		// exists only from M on.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| Settings.System.canWrite(this);
	}

	/**
	 * Show a toast, create if necessary
	 */
	private void showToast(String message)
	{
		// One Toast instance is reused, so a new message replaces the one on screen instead of
		// queueing behind it; null or empty messages show nothing.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Apply color to music toolbar
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		// -1 means take the color from the toolbar theme's primary text color; if that theme
		// attribute does not resolve, activeColor keeps its previous value.
		if (swatchColor == -1)
		{
			Context context = this;
			int resId = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);

			if (resId != 0)
			{
				context = ThemeUtils.createThemedContext(context, resId);
				swatchColor = ThemeUtils.getPrimaryTextColor(context);
				activeColor = swatchColor;
			}
		}
		else
			activeColor = swatchColor;

		// The inactive color starts equal to the active one and is dimmed through the toolbar
		// theme only when that theme resolves.
		inactiveColor = activeColor;
		Context context = this;
		int resId = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);

		if (resId != 0)
		{
			context = ThemeUtils.createThemedContext(context, resId);
			inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
		}

		ImageView playIcon = findViewById(R.id.play);

		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);

		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView timeCurrent = findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setTextColor(activeColor);

		ImageView prevIcon = findViewById(R.id.prev);

		if (prevIcon != null)
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = findViewById(R.id.next);

		if (nextIcon != null)
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive color here; updateShuffleIcon and
		// updateRepeatIcon recolor them for the current modes.
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = findViewById(R.id.time_total);

		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	/**
	 * Set track as ringtone
	 */
	private void setAsRingtone(int index, int type)
	{
		// Checks run in order: storage mounted, list present, valid index, not a live stream, and
		// a phone for the ringtone type, each failure showing its own toast.
		String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					// Is it a stream?
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio530632.this, getString(R.string.unable_to_set_live_stream,
								getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Phones only
					if (!isPhoneDevice()
							&& (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(Audio530632.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// Let the service do the job, the file may need to be downloaded first
					Intent intent = new Intent(Audio530632.this, SetRingtoneService.class);
					// The item, the list's folder and the type are all the service receives, so it
					// can find the file on its own.
					intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(Audio530632.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio530632.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Audio530632.this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Set total time, formatted
	 */
	private void setTotalTime(String total)
	{
		// Total time
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(total);
	}


	/**
	 * Play playlist track
	 *
	 * @param  index  Playlist track number (0-based)
	 */
	private void playTrack(int index)
	{
		// Save current list position
		if (playlist != null)
		{
			// The index is stored on the list first, so it is remembered even if nothing can be
			// played below.
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter by the same index; without an adapter or a connected
		// service nothing starts.
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index)
				: null;

		// Start/ restart the service
		if ((item != null)
				&& (audioService != null))
		{
			// The service is pointed at this list before the PLAY intent, so the TRACK_INDEX extra
			// refers to this list's order.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshControls take the now-playing text from
			// the service.
			trackTitleView = null;

			// If not bound yet, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls when the connection arrives.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshControls();
		}
	}

	/**
	 * Set Current position, formatted
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				// Only the three ringtone constants are accepted; callers pass those constants
				// only.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resId);
	}

	private void setTrackTitle(String text)
	{
		// Title
		statusText = text;

		// statusText is recorded even when the view is missing, so onSaveInstanceState can keep
		// it.
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio530632_PlaylistManager.class);
		// An expander with the list name and modes but no tracks is set as the manager's current
		// playlist before the request; the tracks travel as resource ids in the extras.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		// The same name is used by onCreate's local build.
		expander.name = "Audio530632/playlist_971242_810505_530632";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio530632_PlaylistManager.setCurrentPlaylist(expander.build());
		// The four arrays are matched by position: files, titles, descriptions and types.
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio530632_track_files);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio530632_track_titles);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio530632_track_descriptions);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio530632_track_types);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The animation starts after the request; the EXPANDED broadcast or an ERROR_EXPANDING
		// status ends it.
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Update recycler view, perform auto-play if needed
	 */
	private void refreshPlaylistView()
	{
		// Without the recycler nothing happens, including the auto-play below.
		if (recycler == null)
			return;

		// The adapter is made once with this activity as click and context menu listener; later
		// calls hand it the new list.
		if (recycler.getAdapter() == null)
			recycler.setAdapter(new AudioListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio530632));
		else
		{
			// Inform the recycler's adapter
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the first fully visible row saved by savePreferences, or 0 when none was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int pos = prefs.getInt(PREF_LAST_LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// Same auto-play rules as onServiceConnected: it plays only if the service is
				// stopped or paused on another list, and both flags are cleared either way.
				if (autoPlayTrack >= 0)
				{
					boolean currentPlaylistIsActive = playlist.hasSameId(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !currentPlaylistIsActive))
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean currentPlaylistIsActive = playlist.hasSameId(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !currentPlaylistIsActive))
						playTrack(0);

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Toolbar preferences file
	 */
	private SharedPreferences getPrefs()
	{
		// A named file rather than getPreferences, so the modes are not tied to this activity
		// class.
		return getSharedPreferences("com.jalmelin.gematakbiridulfitri.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Get RepeatMode preference
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null)
		{
			String repeatModeString = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			// valueOf returns a constant or throws, so the fallback chain below runs only when
			// getPrefs returns null.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		// The fallback tries the local list, then the service, then OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Get ShuffleMode preference
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null)
		{
			String shufflePlaylistModeString = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same as getRepeatMode: the fallback runs only when getPrefs returns null, ending in
			// SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(shufflePlaylistModeString);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Save preferences
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int childIndex = 0;
			// NO_POSITION, for example with an empty list, is stored as 0.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPos != RecyclerView.NO_POSITION)
				childIndex = firstPos;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					// The player state name and current index are stored only when a list exists;
					// the scroll index is stored either way.
					editor.putInt(PREF_LAST_LIST_INDEX,
							childIndex);

					if (playlist != null)
					{
						editor.putString(PREF_LAST_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(PREF_LAST_TRACK_INDEX,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Is the current AudioService playlist the same as the current local
	 * playlist?
	 */
	private boolean isCurrentPlaylistActive()
	{
		// False when either the service or the list is missing, or when the service's list has
		// another id.
		return ((audioService != null)
				&& (playlist != null)
				&& playlist.hasSameId(audioService.getPlaylist()));
	}
	/**
	 * Are we a phone device?
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so the ringtone menu item is then offered.
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Is the given cache file present?
	 */
	private boolean isCachedFileAvailable(String path)
	{
		// The path is resolved through the cache service, so without a connected service or with
		// an empty path the file counts as absent.
		return (audioCacheService != null)
				&& (path != null)
				&& (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Start refresh menu progress animation
	 */
	private void startRefreshProgress()
	{
		// Expanding the action view is what shows the animation; without the menu item the request
		// is kept in refreshProgress for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
		}
		else
			refreshProgress = true;
	}

	/**
	 * Stop refresh menu progress animation
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		// Cleared in every case so a pending start does not fire later after an explicit stop.
		refreshProgress = false;
	}

	/**
	 * Refresh controls based on state of AudioService
	 */
	private void refreshControls()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Controls are live only while the service works on this list; otherwise everything is
			// reset below.
			if ((audioService != null) && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);

				// With a track the seek bar range becomes the duration, and position and total are
				// shown; -1 from either becomes 0:00.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is shown or it is the
					// no-track text, so an error message set by the receiver survives.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");

					// Restarts progressUpdater, which stopped itself when playback last stopped.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; it seeks only for user drags and only while
				// this list is active, but it updates the time label either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistActive())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormat.format(progress));
							}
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Inactive state: bar disabled at zero, both times 0:00, no-track title, no blink,
				// and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinkTimer();
				// Inform the recycler's adapter
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Save playlist
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.action.SAVE",
				null,
				this,
				Audio530632_PlaylistManager.class);
		intent.putExtra("com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager reads the list from this static slot, so it must be set before the SAVE
		// intent is sent.
		Audio530632_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hand a newly loaded playlist to the service, keeping the current track
	 */
	private void applyIncomingPlaylist(Playlist incoming)
	{
		// Passes a newly loaded list to the service while keeping the service's current track.
		// Nothing happens without a service or list; if the service's list has a different id and
		// is not equal to this one, the service keeps its own list.
		if ((audioService != null) && (incoming != null))
		{
			// With no list in the service the incoming list is handed over directly, with no index
			// or state copied.
			Playlist currentList = audioService.getPlaylist();

			if (currentList != null)
			{
				Playlist.isLoggingEnabled();

				// Both callers have already set playlist to the incoming list, so this compares
				// the service's list with the incoming one; equal lists skip the index mapping.
				if (!currentList.isEqualTo(playlist))
				{
					if (!currentList.hasSameId(incoming))
						return;

					// The service list's own index is kept only if it still points at the item the
					// service is playing.
					int index = currentList.getCurrentIndex();

					if ((index == -1)
							|| !AudioItem.isSameTrack(currentList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							// Otherwise the playing item is looked up in the new list, first as an
							// item and then by URL; for example, a track at index 3 that moved to
							// index 5 gives 5.
							index = incoming.indexOf(current);

							if (index == -1)
								index = incoming.indexOf(current.url);
						}
						else
							index = -1;
					}

					// An index not found, -1, leaves the incoming list's own index unchanged.
					if (incoming.isValidIndex(index))
						incoming.setCurrentIndex(index);
				}

				// The service's state is copied onto the list so savePreferences stores what the
				// player is really doing.
				incoming.playerState = audioService.getState();
			}

			// The service always receives the incoming list here, with its start position reset to
			// 0.
			audioService.setPlaylist(incoming);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reset seek/ time stuff for a new track
	 */
	private void resetSeekAndTime()
	{
		// Looked up again if onStop dropped the reference.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Reset status timer
	 */
	private void resetBlinkTimer()
	{
		if ((blinkTask != null)
				&& (currentTimeView != null))
		{
			// Stopping leaves the label visible, whichever blink phase it was in.
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/*
	 * ItemClickListener callback
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, for example RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called when a context menu for a playlist row is about to be shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The menu group id carries the action and the item id carries the row position;
		// onContextItemSelected reads both back. Groups 1 to 4 and 6 are added here, while groups
		// 11 to 19 are handled there but not added by this method.
		if ((playlist != null)
				&& (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone item appears only on phones, matching the check in setAsRingtone.
			if (ringtoneAllowed)
			{
				if (isPhoneDevice())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returns the activity title used for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Also called after plays and refreshes without using the result.
		return getString(R.string.Audio530632_activity_title);
	}

	/**
	 * Returns the activity type used for analytics
	 */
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

	/**
	 * This is not a detail page
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Return false if the user should not be able to go up (via the home
	 * button)
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Passes "material" as the style name the checker expects.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Return true to use the toolbar
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen is handled here; every request code also goes to the
		// superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			boolean goOn = canWriteSettings();

			if (goOn)
			{
				// If the user granted the setting, the saved request resumes and
				// setSoundWithPermission then asks for storage access; without a pending request
				// nothing happens.
				if ((pendingType != -1)
						&& (pendingIndex != -1))
				{
					setSoundWithPermission(pendingType, pendingIndex);
				}
			}
			else
			{
				// User canceled, reset
				pendingType = -1;
				// A refusal clears the pending request so a later permission result cannot act on
				// it.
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
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play resumes at the list's current index, or 0 with no list, and points the
				// service at this list even if it was playing another one.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int trackIndex = 0;

						if (playlist != null)
							trackIndex = playlist.getCurrentIndex();

						intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					break;

				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					break;

				case R.id.prev:
					// Prev and next go to the service only while it is on this list; otherwise
					// they just move the local index and redraw rows, without starting playback.
					if (isCurrentPlaylistActive())
						startService(new Intent(audioService.getPrevAction(),
								null,
								this,
								audioService.getClass()));
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isCurrentPlaylistActive())
						startService(new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass()));
					else if (playlist != null)
					{
						// MANUAL marks this as a user step, as opposed to an automatic advance.
						playlist.next(Playlist.Advance.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// The toggle reads the saved mode, not the list's field, so it follows the
					// same source as the icon.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
				}
				break;

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, each
					// with a toast.
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Called when a context menu item is clicked
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu; -1 marks an item that is not
		// a row action.
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		Intent intent;

		switch (item.getGroupId())
		{
			// Each sound kind first checks the write-settings permission; without it the system
			// screen is opened and the request resumes in onActivityResult.
			case 1:
				// Set ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, index);
					else
						requestWriteSettings(1, index);
				}
				break;

			case 2:
				// Set notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, index);
					else
						requestWriteSettings(2, index);
				}
				break;

			case 3:
				// Set alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, index);
					else
						requestWriteSettings(3, index);
				}
				break;

			case 4:
				// Share
				if (shareAllowed)
				{
					// The share text comes from describeItem; an empty result falls back to the
					// listening_to sentence with the app name.
					intent = null;

					// Got playlist?
					if (playlist != null)
					{
						// Item exists?
						AudioItem track = playlist.getItem(index);

						if (track != null)
						{
							String trackLine = describeItem(track);

							if (trackLine.length() == 0)
								trackLine = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLine);
						}
						else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null)
					{
						// Only the item is recorded here; showing DIALOG_PROGRESS calls
						// onPrepareDialog, which starts the fetch.
						gettingTrackInfo = track;
						//noinspection deprecation
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case 11:
				// Download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if ((audioItem != null)
							&& audioItem.isDownloadable()
							&& (!audioItem.type.isLiveStream()))
					{
						// Create a play command that will start this file once downloaded
						int autoPlayCommand = IdGenerator.nextId();
						// Builds a PLAY command for AudioService that the cache service fires once
						// the download is done; it carries the row index, list id, manager action
						// prefix, title and a nested PendingIntent that reloads the playlist file
						// first.
						Playlist currentList = playlist;
						String title = audioItem.title;
						// The intent targets AudioService with the package's play action, not
						// audioService.getPlayAction, so it works without a bound service.
						Intent cacheActionsIntent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.PLAY", null, this, AudioService.class);
						cacheActionsIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TRACK_INDEX", index);
						cacheActionsIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);

						if (currentList != null)
							cacheActionsIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_ID",
									currentList.id);

						cacheActionsIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_MANAGER_PREFIX",
								Audio530632_PlaylistManager.getActionPrefix());

						if ((title != null)
								&& (!title.isEmpty()))
							cacheActionsIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.TITLE", title);

						// A fresh IdGenerator id is used as each PendingIntent's request code, so
						// the load intent and the play command are not matched to earlier
						// PendingIntents with equal intents; flag 0 would otherwise return an
						// existing one.
						Intent cacheLoadIntent =
								Audio530632_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						cacheActionsIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(),
										cacheLoadIntent, 0));
						// getService can return null, in which case a toast reports it and the
						// download is not started.
						PendingIntent dataIntent = PendingIntent.getService(this, autoPlayCommand,
								cacheActionsIntent, 0);

						if (dataIntent == null)
						{
							Toast.makeText(Audio530632.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY and the play command starts it.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url,
									false,
									true,
									dataIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI",
									audioItem.url);
							serviceIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY",
									true);
							serviceIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY_INTENT",
									dataIntent);
							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				// Download only
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if ((audioItem != null)
							&& audioItem.isDownloadable()
							&& (!audioItem.type.isLiveStream()))
					{
						// Download only: queued on the bound service, or sent as a DOWNLOAD intent
						// with AUTOPLAY false.
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.url);
						else
						{
							Intent dataIntent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							dataIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI",
									audioItem.url);
							dataIntent.putExtra("com.jalmelin.gematakbiridulfitri.extra.AUTOPLAY",
									false);
							startService(dataIntent);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if ((playlist != null)
						&& (audioCacheService != null))
				{
					// Cancel works only with a bound cache service; there is no intent fallback
					// here.
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;

			case 14:
			case 15:
				// Groups 14 and 15 both play the row.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the row is the current track of the list the
				// service is on.
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.hasSameId(audioService.getPlaylist())
						&& playlist.isCurrent(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.hasSameId(audioService.getPlaylist())
						&& playlist.isCurrent(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				// Restart from the beginning
				if ((audioService != null)
						&& (playlist != null))
				{
					boolean reset = false;

					// For the current track the player seeks to 0 and the stored progress is
					// cleared; for another row only the stored progress is cleared, which needs a
					// bound cache service.
					if (playlist.hasSameId(audioService.getPlaylist())
							&& playlist.isCurrent(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(index), 0);

						reset = true;
					}
					else if (audioCacheService != null)
					{
						// The progress is stored by URL, so the row redraw below shows it
						// restarted.
						audioCacheService.setProgress(playlist.getUrl(index), 0);
						reset = true;
					}

					if (reset)
					{
						// Inform the recycler's adapter
						RecyclerView.Adapter adapter = recycler.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				// Delete cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Deletion goes to the bound service, or as a DELETE intent when it is not
						// bound.
						if (audioCacheService != null)
							audioCacheService.deleteItem(audioItem.url);
						else
						{
							intent = new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.FROM_URI",
									audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Called when the activity is first created
	 *
	 * @param savedInstanceState If the activity is being re-initialized after previously being shut down then
	 *                           this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 *                           Otherwise it is null
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup runs in this order: broadcast manager, title, control bar, buttons, recycler, app
		// id, saved state, launch extras, list source, volume, ads, rotation, colors.
		super.onCreate(savedInstanceState);
		// Get broadcast manager instance
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio530632_activity_title);
		// Control-bar
		ViewStub viewStub = findViewById(R.id.music_controls);

		// The stub is inflated with NO_ID so the inflated layout keeps its own ids, which the
		// button lookups below rely on.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View controlView = viewStub.inflate();

			if (controlView == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause button
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		pauseButton.setOnClickListener(this);

		// Prev button
		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		// Next button
		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// Shuffle button/ indicator
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		// Repeat button/ indicator
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Configure the recycler view
		recycler = findViewById(R.id.recycler);
		// If the size/ content of a given row and its children isn't going
		// to change, this call can improve performance
		recycler.setHasFixedSize(true);
		// Layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// The app id is read once per instance and kept for the share fallback text.
		if (appId == -1)
			appId = AppInfo.getAppId(this);

		boolean findingTrackInfo = false;

		// Restores the track info fields and flags saved by onSaveInstanceState, using the same
		// keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info was being fetched
			findingTrackInfo = (gettingTrackInfo != null);
			// Track info metadata
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The restored title is shown at once, before any service state arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean notifyIntent = false;
		Intent intent = getIntent();

		if (intent != null)
		{
			// AutoPlayTrack is the row to play, -1 for none; fromNotification marks a launch from
			// the playback notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			notifyIntent = intent.getBooleanExtra(
					"fromNotification", false);
		}

		// For example a launch from the app's menu gives true, while a rotation or a notification
		// tap gives false.
		autoPlayPending = ((savedInstanceState == null) && (!notifyIntent));

		// If the manager is idle: an expandable list is loaded through the manager, and a plain
		// one is built here from the arrays and shown at once. If it is busy, the answer arrives
		// through the receiver registered in onStart.
		if (!Audio530632_PlaylistManager
				.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio530632_track_types,
					R.array.Audio530632_track_files);

			// needRefresh makes onCreateOptionsMenu keep the refresh action.
			if (playlistExpandable)
			{
				needRefresh = true;
				findingTrackInfo = showingTrackInfo || findingTrackInfo;
				// Force a fresh load while track info is involved
				long maxAge = (findingTrackInfo ? 0
						: TimeUnit.DAYS.toMillis(1));
				// A max age of 0 forces a fresh load while track info is shown or being fetched;
				// otherwise a saved file up to one day old is used.
				startPlaylistLoad(maxAge);
			}
			else
			{
				// The non-expandable path adds the tracks itself and builds the list without the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio530632/playlist_971242_810505_530632";
				expander = expander.addTracks(this, R.array.Audio530632_track_files,
						R.array.Audio530632_track_titles,
						R.array.Audio530632_track_descriptions,
						R.array.Audio530632_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// An operation is in progress
			if (savedInstanceState == null)
			{
				// On a fresh start during a manager operation, the flags are worked out here;
				// after recreation the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio530632_track_types,
						R.array.Audio530632_track_files);
				needRefresh = playlistExpandable;
			}

			// The refresh animation starts only for an expand in progress, not for a load.
			if (Audio530632_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display rotation is stored on each creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// -1 takes the control colors from the toolbar theme until onToolbarSwatchReady gives real
		// ones.
		applyToolbarTheme(-1);
	}

	/*
	 * Create the track info and progress dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int index)
	{
		Dialog d = null;

		switch (index)
		{
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;

			// Cancelling the progress dialog stops a running fetch and forgets the item, so no
			// result dialog follows.
			case DIALOG_PROGRESS:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				d = progressDlg;
				break;

			default:
				d = super.onCreateDialog(index);
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareVisible the share action is always shown with its icon; otherwise it is
		// removed.
		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh action stays only when needed; a deferred start from startRefreshProgress
		// runs now that refreshItem exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshProgress)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument variant finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String toast = null;
		// handled false lets the superclass see the item too; the shuffle items set it even after
		// acting, and toast stays null so no toast shows for menu choices.
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, toast);
				else
					handled = false;

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
				else
					handled = false;
				break;

			// Share text comes from the service's now-playing text plus a web URL, else from the
			// list's current item, else the app name.
			case R.id.share:
				toast = "";

				// Playing, share what's playing
				if ((audioService != null)
						&& audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null)
							&& nowPlaying.length() > 0
							&& (!nowPlaying.equals(getString(R.string.no_track))))
						toast = getString(R.string.listening_to, nowPlaying);

					// Current AudioItem?
					AudioItem currentItem = audioService.getCurrentItem();

					// The URL is added only for web items, after a space when some text already
					// exists.
					if (currentItem != null)
					{
						if (currentItem.isWebUrl())
						{
							if (toast.length() > 0)
								toast = toast + " ";

							toast = toast + currentItem.url;
						}
					}
				}
				else // If stopped, track title
					if (playlist != null)
				{
					// With no current index the text stays empty and the app name fallback is
					// used.
					if (playlist.getCurrentIndex() != -1)
						toast = describeItem(playlist.getCurrentItem());
				}

				// Any path that left the text empty ends with the listening_to sentence and the
				// app name.
				if (toast.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appId);
					toast = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, toast);
				startActivity(shareIntent);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt so refreshPlaylistView
				// can return to it.
				savePreferences();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
		}

		// Items this method did not handle, or marked unhandled, go to the superclass; its true
		// result wins.
		if (!handled)
			if (super.onOptionsItemSelected(item))
				return true;

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves scroll, player state and current index each time the screen leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Prepare a dialog for display
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dlg)
	{
		super.onPrepareDialog(dialogId, dlg);

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// Fills the dialog only while showingTrackInfo is set and the view exists; each
				// section is shown only when its text is non-empty.
				if ((showingTrackInfo)
						&& (trackInfoView != null))
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						// An empty title falls back to the no-title string.
						String title = (trackInfoTitle != null)
								&& (trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);

					// Each optional section hides its heading, divider and text together so no
					// empty labels remain.
					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null)
							&& (trackInfoYear.length() > 0))
					{
						// Release year
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the state of the scroll view
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text is laid out; a
								// scroll set right away could be clamped to the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_PROGRESS:
				// Picks the fetch by item kind. Streams use TrackInfoLoader, unless the URL
				// equals lastBadHtml, in which case the dialog shows empty info at once. Assets
				// use TrackInfoTask on the asset's file descriptor. Everything else uses
				// TrackDownloadTask. Each listener ends in showTrackInfo.
				final AudioItem nowTrack = gettingTrackInfo;

				// Managed dialogs call this each time they are shown, including after recreation,
				// so the fetch restarts from gettingTrackInfo restored from the bundle.
				if (nowTrack != null)
				{
					if (nowTrack.type.isLiveStream())
					{
						// Fetch the stream status, unless it's the same bad html as before
						if (isNewBadHtml(nowTrack.url))
						{
							// The task is kept in trackInfoTask so the progress dialog's cancel
							// and onDestroy can stop it.
							gettingTrackInfo = nowTrack;
							TrackInfoLoader shoutcastTask = new TrackInfoLoader(new Audio530632_StreamInfoListener(this, nowTrack));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{nowTrack.url});
						}
						else
							showTrackInfo(nowTrack, TrackInfo.empty());

						break;
					}

					// Non-stream items share one callback type for assets and remote files.
					gettingTrackInfo = nowTrack;
					InfoCallback listener = new Audio530632_TagsCallback(this, nowTrack);

					if (nowTrack.isAsset())
					{
						TrackInfoTask assetTask = new TrackInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							// Asset paths are prefixed with the list's folder when one is set, for
							// example folder "a" and file "b.mp3" give "a/b.mp3".
							String fileName = nowTrack.url;
							String playlistFolder = playlist.folder;

							if ((playlistFolder != null)
									&& (!"".equals(playlistFolder)))
								fileName = playlistFolder + "/" + fileName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// If the asset can't be opened, basic info is shown instead, posted to
							// the UI thread.
							if (handler != null)
							{
								handler.post(new Audio530632_ShowBasicInfo(this, nowTrack));
							}
						}

						break;
					}

					// Every other item is fetched by URL with TrackDownloadTask.
					TrackDownloadTask remoteTask = new TrackDownloadTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{nowTrack.url});
				}
				else if (handler != null)
				{
					// Without an item an error is posted, which ends the progress state.
					handler.post(new Audio530632_ShowInfoError(this));
				}

				break;
		}
	}

	/**
	 * Check the current shuffle and repeat modes in the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				// Marks the radio items that match the saved modes each time the menu is shown.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem mode = subMenu.findItem(id);

				if (mode != null)
					mode.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Unknown modes fall back to the off item.
				int id = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}

				MenuItem mode = subMenu.findItem(id);

				if (mode != null)
					mode.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when user chooses to give or not give a permission
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 come from setSoundWithPermission; the row comes from
		// pendingIndex, since the result carries no index.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared after every result, granted or not, including codes
		// passed to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status re-expands, SAVED
		// reloads with a one-day age, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.restart();
			PlaylistStatus status = Audio530632_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				startPlaylistExpand();
			else
			{
				if (status == PlaylistStatus.SAVED)
					startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only records that the instance is being retained; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save dialog state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys must match the reads in onCreate exactly, or the values are lost on recreation.
		super.onSaveInstanceState(savedInstanceState);

		// Save the track info we're fetching
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		// Is a dialog being shown?
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the live view only while the dialog shows; otherwise the last
		// stored value is not saved.
		if ((showingTrackInfo)
				&& trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// Scroll position
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Track info metadata
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Refresh action state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		// Save playlist-able data
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Track/ Remote status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Called when the Activity is becoming visible to the user. Followed by
	 * onResume() if the activity comes to the foreground, or onStop() if it
	 * becomes hidden
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if ((!serviceBound)
				&& !bindRequested)
		{
			// Binding is requested once; bindRequested blocks a second bind until onStop unbinds.
			bindRequested = true;
			Intent intent = new Intent("com.jalmelin.gematakbiridulfitri.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.jalmelin.gematakbiridulfitri.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound with the player, and unbound in onStop.
		if (!cacheServiceBound)
			bindService(new Intent("com.jalmelin.gematakbiridulfitri.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// AudioService receiver
		if (audioReceiver == null)
		{
			// All three receivers are registered with the local broadcast manager and only once,
			// because onStop sets each field back to null.
			IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.broadcast.STATE_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
		}

		// SetRingtoneService receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalmelin.gematakbiridulfitri.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		// PlaylistManager receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalmelin.gematakbiridulfitri.Audio530632.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Update UI
		refreshControls();
	}

	/**
	 * Called when the activity is no longer visible to the user, because
	 * another activity has been resumed and is covering this one
	 */
	@Override
	protected void onStop()
	{
		// Work runs in a set order: stop blink, save the list unless the manager is saving or
		// expanding, cancel the sync, unbind both services, unregister receivers, drop view
		// references, stop the animation.
		super.onStop();

		// The blink starts again once the player is bound in onStart.
		resetBlinkTimer();

		// Save playlist
		if ((playlistExpandable)
				&& (!Audio530632_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		// The sync is cancelled before the cache service is unbound, and its result is then
		// dropped.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the service
		if (serviceBound || bindRequested)
		{
			// Unbinding here does not clear audioService, so its reference stays until the next
			// connection or onDestroy.
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}


		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// AudioService receiver
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// SetRingtoneService receiver
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// PlaylistManager receiver
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleanup
		trackTitleView = null;
		// Dropped views are found again by setTrackTitle and refreshControls after the next
		// onStart.
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Called once the toolbar colors are known
	 *
	 * @param swatchColor     - The toolbar swatch color, -1 if not specified
	 * @param foregroundColor - The color for the music controls, -1 to take it from the toolbar theme
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		// The control bar takes the toolbar color only when one is given; -1 leaves its background
		// as is.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlLayout = findViewById(R.id.music_controls);

			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}

		// A foreground of -1 makes applyToolbarTheme take the color from the toolbar theme.
		applyToolbarTheme(foregroundColor);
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
	 * Starts a CacheSyncTask, cancelling one that is still running so that one sync runs at a time.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// The activity must be set before execute, because doInBackground reads all its state
		// through this field.
		cacheSyncTask.activity = Audio530632.this;
		cacheSyncTask.execute();
	}

	/*
	 * A background task that syncs the cache item states with the playlist
	 * and the player
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Void, Object>
	{
		Audio530632 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			// Runs off the main thread, reading the activity's list and services; it returns true
			// when any cache state changed so the rows need a redraw.
			Playlist playlist = activity.playlist;
			boolean resync = false;

			if ((playlist != null)
					&& (activity.audioCacheService != null))
			{
				// Whether caching and downloading are allowed is read once per run, not per item.
				boolean cacheEnabled = NetworkPrefs.isCacheAvailable();
				boolean resumeDownloads = NetworkPrefs.isDownloadAllowed();

				// Service?
				if (activity.audioService != null)
				{
					// The now-playing item is only used when the service is on this list;
					// otherwise an empty item stands in for it.
					boolean currentPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem nowPlaying = currentPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int listSize = activity.playlist.size();

					// The loop checks isCancelled on every item so a newer sync or onStop ends it
					// early.
					for (int i = 0; (i < listSize) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;
							boolean isNowPlaying = item.isSameTrack(nowPlaying);

							if (activity.audioCacheService.isRegistered(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A marked item whose file is missing or whose cache is off is
								// unmarked; an unmarked DOWNLOADED item is marked if its file is
								// usable, or reset to NONE if not.
								if (cacheItem.marked)
								{
									// Drop the cached flag if the file can't be used
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)))
									{
										activity.audioCacheService.setMarked(url, false);
										resync = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
										activity.audioCacheService.setMarked(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);

									resync = true;
								}

								// The status is read from the item fetched above, before the
								// updates in this pass.
								CacheItem.Status state = cacheItem.status;

								// Queued downloads resume only when downloads are allowed and the
								// item is downloadable and not a live stream.
								if (resumeDownloads
										&& (state == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable()
											&& (!item.type.isLiveStream()))
										activity.audioCacheService.queueDownload(item.url);
								}
								else if (((state == CacheItem.Status.PLAYING)
										|| (state == CacheItem.Status.STREAMING))
										&& ((!currentPlaying) || (!isNowPlaying)))
								{
									// A row still marked PLAYING or STREAMING that is not what the
									// service is playing on this list becomes STOPPED.
									activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									resync = true;
								}
							}

							// Currently playing item?
							if (currentPlaying
									&& isNowPlaying)
							{
								// The playing row gets STREAMING, PLAYING or PAUSED from the
								// service; a service neither playing nor paused leaves it
								// unchanged.
								CacheItem.Status playState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playState = CacheItem.Status.STREAMING;
									else
										playState = CacheItem.Status.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;

									playState = CacheItem.Status.PAUSED;
								}

								activity.audioCacheService.setStatus(url, playState);
								resync = true;
							}
						}
					}
				}
				else
				{
					// No service, reset all known item states
					int listSize = activity.playlist.size();

					// Without a service only the marked and downloaded states are reconciled; play
					// states are left as stored.
					for (int i = 0; (i < listSize) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;

							if (activity.audioCacheService.isRegistered(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A marked item with a usable file needs no change and does not
								// count as a resync.
								if (cacheItem.marked)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
										continue;

									activity.audioCacheService.setMarked(url, false);
								}
								else
								{
									// Unmarked items are touched only when DOWNLOADED; others are
									// skipped.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;

									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
										activity.audioCacheService.setMarked(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}

								resync = true;
							}
						}
					}
				}
			}

			// The Boolean result is boxed into the Object return type and unboxed in
			// onPostExecute.
			return resync;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Rows are redrawn on the main thread only for a run that changed something and was
			// not cancelled.
			boolean resync = (Boolean) result;

			if ((!isCancelled())
					&& resync
					&& (activity.recycler != null))
			{
				final RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
