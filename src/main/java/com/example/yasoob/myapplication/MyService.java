/*
 * Waits for one DownloadManager download: onStartCommand stores its id from the "enqueue" extra,
 * and the receiver registered in onCreate checks each completion broadcast against that id. A
 * match shows a toast and stops the service, and onDestroy then unregisters the receiver.
 */
package com.example.yasoob.myapplication;

import android.app.*;
import android.content.*;
import android.os.IBinder;
import android.widget.Toast;

public class MyService extends Service {

    private long enqueue;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra reads as -1, which matches only if the start intent
            // also had no "enqueue" extra.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == enqueue) {
                Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enqueue = intent.getLongExtra("enqueue", -1);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
