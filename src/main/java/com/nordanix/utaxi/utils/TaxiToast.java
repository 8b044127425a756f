package com.nordanix.utaxi.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;

import com.belrirex.glib.GToast;
import com.nordanix.utaxi.R;

import java.io.IOException;

/**
 * TaxiToast class is a collection of functions for display of notification messages
 * Doesn't depend on external hardware.
 * Toast and Dialog messages will be played with configured notification sound
 *
 */
public class TaxiToast extends GToast {

    public static void showErrToast(Context ctx, final int resID, final String add) {
        String msg = ctx.getString(resID);
        if (add != null && !add.isEmpty())
            msg += "\n" + add;

        showErrToast(ctx, msg);
    }

    public static void showErrToast(Context ctx, final String msg) {
        GToast.showErrToast(ctx, msg);

        // Each toast call also plays the default notification sound through a new MediaPlayer.
        onPlayPress(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
    public static void showShortToast(Context ctx, final String msg) {
        GToast.showShortToast(ctx, msg);
        onPlayPress(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
    public static void showShortToast(Context ctx, final int msgID) {
        GToast.showShortToast(ctx, msgID);
        onPlayPress(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Poruke koje ostaju na ekranu duze od normalnih GToast poruka
     * @param ctx aplikacioni kontext
     * @param msg tekst poruke
     * @param brojPonavljanja broj ponavljanja poruke (svake 2 sekunde)
     */
    public static void repeatToast(final Context ctx, final String msg, final int brojPonavljanja){
        CountDownTimer toastCountDown;
        // The count is of repeats, not milliseconds. For example, 3 gives a 6000 ms timer ticking
        // every 2000 ms. The first tick fires at once, so about 3 toasts are shown.
        toastCountDown = new CountDownTimer(brojPonavljanja * 2000, 2000 /*Tick duration*/) {
            public void onTick(long millisUntilFinished) {
                GToast.showShortToast(ctx, msg);
            }
            public void onFinish() {}
        };
        toastCountDown.start();
    }

    /**
     * Dialog differs from Toast by additional OK button.
     * Additionally, error dialog plays application notification sound.
     *
     * @param ctx Application or Activity context
     * @param msgID Message to display - ID of message string
     * @param add Additional information
     */
    public static void showErrDlg(Context ctx, final int msgID, final String add) {
        String msg = ctx.getString(msgID);
        if (add != null && !add.isEmpty())
            msg += "\n" + add;

        // The sound starts before the dialog is shown. Both showErrDlg overloads keep this order.
        onPlayPress(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        GToast.showErrDlg(ctx, msg
                , ctx.getString(R.string.app_name)
                , ctx.getString(R.string.btnOK));
    }
    public static void showErrDlg(Context ctx, final String msg) {
        onPlayPress(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        GToast.showErrDlg(ctx, msg
                , ctx.getString(R.string.app_name)
                , ctx.getString(R.string.btnOK));
    }

    /**
     * Play sound
     * @param ctx Application or activity context
     * @param uri URI of sound file
     */
    private static void onPlayPress(final Context ctx, final Uri uri) {
        final MediaPlayer mp = new MediaPlayer();
        // define radne variable
        mp.setLooping(false);
        // play
        try {
            // Each MediaPlayer releases itself when playback completes. If setup or prepare
            // throws, it is released immediately, so no player is left unreleased on failure.
            mp.setDataSource(ctx, uri);
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        } catch (IOException e) {
            mp.release();
        } catch (Exception ex) {
            mp.release();
        }
    }

}
