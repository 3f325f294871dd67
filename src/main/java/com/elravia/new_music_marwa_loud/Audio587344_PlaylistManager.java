/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the suffix
 * appended to getActionPrefix: loading goes through loadPlaylist, expanding builds a new playlist
 * from string-array resources, and saving goes through savePlaylist. Each step records a
 * PlaylistStatus through setStatus, which also persists it so the static checks can read it from
 * outside the service. The static currentPlaylist is replaced by a load or an expansion and is
 * read by expand and save, so those need a playlist loaded or set first. CANCEL skips the queue in
 * onStartCommand and flags the running workers.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587344_PlaylistManager extends IntentService
{
   /**
    * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
    * the STATUS extra. Volatile because onDestroy reads it on the main thread while the worker
    * thread writes it.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Worker of the current load or save, replaced on each call; onStartCommand and onDestroy read
    * it from the main thread to cancel it, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Builder of the current expansion, cancelled from the main thread in the same way as loader.
    */
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Static, so it outlives a single service instance: the result of one LOAD intent is the input
    * of a later EXPAND or SAVE intent.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only by a CANCEL intent in onStartCommand and not cleared anywhere in this class;
    * onHandleIntent checks it after a load and before an expansion.
    */
   private volatile boolean cancelled;

   public Audio587344_PlaylistManager()
   {
      // The name is given to the IntentService worker thread.
      super("Audio587344_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is 0, which turns off the
    * age check in loadPlaylist, so any readable saved playlist counts as fresh.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent playlistLoadIntent = new Intent(Audio587344_PlaylistManager.getActionPrefix() + "action.LOAD",
                                             null, context, Audio587344_PlaylistManager.class);
      playlistLoadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
      playlistLoadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return playlistLoadIntent;
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         try
         {
            // Time is taken before loading so that the load's own duration does not count toward
            // the playlist's age.
            long timeNow = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled loader sets no status here; onHandleIntent then records
            // CANCELLED_LOADING.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (!loader.isCancelled() && !loader.isFailed())
            {
               long ageMillis = timeNow - loader.timestamp;
               // A maxAgeMillis of 0 or less skips the check. Example: timestamp 1000 and now 5000
               // give an age of 4000; with a maximum of 3000 the playlist is STALE and null is
               // returned. A negative age, from a timestamp later than now, is treated as stale
               // too.
               if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);

               // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException fileEx)
         {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch has to
            // precede the IOException one, since FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioEx)
         {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so callers outside the service see the last recorded
    * step. UNKNOWN is returned when nothing is stored yet; setStatus stores status.name(), which
    * valueOf turns back into the constant.
    */
   static PlaylistStatus readStatus(ContextWrapper localContext)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = localContext.getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager",
                                                                  Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Every action and broadcast action is this prefix plus a suffix such as action.LOAD or
    * broadcast.ERROR, so senders and receivers must build them the same way.
    */
   static public String getActionPrefix()
   {
      return "com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.";
   }

   /**
    * Lets other code seed the static playlist that EXPAND and SAVE read.
    */
   static void setCurrentPlaylist(Playlist aPlaylist)
   {
      currentPlaylist = aPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // Starts true so that any path not reaching error = false (null playlist, null or empty
      // filename, or an IOException) ends in ERROR_SAVING and an error broadcast.
      boolean error = true;

      if (playlist != null && filename != null && !"".equals(filename))
      {
         // SAVING also keeps onDestroy from cancelling this loader in the middle of the write.
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }

         try
         {
            loader.save(this, filename);
            error = false;

            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only after save returned without throwing.
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(Audio587344_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(playlistSavedIntent);
         }
         catch (IOException ioEx)
         {
            ioEx.printStackTrace();
         }
      }

      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError(filename, null);
      }
   }

   /**
    * The status is kept in the field for broadcasts and written to shared preferences so the
    * static readStatus checks can see it. commit writes synchronously, so the value is saved before
    * the next step runs.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences prefs = getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager",
                                                     Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor settingsEditor = prefs.edit();
         if (settingsEditor != null)
         {
            settingsEditor.putString("STATUS", status.name());
            settingsEditor.commit();
         }
      }
   }

   /**
    * The STATUS extra is read from the field, so callers set the failure status first; FILENAME
    * and PLAYLIST_ID are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(Audio587344_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", status.name());

      if (filename != null)
      {
         errorIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null)
      {
         errorIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper localContext)
   {
      return (readStatus(localContext) == PlaylistStatus.EXPANDING);
   }

   /**
    * EXPANDING counts as busy for both loading and saving, since an expansion replaces
    * currentPlaylist and may be followed by a save.
    */
   static boolean isLoadingOrExpanding(ContextWrapper localContext)
   {
      PlaylistStatus statusNow = readStatus(localContext);
      return (statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper localContext)
   {
      PlaylistStatus statusNow = readStatus(localContext);
      return (statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained here because the service's Context is attached only by onCreate; every broadcast
      // path depends on this field.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; a pending or running load or expansion is marked
      // cancelled as the service goes away.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ((Audio587344_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
         {
            // LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
            // The default of 24 hours (86,400,000 ms) applies only when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                       24 * 60 * 60 * 1000L);

            if (filename != null && !"".equals(filename))
            {
               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

               // Any cancel seen after loading, whether the service flag or either worker's state,
               // turns the outcome into CANCELLED_LOADING, even if a playlist was read.
               if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
               {
                  // A null result carries its reason in status, as set by loadPlaylist: STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  if (loadedPlaylist == null)
                  {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction(Audio587344_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoadedIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", status.name());
                     notLoadedIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);

                     broadcastManager.sendBroadcast(notLoadedIntent);
                  }
                  else
                  {
                     if (loadedPlaylist != null)
                     {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio587344_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audio587344_PlaylistManager.currentPlaylist = loadedPlaylist;

                        loadedIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                     }
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);

                  broadcastError(filename, null);
               }
            }
            else
            {
               // A null or empty filename never reaches loadPlaylist.
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(filename, null);
            }
         }
         else if ((Audio587344_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
         {
            // EXPANDING is persisted first so isExpanding and the combined checks report it during
            // the build.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistIn = Audio587344_PlaylistManager.currentPlaylist;

            if (playlistIn != null)
            {
               String playlistId = playlistIn.id;

               Playlist playlistOut = null;
               boolean savePlaylist = false;

               // The four string arrays are later read by these ids from the app resources and
               // passed together to addTracks.
               int filesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

               String filenameOnFile = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
               // A null filename passes this test too, so SAVE_AFTER_EXPANDING is read;
               // savePlaylist then turns the null name into ERROR_SAVING.
               if (!"".equals(filenameOnFile))
               {
                  savePlaylist = intent.getBooleanExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               // A cancel that arrived before the expansion started stops here, reporting only the
               // playlist id.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, playlistIn.id);
                  return;
               }
               else
               {
                  if (playlistIn != null)
                  {
                     Resources resources = getResources();
                     if (resources != null)
                     {
                        expander = new Playlist.PlaylistBuilder(playlistIn.id, playlistIn.title);
                        if (expander != null)
                        {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);


                           playlistOut = expander.addTracks(files, titles, descriptions, trackTypes)
                                                 .build();
                        }
                     }
                  }
               }

               // The builder's own cancel state wins over a built result, so a cancelled expansion
               // is not published even if build returned a playlist.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, playlistId);
               }
               else if (playlistOut != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlistOut);

                  if (playlistOut != null)
                  {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(Audio587344_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Replaced before the broadcast, as in the load branch, so receivers read the
                     // expanded playlist.
                     Audio587344_PlaylistManager.currentPlaylist = playlistOut;

                     expandedIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", playlistOut.id);

                     broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving runs after PLAYLIST_EXPANDED is sent, so the persisted status then
                  // moves on to SAVING and SAVED or ERROR_SAVING.
                  if (savePlaylist)
                  {
                     savePlaylist(playlistOut, filenameOnFile);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // With no current playlist there is nothing to expand, and the error broadcast
               // carries neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError(null, null);
            }
         }
         else if ((Audio587344_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
         {
            // SAVE writes the static currentPlaylist under the given filename; savePlaylist sets
            // SAVING again and reports the outcome.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(Audio587344_PlaylistManager.currentPlaylist,
                         intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME"));
         }
         // CANCEL is handled in onStartCommand
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread before super queues the intent, so CANCEL takes
         // effect while earlier intents are still being handled instead of waiting its turn; the
         // queued CANCEL then matches no branch in onHandleIntent.
         if ((Audio587344_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
         {
            cancelled = true;

            // optimistically cancel workers immediately
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy cancelling any worker
            // still pending or running.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
