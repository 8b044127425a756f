/*
 * Rotates timed ads and tells a listener which file to show or when to hide. reLoad stops any
 * rotation and splits an array into timed ads, keyed 0..n-1, and location ads. onVoznjaStartovana
 * starts a 20-second countdown; each finish shows the next timed ad and starts the countdown
 * again. addReklamaDelay postpones showing an ad, and stop cancels the countdown and hides the ad.
 */
package com.nordanix.utaxi.utils;

import android.os.CountDownTimer;
import android.util.SparseArray;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.db.TBReklame;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reklame{
    public static final String TAG = "Reklame";
    private SparseArray<JSONObject> _vremenske = new SparseArray<>();
    private ArrayList<JSONObject> _lokacijske = new ArrayList<>();
    /**
     * Key of the next timed ad to try; it wraps to 0 after the last one.
     */
    private int _lastVremReklKey = 0;
    private CountDownTimer _cdt = null;
    private ReklamaListener _lsReklama;
    /**
     * Ads left to try during the current ride. Each attempt counts, including skipped entries, so
     * one ride goes through the list at most once.
     */
    private int reklame_counter = 0;
    /**
     * Epoch milliseconds before which no ad is shown. It starts at construction time, so the first
     * finish is not delayed.
     */
    private Long delayReklameUntil = Calendar.getInstance().getTime().getTime();

    public void setReklamaListener(ReklamaListener lsReklama){
        this._lsReklama = lsReklama;
    }


    public void onVoznjaStartovana() {
        reklame_counter = _vremenske.size();
        restartReklameCountdown();
    }

    private void restartReklameCountdown() {
        if(_cdt != null){
            _cdt.cancel();
            _cdt = null;
        }
        // The 20-second gap between ads is fixed; an ad's "vreme_prikazivanja" is only checked to
        // be positive. Ticks do nothing.
        _cdt = new CountDownTimer(20000, 1000) {
             @Override
             public void onTick(long millisUntilFinished) {
            }
            // While a delay is still pending, the countdown restarts for a full 20 seconds rather
            // than the remaining delay.
            @Override
            public void onFinish() {
                //na kraju brojanja
                if(delayReklameUntil < Calendar.getInstance().getTime().getTime()) {
                    //prikazi reklamu samo ako je delay uslov ispunjen
                    GLog.i(TAG, "delayReklameUntil|dateTimeNow: "+ String.valueOf(delayReklameUntil)
                            + " " + Calendar.getInstance().getTime().getTime());
                    prikaziSledecuVremenskuReklamu();
                }
                else{
                    //restartuj brojac po novom
                    restartReklameCountdown();
                }
            }
        };
        _cdt.start();
    }

    public void stop() {
        GLog.i(TAG, "Reklame stop() called.");
        if(_cdt != null){
            _cdt.cancel();
            _cdt = null;
        }
        if(_lsReklama != null)
            _lsReklama.OnHideReklama();
    }

    protected void prikaziSledecuVremenskuReklamu() {
        GLog.i(TAG, "_lastVremReklKey" + _lastVremReklKey);
        GLog.i(TAG, "vremenske: " + _vremenske.size());
        GLog.i(TAG, "reklame count: " + reklame_counter);
        int vremeSec = 0;
        JSONObject joReklama = _vremenske.get(_lastVremReklKey);
        GLog.i(TAG, "Prikazivanje reklame startovano " + (joReklama == null ? "null" : joReklama.toString()));
        // Decremented before the check. With 3 timed ads the counter starts at 3, and ads show at
        // 2, 1 and 0; the fourth call reaches -1 and hides the ad.
        reklame_counter--;
        if(joReklama != null && reklame_counter >= 0){
            String urlFileName = "";
            try {
                urlFileName = joReklama.getString("url");
                vremeSec = joReklama.getInt("vreme_prikazivanja");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _lastVremReklKey++;
            if(_lastVremReklKey >= _vremenske.size())
                _lastVremReklKey = 0;
            // An entry with no url or a non-positive time is skipped by moving straight to the
            // next one; the counter limits this recursion.
            if(!urlFileName.isEmpty() && vremeSec > 0) {
                if(_lsReklama != null)
                    _lsReklama.OnShowReklama(urlFileName);
                restartReklameCountdown();
            }
            else
                prikaziSledecuVremenskuReklamu();
        }
        else{
            // Resetting the key means the next ride starts again from the first timed ad.
            _lastVremReklKey = 0;
            if(_lsReklama != null)
                _lsReklama.OnHideReklama();
        }

    }

    /**
     * Dodaj kasnjenje razmene reklama
     */
    public void addReklamaDelay() {
        // Sets the delay to 15 s from now; it replaces any earlier delay and does not extend it.
        delayReklameUntil = Calendar.getInstance().getTime().getTime() + 15000;
        GLog.i(TAG, "delayReklameUntil: " + delayReklameUntil);
    }

    /**
     * Replaces the lists with the given array, so a second load neither doubles nor keeps old ads.
     */
    public void reLoad(JSONArray jaReklame) {
        //zaustavi slanje reklama
        stop();
        _vremenske.clear();
        _lokacijske.clear();
        //Ucitavanje nove liste reklama
        if(jaReklame != null)
            try {
                for(int i = 0, f = jaReklame.length(); i < f ; i++){
                    JSONObject joValue = jaReklame.getJSONObject(i);
                    if(joValue.getInt("tip") == TBReklame.TR_VREMENSKE){
                        // Using the current size as the key numbers timed ads 0..n-1 in array
                        // order, which matches the wrap in prikaziSledecuVremenskuReklamu. Other
                        // "tip" values are ignored, and a bad entry ends loading with the earlier
                        // entries kept.
                        _vremenske.append(_vremenske.size(), joValue);
                    }
                    else if(joValue.getInt("tip") == TBReklame.TR_LOKACIJSKE){
                        _lokacijske.add(joValue);
                    }
                }
            } catch (JSONException e) {
                GLog.e(TAG,"Greska pri ucitavanju podataka za reklame iz lokalne tabele " + e.getMessage());
            }

    }

    public interface ReklamaListener{
        void OnShowReklama(String fileNameAndPath);
        void OnHideReklama();
    }
}
