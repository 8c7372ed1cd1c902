package com.lantavel.rihanna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lantavel.rihanna.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. Uses the registered
 * map of that file, else the file itself. Broadcasts SAVED with every extra it was given, or
 * ERROR with KEY. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.makeNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lantavel.rihanna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lantavel.rihanna.extra.KEY");
        String path = intent.getStringExtra("com.lantavel.rihanna.extra.PATH");
        Intent out;
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                        map.read(in);
                    }
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(file, map);
            out = new Intent("com.lantavel.rihanna.AudioCacheUpdater.broadcast.SAVED");
            out.putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            out = new Intent("com.lantavel.rihanna.AudioCacheUpdater.broadcast.ERROR");
            out.putExtra("com.lantavel.rihanna.extra.KEY", key);
        }
        out.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
