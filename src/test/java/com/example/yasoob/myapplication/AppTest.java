package com.example.yasoob.myapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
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

    private static final String LINK = "look at http://v.example/w?v=1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private HttpServer server;
    private String title = "Clip";
    private URI asked;

    @Before
    public void serveVideoInfo() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI();
            byte[] body = ("{url:'http://cdn.example/v.mp4',title:'" + title + "',image:'',ext:'mp4'}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts MainActivity as Android would and waits while its info request runs. */
    static MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && wait != null && wait.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private static MainActivity share(String type, String text) throws InterruptedException {
        return start(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text));
    }

    static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.url_wrap)).getText().toString();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void launcherShowsHowTo() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Tube Downloader", activity.getActionBar().getTitle());
        assertTrue(text(activity).startsWith("1.Just go to YouTube/SoundCloud"));
    }

    @Test
    public void sharedLinkIsDownloaded() throws Exception {
        MainActivity activity = share("text/plain", LINK);
        assertEquals("http://video-info.example/direct_info?quality=low&url=http%3A%2F%2Fv.example%2Fw%3Fv%3D1", "" + asked);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(service.getLongExtra("enqueue", -1)));
        assertEquals("http://cdn.example/v.mp4", "" + request.getUri());
        assertEquals("Clip", "" + request.getTitle());
        assertEquals(new File(downloadsDir, "Clip.mp4").getPath(), request.getDestination().getPath());
        assertEquals("Download Started", text(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareChecksTitleFileAndConnection() throws Exception {
        title = "../Clip";
        share("text/plain", LINK);
        assertEquals(title, ShadowToast.getTextOfLatestToast());
        title = "Clip";
        downloadsDir.mkdirs();
        new File(downloadsDir, "Clip.mp4").createNewFile();
        share("text/plain", LINK);
        assertEquals("This file has already been downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        asked = null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(share("text/plain", LINK).isFinishing());
        assertEquals("Kindly check your internet connection!", ShadowToast.getTextOfLatestToast());
        assertNull(asked);
    }

    @Test
    public void sharedImageIsRefused() throws Exception {
        assertTrue(share("image/png", null).isFinishing());
        assertEquals("We don't handle image data. Sorry :(", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsAbout() throws Exception {
        shadowOf(start(new Intent(Intent.ACTION_MAIN))).clickMenuItem(R.id.action_settings);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Oh boy. I really did make this myself :)\n\n\n~Sam", "" + shadowOf(about).getMessage());
    }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void serviceToastsAndStopsForItsDownloadOnly() {
        MyService service = Robolectric.buildService(MyService.class, new Intent().putExtra("enqueue", 7L)).create().startCommand(0, 1).get();
        complete(8);
        assertFalse(shadowOf(service).isStoppedBySelf());
        complete(7);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }
}
