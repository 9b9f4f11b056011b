/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI, and hands all disk and
 * network work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read the map under a file name, and AudioCacheUpdater records
 * downloads that belong to a cache file other than the current one. Each of these is started with
 * an intent, and its outcome comes back as a local broadcast to one of four inner receivers, which
 * update shared state and re-broadcast an AudioCache.* action for in-process listeners. The shared
 * state is currentCache and currentFileName, the pendingUrls set, and the activeDownloads counter
 * that keeps the foreground notification alive. It also includes pendingSaveFileName and
 * pendingLoadFileName, which allow one save and one load in flight at a time, and queuedFileName,
 * which holds a load back until a running save ends. The static cachesByKey registry maps file
 * names to maps so that a map can be found again by name.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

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
 * Clients use this service in two ways: by binding, which returns a ServiceBinder around this
 * instance so they can call the AudioCacheController methods, or by starting it with one of the
 * four AudioCache.action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the private preferences file that markNotFound writes to.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * markNotFound stores a true boolean under this prefix followed by the cache file name, e.g.
     * "notfound_" + "list1".
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * One notification id serves both startForeground and the progress updates, so each progress
     * notify replaces the foreground notification in place.
     */
    private static final int NOTIFICATION_DOWNLOAD_ID = R.id.audio_download_notification;
    /**
     * The channel with this id is created in onCreate on API 26 and above. Every notification this
     * service builds is posted to it.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * This size is passed, through defaultCacheSize, to every AudioCacheMap this service
     * constructs.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Handles the three outcomes of an AudioCacheSaver run. A result is acted on only when its
     * file name matches pendingSaveFileName, so the result of a save that a newer startSaver call
     * has replaced is dropped. Every accepted outcome clears the pending save and then starts any
     * load that was queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                // A null name or a name that does not match is ignored, so a late SAVED for an
                // older save never moves lastSaveTime.
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    // Only a successful save moves lastSaveTime forward, to when the save started, so
                    // changes made during the save still count as unsaved. After a cancel or error,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    // The saver's result is re-sent under the AudioCache action so that listeners
                    // only need to know this service's actions.
                    Intent cacheStatus = new Intent();
                    cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.SAVED");
                    cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(cacheStatus);
                    // This must be cleared before loadCache runs. loadCache queues the name again
                    // whenever pendingSaveFileName is non-empty, so leaving it set would send the
                    // queued load straight back into the queue.
                    pendingSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        // The queue is emptied even when loadCache started nothing, which happens
                        // when the name is already the pending load.
                        queuedFileName = "";
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    // A cancelled save is reported with its file name. The error branch below uses
                    // broadcastError, which carries an empty FILE extra instead.
                    broadcastCancelled(fileName);
                    pendingSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    broadcastError();
                    pendingSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED has two modes, chosen by MERGE_AND_DELETE. A plain
     * load makes the loaded map current. A merge load folds the in-memory map into the loaded one,
     * adopts it, and deletes the source file. In merge mode, FILE_NOT_FOUND only marks the file
     * and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.MERGE_AND_DELETE", false);
                    // In merge mode, nothing happens when the loaded name is the current file, or
                    // when no map is registered under it. In both cases no LOADED broadcast is
                    // sent.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (!fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry by the name of
                            // the loaded file.
                            AudioCacheMap otherCache = getCache(fileName);
                            if (otherCache != null) {
                                // The adopted map is rewired to this service's listeners, so its
                                // deletions and status changes are reported the same way as those
                                // of the map it replaces.
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusChangeListener = statusChangeListener;
                                // This guard stops a map from being merged into itself when the
                                // registry already holds currentCache under the loaded name.
                                if (otherCache != currentCache && currentCache != null) {
                                    otherCache.mergeFrom(currentCache);
                                }
                                currentCache = otherCache;
                                // The merged map is registered under currentFileName, not under
                                // the loaded name. A later save of the current file therefore
                                // writes the merged contents.
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. This is the file that gets deleted
                                // after the merge.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The outcome of the delete is not used. markNotFound and the
                                    // registry removal below run without waiting for it.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                // Removing the loaded name means getCache(fileName) no longer
                                // returns the merged map, which stays reachable only under
                                // currentFileName.
                                if (cachesByKey != null) {
                                    cachesByKey.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Moving lastChangeTime forward makes hasUnsavedChanges true, so the
                            // next saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load counts only if its file is still the current one. Otherwise
                        // the result is ignored and pendingLoadFileName is left as it was.
                        if (fileName.equals(currentFileName)) {
                            // With autoload true, setCurrentFile merges the in-memory map into the
                            // registered one and adopts it. If no map is registered, it creates
                            // one and calls loadCache(fileName), but that call does nothing,
                            // because pendingLoadFileName still equals fileName until the line
                            // below clears it.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFileName)) {
                    // Only a cancel for the pending load is reported. Cancels for other names are
                    // dropped.
                    broadcastCancelled(fileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only records the not-found mark, and nothing is
                // broadcast. markNotFound itself returns early on a null or empty name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadFileName)) {
                        broadcastError();
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.MERGE_AND_DELETE", false);
                // Load errors in merge mode are dropped. Only a failed plain load that is still
                // pending is reported.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(pendingLoadFileName)) {
                        broadcastError();
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file that is not current. The KEY extra is the source URI, and PATH is
     * the downloaded file's location.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired here. If its target has been cancelled,
                    // CanceledException is swallowed and processing goes on.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only URIs still in pendingUrls count toward activeDownloads. A key that is
                    // not pending still gets its DOWNLOADED broadcast, but the counter stays as it
                    // is.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last counted download ends, the counter is clamped so extra
                        // terminal events cannot push it below zero. Changes are then saved, and
                        // stopForeground(true) leaves the foreground state and removes the
                        // download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results from the updater only settle the pending
                    // bookkeeping, and they broadcast nothing.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra carries the cache file name
     * that download() attached when the download started, and it is compared with the current file
     * when each event arrives.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUDIO_CACHE_FILENAME");
            // If the current file has changed since the download began, this is false. The event
            // then counts only where the current map already reports the URI as downloaded.
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            String fromUri;
            String toPath;
            if ("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for a different cache file are ignored unless the current cache
                    // already marks that URI as downloaded.
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH");
                        // Besides updating status, this adds the URI to pendingUrls. download()
                        // normally added it already, and the set ignores the duplicate.
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUri);
                        Intent cacheStatus = new Intent();
                        cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.DOWNLOADING");
                        cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI", fromUri);
                        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(cacheStatus);
                    }
                }
            }
            // A finished download updates the current map and broadcasts. If the download belongs
            // to another cache file, it is also handed to AudioCacheUpdater, and both steps can
            // happen for the same event.
            if ("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH");
                        // The flag is set true and the status set to DOWNLOADED. deleteCached
                        // later sets the flag back to false when the file is removed.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be computed before the removal below, because isPending reads
                        // pendingUrls and would return false once the URI is gone.
                        boolean belongsToCache = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (belongsToCache) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the event's extras are forwarded to
                    // AudioCacheUpdater with action SET_DOWNLOADED, along with the cache file
                    // name, KEY and PATH. The updater runs as a foreground service, and its result
                    // returns through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        toPath = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH");
                        // Nothing is forwarded without both a cache file name and a target path,
                        // e.g. when the download was started with no current file.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // putExtras copies every original extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, into the updater's intent.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // DOWNLOADED handling ends here. None of the action checks that follow could match
                // it anyway.
                return;
            }
            if ("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TOTAL_BYTES", 0L);
                        toPath = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH");
                        // The notification text is the last path segment of TO_PATH. For
                        // "/data/files/audio/a12.mp3", lastIndexOf('/') gives the index of the
                        // last slash and the text becomes "a12.mp3". A backslash is used only when
                        // there is no slash, and a name with neither separator is shown whole.
                        String message = "";
                        if (toPath != null) {
                            message = toPath;
                            int index = message.lastIndexOf('/');
                            if (index < 0) {
                                index = message.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                message = message.substring(index + 1);
                            }
                        }
                        // The shared builder keeps its title and flags, so only the text and
                        // progress are replaced. Missing byte extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(NOTIFICATION_DOWNLOAD_ID, notification);
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.isDownloaded(fromUri)) {
                        // A cancel is recorded in the map when it is relevant. The counter is
                        // decremented only when the URI belongs to the current file or is still
                        // pending.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An error that concerns neither the current file nor a URI the current map
                    // reports as downloaded is dropped before anything changes.
                    if (!isCurrentFile && !currentCache.isDownloaded(fromUri)) {
                        return;
                    }
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is broadcast together with the URI. Without
                    // one, the generic error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean belongsToCache = isCurrentFile || isPending(fromUri);
                    if (belongsToCache) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. All outgoing broadcasts go through it, so only receivers in this process
     * get them.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Incremented each time startForegroundNotification runs and decremented on each terminal
     * event for a counted URI. At zero, the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name under which currentCache is saved and loaded. It is empty until setCurrentFile runs,
     * and saveIfChanged then does nothing because startSaver ignores empty names.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, or empty when none is running. startSaver ignores a second
     * request for the same name.
     */
    private String pendingSaveFileName;
    /**
     * Name of the load in flight, or empty when none is running. loadCache ignores a second
     * request for the same name.
     */
    private String pendingLoadFileName;
    /**
     * Holds a single deferred load. A later loadCache made during the same save overwrites an
     * earlier queued name.
     */
    private String queuedFileName = "";
    /**
     * Set only from saveStartTime after a successful save. hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /** When the pending save was started; lastSaveTime takes it once that save succeeds. */
    private long saveStartTime;
    /**
     * Moved to the current time by every status change, every merge and every plain load. A change
     * at 1000 ms after a save started at 900 ms still counts as unsaved once that save succeeds.
     */
    private long lastChangeTime;
    /**
     * This registry is static, so it outlives any single service instance and is shared by all of
     * them. It is created on the first registerCache call, and before that getCache returns null.
     */
    private static Map<String, AudioCacheMap> cachesByKey;
    private NotificationManager notificationManager;
    /**
     * Holds URIs whose downloads are in flight. It is created on first use and set back to null
     * when emptied, which is why every reader checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * Built once and reused, so the progress text set on it stays there until the next
     * setContentText call.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An optional external listener that statusChangeListener forwards to after broadcasting.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Every map this service owns or adopts gets this listener. It turns the map's delete results
     * into a DELETED broadcast or an error message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, message);
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteListener above is already set here.
     * statusChangeListener, declared below, is still null and is attached in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Any status change in the attached map marks the cache as changed and is broadcast with the
     * status name and the URI as FILE. The external listener is called afterwards, if one is set.
     */
    private AudioCacheController.StatusListener statusChangeListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent cacheStatus = new Intent();
            cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.STATUS_CHANGE");
            cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
            cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.STATUS", status.name());
            cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILE", key);
            localBroadcastManager.sendBroadcast(cacheStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The builder is created lazily on first use and held in notificationBuilder. It makes an
     * ongoing, low-key notification that alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the download count by one and posts the notification as the foreground
     * notification again, so several downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_DOWNLOAD_ID, notification);
    }

    /**
     * An empty or null key is ignored. A null cache removes the key's entry instead of storing
     * null.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cachesByKey == null) {
            cachesByKey = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cachesByKey.put(key, cache);
        } else {
            cachesByKey.remove(key);
        }
    }

    /**
     * Records that a cache file was not found, using apply so the write happens in the background.
     * Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
            editor.apply();
        }
    }

    /**
     * Starting a save for a different name while another save is pending replaces
     * pendingSaveFileName. The earlier save's result then fails the name check in
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingSaveFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so getCache(fileName)
        // returns it.
        registerCache(fileName, cache);
        intent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME", fileName);
        pendingSaveFileName = fileName;
        // The start time is recorded here and is copied to lastSaveTime only when a matching SAVED
        // arrives.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cachesByKey != null) {
            return cachesByKey.get(fileName);
        }
        return null;
    }

    /**
     * Saves the current map under currentFileName, but only when something changed after the last
     * successful save started.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent cacheStatus = new Intent();
        cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI", fromUri);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(cacheStatus);
    }

    /**
     * A pending or failed save does not change lastSaveTime, so this stays true until a save
     * succeeds.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * The in-memory current map is saved under the given name, whatever file it was loaded from.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * This and the other item setters below do nothing when currentCache is null, which is the
     * case after onDestroy.
     */
    public final void setItemSize(String fromUri, int fileSize) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, fileSize);
        }
    }

    public final void setItemStatusAt(String fromUri, int position, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusAt(fromUri, position, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent cacheStatus = new Intent();
        cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.DOWNLOADED");
        cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI", fromUri);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(cacheStatus);
    }

    /**
     * If no map is registered under fileName, a fresh empty map becomes current, is registered,
     * and a load is requested. If one exists, it is adopted, and with autoload the previous
     * in-memory map is merged into it first.
     */
    final void setCurrentFile(String fileName, boolean autoload) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusChangeListener = statusChangeListener;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusChangeListener = statusChangeListener;
            if (autoload && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or newly started. Returns
     * false when there is no cache, the URI is empty, or storage is unavailable. Only the newly
     * started case enters the foreground and counts toward activeDownloads.
     */
    public final boolean download(String fromUri, boolean allowRedownload, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With allowRedownload false, an entry whose file still exists is marked READY and
        // reported as ALREADY_IN_CACHE. An entry whose file is missing falls through to a new
        // download.
        if (!allowRedownload && currentCache.contains(fromUri)) {
            String existingPath = currentCache.getPath(fromUri);
            if (new File(existingPath).exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, existingPath);
                return true;
            }
        }
        if (!StorageChecker.isAvailable()) {
            return false;
        }

        // The foreground notification starts before the downloader service does, and the counter
        // goes up by one for each download started.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The cache directory is created if it is missing, and the result of mkdirs is not
        // checked. The generated path is then stored in the map and read back for TO_PATH.
        new File(currentCache.getDirectory()).mkdirs();
        String path = currentCache.generateFileName(fromUri);
        currentCache.setPath(fromUri, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY", autoplay);
        // This extra is what FileDownloaderReceiver later compares against currentFileName.
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is always false here, even when allowRedownload is true.
        downloadIntent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

        startService(downloadIntent);
        // The URI is added after the downloader starts. Until it is added, isPending(fromUri)
        // returns false.
        addPendingUrl(fromUri);
        return true;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * A name that is null, empty or already pending as a load is ignored. While a save is running,
     * the name is queued instead.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFileName)) {
            // While a save is pending, the load waits in queuedFileName until the save ends.
            if (pendingSaveFileName != null && pendingSaveFileName.length() > 0) {
                queuedFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME", fileName);
            pendingLoadFileName = fileName;
            startService(intent);
            // When the load that starts is the queued one, the queue is cleared so the saver
            // receiver does not start it again.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent cacheStatus = new Intent();
        cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.DELETED");
        cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI", fromUri);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(cacheStatus);
    }

    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, flag);
        }
    }

    /**
     * The FILE extra is empty, so receivers cannot tell which file or URI failed.
     */
    final void broadcastError() {
        Intent cacheStatus = new Intent();
        cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.ERROR");
        cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(cacheStatus);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent cacheStatus = new Intent();
        cacheStatus.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.ERROR");
        cacheStatus.addCategory(Intent.CATEGORY_DEFAULT);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.ERROR_MESSAGE", message);
        cacheStatus.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(cacheStatus);
    }

    /**
     * Null-safe: it returns false when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * A download that keeps an existing file when one exists and starts no autoplay.
     */
    public final boolean downloadSimple(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the current map has an entry for the URI, even though deletion runs
     * asynchronously and may still fail. The outcome arrives as DELETED or as an error broadcast.
     * An entry with an empty path also returns true, and nothing changes.
     */
    public final boolean deleteCached(String fileName) {
        if (currentCache != null && fileName != null && fileName.length() > 0 && StorageChecker.isAvailable() && currentCache.contains(fileName)) {
            String path = currentCache.getPath(fileName);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // currentCache is read when the callback runs, not when the
                                // deletion started.
                                currentCache.setFlag(fileName, false);
                                currentCache.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fileName, message);
                            }
                        }
                    }).execute(path);
                } else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setFlag(fileName, false);
                    currentCache.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        // Without a map, a CacheItem.empty() value is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final String getCachePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on API 26 and above with low importance. It is hidden on the lock
        // screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null current map, or the shared AudioCacheMap.emptyCache, is replaced with a fresh
        // map, and only then is statusChangeListener attached.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusChangeListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The pending save and load names start empty here, so the string comparisons in
            // startSaver and loadCache work from the first call.
            pendingSaveFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            pendingLoadFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. Because pendingSaveFileName was
        // just reset, startSaver is not blocked by an earlier save, but its SAVED result will no
        // longer be received.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // The listeners are detached because the map may still be held in the static registry
            // and could otherwise call into this destroyed service.
            currentCache.statusChangeListener = null;
            currentCache.deleteListener = null;
        }
        // With currentCache null, the public getters fall back to empty values and the setters do
        // nothing.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.action.DOWNLOAD")) {
            String downloadUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.AUTOPLAY_INTENT");
            // The intent's OVERWRITE extra is passed to download as allowRedownload.
            download(downloadUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cyralor.nadzomzubaddanterjemahlengkap.AudioCache.action.DELETE")) {
            String deleteUri = intent.getStringExtra("com.cyralor.nadzomzubaddanterjemahlengkap.extra.FROM_URI");
            deleteCached(deleteUri);
        }
        // The system does not recreate the service after killing it unless new start requests
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
