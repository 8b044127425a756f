package com.nordanix.utaxi.utils;

import android.os.CountDownTimer;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.GLO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pickup phase of one dispatched ride, from acceptance until the passenger boards or the driver
 * reports a ler. Statuses: 10 driving to the pickup, 20 arrived, 30 cannot stop, 50 circling,
 * 100 passenger on board, 101 ler, 102 ler (drunk passenger), 200 unplanned ler. 0 means no pickup
 * phase yet. After arrival the driver waits GLO.VREME_CEKANJA_PRE_PRIJAVE_LERA before a ler may be
 * reported; the countdown runs on the thread that sets status 20 (the service main thread).
 */
public class Ler {

    public static final String TAG = "Ler";

    public static interface LerStatusChangedListener {
        void onLerStatusChanged(int newStatus);

        /** @param second remaining seconds of the wait */
        void onLerTimeTick(int second);

        void onLerTimeOut();
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device's language.
     */
    private static final SimpleDateFormat _satFormat = new SimpleDateFormat("HH:mm", Locale.US);

    private LerStatusChangedListener _listener = null;

    /**
     * 0 until the caller sets a status after resetLer.
     */
    private int _status = 0;
    private int _licVreme = 0;
    private Date _pocetakLera = null;
    private String _adresa = "";
    private Date _vremeStizanja = null;
    /**
     * Saved in toJSONObject, so a restored ride knows whether the wait was already over.
     */
    private boolean _timeoutDone = false;
    private CountDownTimer _cdtCekanje = null;

    public Ler() {
    }

    public void setOnChangeListener(LerStatusChangedListener lsn) {
        _listener = lsn;
    }

    /**
     * Starts a new pickup phase: promised minutes, acceptance time and pickup address. Clears the
     * arrival and the wait; the status is left to the caller.
     */
    public void resetLer(int licVreme, Date pocetakLera, String adresaPocetka) {
        // Stops a running countdown first, so an earlier ride's wait cannot time out this one.
        zaustaviCekanje();
        _licVreme = licVreme;
        _pocetakLera = pocetakLera;
        _adresa = adresaPocetka;
        _vremeStizanja = null;
        _timeoutDone = false;
    }

    /**
     * Stores the status first, then tells the listener. The first status 20 records the arrival
     * and starts the wait; any status of 100 or more ends it.
     */
    public void setStatus(int status) {
        _status = status;
        // A repeated 20 keeps the first arrival time and the running wait.
        if (_status == 20 && _vremeStizanja == null) {
            _vremeStizanja = Calendar.getInstance().getTime();
            pokreniCekanje();
        } else if (_status >= 100) {
            zaustaviCekanje();
        }

        if (_listener != null)
            _listener.onLerStatusChanged(_status);
    }

    public int getStatus() {
        return _status;
    }

    /**
     * Continues a restored ride that had already arrived: the wait counts from vremeStizanja, and
     * times out at once if it is already over.
     */
    public void nastaviLerCount(Date vremeStizanja) {
        // Arrival is set before setStatus(20), so setStatus keeps it and does not start the wait
        // again; the wait is started here because setStatus starts it only when no arrival is
        // known.
        _vremeStizanja = vremeStizanja;
        pokreniCekanje();
        setStatus(20);
    }

    /** Arrival time as "yyyy-MM-dd HH:mm:ss", or "" before arrival. */
    public String getVremeStizanja() {
        return formatiraj(GLO.jsoDateFormat, _vremeStizanja);
    }

    /** Only the ler statuses that end the ride with return data (rides 13 and 16). */
    public static boolean mozePovratak(int lerStatus) {
        return lerStatus == 101 || lerStatus == 102;
    }

    public JSONObject toJSONObject() {
        JSONObject jso = new JSONObject();
        try {
            jso.put("status", _status);
            jso.put("lic_vreme", _licVreme);
            jso.put("vreme_prih_full", formatiraj(GLO.jsoDateFormat, _pocetakLera));
            jso.put("vreme_prih", formatiraj(_satFormat, _pocetakLera));
            jso.put("stv_vreme", getStvarnoVreme());
            jso.put("adresa", _adresa);
            jso.put("ler_timeout_done", _timeoutDone);
        } catch (JSONException e) {
            GLog.e(TAG, "toJSONObject " + e.getMessage());
        }
        return jso;
    }

    public String getDebugInfo() {
        return "status " + _status + ", lic. vreme " + _licVreme + "min, prihvaceno "
                + formatiraj(GLO.jsoDateFormat, _pocetakLera) + ", adresa " + _adresa
                + ", stigao " + getVremeStizanja() + ", timeout " + _timeoutDone;
    }

    /** Time from acceptance to arrival as mm:ss, or "" before arrival. */
    private String getStvarnoVreme() {
        if (_pocetakLera == null || _vremeStizanja == null)
            return "";
        long ms = _vremeStizanja.getTime() - _pocetakLera.getTime();
        // 754000 ms gives "12:34". Minutes are not capped: 100 minutes gives "100:00".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, (ms / 1000) % 60);
    }

    private static String formatiraj(SimpleDateFormat format, Date datum) {
        return datum == null ? "" : format.format(datum);
    }

    private void pokreniCekanje() {
        zaustaviCekanje();
        // Counts from the arrival time, not from now: with a 300000 ms wait and arrival 120 s ago,
        // 180000 ms remain.
        long preostalo = GLO.VREME_CEKANJA_PRE_PRIJAVE_LERA
                - (Calendar.getInstance().getTimeInMillis() - _vremeStizanja.getTime());
        // Already over: times out at once and no timer is made.
        if (preostalo <= 0) {
            isteklo();
            return;
        }
        // CountDownTimer calls back on the looper of the thread that creates it, so that thread
        // needs a looper.
        _cdtCekanje = new CountDownTimer(preostalo, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (_listener != null)
                    _listener.onLerTimeTick((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Cleared before isteklo, so a later stop does not cancel a timer that has
                // finished.
                _cdtCekanje = null;
                isteklo();
            }
        };
        _cdtCekanje.start();
    }

    private void isteklo() {
        _timeoutDone = true;
        GLog.i(TAG, "Isteklo vreme cekanja, ler status " + _status);
        if (_listener != null)
            _listener.onLerTimeOut();
    }

    private void zaustaviCekanje() {
        if (_cdtCekanje != null) {
            _cdtCekanje.cancel();
            _cdtCekanje = null;
        }
    }
}
