package com.nordanix.utaxi.signal_service;

import android.os.Message;

import com.belrirex.glib.GHTTPResponse;
import com.belrirex.glib.GLog;
import com.nordanix.utaxi.TaxiHTTP;
import com.nordanix.utaxi.utils.LoginData;

/**
 * Keep-alive and position report to the dispatch server for the whole logged-in session. Pings
 * until interrupted, one after another, and hands every answer, errors included, to
 * SignalService.handler as MSG_PING_RESPONSE with the GHTTPResponse bundle.
 */
public class PingThread extends Thread {

    public static final String TAG = "PingThread";
    /** Well under the 9 s SignalService needs between a failure and a good ping to leave offline mode. */
    private static final int INTERVAL_PINGA = 3000;

    private final TaxiHTTP _http;
    private final LoginData _loginData;

    // set from the service main thread, read by this thread
    private volatile String _serverUrl;
    private volatile long _lastVerVoznje;
    private volatile long _lastVerUpozorenja;
    private volatile long _lastVoznjaID = -1;
    private volatile double _lat = 0;
    private volatile double _lng = 0;

    public PingThread(String serverUrl, LoginData loginData, long lastVerVoznje, long lastVerUpozorenja) {
        _serverUrl = serverUrl;
        _http = new TaxiHTTP(serverUrl);
        _loginData = loginData;
        _lastVerVoznje = lastVerVoznje;
        _lastVerUpozorenja = lastVerUpozorenja;
    }

    @Override
    public void run() {
        GLog.i(TAG, "Ping thread run, verzija voznji " + _lastVerVoznje + ", verzija upozorenja " + _lastVerUpozorenja);
        while (!isInterrupted()) {
            // Taken on every pass, so a new URL is used from the next ping on.
            _http.setServerUrl(_serverUrl);
            // Type 1 is the GPS ping; until the first fix the position is 0, 0. Battery and
            // signal are not known here, and a signal strength of 0 is left out of the request.
            GHTTPResponse response = _http.sendPing(1, _lat, _lng, 0, 0, 0, _loginData);

            // Read into a local once: the static handler is null while no service is running, and
            // the answer is then dropped.
            ServiceHandler hndl = SignalService.handler;
            // No answer is delivered after interrupt, so a stopped thread sends nothing stale.
            if (hndl != null && !isInterrupted()) {
                Message msg = hndl.obtainMessage(ServiceHandler.MSG_PING_RESPONSE);
                msg.setData(response.getBundle());
                msg.sendToTarget();
            }

            try {
                sleep(INTERVAL_PINGA);
            } catch (InterruptedException e) {
                // An interrupt during sleep clears the interrupted flag, so the loop test alone
                // would not see it; the break ends the thread.
                break;
            }
        }
        GLog.w(TAG, "Ping thread finished");
    }

    /** Applied before the next ping; a null URL is ignored there, as GHTTP.setServerUrl does. */
    public void setSereverURL(String url) {
        _serverUrl = url;
    }

    /** Current ride's remote id (-1 none). TaxiHTTP.sendPing has no field for it, so it is only kept. */
    public void setLastVoznjaID(long remoteId) {
        _lastVoznjaID = remoteId;
    }

    public long getLastVerVoznje() {
        return _lastVerVoznje;
    }

    public void setLastVerVoznje(long verzija) {
        _lastVerVoznje = verzija;
    }

    public long getLastVerUpozorenja() {
        return _lastVerUpozorenja;
    }

    public void setLastVerUpozorenja(long verzija) {
        _lastVerUpozorenja = verzija;
    }

    public void setLocationData(double lat, double lng) {
        // Written one after the other, so a ping may take the new latitude with the old longitude.
        _lat = lat;
        _lng = lng;
    }
}
