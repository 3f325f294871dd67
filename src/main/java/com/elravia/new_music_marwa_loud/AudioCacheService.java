package com.elravia.new_music_marwa_loud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the cache map for the current audio file. It starts the loader, saver, downloader and
 * updater services and turns their local broadcasts into AudioCache broadcasts. activeDownloads
 * counts downloads it started; the foreground notification is dropped when the count reaches zero.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String loadingFile;
    private String savingFile;
    private String currentFile = "";
    private String nextFile = "";
    private long lastSaveTime;
    private int activeDownloads;
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcastManager;

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null value removes the entry, and a null or empty key does nothing. The concurrent map is
     * created on first use.
     */
    public static void putCacheMap(String key, AudioCacheMap value) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (value != null) {
                cacheMaps.put(key, value);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key or before the first put.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 &&
                cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Reports the outcome of a file delete from the map as a DELETED or ERROR local broadcast.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = (String fromUri, String filepath, boolean success) -> {
        if (success) {
            sendDeleted(fromUri, filepath);
        } else {
            sendError(fromUri, getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /**
     * Saves under currentFile only when something changed after the last confirmed save.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a per-file flag in the "AudioCacheService" preferences, read by
     * checkSubscribedAudioFile. apply() writes asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Replies for any file other than savingFile are ignored. Any
     * final reply clears savingFile and starts loading nextFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a SAVED reply moves lastSaveTime. After a cancelled or failed save,
                    // hasChangedSinceSave stays true and the next save attempt goes ahead.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE the reply answers
     * checkSubscribedAudioFile: the loaded map absorbs the current one, replaces it and its file
     * is deleted. Without it, only a reply for currentFile switches the cache; others are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filenameLoaded = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
                if (filenameLoaded != null && filenameLoaded.length() > 0) {
                    if (intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (filenameLoaded != null && filenameLoaded.length() > 0 && !filenameLoaded.equals(currentFile)) {
                            // If no map is registered under the loaded name, nothing is merged and
                            // no LOADED is sent.
                            AudioCacheMap mapLoaded = getCacheMap(filenameLoaded);
                            if (mapLoaded != null) {
                                // Listeners are reattached so deletes and status changes from the
                                // adopted map reach this service.
                                mapLoaded.listener = cacheMapListener;
                                mapLoaded.statusListener = internalStatusListener;
                                if (mapLoaded != cacheMap && cacheMap != null) {
                                    // Entries of the map in use are merged into the loaded one,
                                    // which then takes its place under currentFile's key.
                                    mapLoaded.merge(cacheMap);
                                }
                                cacheMap = mapLoaded;
                                putCacheMap(currentFile, cacheMap);

                                File file = getFileStreamPath(filenameLoaded);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter((boolean success) -> {
                                    }).execute(filePath);
                                }

                                // Marked as not found so checkSubscribedAudioFile does not request
                                // this file again once it is deleted.
                                markNotFound(AudioCacheService.this, filenameLoaded);
                                if (filenameLoaded != null && filenameLoaded.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Dropped from the registry so the merged map is reachable
                                        // only under currentFile.
                                        cacheMaps.remove(filenameLoaded);
                                    }
                                }

                                // Counts as a change, so the merged result is written by the next
                                // saveCurrentIfChanged.
                                lastChangeTime = System.currentTimeMillis();

                                sendLoaded(filenameLoaded);
                            }
                        }
                    } else {
                        if (filenameLoaded.equals(currentFile)) {
                            // Passing true folds the map in use into the loaded one, keeping items
                            // recorded before the switch.
                            switchCache(filenameLoaded, true);

                            if (filenameLoaded.equals(nextFile)) {
                                nextFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filenameLoaded);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");

                // In merge mode a missing file is remembered so later subscription checks skip it.
                if (intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.MERGE_AND_DELETE", false)) {
                    // we couldn't find the file
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();

                        loadingFile = "";
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
                // Errors in merge mode are dropped without marking the file, so a later
                // checkSubscribedAudioFile requests it again.
                if (!intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.AUDIO_CACHE_FILENAME");
            // Download replies carry the cache filename that was current when download() sent the
            // request. A reply counts as current only while that file is still current. Otherwise
            // it is handled only if the current map still lists the URI as downloading.
            boolean maybeCurrent = (intentFilename != null && intentFilename.equals(currentFile));

            if ("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (maybeCurrent || cacheMap.isDownloading(fromUri))) {
                    String toPath = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // download() already added this URI. The set keeps a single entry, so adding
                    // it again changes nothing.
                    markPending(fromUri);

                    sendBroadcast("com.elravia.new_music_marwa_loud.AudioCache.broadcast.DOWNLOADING", fromUri, toPath);
                }
            } else if ("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (maybeCurrent || cacheMap.isDownloading(fromUri)) {
                        String toPath = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // finished.
                            Parcelable pi = intent.getParcelableExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    ((PendingIntent) pi).send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed from pendingDownloads below. Removing
                        // it first would make isPending false, so a download this service started
                        // would never be counted down.
                        boolean decreaseActive = (maybeCurrent || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);

                        // At zero the map is saved once if it changed, and the foreground
                        // notification is removed. The clamp keeps extra replies from driving the
                        // counter negative.
                        if (decreaseActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If it's not for current audio file, schedule it to be updated in AudioCacheUpdater's map
                    if (!maybeCurrent) {
                        String toPath = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH");

                        // This block and the one above can both run for one reply when the current
                        // map also lists the URI as downloading. The updater gets every original
                        // extra plus the cache filename, key and path.
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.elravia.new_music_marwa_loud.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (maybeCurrent || cacheMap.isDownloading(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.elravia.new_music_marwa_loud.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elravia.new_music_marwa_loud.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH");
                        if (toPath != null) {
                            filename = toPath;
                            // Shows only the last path segment, e.g. "/files/audio/track.mp3"
                            // becomes "track.mp3". A backslash is tried when there is no slash,
                            // and a path with neither is shown whole.
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0) {
                                ix = toPath.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                filename = toPath.substring(ix + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();

                        // Same id as startForeground in download(), so progress replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (maybeCurrent || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Only downloads this service counts, current-file replies or pending
                        // URIs, lower activeDownloads.
                        if (maybeCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (maybeCurrent || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                        // A missing or empty message falls back to the generic ERROR broadcast
                        // with an empty FILE extra.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            sendError();
                        } else {
                            sendError(fromUri, errorMessage);
                        }

                        if (maybeCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads whose reply named a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.PATH");

                    if (intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false)) {
                        Parcelable pi = intent.getParcelableExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                ((PendingIntent) pi).send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys still pending lower the counter. If the downloader receiver
                    // already removed the key, DOWNLOADED is sent again here but the count is not
                    // reduced twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Both times start at 0, so a new service reports no change until a status change or a load
     * raises lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused so every update edits the same notification. The channel id
            // matches the one created in onCreate. setOnlyAlertOnce keeps repeated progress
            // updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private StatusListener statusListener;
    /**
     * Every status change counts as an unsaved change and is rebroadcast locally before the
     * optional external listener is told.
     */
    private StatusListener internalStatusListener = (String filename, CacheItem.CacheState status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.STATUS", status.name());
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Field initializers run in declaration order, so cacheMapListener above is already assigned
     * here. Moving this field above it would hand the map a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * A file already loading is skipped. loadingFile is set before the loader starts, so repeat
     * requests are dropped until a reply clears it.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    private void sendBroadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", fromUri);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        sendBroadcast("com.elravia.new_music_marwa_loud.AudioCache.broadcast.ERROR", "");
    }

    final void sendError(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE", filepath);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", fromUri);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", fromUri);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioCacheMap.folderPath = new File(getFilesDir(), "audio").getPath();

        // The channel must exist on Android O and later before a notification on "audio_cache" can
        // be posted. It is low importance, hidden on the lock screen, with no badge, light or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY instance is replaced so listeners are not attached to
        // the shared one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        cacheMap.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elravia.new_music_marwa_loud.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset on registration so a stale name cannot match a reply.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * At most one save per filename runs at a time. Starting one for another file replaces
     * savingFile, so replies for the earlier file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 ||
                cacheMap == null ||
                filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is handed over through the static
        // registry and must be registered first.
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILENAME", filename);

        savingFile = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * If no map is registered under the name, an empty one is installed and registered at once and
     * the loader is asked to fill it. Otherwise the registered map is adopted and, with
     * mergeCurrent, absorbs the map in use. currentFile changes in both cases.
     */
    private void switchCache(String filenameLoaded, boolean mergeCurrent) {
        AudioCacheMap newMap = getCacheMap(filenameLoaded);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(filenameLoaded, cacheMap);
            startLoader(filenameLoaded);
        } else {
            newMap.listener = cacheMapListener;
            newMap.statusListener = internalStatusListener;
            if (mergeCurrent && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filenameLoaded;
    }

    /**
     * Created lazily. Every remover resets it to null once it is empty, so null means nothing is
     * pending.
     */
    private void markPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate this service with a null intent.
        // Every start intent must carry an action.
        String action = intent.getAction();

        if (action.equals("com.elravia.new_music_marwa_loud.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.elravia.new_music_marwa_loud.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");

            // If we don't have a filename, try to infer it
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // confirmed save. If both the extra and currentFile are empty, startSaver does
            // nothing.
            if (!intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elravia.new_music_marwa_loud.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");

            // If we don't have a filename, try to infer it
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            startLoader(filename);
        } else if (action.equals("com.elravia.new_music_marwa_loud.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
            // OVERWRITE is passed as download()'s isRetry flag.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is cleared below, since their handlers use
        // cacheMap without a null check.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver reply for this save is not received, because the saver receiver is already
        // unregistered.
        saveCurrentIfChanged();

        // Listeners are detached so a map still held in the static registry cannot call back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public final void setCurrentAudioFile(String fromUri) {
        if (fromUri.length() <= 0) {
            return;
        }

        AudioCacheMap localCache = this.cacheMap;
        if (localCache != null) {
            if (fromUri.equals(currentFile)) {
                return;
            }
            if (currentFile != null && currentFile.length() > 0) {
                putCacheMap(currentFile, this.cacheMap);
                saveCache(currentFile);
            } else {
                switchCache(fromUri, true);
                return;
            }
        }
        switchCache(fromUri, false);
    }

    @Override
    public final void checkSubscribedAudioFile(String fromUri) {
        if (fromUri.length() <= 0) {
            return;
        }
        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null && fromUri.length() > 0) {
            notFound = prefs.getBoolean("notfound_" + fromUri, false);
        }
        if (!notFound && !fromUri.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.FILENAME", fromUri);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean download(String uri, boolean isRetry, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Avoid re-downloads if the previous download is available and the user doesn't want to overwrite
        if (!isRetry && cacheMap.isDownloaded(uri)) {
            String toPath = cacheMap.getLocalPath(uri);
            // If the entry says downloaded but the file is gone, the download below runs again.
            if (new File(toPath).exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                AudioCacheService service = this;
                service.sendBroadcast("com.elravia.new_music_marwa_loud.AudioCache.broadcast.ALREADY_IN_CACHE", uri, toPath);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }

                return true;
            }
        }
        if (!NetworkChecks.isAvailable(this)) {
            return false;
        }
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        File folder = new File(cacheMap.getFolderPath());
        // mkdirs returns false for an existing folder; the result is not needed.
        folder.mkdirs();
        String toPath = cacheMap.createLocalPath(uri);
        cacheMap.setLocalPath(uri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", uri);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TO_PATH", cacheMap.getLocalPath(uri));
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", autoplay);
        // Replies echo this name, which lets the downloader receiver tell current-file replies
        // apart after a switch.
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", (Parcelable) autoplayIntent);
        }
        // The downloader is always told not to overwrite, whatever isRetry says.
        intent.putExtra("com.elravia.new_music_marwa_loud.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Responses typed text/html are listed as unacceptable for an audio download.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.elravia.new_music_marwa_loud.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        markPending(uri);

        return true;
    }

    @Override
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    @Override
    public final void cancel(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(uri);
        // Only queued or running downloads are cancelled. The counter drops when the downloader's
        // CANCELLED reply arrives.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.elravia.new_music_marwa_loud.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    @Override
    public final boolean delete(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 ||
                !NetworkChecks.isAvailable(this)) {
            return false;
        }
        // Returns true for any entry marked downloaded. An existing file is deleted in the
        // background, and the entry is cleared only on success. An entry whose file is already
        // gone is cleared at once.
        if (cacheMap.isDownloaded(uri)) {
            String filepath = cacheMap.getLocalPath(uri);
            if (filepath != null && filepath.length() > 0) {
                if (new File(filepath).exists()) {
                    new FileDeleter((boolean success) -> {
                        if (success) {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            sendDeleted(uri, filepath);
                        } else {
                            sendError(uri, getString(R.string.unable_to_delete_file, filepath));
                        }
                    }).execute(filepath);
                    return true;
                }
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getStatus(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloading(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloading(uri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    @Override
    public final String getLocalPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(uri);
        }
        return "";
    }

    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.items.containsKey(uri);
    }

    /**
     * The full path of a cached file from its name, as CacheItem.fileName holds it.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(AudioCacheMap.folderPath, fileName).getPath();
    }

    /**
     * Sets the playback position kept for the uri's entry; the screens reset it to 0.
     */
    public final void setPosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, position);
        }
    }

}
