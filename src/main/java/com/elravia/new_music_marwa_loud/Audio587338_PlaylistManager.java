package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, one
 * queued intent at a time. Each status change is also stored in shared preferences, so other
 * components can read it through readStatus without binding.
 */
public class Audio587338_PlaylistManager extends IntentService
{
   /**
    * Set in onCreate. Broadcasts sent through it stay inside this app.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Static so the playlist outlives each service instance, since an IntentService stops itself
    * once its queue is empty.
    */
   private static Playlist loadedPlaylist;
   /**
    * The volatile fields are written by onStartCommand on the main thread and read by
    * onHandleIntent on the worker thread.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   
   /**
    * Call this function to create an Intent for the action that loads a playlist from the file system.
    * @param context - the context used to build the Intent
    * @param filename - the filename of the playlist file to load
    * @return the Intent
    */
   @SuppressWarnings({ "unused" })
   static Intent createLoadIntent(Context context, String filename)
   {
      // The action must match the string onHandleIntent compares against. getActionPrefix returns
      // its prefix.
      Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.LOAD", null, context, Audio587338_PlaylistManager.class);
      intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
      // a max age of 0 accepts a saved playlist of any age
      intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   /**
    * Load a playlist from its save file
    * @param filename - The filename of the playlist save file
    * @param maxAgeMillis - If > 0, then use this playlist only if its age is at most this
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist loadedPlaylist = null;

      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile != null)
      {
         try
         {
            // The clock is read before the file, so the time the read takes is not counted in the
            // age.
            long currentTime = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return loadedPlaylist;
            // Example: saved at 1,000 and read at 61,000 gives an age of 60,000 ms, which is
            // accepted for any max age of at least 60,000.
            long age = currentTime - playlistFile.timestamp;
            // if max age is set, some saved playlists may be too old to use
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
            {
               loadedPlaylist = playlistFile.getPlaylist(this);
               
               setStatus(PlaylistStatus.FRESH);
               // AudioService hears of the playlist here, before the static field is set and
               // before the LOADED broadcast in onHandleIntent.
               AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            else
            {
               setStatus(PlaylistStatus.STALE);
               loadedPlaylist = null;
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) 
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return loadedPlaylist;
   }
   
   /**
    * Gets the status of the PlaylistManager.
    * @param contextWrapper
    * @return the status
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus state = PlaylistStatus.UNKNOWN;
   
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      {
         state = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }   
      return state;
   }

   /**
    * Gets the intent action prefix. This string prefixes any actions defined in the PlaylistManager class.
    * @return the action prefix.
    */
   public static String getActionPrefix()
   {
      return "com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.";
   }
/**
    * Sets the loaded playlist
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   /**
    * Save the given playlist with the given filename
    * @param playlist
    * @param filename
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null) return;
      try
      {
         playlistFile.save(this, filename);
         setStatus(PlaylistStatus.SAVED);

         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_SAVED");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
         broadcastManager.sendBroadcast(broadcastIntent);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   
   /**
    * Sets the status of the PlaylistManager and stores it in the shared preferences.
    * @param status
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences sharedPreferences = getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Broadcast an error message from the PlaylistManager
    * @param filename
    * @param playlistId
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null) broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   /**
    * Gets the loaded playlist (may be null or not correctly initialized)
    * @return - the loaded playlist
    */
   static Playlist getCurrentPlaylist()
   {
      return loadedPlaylist;
   }
   
   /**
    * Returns true if the PlaylistManager is expanding the loaded playlist.
    * @return expanding
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns true if the PlaylistManager is currently loading or expanding the loaded playlist.
    * @param contextWrapper
    * @return loading or expanding
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true if the PlaylistManager is currently saving or expanding the loaded playlist.
    * @return saving or expanding
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
      
   /**
    * A constructor is required, and must call the super IntentService(String)
    * constructor with a name for the worker thread.
    */
   public Audio587338_PlaylistManager()
   {
      super("Audio587338_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

    @Override
    public void onCreate()
    {
       super.onCreate();
       broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
    
    /**
     * A save in progress is not cancelled here, so a write already started can finish. An
     * expansion is cancelled regardless.
     */
    @Override
    public void onDestroy()
    {
       // stop any file operation or expansion that is still running
       if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
        
       super.onDestroy();
   } 
    
    /**
     * The cancel action is handled here at once, before the queued intents are processed
     */
  @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
        if (intent != null && "com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
           // Set on the main thread, so a LOAD or EXPAND still running or queued sees it even
           // though the cancel intent waits behind them.
           cancelled = true;
           // stop any file operation or expansion that is still running
           if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           if (playlistExpander != null) playlistExpander.cancel();
           stopSelf();
        }
        // The cancel intent is still queued, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

   @Override
   protected void onHandleIntent(Intent intent)
   {
       if (intent == null) return;
       
       final String action = intent.getAction();
       if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.LOAD".equals(action))
       {
          setStatus(PlaylistStatus.LOADING);
          String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
          // Without the extra, a saved playlist older than one day is not used: 24 * 60 * 60 *
          // 1000 = 86,400,000 ms. createLoadIntent always passes 0, which accepts any age.
          long maxAgeMillis = intent.getLongExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
          if (filename != null && !"".equals(filename))
          {
             Playlist playlist = loadPlaylist(filename, maxAgeMillis);
             // The result is dropped if a cancel arrived during the load, even when the file was
             // read.
             if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
             {
                if (playlist != null)
                {
                   // Broadcast a message notifying that the playlist has been loaded
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_LOADED");
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   // The static playlist is replaced only after a load that succeeded and was not
                   // cancelled.
                   loadedPlaylist = playlist;
                   broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                   broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                   broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                   Intent broadcastIntent = new Intent();
                   broadcastIntent.setAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   // This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING. It
                   // stays LOADING when the file read was cancelled.
                   broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", status.name());
                   broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                   broadcastManager.sendBroadcast(broadcastIntent);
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
             setStatus(PlaylistStatus.ERROR_LOADING);
             broadcastError(filename, null);
          }
       }
       else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.EXPAND".equals(action))
       {
          setStatus(PlaylistStatus.EXPANDING);

          // Get the id of the playlist to expand
          Playlist loadedPlaylist = getCurrentPlaylist();
          if (loadedPlaylist == null)
          {
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, null);
             return;
          }
          String playlistId = loadedPlaylist.id;
          
          Playlist expandedPlaylist = null;

          // Each id must name a string array resource. All four ids default to 0.
          int filesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off. A null filename does not, and savePlaylist then
          // reports ERROR_SAVING.
          boolean saveExpandedPlaylist = "".equals(filename) ? false : intent.getBooleanExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          if (cancelled)
          {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
             return;
          }
          else if (loadedPlaylist != null)
          {
             Resources resources = getResources();
             if (resources != null)
             {
                playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                if (playlistExpander != null)
                {
                   String[] files = resources.getStringArray(filesResId);
                   String[] titles = resources.getStringArray(titlesResId);
                   String[] descriptions = resources.getStringArray(descriptionsResId);
                   String[] types = resources.getStringArray(trackTypesResId);
                   expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                }
             }
          }
          // Cancellation is checked after building, so an expansion cancelled midway reports
          // CANCELLED_EXPANDING even when build returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
             setStatus(PlaylistStatus.EXPANDED);
             AudioService.onPlaylistExpanded(expandedPlaylist);
             
             if (expandedPlaylist != null)
             {
                // Broadcast a message notifying that the playlist has been expanded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one before the broadcast, so receivers
                // calling getCurrentPlaylist see it.
                Audio587338_PlaylistManager.loadedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
             }
             
             if (saveExpandedPlaylist)
             {
                // Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
             }
          }
          else
          {
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, playlistId);
          }
       }
       else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.SAVE".equals(action))
       {
          // savePlaylist sets SAVING again. A null loaded playlist ends in ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
          savePlaylist(loadedPlaylist, filename);
       }
       else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.CANCEL".equals(action))
       {
          // cancellation is handled in onStartCommand
       }
    }
}
