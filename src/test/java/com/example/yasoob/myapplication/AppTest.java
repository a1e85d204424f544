/*
 * Robolectric tests start MainActivity with launcher, text-share and image-share intents, then
 * check its text, toasts, about dialog and the DownloadManager request it leaves; one test also
 * checks how MyService reacts to completion broadcasts. A local HttpServer, set as the HTTP proxy,
 * answers every request with fixed JSON built from the static title and records the URI asked, so
 * the app's info host never has to exist. Launch reuses start, enqueued and text.
 */
package com.example.yasoob.myapplication;

import static android.content.Intent.*;
import static android.os.Environment.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Expected destination: the served title "Clip" plus the ext "mp4", in the public Downloads
     * folder.
     */
    private final File clip = new File(getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS), "Clip.mp4");
    /**
     * The handler reads this on each request, so a test that changes it changes the next response.
     */
    private static String title = "Clip";
    private static URI asked;

    @BeforeClass
    public static void serveVideoInfo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI();
            // Length 0 makes HttpServer send the body chunked, so the body can be written after
            // the headers.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(("{url:'http://cdn.example/v.mp4',title:'" + title + "',image:'',ext:'mp4'}").getBytes());
            exchange.close();
        });
        server.start();
        // Plain-HTTP connections now reach this server whatever their host, which is why asked
        // holds the app's full info URL; https ignores these properties.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    // Starts MainActivity and waits while its info request runs
    static MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Polls at most 200 times, 50 ms apart (about 10 s), while the latest dialog shows, idling
        // the main looper so results posted back from the request can run; with no dialog it
        // returns at once.
        for (int i = 0; i < 200 && wait != null && wait.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private static MainActivity share() throws Exception {
        return start(new Intent(ACTION_SEND).setType("text/plain").putExtra(EXTRA_TEXT, "see http://v.example/w"));
    }

    static ShadowDownloadManager.ShadowRequest enqueued() {
        Application app = RuntimeEnvironment.getApplication();
        // Pops the next started service, so a second call sees a later start, or null if there is
        // none.
        Intent service = shadowOf(app).getNextStartedService();
        // The download id handed to MyService as "enqueue" selects the request.
        return service == null ? null
                : shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(service.getLongExtra("enqueue", -1)));
    }

    static String text(Activity activity) {
        return "" + ((TextView) activity.findViewById(R.id.url_wrap)).getText();
    }

    @Test
    public void launcherShowsHowTo() throws Exception {
        MainActivity activity = start(new Intent(ACTION_MAIN));
        assertEquals("Tube Downloader", activity.getActionBar().getTitle());
        assertTrue(text(activity).startsWith("1.Just go to"));
    }

    @Test
    public void sharedLinkIsDownloaded() throws Exception {
        MainActivity activity = share();
        // Only the URL from the shared text is sent, percent-encoded, with quality=low.
        assertEquals("http://video-info.example/direct_info?quality=low&url=http%3A%2F%2Fv.example%2Fw", "" + asked);
        ShadowDownloadManager.ShadowRequest request = enqueued();
        assertEquals("http://cdn.example/v.mp4", "" + request.getUri());
        assertEquals("Clip", "" + request.getTitle());
        assertEquals(clip.getPath(), request.getDestination().getPath());
        assertEquals("Download Started", text(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareChecksTitleFileAndConnection() throws Exception {
        // enqueued below pops the first started service, so its null shows that neither this title
        // with "../" nor the already existing file led to a download.
        title = "../Clip";
        share();
        title = "Clip";
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        share();
        assertEquals("This file has already been downloaded", getTextOfLatestToast());
        assertNull(enqueued());

        // With no active network, the share must end with the connection toast.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(share().isFinishing());
        assertEquals("Kindly check your internet connection!", getTextOfLatestToast());
    }

    @Test
    public void sharedImageIsRefused() throws Exception {
        assertTrue(start(new Intent(ACTION_SEND).setType("image/png")).isFinishing());
        assertEquals("We don't handle image data. Sorry :(", getTextOfLatestToast());
    }

    @Test
    public void menuShowsAbout() throws Exception {
        shadowOf(start(new Intent(ACTION_MAIN))).clickMenuItem(R.id.action_settings);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Oh boy. I really did make this myself :)\n\n\n~Sam", "" + shadowOf(about).getMessage());
    }

    @Test
    public void serviceToastsAndStopsForItsDownloadOnly() {
        MyService service = Robolectric.buildService(MyService.class, new Intent().putExtra("enqueue", 7L)).create().startCommand(0, 1).get();
        // Started for id 7: the broadcast for 8 must leave it running, then the one for 7 stops
        // it.
        for (long id : new long[] {8, 7}) {
            assertFalse(shadowOf(service).isStoppedBySelf());
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Delivers the broadcast to the registered receiver before the next check.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Download complete", getTextOfLatestToast());
    }
}
