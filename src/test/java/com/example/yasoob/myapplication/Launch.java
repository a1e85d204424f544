/*
 * Runs MainActivity once with an intent chosen from system properties: "share" gives a SEND intent
 * carrying that text with the "type" property (default text/plain), otherwise a launcher intent is
 * used. HTTP goes through a proxy at localhost on the "port" property, default 8765, the same
 * default VideoInfoServer listens on. Afterwards it prints the screen text, every toast shown and
 * any download request left behind.
 */
package com.example.yasoob.myapplication;

import static android.content.Intent.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

// The start (see README): runs MainActivity as Android would and prints what the user sees
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", System.getProperty("port", "8765"));
        String share = System.getProperty("share");
        MainActivity activity = AppTest.start(share == null ? new Intent(ACTION_MAIN)
                : new Intent(ACTION_SEND).setType(System.getProperty("type", "text/plain")).putExtra(EXTRA_TEXT, share));
        System.out.println(AppTest.text(activity));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        ShadowDownloadManager.ShadowRequest request = AppTest.enqueued();
        if (request != null) {
            // getId is the id MyService received as its "enqueue" extra.
            System.out.println("Download " + request.getUri() + " '" + request.getTitle() + "' to " + request.getDestination()
                    + "; MyService enqueue=" + request.getId());
        }
    }
}
