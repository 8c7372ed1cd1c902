package com.lantavel.rihanna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME, in the app's files dir) into a new AudioCacheMap, registers
 * it with AudioCacheService.putCacheMap under that name, then broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE extra is passed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lantavel.rihanna.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.rihanna.extra.MERGE_AND_DELETE", false);
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(null);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                map.read(in);
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.lantavel.rihanna.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.lantavel.rihanna.extra.FILENAME", fileName);
        out.putExtra("com.lantavel.rihanna.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
