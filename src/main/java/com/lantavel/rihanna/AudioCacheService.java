/*
 * Keeps an in-memory AudioCacheMap of audio entries keyed by source URI for one named cache file
 * at a time, and drives separate services that download, load, save and update those entries.
 * Callers use the AudioCacheApi methods on a bound instance or send start-command actions, and
 * each request starts FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Four
 * inner receivers registered in onCreate turn those services' local broadcasts back into map
 * updates and AudioCache broadcasts for the app. The name guards savingFileName and
 * loadingFileName stop duplicate saves and loads, and pendingDownloads with activeDownloads track
 * fetches that keep the service in the foreground. lastChangeTime compared with lastSaveTime
 * decides whether a save is due, and a static registry of maps by file name carries maps between
 * switches, loads and saves.
 */
package com.lantavel.rihanna;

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

import com.lantavel.rihanna.AudioCacheMap.MapDeleteListener;
import com.lantavel.rihanna.CacheItem.CacheState;
import com.lantavel.rihanna.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The map for currentFileName. setCurrentFile and a merge-and-delete load replace it, and
     * onDestroy sets it to null, which is why the AudioCacheApi methods check it for null.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static registry from cache file name to map, shared by every instance and created on the
     * first put. startSaving registers a map here and passes only the file name to the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file cacheMap belongs to. It is empty until the first switchTo, and
     * FileDownloaderReceiver compares it with the file name carried by downloader broadcasts to
     * tell current fetches from older ones.
     */
    private String currentFileName = "";
    /**
     * When non-empty, names a file to load once the running save ends. Each save outcome and
     * startLoading clear it.
     */
    private String nextFileName = "";
    /**
     * lastSaveTime is stamped when a SAVED broadcast for savingFileName arrives. lastChangeTime is
     * stamped on each map status change and after a load or merge, and hasChanged compares the
     * two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file whose save is in flight, or empty. Only one name is held, so a save for
     * another name replaces it, and the earlier save's result is then ignored by the saver
     * receiver.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or empty. startLoading refuses a second load of the same name
     * until a loader broadcast clears it.
     */
    private String loadingFileName;
    /**
     * URIs whose fetch this service is counting. The set goes back to null rather than staying
     * empty, so isPending tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of counted fetches. startDownload raises it, terminal broadcasts lower it and clamp
     * it at zero, and reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusListener;

    /**
     * Turns the map's own file-deletion reports into DELETED broadcasts, or into ERROR broadcasts
     * whose message names the path.
     */
    private MapDeleteListener mapDeleteListener = new MapDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to every map that becomes current. Each entry state change marks the cache as
     * changed, goes out as a STATUS_CHANGE broadcast with the enum name, and is passed on to
     * statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState newState) {
            // Stamping the change makes hasChanged true until the next SAVED broadcast moves
            // lastSaveTime past it.
            lastChangeTime = System.currentTimeMillis();
            broadcastState(key, newState.name());

            // Read once into a local so the null check and the call use the same reference.
            StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(key, newState);
        }
    };

    {
        // Gives cacheMap a value before onCreate runs. The status listener is attached in
        // onCreate, not here.
        cacheMap = new AudioCacheMap(mapDeleteListener);
    }

    /**
     * Registers a map under a file name, or removes the entry when cache is null. A null or empty
     * name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cache != null)
            cacheMaps.put(fileName, cache);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, before the first put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Starts a save of the current map only when a change is newer than the last confirmed save.
     * startSaving still skips it when the name is empty or that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a file need not be merged again,
     * under the key "notfound_" plus the name. requestMergeAndDelete reads the same key and
     * returns early, and apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences notfoundPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (notfoundPrefs == null)
            return;
        SharedPreferences.Editor notfoundEditor = notfoundPrefs.edit();
        if (notfoundEditor != null) {
            notfoundEditor.putBoolean("notfound_" + fileName, true);
            notfoundEditor.apply();
        }
    }

    /**
     * Starts AudioCacheSaver for one file. A null or empty name or a null map does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;

        // don't ask if already doing this file
        if (fileName.equals(savingFileName))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the intent goes out, because the intent carries only the
        // file name.
        AudioCacheService.putCacheMap(fileName, cache);
        saveIntent.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        // Set before the start call so a second request for the same name is dropped at once.
        savingFileName = fileName;
        // startForegroundService is needed on Android 8 and later to start a service from the
        // background; on older versions it is a plain start.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes fileName current. With no map registered under it, a fresh map is registered and the
     * file is loaded, and the later LOADED broadcast calls this again. With a registered map, that
     * map gets this service's listeners and, when mergeFiles is set and it differs from the
     * in-memory map, first takes in the in-memory entries. For example, switching from "a" to an
     * unregistered "b" leaves cacheMap empty until "b" finishes loading.
     */
    private void setCurrentFile(String fileName, boolean mergeFiles) {
        AudioCacheMap cm = getCacheMap(fileName);
        if (cm == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            AudioCacheService.putCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            cm.deleteListener = mapDeleteListener;
            cm.statusListener = mapStatusListener;
            if (mergeFiles && cacheMap != null && cm != cacheMap)
                cm.mergeFrom(cacheMap);
            cacheMap = cm;
        }
        // Set in both branches, so downloads started from now on carry the new name.
        currentFileName = fileName;
    }

    /**
     * Handles the saver's results and ignores any whose file name differs from savingFileName.
     * SAVED stamps lastSaveTime and broadcasts. Every outcome clears the guard and then starts a
     * load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // The time of receipt, not the time the save began, is what hasChanged compares
                // later change stamps against.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoading(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.lantavel.rihanna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastCancelled(fileName);
                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoading(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.lantavel.rihanna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastError();
                savingFileName = "";

                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoading(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file into the
     * current cache, and a plain load of the current file installs its map. The other outcomes
     * clear loadingFileName and report an error or cancellation only when the file name matches
     * the load this service started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.rihanna.extra.MERGE_AND_DELETE", false);
                // On the merge path, the map registered under the loaded name takes in the current
                // entries, becomes cacheMap and is registered under currentFileName, so the
                // current file now owns the combined entries. The loaded file is then deleted in
                // the background, marked not found and dropped from the registry. For example,
                // with current file "a" and a merge of "old", the "old" map gains the entries of
                // "a" and is stored as "a", and "notfound_old" is set.
                if (mergeAndDelete) {
                    boolean didMerge = false;
                    // The current file is excluded, since merging it would delete the file that
                    // backs cacheMap.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap cm = AudioCacheService.getCacheMap(fileName);
                        if (cm != null) {
                            if (cm != null) {
                                cm.deleteListener = mapDeleteListener;
                                cm.statusListener = mapStatusListener;
                                if (cm != cacheMap && cacheMap != null)
                                    cm.mergeFrom(cacheMap);
                                cacheMap = cm;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                            }
                            // getFileStreamPath resolves the name under the app's private files
                            // directory.
                            File cacheFile = getFileStreamPath(fileName);
                            String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The delete result is ignored; the not-found mark below is
                                // written whether or not the file goes away.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        // do nothing
                                    }
                                });
                                deleteTask.execute(new String[]{filePath});
                            }
                            didMerge = true;

                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(fileName);
                        }
                    }
                    // With no map registered for the name nothing merged, so neither the change
                    // stamp nor a LOADED broadcast is sent.
                    if (didMerge) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    setCurrentFile(fileName, true);
                    if (fileName.equals(nextFileName))
                        nextFileName = "";
                    // Stamping a change makes the loaded result eligible for the next save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                } else if (fileName.equals(loadingFileName)) {
                    // A load of a file that is not the current one ends here, so it can be asked
                    // for again.
                    loadingFileName = "";
                }
            } else if ("com.lantavel.rihanna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                // A cancellation for any other name is dropped silently.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lantavel.rihanna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.rihanna.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file only sets the not-found mark, so later
                // requests for that name stop at the preference check. Nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lantavel.rihanna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.rihanna.extra.MERGE_AND_DELETE", false);
                // Merge failures are neither reported nor marked, so a later request for the same
                // name loads it again.
                if (mergeAndDelete)
                    return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file that is no longer
     * current. SAVED fires the autoplay intent carried in the broadcast and reports the download.
     * When the URI was counted here, SAVED, CANCELLED and ERROR all remove it from
     * pendingDownloads and lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.rihanna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.lantavel.rihanna.extra.PATH");
                boolean shouldAutoPlay = intent.getBooleanExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                if (shouldAutoPlay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is skipped, and the download is still
                            // reported.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // do nothing
                        }
                    }
                }

                // Only URIs counted by this service lower the count, so one fetch is uncounted
                // once even if several broadcasts mention it.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads--;
                    // At zero the cache is saved if changed, and stopForeground(true) also removes
                    // the download notification. The clamp keeps extra terminal broadcasts from
                    // driving the count below zero.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.lantavel.rihanna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.KEY");
                // Uncounted URIs are ignored, and neither of these outcomes sends a broadcast to
                // the app.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.lantavel.rihanna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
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

    /**
     * Builds the download notification once and reuses it, so PROGRESS updates and startForeground
     * change a single notification on the "audio_cache" channel created in onCreate.
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

    /**
     * The test is strictly newer, so a change stamped in the same millisecond as a save counts as
     * saved.
     */
    private boolean hasChanged() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name that was current when
     * the fetch began, and isCurrent compares it with currentFileName. Events for other files are
     * applied to the current map only when that map already lists the URI as downloaded. Terminal
     * outcomes lower activeDownloads when the fetch is current or counted, and the last one saves
     * and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.lantavel.rihanna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Events for a non-current file that the current map does not list as downloaded
                // are dropped here.
                if (!isCurrent && !cacheMap.isDownloaded(fromUri))
                    return;

                String toPath = intent.getStringExtra("com.lantavel.rihanna.extra.TO_PATH");
                cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                // The set ignores the duplicate when startDownload already added the URI.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.lantavel.rihanna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // The current map is updated when the download is current or is already listed
                // there as downloaded.
                if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                    String toPath = intent.getStringExtra("com.lantavel.rihanna.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                    boolean shouldAutoPlay = intent.getBooleanExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                    if (shouldAutoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // do nothing
                            }
                        }
                    }

                    // Computed before the URI is removed below, because the removal would make
                    // isPending false.
                    boolean decrement = (isCurrent || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // the download belongs to another cache file; have AudioCacheUpdater record it there
                    String filePath = intent.getStringExtra("com.lantavel.rihanna.extra.TO_PATH");
                    if (fileName == null || fileName.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || filePath == null || filePath.isEmpty())
                        return;
                    // All extras of the downloader broadcast, including any AUTOPLAY flag and
                    // intent, are copied before the file name, key and path are set. This
                    // forwarding happens even when the block above already updated the current
                    // map.
                    Intent updateIntent = new Intent("com.lantavel.rihanna.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        updateIntent.putExtras(intent.getExtras());
                    updateIntent.putExtra("com.lantavel.rihanna.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.lantavel.rihanna.extra.KEY", fromUri);
                    updateIntent.putExtra("com.lantavel.rihanna.extra.PATH", filePath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            } else if ("com.lantavel.rihanna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for downloads the current map would accept, by the same
                // test as DOWNLOADING.
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!isCurrent && !cacheMap.isDownloaded(fromUri)))
                    return;

                long progress = intent.getLongExtra("com.lantavel.rihanna.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.lantavel.rihanna.extra.TOTAL_BYTES", 0);
                // The title is the last path segment, so "/files/audio_cache/ep12.mp3" becomes
                // "ep12.mp3". A path with only backslashes is cut at the last one, and a string
                // with neither separator is shown whole.
                String title = intent.getStringExtra("com.lantavel.rihanna.extra.TO_PATH");
                if (title == null) {
                    title = "";
                } else {
                    int pos = title.lastIndexOf('/');
                    if (pos < 0)
                        pos = title.lastIndexOf('\\');
                    if (pos >= 0) {
                        title = title.substring(pos + 1);
                    }
                }
                // The casts keep only the low 32 bits, so byte counts above Integer.MAX_VALUE
                // wrap. Missing extras give 0 for both values.
                Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) max, (int) progress, false)
                        .build();
                // Uses the same id as startForeground, so it replaces the foreground notification
                // rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.lantavel.rihanna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrent && !cacheMap.isDownloaded(fromUri))
                    return;

                // The state is changed before the count check. A current fetch lowers the count
                // even if it is not in pendingDownloads.
                cacheMap.setState(fromUri, CacheState.CANCELLED);
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lantavel.rihanna.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrent && !cacheMap.isDownloaded(fromUri))
                    return;

                cacheMap.setState(fromUri, CacheState.ERROR);
                // A non-empty message is sent through broadcastError(String), which puts it in the
                // FILE extra; otherwise the plain error broadcast goes out.
                String errorMessage = intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastError(errorMessage);
                else
                    broadcastError();

                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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

    /**
     * Always saves the in-memory map under whatever name is given, which for SAVE_CACHE may differ
     * from currentFileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * All outgoing broadcasts go through LocalBroadcastManager, so only receivers in this process
     * see them. Each adds CATEGORY_DEFAULT to match filters that require it.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", key);
        intent.putExtra("com.lantavel.rihanna.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the CacheState name and FILE carries the entry key.
     */
    final void broadcastState(String key, String state) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.STATUS", state);
        intent.putExtra("com.lantavel.rihanna.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished here and for ones the updater recorded into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.rihanna.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.rihanna.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as the other error broadcasts, but puts the entry key in FILE and
     * the text in ERROR_MESSAGE.
     */
    final void broadcastDeleteError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lantavel.rihanna.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes into the FILE extra.
     */
    final void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when no fetch is counted or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts AudioCacheLoader for one file unless the name is empty or already being loaded. The
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast clears loadingFileName. Unlike saves
     * and downloads, this uses a plain startService.
     */
    final void startLoading(String fileName) {
        if (fileName == null
                || fileName.length() <= 0
                || fileName.equals(loadingFileName))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loadIntent);

        // A load of this same name is now running, so the queued one is cleared.
        if (fileName.equals(nextFileName))
            nextFileName = "";
    }


    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    //
    // support for AudioCacheApi
    //

    @Override
    public final boolean isCached(String fromUri) {
        // The AudioCacheApi queries and setters act on the current map. After onDestroy cacheMap
        // is null, and they return false, an empty path or CacheItem.empty(), or do nothing.
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public final boolean contains(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final boolean download(String fromUri) {
        // Plain download with no forced refetch and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Sends CANCEL to FileDownloader only for entries that are QUEUED or DOWNLOADING. The
        // state and the count change later, when the CANCELLED broadcast arrives.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent in = new Intent("com.lantavel.rihanna.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                in.putExtra("com.lantavel.rihanna.extra.FROM_URI", fromUri);
                in.putExtra("com.lantavel.rihanna.extra.TIMESTAMP", System.currentTimeMillis());
                in.putExtra("com.lantavel.rihanna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(in);
            }
        }
    }

    /**
     * Returns false unless the cache is enabled and the URI is cached in the current map, and true
     * otherwise. An existing file is deleted in the background, and the entry is reset only when
     * that succeeds. A missing file resets the entry to not downloaded and READY at once, with no
     * broadcast. An empty stored path returns true with no change.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null
                && fromUri != null
                && fromUri.length() > 0
                && CachePrefs.isEnabled()
                && cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File dstFile = new File(filePath);
                if (dstFile.exists()) {
                    // The map the entry is in, which the result updates even after onDestroy.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheState.READY);
                                // Reported only after the map is updated, so listeners see the
                                // entry already reset.
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastDeleteError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(new String[]{filePath});
                    return true;
                }
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when the URI is already counted, when a cached file exists (sending
     * ALREADY_IN_CACHE and firing autoplay instead of fetching), or when a fetch is started. It
     * returns false for an empty URI, no current map or a disabled cache. A cached entry whose
     * file has gone missing is fetched again, and forceDownload skips the cache check.
     */
    @Override
    public final boolean startDownload(final String fromUri, final boolean forceDownload, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked before the map and URI checks, so a counted URI returns true even after
        // onDestroy.
        if (isPending(fromUri))
            return true; // already pending; no need to start download again
        if (cacheMap == null
                || fromUri == null
                || fromUri.length() <= 0)
            return false;
        if (!forceDownload && cacheMap.isCached(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            File localFile = new File(filePath);
            if (localFile.exists()) {
                cacheMap.setState(fromUri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.lantavel.rihanna.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", fromUri);
                intent.putExtra("com.lantavel.rihanna.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ce) {
                        // do nothing
                    }
                }
                return true;
            }
        }
        if (!CachePrefs.isEnabled())
            return false;
        // Resets the text so a title from an earlier progress update is not shown.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call that starts a fetch raises the count and puts the service in the
        // foreground. The count drops only when a terminal broadcast is handled.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // Marked QUEUED before the start, so cancelDownload can already act on it.
        cacheMap.setState(fromUri, CacheState.QUEUED);
        // mkdirs returns false for an existing directory, and the result is not checked.
        File ensureDir = new File(cacheMap.getDirectory());
        ensureDir.mkdirs();
        // The path is stored in the map first and then read back for the intent.
        String filePath = cacheMap.makeFilePath(fromUri);
        cacheMap.setFilePath(fromUri, filePath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.lantavel.rihanna.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.lantavel.rihanna.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", autoplay);
        // Later broadcasts carry this name back, which lets FileDownloaderReceiver tell fetches
        // for this file from ones started before a switch.
        downloadIntent.putExtra("com.lantavel.rihanna.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.lantavel.rihanna.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.lantavel.rihanna.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.lantavel.rihanna.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(downloadIntent);
        // Added after the start; the DOWNLOADING broadcast adds it again without effect.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Folds another cache file into the current one without making it current. The loader is
     * started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the merge and the deletion.
     * Names marked not found and the current name are skipped. There is no loading guard here, so
     * repeated requests each start a load. The name must not be null, because length is called on
     * it first.
     */
    @Override
    public final void requestMergeAndDelete(String fileName) {
        if (fileName.length() <= 0)
            return;

        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences notfoundPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (notfoundPrefs != null)
                notFound = notfoundPrefs.getBoolean("notfound_" + fileName, false);
        }
        if (notFound)
            return;
        if (fileName.equals(currentFileName))
            return;

        // if the fileName is not the current one, don't load it into memory - just directly
        // combine it, then delete it

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        loadIntent.putExtra("com.lantavel.rihanna.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }

    /**
     * Changes the current cache file. With no current name yet, setCurrentFile merges into any map
     * already registered under the new name. Otherwise the old map is registered under the old
     * name and saved, and then the new file is made current without merging, loading it unless a
     * map is already registered. When cacheMap is null, only the last step runs.
     */
    @Override
    public final void switchTo(String fileName) {
        if (fileName.length() <= 0)
            return;

        if (cacheMap != null) {
            if (fileName.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }
            // Registering keeps the old map reachable, so switching back reuses it through
            // getCacheMap instead of loading it from disk.
            AudioCacheService.putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }

        setCurrentFile(fileName, false);
    }

    @Override
    public final void setItemState(String fromUri, CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(fromUri, state);
    }

    @Override
    public final void setProgress(String fromUri, int percentage) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percentage);
        }
    }


    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    //
    // service overrides
    //

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because the listeners and receivers broadcast through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8. This channel has low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field is static, so every AudioCacheMap uses this directory under the app's files
        // directory; startDownload creates it on demand.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        // Replaces a null map or the shared EMPTY map with a fresh one before the status listener
        // is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered once. onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            // init the receiver to listen for downloads (and broadcast about them)
            IntentFilter downloaderFilter = new IntentFilter("com.lantavel.rihanna.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lantavel.rihanna.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lantavel.rihanna.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lantavel.rihanna.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lantavel.rihanna.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            // init the receiver to listen for AudioCacheSaver to save (and broadcast about them)
            IntentFilter saverFilter = new IntentFilter("com.lantavel.rihanna.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lantavel.rihanna.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lantavel.rihanna.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The save and load guards start empty, so no earlier name blocks new requests.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // init the receiver to listen for AudioCacheLoader to load (and broadcast about them)
            IntentFilter loaderFilter = new IntentFilter("com.lantavel.rihanna.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lantavel.rihanna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lantavel.rihanna.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lantavel.rihanna.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // init the receiver to listen for AudioCacheUpdater to save (and broadcast about it)
            IntentFilter updaterFilter = new IntentFilter("com.lantavel.rihanna.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lantavel.rihanna.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lantavel.rihanna.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches start-command actions to the same methods as the API. START and SET_ITEM need no
     * work beyond the service being created. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only if
     * hasChanged is true. START_NOT_STICKY means the system does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnValue = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals("com.lantavel.rihanna.AudioCache.action.START")) {

        } else if (action.equals("com.lantavel.rihanna.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName; // assume the current file is the one to save
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lantavel.rihanna.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                saveCache(fileName);
        } else if (action.equals("com.lantavel.rihanna.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName; // assume the current file is the one to load
            }
            startLoading(fileName);
        } else if (action.equals("com.lantavel.rihanna.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lantavel.rihanna.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.rihanna.extra.OVERWRITE", false);
            boolean shouldAutoPlay = intent.getBooleanExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT");
            // OVERWRITE maps to forceDownload, so a true value refetches even a file that is
            // already cached.
            startDownload(fromUri, overwrite, shouldAutoPlay, autoplayIntent);
        } else if (action.equals("com.lantavel.rihanna.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return returnValue;
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service while it is being torn
     * down. The final save must run before cacheMap is cleared, and its SAVED broadcast will no
     * longer be received here. The listeners are detached so later changes to the map, such as
     * those from a pending deleteCached callback, no longer produce STATUS_CHANGE broadcasts.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the platform; the in-memory map is kept.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Nothing is saved here. Saving happens when the download count reaches zero, on SAVE_CACHE or
     * switchTo, or in onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
