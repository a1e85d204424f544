/*
 * Takes text shared from another app, uses its last whitespace-separated word as a media link, and
 * asks a remote info service about it on a background task. RequestTask shows a wait dialog, reads
 * the JSON reply, then takes its url, title and ext keys and hands the url to the system
 * DownloadManager, saving it as title.ext in the public Downloads folder. The download id goes to
 * MyService in the "enqueue" extra. When started from the launcher, the activity only shows usage
 * steps.
 */
package com.example.yasoob.myapplication;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onPostExecute just before queuing the request; enqueue holds the id that the enqueue
     * call returns.
     */
    private DownloadManager dm;
    private long enqueue;
    /**
     * Created in onPreExecute and dismissed in onPostExecute. Both run on the UI thread, so the
     * two never overlap.
     */
    private ProgressDialog simpleWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView txtView = findViewById(R.id.url_wrap);

        setSupportActionBar(toolbar);
        Intent receivedIntent = getIntent();
        // Figure out what to do based on the intent type
        String receivedAction = receivedIntent.getAction();
        String receivedType = receivedIntent.getType();

        // A share intent starts the download path and a launcher start only shows instructions.
        // Any other action leaves the layout as it was inflated.
        if (receivedAction.equals(Intent.ACTION_SEND)) {
            // Handle sending data to app
            if (receivedType.startsWith("text/")) {
                String receivedText = receivedIntent
                        .getStringExtra(Intent.EXTRA_TEXT);
                if (receivedText != null) {

                    txtView.setText(receivedText);
                    try {

                        // The shared text ends with the video link
                        String[] bits = receivedText.split("\\s+");
                        // split drops trailing empty strings, so the last element is the last
                        // word: "nice song clip " gives {nice, song, clip} and lastOne "clip".
                        String lastOne = bits[bits.length-1];
                        // The link is URL-encoded so characters such as & or ? stay inside the url
                        // parameter instead of breaking up the query.
                        String info_url = "http://video-info.example/direct_info?quality=low&url="+URLEncoder.encode(lastOne, "UTF-8");
                        Toast.makeText(this,info_url,Toast.LENGTH_SHORT).show();

                        ConnectivityManager conMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                        // The task starts only when a connected network exists; otherwise the
                        // toast is shown and the activity closes.
                        if (activeNetwork != null && activeNetwork.isConnected())

                            new RequestTask().execute(info_url);
                        else {
                            Toast.makeText(this,"Kindly check your internet connection!",Toast.LENGTH_SHORT).show();
                            finish();
                        }


                    } catch (Exception e) {
                        // Catches encoding and task-start failures; the activity stays open
                        // showing the shared text.
                        e.printStackTrace();
                        Toast.makeText(this,"Sorry but an error occured",Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (receivedType.startsWith("image/")) {
                Toast.makeText(this,"We don't handle image data. Sorry :(",Toast.LENGTH_SHORT).show();

                finish();
            }
        }
        else if (receivedAction.equals(Intent.ACTION_MAIN)){
            txtView.setText("1.Just go to YouTube/SoundCloud\n\n" +
                            "2.Open any Video/Music which you want to Download\n\n" +
                            "3.Click on share\n\n" +
                            "4.Click on Tube Downloader from the list\n\n" +
                            "4.Voila! Video/Music starts downloading!\n\n" +
                            "5.If you get some error then try using a VPN or proxy. Some videos can not be downloaded directly :)\n\n\n\n\n"
            );

        }





    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; any other id goes to the superclass, and its
        // return value is passed on.
        boolean handled = true;
        if (item.getItemId()==R.id.action_settings){
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Oh boy. I really did make this myself :)\n\n\n~Sam");
            builder1.setCancelable(true);
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        // Both paths are made canonical, so .. segments are resolved before comparing. The
        // trailing separator stops a sibling such as Downloads2 from matching Downloads as a
        // prefix. The base folder itself also fails the test, because its own path has no trailing
        // separator.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    class RequestTask extends AsyncTask<String, String, String> {

        /**
         * Runs off the UI thread and reads the whole reply 1024 chars at a time. Any failure
         * returns null, which is then passed to onPostExecute.
         */
        @Override
        protected String doInBackground(String... uri) {
            StringBuffer buffer = new StringBuffer();
            Log.e("lolz", "Url" + uri[0]);
            try {
                Log.e("lolz", "Opening the connection");
                URL url = new URL(uri[0]);
                // try-with-resources closes the stream even when a read throws.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    char[] chars = new char[1024];
                    int count;
                    while ((count = reader.read(chars)) != -1) {
                        buffer.append(chars, 0, count);
                    }
                }
                Log.e("lolz", buffer.toString());
                return buffer.toString();
            } catch (Exception e) {
                Log.e("error", e.getMessage());
                return null;
            }
        }

        @Override
            protected void onPreExecute() {
            super.onPreExecute();
            simpleWaitDialog = new ProgressDialog(MainActivity.this);
            simpleWaitDialog.setMessage("Getting Video Data");
            simpleWaitDialog.show();
        }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                TextView txtView = findViewById(R.id.url_wrap);
                // The dialog is dismissed before parsing, so it doesn't stay on screen when
                // parsing fails.
                if (simpleWaitDialog.isShowing()){
                    simpleWaitDialog.dismiss();
                }
                try {
                    // The raw reply is shown first, then replaced by "Download Started" or by the
                    // error text below.
                    txtView.setText(result);
                    // A reply that isn't JSON, or one missing a required key, throws into the
                    // catch, which leaves the activity open with an error message.
                    JSONObject info = new JSONObject(result);
                    String vid_url = info.getString("url");
                    String vid_title = info.getString("title");
                    info.getString("image");
                    String vid_ext = info.getString("ext");
                    Toast.makeText(MainActivity.this, vid_title, Toast.LENGTH_LONG).show();
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The title comes from the reply and may contain path parts: title ../x with
                    // ext mp4 resolves outside Downloads and is rejected by the check below.
                    String vid_name = vid_title + "." + vid_ext;
                    File vid_file = new File(downloadsDir, vid_name);
                    if (!isInsideFolder(downloadsDir, vid_file)) {
                        throw new IllegalArgumentException("Invalid file name: " + vid_name);
                    }
                    // If a file with the same name already exists, no second download is queued,
                    // and the activity still closes.
                    if (vid_file.exists()) {
                        Toast.makeText(MainActivity.this, "This file has already been downloaded", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(vid_url));
                        request.setTitle(vid_title);
                        // The destination uses the same vid_name that was checked above, so the
                        // saved path is the one that was validated.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,vid_name);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        enqueue = dm.enqueue(request);
                        Intent startService = new Intent(getApplicationContext(), MyService.class);
                        // The download id is handed to MyService under the "enqueue" key.
                        startService.putExtra("enqueue", enqueue);
                        getApplicationContext().startService(startService);
                        txtView.setText("Download Started");
                    }
                    // Reached after both branches but not after an exception, so only errors keep
                    // the activity visible.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    txtView.setText("Sorry but an error occured");
                }
            }
        }

    }
