/*
 * Plays a playlist's tracks with one MediaPlayer at a time, driven by start intents and by the
 * player's own callbacks. onStartCommand dispatches the actions; play and startTrack release any
 * old player and prepare the current item from assets or its URL, onPrepared starts it,
 * onCompletion advances or stops, and errors go through fail. Each state and text change is copied
 * to the playlist and sent as a local broadcast. A static instance lets playlist loaders hand over
 * a loaded or expanded playlist, with the swap posted to the main thread.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a section hands over, in the foreground with a
 * notification that opens that section. It takes the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions
 * and reports its state, text, position and errors with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped until a track is requested, Preparing while prepareAsync runs, and Playing or Paused
     * only while a prepared player exists, which hasTrack and the position getters rely on.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.jalmelin.gematakbiridulfitri.audio.action.";
    private static final String EXTRA_PREFIX = "com.jalmelin.gematakbiridulfitri.extra.";
    private static final String BROADCAST_PREFIX = "com.jalmelin.gematakbiridulfitri.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' hooks. */
    private static volatile AudioService instance;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    /**
     * Used by the static hooks so playlist swaps and play calls run on the main thread, the same
     * thread as onStartCommand, rather than the caller's.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the getters and hooks see the latest reference from any thread.
     */
    private volatile Playlist playlist;
    private volatile State state = State.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /**
     * When set, setPlaylist starts the new playlist's current track at once.
     */
    private boolean autoPlay;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /** A PLAY request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track index to start once the playlist named by pendingPlaylistId arrives; it only
     * matters while that id is not null.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so onPlaylistLoaded and onPlaylistExpanded can reach the service; cleared in
        // onDestroy so later hooks do nothing.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Frees the player if the service goes away during a track.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so every equals test below fails and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        // NEXT and PREVIOUS start a track only when a playlist is held and it reports that it
        // moved; otherwise the request is dropped.
        if (getPlayAction().equals(action))
            onPlay(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action) && playlist != null && playlist.next(Playlist.Advance.MANUAL))
            startTrack();
        else if (getPrevAction().equals(action) && playlist != null && playlist.previous())
            startTrack();
        // Not sticky: once killed, the service is not restarted with a null intent, so playback
        // never resumes on its own.
        return START_NOT_STICKY;
    }

    /** Plays TRACK_INDEX; a PLAYLIST_ID that the service does not hold is loaded first. */
    private void onPlay(Intent intent) {
        // A missing index means the first track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Only a named playlist other than the one held is loaded first; without PLAYLIST_ID the
        // held playlist plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Any earlier waiting request is replaced, so only the latest PLAY that waits for a
            // load runs.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            try {
                // With no load intent the request still waits, and runs if onPlaylistLoaded later
                // delivers a playlist with this id.
                if (loadIntent != null)
                    loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled intent means the playlist will not arrive, so the waiting request is
                // dropped.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        Playlist list = playlist;
        if (list == null)
            return;
        // Resuming the paused current track continues from where it stopped without preparing
        // again; any other index starts that track afresh.
        if (state == State.Paused && index == list.getCurrentIndex()) {
            player.start();
            setState(State.Playing);
            return;
        }
        list.setCurrentIndex(index);
        startTrack();
    }

    /** Prepares and starts the playlist's current track. */
    private void startTrack() {
        // Only one player exists at a time, so the previous one is released before the next item
        // is read.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // With no current item, such as in an empty playlist, playback ends instead of preparing.
        if (item == null) {
            stop();
            return;
        }
        setNowPlayingText(describe(item));
        setState(State.Preparing);
        // Foreground starts before prepareAsync, so the service holds its notification while a
        // remote track buffers.
        startForeground(NOTIFICATION_ID, buildNotification());
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Every item that is not an asset counts as streaming, whatever its URL.
            streaming = !item.isAsset();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, and a null or empty folder
                // means the asset root: folder "takbir" with url "a.mp3" opens "takbir/a.mp3".
                try (AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
                player.setDataSource(item.url);
            // Preparation is asynchronous; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // I/O errors and runtime errors from setDataSource, such as illegal state or argument,
            // both end in the same stop and error broadcast.
            fail(item);
        }
    }

    /** @return "title (artist, album, year)" with the parts the item has, or its URL without a title. */
    private static String describe(AudioItem item) {
        // Example: title "A", artist "B", album null and year "" give "A (B)"; an empty title
        // falls back to the URL even when the other parts are set.
        if (item.title == null || item.title.isEmpty())
            return item.url;
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{item.artist, item.album, item.year})
            if (part != null && !part.isEmpty())
                details.append(details.length() > 0 ? ", " : "").append(part);
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not cleared here, so it stays in effect for every later prepared track
        // until it is changed.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC is the advance used at the end of a track, unlike the MANUAL one used for
        // NEXT; a false result stops playback.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            // TRACK_CHANGED is sent only for these automatic advances, before the new track is
            // prepared.
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            startTrack();
        }
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void fail(AudioItem item) {
        // Stopping first sends the Stopped STATE_CHANGED before the ERROR broadcast.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item.title != null ? item.title : item.url)));
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports where the seek landed, which can differ from the requested position.
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void pause() {
        // Ignored unless playing, so a PAUSE during Preparing has no effect.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        setNowPlayingText("");
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The held playlist keeps a copy of the player state in playerState.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category on the
        // intent has to be in the filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** @return A notification with the now-playing text that opens the playlist's section. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel is created on each call, and creating one
        // with an id that exists adds no second channel.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without an owner class, tapping the notification opens nothing.
        if (playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the
            // extras of one shared PendingIntent instead of making another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Hands a loaded playlist to a PLAY request that waits for it. Called from any thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so a service destroyed meanwhile is not looked up twice; with no
        // service the playlist is dropped.
        final AudioService service = instance;
        if (service != null)
            service.handler.post(() -> {
                // Only a playlist whose id matches the one waiting in onPlay is taken; the id is
                // cleared before play, so a second delivery does nothing.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            });
    }

    /**
     * Takes an expanded playlist in place of the one with its id that the service holds, with the
     * same modes and the track in play current, so that no section has to be open to hand it over.
     * Called from any thread.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null)
            service.handler.post(() -> {
                Playlist old = service.playlist;
                // The identity test skips the work when the same object is handed over again.
                if (expanded.hasSameId(old) && expanded != old) {
                    expanded.repeatMode = old.repeatMode;
                    expanded.shuffleMode = old.shuffleMode;
                    // Finds the track in play in the new list; if the index found is not valid,
                    // the expanded playlist keeps its own current index.
                    int index = expanded.indexOf(service.currentItem);
                    if (expanded.isValidIndex(index))
                        expanded.setCurrentIndex(index);
                    // The player keeps running; the new list only decides what plays next.
                    service.playlist = expanded;
                }
            });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; with auto play on, its current track starts. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (autoPlay && newPlaylist != null)
            play(newPlaylist.getCurrentIndex());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public State getState() {
        return state;
    }

    /** @return True if a track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** @return True if the track in play comes over the network. */
    public boolean isStreaming() {
        // A non-asset item counts as streaming only while it is prepared and playing or paused.
        return streaming && hasTrack();
    }

    /** @return The track's length in milliseconds, or -1 without one (or for a live stream). */
    public int getDuration() {
        AudioItem item = currentItem;
        return hasTrack() && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** @return The position in milliseconds, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Guarded by hasTrack because a player is only there, and prepared, in those states.
        if (hasTrack())
            player.seekTo(position);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // Without a playlist the defaults are repeat OFF and shuffle SEQUENTIAL.
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist; the mode lives on the playlist, so a new playlist brings its
        // own.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
