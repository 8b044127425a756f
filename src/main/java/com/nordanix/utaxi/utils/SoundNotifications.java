/*
 * Loads six notification sounds into one SoundPool when constructed and plays the one picked by
 * the enum value. The pool plays on the notification stream and allows a single stream at a time.
 */
package com.nordanix.utaxi.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.nordanix.utaxi.R;

public class SoundNotifications {

    public static enum UCTAXI_SOUNDS{SND_VOZNJA, SND_TICK, SND_PORUKA, SND_ALARM, SND_ULICA, SND_PORUKA_DISPECER};
    private static int _sound_dodeljenaVoznja= -1;
    private static int _sound_poruka= -1;
    private static int _sound_tick= -1;
    private static int _sound_alarm= -1;
    private static int _sound_ulica= -1;
    private static int _sound_poruka_dispecer= -1;
    /**
     * maxStreams 1 means only one of these sounds plays at any moment.
     */
    private final SoundPool _soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);


    public SoundNotifications(Context context) {

        // SoundPool.load returns a sample id at once but decodes in the background, so a play
        // right after construction may be silent.
        this._sound_dodeljenaVoznja =  _soundPool.load(context, R.raw.ka_ching, 1);
        this._sound_poruka =  _soundPool.load(context, R.raw.regulus, 1);
        this._sound_tick =  _soundPool.load(context, R.raw.tick, 1);
        this._sound_alarm =  _soundPool.load(context, R.raw.panik_alarm, 1);
        this._sound_ulica =  _soundPool.load(context, R.raw.sound_ulica, 1);
        this._sound_poruka_dispecer =  _soundPool.load(context, R.raw.poruka_od_dispecera, 1);
    }

    /**
     * Maps the enum value to its loaded sample id and plays it once: left and right volume 1,
     * priority 1, no loop, normal rate.
     */
    public void playSound(UCTAXI_SOUNDS snd){
        int sound_indx = -1;
        switch (snd){
            case SND_VOZNJA:
                sound_indx = this._sound_dodeljenaVoznja;
                break;
            case SND_PORUKA:
                sound_indx = this._sound_poruka;
                break;
            case SND_TICK:
                sound_indx = this._sound_tick;
                break;
            case SND_ALARM:
                sound_indx = this._sound_alarm;
                break;
            case SND_ULICA:
                sound_indx = this._sound_ulica;
                break;
            case SND_PORUKA_DISPECER:
                sound_indx = this._sound_poruka_dispecer;
                break;
        }
        // -1 marks that no sample id was chosen.
        if(sound_indx != -1 && _soundPool != null)
            _soundPool.play(sound_indx, 1, 1, 1, 0, 1f);

    }
}
