/*
 * Shows a full-screen ad from the URL in the launching intent's "url" extra. If the last path
 * segment ends in ".html", the ad opens in a WebView; anything else plays in a VideoView through a
 * shared local caching proxy. A touch on either view ends the activity, and so do a pause of the
 * activity and a SignalService low-priority broadcast of the ad-hide type. The receiver for that
 * broadcast is registered at the end of onCreate and unregistered in onDestroy. downloadFile is a
 * separate helper that copies an HTTP response body into a file.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.belrirex.glib.GLog;
import com.nordanix.utaxi.signal_service.SignalService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActReklame extends Activity {
    public static final String TAG = "ActReklame";

    /**
     * String URL za video i web reklamu
     */
    public static final String KEY_URL = "url";
    /**
     * Shared by every instance and built once in onCreate, with a cache limit of 1024*1024*1024
     * bytes, which is 1 GiB.
     */
    private static HttpProxyCacheServer proxy;


    /**
     * BroadcastReceiver
     */
    private final BroadcastReceiver _reciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    // A null action throws here; the catch below logs it together with whether the
                    // intent was null.
                    if (intent.getAction().equals(SignalService.BC_LOW_PRIORITY)) {
                        final Bundle bundle = intent.getExtras();

                        if (bundle != null && bundle.containsKey(SignalService.BC_TYPE_KEY)) {
                            // -1 is returned when the key holds no int, and it matches no case.
                            final int tip = bundle.getInt(SignalService.BC_TYPE_KEY, -1);
                            GLog.i(TAG, "Broadcast BC_TYPE_KEY = " + tip + ", bundle " + bundle.toString());
                            switch (tip) {
                                case SignalService.BCT_REKLAMA_HIDE:
                                    stopReklama();
                                    break;

                            }
                        } else {
                            GLog.w(TAG, "Broadcast, bundle null ili nema BC_TYPE_KEY, ovo nebi smelo da se desi! ");
                        }
                    } else {
                        GLog.w(TAG, "Broadcast, action != BC_LOW_PAUZA, ovo nebi smelo da se desi!");
                    }

                } else {
                    GLog.w(TAG, "Broadcast, intent = null, ovo nebi smelo da se desi!");
                }

            } catch (Exception e) {
                GLog.e(TAG, "BroadcastReceiver.onReceive, Bug u reciveru: intent=null " + (intent == null ? "true" : "false") + "\n" + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lazy creation keeps one proxy server for the whole process, so later ads reuse the same
        // cache.
        if (proxy == null)
            proxy = new HttpProxyCacheServer.Builder(this).maxCacheSize(1024 * 1024 * 1024).build();
        final Intent intent = this.getIntent();


        if (intent != null) {
            final String url = intent.getStringExtra(KEY_URL);
            if (url != null) {
                GLog.i(TAG, "Prikazivanje reklame url: " + url);

                String arr[] = url.split("/");
                String name = arr[arr.length-1].split("\\?")[0];
                String dArr[] = name.split("\\.");
                // The comparison is case-sensitive, so a name ending in ".HTML" is played as
                // video.
                if(dArr.length > 1 && dArr[dArr.length-1].equals("html")){
                    setContentView(R.layout.act_reklame);
                    final WebView webView = (WebView) findViewById(R.id.wvReklama);
                    // Returning true consumes the touch, so the page can't be scrolled or clicked;
                    // any touch just closes the ad.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            stopReklama();
                            return true;
                        }
                    });
                    webView.loadUrl(url);

                }else {
                    setContentView(R.layout.act_reklame_video);
                    final VideoView wvReklame = (VideoView) findViewById(R.id.wvReklama);
                    wvReklame.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            stopReklama();
                            return true;
                        }
                    });
                    MediaController mc2 = new MediaController(this);
                    mc2.setAnchorView(wvReklame);
                    wvReklame.setMediaController(mc2);
                    // The video path is the proxy's local URL, so the stream passes through the
                    // proxy cache instead of going straight to the remote URL.
                    wvReklame.setVideoPath(proxy.getProxyUrl(url));
                    wvReklame.requestFocus();
                    wvReklame.start();
                }
            } else {
                // Reached when the intent has no url extra; no content view is set in that case.
                GLog.w(TAG, "Prikazivanje reklame intent null!");

            }

        }


        //BroadcastReceiver
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SignalService.BC_LOW_PRIORITY);
        // Registered whether or not an ad was shown, so the unregister in onDestroy has a matching
        // registration.
        registerReceiver(_reciver, filter);
    }

    /**
     * Returns true only when the server answers 200 and the whole body has been written to
     * outputFileName. Any other response code, or any exception (which is logged), gives false.
     */
    public boolean downloadFile(String url, String outputFileName) {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        OutputStream os = null;
        boolean result = false;
        try {
            URL url1 = new URL(url);
            httpConnection = (HttpURLConnection) url1.openConnection();
            httpConnection.connect();
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = httpConnection.getInputStream();
                os = new FileOutputStream(outputFileName);
                byte data[] = new byte[4096];
                int count;
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                }
                result = true;
            }
        } catch (Exception e) {
            GLog.e(TAG, "File download error: " + e.getMessage());
        } finally {
            // The output is closed before the input, and close failures are ignored; the
            // connection is disconnected after that in every case.
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because unregistering a receiver that isn't registered throws
            // IllegalArgumentException.
            unregisterReceiver(_reciver);
        } catch (Exception e) {
            GLog.w(TAG, "unregisterReceiver fail..this is ok in some cases.");
        }
    }


    /**
     * Pozvati kadapritisen bilo kakav dogadjaj
     */
    protected void stopReklama() {
        // Called from both touch listeners and from the hide broadcast; finishing leads to
        // onDestroy, which unregisters the receiver.
        this.finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home/Up item is handled here; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the ad never survives leaving the screen, for example when
        // another activity comes to the front.
        this.finish();
    }
}
