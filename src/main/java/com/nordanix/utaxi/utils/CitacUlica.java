package com.nordanix.utaxi.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.GLO;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Reads the pickup streets of rides aloud: for each ride, in list order, the street's sound file
 * and then the house number (br_<n>.mp3, and br_<letter>.mp3 for a letter suffix such as "12a").
 * The files are the ones the sync downloads under GLO.PATH_SOUNDS; missing ones are skipped.
 */
public class CitacUlica extends Thread {

    public static final String TAG = "CitacUlica";

    private final List<JSONObject> _ulice;

    public CitacUlica(List<JSONObject> ulice) {
        _ulice = ulice;
    }

    @Override
    public void run() {
        // Files are played one after another; each playFile returns only when its file is over.
        String dir = Environment.getExternalStorageDirectory() + GLO.PATH_SOUNDS + "/";
        for (JSONObject ulica : _ulice) {
            String fileName = ulica.optString("file_name", "");
            // Without a file name the street is skipped, but the number is still read.
            if (!fileName.isEmpty())
                playFile(dir + fileName);

            // Lowercased, so "12A" plays br_a.mp3 like "12a".
            String broj = ulica.optString("start_ulica_broj", "").trim().toLowerCase();
            int i = 0;
            // Counts the leading digits: "12a" gives i = 2, so br_12.mp3 and then br_a.mp3. "12/3"
            // plays only br_12.mp3, since "/3" is not one letter; "a12" plays nothing.
            while (i < broj.length() && Character.isDigit(broj.charAt(i)))
                i++;
            if (i > 0) {
                playFile(dir + "br_" + broj.substring(0, i) + ".mp3");
                String slovo = broj.substring(i).trim();
                if (slovo.length() == 1 && Character.isLetter(slovo.charAt(0)))
                    playFile(dir + "br_" + slovo + ".mp3");
            }
        }
    }

    /** Plays one file and returns when it has finished; a missing or unplayable file is skipped. */
    private void playFile(String path) {
        if (!new File(path).exists()) {
            GLog.i(TAG, "nema fajla " + path);
            return;
        }
        final CountDownLatch kraj = new CountDownLatch(1);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path);
            mp.prepare();
            // Listeners are set after prepare and before start, so an end or error during playback
            // always releases the wait.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    kraj.countDown();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    kraj.countDown();
                    // True means handled, so the completion listener is not called on top of this
                    // one.
                    return true;
                }
            });
            mp.start();
            // The completion callback arrives on the main looper; the wait is bounded by the
            // file's length so a lost callback cannot hold the reader forever.
            kraj.await(Math.max(mp.getDuration(), 0) + 2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            GLog.e(TAG, "greska pri citanju " + path + ": " + e.getMessage());
        } finally {
            // Released in every case, including a timed-out wait, which also stops the playback.
            mp.release();
        }
    }
}
