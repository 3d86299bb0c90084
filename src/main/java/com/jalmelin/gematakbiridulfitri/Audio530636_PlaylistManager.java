/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the result in a static current playlist that callers share. Each step sets a
 * PlaylistStatus that is held in a field and also committed to shared preferences, so other
 * components can poll it through the static status checks without binding to the service. A load
 * reads a file through a PlaylistLoader and may reject it as stale. An expand rebuilds the current
 * playlist from four string-array resources through a PlaylistExpander and can be followed by a
 * save. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name, and a cancel intent is handled on the main thread in onStartCommand so it can flag the
 * loader or expander that is running.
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

public class Audio530636_PlaylistManager extends IntentService
{
   public Audio530636_PlaylistManager()
   {
      // IntentService uses this name for the worker thread it creates.
      super( "Audio530636_PlaylistManager" );
   }

   // static constants
   public static String getActionPrefix()
   {
      // Action and broadcast constants below are built from this value when the class initialises.
      return "com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager.";
   }
   private static final String EXTRA_PREFIX = "com.jalmelin.gematakbiridulfitri.PlaylistManager.extra.";
   private static final String PREFS_NAME = "com.jalmelin.gematakbiridulfitri.Audio530636.PlaylistManager";
   /**
    * A load intent that has no max-age extra uses this value: 24 × 60 × 60 × 1000 = 86400000 ms.
    */
   private static final long DEFAULT_PLAYLIST_MAX_AGE_IN_MILLISECS = 86400000L; // one day

   // we broadcast certain intents to announce certain events in the lifecycle of a playlist
   private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // the playlist has just been loaded in from disk
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; // the playlist has just been expanded
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; // the playlist has just been saved
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // couldn't load playlist, probably doesn't exist
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // general error loading/expanding/saving

   private static final String ACTION_PREFIX = getActionPrefix();

   // used by the Service to read and write playlist files
   private volatile Playlist.PlaylistLoader playlistStore;

   // used by the Service to expand a playlist
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Holds the last value passed to setStatus. Broadcasts report it, and onDestroy reads it to
    * decide whether to leave the store alone.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel intent in onStartCommand, and checked by load and expand on the worker
    * thread.
    */
   private volatile boolean cancelled;

   /**
    * Created in onCreate, so no broadcast can be sent before the service has been created.
    */
   private LocalBroadcastManager broadcaster;

   // currently loaded playlist
   private static Playlist currentPlaylist;

   // static method used to generate the load intent that this PlaylistManager service responds to
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from here
    * accepts a file of any age.
    */
   static Intent createLoadIntent( final Context context, final String filename )
   {
      final Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audio530636_PlaylistManager.class );
      loadIntent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
      loadIntent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L );
      return loadIntent;
   }

   private static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";

   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   // getter and setter
   static void setCurrentPlaylist( Playlist playlist )
   {
      currentPlaylist = playlist;
   }
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   // status checks based on the status persisted in the shared preferences
   static boolean isExpanding( ContextWrapper ctxWrapper )
   {
      // Reads the persisted value rather than the field, so the answer reflects the last status
      // written even after the service has stopped.
      return Audio530636_PlaylistManager.getStatus( ctxWrapper ) == PlaylistStatus.EXPANDING;
   }
   static boolean isLoadingOrExpanding( ContextWrapper ctxWrapper )
   {
      final PlaylistStatus status = Audio530636_PlaylistManager.getStatus( ctxWrapper );
      return status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING;
   }
   static boolean isSavingOrExpanding( ContextWrapper ctxWrapper )
   {
      final PlaylistStatus status = Audio530636_PlaylistManager.getStatus( ctxWrapper );
      return status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING;
   }

   static PlaylistStatus getStatus( ContextWrapper ctxWrapper )
   {
      // Stays UNKNOWN when no status has ever been written. The stored string is parsed back with
      // valueOf, so it must be an enum name as written by setStatus.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sharedPreferences = ctxWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      if( sharedPreferences != null )
      {
         if( sharedPreferences.contains( "STATUS" ) )
         {
            status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS",  PlaylistStatus.UNKNOWN.name() ) );
         }
      }

      return status;
   }

   private void setStatus( PlaylistStatus status )
   {
      // The field is set first, so a broadcast sent right after this call reports the same status
      // that was persisted.
      this.status = status;
      final SharedPreferences sharedPreferences = this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      if( sharedPreferences != null )
      {
         final SharedPreferences.Editor editor = sharedPreferences.edit();
         if( editor != null )
         {
            editor.putString( "STATUS", status.name() );
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value. Every caller runs on the worker thread.
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Local broadcasts stay inside the app process, and every request outcome is sent through
      // this instance.
      broadcaster = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy()
   {
      // While a save is in progress the store is not marked cancelled. Otherwise a store that is
      // pending or running is marked cancelled.
      if( status != PlaylistStatus.SAVING && playlistStore != null )
      {
         if( playlistStore.isPending() || playlistStore.isRunning() )
         {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if( playlistExpander != null )
      {
         if( playlistExpander.isPending() || playlistExpander.isRunning() )
         {
            // The expander is cancelled whatever the status is.
            playlistExpander.cancel();
         }
      }

      super.onDestroy();
   }

   /**
    * Receivers read the STATUS extra to tell failures apart, for example ERROR_SAVING from
    * CANCELLED_EXPANDING. The filename and id are added only when they are known.
    */
   private void broadcastError( String filename, String id )
   {
      Intent intent = new Intent();
      intent.setAction( BROADCAST_ERROR );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
      if( filename != null )
      {
         intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
      }
      if( id != null )
      {
         intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", id );
      }
      broadcaster.sendBroadcast( intent );
   }

   /**
    * Returns the playlist, or null. On null the status gives the reason: NOT_FOUND, STALE or
    * ERROR_LOADING, or it stays LOADING if the loader was cancelled. The field is replaced first
    * so that a cancel from onStartCommand reaches this load.
    */
   private Playlist loadPlaylist( final String filename, final long maxAge )
   {
      Playlist playlist = null;
      playlistStore = new Playlist.PlaylistLoader();
      if( playlistStore != null )
      {
         try
         {
            // The time is taken before the read, so time spent loading does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            playlistStore.load( this, filename );
            if( playlistStore.isCancelled() || playlistStore.isFailed() )
            {
               // A failed read is an ERROR_LOADING; a cancel is left to the caller.
               if( playlistStore.isFailed() )
                  setStatus( PlaylistStatus.ERROR_LOADING );
               return playlist;
            }
            // Example: with the default max age of 86400000 and a timestamp 25 hours old, age is
            // 90000000 and the playlist is STALE. A timestamp in the future gives a negative age
            // and is also stale. A max age of 0 or less skips this check.
            long age = now - playlistStore.timestamp;
            if( maxAge > 0L && ( age < 0L || age > maxAge ) )
            {
               setStatus( PlaylistStatus.STALE );
               return null;
            }
            playlist = playlistStore.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // The audio service is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded( playlist );
         }
         catch( final FileNotFoundException e )
         {
            // This catch sits before the general IOException because FileNotFoundException is a
            // subclass of it.
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch( final IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }
      return playlist;
   }

   /**
    * Saves through a fresh PlaylistLoader that wraps the playlist. Success sends PLAYLIST_SAVED
    * with the filename, and any failure sends the error broadcast with status ERROR_SAVING.
    */
   private void savePlaylist( final Playlist playlist, final String filename )
   {
      // A null playlist, or a null or empty filename, fails at once without touching any file.
      if( playlist == null || filename == null || "".equals( filename ) )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
         return;
      }

      // SAVING is set before the store is replaced, so an onDestroy during the save leaves this
      // store's state untouched.
      setStatus( PlaylistStatus.SAVING );
      playlistStore = new Playlist.PlaylistLoader( playlist );
      if( playlistStore == null )
      {
         return;
      }

      try
      {
         playlistStore.save( this, filename );
         setStatus( PlaylistStatus.SAVED );
         Intent intent = new Intent();
         intent.setAction( BROADCAST_PLAYLIST_SAVED );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
         broadcaster.sendBroadcast( intent );
      }
      catch( IOException e )
      {
         e.printStackTrace();
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
   }

   /**
    * Called on the worker thread with one queued intent at a time, so load, expand and save never
    * overlap. A null intent is ignored.
    */
   @Override
   protected void onHandleIntent( final Intent intent )
   {
      if( intent != null )
      {
         final String action = intent.getAction();
         if( ACTION_LOAD.equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );
            final String playlistFilename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
            // Falls back to one day when the extra is absent, but createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_PLAYLIST_MAX_AGE_IN_MILLISECS );

            if( playlistFilename == null || "".equals( playlistFilename ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( playlistFilename, null );
            }
            else
            {
               // load the playlist and check whether it's missing or stale
               Playlist playlist = loadPlaylist( playlistFilename, maxAge );

               // A cancel takes priority over any result. Even a playlist that did load is then
               // not made current.
               if( cancelled || ( playlistStore != null && playlistStore.isCancelled() ) ||
                  ( playlistExpander != null && playlistExpander.isCancelled() ) )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( playlistFilename, null );
               }

               else if( playlist == null )
               {
                  // the playlist is missing, stale or unreadable so broadcast that
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                  broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  // Tells listeners why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
                  broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", playlistFilename );
                  broadcaster.sendBroadcast( broadcastIntent );
               }
               else
               {
                  // tell anyone listening, the newly loaded playlist is available for use
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                  broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  // Only a successful load replaces the current playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", playlistFilename );
                  broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlist.id );
                  broadcaster.sendBroadcast( broadcastIntent );
               }
            }
         }

         else if( ACTION_EXPAND.equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            // Expansion works on the playlist that was last loaded or expanded. If there is none,
            // it fails at once.
            final Playlist orig = currentPlaylist;
            if( orig == null )
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }

            else
            {
               // The id is kept so the cancel and error broadcasts below can name the playlist.
               final String id = orig.id;
               // The four ids name the string arrays handed to addTracks, in the order files,
               // titles, descriptions, types.
               final int filesResId = intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID", 0 );
               final int titlesResId = intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID", 0 );
               final int descsResId = intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
               final int typesResId = intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );
               final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
               // A null filename passes the empty check, so with the save flag set, savePlaylist
               // is still reached and reports ERROR_SAVING. An empty filename turns the save off.
               final boolean saveAfterExpand = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false );
               Playlist expanded = null;
               // A cancel that arrived before the resources are read stops here, before anything
               // is built.
               if( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, orig.id );
                  return;
               }
               else
               {
                  final Resources resources = getResources();
                  if( resources != null )
                  {
                     // Stored in the field before the arrays are read, so a cancel from
                     // onStartCommand can reach this expander while it builds.
                     playlistExpander = new Playlist.PlaylistExpander( orig.id, orig.name );
                     if( playlistExpander != null )
                     {
                        final String[] files = resources.getStringArray( filesResId );
                        final String[] titles = resources.getStringArray( titlesResId );
                        final String[] descs = resources.getStringArray( descsResId );
                        final String[] types = resources.getStringArray( typesResId );
                        // carry the original playlist's details over to the expanded one
                        playlistExpander.description = orig.description;
                        playlistExpander.author = orig.author;
                        playlistExpander.link = orig.link;
                        playlistExpander.image = orig.image;
                        playlistExpander.ownerClassName = orig.ownerClassName;
                        expanded = playlistExpander.addTracks( files, titles, descs, types ).build();
                     }
                  }
               }

               // Checked before the result, so a cancel during the build discards even a non-null
               // playlist.
               if( playlistExpander != null && playlistExpander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, id );
               }

               else if( expanded != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );
                  // The audio service receives the expanded playlist before it becomes current and
                  // is broadcast.
                  AudioService.onPlaylistExpanded( expanded );
                  if( expanded != null )
                  {
                     // tell anyone listening, the newly expanded playlist is available for use
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                     broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                     currentPlaylist = expanded;
                     broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", expanded.id );
                     broadcaster.sendBroadcast( broadcastIntent );
                  }
                  // The save runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING, then SAVED or ERROR_SAVING.
                  if( saveAfterExpand )
                  {
                     savePlaylist( expanded, filename );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, id );
               }
            }
         }

         else if( ACTION_SAVE.equals( action ) )
         {
            setStatus( PlaylistStatus.SAVING );
            final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
            // Saves the static current playlist. savePlaylist sets SAVING again unless its input
            // check fails first.
            savePlaylist( currentPlaylist, filename );
         }

         else if( ACTION_CANCEL.equals( action ) )
         {
            // cancelling is done in onStartCommand() so that it can interrupt any running task
         }
      }
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if( intent != null )
      {
         final String action = intent.getAction();
         // Runs on the main thread as soon as the intent is sent, while onHandleIntent would only
         // see it after the current request finishes.
         if( ACTION_CANCEL.equals( action ) )
         {
            cancelled = true;
            if( playlistStore != null )
            {
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( playlistExpander != null )
            {
               playlistExpander.cancel();
            }
            // Stopping the service triggers onDestroy, which also cancels a pending or running
            // loader and expander.
            stopSelf();
         }
      }

      // The cancel intent still reaches the queue through super, and onHandleIntent ignores it
      // there.
      return super.onStartCommand( intent, flags, startId );
   }
}
