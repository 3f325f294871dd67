/*
 * Runs playlist work one request at a time on an IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with track data from string-array resources,
 * SAVE writes it back, and CANCEL stops whatever is running. Each step records its PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. The loaded or expanded playlist is kept in a static field shared
 * with the rest of the package and handed to AudioService, and EXPAND and SAVE act on that static
 * playlist, so a successful LOAD or setCurrentPlaylist must come first.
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

public class Audio587335_PlaylistManager extends IntentService
{
   /**
    * Base for action and broadcast names; with its trailing dot removed it also names the
    * preferences file.
    */
   public static final String PREFIX =
      "com.elravia.new_music_marwa_loud.Audio587335.PlaylistManager.";

   // Extras use a shorter prefix than actions and broadcasts.
   private static final String EXTRA_PREFIX =
      "com.elravia.new_music_marwa_loud.PlaylistManager.extra.";

   public static final String BROADCAST_PLAYLIST_LOADED =
      PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
      PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =
      PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR =
      PREFIX + "broadcast.ERROR";

   private static final String ACTION_LOAD =
      PREFIX + "action.LOAD";

   private static final String ACTION_EXPAND =
      PREFIX + "action.EXPAND";

   private static final String ACTION_SAVE =
      PREFIX + "action.SAVE";

   private static final String ACTION_CANCEL =
      PREFIX + "action.CANCEL";

   static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";

   public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";

   private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";

   private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";

   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

   private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";

   /**
    * PREFIX ends in "PlaylistManager.", so this is the same text without the final dot.
    */
   static final String PREF_NAME = PREFIX.substring(0, PREFIX.length()-1);

   private static final String PREF_STATUS = "STATUS";

   // Initialize to UNKNOWN to avoid null-checks.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set by CANCEL on the main thread in onStartCommand and read by the worker thread in
    * onHandleIntent, hence volatile; nothing in this class sets it back to false, so it stays true
    * for the rest of this service instance.
    */
   private volatile boolean cancelled;

   /**
    * Loader of the latest load or save; CANCEL and onDestroy mark it CANCELLED so its I/O can
    * stop.
    */
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Builder of the latest expansion; it is kept after the expansion finishes, so a later LOAD in
    * the same instance also checks whether it was cancelled.
    */
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Created in onCreate, so broadcasts can only be sent once the service exists.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Static so it outlives each service instance; LOAD and EXPAND replace it before broadcasting,
    * so receivers calling getCurrentPlaylist see the new playlist.
    */
   private static Playlist currentPlaylist = null;

   public Audio587335_PlaylistManager()
   {
      super("Audio587335_PlaylistManager");
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context,
         Audio587335_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * EXPANDING counts here and also in isSavingOrExpanding, so both report true during an expansion.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
   {
      PlaylistStatus status = readStatus(context_wrapper);
      return status == PlaylistStatus.LOADING
         ||  status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context_wrapper)
   {
      PlaylistStatus status = readStatus(context_wrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
   {
      PlaylistStatus status = readStatus(context_wrapper);
      return status == PlaylistStatus.SAVING
         ||  status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored enum name
    * back through valueOf.
    */
   static PlaylistStatus readStatus(ContextWrapper context_wrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context_wrapper.getSharedPreferences(
         PREF_NAME, Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(PREF_STATUS))
      {
         status = PlaylistStatus.valueOf(prefs.getString(
            PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; a
    * cancelled load returns null without setting a status and leaves that to the caller.
    */
   private Playlist loadPlaylist(String filename, long max_age_millisecs)
   {
      // Load the playlist.
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();

      if (loader == null)
      {
         return playlist;
      }

      try
      {
         // The time is taken before loading, so the age is measured from when the request started,
         // not from when reading ended.
         long current_time_millis = System.currentTimeMillis();

         loader.load(this, filename);

         // Playlist could have been cancelled during load.
         if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
         if (loader.isCancelled() || loader.isFailed())
         {
            return playlist;
         }

         if (max_age_millisecs > 0)
         {
            // Example: with a 86,400,000 ms limit, a file stamped 90,000,000 ms ago is stale, and
            // a timestamp ahead of the clock gives a negative age that is also treated as stale.
            long age_millisecs = current_time_millis - loader.timestamp;
            if (age_millisecs < 0 || age_millisecs > max_age_millisecs)
            {
               // Device clock went backwards in time or stale playlist.
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
         }

         // Only a complete load that passed the age check reaches here; AudioService gets the
         // playlist before onHandleIntent sends the LOADED broadcast.
         playlist = loader.getPlaylist(this);
         setStatus(PlaylistStatus.FRESH);

         // Pass current playlist to AudioService.
         AudioService.onPlaylistLoaded(playlist);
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

      return playlist;
   }

   /**
    * The do/while(false) block lets each failed check break out to the shared ERROR_SAVING path;
    * only success returns early, after broadcasting SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String save_filename)
   {
      do
      {
         // A missing playlist or a null or empty filename counts as a save error.
         if (playlist == null || save_filename == null
            || "".equals(save_filename))
         {
            break;
         }

         // Set here as well because the EXPAND path calls this method without marking SAVING
         // first.
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }

         try
         {
            loader.save(this, save_filename);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            break;
         }

         setStatus(PlaylistStatus.SAVED);

         Intent intent = new Intent();
         intent.setAction(this.BROADCAST_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, save_filename);
         this.broadcastManager.sendBroadcast(intent);

         return;
      } while (false);

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(save_filename, null);
   }

   /**
    * commit() writes synchronously, so a readStatus call from another component right afterwards
    * sees the new value; the field copy is what the broadcasts report.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences prefs = this.getSharedPreferences(
         PREF_NAME, Context.MODE_PRIVATE);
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
    * Each error broadcast carries the current status name, so receivers can tell which step
    * failed; the filename and playlist id are added only when they are known.
    */
   private void broadcastError(String filename, String playlist_id)
   {
      Intent intent = new Intent();

      intent.setAction(this.BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlist_id != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
      {
         return;
      }

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // Load the playlist from storage.
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; intents from
         // createLoadIntent always pass 0 instead.
         long max_age_millisecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

         do
         {
            if (filename == null || "".equals(filename))
            {
               break;
            }

            Playlist playlist = null;
            playlist = loadPlaylist(filename, max_age_millisecs);
            // Checked after loading because a cancel can arrive while load runs; the expander
            // check also catches a cancel from an earlier expansion in this instance.
            if (this.cancelled
               || (this.loader != null && this.loader.isCancelled())
               || (this.expander != null && this.expander.isCancelled()))
            {
               // Playlist manager was cancelled externally.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null)
            {
               if (playlist != null)
               {
                  Intent local_broadcast = new Intent();
                  local_broadcast.setAction(
                     this.BROADCAST_PLAYLIST_LOADED);
                  local_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before sending, so receivers of LOADED can read it through
                  // getCurrentPlaylist.
                  currentPlaylist = playlist;
                  local_broadcast.putExtra(EXTRA_FILENAME, filename);
                  local_broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcastManager.sendBroadcast(local_broadcast);
               }

               return;
            }

            // Not loaded: report the status set while loading.
            Intent local_broadcast = new Intent();
            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
            local_broadcast.setAction(this.BROADCAST_PLAYLIST_NOT_LOADED);
            local_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            local_broadcast.putExtra(EXTRA_STATUS, this.status.name());
            local_broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(local_broadcast);
            return;
         } while (false);

         // Reached only when the filename is missing or empty.
         setStatus(PlaylistStatus.ERROR_LOADING);
         broadcastError(filename, null);
      }
      else if (ACTION_EXPAND.equals(action))
      {
         // Load playlist description and track info from resources.
         setStatus(PlaylistStatus.EXPANDING);
         // Works on the playlist left by an earlier LOAD or setCurrentPlaylist; without one it
         // ends in ERROR_EXPANDING, and the broadcast carries neither filename nor id.
         Playlist playlist = currentPlaylist;
         do
         {
            if (playlist == null)
            {
               break;
            }

            final String playlist_id = playlist.id;
            // The four resource ids, the filename and the save flag all come from intent extras,
            // and each id is 0 when its extra is absent.
            final int titles_res_id =
               intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id =
               intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id =
               intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final int files_res_id =
               intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final String filename =
               intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test; savePlaylist then rejects it and
            // reports ERROR_SAVING.
            final boolean save_after_expanding = (!"".equals(filename)
               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
               ? true : false;

            Playlist expanded = null;
            if (this.cancelled)
            {
               // Playlist manager was cancelled externally.
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else
            {
               Resources resources = (playlist == null) ? null : getResources();
               if (resources != null)
               {
                  this.expander = new Playlist.PlaylistBuilder(playlist.id,
                     playlist.title);
                  if (this.expander != null)
                  {
                     String[] files = resources.getStringArray(files_res_id);
                     String[] titles = resources.getStringArray(titles_res_id);
                     String[] descriptions =
                        resources.getStringArray(descriptions_res_id);
                     String[] track_types =
                        resources.getStringArray(track_types_res_id);


                     // Build the playlist.
                     expanded = this.expander
                        .addTracks(files, titles, descriptions, track_types).build();
                  }
               }
            }

            // Checked after building because CANCEL calls expander.cancel() from the main thread
            // while build may still be running.
            if (this.expander != null && this.expander.isCancelled())
            {
               // Playlist manager was cancelled externally.
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist_id);
               return;
            }
            else if (expanded == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlist_id);
               return;
            }

            // Pass the playlist that was expanded to AudioService.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the EXPANDED broadcast, and any save
            // comes after both.
            AudioService.onPlaylistExpanded(expanded);

            // Notify the expanded playlist.
            if (expanded != null)
            {
               Intent local_broadcast = new Intent();
               local_broadcast.setAction(this.BROADCAST_PLAYLIST_EXPANDED);
               local_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // New, expanded playlist.
               currentPlaylist = expanded;
               local_broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
               this.broadcastManager.sendBroadcast(local_broadcast);
            }

            if (save_after_expanding)
            {
               // The status then moves to SAVING and on to SAVED or ERROR_SAVING, replacing
               // EXPANDED.
               savePlaylist(expanded, filename);
            }

            return;
         } while (false);

         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, null);
      }
      else if (ACTION_SAVE.equals(action))
      {
         // Saves whatever playlist is current when this intent is handled; with no playlist, or a
         // null or empty filename, it ends in ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Handled in onStartCommand(), nothing to do.
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
    * is still busy instead of waiting its turn; every intent, CANCEL included, is still passed to
    * super and queued.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      do
      {
         if (intent == null)
         {
            break;
         }

         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;

            // Raise cancel flag on loader/expander, allowing I/O to terminate.
            if (this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null)
            {
               this.expander.cancel();
            }

            // Asks the service to stop; the running request sees the raised flags and reports
            // CANCELLED_LOADING or CANCELLED_EXPANDING.
            this.stopSelf();
         }
      } while (false);

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A save in progress is allowed to finish, while a pending or running load or expansion is
    * marked cancelled.
    */
   @Override
   public void onDestroy()
   {
      // Do not abort in-progress saving.
      if (this.status != PlaylistStatus.SAVING)
      {
         if (this.loader != null
            && (this.loader.isPending() || this.loader.isRunning()))
         {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (this.expander != null
         && (this.expander.isPending() || this.expander.isRunning()))
      {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   public static String getActionPrefix()
   {
      return PREFIX;
   }
}
