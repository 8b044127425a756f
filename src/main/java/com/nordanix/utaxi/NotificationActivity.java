/*
 * Shows a message from the dispatcher. It plays a one-shot sound, then opens a dialog titled with
 * a string resource and the message time, with the message text as its body. The activity stays on
 * screen until the driver presses OK, which closes the dialog and finishes the activity.
 */
package com.nordanix.utaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.belrirex.glib.GLog;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Bundle extras = getIntent().getExtras();
        // Reads the message text and its time from the starting intent's extras, and both are
        // shown unchanged in the dialog.
        final String poruka = extras.getString("poruka");
        String vreme = extras.getString("vreme");
        
        // MediaPlayer.create returns null on failure; the catch below then has nothing to release.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.poruka_od_dispecera);
        try {
            mp.setLooping(false);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setVolume(1f,1f);
            //automatski unisti objekat nakon zavrsetka puštanja
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                	// Releasing in the completion callback frees the player once the sound ends,
                	// because no field keeps a reference to it.
                	mp.release();
                }
            });
            //pokreni puštanje zvuka
            mp.start();
        }catch (Exception e) {
            // A failure while setting up or starting playback only drops the sound, and the dialog
            // below is still shown.
            if (mp != null)
                mp.release();//on error release it
        }
        
        GLog.i("NotificationActivity", "prikazujem poruku "+ poruka);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With setCancelable(false), the back key and taps outside don't close the dialog, so OK
        // is the only way out.
        builder.setTitle(  getString(R.string.title_poruka_oddispecera) + " --- " + vreme).setMessage(poruka)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btnOK), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                      // The activity sets no content view, so it is finished together with the
                      // dialog and nothing of it is left on screen.
                      finish();
                 }
            });
        AlertDialog poruka_alert = builder.create();
        poruka_alert.show();
	}
}
